/*
 * Starts APK downloads with the system DownloadManager and follows each one to installation.
 * downloadAPK parses a game JSON and checks any task saved for that game in SharedPreferences. It
 * then installs the finished file, shows a toast for an unfinished task, or enqueues a new request
 * and saves its details. Each DownloadUtil holds one DownloadObserver and one
 * DownloadBroadcastReceiver, and the latest enqueue or registerDetectionForRestart overwrites the
 * task they track. The observer pushes progress to buttonList and MainActivity.mWebView. On its
 * task's completion broadcast, the receiver installs or reports failure, then unregisters both.
 */
package com.zentevan.gamble.box.utility;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import com.zentevan.gamble.box.activity.MainActivity;
import com.xiaochen.progressroundbutton.AnimDownloadProgressButton;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class DownloadUtil {

    /**
     * Result codes of checkDownloadTaskStatus; STATUS_DOWNLOADING is also saved as the DownStatus
     * value in SharedPreferences.
     */
    public static int STATUS_NOT_EXIST = -1;

    public static int STATUS_DOWNLOADING = 0;

    public static int STATUS_COMPLETED = 1;

    /**
     * Static, so shared by every DownloadUtil; updateProgress reads it by game ID, and if no
     * button is stored for that game the resulting NullPointerException is caught and only logged.
     */
    public static HashMap<String, AnimDownloadProgressButton> buttonList = new HashMap<String, AnimDownloadProgressButton>();

    private Activity mActivity;
    private DownloadObserver downloadObserver;
    private DownloadBroadcastReceiver downloadBroadcastReceiver;
    private DownloadManager downloadManager;
    /**
     * Wraps the same object as mActivity, which keeps it strongly reachable, so get() returns it
     * for as long as this instance is alive.
     */
    private WeakReference<Context> weakReference;

    /**
     * The context must be an Activity or the cast throws ClassCastException; the observer's
     * Handler is bound to the main looper so onChange, and with it every button update in
     * updateProgress, runs on the UI thread.
     */
    public DownloadUtil(Context context) {
        mActivity = (Activity) context;
        weakReference = new WeakReference<>(context);
        downloadManager = (DownloadManager) weakReference.get().getSystemService(Context.DOWNLOAD_SERVICE);
        downloadObserver = new DownloadObserver(new Handler(Looper.getMainLooper()));
        downloadBroadcastReceiver = new DownloadBroadcastReceiver();
    }

    /**
     * Checks for <apkName>.apk in the app-specific external Downloads directory, the same place
     * downloadAPK asks DownloadManager to write the file.
     */
    private boolean checkAPK(String apkName) {
        File apkFile = new File(weakReference.get().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), apkName + ".apk");
        if (apkFile.exists()) {
            return true;
        }
        return false;
    }

    /**
     * Accepts a name only if the resulting .apk path stays directly or deeper inside the Downloads
     * directory after canonicalization resolves ".." segments. The appended separator matters:
     * with basePath "/d/Downloads", "/d/Downloads2/x.apk" passes startsWith("/d/Downloads") but
     * fails startsWith("/d/Downloads/"). A null directory accepts the name, and an IOException
     * rejects it.
     */
    private boolean isInDownloadDir(String apkName) {
        File baseDir = weakReference.get().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        if (baseDir == null) {
            return true;
        }
        try {
            String basePath = baseDir.getCanonicalPath();
            String apkPath = new File(baseDir, apkName + ".apk").getCanonicalPath();
            return apkPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Maps the saved task to a code. No saved entry gives STATUS_NOT_EXIST. STATUS_SUCCESSFUL
     * gives STATUS_COMPLETED only while the .apk file still exists, and STATUS_NOT_EXIST
     * otherwise, so a deleted file is downloaded again. Every other DownloadManager status,
     * including STATUS_FAILED, gives STATUS_DOWNLOADING.
     */
    private int checkDownloadTaskStatus(String gameID, String apkDownloadName) {
        int result = STATUS_NOT_EXIST;
        String gameDownloadInfoFromSP = SharePreferencesUtil.getDownloadInfo(mActivity, gameID);
        LogUtil.e(LogUtil.TAG_COMMON, "Download info of GameID " + gameID + " is: " + gameDownloadInfoFromSP);

        if (!TextUtils.isEmpty(gameDownloadInfoFromSP)) {
            Map<String, String> downloadInfoMap = GSONUtil.convertToMap(gameDownloadInfoFromSP);
            // The saved value is the JSON map written at the end of downloadAPK, where
            // DownloadTaskID is a decimal string, e.g. "42" is parsed back to 42L.
            DownloadManager.Query query = new DownloadManager.Query().setFilterById(Long.parseLong(downloadInfoMap.get("DownloadTaskID")));
            Cursor cursor = null;

            try {
                cursor = downloadManager.query(query);
                // If the task no longer exists the cursor is empty, getInt then throws, and the
                // catch below leaves the result at STATUS_NOT_EXIST.
                cursor.moveToFirst();

                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                LogUtil.e(LogUtil.TAG_COMMON, "Download status of GameID " + gameID + " is: " + status);
                if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    if (checkAPK(apkDownloadName)) {
                        result = STATUS_COMPLETED;
                    }
                } else {
                    result = STATUS_DOWNLOADING;
                }
            } catch (Exception e) {
                LogUtil.e(LogUtil.TAG_COMMON, "查询下载任务失败:" + e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return result;
    }

    /**
     * The JSON must hold id, gamename and gameurl, with icon and package_name also saved, as JSON
     * strings, since each value is cast to String. The file name is "<id> - <gamename>", e.g. id
     * "12" and name "Chess" give "12 - Chess.apk".
     */
    public void downloadAPK(String gameInfo) {
        Map<String, Object> gameInfoMap = GSONUtil.convertToMap(gameInfo);
        String gameID = (String) gameInfoMap.get("id");
        String gameName = (String) gameInfoMap.get("gamename");
        String apkDownloadName = gameID + " - " + gameName;
        String downloadURL = (String) gameInfoMap.get("gameurl");
        LogUtil.e(LogUtil.TAG_COMMON, "apkName for download: " + apkDownloadName);
        // Bails out before any DownloadManager work when the game name would place the file
        // outside the Downloads directory.
        if (!isInDownloadDir(apkDownloadName)) {
            LogUtil.e(LogUtil.TAG_COMMON, "Invalid apkName for download: " + apkDownloadName);
            return;
        }
        // A successful task whose file is still on disk is installed directly instead of being
        // downloaded again.
        if (checkDownloadTaskStatus(gameID, apkDownloadName) == STATUS_COMPLETED) {
            DownloadStatusUtil.getInstance().installAPK(apkDownloadName, gameID);
        } else if (checkDownloadTaskStatus(gameID, apkDownloadName) == STATUS_DOWNLOADING) {
            ToastUtil.shortToast(mActivity, "已加入下载队列!请耐心等候!");
        } else {
            // Sends status 2 for this game to the page before enqueuing; the receiver sends 3 for
            // the failed or cancelled case.
            MainActivity.mWebView.evaluateJavascript("javascript:updateGameStatus[" + gameID + "](2)", null);

            // Listeners are registered before enqueue so no progress change or completion
            // broadcast of the new task can arrive unobserved.
            registerDetection();

            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadURL));

            // set the notification title for the apk
            request.setTitle(gameName);
            // Keeps the system notification visible while downloading and after completion.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

            // set the filepath for this apk
            request.setDestinationInExternalFilesDir(weakReference.get(), Environment.DIRECTORY_DOWNLOADS, apkDownloadName + ".apk");

            // set mimetype for this request
            // here is only for apk mimetype
            request.setMimeType("application/vnd.android.package-archive");
            // The returned task ID is the key that the observer, the receiver and the saved
            // SharedPreferences entry all rely on.
            long downloadID = downloadManager.enqueue(request);
            // update downloadID in DownloadObserver
            // and GameID
            downloadObserver.setDownloadTaskID(downloadID);
            downloadObserver.setGameID(gameID);
            // and apkName
            downloadObserver.setApkDownloadName(apkDownloadName);

            // update downloadID in DownloadBroadcastReceiver
            // and GameID
            downloadBroadcastReceiver.setGameID(gameID);
            // and apkName
            downloadBroadcastReceiver.setApkName(apkDownloadName);
            // and DownloadObserver
            downloadBroadcastReceiver.setDownloadObserver(downloadObserver);
            // and Activity
            downloadBroadcastReceiver.setActivity(mActivity);
            // and downloadID
            downloadBroadcastReceiver.setDownloadID(downloadID);

            // update gameID in DownloadStatusUtil
            DownloadStatusUtil.getInstance().getRegisteredObserverGameID().add(gameID);

            // update downloadID, apkDownloadName, gameID in sp for further use

            HashMap<String, String> downloadTaskMap = new HashMap<>();

            // Saved as JSON under the game ID; checkDownloadTaskStatus reads DownloadTaskID back,
            // and registerDetectionForRestart expects a map with these same GameID,
            // ApkDownloadName and DownloadTaskID keys.
            downloadTaskMap.put("GameID", gameID);
            downloadTaskMap.put("GameName", gameName);
            downloadTaskMap.put("ApkDownloadName", apkDownloadName);
            downloadTaskMap.put("GameIconUrl", (String) gameInfoMap.get("icon"));
            downloadTaskMap.put("PackageName", (String) gameInfoMap.get("package_name"));
            downloadTaskMap.put("DownloadURL", (String) gameInfoMap.get("gameurl"));
            downloadTaskMap.put("DownloadTaskID", String.valueOf(downloadID));
            downloadTaskMap.put("DownStatus", String.valueOf(STATUS_DOWNLOADING));
            SharePreferencesUtil.setDownloadInfo(mActivity, gameID, GSONUtil.convertToString(downloadTaskMap));
        }
    }


    private void registerDetection() {
        weakReference.get().getContentResolver().registerContentObserver(Uri.parse("content://downloads/my_downloads"), true, downloadObserver);
        weakReference.get().registerReceiver(downloadBroadcastReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    private void unRegisterDetection() {
        weakReference.get().getContentResolver().unregisterContentObserver(downloadObserver);
        weakReference.get().unregisterReceiver(downloadBroadcastReceiver);
    }

    /**
     * Turns bytes downloaded over total size into a whole percent by truncation. For example,
     * 3,500,000 of 7,000,000 bytes gives 0.5 and then 50, while 6,999,999 of 7,000,000 gives 99,
     * so 100 appears only when every byte has arrived. Any exception is logged, and the cursor is
     * still closed.
     */
    private void updateProgress(final Long downloadTaskID, final String gameID, final String apkDownloadName) {
        Cursor cursor = null;
        try {
            DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadTaskID);
            cursor = downloadManager.query(query);
            if (cursor != null && cursor.moveToFirst()) {
                int downloadedIndex = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
                int sizeIndex = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);
                float downloadedSize = cursor.getFloat(downloadedIndex);
                float totalSize = cursor.getFloat(sizeIndex);
                float downloadProgressPercent = downloadedSize / totalSize;
                LogUtil.e(LogUtil.TAG_COMMON, "downloadProgressPercent: " + downloadProgressPercent);
                LogUtil.e(LogUtil.TAG_COMMON, "downloadProgressPercent btn: " + buttonList.get(String.valueOf(downloadTaskID)));

                // Flags a download in progress to the page on each change; the receiver sends
                // false when the task completes.
                MainActivity.mWebView.evaluateJavascript("javascript:changeDownloadStatus(" + true + ")", null);

                // Buttons are keyed by game ID; a missing entry leaves btn null, and the next call
                // throws into the catch below.
                AnimDownloadProgressButton btn = buttonList.get(gameID);

                int downloadProgressPercentForShow = (int) (downloadProgressPercent * 100);

                btn.setProgressText("", downloadProgressPercentForShow);

                // At 100 the button switches to its install text and gains a click handler that
                // installs this task's file; a later onChange at 100 simply sets the same kind of
                // listener again.
                if (downloadProgressPercentForShow == 100) {
                    btn.setState(0);
                    btn.setCurrentText("开始安装");

                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Catching here keeps an install error from escaping the click
                            // callback.
                            try {
                                DownloadStatusUtil.getInstance().installAPK(apkDownloadName, gameID);
                            } catch (Exception e) {
                                LogUtil.e(LogUtil.TAG_COMMON, e.toString());
                            }
                        }
                    });
                }

            }
        } catch (Exception e) {
            LogUtil.e(LogUtil.TAG_COMMON, "更新下载进度失败:" + e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Points the observer and receiver at a task saved earlier by downloadAPK and registers both
     * the same way registerDetection does. It enqueues nothing and leaves SharedPreferences and
     * the WebView untouched. DownloadTaskID must be a numeric string, or parseLong throws
     * NumberFormatException.
     */
    public void registerDetectionForRestart(HashMap<String, String> map) {
        // update downloadID in DownloadObserver
        // and GameID
        downloadObserver.setDownloadTaskID(Long.parseLong(map.get("DownloadTaskID")));
        downloadObserver.setGameID(map.get("GameID"));
        // and apkName
        downloadObserver.setApkDownloadName(map.get("ApkDownloadName"));

        // update downloadID in DownloadBroadcastReceiver
        // and GameID
        downloadBroadcastReceiver.setGameID(map.get("GameID"));
        // and apkName
        downloadBroadcastReceiver.setApkName(map.get("ApkDownloadName"));
        // and DownloadObserver
        downloadBroadcastReceiver.setDownloadObserver(downloadObserver);
        // and Activity
        downloadBroadcastReceiver.setActivity(mActivity);
        // and downloadID
        downloadBroadcastReceiver.setDownloadID(Long.parseLong(map.get("DownloadTaskID")));

        weakReference.get().getContentResolver().registerContentObserver(Uri.parse("content://downloads/my_downloads"), true, downloadObserver);
        weakReference.get().registerReceiver(downloadBroadcastReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    /**
     * onChange gets no URI, so a change to any download under the watched URI refreshes only the
     * one task whose ID was last set here.
     */
    public class DownloadObserver extends ContentObserver {
        private long downloadTaskID;
        private String gameID;
        private String apkDownloadName;

        public DownloadObserver(Handler handler) {
            super(handler);
        }

        public long getDownloadTaskID() {
            return downloadTaskID;
        }

        public void setDownloadTaskID(long downloadTaskID) {
            this.downloadTaskID = downloadTaskID;
        }

        public String getGameID() {
            return gameID;
        }

        public void setGameID(String gameID) {
            this.gameID = gameID;
        }

        public String getApkDownloadName() {
            return apkDownloadName;
        }

        public void setApkDownloadName(String apkDownloadName) {
            this.apkDownloadName = apkDownloadName;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            LogUtil.e(LogUtil.TAG_COMMON, "onChange DownloadObserver: " + this);
            // Runs on the main looper's thread through the Handler passed to the constructor.
            updateProgress(downloadTaskID, gameID, apkDownloadName);
        }
    }

    /**
     * Acts only on the completion broadcast of the single task whose ID was set. It clears the
     * page's in-progress flag, installs if the task succeeded and the file exists, otherwise
     * reports status 3, and then unregisters the observer and itself.
     */
    public class DownloadBroadcastReceiver extends BroadcastReceiver {
        private String gameID;
        private String apkName;
        private Activity mActivity;
        private DownloadObserver downloadObserver;
        private long downloadID;

        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtil.e(LogUtil.TAG_COMMON, "onReceive DownloadBroadcastReceiver: " + this);
            LogUtil.e(LogUtil.TAG_COMMON, "onReceive: " + intent.toString());
            LogUtil.e(LogUtil.TAG_COMMON, "onReceive: " + intent.getPackage());
            LogUtil.e(LogUtil.TAG_COMMON, "onReceive: " + intent.getAction());
            LogUtil.e(LogUtil.TAG_COMMON, "onReceive: " + intent.getExtras().get(DownloadManager.EXTRA_DOWNLOAD_ID));
            // Each completion broadcast carries the finished task's ID, so broadcasts for any
            // other task end here without side effects.
            if (downloadID != intent.getExtras().getLong(DownloadManager.EXTRA_DOWNLOAD_ID)) {
                LogUtil.e(LogUtil.TAG_COMMON, "不是同个下载任务!");
                return;
            }

            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction())) {
                LogUtil.e(LogUtil.TAG_COMMON, "游戏 " + apkName + " 下载完毕!");

                MainActivity.mWebView.evaluateJavascript("javascript:changeDownloadStatus(" + false + ")", null);

                // DownloadManager also broadcasts completion for failed downloads, so the status
                // is re-checked; only a successful task with its file on disk is installed.
                if (checkDownloadTaskStatus(gameID, apkName) == STATUS_COMPLETED) {
                    DownloadStatusUtil.getInstance().installAPK(apkName, gameID);
                } else {
                    //下载失败或已取消
                    MainActivity.mWebView.evaluateJavascript("javascript:updateGameStatus[" + gameID + "](3)", null);
                }
                // Both registering paths set mActivity and downloadObserver before registering, so
                // they are set here; after this, tracking resumes only through downloadAPK or
                // registerDetectionForRestart.
                mActivity.getContentResolver().unregisterContentObserver(downloadObserver);
                mActivity.unregisterReceiver(this);
            } else {
                LogUtil.e(LogUtil.TAG_COMMON, "尚未下载完毕!");
            }
        }

        public String getGameID() {
            return gameID;
        }

        public void setGameID(String gameID) {
            this.gameID = gameID;
        }

        public String getApkName() {
            return apkName;
        }

        public void setApkName(String apkName) {
            this.apkName = apkName;
        }

        public Activity getActivity() {
            return mActivity;
        }

        public void setActivity(Activity mActivity) {
            this.mActivity = mActivity;
        }

        public DownloadObserver getDownloadObserver() {
            return downloadObserver;
        }

        public void setDownloadObserver(DownloadObserver downloadObserver) {
            this.downloadObserver = downloadObserver;
        }

        public long getDownloadID() {
            return downloadID;
        }

        public void setDownloadID(long downloadID) {
            this.downloadID = downloadID;
        }
    }
}
