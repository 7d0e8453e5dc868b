/*
 * Robolectric tests of app start: the packaged settings can be read, the agreement dialog shows
 * only until it is accepted, and the main screen's permission flow asks, explains forbidden
 * permissions, sends the user to settings and asks again. Through AppTestBase, each test starts
 * with the back end running and the cached user cleared. The permission test has to accept the
 * agreement before the permission tips appear.
 */
package com.zentevan.gamble.box;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.widget.TextView;

import com.zentevan.gamble.box.Logic.Address;
import com.zentevan.gamble.box.activity.MainActivity;
import com.zentevan.gamble.box.activity.other.GambleAgreementDialog;
import com.zentevan.gamble.box.utility.ConfigReaderUtil;
import com.zentevan.gamble.box.utility.PermissionsUtil;
import com.zentevan.gamble.box.utility.ResourceUtil;
import com.zentevan.gamble.box.utility.SharePreferencesUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

public class AppStartTest extends AppTestBase {

    @Test
    public void applicationReadsTheEncryptedSettings() {
        // These four exact values must match the settings packaged with the test build; DebugMode
        // is compared as the string "false".
        assertEquals("1001", ConfigReaderUtil.getSDKParam("Gamble_AppID"));
        assertEquals("2001", ConfigReaderUtil.getSDKParam("Gamble_GameID"));
        assertEquals("GambleBox", ConfigReaderUtil.getSDKParam("Gamble_GameName"));
        assertEquals("false", ConfigReaderUtil.getSDKParam("Gamble_DebugMode"));
    }

    @Test
    public void agreementOnFirstStartIsRememberedAndOpensTheBoxPage() {
        // setup() takes the activity to resumed; with no NOT_FIRST_TIME_OPEN flag saved yet, the
        // agreement is the latest dialog.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog agreement = ShadowDialog.getLatestDialog();
        assertTrue(agreement instanceof GambleAgreementDialog);
        assertTrue(agreement.isShowing());
        TextView content = agreement.findViewById(ResourceUtil.getInstance().getResIDByName("gamble_dialog_content"));
        Spanned text = (Spanned) content.getText();
        // Exactly two clickable spans and two underline spans are expected, in text order: the
        // user agreement first, the privacy policy second.
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        assertEquals(2, text.getSpans(0, text.length(), UnderlineSpan.class).length);
        assertEquals("用户协议", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        assertEquals("隐私政策", text.subSequence(text.getSpanStart(links[1]), text.getSpanEnd(links[1])).toString());
        // Clicking the second link must start a VIEW intent; only the page path at the end of its
        // URL is checked.
        links[1].onClick(content);
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertTrue(page.getDataString().endsWith("/game/agreement.html"));

        // Accepting must both save the first-start flag and load the box page with
        // platform=android as the first query parameter.
        agreement.findViewById(ResourceUtil.getInstance().getResIDByName("gamble_dialog_ensure")).performClick();
        assertTrue(SharePreferencesUtil.getBooleanValue(RuntimeEnvironment.getApplication(), "NOT_FIRST_TIME_OPEN"));
        assertTrue(shadowOf(MainActivity.mWebView).getLastLoadedUrl().startsWith(Address.BOX_URL + "?platform=android"));

        // A second launch reads the saved flag, so the latest dialog must no longer be an
        // agreement dialog.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(ShadowDialog.getLatestDialog() instanceof GambleAgreementDialog);
    }

    @Test
    public void mainScreenAsksForPermissionsExplainsForbiddenOnesAndChecksAgainOnReturn() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Accepting the agreement lets the flow go on to the permission tips.
        ShadowDialog.getLatestDialog().findViewById(ResourceUtil.getInstance().getResIDByName("gamble_dialog_ensure")).performClick();
        Dialog tips = permissionDialog();
        assertEquals("请同意以下游戏所需权限,避免游戏运行崩溃!", dialogText(tips, "gamble_dialog_content"));
        tips.findViewById(ResourceUtil.getInstance().getResIDByName("gamble_dialog_ensure")).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        // The ensure button requests both permissions in one call, in this order, under
        // PermissionsUtil.REQUEST_CODE.
        assertEquals(PermissionsUtil.REQUEST_CODE, request.requestCode);
        String[] both = {Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        assertArrayEquals(both, request.requestedPermissions);

        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        Dialog latest = ShadowDialog.getLatestDialog();
        // A result with request code 1 must be ignored, so no new dialog appears; this check
        // relies on REQUEST_CODE not being 1.
        main.onRequestPermissionsResult(1, both, denied);
        assertSame(latest, ShadowDialog.getLatestDialog());
        Application app = RuntimeEnvironment.getApplication();
        // With both denied but READ_PHONE_STATE still askable, only storage counts as forbidden,
        // so the settings dialog lists one item, numbered 1.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
        main.onRequestPermissionsResult(PermissionsUtil.REQUEST_CODE, both, denied);
        Dialog settings = permissionDialog();
        assertEquals("检测到您禁止了以下游戏所需权限,为避免游戏运行崩溃,请手动打开:\n1 手机内存存储", dialogText(settings, "gamble_dialog_content"));
        // Ensure opens the app-details settings screen, expecting a result under
        // SETTING_CALLBACK_CODE.
        settings.findViewById(ResourceUtil.getInstance().getResIDByName("gamble_dialog_ensure")).performClick();
        ShadowActivity.IntentForResult toSettings = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", toSettings.intent.getAction());
        assertEquals(PermissionsUtil.SETTING_CALLBACK_CODE, toSettings.requestCode);

        // After storage is granted in settings, returning must request only the still-missing
        // READ_PHONE_STATE.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(main).receiveResult(toSettings.intent, Activity.RESULT_OK, null);
        request = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE}, request.requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Full success is observable only as a log under the GambleBox_Common tag containing
        // "权限申请成功", which is what the test checks.
        main.onRequestPermissionsResult(PermissionsUtil.REQUEST_CODE, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(ShadowLog.getLogsForTag("GambleBox_Common").stream().anyMatch(log -> log.msg.contains("权限申请成功")));
    }
}
