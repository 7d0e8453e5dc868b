/*
 * Robolectric tests of the login screen's own widgets: the saved-accounts drop-down, the password
 * eye and switching between the account, phone and register views. Accounts are saved either by
 * registering through the real flow or directly through LoginDialog.recordAccount. The drop-down
 * is read back through its adapter. After deletions the test checks two stores: the ACCOUNT shared
 * preference and a USER.DAT file under the app's files directory.
 */
package com.zentevan.gamble.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zentevan.gamble.box.activity.MainActivity;
import com.zentevan.gamble.box.activity.login.LoginDialog;
import com.zentevan.gamble.box.activity.other.IdentificationDialog;
import com.zentevan.gamble.box.utility.PermissionsUtil;
import com.zentevan.gamble.box.utility.ResourceUtil;
import com.zentevan.gamble.box.utility.SerializableUtil;
import com.zentevan.gamble.box.utility.SharePreferencesUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

/** The login screen's saved-accounts drop-down, password eye and view switching. */
public class LoginScreenTest extends AppTestBase {

    private static ListView openDropDown(LoginDialog login) {
        // Clicking the username row opens a PopupWindow, and the latest one the application
        // tracked is the drop-down.
        click(login, "gamble_login_account_username_layout");
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // The list lives in the popup's content view, not in the dialog, so it is looked up there.
        return popup.getContentView().findViewById(ResourceUtil.getInstance().getResIDByName("gamble_login_select_list_view"));
    }

    private static String rowName(ListView list, int position) {
        // A fresh row built by the adapter with no view to reuse, so its text reflects the
        // adapter's data at this moment.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(ResourceUtil.getInstance().getResIDByName("gamble_login_select_account_username"))).getText().toString();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> savedInUserDat() throws Exception {
        // Accounts must not be written to external storage. The same relative path is used under
        // the app's files directory instead.
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Android/gamble/huowu/USER.DAT").exists());
        File userDat = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Android/gamble/huowu/USER.DAT");
        // USER.DAT holds a serialized map whose ACCOUNT value is itself a serialized map, so
        // decoding takes two steps. The inner map is keyed by account name.
        Map<String, String> content = (Map<String, String>) SerializableUtil.convertStringToObject(new String(Files.readAllBytes(userDat.toPath())));
        return (Map<String, String>) SerializableUtil.convertStringToObject(content.get("ACCOUNT"));
    }

    @Test
    public void savedAccountsDropDownPicksAndDeletes() throws Exception {
        MainActivity main = startMain();
        // Accepting the app's permission dialog leads to the system request. The test then grants
        // the requested permissions and feeds back GRANTED results as if the user allowed them.
        permissionDialog().findViewById(ResourceUtil.getInstance().getResIDByName("gamble_dialog_ensure")).performClick();
        String[] requested = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        shadowOf(main).getNextStartedActivity(); // the system's permission prompt, so startedBy never waits on it
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(requested);
        main.onRequestPermissionsResult(PermissionsUtil.REQUEST_CODE, requested,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Two accounts are registered in turn, each followed by the real-name dialog and a logout,
        // so both are saved with second02 as the last login.
        waitUntil(register(main, "first01", "pass1111")::isFinishing);
        startedBy(main, IdentificationDialog.class);
        bridge().logout();
        waitUntil(register(main, "second02", "pass2222")::isFinishing);
        startedBy(main, IdentificationDialog.class);
        bridge().logout();
        // Drains pending main-thread work before the drop-down is read.
        shadowOf(main.getMainLooper()).idle();

        LoginDialog login = openLoginScreen(main);
        ListView list = openDropDown(login);
        assertEquals(2, list.getAdapter().getCount());
        // Newest first: the last account to log in gets the (上次登录) suffix, and older ones show the
        // bare name.
        assertEquals("second02 (上次登录)", rowName(list, 0));
        assertEquals("first01", rowName(list, 1));
        // Picking a row fills both the name and the saved password and closes the popup.
        list.performItemClick(null, 1, 1);
        assertEquals("first01", ((EditText) view(login, "gamble_login_account_username")).getText().toString());
        assertEquals("pass1111", ((EditText) view(login, "gamble_login_account_password")).getText().toString());
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());

        list = openDropDown(login);
        // Each row has its own clear button. Deleting first01 removes it from the list, from
        // USER.DAT and from the ACCOUNT preference, which still holds the other account.
        list.getAdapter().getView(1, null, list)
                .findViewById(ResourceUtil.getInstance().getResIDByName("gamble_login_select_account_clear")).performClick();
        assertEquals(1, list.getAdapter().getCount());
        assertFalse(savedInUserDat().containsKey("first01"));
        assertFalse(SharePreferencesUtil.getString(login, "ACCOUNT").isEmpty());
        assertFalse(((Map<?, ?>) SerializableUtil.convertStringToObject(SharePreferencesUtil.getString(login, "ACCOUNT"))).containsKey("first01"));
        login.onBackPressed();

        for (String name : new String[]{"third03", "fourth04", "fifth05"}) {
            // recordAccount saves without logging in. The list then holds 4 rows (second02 plus
            // these three), with fifth05, the newest, on top.
            LoginDialog.recordAccount(main, name, "pass0000");
        }
        list = openDropDown(openLoginScreen(main));
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("fifth05 (上次登录)", rowName(list, 0));

        // With external-storage writes denied, deleting still updates the ACCOUNT preference.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        list.getAdapter().getView(0, null, list)
                .findViewById(ResourceUtil.getInstance().getResIDByName("gamble_login_select_account_clear")).performClick();
        assertFalse(((Map<?, ?>) SerializableUtil.convertStringToObject(SharePreferencesUtil.getString(main, "ACCOUNT"))).containsKey("fifth05"));
    }

    @Test
    public void passwordEyeShowsAndHidesThePassword() {
        LoginDialog login = openLoginScreen(startMain());
        EditText password = view(login, "gamble_login_account_password");
        ImageView eye = view(login, "gamble_pass_eye");
        // The first click reveals the password and shows the open eye. The second click restores
        // masking and the closed eye, checked by the resource the ImageView's drawable was created
        // from.
        click(login, "gamble_pass_eye");
        assertTrue(password.getTransformationMethod() instanceof HideReturnsTransformationMethod);
        assertEquals(ResourceUtil.getInstance().getResDrawableByName("gamble_eye_open"), shadowOf(eye.getDrawable()).getCreatedFromResId());
        click(login, "gamble_pass_eye");
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertEquals(ResourceUtil.getInstance().getResDrawableByName("gamble_eye_close"), shadowOf(eye.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void switchingBetweenLoginPhoneAndRegisterViews() {
        LoginDialog login = openLoginScreen(startMain());
        // Each page swaps the dialog's views, so fields of the page left behind can no longer be
        // found.
        click(login, "gamble_login_account_phone_login_page");
        assertNotNull(view(login, "gamble_login_phone_number"));
        assertNull(view(login, "gamble_login_account_password"));
        click(login, "gamble_login_account_login_page");
        assertNotNull(view(login, "gamble_login_account_password"));
        click(login, "gamble_login_account_fast_register");
        assertNotNull(view(login, "gamble_register_account_register"));
        // The register page pre-fills a 12-character name, which the clear button empties.
        assertEquals(12, ((EditText) view(login, "gamble_register_account_username")).getText().length());
        click(login, "gamble_register_account_clear");
        assertEquals(0, ((EditText) view(login, "gamble_register_account_username")).getText().length());
        click(login, "gamble_login_account_phone_login_page");
        assertNotNull(view(login, "gamble_login_phone_number"));
        assertNull(view(login, "gamble_register_account_register"));
    }
}
