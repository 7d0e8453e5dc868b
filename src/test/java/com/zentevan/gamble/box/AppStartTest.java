package com.zentevan.gamble.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.widget.TextView;

import com.zentevan.gamble.box.Logic.Address;
import com.zentevan.gamble.box.activity.MainActivity;
import com.zentevan.gamble.box.activity.other.GambleAgreementDialog;
import com.zentevan.gamble.box.utility.ConfigReaderUtil;
import com.zentevan.gamble.box.utility.ResourceUtil;
import com.zentevan.gamble.box.utility.SharePreferencesUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class AppStartTest extends AppTestBase {

    @Test
    public void applicationReadsTheEncryptedSettings() {
        assertEquals("1001", ConfigReaderUtil.getSDKParam("Gamble_AppID"));
        assertEquals("2001", ConfigReaderUtil.getSDKParam("Gamble_GameID"));
        assertEquals("GambleBox", ConfigReaderUtil.getSDKParam("Gamble_GameName"));
        assertEquals("false", ConfigReaderUtil.getSDKParam("Gamble_DebugMode"));
    }

    @Test
    public void agreementOnFirstStartIsRememberedAndOpensTheBoxPage() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog agreement = ShadowDialog.getLatestDialog();
        assertTrue(agreement instanceof GambleAgreementDialog);
        assertTrue(agreement.isShowing());
        TextView content = agreement.findViewById(ResourceUtil.getInstance().getResIDByName("gamble_dialog_content"));
        Spanned text = (Spanned) content.getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        assertEquals(2, text.getSpans(0, text.length(), UnderlineSpan.class).length);
        assertEquals("用户协议", text.subSequence(text.getSpanStart(links[0]), text.getSpanEnd(links[0])).toString());
        assertEquals("隐私政策", text.subSequence(text.getSpanStart(links[1]), text.getSpanEnd(links[1])).toString());
        links[1].onClick(content);
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertTrue(page.getDataString().endsWith("/game/agreement.html"));

        agreement.findViewById(ResourceUtil.getInstance().getResIDByName("gamble_dialog_ensure")).performClick();
        assertTrue(SharePreferencesUtil.getBooleanValue(RuntimeEnvironment.getApplication(), "NOT_FIRST_TIME_OPEN"));
        assertTrue(shadowOf(MainActivity.mWebView).getLastLoadedUrl().startsWith(Address.BOX_URL + "?platform=android"));

        Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(ShadowDialog.getLatestDialog() instanceof GambleAgreementDialog);
    }
}
