/*
 * Drives the register and forgot-password screens end to end against the test backend, then checks
 * what the backend stored and that Login ends up holding the user's token. Both success tests
 * follow one path. openFromLogin clicks a Login link, builds the screen from the captured intent,
 * asks for an SMS code and types the code the backend recorded. returnsToLoginWhichSignsIn then
 * hands that screen's result back to Login. The field started carries the intent between the two
 * helpers, so they must run in that order within one test.
 */
package com.pelberex.onekiss.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.pelberex.onekiss.R;
import com.pelberex.onekiss.activity.ForgetPwdActivity;
import com.pelberex.onekiss.activity.LoginActivity;
import com.pelberex.onekiss.activity.RegisterActivity;
import com.pelberex.onekiss.util.SharePreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import backend.BackendServer;
import backend.BackendState;

/** Register and reset a forgotten password, each opened from Login, whose result then signs in. */
public class RegisterAndResetTest extends AccountTestBase {

	/**
	 * The SIM is given this number with a +86 prefix, and the register form must show it without
	 * the prefix.
	 */
	private static final String NEW_PHONE = "13700137000";
	/**
	 * Set by openFromLogin and read by returnsToLoginWhichSignsIn, which passes it to
	 * receiveResult so the result is matched to the request Login started.
	 */
	private Intent started;

	/** Opens the screen the Login link starts, has the code sent and typed in. */
	private Activity openFromLogin(LoginActivity login, int link, Class<? extends Activity> screen, String pwd) throws Exception {
		click(login, link);
		started = next(login);
		assertEquals(screen.getName(), started.getComponent().getClassName());
		Activity a = Robolectric.buildActivity(screen, started).setup().get();
		type(a, R.id.et_pwd, pwd);
		click(a, R.id.getCodeBtn);
		final String phone = text(a, R.id.et_Phone);
		// The code arrives asynchronously, so the backend's record for this phone is read only
		// after it appears; an earlier read gives null.
		waitFor(() -> BackendState.lastSmsCode(phone) != null);
		type(a, R.id.cerificationCodeEt, BackendState.lastSmsCode(phone));
		return a;
	}

	private void returnsToLoginWhichSignsIn(final LoginActivity login, final Activity a, String phone) throws Exception {
		waitFor(() -> a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// The finished screen's result is not delivered on its own here, so it is handed to Login
		// by hand together with the intent Login started.
		shadowOf(login).receiveResult(started, Activity.RESULT_OK, shadowOf(a).getResultIntent());
		waitFor(() -> login.isFinishing());
		// Sign-in is proven by the stored token being the one the backend holds for this phone.
		assertEquals(BackendState.user(phone).token, SharePreferenceManager.instance().getToken(app));
	}

	@Test
	public void registeringSignsTheNewUserIn() throws Exception {
		sim("89860055555555555555", "+86" + NEW_PHONE);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Activity reg = openFromLogin(login, R.id.tv_register, RegisterActivity.class, "abc123");
		assertEquals(NEW_PHONE, text(reg, R.id.et_Phone));
		click(reg, R.id.registerBtn);
		returnsToLoginWhichSignsIn(login, reg, NEW_PHONE);
		BackendState.User u = BackendState.user(NEW_PHONE);
		// The backend keeps an MD5 of the password, so the plain value is hashed before comparing.
		assertEquals(BackendState.md5("abc123"), u.password);
		assertEquals("89860055555555555555", u.simCardSeq);
	}

	@Test
	public void registerChecksItsForm() throws Exception {
		RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		// A 3-character password fails the length check before the empty code is looked at; a
		// 6-character one passes, and then the empty code is reported.
		type(reg, R.id.et_pwd, "abc");
		click(reg, R.id.registerBtn);
		assertEquals("密码不能少于6位数值长度", toast());
		type(reg, R.id.et_pwd, "abc123");
		click(reg, R.id.registerBtn);
		assertEquals("验证码不能为空", toast());
		click(reg, R.id.getCodeBtn);
		waitFor(() -> "该手机号已注册".equals(toast()));
		// Neither the rejected submits nor the refused code request may reach the regist endpoint.
		assertTrue(BackendServer.requests("regist").isEmpty());
	}

	@Test
	public void theResetPasswordWorksAtTheNextLogin() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		Activity reset = openFromLogin(login, R.id.tv_forgetPSW, ForgetPwdActivity.class, "newpass1");
		click(reset, R.id.resetPwdBtn);
		returnsToLoginWhichSignsIn(login, reset, BackendState.DEMO_PHONE);
		// The first login after the reset must carry the hash of the new password, showing that
		// the reset screen's result drives the sign-in.
		assertEquals(BackendState.md5("newpass1"), BackendServer.requests("login").get(0).param("password"));
	}

	@Test
	public void aWrongCodeKeepsTheOldPassword() throws Exception {
		final ForgetPwdActivity reset = Robolectric.buildActivity(ForgetPwdActivity.class).setup().get();
		type(reset, R.id.et_pwd, "newpass1");
		// This code is not the one the backend sent, so the reset must stay open and the stored
		// password must keep its original hash.
		type(reset, R.id.cerificationCodeEt, "00000");
		click(reset, R.id.resetPwdBtn);
		waitFor(() -> "验证码错误".equals(toast()));
		assertFalse(reset.isFinishing());
		assertEquals(BackendState.md5(BackendState.DEMO_PASSWORD), BackendState.user(BackendState.DEMO_PHONE).password);
	}
}
