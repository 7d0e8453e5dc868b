/*
 * Robolectric tests that run whole login paths against BackendStandIn, starting from MainActivity
 * and the box page's bridge. Afterwards they check UserInfoCache, toasts, dialogs and the box page
 * URL. Outcomes are awaited with waitUntil and waitForToast rather than asserted straight after a
 * click. A successful login opens IdentificationDialog, which the tests take with startedBy before
 * moving on. Failure cases check that the login screen stays open and the cache stays logged out.
 */
package com.zentevan.gamble.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper;
import com.zentevan.gamble.box.Logic.UserInfoCache;
import com.zentevan.gamble.box.activity.MainActivity;
import com.zentevan.gamble.box.activity.login.LoginDialog;
import com.zentevan.gamble.box.activity.other.IdentificationDialog;
import com.zentevan.gamble.box.utility.CipherUtils;
import com.zentevan.gamble.box.utility.GSONUtil;

import org.junit.Test;

import java.time.Duration;
import java.util.Map;

import backend.BackendStandIn;

/** Account, register, phone and one-key login through the app's own screens, from the box page's login call. */
public class LoginFlowTest extends AppTestBase {

    @Test
    public void registerLogsInReportsChecksVipAndAsksForRealName() {
        MainActivity main = startMain();
        // Kept to prove that a successful login reloads the box page with a new URL.
        String firstUrl = shadowOf(MainActivity.mWebView).getLastLoadedUrl();
        LoginDialog login = register(main, "player01", "pass1234");
        waitUntil(login::isFinishing);

        assertTrue(UserInfoCache.hasLogin);
        assertEquals("player01", UserInfoCache.userName);
        waitForToast("登陆成功!");
        // A fresh account still gets the VIP card offer filled in, titled 月卡会员 at price 30, but
        // isVip stays false.
        assertEquals("月卡会员", UserInfoCache.vipCardTitle);
        assertEquals(30, UserInfoCache.vipPrice);
        assertFalse(UserInfoCache.isVip);
        assertNotEquals(firstUrl, shadowOf(MainActivity.mWebView).getLastLoadedUrl());

        // A successful login opens the real-name dialog. Each empty or malformed field is rejected
        // with its own toast.
        IdentificationDialog identification = startedBy(main, IdentificationDialog.class);
        click(identification, "gamble_identity_ensure");
        waitForToast("姓名不能为空");
        type(identification, "gamble_identity_real_name", "张三");
        click(identification, "gamble_identity_ensure");
        waitForToast("身份证号不能为空");
        // 17 characters, one short of the 18 in the number accepted below, so it is rejected as
        // incorrect.
        type(identification, "gamble_identity_number", "11010119900307123");
        click(identification, "gamble_identity_ensure");
        waitForToast("身份证号不正确");
        // Back is ignored here, so the dialog cannot be closed without a valid submission.
        identification.onBackPressed();
        assertFalse(identification.isFinishing());
        type(identification, "gamble_identity_number", "110101199003071234");
        click(identification, "gamble_identity_ensure");
        waitUntil(identification::isFinishing);
        // 1 marks the account as identified after the valid submission.
        assertEquals(1, UserInfoCache.userIdentify);

        // Asking to log in while already logged in only toasts the user ID and does not open the
        // login screen.
        bridge().login();
        waitForToast(UserInfoCache.userID + "已登录!");

        bridge().logout();
        waitUntil(() -> !UserInfoCache.hasLogin);
        // Registering an existing name fails with the backend's message, the screen stays open and
        // nothing is cached.
        login = register(main, "player01", "pass5678");
        waitForToast("登陆失败: 账号已存在");
        assertFalse(login.isFinishing());
        assertFalse(UserInfoCache.hasLogin);
    }

    @Test
    public void accountLoginChecksInputAndPasswordAndCarriesTheVipCard() {
        MainActivity main = startMain();
        register(main, "player02", "pass1234");
        waitForToast("登陆成功!");
        startedBy(main, IdentificationDialog.class);
        bridge().logout();

        LoginDialog login = openLoginScreen(main);
        // The account field is pre-filled with the last account that logged in.
        assertEquals("player02", ((TextView) view(login, "gamble_login_account_username")).getText().toString());
        type(login, "gamble_login_account_username", "");
        click(login, "gamble_login_account_login");
        waitForToast("用户名不能为空!");
        // Checked in this order: empty name, a name starting with _, a password outside 6-20
        // letters or digits ("pass!" is 5 characters and contains !), then a wrong password
        // rejected by the backend.
        type(login, "gamble_login_account_username", "_player02");
        click(login, "gamble_login_account_login");
        waitForToast("用户名不能以_开头!");
        type(login, "gamble_login_account_username", "player02");
        type(login, "gamble_login_account_password", "pass!");
        click(login, "gamble_login_account_login");
        waitForToast("密码需为6-20位字母或数字!");
        type(login, "gamble_login_account_password", "wrong123");
        click(login, "gamble_login_account_login");
        waitForToast("登陆失败: 账号或密码错误");
        assertFalse(login.isFinishing());

        // Marked before logging in, so the VIP check made during login sees the card.
        BackendStandIn.markVip("player02", "2027-01-31");
        type(login, "gamble_login_account_password", "pass1234");
        click(login, "gamble_login_account_login");
        waitUntil(login::isFinishing);
        assertTrue(UserInfoCache.hasLogin);
        assertEquals("player02", UserInfoCache.userName);
        waitForToast("登陆成功!");
        assertTrue(UserInfoCache.isVip);
        assertEquals("2027-01-31", UserInfoCache.vipDeadline);
        // The box page reloaded after login carries the VIP state encrypted in data, decoded with
        // protocol_id. Values come back as strings, so IsVip is "true", not a boolean.
        Uri url = Uri.parse(shadowOf(MainActivity.mWebView).getLastLoadedUrl());
        Map<String, Object> state = GSONUtil.convertToMap(
                CipherUtils.decode(url.getQueryParameter("data"), url.getQueryParameter("protocol_id")).trim());
        assertEquals("true", state.get("IsVip"));
        assertEquals("2027-01-31", state.get("VipDeadline"));
    }

    @Test
    public void phoneCodeLogin() {
        MainActivity main = startMain();
        LoginDialog login = openLoginScreen(main);
        click(login, "gamble_login_account_phone_login_page");
        type(login, "gamble_login_phone_number", "12345");
        click(login, "gamble_login_phone_get_code");
        waitForToast("手机号格式错误");

        type(login, "gamble_login_phone_number", "13800000001");
        click(login, "gamble_login_phone_get_code");
        waitForToast("验证码已发送,请注意查收!");
        TextView getCode = view(login, "gamble_login_phone_get_code");
        // A sent code starts a 60-second countdown that shows on the button and disables it.
        assertEquals("等待60s", getCode.getText().toString());
        assertFalse(getCode.isClickable());

        // Picks a code that must differ from the one sent: if the sent code is 000000 it types
        // 111111, otherwise 000000.
        type(login, "gamble_login_phone_code", "000000".equals(BackendStandIn.lastCode("13800000001")) ? "111111" : "000000");
        click(login, "gamble_login_phone_game_login");
        waitForToast("登陆失败: 验证码错误");

        // Advancing the looper by 61 s of simulated time runs the countdown past zero, restoring
        // the label and clickability.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("获取验证码", getCode.getText().toString());
        assertTrue(getCode.isClickable());
        type(login, "gamble_login_phone_code", BackendStandIn.lastCode("13800000001"));
        click(login, "gamble_login_phone_game_login");
        waitUntil(login::isFinishing);
        assertEquals("13800000001", UserInfoCache.userPhone);
        waitForToast("登陆成功!");
    }

    @Test
    public void oneKeyLoginWithCarrierTokenLogsInByPhoneEvenWhenTheVipCheckFails() {
        MainActivity main = startMain();
        // Supplies the number the carrier login returns. failNext makes the next vipcard/is_state
        // request fail, and login must still succeed with that phone.
        PhoneNumberAuthHelper.handCarrierNumber("13900000002");
        BackendStandIn.failNext("vipcard/is_state");
        bridge().login();
        // The login call opens the login screen, which completes the one-key login by itself
        // without any input.
        LoginDialog login = startedBy(main, LoginDialog.class);
        waitUntil(login::isFinishing);
        assertTrue(UserInfoCache.hasLogin);
        assertEquals("13900000002", UserInfoCache.userPhone);
        waitForToast("登陆成功!");
        startedBy(main, IdentificationDialog.class);
    }

    @Test
    public void backOnTheLoginScreenCancels() {
        MainActivity main = startMain();
        LoginDialog login = openLoginScreen(main);
        // Back closes the login screen and reports the cancellation as a failed login.
        login.onBackPressed();
        assertTrue(login.isFinishing());
        waitForToast("登陆失败: 取消登陆");
    }
}
