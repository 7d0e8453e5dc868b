/*
 * Builds the account-and-password login page shown inside LoginDialog, prefills it from saved
 * credentials, and posts the login to the central server. The constructor inflates the page and a
 * separate account-picker view. It then reads the saved account map and the last-used name and
 * password from shared preferences, and a USER.DAT file replaces those values when the storage
 * check passes. One onClick handles every tap: it switches pages through loginDialog.renewView,
 * opens the account dropdown, toggles password visibility, or validates the fields and calls
 * doLogin. On success doLogin fills the static UserInfoCache, records the account and finishes the
 * dialog; failures are reported through LoginDialog.loginListener.
 */
package com.zentevan.gamble.box.activity.login;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zentevan.gamble.box.Logic.Address;
import com.zentevan.gamble.box.Adapters.AccountSelectItemAdapter;
import com.zentevan.gamble.box.Logic.UserInfoCache;
import com.zentevan.gamble.box.activity.other.GambleDialog;
import com.zentevan.gamble.box.beans.AccountBean;
import com.zentevan.gamble.box.beans.LoginResultCenter;
import com.zentevan.gamble.box.beans.ResponseBean;
import com.zentevan.gamble.box.callbacks.IConnectionListener;
import com.zentevan.gamble.box.utility.ConfigReaderUtil;
import com.zentevan.gamble.box.utility.ConnectionUtil;
import com.zentevan.gamble.box.utility.LogUtil;
import com.zentevan.gamble.box.utility.ResourceUtil;
import com.zentevan.gamble.box.utility.SerializableUtil;
import com.zentevan.gamble.box.utility.SharePreferencesUtil;
import com.zentevan.gamble.box.utility.ValidateUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Implements ILoginView so LoginDialog can take the root view through getContent, and serves as
 * the click listener for all five clickable views set in the constructor.
 */
public class LoginView implements ILoginView, View.OnClickListener {

    /**
     * Holds the same object as loginDialog; it is used wherever a plain Activity or Context is
     * needed (preferences, resources, dialogs, network calls).
     */
    private Activity mActivity;
    private LoginDialog loginDialog;
    private View content;
    private EditText et_userName, et_password;
    private Button btn_login, btn_jumpRegister;
    private ImageView passwordEye;
    /**
     * Picker layout inflated once and reused as the content of every PopupWindow the username row
     * opens.
     */
    private View selectView;
    private ListView accountListView;
    private GambleEditLinearLayout userNameLayout;
    /**
     * Null until the username row is first tapped; each tap replaces it with a new popup, and
     * choosing a row dismisses the latest one.
     */
    private PopupWindow accountPopup;
    /**
     * Starts false, so the first tap on the eye shows the open icon and switches the password to
     * plain text.
     */
    private boolean canSee=false;
    private TextView btn_phoneLogin;

    public LoginView(LoginDialog loginDialog) {
        mActivity = loginDialog;
        this.loginDialog = loginDialog;
        content = LayoutInflater.from(loginDialog).inflate(ResourceUtil.getInstance().getResLayoutByName("gamble_view_login"), null);
        et_userName = content.findViewById(ResourceUtil.getInstance().getResIDByName("gamble_login_account_username"));
        et_password = content.findViewById(ResourceUtil.getInstance().getResIDByName("gamble_login_account_password"));
        passwordEye = content.findViewById(ResourceUtil.getInstance().getResIDByName("gamble_pass_eye"));
        selectView = LayoutInflater.from(content.getContext()).inflate(ResourceUtil.getInstance().getResLayoutByName("gamble_login_select"), null);
        accountListView = selectView.findViewById(ResourceUtil.getInstance().getResIDByName("gamble_login_select_list_view"));
        userNameLayout= content.findViewById(ResourceUtil.getInstance().getResIDByName("gamble_login_account_username_layout"));
        btn_phoneLogin = content.findViewById(ResourceUtil.getInstance().getResIDByName("gamble_login_account_phone_login_page"));
        btn_login = content.findViewById(ResourceUtil.getInstance().getResIDByName("gamble_login_account_login"));
        btn_jumpRegister = content.findViewById(ResourceUtil.getInstance().getResIDByName("gamble_login_account_fast_register"));
        passwordEye.setOnClickListener(this);
        btn_phoneLogin.setOnClickListener(this);
        btn_login.setOnClickListener(this);
        btn_jumpRegister.setOnClickListener(this);
        userNameLayout.setOnClickListener(this);
        // Empty defaults mean missing preferences leave both fields blank and produce an empty
        // account list.
        String tempAccount = "";
        String LastUsername = "";
        String LastPassword = "";

        /*
         * 需要存储权限才能读取USER.DAT
         * */
        boolean hadPermission = false;
        // An exception at any step below, such as a failed deserialisation or cast, is logged and
        // skips the rest, so the adapter and the row click listener are then never set.
        try {
            tempAccount = SharePreferencesUtil.getString(mActivity, "ACCOUNT");
            if (!TextUtils.isEmpty(SharePreferencesUtil.getString(mActivity, "LAST_LOGIN_NAME"))) {
                // Preference values are serialised strings; convertStringToObject restores the
                // object and toString yields the text to show.
                LastUsername = SerializableUtil.convertStringToObject(SharePreferencesUtil.getString(mActivity, "LAST_LOGIN_NAME")).toString();
            }
            if (!TextUtils.isEmpty(SharePreferencesUtil.getString(mActivity, "LAST_LOGIN_PASSWORD"))) {
                LastPassword = SerializableUtil.convertStringToObject(SharePreferencesUtil.getString(mActivity, "LAST_LOGIN_PASSWORD")).toString();
            }

            // Only API levels above M ask for the runtime permission; on M and below the flag is
            // set without a check.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                if (loginDialog.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    hadPermission = true;
                }
            } else {
                hadPermission = true;
            }

            if (hadPermission) {
                // The file is looked up under the app's own files directory, in a fixed subpath.
                String pathString = mActivity.getFilesDir().getAbsolutePath() + "/Android/gamble/huowu/USER.DAT";
                File file = new File(pathString);
                if (file.exists()) {
                    InputStream input = new FileInputStream(file);
                    String fileContent = "";
                    InputStreamReader inputStreamReader = new InputStreamReader(input, "UTF-8");
                    BufferedReader reader = new BufferedReader(inputStreamReader);
                    String line = "";
                    // readLine drops line endings, so the lines are joined with no separator into
                    // one serialised string.
                    while ((line = reader.readLine()) != null) {
                        fileContent += line;
                    }
                    reader.close();
                    input.close();
                    // When the file exists, its ACCOUNT, LAST_LOGIN_NAME and LAST_LOGIN_PASSWORD
                    // entries overwrite the values just read from preferences.
                    LinkedHashMap<String, String> userInDat = (LinkedHashMap<String, String>) SerializableUtil.convertStringToObject(fileContent);
                    tempAccount = userInDat.get("ACCOUNT");
                    LastUsername = SerializableUtil.convertStringToObject(userInDat.get("LAST_LOGIN_NAME")).toString();
                    LastPassword = SerializableUtil.convertStringToObject(userInDat.get("LAST_LOGIN_PASSWORD")).toString();
                }
            }

            // Only non-empty values are written into the fields, so an empty saved name leaves any
            // layout default in place.
            if (!TextUtils.isEmpty(LastUsername)) {
                et_userName.setText(LastUsername);
            }
            if (!TextUtils.isEmpty(LastPassword)) {
                et_password.setText(LastPassword);
            }
            final ArrayList<AccountBean> accountList = new ArrayList<>();
            if (!TextUtils.isEmpty(tempAccount)) {
                // The stored accounts deserialise to a map from account name to password, and
                // LinkedHashMap iteration keeps insertion order; for example, entries a→1 then b→2
                // give two rows, a first and b second, each holding its password.
                LinkedHashMap<String, String> accountMap = (LinkedHashMap<String, String>) SerializableUtil.convertStringToObject(tempAccount);
                Iterator iterator = accountMap.keySet().iterator();
                while (iterator.hasNext()) {
                    AccountBean accountBean = new AccountBean();
                    String key = (String) iterator.next();
                    accountBean.setAccountName(key);
                    accountBean.setPassword(accountMap.get(key));
                    accountList.add(accountBean);
                }
            }
            AccountSelectItemAdapter adapter = new AccountSelectItemAdapter(mActivity, accountList);
            accountListView.setAdapter(adapter);
            // Tapping a row copies that account's name and password into the fields and closes the
            // dropdown; position indexes the same list given to the adapter.
            accountListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    AccountBean accountBean = accountList.get(position);
                    et_userName.setText(accountBean.getAccountName());
                    et_password.setText(accountBean.getPassword());
                    accountPopup.dismiss();
                }
            });
        } catch (Exception e) {
            LogUtil.exception(e);
        }

    }

    @Override
    public View getContent() {
        return content;
    }

    @Override
    public void onClick(View v) {
        // Branches by comparing the clicked view's id with each known view's id.
        if (v.getId() == btn_phoneLogin.getId()) {
                loginDialog.renewView(LoginDialog.VIEW_PHONE_LOGIN);
        } else if (v.getId() == btn_login.getId()) {
            // With &&, the password is checked only after the username passes; nothing is sent
            // unless both pass.
            if (ValidateUtil.checkUserName(mActivity, et_userName.getText().toString()) &&
                    ValidateUtil.checkPassword(mActivity, et_password.getText().toString())) {
                doLogin(et_userName.getText().toString(), et_password.getText().toString());
            }

        } else if (v.getId() == btn_jumpRegister.getId()) {
            loginDialog.renewView(LoginDialog.VIEW_REGISTER);
        } else if (v.getId() == userNameLayout.getId()) {
            // Sized to the username row's width and anchored below it so the list lines up under
            // the field; a new window is built on every tap.
            accountPopup = new PopupWindow(selectView, userNameLayout.getWidth(), ViewGroup.LayoutParams.WRAP_CONTENT, true);
            accountPopup.showAsDropDown(userNameLayout);
        } else if(v.getId()==passwordEye.getId()){
            LogUtil.e("GambleBox_Common","passwordEye");
            if(canSee){
                canSee=false;
                passwordEye.setImageResource(ResourceUtil.getInstance().getResDrawableByName("gamble_eye_close"));
                et_password.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }else{
                canSee=true;
                passwordEye.setImageResource(ResourceUtil.getInstance().getResDrawableByName("gamble_eye_open"));
                // HideReturnsTransformationMethod shows the characters as typed, while
                // PasswordTransformationMethod masks them.
                et_password.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            }
        }
    }

    /**
     * Shows a waiting dialog, then posts an account login (mode "0", ct "user", ac "login") with
     * the configured Gamble_AppID in the background, and parses the reply as LoginResultCenter.
     */
    public void doLogin(final String username, final String password) {
        final GambleDialog waitDialog = new GambleDialog(mActivity).BuildWaiting("正在登陆");
        waitDialog.show();
        Map<String, String> params = new HashMap<>();
        params.put("mode", "0");
        params.put("account", username);
        params.put("password", password);
        params.put("game_id", ConfigReaderUtil.getSDKParam("Gamble_AppID"));
        params.put("ct", "user");
        params.put("ac", "login");
        ConnectionUtil.postBackground(mActivity, Address.CENTER_ADDRESS_URL, params, LoginResultCenter.class, new IConnectionListener() {
            @Override
            public <T extends ResponseBean> void onSuccess(T responseBean) {
                LoginResultCenter loginResultCenter = (LoginResultCenter) responseBean;
                // A code of 0 is treated as success; any other code passes the server's message to
                // the listener.
                if (loginResultCenter.getCode() == 0) {
                    LogUtil.e("GambleBox_Common", "登录成功: " + loginResultCenter.getUser_id());
                    UserInfoCache.hasLogin = true;
                    UserInfoCache.userName = loginResultCenter.getName();
                    UserInfoCache.userID = loginResultCenter.getUser_id();
                    UserInfoCache.userPassword = loginResultCenter.getPassword();
                    UserInfoCache.userPhone=loginResultCenter.getPhone();
                    UserInfoCache.userIdentify = loginResultCenter.getReal_name_status();
                    // A new map replaces any earlier login info; isRegister is "false" here, while
                    // phone login stores "true".
                    UserInfoCache.userLoginInfo = new HashMap<>();
                    UserInfoCache.userLoginInfo.put("uid", loginResultCenter.getUser_id());
                    UserInfoCache.userLoginInfo.put("time", String.valueOf(loginResultCenter.getTimestamp()));
                    UserInfoCache.userLoginInfo.put("sign", loginResultCenter.getSign());
                    UserInfoCache.userLoginInfo.put("eliminate", String.valueOf(loginResultCenter.getEliminate()));
                    UserInfoCache.userLoginInfo.put("isRegister", "false");
                    // Saves the typed username and password rather than the server's values, then
                    // calls loginForProxy and checkIsVip, and finishes the dialog last.
                    LoginDialog.recordAccount(mActivity,username,password);
                    LoginDialog.loginForProxy();
                    loginDialog.checkIsVip();
                    loginDialog.finish();
                } else {
                    LoginDialog.loginListener.onFail(responseBean.getMsg());
                }
                // Runs after both branches, so the waiting dialog closes whether the server
                // accepted the login or not.
                waitDialog.dismiss();
            }

            @Override
            public void onFail(String msg) {
                LogUtil.e("GambleBox_Common", "官网SDK发起网络请求失败: " + msg);
                // A failed request reaches the same listener as a rejected login, with a fixed
                // prefix added to the message.
                LoginDialog.loginListener.onFail("官网SDK发起网络请求失败: " + msg);
                waitDialog.dismiss();
            }
        });
    }


}
