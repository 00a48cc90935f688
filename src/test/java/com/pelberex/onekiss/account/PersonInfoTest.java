package com.pelberex.onekiss.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;

import com.pelberex.onekiss.R;
import com.pelberex.onekiss.activity.AuthCenterActivity;
import com.pelberex.onekiss.activity.LoginActivity;
import com.pelberex.onekiss.activity.PersonInfoActivity;
import com.pelberex.onekiss.util.SharePreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

import backend.BackendServer;
import backend.BackendState;

/** Profile, sign out and real-name authentication. */
public class PersonInfoTest extends AccountTestBase {

	private PersonInfoActivity open() throws Exception {
		final PersonInfoActivity a = Robolectric.buildActivity(PersonInfoActivity.class).setup().get();
		waitFor(() -> BackendServer.requests("user_info").size() > 0 && !text(a, R.id.tv_phoneString).isEmpty());
		return a;
	}

	private static int authIcon(Activity a) {
		return shadowOf(((ImageView) a.findViewById(R.id.iv_auth)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void showsTheProfile() throws Exception {
		signIn(BackendState.OTHER_PHONE);
		PersonInfoActivity a = open();
		assertEquals("王小明", text(a, R.id.tv_name1));
		assertEquals(BackendState.OTHER_PHONE, text(a, R.id.tv_phoneString));
		assertEquals("身份证", text(a, R.id.tv_idCardType));
		assertEquals("510104**********1234", text(a, R.id.tv_idCard));
		assertEquals(R.drawable.auth_audited, authIcon(a));
		assertFalse(a.findViewById(R.id.layout_auth).isEnabled());
	}

	@Test
	public void signingOutOpensLogin() throws Exception {
		signIn(BackendState.DEMO_PHONE);
		final PersonInfoActivity a = open();
		click(a, R.id.btn_SignOut);
		final Intent[] login = new Intent[1];
		waitFor(() -> (login[0] = next(a)) != null);
		assertEquals(LoginActivity.class.getName(), login[0].getComponent().getClassName());
		assertEquals("退出成功", toast());
		assertNull(BackendState.user(BackendState.DEMO_PHONE).token);
		assertEquals("", SharePreferenceManager.instance().getToken(app));
	}

	@Test
	public void anExpiredTokenAsksForLogin() throws Exception {
		signIn(BackendState.DEMO_PHONE);
		BackendState.user(BackendState.DEMO_PHONE).token = "EXPIRED";
		final PersonInfoActivity a = Robolectric.buildActivity(PersonInfoActivity.class).setup().get();
		final ShadowActivity.IntentForResult[] login = new ShadowActivity.IntentForResult[1];
		waitFor(() -> (login[0] = shadowOf(a).getNextStartedActivityForResult()) != null);
		assertEquals(LoginActivity.class.getName(), login[0].intent.getComponent().getClassName());
		assertEquals("", SharePreferenceManager.instance().getToken(app));
		shadowOf(a).receiveResult(login[0].intent, Activity.RESULT_CANCELED, null);
		assertTrue(a.isFinishing());
	}

	/** Answers the picker the app started (gallery or camera), then the crop, with a picture file. */
	private void pick(AuthCenterActivity auth, int side, int source) throws Exception {
		click(auth, side);
		dialog().findViewById(source).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(auth).getNextStartedActivityForResult();
		Intent picked = null;
		if (pick.requestCode == 5002) {
			File src = new File(app.getCacheDir(), "gallery.jpg");
			write(src);
			picked = new Intent().setData(Uri.fromFile(src));
		} else {
			write(new File(((Uri) pick.intent.getParcelableExtra("output")).getPath()));
		}
		shadowOf(auth).receiveResult(pick.intent, Activity.RESULT_OK, picked);
		ShadowActivity.IntentForResult crop = shadowOf(auth).getNextStartedActivityForResult();
		assertEquals(5003, crop.requestCode);
		write(new File(((Uri) crop.intent.getParcelableExtra("output")).getPath()));
		shadowOf(auth).receiveResult(crop.intent, Activity.RESULT_OK, null);
	}

	private static void write(File f) throws Exception {
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		out.write(new byte[] { (byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9 });
		out.close();
	}

	@Test
	public void authenticationShowsAuditing() throws Exception {
		signIn(BackendState.DEMO_PHONE);
		PersonInfoActivity info = open();
		assertEquals(R.drawable.auth_unaudit, authIcon(info));
		click(info, R.id.layout_auth);
		ShadowActivity.IntentForResult open = shadowOf(info).getNextStartedActivityForResult();
		assertEquals(AuthCenterActivity.class.getName(), open.intent.getComponent().getClassName());
		final AuthCenterActivity auth = Robolectric.buildActivity(AuthCenterActivity.class, open.intent).setup().get();
		type(auth, R.id.etName, "张三");
		type(auth, R.id.etIdCard, "110105194912310021");
		click(auth, R.id.btn_submit);
		assertEquals("身份证正面照片不能为空", toast());
		pick(auth, R.id.ivCardPositive, R.id.btnLocalImage);
		pick(auth, R.id.ivCardReverse, R.id.btnCameraImage);
		click(auth, R.id.btn_submit);
		assertEquals("请输入正确的证件号", toast());
		type(auth, R.id.etIdCard, "11010519491231002X");
		click(auth, R.id.btn_submit);
		waitFor(() -> auth.isFinishing());
		BackendState.User u = BackendState.user(BackendState.DEMO_PHONE);
		assertEquals(2, u.authType);
		assertEquals("张三", u.userName);
		assertEquals(7, BackendState.files.get("pic/" + u.userId + "_back.jpg").length);

		shadowOf(info).receiveResult(open.intent, Activity.RESULT_OK, shadowOf(auth).getResultIntent());
		assertEquals(R.drawable.auth_auditing, authIcon(info));
		assertEquals("张三", text(info, R.id.tv_name1));
		assertFalse(info.findViewById(R.id.layout_auth).isEnabled());
	}
}
