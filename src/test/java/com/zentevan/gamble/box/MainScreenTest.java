/*
 * Robolectric tests of MainActivity: SDK start-up, the box page URL and its encrypted state, back
 * and exit handling, and each call the box page makes on the JavaScript bridge.
 * RecordingWebViewShadow replaces the WebView shadow, so the scripts the app runs are collected in
 * a static list that is cleared before each test. Bridge calls are checked by waiting for a toast,
 * a dialog, a started activity or a line logged under the AppLog tag. The payment tests go from
 * bridge().pay through TradeActivity to the purchase report.
 */
package com.zentevan.gamble.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.zentevan.gamble.box.Logic.Address;
import com.zentevan.gamble.box.Logic.UserInfoCache;
import com.zentevan.gamble.box.activity.DownloadPage;
import com.zentevan.gamble.box.activity.MainActivity;
import com.zentevan.gamble.box.activity.other.TradeActivity;
import com.zentevan.gamble.box.utility.CipherUtils;
import com.zentevan.gamble.box.utility.GSONUtil;
import com.zentevan.gamble.box.utility.ResourceUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import backend.BackendStandIn;

/** The main screen, its box page URL and the JavaScript bridge the box page calls. */
@Config(shadows = RecordingWebViewShadow.class)
public class MainScreenTest extends AppTestBase {

    @Before
    public void clearScripts() {
        // The list is static, so without this it would carry scripts over from earlier tests.
        RecordingWebViewShadow.scripts.clear();
    }

    private static void clickInDialog(Dialog dialog, String idName) {
        dialog.findViewById(ResourceUtil.getInstance().getResIDByName(idName)).performClick();
    }

    private static boolean logged(String text) {
        // True if any AppLog entry contains the text. Reported events are checked by their logged
        // description.
        return ShadowLog.getLogsForTag("AppLog").stream().anyMatch(item -> item.msg.contains(text));
    }

    @Test
    public void sdkInitShowsWaitingDialogAndBoxPageCarriesEncryptedState() {
        Robolectric.buildActivity(MainActivity.class).setup();
        // Dismisses the first dialog through its ensure button. Initialization then shows the
        // waiting dialog until it completes.
        clickInDialog(ShadowDialog.getLatestDialog(), "gamble_dialog_ensure");
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertEquals("加载中...", dialogText(waiting, "gamble_waiting_tips"));
        assertTrue(waiting.isShowing());
        waitUntil(() -> !waiting.isShowing());

        Uri url = Uri.parse(shadowOf(MainActivity.mWebView).getLastLoadedUrl());
        assertTrue(url.toString().startsWith(Address.BOX_URL));
        assertEquals("android", url.getQueryParameter("platform"));
        // data decrypts with protocol_id to JSON. CommonParams inside it is itself a JSON string,
        // so it is parsed a second time below.
        Map<String, Object> state = GSONUtil.convertToMap(
                CipherUtils.decode(url.getQueryParameter("data"), url.getQueryParameter("protocol_id")).trim());
        // A fresh start reports RefreshTime "0" and IsVip "false", with all values as strings.
        assertEquals("0", state.get("RefreshTime"));
        assertEquals("false", state.get("IsVip"));
        Map<String, Object> common = GSONUtil.convertToMap((String) state.get("CommonParams"));
        assertEquals("1001", common.get("game_id"));
        assertEquals("2001", common.get("game_id_proxy"));
        assertEquals("GambleBox", common.get("game_name"));

        // The WebView's first child covers the page until loading finishes, then becomes
        // INVISIBLE, not GONE.
        View splash = MainActivity.mWebView.getChildAt(0);
        assertEquals(View.VISIBLE, splash.getVisibility());
        shadowOf(MainActivity.mWebView).getWebViewClient().onPageFinished(MainActivity.mWebView, url.toString());
        assertEquals(View.INVISIBLE, splash.getVisibility());
    }

    @Test
    public void savedAccountLogsInAtStartAndSwitchAccountCancelsIt() {
        MainActivity main = startMain();
        waitUntil(register(main, "autoplayer", "pass1234")::isFinishing);
        waitForToast("登陆成功!");

        bridge().autoLogin();
        // On the box page, autoLogin runs doLogin with the saved name and password.
        waitUntil(() -> RecordingWebViewShadow.scripts.contains("javascript:doLogin(\"autoplayer\",\"pass1234\")"));
        RecordingWebViewShadow.scripts.clear();
        // Once the WebView has left the box page, autoLogin injects nothing.
        MainActivity.mWebView.loadUrl("https://other.example/");
        bridge().autoLogin();
        shadowOf(main.getMainLooper()).idle();
        assertTrue(RecordingWebViewShadow.scripts.isEmpty());

        // With the cache cleared, a new start logs the saved account back in and puts its UserName
        // into the box page state.
        UserInfoCache.clean();
        startMain();
        assertTrue(UserInfoCache.hasLogin);
        assertEquals("autoplayer", UserInfoCache.userName);
        Uri url = Uri.parse(shadowOf(MainActivity.mWebView).getLastLoadedUrl());
        String state = CipherUtils.decode(url.getQueryParameter("data"), url.getQueryParameter("protocol_id"));
        assertTrue(state.contains("\"UserName\":\"autoplayer\""));

        UserInfoCache.clean();
        // Built without the startMain helper, so the login-in-progress dialog stays up. The wait
        // holds until the latest dialog has a switch-account button.
        Robolectric.buildActivity(MainActivity.class).setup();
        waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(ResourceUtil.getInstance().getResIDByName("gamble_switch_account")) != null);
        Dialog logining = ShadowDialog.getLatestDialog();
        assertEquals("账号: autoplayer", dialogText(logining, "gamble_dialog_waiting_tips"));
        clickInDialog(logining, "gamble_switch_account");
        assertFalse(logining.isShowing());
        // Gives the cancelled login 2.5 s of real time. The cache must still be logged out
        // afterwards.
        long end = System.currentTimeMillis() + 2500;
        waitUntil(() -> System.currentTimeMillis() > end);
        assertFalse(UserInfoCache.hasLogin);
    }

    @Test
    public void backGoesBackInPageHistoryElseAsksToExit() {
        MainActivity main = startMain();
        // When the page has history, back calls goBack once instead of asking to exit.
        shadowOf(MainActivity.mWebView).setCanGoBack(true);
        main.onBackPressed();
        assertEquals(1, shadowOf(MainActivity.mWebView).getGoBackInvocations());

        shadowOf(MainActivity.mWebView).setCanGoBack(false);
        main.onBackPressed();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        assertEquals("是否退出", dialogText(confirm, "gamble_dialog_content"));
        // Cancel closes the question without finishing the activity.
        clickInDialog(confirm, "gamble_dialog_cancel");
        assertFalse(confirm.isShowing());
        assertFalse(main.isFinishing());
    }

    @Test
    public void exitAsksThenFinishes() {
        MainActivity main = startMain();
        // The exit call asks with a different text from the back key's question, and ensure
        // finishes the activity.
        bridge().exit();
        waitUntil(() -> ShadowDialog.getLatestDialog().isShowing());
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("是否确定退出?", dialogText(confirm, "gamble_dialog_content"));
        clickInDialog(confirm, "gamble_dialog_ensure");
        assertTrue(main.isFinishing());
    }

    @Test
    public void uploadRegisterReportsTheRegisterEvent() {
        startMain();
        bridge().uploadRegister("{\"UID\":\"10001\"}");
        // The UID from the JSON is set as the user ID, then the register event is logged as a
        // wechat success.
        waitUntil(() -> logged("setUserUniqueID 10001") && logged("register method=wechat success=true"));
    }

    @Test
    public void copyPutsTheMessageOnTheClipboard() {
        MainActivity main = startMain();
        // label names the item in the toast, and msg goes to the clipboard.
        bridge().copy("{\"label\":\"订单号\",\"msg\":\"A123\"}");
        waitForToast("复制订单号成功!");
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("A123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // Reset so an earlier toast cannot satisfy the null check. Text that is not JSON then
        // produces no toast.
        ShadowToast.reset();
        bridge().copy("not json");
        shadowOf(main.getMainLooper()).idle();
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void serviceOpenGameAndDownloadPageStartTheirActivities() {
        MainActivity main = startMain();
        // service opens the given URL with ACTION_VIEW for whatever app handles it.
        bridge().service("{\"url\":\"https://help.example/\"}");
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://help.example/", view.getDataString());

        // An unknown package starts nothing. Once the package manager has a launcher activity for
        // the package, openGame starts exactly that component.
        bridge().openGame("{\"package_name\":\"com.game.none\"}");
        assertNull(shadowOf(main).getNextStartedActivity());
        ComponentName game = new ComponentName("com.game.one", "com.game.one.Main");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(game);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(game, launcher);
        bridge().openGame("{\"package_name\":\"com.game.one\"}");
        assertEquals(game, shadowOf(main).getNextStartedActivity().getComponent());

        bridge().openDownloadPage();
        assertNotNull(startedBy(main, DownloadPage.class));
    }

    @Test
    public void paymentQueriesTheOrderAndReportsOnlyPaidPurchases() throws Exception {
        MainActivity main = startMain();
        String payUrl = Address.PROXY_PAY + "h5?order=o1";
        // The box page passes Price as a string, and TradeActivity receives it as an int extra.
        bridge().pay("{\"PayUrl\":\"" + payUrl + "\",\"CpOrderID\":\"cp1\",\"OrderID\":\"o1\",\"Price\":\"600\"}");
        TradeActivity trade = startedBy(main, TradeActivity.class);
        assertEquals(600, trade.getIntent().getIntExtra("Price", 0));
        assertEquals(payUrl, shadowOf((WebView) view(trade, "gamble_webView")).getLastLoadedUrl());
        // The pay page is loaded with a User-Agent header of Android.
        assertEquals("Android", shadowOf((WebView) view(trade, "gamble_webView")).getLastAdditionalHttpHeaders().get("User-Agent"));

        // Closing the pay page queries the order behind a waiting dialog. o1 is not paid, so no
        // purchase is logged.
        click(trade, "gamble_btn_close");
        assertEquals("正在查询订单支付情况...", dialogText(ShadowDialog.getLatestDialog(), "gamble_waiting_tips"));
        waitUntil(trade::isFinishing);
        assertFalse(logged("purchase"));

        BackendStandIn.markPaid("o2");
        bridge().pay("{\"PayUrl\":\"" + payUrl + "\",\"CpOrderID\":\"cp2\",\"OrderID\":\"o2\",\"Price\":\"600\"}");
        TradeActivity paid = startedBy(main, TradeActivity.class);
        // Calls backToGame on the interface registered as Gamble, as the pay page itself would.
        Object page = shadowOf((WebView) view(paid, "gamble_webView")).getJavascriptInterface("Gamble");
        page.getClass().getMethod("backToGame").invoke(page);
        waitUntil(paid::isFinishing);
        // Only the paid order is reported, with Price 600 logged as amount=6.
        assertTrue(logged("purchase channel=wechat currency=¥ success=true amount=6"));
    }

    @Test
    public void weixinPayHandsOffByIntentAndClosesWhenNoAppTakesIt() {
        MainActivity main = startMain();
        bridge().pay("{\"PayUrl\":\"" + Address.PROXY_PAY + "\",\"CpOrderID\":\"cp3\",\"OrderID\":\"o3\",\"Price\":\"100\"}");
        TradeActivity trade = startedBy(main, TradeActivity.class);
        WebView webView = view(trade, "gamble_webView");
        // A weixin link is handed to another app by intent, and the pay screen stays open.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "weixin://wap/pay?prepay=1"));
        assertEquals("weixin://wap/pay?prepay=1", shadowOf(trade).getNextStartedActivity().getDataString());
        assertFalse(trade.isFinishing());

        // checkActivities(true) makes starting an activity that nothing resolves throw. The pay
        // screen then closes itself.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "weixin://wap/pay?prepay=2"));
        assertTrue(trade.isFinishing());
    }
}
