/*
 * Runs the account login flow inside one activity. Without the IsPhoneAutoLogin extra it builds
 * three screens and shows one at a time in a single FrameLayout through renewView. With it, it
 * posts a phone login at once. A successful login fills the static UserInfoCache, then starts
 * loginForProxy, which reports to the proxy, uploads a role record and may open
 * IdentificationDialog, and checkIsVip, whose answer finally reports success. The static
 * loginListener must be set before this activity starts, since success, failure and the back key
 * all call it directly.
 */
package com.zentevan.gamble.box.activity.login;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.zentevan.gamble.box.Logic.Address;
import com.zentevan.gamble.box.Logic.Logic;
import com.zentevan.gamble.box.Logic.UserInfoCache;
import com.zentevan.gamble.box.activity.other.GambleDialog;
import com.zentevan.gamble.box.activity.other.IdentificationDialog;
import com.zentevan.gamble.box.beans.CheckVipBean;
import com.zentevan.gamble.box.beans.LoginResultCenter;
import com.zentevan.gamble.box.beans.ResponseBean;
import com.zentevan.gamble.box.callbacks.IConnectionListener;
import com.zentevan.gamble.box.callbacks.ILoginListener;
import com.zentevan.gamble.box.utility.ConfigReaderUtil;
import com.zentevan.gamble.box.utility.ConnectionUtil;
import com.zentevan.gamble.box.utility.GSONUtil;
import com.zentevan.gamble.box.utility.LogUtil;
import com.zentevan.gamble.box.utility.SerializableUtil;
import com.zentevan.gamble.box.utility.SharePreferencesUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 登录界面
 */
public class LoginDialog extends Activity {

    /**
     * Tags for renewView. Any other value leaves currentView as it was.
     */
    public static final int VIEW_LOGIN = 0;
    public static final int VIEW_PHONE_LOGIN = 1;
    public static final int VIEW_REGISTER = 2;

    private Activity mActivity;

    private FrameLayout container;
    private ILoginView currentView;
    private LoginView loginView;
    private PhoneLoginVIew phoneLoginVIew;
    private RegisterView registerView;

    /**
     * Public and static so the caller can set it before starting the activity. It is shared by
     * every instance.
     */
    public static ILoginListener loginListener = null;

    private boolean isPhoneAutoLogin = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mActivity = this;

        // Created before the branch so renewView always has a container.
        container = new FrameLayout(mActivity);
        isPhoneAutoLogin = getIntent().getBooleanExtra("IsPhoneAutoLogin", false);

        // In auto-login mode the three screens are never built, so renewView must not be called
        // then.
        if (this.isPhoneAutoLogin) {
            loginByPhoneAuto();
        } else {
            // Built once. renewView only chooses among these instances.
            loginView = new LoginView(this);
            phoneLoginVIew = new PhoneLoginVIew(this);
            registerView = new RegisterView(this);

            renewView(VIEW_LOGIN);
        }
    }

    public void renewView(int tag){
        // Clearing first keeps exactly one screen in the container.
        container.removeAllViews();

        // An unknown tag falls through, and on a first call currentView would still be null.
        switch (tag){
            case VIEW_LOGIN:
                currentView = loginView;
                break;

            case VIEW_PHONE_LOGIN:
                currentView = phoneLoginVIew;
                break;

            case VIEW_REGISTER:
                currentView = registerView;
                break;
        }

        container.addView(currentView.getContent());

        setContentView(container);

        container.requestFocus();
    }

    /**
     * 手机号自动登录
     */
    public void loginByPhoneAuto() {
        // Shown until the request answers. Both callbacks dismiss it.
        final GambleDialog waitDialog = new GambleDialog(mActivity).BuildWaiting("正在登陆");
        waitDialog.show();

        Map<String, String> params = new HashMap<>();
        // Logs in by phone number only, with no password, so UserInfoCache.userPhone must already
        // hold the number before this activity starts.
        params.put("mode", "2");
        params.put("account", UserInfoCache.userPhone);
        params.put("game_id", ConfigReaderUtil.getSDKParam("Gamble_AppID"));
        // ct and ac select the server action, as in every request in this class.
        params.put("ct", "user");
        params.put("ac", "login");

        ConnectionUtil.postBackground(mActivity, Address.CENTER_ADDRESS_URL, params, LoginResultCenter.class, new IConnectionListener() {
            @Override
            public <T extends ResponseBean> void onSuccess(T bean) {
                LoginResultCenter resultBean = (LoginResultCenter) bean;
                // Code 0 means the center accepted the login. Any other code forwards the server
                // message as a failure.
                if (resultBean.getCode() == 0) {
                    LogUtil.e("GambleBox_Common", "登录成功: " + resultBean);
                    UserInfoCache.hasLogin = true;
                    UserInfoCache.userName = resultBean.getName();
                    UserInfoCache.userID = resultBean.getUser_id();
                    UserInfoCache.userPassword = resultBean.getPassword();
                    // userPhone is replaced by the server's value.
                    UserInfoCache.userPhone = resultBean.getPhone();
                    UserInfoCache.userIdentify = resultBean.getReal_name_status();
                    // A fresh map each login. loginForProxy sends it as JSON, so it must be filled
                    // before that call.
                    UserInfoCache.userLoginInfo = new HashMap<>();
                    UserInfoCache.userLoginInfo.put("uid", resultBean.getUser_id());
                    UserInfoCache.userLoginInfo.put("time", String.valueOf(resultBean.getTimestamp()));
                    UserInfoCache.userLoginInfo.put("sign", resultBean.getSign());
                    UserInfoCache.userLoginInfo.put("eliminate", String.valueOf(resultBean.getEliminate()));
                    UserInfoCache.userLoginInfo.put("isRegister", "true");

                    // Both follow-up requests read the cache filled above and run in the
                    // background, so their callbacks can arrive after finish().
                    loginForProxy();

                    // The phone number is saved as the account name.
                    recordAccount(mActivity, resultBean.getPhone(), resultBean.getPassword());

                    //查询是否VIP
                    checkIsVip();

                    // The screen closes before the VIP answer. The caller only hears success from
                    // checkIsVip's callback.
                    finish();
                } else {
                    loginListener.onFail(bean.getMsg());
                    finish();
                }

                waitDialog.dismiss();
            }

            @Override
            public void onFail(String error) {
                LogUtil.e("GambleBox_Common", "官网SDK发起网络请求失败: " + error);
                loginListener.onFail("官网SDK发起网络请求失败: " + error);
                waitDialog.dismiss();
                finish();
            }
        });
    }


    //检查是否VIP账号
    public void checkIsVip() {
        // Needs UserInfoCache.userID, which the login result sets first.
        Map<String, String> params = new HashMap<>();
        params.put("user_id", UserInfoCache.userID);
        params.put("game_id", ConfigReaderUtil.getSDKParam("Gamble_AppID"));
        params.put("ct", "vipcard");
        params.put("ac", "is_state");
        ConnectionUtil.postBackground(mActivity, Address.CENTER_ADDRESS_URL, params, CheckVipBean.class, new IConnectionListener() {
            @Override
            public <T extends ResponseBean> void onSuccess(T resultBean) {
                LogUtil.e("GambleBox_Net", "查询是否VIP用户成功: " + resultBean);

                CheckVipBean bean = (CheckVipBean)resultBean;

                // Price and card text are copied whether or not the user is VIP. Only isVip and
                // the deadline depend on is_vipcard being 1.
                UserInfoCache.vipPrice = bean.getIs_vipcard_money();
                UserInfoCache.vipCardTitle = bean.getIs_vipcard_title();

                UserInfoCache.vipCardContent = bean.getIs_vipcard_limit();
                UserInfoCache.vipCardContentSecond = bean.getIs_vipcard_renew_limit();

                UserInfoCache.vipPrice_original = bean.getIs_vipcard_show1();
                UserInfoCache.vipPrice_discount = bean.getIs_vipcard_show2();

                // This only ever sets isVip to true. A non-VIP answer leaves the earlier value in
                // place.
                if (bean.getIs_vipcard() == 1) {
                    UserInfoCache.isVip = true;
                    UserInfoCache.vipDeadline = bean.getIs_vipcard_time();
                }

                // Login success is reported only after the VIP query answers or fails.
                loginListener.onSuccess("登录成功!");
            }

            @Override
            public void onFail(String error) {
                LogUtil.e("GambleBox_Net", "SDK发起网络请求失败: " + error);
                //登录已成功,查询VIP失败时按非VIP账号处理
                loginListener.onSuccess("登录成功!");
            }
        });
    }

    /**
     * 记录登陆的账号信息
     */
    @SuppressWarnings("unchecked")
    public static void recordAccount(Context context, String name, String password) {
        // ACCOUNT holds a serialized LinkedHashMap of name to password, most recent login first.
        String accountInfo = SharePreferencesUtil.getString(context, "ACCOUNT");
        LinkedHashMap<String, String> newAccountMap = new LinkedHashMap<>();
        if (!TextUtils.isEmpty(accountInfo)) {
            LinkedHashMap<String, String> accountMap = (LinkedHashMap<String, String>)
                    SerializableUtil.convertStringToObject(accountInfo);
            // The current name is put first and the rest follow in their old order. For example,
            // stored {a, b, c} with a login as b gives {b, a, c}.
            if (accountMap.containsKey(name)) {
                accountMap.remove(name);
            }

            newAccountMap.put(name, password);

            for (String key : accountMap.keySet()) {
                newAccountMap.put(key, accountMap.get(key));
            }
        } else {
            newAccountMap.put(name, password);
        }

        // 将数据存入USER.DAT文档
        try {
            // The file holds one serialized map of the same three serialized values written to
            // preferences below.
            LinkedHashMap<String, String> userInfoMap = new LinkedHashMap<>();
            userInfoMap.put("ACCOUNT", SerializableUtil.convertObjectToString(newAccountMap));
            userInfoMap.put("LAST_LOGIN_NAME", SerializableUtil.convertObjectToString(name));
            userInfoMap.put("LAST_LOGIN_PASSWORD", SerializableUtil.convertObjectToString(password));

            boolean hasWritePermission = true;
            // The permission is checked only above M. At M or lower the write is tried directly.
            if(Build.VERSION.SDK_INT>Build.VERSION_CODES.M) {
                //检测是否有写文件权限
                hasWritePermission = (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
            }

            if(hasWritePermission) {
                String path = context.getFilesDir().getAbsolutePath() + "/Android/gamble/huowu/USER.DAT";
                File userDAT = new File(path);
                if (!userDAT.exists()) {
                    // Cutting after the last '/' gives the parent directory, which is created if
                    // absent.
                    String root = path.substring(0, path.lastIndexOf("/") + 1);
                    File rootFile = new File(root);
                    if (!rootFile.exists()) {
                        rootFile.mkdirs();
                    }
                    userDAT.createNewFile();
                }

                BufferedOutputStream bos;
                // false makes the write replace any earlier content.
                bos = new BufferedOutputStream(new FileOutputStream(path, false));
                try {
                    bos.write(SerializableUtil.convertObjectToString(userInfoMap).getBytes());
                } finally {
                    // The stream is closed even when the write throws, and that exception reaches
                    // the outer catch.
                    bos.close();
                }
            }
        } catch (Exception e) {
            // A file failure is only logged, so the preference writes below still run.
            LogUtil.e("GambleBox_Common", "保存用户账号失败: " + e.toString());
        }

        // 将数据存入shareprefrence
        SharePreferencesUtil.setString(context, "ACCOUNT", SerializableUtil.convertObjectToString(newAccountMap));
        SharePreferencesUtil.setString(context, "LAST_LOGIN_NAME", SerializableUtil.convertObjectToString(name));
        SharePreferencesUtil.setString(context, "LAST_LOGIN_PASSWORD", SerializableUtil.convertObjectToString(password));
    }

    //登录上报代理
    public static void loginForProxy() {
        // Static and tied to Logic's current activity rather than this one, so it still works
        // after this screen finishes. Logic must hold an activity.
        Map<String, String> params = new HashMap<>();

        // The whole login map is sent as one JSON field.
        params.put("data", GSONUtil.convertToString(UserInfoCache.userLoginInfo));
        params.put("ct", "user");
        params.put("ac", "login");
        // Parameters pass through Logic.addChannelInfo before posting.
        ConnectionUtil.postBackground(Logic.getInstance().getActivity(), Address.PROXY_URL, Logic.getInstance().addChannelInfo(params), ResponseBean.class, new IConnectionListener() {
            @Override
            public <T extends ResponseBean> void onSuccess(T resultBean) {
                // Only a code-0 answer triggers the role upload and the real-name check. Anything
                // else is ignored.
                if (resultBean.getCode() == 0) {
                    //请求注册记录上传
                    uploadRegisterAction();

                    LogUtil.e("GambleBox_Common", "实名情况: " + UserInfoCache.userIdentify);
                    //是否实名认证
                    if (UserInfoCache.userIdentify != 1) {
                        Intent intent = new Intent(Logic.getInstance().getActivity(), IdentificationDialog.class);
                        Logic.getInstance().getActivity().startActivity(intent);
                    }
                }
            }

            @Override
            public void onFail(String error) {
                LogUtil.e("GambleBox_Net", "SDK发起网络请求失败: " + error);
            }
        });
    }

    /**
     * 上传注册记录
     */
    private static void uploadRegisterAction() {
        Map<String, String> params = new HashMap<>();
        params.put("ct", "role");
        params.put("ac", "add");

        // The user ID doubles as role ID and role name. The other fields are fixed values.
        params.put("user_id",UserInfoCache.userID);
        params.put("role_id",UserInfoCache.userID);
        params.put("role_name",UserInfoCache.userID);
        params.put("role_level","1");
        params.put("server_id","1");
        params.put("server_name","GameBox");
        params.put("vip_level","0");
        params.put("balance","0");
        params.put("guild_name","GameBox");
        params.put("guild_id","1");
        params.put("fighting","无");

        ConnectionUtil.postBackground(Logic.getInstance().getActivity(), Address.PROXY_URL, Logic.getInstance().addChannelInfo(params), ResponseBean.class, new IConnectionListener() {
            @Override
            public <T extends ResponseBean> void onSuccess(T resultBean) {
                if(resultBean.getCode()==0) {
                    LogUtil.e("GambleBox_Common", "提交角色信息成功!");
                }else{
                    LogUtil.e("GambleBox_Common", "提交角色信息失败: " + resultBean.getMsg());
                }
            }

            @Override
            public void onFail(String error) {
                LogUtil.e("GambleBox_Common", "SDK发起网络请求失败: " + error);
            }
        });

    }

    //返回键视为取消登录
    @Override
    public void onBackPressed() {
        // Back reports a cancelled login to the caller before closing.
        loginListener.onFail("取消登陆");
        finish();
    }
}
