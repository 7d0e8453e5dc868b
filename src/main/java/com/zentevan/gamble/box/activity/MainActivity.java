/*
 * Hosts a full-screen WebView that shows the box's web page and links it to native login, payment,
 * downloads, install tracking and analytics. On create, a first-run agreement dialog gates
 * initView. initView requests permissions, registers the package-install receiver, starts AppLog,
 * configures the WebView, loads the box URL and initialises the SDK, whose success starts a
 * delayed auto-login. The page URL carries the cached user fields, encrypted through CipherUtils,
 * so loadUrl runs again after each login to refresh what the page sees. The page calls native code
 * through GambleBoxJSInterface, and InstallerReceiver pushes install events back into the page;
 * both go through the static mWebView.
 */
package com.zentevan.gamble.box.activity;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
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
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bytedance.applog.AppLog;
import com.bytedance.applog.InitConfig;
import com.bytedance.applog.game.GameReportHelper;
import com.mobile.auth.gatewayauth.AuthUIConfig;
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.zentevan.gamble.box.Logic.Address;
import com.zentevan.gamble.box.Logic.Logic;
import com.zentevan.gamble.box.Logic.UserInfoCache;
import com.zentevan.gamble.box.R;
import com.zentevan.gamble.box.activity.login.LoginDialog;
import com.zentevan.gamble.box.activity.other.GambleAgreementDialog;
import com.zentevan.gamble.box.activity.other.GambleDialog;
import com.zentevan.gamble.box.activity.other.TradeActivity;
import com.zentevan.gamble.box.beans.LoginResultCenter;
import com.zentevan.gamble.box.beans.PhoneAutoLoginResult;
import com.zentevan.gamble.box.beans.ResponseBean;
import com.zentevan.gamble.box.callbacks.IConnectionListener;
import com.zentevan.gamble.box.callbacks.IInitListener;
import com.zentevan.gamble.box.callbacks.ILoginListener;
import com.zentevan.gamble.box.callbacks.ITokenResultListener;
import com.zentevan.gamble.box.utility.CipherUtils;
import com.zentevan.gamble.box.utility.ConfigReaderUtil;
import com.zentevan.gamble.box.utility.ConnectionUtil;
import com.zentevan.gamble.box.utility.DownloadStatusUtil;
import com.zentevan.gamble.box.utility.DownloadUtil;
import com.zentevan.gamble.box.utility.GSONUtil;
import com.zentevan.gamble.box.utility.LogUtil;
import com.zentevan.gamble.box.utility.MetaDataUtil;
import com.zentevan.gamble.box.utility.PermissionsUtil;
import com.zentevan.gamble.box.utility.ResourceUtil;
import com.zentevan.gamble.box.utility.SerializableUtil;
import com.zentevan.gamble.box.utility.SharePreferencesUtil;
import com.zentevan.gamble.box.utility.ThreadUtil;
import com.zentevan.gamble.box.utility.ToastUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * The inner classes are non-static, so they read this activity's fields and call its private
 * methods such as checkAccountRestore, doLogin and getPackageManager directly.
 */
public class MainActivity extends Activity {

    /**
     * Static, so the reference is held by the class rather than the instance. It is only assigned
     * in initView, so it stays null until the agreement has been accepted at least once in this
     * launch or the flag was already stored.
     */
    public static WebView mWebView;

    /**
     * Set to this in onCreate before anything else uses it; the callbacks, the JS bridge and the
     * dialogs use it as their Activity and Context.
     */
    private Activity mActivity;

    /**
     * Overlay added as a child of the WebView in initView. onPageFinished sets it INVISIBLE rather
     * than removing it, and nothing makes it visible again.
     */
    private TextView view_splash;

    /**
     * Assigned in doPhoneOneKeyLogin before getLoginToken is called; the token callbacks use this
     * field to hide the loading state and close the auth page.
     */
    private PhoneNumberAuthHelper phoneNumberAuthHelper;

    /**
     * Built in doAutoLogin right after the timer is scheduled; the server callbacks and the
     * dialog's own ensure button dismiss it.
     */
    private GambleDialog dialog_Logining;

    /**
     * Sent as RefreshTime in each page URL and incremented after use, so successive loads send
     * "0", "1", "2" and so on.
     */
    private int refreshTime = 0;

    private InstallerReceiver installerReceiver;

    /**
     * Only onConsoleMessage adds behaviour, forwarding page console output to LogUtil; the other
     * overrides just return the default handling.
     */
    private WebChromeClient webChromeClient = new WebChromeClient() {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            return super.onJsAlert(view, url, message, result);
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            return super.onJsConfirm(view, url, message, result);
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, final
        JsPromptResult result) {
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

        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            LogUtil.e("GambleBox_Common", consoleMessage.message() + " -- From line "
                    + consoleMessage.lineNumber() + " of "
                    + consoleMessage.sourceId());
            return super.onConsoleMessage(consoleMessage);
        }
    };

    /**
     * The agreement dialog appears whenever NOT_FIRST_TIME_OPEN reads false. Accepting stores the
     * flag and continues into initView, and refusing ends the whole process. Once the flag is
     * stored, later launches go straight to initView.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mActivity = MainActivity.this;

        LogUtil.setDebugMode(true);

        if (!SharePreferencesUtil.getBooleanValue(mActivity, "NOT_FIRST_TIME_OPEN")) {
            new GambleAgreementDialog(mActivity).BuildDialog(false, new GambleAgreementDialog.GambleDialogListener() {
                @Override
                public void ensure() {
                    // 进入第一个页面
                    SharePreferencesUtil.setBooleanValue(mActivity,
                            "NOT_FIRST_TIME_OPEN", true);
                    initView();
                }

                @Override
                public void cancel() {
                    // System.exit ends the process, not just this activity, so no receiver or SDK
                    // has been set up at this point.
                    System.exit(0);
                }
            }).show();
        } else {
            initView();
        }
    }

    /**
     * Registers this instance with Logic on every resume, so Logic's activity reference follows
     * the screen that is in front. AppLog is told the page resumed, paired with the pause call
     * below.
     */
    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.e("GambleBox_Common", "onResume");
        AppLog.onResume(this);
        Logic.getInstance().setActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.e("GambleBox_Common", "onPause");
        AppLog.onActivityPause();
    }

    /**
     * Runs once per activity creation after the agreement. The WebView has to be found and
     * configured before loadUrl. initSDK is started last; its success dismisses the waiting dialog
     * and starts doAutoLogin, and its failure only dismisses the dialog.
     */
    private void initView() {
        //  申请游戏所需权限
        PermissionsUtil.getInstance().addPermissions(new ArrayList<>(Arrays.asList(
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE)));
        // Both callbacks only log, so startup carries on the same way whether READ_PHONE_STATE and
        // WRITE_EXTERNAL_STORAGE are granted or denied.
        PermissionsUtil.getInstance().setPermissionCallback(new PermissionsUtil.PermissionCallback() {
            @Override
            public void onGranted() {
                LogUtil.e("GambleBox_Common", "权限申请成功");
            }

            @Override
            public void onDeny() {
                LogUtil.e("GambleBox_Common", "权限申请被拒绝");
            }
        });
        PermissionsUtil.getInstance().checkPermissions(mActivity, true);
        //  通知下载任务类静态上下文
        DownloadStatusUtil.getInstance().setContext(mActivity);
        //  注册应用安装广播
        installerReceiver = new InstallerReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        // Package broadcasts carry a package: data URI, so the filter needs this scheme to match
        // ACTION_PACKAGE_ADDED. The receiver is unregistered in onDestroy.
        intentFilter.addDataScheme("package");
        mActivity.registerReceiver(installerReceiver, intentFilter);
        //  初始化字节跳动AppLog
        InitConfig config = new InitConfig("YOUR_APPLOG_APP_ID", ConfigReaderUtil.getSDKParam("Gamble_PackageID"));
        config.setUriConfig(0);
        config.setImeiEnable(false);
        config.setAutoTrackEnabled(true);
        config.setLogEnable(false);
        // Encryption and compression are set on AppLog itself rather than on the config, and
        // before init is called.
        AppLog.setEncryptAndCompress(true);
        config.setEnablePlay(true);
        config.setAbEnable(true);
        config.setAutoStart(true);
        // AppLog is initialised before the page is loaded, and the GameReportHelper events in the
        // JS bridge are only reached from that page.
        AppLog.init(mActivity, config);
        // The view id is looked up by resource name through ResourceUtil rather than through R.id.
        mWebView = findViewById(ResourceUtil.getInstance().getResIDByName("gamble_webview_main"));
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        FrameLayout layout = new FrameLayout(getApplicationContext());
        layout.setLayoutParams(layoutParams);
        layout.setBackgroundColor(Color.BLACK);
        //  页面加载闪屏
        view_splash = new TextView(mActivity);
        // Centred orange text (ARGB 0xFFFFA500) over the gamble_splash drawable; no text is set,
        // so only the drawable shows.
        view_splash.setTextColor(0xFFFFA500);
        view_splash.setGravity(Gravity.CENTER);
        view_splash.setBackground(ResourceUtil.getInstance().getDrawable("gamble_splash"));
        // Being a child of the WebView, the splash sits over the page area until onPageFinished
        // hides it.
        mWebView.addView(view_splash, new WindowManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setWebViewConfig();
        loadUrl();

        // This waiting dialog is only dismissed by the initSDK callbacks, so it stays up until one
        // of them runs.
        final GambleDialog dialog_waiting = new GambleDialog(MainActivity.this).BuildWaiting("加载中...");
        dialog_waiting.show();

        Logic.getInstance().initSDK(mActivity, new IInitListener() {
            @Override
            public void onSuccess(String msg) {
                dialog_waiting.dismiss();
                // Auto-login is only attempted after a successful init; after a failure the user
                // reaches login only through the page's login() call.
                doAutoLogin();
            }

            @Override
            public void onFail(String msg) {
                dialog_waiting.dismiss();
            }
        });
    }

    /**
     * Builds the box page URL from common device and game parameters plus the cached user fields.
     * These are serialised to JSON, encrypted with CipherUtils and loaded. It runs at startup,
     * after auto-login and after LoginDialog reports success, so the page always receives the
     * current UserInfoCache values in its URL.
     */
    private void loadUrl() {

        Map<String, String> commonParams = new HashMap<>();
        // addCommonInfo fills the map first, so the game, channel and version keys put after it
        // replace any entries of the same name.
        ConnectionUtil.addCommonInfo(mActivity, commonParams);
        commonParams.put("game_id", ConfigReaderUtil.getSDKParam("Gamble_AppID"));
        commonParams.put("game_id_proxy", ConfigReaderUtil.getSDKParam("Gamble_GameID"));
        commonParams.put("channel", "mot");
        commonParams.put("channel_id", "0");
        commonParams.put("platform_version", "1.0");

        HashMap<String, String> pageParams = new HashMap<>();
        // The common map is nested as a JSON string inside the page map, so it is serialised
        // twice: once here and once with the whole page map below.
        pageParams.put("CommonParams", GSONUtil.convertToString(commonParams));
        pageParams.put("UserName", UserInfoCache.userName);
        pageParams.put("UserID", UserInfoCache.userID);
        pageParams.put("UserPassword", UserInfoCache.userPassword);
        pageParams.put("UserPhone", UserInfoCache.userPhone);
        pageParams.put("UserIdentify", String.valueOf(UserInfoCache.userIdentify));
        pageParams.put("IsVip", String.valueOf(UserInfoCache.isVip));
        pageParams.put("VipDeadline", UserInfoCache.vipDeadline);
        // Post-increment: the first load sends "0" and leaves the counter at 1.
        pageParams.put("RefreshTime", String.valueOf(refreshTime++));
        // Of the map CipherUtils returns, only data and protocol_id are used to build the query
        // string.
        Map<String, String> params = CipherUtils.encode(GSONUtil.convertToString(pageParams));
        // The r parameter is the current time in milliseconds, so each load requests a different
        // URL even when the data is unchanged.
        String GambleBoxServer = Address.BOX_URL + "?platform=android&data=" + params.get
                ("data") + "&protocol_id=" + params.get("protocol_id") + "&r=" + System
                .currentTimeMillis();
        Log.e("GambleBox_Common", GambleBoxServer);
        mWebView.loadUrl(GambleBoxServer);
    }

    /**
     * Applies the page settings, the download listener, the JS bridge, density-based zoom and both
     * clients. It must run before loadUrl, because an object added with addJavascriptInterface
     * only becomes visible to pages loaded after it was added. The cache mode
     * LOAD_CACHE_ELSE_NETWORK serves any cached copy, even an expired one, before going to the
     * network.
     */
    private void setWebViewConfig() {
        // 提高WebView页面的渲染优先级
        mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // 开启JavaScript
        mWebView.getSettings().setJavaScriptEnabled(true);
        // 设置默认编码
        mWebView.getSettings().setDefaultTextEncodingName("UTF-8");
        // 设置字体缩放倍数
        mWebView.getSettings().setTextZoom(100);
        // 将图片调整到合适的大小
        mWebView.getSettings().setLoadWithOverviewMode(true);
        // 设置缓存模式
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        // 设置是否缓存
        mWebView.getSettings().setAppCacheEnabled(true);
        // 设置缓存文件路径
        mWebView.getSettings().setAppCachePath(mActivity.getFilesDir().getAbsolutePath()+"/static");
        // 设置缓存容量
        mWebView.getSettings().setAppCacheMaxSize(1024*1024*50);
        //设置不显示滚动条
        mWebView.setVerticalScrollBarEnabled(false);
        //支持Html5本地存储
        mWebView.getSettings().setDomStorageEnabled(true);
        //设置插件状态
        mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        //提高渲染优先级
        mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        //支持viewport
        mWebView.getSettings().setUseWideViewPort(true);
        //支持多窗口
        mWebView.getSettings().supportMultipleWindows();
        //设置WebView的内容能否缩放
        mWebView.getSettings().setSupportZoom(true);
        // Zoom is supported, but neither pinch-zoom controls nor the on-screen zoom buttons are
        // shown.
        mWebView.getSettings().setBuiltInZoomControls(false);
        mWebView.getSettings().setDisplayZoomControls(false);
        mWebView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        //是否允许在WebView中访问文件
        mWebView.getSettings().setAllowFileAccess(true);
        //初始是否获得焦点
        mWebView.getSettings().setNeedInitialFocus(true);

        // 允许通过js打开新窗口
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // 自动加载图片
        mWebView.getSettings().setLoadsImagesAutomatically(true);


        // Both scrollbars are turned off here; the vertical call repeats the earlier setting.
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        //允许WebView获取焦点
        mWebView.setFocusable(true);

        // 下载链接交给系统处理
        mWebView.setDownloadListener(new DownloadListener() {
            // Passes the download URL to whichever app handles ACTION_VIEW for it. If no app can
            // handle it, or the URL cannot be parsed into an intent, the exception is only logged
            // and nothing is downloaded.
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                try {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }catch (Exception exception){
                    LogUtil.exception(exception);
                }
            }
        });


        // Under this name, page JavaScript can call every @JavascriptInterface method of the
        // bridge on any page loaded into this WebView; autoLogin adds its own URL check.
        mWebView.addJavascriptInterface(new GambleBoxJSInterface(mActivity), "GambleBoxJSInterface");

        // 根据屏幕密度设置默认缩放
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Only an exact hdpi density (240) maps to FAR and an exact mdpi density (160) to MEDIUM.
        // Every other value falls through to CLOSE: for example 320 (xhdpi) and 120 (ldpi) both
        // give CLOSE.
        int density = metrics.densityDpi;

        if (density == DisplayMetrics.DENSITY_HIGH) {
            mWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
        } else if (density == DisplayMetrics.DENSITY_MEDIUM) {
            mWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
        } else {
            mWebView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.CLOSE);
        }

        // Returning the super results keeps navigation inside this WebView; the overrides only add
        // logging and the splash handling.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                LogUtil.e("GambleBox_Common", request.toString());
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override

            public void onPageFinished(WebView view, String url) {
                // Runs for every finished page, so the splash is hidden after the first load and
                // stays hidden for later ones.
                super.onPageFinished(view, url);
                LogUtil.e("GambleBox_Common", url);
                view_splash.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                LogUtil.e("GambleBox_Common", url);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // 证书校验失败时中止加载
                handler.cancel();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }
        });

        mWebView.setOverScrollMode(WebView.OVER_SCROLL_NEVER);

        mWebView.setWebChromeClient(webChromeClient);
    }


    /**
     * Reached from the page's login() call. When the user is not logged in, saved credentials open
     * the account dialog in normal mode, and their absence starts phone one-key login. When
     * already logged in, it only shows a toast with the user id.
     */
    private void doLogin() {
        if (!UserInfoCache.hasLogin) {
            HashMap<String, String> info = checkAccountRestore();
            if (!TextUtils.isEmpty(info.get("Account")) && !TextUtils.isEmpty(info.get("Password"))) {
                showLoginDialog(false);
            } else {
                doPhoneOneKeyLogin();
            }
        } else {
            ToastUtil.shortToast(MainActivity.this, UserInfoCache.userID + "已登录!");
        }
    }

    /**
     * Recovers the last account and password, first from preferences and then from USER.DAT, which
     * replaces them when it exists and can be read. Any exception stops reading and the values
     * gathered so far are kept. The returned map therefore always has Account and Password keys,
     * each non-null but possibly empty or taken from different sources.
     */
    private HashMap<String, String> checkAccountRestore() {
        String tempAccount = "";
        String tempPassword = "";
        try {
            if (!TextUtils.isEmpty(SharePreferencesUtil.getString(mActivity, "LAST_LOGIN_NAME"))) {
                // The stored values are serialised strings; convertStringToObject restores the
                // object and toString gives its text.
                tempAccount = SerializableUtil.convertStringToObject(
                        SharePreferencesUtil.getString(mActivity, "LAST_LOGIN_NAME")).toString();
            }
            if (!TextUtils.isEmpty(SharePreferencesUtil.getString(mActivity, "LAST_LOGIN_PASSWORD"))) {
                tempPassword = SerializableUtil.convertStringToObject(SharePreferencesUtil.getString(mActivity, "LAST_LOGIN_PASSWORD")).toString();
            }

            boolean canAccess = true;
            // The runtime check runs only above API 23. On 23 and below canAccess stays true and
            // the file is read without checking.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                canAccess = mActivity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            }
            if (canAccess) {
                // 检测是否存在用户文件
                String userDatPath = mActivity.getFilesDir().getAbsolutePath() +
                        "/Android/gamble/huowu/USER.DAT";
                File userDat = new File(userDatPath);
                if (userDat.exists()) {
                    InputStream inputStream = new FileInputStream(userDat);
                    String temp;
                    String result = "";
                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    // Lines are joined with no separator, so any line breaks in the file are
                    // dropped before the text is deserialised.
                    while ((temp = bufferedReader.readLine()) != null) {
                        result += temp;
                    }
                    bufferedReader.close();
                    inputStream.close();
                    // The file holds one serialised LinkedHashMap whose two values are themselves
                    // serialised strings, so each is decoded twice. Any other object type makes
                    // the cast throw, which lands in the catch.
                    LinkedHashMap<String, String> map = (LinkedHashMap<String, String>)
                            SerializableUtil.convertStringToObject(result);
                    tempAccount = SerializableUtil.convertStringToObject(map.get("LAST_LOGIN_NAME")).toString();
                    tempPassword = SerializableUtil.convertStringToObject(map.get("LAST_LOGIN_PASSWORD")).toString();
                }
            }
        } catch (Exception e) {
            LogUtil.e("GambleBox_Common", e.toString());
        }
        HashMap<String, String> info = new HashMap<>();
        info.put("Account", tempAccount);
        info.put("Password", tempPassword);
        return info;
    }

    /**
     * Acts only when saved credentials exist. It shows a logging-in dialog and, 2000 ms later,
     * sends the account login request from the UI thread. Pressing the dialog's ensure button
     * before then cancels the timer. Without saved credentials nothing happens.
     */
    private void doAutoLogin() {
        final HashMap<String, String> info = checkAccountRestore();
        if (!TextUtils.isEmpty(info.get("Account")) && !TextUtils.isEmpty(info.get("Password"))) {
            Timer timer_autoLogin = new Timer();
            timer_autoLogin.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Timer tasks run on the timer's own thread, so the request and its UI updates
                    // are posted back to the UI thread.
                    ThreadUtil.getInstance().runOnUIThread(new Runnable() {
                        @Override
                        public void run() {
                            Map<String, String> params = new HashMap<>();
                            params.put("mode", "0");
                            params.put("account", info.get("Account"));
                            params.put("password", info.get("Password"));
                            params.put("game_id", ConfigReaderUtil.getSDKParam("Gamble_AppID"));
                            params.put("ct", "user");
                            params.put("ac", "login");

                            ConnectionUtil.postBackground(mActivity, Address.CENTER_ADDRESS_URL, params,
                                    LoginResultCenter.class, new IConnectionListener() {
                                        @Override
                                        public <T extends ResponseBean> void onSuccess(T responseBean) {
                                            LoginResultCenter loginResultCenter = (LoginResultCenter) responseBean;
                                            // Only code 0 fills the cache, reloads the page and
                                            // dismisses the dialog; any other code takes no action
                                            // here.
                                            if (loginResultCenter.getCode() == 0) {
                                                LogUtil.e("GambleBox_Common", "登录成功: " + loginResultCenter.toString());
                                                UserInfoCache.hasLogin = true;
                                                UserInfoCache.userName = loginResultCenter.getName();
                                                UserInfoCache.userID = loginResultCenter.getUser_id();
                                                UserInfoCache.userPassword = loginResultCenter.getPassword();
                                                UserInfoCache.userPhone = loginResultCenter.getPhone();
                                                UserInfoCache.userIdentify = loginResultCenter.getReal_name_status();
                                                // userLoginInfo is replaced with a fresh map holding
                                                // uid, time, sign, eliminate and isRegister="false".
                                                // The cache is filled before loadUrl, which puts
                                                // these user fields into the new page URL.
                                                UserInfoCache.userLoginInfo = new HashMap<>();
                                                UserInfoCache.userLoginInfo.put("uid", loginResultCenter.getUser_id());
                                                UserInfoCache.userLoginInfo.put("time", String.valueOf(loginResultCenter.getTimestamp()));
                                                UserInfoCache.userLoginInfo.put("sign", loginResultCenter.getSign());
                                                UserInfoCache.userLoginInfo.put("eliminate", String.valueOf(loginResultCenter.getEliminate()));
                                                UserInfoCache.userLoginInfo.put("isRegister", "false");
                                                LoginDialog.loginForProxy();
                                                loadUrl();
                                                dialog_Logining.dismiss();
                                            }
                                        }

                                        @Override
                                        public void onFail(String msg) {
                                            LogUtil.e("GambleBox_Common", "官网SDK发起网络请求失败: " + msg);
                                            dialog_Logining.dismiss();
                                        }
                                    });
                        }
                    });
                }
            }, 2000);

            dialog_Logining = new GambleDialog(MainActivity.this).
                    BuildLogining(info.get("Account"), new GambleDialog.GambleDialogListener() {
                        @Override
                        public void ensure() {
                            // Cancelling the timer only stops a request that has not been posted
                            // yet; after the 2000 ms have passed, the login request still goes
                            // out.
                            timer_autoLogin.cancel();
                            dialog_Logining.dismiss();
                        }

                        @Override
                        public void cancel() {

                        }
                    });

            dialog_Logining.show();
        }
    }

    /**
     * Sets the static listener on LoginDialog before starting it, so the login activity reports
     * back here; a success reloads the page with the new user state. The extra is true only on the
     * path where phone one-key login succeeded on the server.
     */
    private void showLoginDialog(boolean isPhoneAutoLogin) {
        LoginDialog.loginListener = new ILoginListener() {
            @Override
            public void onSuccess(String msg) {
                ToastUtil.shortToast(mActivity, "登陆成功!");
                loadUrl();
            }

            @Override
            public void onFail(String msg) {
                ToastUtil.shortToast(mActivity, "登陆失败: "+msg);
            }
        };

        Intent intent = new Intent(MainActivity.this, LoginDialog.class);
        intent.putExtra("IsPhoneAutoLogin", isPhoneAutoLogin);
        startActivity(intent);
    }

    /**
     * Configures the auth dialog's look, sets the SDK key from manifest metadata and asks for a
     * login token with a 5000 ms timeout. The listener exchanges the token with the server. Each
     * outcome then closes the auth page and opens LoginDialog, except a token reply whose code is
     * not "600000", which is only logged.
     */
    private void doPhoneOneKeyLogin() {
        ITokenResultListener tokenListener = new ITokenResultListener() {
            @Override
            public void onTokenSuccess(String ret) {
                LogUtil.e("GambleBox_Common", "手机一键登录信息: "+ret);
                try {
                    final JSONObject jsonObject = new JSONObject(ret);
                    LogUtil.e("GambleBox_Common", "手机一键登录成功: "+jsonObject.toString());
                    // Only a reply whose code field equals the string "600000" has its token sent
                    // to the server.
                    if (jsonObject.getString("code").equals("600000")) {
                        Map<String, String> params = new HashMap<>();
                        params.put("AccessToken", jsonObject.getString("token"));
                        params.put("game_id", ConfigReaderUtil.getSDKParam("Gamble_AppID"));
                        params.put("ct", "aliyun_phone");
                        params.put("ac", "index");

                        ConnectionUtil.postBackground(mActivity, Address.CENTER_ADDRESS_URL, params,
                                PhoneAutoLoginResult.class, new IConnectionListener() {
                                    @Override
                                    public <T extends ResponseBean> void onSuccess(T responseBean) {
                                        PhoneAutoLoginResult phoneAutoLoginResult = (PhoneAutoLoginResult) responseBean;
                                        phoneNumberAuthHelper.hideLoginLoading();
                                        phoneNumberAuthHelper.quitLoginPage();
                                        // On server code 0 the returned mobile number is cached
                                        // and LoginDialog opens in phone mode; any other code
                                        // shows the message and opens it in normal mode.
                                        if (phoneAutoLoginResult.getCode() == 0) {
                                            UserInfoCache.userPhone = phoneAutoLoginResult.getMobile();
                                            showLoginDialog(true);
                                        } else {
                                            LogUtil.e("GambleBox_Common", "手机一键登录失败: "+phoneAutoLoginResult.getMsg());
                                            ToastUtil.shortToast(mActivity, "手机一键登录失败: "+phoneAutoLoginResult.getMsg());
                                            showLoginDialog(false);
                                        }
                                    }

                                    @Override
                                    public void onFail(String msg) {
                                        LogUtil.e("GambleBox_Common", "手机一键登录失败: "+msg);
                                        ToastUtil.shortToast(mActivity, "手机一键登录失败: "+msg);
                                        phoneNumberAuthHelper.hideLoginLoading();
                                        phoneNumberAuthHelper.quitLoginPage();
                                        showLoginDialog(false);
                                    }
                                }
                        );
                    }
                } catch (Exception exception) {
                    LogUtil.e("GambleBox_Common", "手机一键登录失败："+exception.toString());
                    phoneNumberAuthHelper.hideLoginLoading();
                    phoneNumberAuthHelper.quitLoginPage();
                    showLoginDialog(false);
                }
            }

            @Override
            public void onTokenFailed(String er) {
                LogUtil.e("GambleBox_Common", "手机一键登录失败: "+er);
                showLoginDialog(false);
                phoneNumberAuthHelper.hideLoginLoading();
                phoneNumberAuthHelper.quitLoginPage();
            }
        };

        // The helper is created with this call's token listener and kept in the field that the
        // listener's callbacks use.
        phoneNumberAuthHelper = PhoneNumberAuthHelper.getInstance(mActivity, tokenListener);
        phoneNumberAuthHelper.setAuthUIConfig(new AuthUIConfig.Builder()
                .setCheckboxHidden(true)
                .setLogoHidden(true)
                .setSloganHidden(true)
                .setStatusBarHidden(true)
                .setLogBtnToastHidden(true)
                .setNavText("登录火舞盒子")
                .setNavReturnImgPath("gamble_close")
                .setDialogWidth(280)
                .setDialogHeight(270)
                .setNumFieldOffsetY_B(175)
                .setLogBtnOffsetY_B(95)
                .setSwitchOffsetY_B(60)
                .setPrivacyOffsetY_B(10)
                .setSwitchAccTextColor(Color.WHITE)
                .setSwitchAccText("选择其他登录方式")
                .setNumberColor(Color.WHITE)
                .setNavTextSize(25)
                .setLogBtnTextSize(20)
                .setAppPrivacyColor(Color.WHITE, Color.argb(255, 250, 173, 20))
                .create());

        LogUtil.e("GambleBox_Common", "Gamble_PHONEAUTO_KEY loaded");

        // The SDK key comes from the manifest meta-data entry Gamble_PHONEAUTO_KEY and is set
        // before the token request below.
        phoneNumberAuthHelper.setAuthSDKInfo(MetaDataUtil.getMetaString(mActivity, "Gamble_PHONEAUTO_KEY"));
        phoneNumberAuthHelper.getLoginToken(mActivity, 5000);
    }

    /**
     * Back steps through the WebView's history first. Only when there is no history does it ask to
     * quit, and confirming finishes the activity and ends the process.
     */
    @Override
    public void onBackPressed() {
        if (mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            new GambleDialog(MainActivity.this).BuildConfirm("温馨提示",
                    "是否退出", "确认", "取消",
                    true, new GambleDialog.GambleDialogListener() {
                        @Override
                        public void ensure() {
                            finish();
                            System.exit(0);
                        }

                        @Override
                        public void cancel() {

                        }
                    }
            ).show();
        }
    }

    /**
     * The null check covers an activity destroyed before initView ran, for example while the
     * agreement dialog was still showing.
     */
    @Override
    protected void onDestroy() {
        if (installerReceiver != null) {
            unregisterReceiver(installerReceiver);
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtil.e("GambleBox_Common", "OnActivityResult: " + requestCode + " " + resultCode + " " + data);
        // Only the request code is passed on to PermissionsUtil; the result code and data are
        // logged and then ignored.
        PermissionsUtil.getInstance().onActivityResult(mActivity, requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        PermissionsUtil.getInstance().onRequestPermissionsResult(mActivity, requestCode, permissions, grantResults);
    }

    /**
     * Methods called from JavaScript run on the WebView's bridge thread, not the UI thread.
     * Methods that touch views, dialogs or login state therefore re-post their work through
     * ThreadUtil. checkGameStatus, openGame, service and openDownloadPage run directly on the
     * bridge thread.
     */
    public class GambleBoxJSInterface {

        private Activity context;

        public GambleBoxJSInterface() {
        }

        public GambleBoxJSInterface(Activity context) {
            this.context = context;
        }

        /**
         * Passes the saved credentials to the page's doLogin function, but only when the current
         * URL starts with Address.BOX_URL and both values are non-empty. JSONObject.quote makes
         * each value a quoted, escaped JavaScript string literal, so an account a"b is sent as
         * "a\"b" instead of ending the argument early.
         */
        @JavascriptInterface
        public void autoLogin() {
            ThreadUtil.getInstance().runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    HashMap<String, String> info = checkAccountRestore();
                    LogUtil.e("GambleBox_Common", "AutoLogin: Account: " + info.get("Account"));
                    //只交给盒子页面
                    String pageUrl = mWebView.getUrl();
                    if (pageUrl != null && pageUrl.startsWith(Address.BOX_URL)
                            && !TextUtils.isEmpty(info.get("Account")) && !TextUtils.isEmpty(info.get("Password"))) {
                        mWebView.evaluateJavascript("javascript:doLogin(" + JSONObject.quote(info.get("Account")) + ","
                                + JSONObject.quote(info.get("Password")) + ")", null);
                        mWebView.evaluateJavascript("javascript:fuck()", null);
                    }
                }
            });
        }

        @JavascriptInterface
        public void login() {
            ThreadUtil.getInstance().runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    doLogin();
                }
            });
        }

        /**
         * Only the native cache is cleared. The page is not reloaded here, so it keeps the user
         * state its URL carried until the next loadUrl.
         */
        @JavascriptInterface
        public void logout() {
            ThreadUtil.getInstance().runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    UserInfoCache.clean();
                }
            });
        }

        @JavascriptInterface
        public void uploadRegister(final String uid) {
            ThreadUtil.getInstance().runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    LogUtil.e("GambleBox_Common", "上报今日头条-注册: " + uid);
                    Map<String, Object> userLoginInfo = GSONUtil.convertToMap(uid);
                    AppLog.setUserUniqueID((String) userLoginInfo.get("UID"));
                    GameReportHelper.onEventRegister("wechat", true);
                }
            });
        }

        /**
         * Parses payInfo once for each field and starts TradeActivity with PayUrl, CpOrderID,
         * OrderID and an int Price. String.valueOf accepts whatever type the map holds, but the
         * text must be a plain integer: "600" gives 600, while "6.0" makes parseInt throw.
         */
        @JavascriptInterface
        public void pay(final String payInfo) {
            ThreadUtil.getInstance().runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    LogUtil.e("GambleBox_Common", "PayInfo: " + payInfo);
                    Intent intent = new Intent(mActivity, TradeActivity.class);
                    intent.putExtra("PayUrl", (String) GSONUtil.convertToMap(payInfo).get("PayUrl"));
                    intent.putExtra("CpOrderID", (String) GSONUtil.convertToMap(payInfo).get("CpOrderID"));
                    intent.putExtra("OrderID", (String) GSONUtil.convertToMap(payInfo).get("OrderID"));
                    intent.putExtra("Price", Integer.parseInt(
                            String.valueOf(GSONUtil.convertToMap(payInfo).get("Price"))));
                    mActivity.startActivity(intent);
                }
            });
        }

        /**
         * Expects a JSON object with label and msg. msg goes onto the clipboard under that label,
         * and a toast names the label. A missing key throws JSONException, which is only logged,
         * so nothing is copied.
         */
        @JavascriptInterface
        public void copy(final String jsonStr) {
            ThreadUtil.getInstance().runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject jsonObject = new JSONObject(jsonStr);
                        ClipboardManager cm = (ClipboardManager) mActivity.
                                getSystemService(Context.CLIPBOARD_SERVICE);
                        ClipData clipData = ClipData.newPlainText(
                                jsonObject.getString("label"),
                                jsonObject.getString("msg"));
                        cm.setPrimaryClip(clipData);
                        ToastUtil.shortToast(mActivity, "复制" + jsonObject.getString("label") + "成功!");
                    } catch (Exception e) {
                        LogUtil.e("GambleBox_Common", e.toString());
                    }
                }
            });

        }

        /**
         * Returns the download status to JavaScript synchronously. When the status is 2, it finds
         * the stored download record for this game id and registers an install observer again with
         * that record's fields. Other statuses are returned without further work.
         */
        @JavascriptInterface
        public int checkGameStatus(String gameInfo) {
            LogUtil.e("GambleBox_Common", "checkGameStatus");
            Map<String, Object> gameInfoCheck = GSONUtil.convertToMap(gameInfo);
            int status = DownloadStatusUtil.getInstance().checkGameStatusByGameID((String) gameInfoCheck.get("id"));
            if (status == 2) {
                // 返回值 2 表示应用需要 观察 状态
                Map<String, ?> downloadInfo = SharePreferencesUtil.getAllDownloadInfo(mActivity);
                // 读取对应游戏信息
                LogUtil.e("GambleBox_Common", "获取全部下载信息: " + GSONUtil.convertToString(downloadInfo));
                // Scans every stored key for the one equal to the game id; since map keys are
                // unique, at most one record matches.
                for (String key : downloadInfo.keySet()) {
                    // String.equals returns false for a non-String argument, so an id that the
                    // JSON parser did not produce as a string never matches.
                    if (key.equals(gameInfoCheck.get("id"))) {
                        Map<String, Object> gameInfoCStore = GSONUtil.convertToMap((String) downloadInfo.get(key));
                        HashMap<String, String> map = new HashMap<>();
                        map.put("Icon", (String) gameInfoCStore.get("GameIconUrl"));
                        map.put("GameID", key);
                        map.put("GameName", (String) gameInfoCStore.get("GameName"));
                        map.put("ApkDownloadName", (String) gameInfoCStore.get("ApkDownloadName"));
                        map.put("PackageName", (String) gameInfoCStore.get("PackageName"));
                        map.put("DownloadURL", (String) gameInfoCStore.get("DownloadURL"));
                        map.put("DownloadTaskID", (String) gameInfoCStore.get("DownloadTaskID"));
                        // 重新注册应用安装监听信号
                        DownloadStatusUtil.getInstance().registerObserver(map);
                    }
                }
            }
            return status;
        }

        @JavascriptInterface
        public void download(final String gameInfo) {
            // A new DownloadUtil is created for each call and given the raw JSON from the page.
            ThreadUtil.getInstance().runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    LogUtil.e("GambleBox_Common", "DownloadInfo: " + gameInfo);
                    DownloadUtil downloadUtil = new DownloadUtil(mActivity);
                    downloadUtil.downloadAPK(gameInfo);
                }
            });
        }

        /**
         * Starts the launcher activity of the package named in package_name. If that package is
         * not installed or has no launcher entry, getLaunchIntentForPackage returns null and
         * nothing is started.
         */
        @JavascriptInterface
        public void openGame(String gameInfo) {
            PackageManager manager = getPackageManager();
            Intent openPackageName = manager.getLaunchIntentForPackage((String) GSONUtil.convertToMap(gameInfo).get("package_name"));
            if (openPackageName != null) {
                startActivity(openPackageName);
            }
        }

        /**
         * Opens the url field of the JSON argument with whichever app handles ACTION_VIEW for that
         * URI.
         */
        @JavascriptInterface
        public void service(String info) {
            Map<String, Object> data = GSONUtil.convertToMap(info);
            Uri uri = Uri.parse((String) data.get("url"));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }

        @JavascriptInterface
        public void openDownloadPage() {
            // DownloadPage is not imported, so it resolves to the class of that name in this
            // package.
            Intent intent = new Intent(mActivity, DownloadPage.class);
            startActivity(intent);
        }

        /**
         * Unlike the back-button exit, confirming here only finishes the activity and does not end
         * the process.
         */
        @JavascriptInterface
        public void exit() {
            ThreadUtil.getInstance().runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    LogUtil.e("GambleBox_Common", "Exit");
                    new GambleDialog(mActivity).BuildConfirm("退出应用",
                            "是否确定退出?", "确定", "取消",
                            true, new GambleDialog.GambleDialogListener() {
                                @Override
                                public void ensure() {
                                    mActivity.finish();
                                }

                                @Override
                                public void cancel() {

                                }
                            }
                    ).show();
                }
            });

        }
    }

    /**
     * Receives ACTION_PACKAGE_ADDED for every newly installed package. For each stored download
     * record whose PackageName matches, it calls the page's updateGameStatus entry for that game
     * id with 0.
     */
    class InstallerReceiver extends BroadcastReceiver {

        private Context mContext;

        @Override
        public void onReceive(Context context, Intent intent) {
            // The broadcast's context is kept so renewGameStatus can read the stored download
            // records with it.
            mContext = context;
            if (intent != null && intent.getAction().equals(Intent.ACTION_PACKAGE_ADDED)) {
                // The data string has the form package:com.example.game, so splitting on the colon
                // and taking index 1 yields com.example.game.
                String packName = intent.getDataString().split(":")[1];
                LogUtil.e("GambleBox_Common", "ACTION_PACKAGE_ADDED: PackageName: " + packName);
                renewGameStatus(packName);
            }
        }

        private void renewGameStatus(String packageName) {
            Map<String, ?> downloadInfo = SharePreferencesUtil.getAllDownloadInfo(mContext);
            LogUtil.e("GambleBox_Common", "获取全部下载信息: " + GSONUtil.convertToString(downloadInfo));
            for (String key : downloadInfo.keySet()) {
                // Each stored value is parsed as JSON. A record without PackageName yields null,
                // and calling equals on it throws inside the receiver.
                if (GSONUtil.convertToMap((String) downloadInfo.get(key)).get("PackageName").equals(packageName)) {
                    LogUtil.e("GambleBox_Common", "ACTION_PACKAGE_ADDED: GameID: " + key + " 安装完毕!");
                    // The raw key is placed as an index into updateGameStatus, so game id 123
                    // produces javascript:updateGameStatus[123](0).
                    mWebView.evaluateJavascript("javascript:updateGameStatus[" + key + "](0)", null);
                }
            }
        }
    }
}
