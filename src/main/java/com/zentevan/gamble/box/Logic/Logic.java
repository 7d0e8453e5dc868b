/*
 * Runs the SDK start-up chain as a lazily created singleton. initSDK stores the activity and
 * listener and clears the start flag. It then starts MSA, which on API P and above may supply the
 * device identifier, and moves on to the proxy init request. A code 0 reply from that request
 * triggers the center init request, whose result goes to the listener. Several paths can trigger
 * the proxy step: the MSA callback, the 3 second delay, a below-P device, or an exception.
 * proxyInitStarted lets only the first trigger send the request.
 */
package com.zentevan.gamble.box.Logic;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IdSupplier;
import com.zentevan.gamble.box.beans.InitResult;
import com.zentevan.gamble.box.beans.InitResultCenter;
import com.zentevan.gamble.box.beans.ResponseBean;
import com.zentevan.gamble.box.callbacks.IConnectionListener;
import com.zentevan.gamble.box.callbacks.IInitListener;
import com.zentevan.gamble.box.utility.ConfigReaderUtil;
import com.zentevan.gamble.box.utility.ConnectionUtil;
import com.zentevan.gamble.box.utility.LogUtil;
import com.zentevan.gamble.box.utility.MiitHelper;
import com.zentevan.gamble.box.utility.PhoneInfoUtil;
import com.zentevan.gamble.box.utility.ThreadUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * SDK逻辑
 */

public class Logic {
    private static Logic _instance;

    private Activity mActivity;
    private IInitListener iInitListener;
    //本次初始化是否已发起融合SDK初始化(MSA回调与延迟计时只发起一次)
    private boolean proxyInitStarted;

    public static Logic getInstance(){
        if(_instance==null){
            _instance=new Logic();
        }
        return _instance;
    }

    public void setActivity(Activity activity){
        this.mActivity=activity;
    }

    public Activity getActivity(){
        return mActivity;
    }

    /**
     * 添加请求渠道参数
     */
    public Map<String,String> addChannelInfo(Map<String, String> map) {
        // A null map is replaced with a new one. A passed map is changed in place and returned,
        // and its channel, channel_id and platform_version keys are overwritten.
        if (map == null) {
            map = new HashMap<String, String>();
        }
        //固定mot
        map.put("channel", "mot");
        //固定0
        map.put("channel_id", "0");
        //固定1.0
        map.put("platform_version", "1.0");
        return map;
    }

    /**
     * 主App初始化SDK
     */
    public void initSDK(Activity mActivity, IInitListener iInitListener) {
        this.mActivity=mActivity;
        this.iInitListener=iInitListener;
        // Cleared on every initSDK call, so a repeat call runs the proxy request again.
        this.proxyInitStarted=false;

        //初始化MSA SDK
        initMSASDK();
    }

    //-----私有方法

    /**
     * 初始化MSA SDK
     */
    private void initMSASDK(){
        LogUtil.i("GambleBox_Common", "MSA SDK初始化ing...");
        try {
            // Below API P the identifier step is skipped and no OAID is stored.
            if(Build.VERSION.SDK_INT<Build.VERSION_CODES.P){
                initGambleProxySDK();
            }else{
                int msaInitResultCode=MiitHelper.initSdk(mActivity, new IIdentifierListener() {
                    @Override
                    public void OnSupport(final boolean b,final IdSupplier idSupplier) {
                        //回调线程不一定是UI线程,切换到UI线程执行
                        ThreadUtil.getInstance().runOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                // The supplier is kept only when MSA reports support and supplies
                                // one. The proxy step runs either way.
                                if(b && idSupplier!=null){
                                    LogUtil.i("GambleBox_Common", "MSA SDK初始化成功: OAID = "+idSupplier.getOAID());
                                    PhoneInfoUtil.mIdSupplier=idSupplier;
                                }
                                LogUtil.e("GambleBox_Common","MSA onSupport...");
                                initGambleProxySDK();
                            }
                        });
                    }
                });

                LogUtil.e("GambleBox_Common","MSA SDK初始化返回码: "+msaInitResultCode);
                // Code 1008614 schedules the proxy step after 3000 ms. The five listed codes
                // throw, and the catch starts the proxy step at once. Any other code waits for
                // OnSupport. If the callback arrives after 1 s, the delayed run at 3 s finds
                // proxyInitStarted set and returns.
                switch (msaInitResultCode){
                    case 1008614:
                        //延迟3秒后初始化融合SDK
                        Handler delayHandler=new Handler();
                        delayHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ThreadUtil.getInstance().runOnUIThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        LogUtil.e("GambleBox_Common","MSA delay...");
                                        initGambleProxySDK();
                                    }
                                });
                            }
                        }, 3000);
                        break;

                    case 1008610:
                    case 1008611:
                    case 1008612:
                    case 1008613:
                    case 1008615:
                        throw new Exception("MSA SDK init error! ["+msaInitResultCode+"]");
                }
            }
        } catch (Exception e) {
            LogUtil.exception(e);
            LogUtil.e("GambleBox_Common","MSA exception...");
            // The exception path also falls through to the proxy step, so a failed MSA start does
            // not block initialization.
            initGambleProxySDK();
        }
    }

    /**
     * 初始化融合SDK
     */
    private void initGambleProxySDK() {
        // Applies the one-request-per-initSDK rule described for this flag.
        if (proxyInitStarted) {
            return;
        }
        proxyInitStarted = true;

        Map<String, String> params = new HashMap<String, String>();
        //控制器
        params.put("ct","init");
        //方法名
        params.put("ac","index");
        ConnectionUtil.postBackground(mActivity, Address.PROXY_URL, addChannelInfo(params), InitResult.class, new IConnectionListener() {
            @Override
            public <T extends ResponseBean> void onSuccess(T response) {
                // Only code 0 continues to the center request. Any other code, or a network
                // failure, ends the chain with onFail.
                if (response.getCode() == 0) {
                    InitResult mInitResult=(InitResult)response;
                    LogUtil.e("GambleBox_Common","融合SDK初始化成功: "+mInitResult);
                    //初始化中心SDK
                    initGambleCenterSDK();
                } else {
                    LogUtil.e("GambleBox_Common","融合SDK初始化失败: "+response.getMsg());
                    iInitListener.onFail("初始化失败!");
                }
            }

            @Override
            public void onFail(String errorMessage) {
                LogUtil.e("GambleBox_Net","SDK发起网络请求失败: "+errorMessage);
                iInitListener.onFail("初始化失败!");
            }
        });
    }

    /**
     * 初始化渠道SDK
     */
    private void initGambleCenterSDK(){

        // Unlike the proxy request, these parameters do not pass through addChannelInfo. The game
        // ID comes from the SDK config value Gamble_AppID.
        Map<String, String> params = new HashMap<String, String>();
        params.put("versionCode", "1");
        params.put("versionName", "1.0");
        //游戏ID,来自CONFIG
        params.put("game_id", ConfigReaderUtil.getSDKParam("Gamble_AppID"));
        //控制器
        params.put("ct","init");
        //方法名
        params.put("ac","index");
        ConnectionUtil.postBackground(mActivity, Address.CENTER_ADDRESS_URL, params, InitResultCenter.class, new IConnectionListener() {
            @Override
            public <T extends ResponseBean> void onSuccess(T responseBean) {
                if(responseBean.getCode()==0){
                    InitResultCenter initResultCenter=(InitResultCenter)responseBean;
                    LogUtil.e("GambleBox_Common","渠道SDK初始化成功: "+initResultCenter);
                    // The listener hears success only after both requests return code 0.
                    iInitListener.onSuccess("初始化成功!");
                }else{
                    //初始化失败
                    LogUtil.e("GambleBox_Common","渠道SDK初始化失败: "+responseBean.getMsg());

                    iInitListener.onFail("初始化失败!");
                }
            }

            @Override
            public void onFail(String errorMessage) {
                LogUtil.e("GambleBox_Common","官网SDK发起网络请求失败: "+errorMessage);
                iInitListener.onFail("初始化失败!");
            }
        });
    }
}
