/*
 * Drives one launch of the app and dumps what a user would see at each stage. MainActivity is
 * built from a launcher intent and set up, then every visible non-empty text is printed, along
 * with the WebView's last URL and each showing dialog's texts. If a dialog is showing after the
 * first start, it is treated as the agreement: its accept button is clicked and the screen is
 * dumped again. The run then blocks until the latest dialog has closed and prints the final
 * screen.
 */
package com.zentevan.gamble.box;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentevan.gamble.box.activity.MainActivity;
import com.zentevan.gamble.box.utility.ResourceUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start (README): the host's part only. Robolectric creates the manifest's Application and
 * launches MainActivity as a launcher would, with the back-end stand-in up, and this prints what
 * the screen shows. Not part of the test run.
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        printScreen("first start", controller.get());
        // The most recent dialog, if any, is taken to be the agreement. When no dialog is showing,
        // the accept step is skipped.
        Dialog agreement = ShadowDialog.getLatestDialog();
        if (agreement != null && agreement.isShowing()) {
            System.out.println("-- tapping the agreement's accept button");
            // The button's id is resolved by resource name at run time through ResourceUtil, not
            // by a generated R constant.
            agreement.findViewById(ResourceUtil.getInstance().getResIDByName("gamble_dialog_ensure")).performClick();
            printScreen("after accepting", controller.get());
        }
        // Blocks until the most recently shown dialog stops showing, so the last dump reflects the
        // screen after it closes.
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        printScreen("after SDK init", controller.get());
    }

    private static void printScreen(String title, MainActivity activity) {
        System.out.println("== screen: " + title);
        printTexts(activity.getWindow().getDecorView(), "window");
        // mWebView is static on MainActivity and may still be null at this point, so the URL line
        // appears only once a WebView exists.
        if (MainActivity.mWebView != null) {
            System.out.println("   [webview] " + shadowOf(MainActivity.mWebView).getLastLoadedUrl());
        }
        // Dialogs live in their own windows, outside the activity's decor view, so each showing
        // dialog is walked on its own.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                printTexts(dialog.getWindow().getDecorView(), "dialog");
            }
        }
    }

    private static void printTexts(View view, String where) {
        // An INVISIBLE or GONE view ends the walk for its whole subtree, so hidden children are
        // never printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // TextViews with empty text print nothing. A ViewGroup that is also a TextView would still
        // have its children walked below.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   [" + where + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i), where);
            }
        }
    }
}
