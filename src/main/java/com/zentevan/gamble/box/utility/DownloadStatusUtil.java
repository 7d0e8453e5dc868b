/*
 * Works out whether a game is installed, downloaded, downloading or not downloaded, and starts
 * installation of downloaded APKs. A lazily created singleton holds the Activity, its
 * DownloadManager and a list of game IDs whose download observers are registered. setContext
 * creates all three, so it must run before the other methods. Status checks ask PackageManager for
 * the package, then read the stored download record from SharePreferencesUtil, query
 * DownloadManager for its DownloadTaskID, and look for the APK in the app's external Downloads
 * directory. installAPK reports status to the page in MainActivity.mWebView through
 * updateGameStatus.
 */
package com.zentevan.gamble.box.utility;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;

import com.zentevan.gamble.box.Logic.Logic;
import com.zentevan.gamble.box.activity.MainActivity;
import com.zentevan.gamble.box.activity.other.GambleDialog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class DownloadStatusUtil {
    private static DownloadStatusUtil _instance;

    private WeakReference<Context> weakReference;
    private DownloadManager downloadManager;
    private Activity mContext;
    private LinkedList<String> registeredObserverGameID;

    /**
     * 获取DownloadStatusUtil实例对象
     *
     * @return DownloadStatusUtil实例对象
     */
    public static DownloadStatusUtil getInstance() {
        // Creation is guarded by the PhoneInfoUtil class monitor, so racing threads still create
        // only one instance.
        synchronized(PhoneInfoUtil.class) {
            if (_instance == null) {
                _instance = new DownloadStatusUtil();
            }
        }
        return _instance;
    }

    /**
     * 单例模式，构造函数私有化
     */
    private DownloadStatusUtil() {
    }

    /**
     * 设置安卓SDK的Context
     *
     * @param context 安卓SDK的Context
     */
    public void setContext(Activity context) {
        // Calling this again replaces the observer list with an empty one, so registerObserver
        // will register again for game IDs that were recorded before.
        mContext = context;
        weakReference = new WeakReference<>(mContext);
        downloadManager = (DownloadManager) weakReference.get().getSystemService(Context.DOWNLOAD_SERVICE);
        registeredObserverGameID = new LinkedList<>();
    }

    /**
     * Returns the live list rather than a copy, so changes made by callers affect the
     * deduplication in registerObserver.
     */
    public LinkedList<String> getRegisteredObserverGameID() {
        return registeredObserverGameID;
    }

    /**
     * 检查游戏的下载状态
     *
     * @param gameInfo 游戏信息
     * @return 游戏的下载状态: 0 - 已安装； 1 - 已下载未安装；2 - 正在下载；3 - 未下载
     */
    public int checkGameStatus(String gameInfo) {
        // gameInfo is a JSON object whose package_name and id fields are read. If the package is
        // installed, 0 is returned before any download record is consulted.
        PackageInfo packageInfo = null;
        try {
            packageInfo = mContext.getPackageManager().getPackageInfo(GSONUtil.<String>convertToMap(gameInfo).get("package_name"), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (packageInfo != null) {
            return 0;
        } else {
            String gameID = GSONUtil.<String>convertToMap(gameInfo).get("id");
            String downloadInfo = SharePreferencesUtil.getDownloadInfo(mContext, gameID);
            LogUtil.e("GambleBox_Common", "Download info of GameID " + gameID + " is: " + downloadInfo);
            // With no stored record the method skips the query and returns 3.
            if (!TextUtils.isEmpty(downloadInfo)) {
                Map<String, String> downloadInfoMap = GSONUtil.convertToMap(downloadInfo);
                DownloadManager.Query query = new DownloadManager.Query().setFilterById(Long.parseLong(downloadInfoMap.get("DownloadTaskID")));
                Cursor c = null;
                try {
                    c = downloadManager.query(query);
                    // If DownloadManager has no row for the task, reading the cursor throws; the
                    // catch logs it and the method falls through to return 3.
                    c.moveToFirst();
                    int columnStatus = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    LogUtil.e("GambleBox_Common", "Download status of GameID " + gameID + " is: " + columnStatus);
                    // Any status other than SUCCESSFUL, such as pending, running, paused or
                    // failed, returns 2. A successful download whose file is gone returns 3.
                    if (columnStatus == DownloadManager.STATUS_SUCCESSFUL) {
                        LogUtil.e("GambleBox_Common", "Download file of ApkDownloadName " + downloadInfoMap.get("apkDownloadName") + " is exist: " + checkAPK(downloadInfoMap.get("apkDownloadName")));
                        // The file name checked here comes from the apkDownloadName field of
                        // gameInfo, not from the stored record.
                        if (checkAPK(GSONUtil.<String>convertToMap(gameInfo).get("apkDownloadName"))) {
                            return 1;
                        } else {
                            return 3;
                        }
                    } else {
                        return 2;
                    }
                } catch (Exception e) {
                    LogUtil.e("GambleBox_Common", "查询下载任务失败:" + e);
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }
            return 3;
        }
    }

    /**
     * 检查游戏的下载状态
     *
     * @param gameID 游戏ID
     * @return 游戏的下载状态: 0 - 已安装； 1 - 已下载未安装；2 - 正在下载；3 - 未下载
     */
    public int checkGameStatusByGameID(String gameID) {
        // Works only from the stored record, using its PackageName, DownloadTaskID and
        // ApkDownloadName keys. A game with no record returns 3 at once, even if it is installed.
        String downloadInfo = SharePreferencesUtil.getDownloadInfo(mContext, gameID);
        if (TextUtils.isEmpty(downloadInfo)) return 3;
        PackageInfo packageInfo = null;
        try {
            packageInfo = mContext.getPackageManager().getPackageInfo(GSONUtil.<String>convertToMap(downloadInfo).get("PackageName"), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (packageInfo != null) {
            return 0;
        } else {
            LogUtil.e("GambleBox_Common", "Download info of GameID " + gameID + " is: " + downloadInfo);
            if (!TextUtils.isEmpty(downloadInfo)) {
                Map<String, String> downloadInfoMap = GSONUtil.convertToMap(downloadInfo);
                DownloadManager.Query query = new DownloadManager.Query().setFilterById(Long.parseLong(downloadInfoMap.get("DownloadTaskID")));
                Cursor c = null;
                try {
                    c = downloadManager.query(query);
                    c.moveToFirst();
                    int columnStatus = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    LogUtil.e("GambleBox_Common", "Download status of GameID " + gameID + " is: " + columnStatus);
                    if (columnStatus == DownloadManager.STATUS_SUCCESSFUL) {
                        LogUtil.e("GambleBox_Common", "Download file of ApkDownloadName " + downloadInfoMap.get("ApkDownloadName") + " is exist: " + checkAPK(downloadInfoMap.get("ApkDownloadName")));
                        if (checkAPK(downloadInfoMap.get("ApkDownloadName"))) {
                            return 1;
                        } else {
                            return 3;
                        }
                    } else {
                        return 2;
                    }
                } catch (Exception e) {
                    LogUtil.e("GambleBox_Common", "查询下载任务失败:" + e);
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }
            return 3;
        }

    }

    /**
     * 检查本地文件夹下是否已有该游戏安装包
     *
     * @param apkName 安装包名称
     * @return 是否存在
     */
    private boolean checkAPK(String apkName) {
        // Resolves "<apkName>.apk" inside the app-specific external Downloads directory, the same
        // path installAPK uses.
        File apkFile = new File(weakReference.get().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), apkName + ".apk");
        if (apkFile.exists()) {
            return true;
        }
        return false;
    }

    /**
     * 检查应用内安装APK权限
     */
    public boolean checkInstallPermission() {
        boolean haveInstallPermission;
        // From Android 8 each app needs permission to install unknown packages. Without it, a
        // dialog offers the settings page for this package, or shows a toast on cancel. false is
        // returned at once whatever the user picks, so the caller must try again later. Below
        // Android 8 the result is always true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!mContext.getPackageManager().canRequestPackageInstalls()) {
                GambleDialog gambleDialog = new GambleDialog(Logic.getInstance().getActivity());
                gambleDialog.BuildConfirm("应用内安装APK权限", "安卓版本8以上的手机在应用内启动安装APK需要打开该权限!", "前往设置", "取消", false, new GambleDialog.GambleDialogListener() {
                    @Override
                    public void ensure() {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + mContext.getPackageName()));
                        Logic.getInstance().getActivity().startActivity(intent);
                    }

                    @Override
                    public void cancel() {
                        ToastUtil.shortToast(Logic.getInstance().getActivity(), "缺少应用内安装APK权限!需要自行到手机储存中找到游戏包安装!");
                    }
                }).show();
                haveInstallPermission = false;
            } else {
                haveInstallPermission = true;
            }
        } else {
            haveInstallPermission = true;
        }
        return haveInstallPermission;
    }

    /**
     * 安装安卓安装包
     *
     * @param apkName    安装包名
     * @param gameID     游戏ID
     */
    public void installAPK(String apkName, String gameID) {
        File file = new File(mContext.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), apkName + ".apk");
        if (!file.exists()) {
            LogUtil.e("GambleBox_Common", "游戏: " + apkName + " - " + gameID + " 不存在");
            // A missing file tells the page the game has status 3, not downloaded.
            MainActivity.mWebView.evaluateJavascript("javascript:updateGameStatus[" + gameID + "](3)", null);
            return;
        }
        if (!checkInstallPermission()) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Above Android 6, a file URI is exposed through FileProvider under the authority
        // "<package>.fileProvider" with a read grant; that authority must match the provider
        // declared for the app. Older versions pass the file URI directly.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            Uri apkUri = FileProvider.getUriForFile(mContext, mContext.getPackageName() + ".fileProvider", file);
            LogUtil.e("GambleBox_Common", apkUri.toString());
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
        }
        intent.putExtra("GameID", gameID);
        mContext.startActivity(intent);
        LogUtil.e("GameID: " + gameID);
        // Status 1 is sent as soon as the installer activity is started, not when installation
        // finishes.
        MainActivity.mWebView.evaluateJavascript("javascript:updateGameStatus[" + gameID + "](1)", null);
    }

    /**
     * 注册下载观察者
     *
     * @param info 下载信息
     */
    public void registerObserver(HashMap<String, String> info) {
        // Deduplicates by GameID, so repeated calls for one game register only one restart
        // observer through a new DownloadUtil.
        if (!registeredObserverGameID.contains(info.get("GameID"))) {
            registeredObserverGameID.add(info.get("GameID"));
            new DownloadUtil(mContext).registerDetectionForRestart(info);
        }
    }
}
