/*
 * Phone-number login page for LoginDialog, used in two steps: request a verification code for the
 * number, then log in with the number and that code. A successful code request stores its
 * PhoneCodeResult and starts a 60-second countdown on the get-code text that blocks new requests.
 * The login request adds code_sign and code_timeout from that stored result when one exists. On
 * success it fills UserInfoCache and closes the dialog in the same order as account login, but
 * records the phone and password returned by the server; failures go to LoginDialog.loginListener.
 */
package com.zentevan.gamble.box.activity.login;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zentevan.gamble.box.Logic.Address;
import com.zentevan.gamble.box.Logic.UserInfoCache;
import com.zentevan.gamble.box.activity.other.GambleDialog;
import com.zentevan.gamble.box.beans.LoginResultCenter;
import com.zentevan.gamble.box.beans.PhoneCodeResult;
import com.zentevan.gamble.box.beans.ResponseBean;
import com.zentevan.gamble.box.callbacks.IConnectionListener;
import com.zentevan.gamble.box.utility.ConfigReaderUtil;
import com.zentevan.gamble.box.utility.ConnectionUtil;
import com.zentevan.gamble.box.utility.LogUtil;
import com.zentevan.gamble.box.utility.ResourceUtil;
import com.zentevan.gamble.box.utility.ToastUtil;
import com.zentevan.gamble.box.utility.ValidateUtil;

import java.util.HashMap;
import java.util.Map;

public class PhoneLoginVIew implements ILoginView, View.OnClickListener {
    private Activity mActivity;
    private View content;
    private LoginDialog loginDialog;
    private TextView tv_code, btn_jumpLogin;
    private Button btn_phoneLogin;
    private EditText et_phoneNumber, et_code;
    /**
     * Seconds left in the countdown; it is reset to 60 when it reaches 0, so each countdown starts
     * from 60.
     */
    private int coolDown = 60;
    /**
     * Null until a code request succeeds; each later successful request replaces it.
     */
    private PhoneCodeResult phoneCodeResult;

    /**
     * Only inflates the page and wires the three tappable views; nothing is read from storage
     * here.
     */
    PhoneLoginVIew(LoginDialog loginDialog) {
        mActivity = loginDialog;
        this.loginDialog = loginDialog;
        content = LayoutInflater.from(loginDialog).inflate(ResourceUtil.getInstance().getResLayoutByName("gamble_view_phone_login"), null);
        et_phoneNumber = content.findViewById(ResourceUtil.getInstance().getResIDByName("gamble_login_phone_number"));
        et_code = content.findViewById(ResourceUtil.getInstance().getResIDByName("gamble_login_phone_code"));
        tv_code = content.findViewById(ResourceUtil.getInstance().getResIDByName("gamble_login_phone_get_code"));
        btn_jumpLogin = content.findViewById(ResourceUtil.getInstance().getResIDByName("gamble_login_account_login_page"));
        btn_phoneLogin = content.findViewById(ResourceUtil.getInstance().getResIDByName("gamble_login_phone_game_login"));
        tv_code.setOnClickListener(this);
        btn_jumpLogin.setOnClickListener(this);
        btn_phoneLogin.setOnClickListener(this);
    }

    @Override
    public View getContent() {
        return content;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == tv_code.getId()) {
            // An invalid number stops the request before anything is sent.
            if (ValidateUtil.checkPhoneNumber(mActivity, et_phoneNumber.getText().toString())) {
                Map<String, String> params = new HashMap<>();
                params.put("pos", "1");
                params.put("phone", et_phoneNumber.getText().toString());
                params.put("game_id", ConfigReaderUtil.getSDKParam("Gamble_AppID"));
                params.put("ct", "send_code");
                params.put("ac", "index");
                ConnectionUtil.postBackground(mActivity, Address.CENTER_ADDRESS_URL, params, PhoneCodeResult.class, new IConnectionListener() {
                    @Override
                    public <T extends ResponseBean> void onSuccess(T responseBean) {
                        // Only code 0 saves the result and starts the countdown; on a failure the
                        // get-code text stays clickable for another try.
                        if (responseBean.getCode() == 0) {
                            ToastUtil.longToast(mActivity, "验证码已发送,请注意查收!");
                            phoneCodeResult = (PhoneCodeResult) responseBean;
                            coolDownGetCode();
                        } else {
                            ToastUtil.shortToast(mActivity, "发送验证码失败!");
                        }
                    }

                    @Override
                    public void onFail(String msg) {
                        LogUtil.e("GambleBox_Common", "发送验证码失败!: " + msg);
                        ToastUtil.shortToast(mActivity, "发送验证码失败!");
                    }
                });
            }
        } else if (v.getId() == btn_jumpLogin.getId()) {
            loginDialog.renewView(LoginDialog.VIEW_LOGIN);
        } else if (v.getId() == btn_phoneLogin.getId()) {
            if (ValidateUtil.checkPhoneNumber(mActivity, et_phoneNumber.getText().toString())) {
                // An empty code field stops the login silently, with no message or request.
                if (!TextUtils.isEmpty(et_code.getText().toString())) {
                    final GambleDialog waitDialog = new GambleDialog(mActivity).BuildWaiting("正在登陆");
                    waitDialog.show();
                    Map<String, String> params = new HashMap<>();
                    // Mode "1" marks a phone login, and the account parameter carries the phone
                    // number.
                    params.put("mode", "1");
                    params.put("account", et_phoneNumber.getText().toString());
                    params.put("code", et_code.getText().toString());
                    // Without an earlier successful code request, only the typed code is sent.
                    if(phoneCodeResult!=null) {
                        params.put("code_sign", phoneCodeResult.getCode_sign());
                        params.put("code_timeout", String.valueOf(phoneCodeResult.getTimeout()));
                    }
                    params.put("game_id", ConfigReaderUtil.getSDKParam("Gamble_AppID"));
                    params.put("ct", "user");
                    params.put("ac", "login");
                    ConnectionUtil.postBackground(mActivity, Address.CENTER_ADDRESS_URL, params, LoginResultCenter.class, new IConnectionListener() {
                        @Override
                        public <T extends ResponseBean> void onSuccess(T responseBean) {
                            LoginResultCenter loginResultCenter = (LoginResultCenter) responseBean;
                            if (loginResultCenter.getCode() == 0) {
                                LogUtil.e("GambleBox_Common", "登录成功: " + loginResultCenter.getUser_id());
                                UserInfoCache.hasLogin = true;
                                UserInfoCache.userName = loginResultCenter.getName();
                                UserInfoCache.userID = loginResultCenter.getUser_id();
                                UserInfoCache.userPassword = loginResultCenter.getPassword();
                                UserInfoCache.userPhone=loginResultCenter.getPhone();
                                UserInfoCache.userIdentify = loginResultCenter.getReal_name_status();
                                UserInfoCache.userLoginInfo = new HashMap<>();
                                UserInfoCache.userLoginInfo.put("uid", loginResultCenter.getUser_id());
                                UserInfoCache.userLoginInfo.put("time", String.valueOf(loginResultCenter.getTimestamp()));
                                UserInfoCache.userLoginInfo.put("sign", loginResultCenter.getSign());
                                UserInfoCache.userLoginInfo.put("eliminate", String.valueOf(loginResultCenter.getEliminate()));
                                // Unlike account login, isRegister is "true" here.
                                UserInfoCache.userLoginInfo.put("isRegister", "true");
                                // Records the phone and password from the server response, not the
                                // typed code.
                                LoginDialog.recordAccount(mActivity,loginResultCenter.getPhone(),loginResultCenter.getPassword());
                                LoginDialog.loginForProxy();
                                loginDialog.checkIsVip();
                                loginDialog.finish();
                            } else {
                                LoginDialog.loginListener.onFail(responseBean.getMsg());
                            }
                            // Closes the waiting dialog after either branch.
                            waitDialog.dismiss();
                        }

                        @Override
                        public void onFail(String msg) {
                            LogUtil.e("GambleBox_Common", "官网SDK发起网络请求失败: " + msg);
                            // Network failures go to the same listener as a rejected login, with a
                            // prefixed message.
                            LoginDialog.loginListener.onFail("官网SDK发起网络请求失败: " + msg);
                            waitDialog.dismiss();
                        }
                    });
                }
            }
        }
    }

    /**
     * Greys out and disables the get-code text, shows the remaining seconds, and schedules a tick
     * on the view every 1000 ms until the count runs out.
     */
    private void coolDownGetCode() {
        tv_code.setTextColor(Color.parseColor("#a9aba9"));
        tv_code.setBackgroundResource(ResourceUtil.getInstance().getResDrawableByName("gamble_gray_shape"));
        tv_code.setClickable(false);
        tv_code.setText("等待" + coolDown + "s");
        tv_code.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Trace: the text starts at 60s, the first tick shows 59s, and after 60 ticks
                // coolDown reaches 0, so the next branch runs.
                coolDown -= 1;
                if (coolDown <= 0) {
                    // Resets the counter for the next request, restores the text, colour,
                    // background and clickability, and returns without reposting, which ends the
                    // loop.
                    coolDown = 60;
                    tv_code.setText("获取验证码");
                    tv_code.setClickable(true);
                    tv_code.setTextColor(tv_code.getResources().getColorStateList(ResourceUtil.getInstance().getResDrawableByName("gamble_text_color_5_selector")));
                    tv_code.setBackgroundResource(ResourceUtil.getInstance().getResDrawableByName("gamble_org_gray_shape"));
                    return;
                }
                tv_code.setText("等待" + coolDown + "s");
                // Reposting the same runnable spaces each tick one second after the previous one.
                tv_code.postDelayed(this, 1000);
            }
        }, 1000);
    }
}
