/*
 * Tests LoginActivity: its form checks, its login request, what it stores on success and where it
 * goes afterwards. open starts the screen as the app start does. openToComeBack starts it with
 * is_skip true, as the screens that need a login do. login types a password, presses the button
 * and idles the looper until a new login request is recorded and the screen is either finishing or
 * has shown a toast.
 */
package com.pelberex.onekiss.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.pelberex.onekiss.R;
import com.pelberex.onekiss.activity.LoginActivity;
import com.pelberex.onekiss.activity.MainActivity;
import com.pelberex.onekiss.util.SharePreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import backend.BackendServer;
import backend.BackendState;

public class LoginActivityTest extends AccountTestBase {

	private LoginActivity open() {
		return Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	/** As the screens that need a login open it, to come back to themselves. */
	private LoginActivity openToComeBack() {
		Intent intent = new Intent(app, LoginActivity.class).putExtra("is_skip", true);
		return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
	}

	private void login(final LoginActivity a, String pwd) throws Exception {
		// The count taken before the click lets login be called twice in one test, as
		// aNewSimNeedsTheSmsCode does; waiting only for some login request would return at once
		// the second time.
		final int sent = BackendServer.requests("login").size();
		type(a, R.id.et_verify, pwd);
		click(a, R.id.btn_login);
		waitFor(() -> BackendServer.requests("login").size() > sent && (a.isFinishing() || toast() != null));
	}

	@Test
	public void signsInWithThePhoneOfTheSim() throws Exception {
		LoginActivity a = openToComeBack();
		// The phone field is filled from the SIM's line number without its +86 prefix.
		assertEquals(BackendState.DEMO_PHONE, text(a, R.id.et_phone));
		login(a, BackendState.DEMO_PASSWORD);
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// With is_skip the screen returns RESULT_OK to its caller and starts nothing.
		assertNull(next(a));
		// The password is sent as its MD5 hash.
		assertEquals(BackendState.md5(BackendState.DEMO_PASSWORD), BackendServer.requests("login").get(0).param("password"));
		BackendState.User u = BackendState.user(BackendState.DEMO_PHONE);
		assertEquals(u.token, SharePreferenceManager.instance().getToken(app));
		assertEquals(u.userId, SharePreferenceManager.instance().getUserId(app));
		assertEquals(BackendState.DEMO_PHONE, SharePreferenceManager.instance().getAccount(app));
		// The SIM serial is saved too; AppStartTest compares the stored serial with the phone's on
		// the next start.
		assertEquals(BackendState.DEMO_ICCID, SharePreferenceManager.instance().getSIMNo(app));
	}

	@Test
	public void aLoginFromTheStartOpensTheHomeScreen() throws Exception {
		LoginActivity a = open();
		login(a, BackendState.DEMO_PASSWORD);
		assertTrue(a.isFinishing());
		// Without is_skip, a successful login opens MainActivity.
		assertEquals(MainActivity.class.getName(), next(a).getComponent().getClassName());
	}

	@Test
	public void checksTheFormBeforeSending() throws Exception {
		LoginActivity a = open();
		// The password is never typed here, so each message shows which check runs first: no SIM
		// comes first, then an empty phone, then a phone that differs from the SIM's line, and
		// only then an empty password.
		click(a, R.id.btn_login);
		assertEquals("请输入密码", toast());
		type(a, R.id.et_phone, BackendState.OTHER_PHONE);
		click(a, R.id.btn_login);
		assertEquals("输入手机号码与本机号码不一致", toast());
		type(a, R.id.et_phone, "");
		click(a, R.id.btn_login);
		assertEquals("请输入手机号", toast());
		sim("", "");
		click(a, R.id.btn_login);
		assertEquals("未检测到SIM卡", toast());
		// None of these presses reached the backend.
		assertTrue(BackendServer.requests("login").isEmpty());
	}

	@Test
	public void wrongPasswordShowsTheServersMessage() throws Exception {
		LoginActivity a = open();
		login(a, "999999");
		assertEquals("账号或密码错误", toast());
		assertFalse(a.isFinishing());
		// A failed login stores no token, so the preference reads as the empty string.
		assertEquals("", SharePreferenceManager.instance().getToken(app));
	}

	@Test
	public void aNewSimNeedsTheSmsCode() throws Exception {
		// The serial differs from the one the demo user signed in with, so the right password
		// alone does not finish the login and the SMS code row appears.
		sim("89860099999999999999", "+86" + BackendState.DEMO_PHONE);
		final LoginActivity a = open();
		login(a, BackendState.DEMO_PASSWORD);
		assertFalse(a.isFinishing());
		assertEquals(View.VISIBLE, a.findViewById(R.id.layoutCerificationCode).getVisibility());

		click(a, R.id.getCodeBtn);
		// Asking for a code makes the backend record one, and the button turns into a countdown
		// ending in 秒后重发 that cannot be clicked meanwhile.
		waitFor(() -> BackendState.lastSmsCode(BackendState.DEMO_PHONE) != null);
		waitFor(() -> text(a, R.id.getCodeBtn).endsWith("秒后重发"));
		assertFalse(a.findViewById(R.id.getCodeBtn).isClickable());
		click(a, R.id.btn_login);
		assertEquals("请输入短信验证码", toast());

		// Sending the recorded code finishes the login, and both the backend and the preferences
		// take the new serial.
		type(a, R.id.cerificationCodeEt, BackendState.lastSmsCode(BackendState.DEMO_PHONE));
		login(a, BackendState.DEMO_PASSWORD);
		assertTrue(a.isFinishing());
		assertEquals("89860099999999999999", BackendState.user(BackendState.DEMO_PHONE).simCardSeq);
		assertEquals("89860099999999999999", SharePreferenceManager.instance().getSIMNo(app));
	}
}
