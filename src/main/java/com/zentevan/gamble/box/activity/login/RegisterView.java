/*
 * Builds the registration page that LoginDialog hosts: the constructor inflates the layout by
 * resource name, prefills random credentials and sends clicks from all four clickable views to one
 * onClick. A register click checks both fields, shows a waiting dialog and posts a register
 * request in the background. On reply code 0, the result fills the static UserInfoCache fields, a
 * screenshot of the window goes to the gallery, the typed credentials are recorded, and
 * LoginDialog continues and closes. Any other code, or a network failure, is passed to
 * LoginDialog.loginListener.onFail, and the waiting dialog is dismissed either way. The remaining
 * clicks switch LoginDialog to another page or clear the user name.
 */
package com.zentevan.gamble.box.activity.login;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentevan.gamble.box.Logic.Address;
import com.zentevan.gamble.box.Logic.UserInfoCache;
import com.zentevan.gamble.box.activity.other.GambleDialog;
import com.zentevan.gamble.box.beans.LoginResultCenter;
import com.zentevan.gamble.box.beans.ResponseBean;
import com.zentevan.gamble.box.callbacks.IConnectionListener;
import com.zentevan.gamble.box.utility.ConfigReaderUtil;
import com.zentevan.gamble.box.utility.ConnectionUtil;
import com.zentevan.gamble.box.utility.LogUtil;
import com.zentevan.gamble.box.utility.ResourceUtil;
import com.zentevan.gamble.box.utility.ToastUtil;
import com.zentevan.gamble.box.utility.ValidateUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

public class RegisterView implements ILoginView, View.OnClickListener {
    /**
     * Both fields hold the same object. The Activity type serves Android calls and field checks,
     * and the LoginDialog type serves page switching, the VIP check and closing.
     */
    private Activity mActivity;
    private LoginDialog loginDialog;
    /**
     * Root view that getContent hands to LoginDialog for display.
     */
    private View content;
    private EditText et_userName;
    private EditText et_password;
    private Button btn_register;
    private TextView btn_jumpLogin;//跳转帐号登陆
    private TextView btn_jumpPhoneLogin;//跳转手机登陆
    private ImageView iv_clear;

    /**
     * Package-private, so only code in this package creates it. Every view id is resolved by name
     * through ResourceUtil at run time, so a renamed layout id is not caught at compile time.
     */
    RegisterView(LoginDialog activity) {
        mActivity = activity;
        loginDialog = activity;
        content = LayoutInflater.from(activity).inflate(ResourceUtil.getInstance().getResLayoutByName("gamble_view_register"), null);
        this.et_userName = content.findViewById(ResourceUtil.getInstance().getResIDByName("gamble_register_account_username"));
        this.et_password = content.findViewById(ResourceUtil.getInstance().getResIDByName("gamble_register_account_password"));
        this.btn_register = content.findViewById(ResourceUtil.getInstance().getResIDByName("gamble_register_account_register"));
        this.btn_jumpLogin = content.findViewById(ResourceUtil.getInstance().getResIDByName("gamble_login_account_login_page"));
        this.btn_jumpPhoneLogin = content.findViewById(ResourceUtil.getInstance().getResIDByName("gamble_login_account_phone_login_page"));
        this.iv_clear = content.findViewById(ResourceUtil.getInstance().getResIDByName("gamble_register_account_clear"));
        // Both fields start filled, so the user can register with one tap. The screenshot taken
        // after success is reported to the user as a saved picture of account and password.
        et_userName.setText(ValidateUtil.getRandomString());//自动填充一个随机账号
        et_password.setText(ValidateUtil.getRandomString());//自动填充一个随机密码
        this.btn_register.setOnClickListener(this);
        this.btn_jumpLogin.setOnClickListener(this);
        this.btn_jumpPhoneLogin.setOnClickListener(this);
        this.iv_clear.setOnClickListener(this);
    }


    @Override
    public View getContent() {
        return content;
    }

    @Override
    public void onClick(View view) {
        // Views are told apart by comparing ids, so the four views need distinct ids in the
        // layout. A click on any other view does nothing.
        if (view.getId() == btn_register.getId()) {//注册
            // The checks short-circuit: a bad user name skips the password check. A failed check
            // returns with no dialog and no request.
            if (!ValidateUtil.checkUserName(mActivity, et_userName.getText().toString()) ||
                    !ValidateUtil.checkPassword(mActivity, et_password.getText().toString())) return;//检查输入框是否输入了正确的内容

            // Created before the request and captured as final so that both callbacks can dismiss
            // it.
            final GambleDialog waitDialog = new GambleDialog(mActivity).BuildWaiting("正在登陆");
            waitDialog.show();


            // The request carries mode 0, the typed credentials, the app id read from SDK config,
            // and ct and ac with the values user and register.
            Map<String, String> loginParam = new HashMap<>();
            loginParam.put("mode", "0");
            loginParam.put("account", et_userName.getText().toString());
            loginParam.put("password", et_password.getText().toString());
            loginParam.put("game_id", ConfigReaderUtil.getSDKParam("Gamble_AppID"));
            loginParam.put("ct", "user");
            loginParam.put("ac", "register");
            // The result class passed here is what onSuccess casts the reply back to.
            ConnectionUtil.postBackground(mActivity, Address.CENTER_ADDRESS_URL, loginParam, LoginResultCenter.class, new IConnectionListener() {
                @Override
                public <T extends ResponseBean> void onSuccess(T responseBean) {
                    LoginResultCenter loginResultCenter = (LoginResultCenter) responseBean;
                    // Only code 0 counts as success. The session goes into static UserInfoCache
                    // fields, so other code can read it without a reference to this view.
                    if (loginResultCenter.getCode() == 0) {//登陆成功,保存用户数据
                        LogUtil.e("GambleBox_Common", "登录成功: " + loginResultCenter.getUser_id());
                        UserInfoCache.hasLogin = true;
                        UserInfoCache.userName = loginResultCenter.getName();
                        UserInfoCache.userID = loginResultCenter.getUser_id();
                        UserInfoCache.userPassword = loginResultCenter.getPassword();
                        UserInfoCache.userPhone = loginResultCenter.getPhone();
                        UserInfoCache.userIdentify = loginResultCenter.getReal_name_status();
                        // A fresh map replaces any earlier login info, so values from a previous
                        // account do not linger. Timestamp and eliminate are stored as strings.
                        UserInfoCache.userLoginInfo = new HashMap<>();
                        UserInfoCache.userLoginInfo.put("uid", loginResultCenter.getUser_id());
                        UserInfoCache.userLoginInfo.put("time", String.valueOf(loginResultCenter.getTimestamp()));
                        UserInfoCache.userLoginInfo.put("sign", loginResultCenter.getSign());
                        UserInfoCache.userLoginInfo.put("eliminate", String.valueOf(loginResultCenter.getEliminate()));
                        UserInfoCache.userLoginInfo.put("isRegister", "true");//标记是注册号
                        // Runs before recordAccount and finish, while the page is still on screen.
                        // Its own exceptions are caught inside, so they never stop the login steps
                        // that follow.
                        screenShot(mActivity);//截图
                        // Reads the input fields rather than the reply, so the record holds
                        // exactly the text that was sent.
                        LoginDialog.recordAccount(mActivity, et_userName.getText().toString(), et_password.getText().toString());//记录登陆信息
                        LoginDialog.loginForProxy();//登陆成功时调用
                        loginDialog.checkIsVip();//检测VIP
                        loginDialog.finish();//关闭登陆界面
                    } else LoginDialog.loginListener.onFail(responseBean.getMsg());
                    // Runs after finish on success and after onFail otherwise, so every server
                    // reply closes the waiting dialog.
                    waitDialog.dismiss();
                }

                @Override
                public void onFail(String msg) {
                    LogUtil.e("GambleBox_Common", "官网SDK发起网络请求失败: " + msg);
                    // A transport failure goes to the same listener as a server rejection, with a
                    // fixed prefix before the message.
                    LoginDialog.loginListener.onFail("官网SDK发起网络请求失败: " + msg);
                    waitDialog.dismiss();
                }
            });
        } else if (view.getId() == btn_jumpLogin.getId()) {
            loginDialog.renewView(LoginDialog.VIEW_LOGIN);
        } else if (view.getId() == btn_jumpPhoneLogin.getId()) {
            loginDialog.renewView(LoginDialog.VIEW_PHONE_LOGIN);
        } else if (view.getId() == iv_clear.getId()) {
            // Only the user name is cleared; the password keeps its random value.
            et_userName.setText("");
        }
    }

    /**
     * 截图 并保存相册
     *
     * @param activity Activity对象
     */
    private void screenShot(Activity activity) {
        // Any exception, from a missing drawing cache to an I/O error, is logged and swallowed so
        // that registration carries on.
        try {
            View decorView = activity.getWindow().getDecorView();
            decorView.setDrawingCacheEnabled(true);
            decorView.buildDrawingCache();
            Rect rect = new Rect();//表示一个矩形
            decorView.getWindowVisibleDisplayFrame(rect);//获取视图的可视区域
            // The top of the visible frame is taken as the status bar height. For example, top 72
            // on a 1920 px tall display gives a 1848 px tall bitmap starting at row 72.
            int statusHeight = rect.top;//状态栏高度
            WindowManager winManager = activity.getWindowManager();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            winManager.getDefaultDisplay().getMetrics(displayMetrics);
            // Width and height come from the display metrics, not the view. If statusHeight plus
            // the cropped height exceeds the cached bitmap, createBitmap throws and the catch ends
            // the screenshot.
            int width = displayMetrics.widthPixels;
            int height = displayMetrics.heightPixels;
            //Bitmap.createBitmap从指定的位置，指定大小，从源Bitmap创建新的Bitmap
            Bitmap bitmap = Bitmap.createBitmap(decorView.getDrawingCache(), 0, statusHeight, width, height - statusHeight);
            // The cache is released right after cropping so the view does not keep holding a
            // full-window bitmap.
            decorView.destroyDrawingCache();//销毁
            decorView.setDrawingCacheEnabled(false);//关闭视图缓存

            //保存图片
            File file = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), System.currentTimeMillis() + ".jpg");
            FileOutputStream outputStream = new FileOutputStream(file);
            try {
                // Quality 100 is the highest JPEG setting. The finally block closes the stream
                // even if compress or flush throws.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                outputStream.flush();
            } finally {
                outputStream.close();
            }

            //插入系统相册
            MediaStore.Images.Media.insertImage(activity.getContentResolver(), file.getAbsolutePath(), System.currentTimeMillis() + ".jpg", null);
            ToastUtil.shortToast(activity, "已将账号密码截图保存至手机相册中!");//提示截图已保存
        } catch (Exception e) {
            LogUtil.exception(e);
        }

    }

}
