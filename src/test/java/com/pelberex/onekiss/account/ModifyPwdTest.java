/*
 * Tests ModifyPwdActivity as reached from the settings list: the form checks, a successful change
 * and what it clears, and the login detour when there is no token. fromSettings clicks the first
 * settings row, checks that it started ModifyPwdActivity and builds the screen from that same
 * intent, so its extras are kept. fill types the old password, the new one and the confirmation,
 * then presses the button.
 */
package com.pelberex.onekiss.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.pelberex.onekiss.R;
import com.pelberex.onekiss.activity.LoginActivity;
import com.pelberex.onekiss.activity.ModifyPwdActivity;
import com.pelberex.onekiss.activity.UserSettingActivity;
import com.pelberex.onekiss.util.SharePreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import backend.BackendServer;
import backend.BackendState;

public class ModifyPwdTest extends AccountTestBase {

	private ModifyPwdActivity fromSettings() {
		UserSettingActivity settings = Robolectric.buildActivity(UserSettingActivity.class).setup().get();
		ListView list = (ListView) settings.findViewById(R.id.mListView);
		list.performItemClick(null, 0, 0);
		Intent i = next(settings);
		assertEquals(ModifyPwdActivity.class.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(ModifyPwdActivity.class, i).setup().get();
	}

	private void fill(Activity a, String old, String pwd, String pwd2) {
		type(a, R.id.et_oldPassword, old);
		type(a, R.id.et_newPassword, pwd);
		type(a, R.id.et_newPassword2, pwd2);
		click(a, R.id.btn_Modify);
	}

	@Test
	public void changingThePasswordLogsOutToLogin() throws Exception {
		signIn(BackendState.DEMO_PHONE);
		final ModifyPwdActivity a = fromSettings();
		// On success the screen shows a toast, starts LoginActivity and finishes. The backend
		// stores the MD5 of the new password, and the local token and SIM number become empty
		// strings.
		fill(a, BackendState.DEMO_PASSWORD, "abcdef", "abcdef");
		final Intent[] login = new Intent[1];
		waitFor(() -> (login[0] = next(a)) != null);
		assertEquals(LoginActivity.class.getName(), login[0].getComponent().getClassName());
		assertEquals("修改密码成功", toast());
		assertEquals(BackendState.md5("abcdef"), BackendState.user(BackendState.DEMO_PHONE).password);
		assertEquals("", SharePreferenceManager.instance().getToken(app));
		assertEquals("", SharePreferenceManager.instance().getSIMNo(app));
		assertTrue(a.isFinishing());
	}

	@Test
	public void checksOldNewAndConfirmation() throws Exception {
		signIn(BackendState.DEMO_PHONE);
		ModifyPwdActivity a = fromSettings();
		// The checks run in order: an empty old password, an old one shorter than 6 ("12345" has
		// 5), a new one shorter than 6 ("abc"), then a confirmation that does not match. None of
		// them sends update_password.
		fill(a, "", "", "");
		assertEquals("请输入旧密码", toast());
		fill(a, "12345", "", "");
		assertEquals("旧密码长度不能小于6位数", toast());
		fill(a, "123456", "abc", "");
		assertEquals("新密码长度不能小于6位数", toast());
		fill(a, "123456", "abcdef", "abcdeg");
		assertEquals("确认密码与新密码不一致", toast());
		assertTrue(BackendServer.requests("update_password").isEmpty());
		// A well-formed form with the wrong old password reaches the backend, whose rejection
		// comes back as a toast, and the stored hash stays the same.
		fill(a, "654321", "abcdef", "abcdef");
		waitFor(() -> "原密码错误".equals(toast()));
		assertEquals(BackendState.md5(BackendState.DEMO_PASSWORD), BackendState.user(BackendState.DEMO_PHONE).password);
	}

	@Test
	public void withoutATokenLoginComesFirst() throws Exception {
		ModifyPwdActivity a = Robolectric.buildActivity(ModifyPwdActivity.class).setup().get();
		Intent login = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// Login is opened with is_skip so it returns here, and a cancelled login finishes this
		// screen.
		assertTrue(login.getBooleanExtra("is_skip", false));
		shadowOf(a).receiveResult(login, Activity.RESULT_CANCELED, null);
		assertTrue(a.isFinishing());
	}
}
