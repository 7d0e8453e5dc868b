package com.zentevan.gamble.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zentevan.gamble.box.Logic.UserInfoCache;
import com.zentevan.gamble.box.activity.MainActivity;
import com.zentevan.gamble.box.activity.login.LoginDialog;
import com.zentevan.gamble.box.utility.ResourceUtil;
import com.zentevan.gamble.box.utility.SharePreferencesUtil;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import backend.BackendStandIn;

/** Starts the back-end stand-in before the app's classes read their server settings. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @Before
    public void startBackend() throws Exception {
        BackendStandIn.start();
        UserInfoCache.clean();
    }

    /**
     * Runs the main looper, 10 ms of its clock a step, until the condition holds; background calls
     * to the stand-in get real time too.
     */
    public static void waitUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
        fail("condition not reached in 10 s");
    }

    /** A second start of the app (agreement already accepted), once SDK init has finished. */
    protected static MainActivity startMain() {
        SharePreferencesUtil.setBooleanValue(RuntimeEnvironment.getApplication(), "NOT_FIRST_TIME_OPEN", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        return main;
    }

    protected static String dialogText(Dialog dialog, String idName) {
        return ((TextView) dialog.findViewById(ResourceUtil.getInstance().getResIDByName(idName))).getText().toString();
    }

    /** The permission dialog ("游戏权限申请") that is showing, under the main screen's other dialogs. */
    protected static Dialog permissionDialog() {
        return ShadowDialog.getShownDialogs().stream().filter(dialog -> dialog.isShowing()
                && dialog.findViewById(ResourceUtil.getInstance().getResIDByName("gamble_dialog_title")) != null
                && "游戏权限申请".equals(dialogText(dialog, "gamble_dialog_title"))).findFirst().get();
    }

    protected static MainActivity.GambleBoxJSInterface bridge() {
        return (MainActivity.GambleBoxJSInterface) shadowOf(MainActivity.mWebView).getJavascriptInterface("GambleBoxJSInterface");
    }

    /** Launches the activity that `from` started last, checking that it is of the given class. */
    protected static <T extends Activity> T startedBy(Activity from, Class<T> activityClass) {
        waitUntil(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(activityClass.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    /** With no saved account, the one-key login fails (no carrier network) and the login screen opens. */
    protected static LoginDialog openLoginScreen(MainActivity main) {
        bridge().login();
        return startedBy(main, LoginDialog.class);
    }

    protected static LoginDialog register(MainActivity main, String name, String password) {
        LoginDialog login = openLoginScreen(main);
        click(login, "gamble_login_account_fast_register");
        type(login, "gamble_register_account_username", name);
        type(login, "gamble_register_account_password", password);
        click(login, "gamble_register_account_register");
        return login;
    }

    protected static <T extends View> T view(Activity activity, String idName) {
        return activity.findViewById(ResourceUtil.getInstance().getResIDByName(idName));
    }

    protected static void type(Activity activity, String idName, String text) {
        ((TextView) view(activity, idName)).setText(text);
    }

    protected static void click(Activity activity, String idName) {
        view(activity, idName).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void waitForToast(String text) {
        waitUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }
}
