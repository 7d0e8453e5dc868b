/*
 * Robolectric tests for shared helpers, each driving a real object and checking what a user or
 * caller would see. The dialog tests share one listener that appends "ensure" or "cancel" to
 * calls, so the order of callbacks across several dialogs in one test is checked as a single list.
 * The bubble view test collects the text handed to a Canvas instead of reading pixels. The channel
 * test writes a minimal APK-shaped temp file and points the app's sourceDir at it. It then checks
 * what WalleUtil, LogUtil and ConnectionUtil derive from the channel entry.
 */
package com.zentevan.gamble.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.zentevan.gamble.box.activity.GambleBoxApplication;
import com.zentevan.gamble.box.activity.other.GambleAgreementDialog;
import com.zentevan.gamble.box.activity.other.GambleBubbleProgressView;
import com.zentevan.gamble.box.activity.other.GambleDialog;
import com.zentevan.gamble.box.utility.ConnectionUtil;
import com.zentevan.gamble.box.utility.LogUtil;
import com.zentevan.gamble.box.utility.ResourceUtil;
import com.zentevan.gamble.box.utility.WalleUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** Public helpers other code calls: dialogs, the bubble progress view and the channel reader. */
public class HelpersTest extends AppTestBase {
    /**
     * Both listeners in this class record into this list. JUnit builds a fresh instance for each
     * test, so the list starts empty every time.
     */
    private final List<String> calls = new ArrayList<>();

    private final GambleDialog.GambleDialogListener listener = new GambleDialog.GambleDialogListener() {
        @Override
        public void ensure() {
            calls.add("ensure");
        }

        @Override
        public void cancel() {
            calls.add("cancel");
        }
    };

    /**
     * Looks a view up by the id that ResourceUtil resolves from the view's resource name.
     */
    private static View find(Dialog dialog, String idName) {
        return dialog.findViewById(ResourceUtil.getInstance().getResIDByName(idName));
    }

    @Test
    public void gambleDialogsShowTheirTextsAndCallTheirListeners() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GambleDialog confirm = new GambleDialog(activity).BuildConfirm("标题", "内容", "确定", "取消", true, listener);
        confirm.show();
        assertEquals("标题", dialogText(confirm, "gamble_dialog_title"));
        assertEquals("内容", dialogText(confirm, "gamble_dialog_content"));
        assertEquals("取消", dialogText(confirm, "gamble_dialog_cancel"));
        // Each button of a confirm dialog dismisses it and reports through the listener. The
        // dialog is shown again between the clicks because the ensure click closed it.
        find(confirm, "gamble_dialog_ensure").performClick();
        assertFalse(confirm.isShowing());
        confirm.show();
        find(confirm, "gamble_dialog_cancel").performClick();
        assertFalse(confirm.isShowing());
        // Exactly two callbacks, in click order, one per button.
        assertEquals(Arrays.asList("ensure", "cancel"), calls);

        // A tips dialog has a single button. The ensure button carries the given text, while the
        // cancel button and the divider between them are GONE, not merely invisible.
        GambleDialog tips = new GambleDialog(activity).BuildTips("提示", "说明", "知道了", false, listener);
        assertEquals("知道了", dialogText(tips, "gamble_dialog_ensure"));
        assertEquals(View.GONE, find(tips, "gamble_dialog_cancel").getVisibility());
        assertEquals(View.GONE, find(tips, "gamble_dialog_middle_line").getVisibility());

        GambleDialog waiting = new GambleDialog(activity).BuildWaiting("请稍候");
        // The drawable is taken before show(), so the same instance can be checked running while
        // shown and stopped after dismiss().
        AnimationDrawable loading = (AnimationDrawable) ((ImageView) find(waiting, "gamble_loading_img")).getDrawable();
        waiting.show();
        assertEquals("请稍候", dialogText(waiting, "gamble_waiting_tips"));
        assertTrue(loading.isRunning());
        waiting.dismiss();
        assertFalse(loading.isRunning());

        // The login-in-progress dialog puts "账号: " before the account name. Its switch-account
        // button reports as ensure, so calls grows to three entries.
        GambleDialog logining = new GambleDialog(activity).BuildLogining("player", listener);
        assertEquals("账号: player", dialogText(logining, "gamble_dialog_waiting_tips"));
        find(logining, "gamble_switch_account").performClick();
        assertEquals(Arrays.asList("ensure", "cancel", "ensure"), calls);

        GambleDialog progress = new GambleDialog(activity).BuildProgress("更新", "下载中", false);
        assertEquals("更新", dialogText(progress, "gamble_dialog_title"));
        assertEquals("下载中", dialogText(progress, "gamble_dialog_content"));
    }

    @Test
    public void agreementSubDialogShowsItsTextsAndConfirms() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The sub-dialog takes its own listener interface,
        // GambleAgreementDialog.GambleDialogListener, which records into the same calls list.
        GambleAgreementDialog dialog = new GambleAgreementDialog(activity).BuildSubDialog("用户协议", "条款", "我知道了", false,
                new GambleAgreementDialog.GambleDialogListener() {
                    @Override
                    public void ensure() {
                        calls.add("ensure");
                    }

                    @Override
                    public void cancel() {
                        calls.add("cancel");
                    }
                });
        dialog.show();
        assertEquals("用户协议", dialogText(dialog, "gamble_dialog_title"));
        assertEquals("条款", dialogText(dialog, "gamble_dialog_content"));
        assertEquals("我知道了", dialogText(dialog, "gamble_dialog_ensure"));
        // Ensure closes the dialog and calls the listener once; cancel is never called.
        find(dialog, "gamble_dialog_ensure").performClick();
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("ensure"), calls);
    }

    @Test
    public void bubbleProgressViewDrawsItsPercentAndAnimates() {
        GambleBubbleProgressView view = new GambleBubbleProgressView(RuntimeEnvironment.getApplication());
        // Laid out at 400 by 120 to match the bitmap, so the view has a size to draw into.
        view.layout(0, 0, 400, 120);
        List<String> drawn = new ArrayList<>();
        // Only drawText is overridden, so every string drawn is collected while shapes still go to
        // the bitmap. The assertions expect the view to draw exactly one string, its percentage.
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 120, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                drawn.add(text);
            }
        };
        // 0.42 is drawn as "42%", the fraction times 100 with no decimals.
        view.setProgress(0.42f);
        view.draw(canvas);
        assertEquals(Arrays.asList("42%"), drawn);

        view.setProgressWithAnim(0f, 0.8f);
        // Advances the paused main looper by 2.1 s of simulated time, so the animation from 0 to
        // 0.8 has run to its end before drawing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        drawn.clear();
        view.draw(canvas);
        assertEquals(Arrays.asList("80%"), drawn);
    }

    /** A file shaped like an APK with a signing block and, if given, a Walle channel entry in it. */
    private static File apkWithChannel(String json) throws Exception {
        // Builds the ID-value pairs of the signing block. Each pair is a little-endian 8-byte
        // length, then a 4-byte ID, then the value. The length counts the ID plus the value, so
        // JSON of n bytes gives a length of n + 4.
        ByteArrayOutputStream pairs = new ByteArrayOutputStream();
        if (json != null) {
            byte[] value = json.getBytes(StandardCharsets.UTF_8);
            pairs.write(ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN).putLong(value.length + 4).putInt(0x71777777).array());
            pairs.write(value);
        }
        // A second pair of length 8, holding a 4-byte ID and a 4-byte zero value, so the block has
        // a pair even when json is null.
        pairs.write(ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN).putLong(8).putInt(0x7109871a).putInt(0).array());
        // The block's size field counts the pairs, the trailing copy of the size (8 bytes) and the
        // 16-byte magic. With json null the pairs take 16 bytes, so blockSize is 40.
        long blockSize = pairs.size() + 24;
        // Room for the leading size field (8 bytes), the rest of the block (blockSize) and a
        // 22-byte end-of-central-directory record. That is 70 bytes when json is null.
        ByteBuffer apk = ByteBuffer.allocate((int) blockSize + 8 + 22).order(ByteOrder.LITTLE_ENDIAN);
        // The layout is size, pairs, size again, then the magic, so a reader can find the block by
        // stepping back from where the central directory starts.
        apk.putLong(blockSize).put(pairs.toByteArray()).putLong(blockSize).put("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII));
        // The end-of-central-directory record holds the signature, zero disk numbers, zero entries
        // and a zero central-directory size. Its central-directory offset is blockSize + 8,
        // exactly where this record begins (48 when json is null), which places the signing block
        // right before it.
        apk.putInt(0x06054b50).putInt(0).putShort((short) 0).putShort((short) 0).putInt(0).putInt((int) blockSize + 8).putShort((short) 0);
        File file = File.createTempFile("channel", ".apk");
        Files.write(file.toPath(), apk.array());
        return file;
    }

    @Test
    public void walleChannelIsReadFromTheApkAndDebugChannelTurnsLoggingOn() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Pointing sourceDir at the file makes the channel lookups read it. With no channel pair
        // in the block, getChannel returns null.
        app.getApplicationInfo().sourceDir = apkWithChannel(null).getPath();
        assertNull(WalleUtil.getChannel(app));

        // The JSON carries the channel plus extra keys, and WalleUtil.get reads any key from it,
        // not only the channel.
        app.getApplicationInfo().sourceDir = apkWithChannel("{\"channel\":\"Debug\",\"Gamble_PackageID\":\"77\",\"Gamble_TFID\":\"5\"}").getPath();
        assertEquals("Debug", WalleUtil.getChannel(app));
        assertEquals("77", WalleUtil.get(app, "Gamble_PackageID"));

        // With debug mode off, "before" must not reach the log. Attaching GambleBoxApplication to
        // a base context then reads the Debug channel and turns logging on, which the single
        // "after" entry proves.
        LogUtil.setDebugMode(false);
        LogUtil.e("HelpersTest", "before");
        // Called by reflection because attachBaseContext is protected in ContextWrapper.
        ReflectionHelpers.callInstanceMethod(new GambleBoxApplication(), "attachBaseContext",
                ClassParameter.from(Context.class, ((Application) app).getBaseContext()));
        LogUtil.e("HelpersTest", "after");
        assertEquals(1, ShadowLog.getLogsForTag("HelpersTest").size());
        assertTrue(ShadowLog.getLogsForTag("HelpersTest").get(0).msg.endsWith("after"));
        // The Gamble_TFID value from the same channel entry shows up as tf_id in the common
        // request parameters.
        assertEquals("5", ConnectionUtil.addCommonInfo(app, new HashMap<>()).get("tf_id"));
    }
}
