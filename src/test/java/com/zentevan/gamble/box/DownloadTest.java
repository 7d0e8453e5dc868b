/*
 * Robolectric tests of game downloads driven through the page's JavaScript bridge: status codes
 * from checkGameStatus, DownloadManager requests, progress on the download page, completion
 * broadcasts, installs through the file provider and the list's per-game buttons. Scripts sent to
 * the web view are recorded by RecordingWebViewShadow, and DownloadCursorShadow answers getFloat
 * for progress reads. As the tests use them, status 3 means not downloaded, 2 downloading, 1
 * downloaded and 0 installed. Most tests begin with startMain, so the agreement is already
 * accepted and setup has finished.
 */
package com.zentevan.gamble.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.xiaochen.progressroundbutton.AnimDownloadProgressButton;
import com.zentevan.gamble.box.activity.DownloadPage;
import com.zentevan.gamble.box.activity.MainActivity;
import com.zentevan.gamble.box.utility.DownloadStatusUtil;
import com.zentevan.gamble.box.utility.GSONUtil;
import com.zentevan.gamble.box.utility.ResourceUtil;
import com.zentevan.gamble.box.utility.SharePreferencesUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.util.Collections;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** Downloads, their progress and completion, installs and the download page, as the box page drives them. */
@Config(shadows = {RecordingWebViewShadow.class, DownloadCursorShadow.class})
public class DownloadTest extends AppTestBase {
    private Context app;
    private DownloadManager downloads;

    @Before
    public void setUp() {
        // The recorded scripts live in a static list, so clearing it here keeps one test from
        // seeing another's scripts.
        RecordingWebViewShadow.scripts.clear();
        app = RuntimeEnvironment.getApplication();
        downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
    }

    // Builds the game JSON the bridge takes; package name and file URLs derive from the id, so id
    // "7" gives package com.game.g7.
    private static String game(String id, String name) {
        return "{\"id\":\"" + id + "\",\"gamename\":\"" + name + "\",\"package_name\":\"com.game.g" + id
                + "\",\"gameurl\":\"https://cdn.example/g" + id + ".apk\",\"icon\":\"https://cdn.example/g" + id + ".png\"}";
    }

    // The saved info stores DownloadTaskID as a string, parsed here to the long id the
    // DownloadManager assigned; it throws if no info is saved, so callers wait for it first.
    private long taskId(String gameId) {
        return Long.parseLong((String) GSONUtil.convertToMap(SharePreferencesUtil.getDownloadInfo(app, gameId)).get("DownloadTaskID"));
    }

    // The shadow request lets a test set status, total size and bytes downloaded by hand.
    private ShadowDownloadManager.ShadowRequest request(String gameId) {
        return shadowOf(shadowOf(downloads).getRequest(taskId(gameId)));
    }

    // Creates an empty file where the app expects the download, "<id> - <name>.apk" in the
    // external Downloads files directory; an existing file is kept.
    private File apk(String gameId, String name) throws Exception {
        File file = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), gameId + " - " + name + ".apk");
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file;
    }

    // Sends the completion broadcast the app listens for; the id comes in as a string so tests can
    // pass computed ids.
    private static void complete(String id) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, Long.parseLong(id)));
    }

    @Test
    public void downloadShowsProgressThenInstallsThroughTheFileProvider() throws Exception {
        MainActivity main = startMain();
        // No saved info for game 7 yet, so the status is 3.
        assertEquals(3, bridge().checkGameStatus(game("7", "Seven")));

        bridge().download(game("7", "Seven"));
        // download works off the main thread, so the test waits until the task info has been
        // saved.
        waitUntil(() -> SharePreferencesUtil.getDownloadInfo(app, "7") != null);
        ShadowDownloadManager.ShadowRequest request = request("7");
        assertEquals("https://cdn.example/g7.apk", request.getUri().toString());
        assertEquals("Seven", request.getTitle().toString());
        // The destination name matches the one apk() creates, so later steps can put the file
        // there.
        assertTrue(request.getDestination().getPath().endsWith("/Download/7 - Seven.apk"));
        // The script name carries the game id in brackets and the new status as its argument.
        assertTrue(RecordingWebViewShadow.scripts.contains("javascript:updateGameStatus[7](2)"));

        assertEquals(2, bridge().checkGameStatus(game("7", "Seven")));
        // A download followed by a status check must leave exactly one progress observer
        // registered for game 7.
        assertEquals(1, Collections.frequency(DownloadStatusUtil.getInstance().getRegisteredObserverGameID(), "7"));
        // Downloading a running game again must answer with the queue toast.
        bridge().download(game("7", "Seven"));
        waitForToast("已加入下载队列!请耐心等候!");

        bridge().openDownloadPage();
        DownloadPage page = startedBy(main, DownloadPage.class);
        ListView list = view(page, "list_download");
        // Builds the row straight from the adapter; before any progress the button reads 下载中.
        View row = list.getAdapter().getView(0, null, list);
        AnimDownloadProgressButton button = row.findViewById(ResourceUtil.getInstance().getResIDByName("btn_progress"));
        assertEquals("下载中", button.getText().toString());
        request.setTotalSize(200);
        request.setBytesSoFar(100);
        // Changing the shadow request alone is not seen; notifying the downloads URI makes the app
        // query again, and 100 of 200 bytes shows as 50%.
        app.getContentResolver().notifyChange(Uri.parse("content://downloads/my_downloads"), null);
        waitUntil(() -> "50%".equals(button.getText().toString()));

        // With the file present and the status successful, the game counts as downloaded (1).
        apk("7", "Seven");
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        assertEquals(1, bridge().checkGameStatus(game("7", "Seven")));
        // Allowing installs from this app makes download start the install directly; the last test
        // shows the dialog that appears when it is not allowed.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // The provider URI uses the downloads path and encodes each space as %20.
        String providerUri = "content://com.zentevan.gamble.box.fileProvider/downloads/7%20-%20Seven.apk";
        bridge().download(game("7", "Seven"));
        waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(providerUri, shadowOf(main).getNextStartedActivity().getDataString());
        // A completion broadcast for another id (task id + 100) must start nothing.
        complete(String.valueOf(taskId("7") + 100));
        shadowOf(main.getMainLooper()).idle();
        assertNull(shadowOf(main).peekNextStartedActivity());

        // The matching id must start an install with the APK MIME type and tell the page status 1.
        complete(String.valueOf(taskId("7")));
        waitUntil(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals(providerUri, install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(RecordingWebViewShadow.scripts.contains("javascript:updateGameStatus[7](1)"));

        // Installing the package and broadcasting PACKAGE_ADDED must move game 7 to status 0, both
        // on the page and in checkGameStatus.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.game.g7";
        shadowOf(app.getPackageManager()).installPackage(installed);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.game.g7")));
        waitUntil(() -> RecordingWebViewShadow.scripts.contains("javascript:updateGameStatus[7](0)"));
        assertEquals(0, bridge().checkGameStatus(game("7", "Seven")));
    }

    @Test
    public void afterARestartTheBridgeThreadsStatusCallKeepsProgressOnTheMainThread() throws Exception {
        MainActivity main = startMain();
        // Recreates what an earlier run leaves behind: a task already enqueued and its info
        // written by hand with DownStatus 0.
        long id = downloads.enqueue(new DownloadManager.Request(Uri.parse("https://cdn.example/g9.apk")));
        SharePreferencesUtil.setDownloadInfo(app, "9", "{\"GameID\":\"9\",\"GameName\":\"Nine\",\"ApkDownloadName\":\"9 - Nine\","
                + "\"PackageName\":\"com.game.g9\",\"DownloadTaskID\":\"" + id + "\",\"DownStatus\":\"0\"}");
        HandlerThread bridgeThread = new HandlerThread("JavaBridge");
        bridgeThread.start();
        // The call runs on its own looper thread, like the WebView bridge, and must answer 2
        // within 10 seconds.
        FutureTask<Integer> status = new FutureTask<>(() -> bridge().checkGameStatus(game("9", "Nine")));
        new Handler(bridgeThread.getLooper()).post(status);
        assertEquals(2, (int) status.get(10, TimeUnit.SECONDS));

        bridge().openDownloadPage();
        ListView list = view(startedBy(main, DownloadPage.class), "list_download");
        // Waits until the list has laid out its single row before taking the button.
        waitUntil(() -> list.getChildCount() == 1);
        AnimDownloadProgressButton button = list.getChildAt(0).findViewById(ResourceUtil.getInstance().getResIDByName("btn_progress"));
        request("9").setTotalSize(200);
        request("9").setBytesSoFar(200);
        app.getContentResolver().notifyChange(Uri.parse("content://downloads/my_downloads"), null);
        // Full progress, 200 of 200, must reach the button as 开始安装 and tell the page
        // changeDownloadStatus(true).
        waitUntil(() -> "开始安装".equals(button.getText().toString()));
        assertTrue(RecordingWebViewShadow.scripts.contains("javascript:changeDownloadStatus(true)"));
        bridgeThread.quit();
    }

    @Test
    public void aMissingFileOrAFailedDownloadIsNotInstalledAndThePageIsTold() throws Exception {
        startMain();
        // Installing with no file on disk must not install; the page is told status 3.
        DownloadStatusUtil.getInstance().installAPK("8 - Eight", "8");
        assertTrue(RecordingWebViewShadow.scripts.contains("javascript:updateGameStatus[8](3)"));

        bridge().download(game("6", "Six"));
        waitUntil(() -> SharePreferencesUtil.getDownloadInfo(app, "6") != null);
        apk("6", "Six");
        // A failed download must not install even when the file exists: the page gets 3 and no
        // dialog is left showing.
        request("6").setStatus(DownloadManager.STATUS_FAILED);
        complete(String.valueOf(taskId("6")));
        waitUntil(() -> RecordingWebViewShadow.scripts.contains("javascript:updateGameStatus[6](3)"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void downloadPageShowsEachGameWithTheButtonOfItsStatus() throws Exception {
        MainActivity main = startMain();
        // Four downloads, then each gets its own state: 1 left downloading, 2 successful with a
        // file, 3 successful without one, 4 installed with a launcher activity.
        for (String id : new String[]{"1", "2", "3", "4"}) {
            bridge().download(game(id, "Game" + id));
        }
        waitUntil(() -> SharePreferencesUtil.getDownloadInfo(app, "4") != null);
        apk("2", "Game2");
        request("2").setStatus(DownloadManager.STATUS_SUCCESSFUL);
        request("3").setStatus(DownloadManager.STATUS_SUCCESSFUL);
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.game.g4";
        shadowOf(app.getPackageManager()).installPackage(installed);
        ComponentName launcher = new ComponentName("com.game.g4", "com.game.g4.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);

        bridge().openDownloadPage();
        DownloadPage page = startedBy(main, DownloadPage.class);
        ListView list = view(page, "list_download");
        assertEquals(4, list.getAdapter().getCount());
        // Five slots indexed by the digit in "GameN", slot 0 unused, so the test does not depend
        // on the adapter's row order.
        AnimDownloadProgressButton[] buttons = new AnimDownloadProgressButton[5];
        int[] positions = new int[5];
        for (int i = 0; i < 4; i++) {
            View row = list.getAdapter().getView(i, null, list);
            String name = ((TextView) row.findViewById(ResourceUtil.getInstance().getResIDByName("tv_game_name"))).getText().toString();
            assertNotNull(row.findViewById(ResourceUtil.getInstance().getResIDByName("iv_icon")).getTag());
            // charAt(4) is the digit after "Game": "Game3" gives slot 3.
            buttons[name.charAt(4) - '0'] = row.findViewById(ResourceUtil.getInstance().getResIDByName("btn_progress"));
            positions[name.charAt(4) - '0'] = i;
        }
        // Reusing game 4's row for game 1 must drop the click listener, and reusing it again for
        // game 4 must re-enable the button, so recycled rows keep no earlier state.
        View recycled = list.getAdapter().getView(positions[1], list.getAdapter().getView(positions[4], null, list), list);
        assertFalse(recycled.findViewById(ResourceUtil.getInstance().getResIDByName("btn_progress")).hasOnClickListeners());
        recycled = list.getAdapter().getView(positions[4], recycled, list);
        assertTrue(recycled.findViewById(ResourceUtil.getInstance().getResIDByName("btn_progress")).isEnabled());
        assertEquals("下载中", buttons[1].getText().toString());
        assertEquals("开始安装", buttons[2].getText().toString());
        assertEquals("下载", buttons[3].getText().toString());
        assertEquals("打开游戏", buttons[4].getText().toString());

        // Open starts the launcher activity; once that activity is removed, a click starts
        // nothing.
        buttons[4].performClick();
        assertEquals(launcher, shadowOf(page).getNextStartedActivity().getComponent());
        shadowOf(app.getPackageManager()).removeActivity(launcher);
        buttons[4].performClick();
        assertNull(shadowOf(page).getNextStartedActivity());
        // Install permission is not granted in this test, so game 2's button shows the explaining
        // dialog instead.
        buttons[2].performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("安卓版本8以上的手机在应用内启动安装APK需要打开该权限!", ((TextView) ShadowDialog.getLatestDialog()
                .findViewById(ResourceUtil.getInstance().getResIDByName("gamble_dialog_content"))).getText().toString());
        // Game 3's button downloads again, adding exactly one request.
        int before = shadowOf(downloads).getRequestCount();
        buttons[3].performClick();
        assertEquals(before + 1, shadowOf(downloads).getRequestCount());

        // The back button must finish the page.
        click(page, "gamble_back");
        assertTrue(page.isFinishing());
    }
}
