/*
 * Hosts a third-party payment page in a WebView and hands control to the WeChat or Alipay app when
 * the page redirects to their schemes. onCreate reads OrderID, CpOrderID, Price and PayUrl from
 * the intent, configures the WebView, and loads the URL with fixed User-Agent and Referer headers.
 * The close button, the back key and the page's backToGame JavaScript call all lead to
 * queryOrderResult. That method shows a waiting dialog, waits 1.5 seconds, then posts an order
 * check, and the activity finishes only when that check returns a result. orientation and
 * JUMP_CODE tie the Alipay launch to onActivityResult, which restores the saved screen
 * orientation.
 */
package com.zentevan.gamble.box.activity.other;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import com.bytedance.applog.game.GameReportHelper;
import com.zentevan.gamble.box.Logic.Address;
import com.zentevan.gamble.box.beans.OrderPayResult;
import com.zentevan.gamble.box.beans.ResponseBean;
import com.zentevan.gamble.box.callbacks.IConnectionListener;
import com.zentevan.gamble.box.utility.ConnectionUtil;
import com.zentevan.gamble.box.utility.EncryptionUtil;
import com.zentevan.gamble.box.utility.LogUtil;
import com.zentevan.gamble.box.utility.ResourceUtil;
import com.zentevan.gamble.box.utility.ThreadUtil;

import java.util.HashMap;
import java.util.Map;

/**
 *  三方支付宝/微信 交易界面
 */

public class TradeActivity extends Activity {
    private Activity mActivity;
    private WebView webView;
    private ImageView btn_close;
    private String order_id,cp_order_id;
    private int price;

    /**
     * Once set to true it stays true for this activity, so every later close, back or backToGame
     * trigger returns at once.
     */
    private boolean isQuerying = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getInstance().getResLayoutByName("gamble_activity_trade"));
        mActivity = this;
        webView = findViewById(ResourceUtil.getInstance().getResIDByName("gamble_webView"));
        btn_close = findViewById(ResourceUtil.getInstance().getResIDByName("gamble_btn_close"));
        btn_close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                queryOrderResult();
            }
        });
        initWebViewSetting();
        order_id = getIntent().getStringExtra("OrderID");
        cp_order_id = getIntent().getStringExtra("CpOrderID");
        // A missing Price extra gives 0, which makes the reported purchase amount 0.
        price = getIntent().getIntExtra("Price",0);
        Map<String, String> map = new HashMap<>();
        map.put("User-Agent", "Android");
        map.put("Referer", "https://box.gamble.example/");
        // The extra headers go with this first load only. Pages the WebView loads afterwards do
        // not get them.
        webView.loadUrl(getIntent().getStringExtra("PayUrl"), map);
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface", "JavascriptInterface"})
    private void initWebViewSetting() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webView.getSettings().setJavaScriptEnabled(true);//js
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        webView.getSettings().setTextZoom(100);//字体不跟随系统设置
        webView.getSettings().setLoadWithOverviewMode(true);    //把网页宽度放到屏幕一样宽，内容进行缩放
        webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);   //加载缓存
        webView.getSettings().setAppCacheEnabled(true); // 允许应用程序缓存
        webView.getSettings().setAppCachePath(mActivity.getFilesDir().getAbsolutePath() + "/static"); // 设置应用程序缓存文件路径
        webView.getSettings().setAppCacheMaxSize(1024 * 1024 * 50); // 设置应用程序缓存内容的最大值，50M
        webView.setVerticalScrollBarEnabled(false); //隐藏垂直滚动条
        webView.getSettings().setDomStorageEnabled(true); // 设置是否开启DOM存储API权限
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);   //设置热性执行级别，高优先级
        webView.getSettings().setUseWideViewPort(true); //当内容太宽就扩展内容宽度，符合屏幕宽度
        webView.getSettings().setSupportZoom(true); // 设置支持缩放
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false); // 隐藏缩放按钮
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webView.getSettings().supportMultipleWindows(); // 多窗口
        webView.getSettings().setAllowFileAccess(true); // 设置可以访问文件
        webView.getSettings().setNeedInitialFocus(true);    //当 WebView调用requestFocus时为webview设置节点
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true); // 支持通过JS打开新窗口
        webView.getSettings().setLoadsImagesAutomatically(true); // 支持自动加载图片
        webView.setVerticalScrollBarEnabled(false); //隐藏垂直滚动条
        webView.setHorizontalScrollBarEnabled(false);
        webView.setFocusable(true);
        // Exposes GambleJSInterface to page scripts as the object Gamble. Only its
        // @JavascriptInterface methods can be called from JavaScript.
        webView.addJavascriptInterface(new GambleJSInterface(mActivity), "Gamble");    //注册 Gamble 对象，接受和处理 JavaScript 交互的请求
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return super.shouldOverrideUrlLoading(view, request);
            }

            //重定向，所以在shouldOverrideUrlLoading中调用支付宝或者微信支付
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, String url) {
                // Returning true stops the WebView from loading the URL itself. Returning false
                // lets it load normally.
                LogUtil.d("GambleBox_Common","准备加载网页: " + url);
                //注意开启前先校验appScheme，客户端内置支付宝和微信，就去分别调起；否则就加载h5。
                if (url.startsWith("weixin://wap/pay?")) {
                    //微信
                    try {
                        LogUtil.d("GambleBox_Common","准备调起微信..");
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                    } catch (Exception e) {
                        // The missing-app case is recognised by the exception message text. Both
                        // that path and the general failure path show a toast and finish the page.
                        if (e.getMessage().contains("No Activity found")){
                            Toast.makeText(mActivity, "微信未安装或者版本太低",
                                    Toast.LENGTH_SHORT).show();
                            finish();
                            return true;
                        }
                        Toast.makeText(mActivity, "支付异常",
                                Toast.LENGTH_SHORT).show();
                        finish();
                        LogUtil.exception(e);
                    }
                    return true;
                }
                else if (parseScheme(url)) {
                    //支付宝
                    LogUtil.d("GambleBox_Common","准备调起支付宝..");
                    try {
                        // The current orientation is saved before the screen is forced to
                        // portrait. onActivityResult puts it back when the result with JUMP_CODE
                        // arrives.
                        orientation = mActivity.getRequestedOrientation();
                        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivityForResult(intent, JUMP_CODE);
                    } catch (Exception e) {
                        if (e.getMessage().contains("No Activity found")){
                            Toast.makeText(mActivity, "支付宝未安装或者版本太低",
                                    Toast.LENGTH_SHORT).show();
                        }
                        LogUtil.exception(e);
                        return true;
                    }
                }
                // URLs that match neither scheme are loaded by the WebView itself.
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // On Android 5.0 and later, mixed content is first allowed for later loads; the
                // load that hit the certificate error is then cancelled.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    //安卓5.0以上设置混合模式
                    webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW); //恢复http,https混合模式
                }
                //证书无效时不继续加载
                handler.cancel();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }
        });
        webView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        webView.setWebChromeClient(webChromeClient);
    }

    /**
     * This field initialiser runs before onCreate, so the client already exists when
     * initWebViewSetting assigns it. Every override here defers to the default behaviour.
     */
    private WebChromeClient webChromeClient = new WebChromeClient(){
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            return super.onJsAlert(view, url, message, result);
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            return super.onJsConfirm(view, url, message, result);
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            super.onReceivedTitle(view, title);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
        }
    };

    /**
     * Returns true when the URL starts with either of the first two decrypted prefixes. Above
     * Android M it also returns true when the URL contains both of the other two decrypted
     * fragments. Each string is decrypted and trimmed on every call.
     */
    public boolean parseScheme(String url) {
        if (url.startsWith(EncryptionUtil.decryptByAES_CBC("bf8884b849786f9d83a22b6181f83454","1234567890123456").trim())
                || url.startsWith(EncryptionUtil.decryptByAES_CBC("851fb3c6cda82c882f6e943084113f10","1234567890123456").trim())) {
            return true;
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M
                && url.contains(EncryptionUtil.decryptByAES_CBC("61005107a59412c2615b4455118a1262","1234567890123456").trim())
                && url.contains(EncryptionUtil.decryptByAES_CBC("28f48e39a787d03a6ecb09adea8d9ae9","1234567890123456").trim())) {
            return true;
        }
        return false;
    }

    private void queryOrderResult(){
        // The guard stops repeated close or back taps from opening extra waiting dialogs and
        // sending duplicate requests.
        if (isQuerying){
            return; //正在查询中，不响应
        }
        isQuerying = true;
        // The close button is hidden at the same time so it cannot be tapped while the check is
        // running.
        btn_close.setVisibility(View.INVISIBLE);
        final GambleDialog checking = new GambleDialog(mActivity).BuildWaiting("正在查询订单支付情况...");
        checking.show();
        // After a 1500 ms delay on the main thread, the request is built and sent from a
        // background thread.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                ThreadUtil.getInstance().runInBackgroundThread(new Runnable() {
                    @Override
                    public void run() {
                        Map<String,String> paramMap = new HashMap<String,String>();
                        // The channel values are fixed. ct and ac are sent both in the query
                        // string and in the form body.
                        paramMap.put("channel","mot");
                        paramMap.put("channel_id","0");
                        paramMap.put("platform_version","1.0");
                        paramMap.put("order_id",order_id);
                        paramMap.put("cp_order_id",cp_order_id);
                        paramMap.put("ct","order");
                        paramMap.put("ac","check_h5");

                        ConnectionUtil.postBackground(mActivity, Address.PROXY_URL + "?ct=order&ac=check_h5", paramMap, OrderPayResult.class,
                                new IConnectionListener() {
                                    @Override
                                    public <T extends ResponseBean> void onSuccess(T result) {
                                        //请求成功
                                        OrderPayResult orderPayResult = (OrderPayResult) result;
                                        LogUtil.d("GambleBox_Common","订单查询结果: " + orderPayResult.toString());
                                        try {
                                            // The purchase is reported only when both the status
                                            // flag and the report flag are true. The amount uses
                                            // integer division, so a price of 1999 is reported as
                                            // 19.
                                            if(orderPayResult.isStauts() && orderPayResult.isIsreport()){
                                                LogUtil.d("GambleBox_Common","上报头条: " + price / 100);
                                                //上报头条充值
                                                GameReportHelper.onEventPurchase("","","",1,"wechat","¥",true, price / 100);
                                            }
                                            // If the report call throws, the exception is printed
                                            // and these two steps are skipped. The waiting dialog
                                            // then stays up and the activity stays open.
                                            checking.dismiss();
                                            finish();
                                        }catch (Exception e){
                                            e.printStackTrace();
                                        }
                                    }

                                    // Nothing is done on failure: the waiting dialog stays shown
                                    // and isQuerying stays true.
                                    @Override
                                    public void onFail(String error) {
                                        //请求失败
                                    }
                                });
                    }
                });
            }
        },1500);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the Alipay launch uses this request code, so only that return restores the
        // orientation.
        if (requestCode == JUMP_CODE){
            mActivity.setRequestedOrientation(orientation);
        }
    }

    @Override
    public void onBackPressed() {
        // Back does not close the page directly; it starts the order check, which finishes the
        // activity when it returns a result.
        queryOrderResult();
    }

    //JavaScript 交互的请求接口
    public class GambleJSInterface {
        @JavascriptInterface
        public void backToGame() {
            LogUtil.i("GambleBox_Common","GambleJSInterface ---> backToGame");
            ThreadUtil.getInstance().runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    queryOrderResult();
                }
            });
        }
        @JavascriptInterface
        public void payment() {
            LogUtil.i("GambleBox_Common","GambleJSInterface ---> payment");
        }
        /**
         * The activity passed in is ignored. The inner class reaches the outer activity through
         * its implicit reference.
         */
        public GambleJSInterface(Activity context) {
        }

        public GambleJSInterface() {
        }
    }

    private int orientation;
    /**
     * The request code used to launch Alipay and to recognise its result in onActivityResult.
     */
    public static int JUMP_CODE = 20003; //拉起支付宝

}
