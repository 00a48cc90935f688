/*
 * Tests PersonInfoActivity and the AuthCenterActivity it opens: the profile built from the
 * user_info reply, signing out, the login prompt on a rejected token, and a real-name submission
 * with two ID pictures. An ImageDecoder shadow is installed through @Config so that the chosen
 * picture files can be decoded. open waits for the user_info request and a filled phone field.
 * pick answers the gallery request and then the crop request for one card side, writing a 4x4 PNG
 * each time and remembering the last file so the upload can be compared byte for byte.
 */
package com.pelberex.onekiss.account;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.widget.ImageView;

import com.common.uitl.ImageUtils;
import com.pelberex.onekiss.R;
import com.pelberex.onekiss.activity.AuthCenterActivity;
import com.pelberex.onekiss.activity.LoginActivity;
import com.pelberex.onekiss.activity.PersonInfoActivity;
import com.pelberex.onekiss.util.SharePreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowImageDecoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import backend.BackendServer;
import backend.BackendState;

/** Profile, sign out and real-name authentication. */
@Config(shadows = PersonInfoTest.FileImageDecoder.class)
public class PersonInfoTest extends AccountTestBase {

	/** Robolectric's ImageDecoder lacks the file-descriptor source of SDK 35 that ImageView.setImageURI uses. */
	@Implements(ImageDecoder.class)
	public static class FileImageDecoder extends ShadowImageDecoder {
		@Implementation
		protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source src)
				throws IOException {
			// Reads the whole descriptor into memory one byte at a time, then decodes those bytes
			// with the shadow's byte-array decoder, from offset 0 for the full size.
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			FileInputStream in = new FileInputStream(fd);
			for (int b; (b = in.read()) != -1;) {
				bytes.write(b);
			}
			return ImageDecoder_nCreateByteArray(bytes.toByteArray(), 0, bytes.size(), src);
		}
	}

	private PersonInfoActivity open() throws Exception {
		final PersonInfoActivity a = Robolectric.buildActivity(PersonInfoActivity.class).setup().get();
		// Both conditions are needed, because a recorded request does not yet mean its reply has
		// been shown.
		waitFor(() -> BackendServer.requests("user_info").size() > 0 && !text(a, R.id.tv_phoneString).isEmpty());
		return a;
	}

	private static int authIcon(Activity a) {
		// Returns the drawable resource the auth icon was made from, which the tests compare with
		// auth_audited, auth_unaudit or auth_auditing.
		return shadowOf(((ImageView) a.findViewById(R.id.iv_auth)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void showsTheProfile() throws Exception {
		signIn(BackendState.OTHER_PHONE);
		PersonInfoActivity a = open();
		assertEquals("王小明", text(a, R.id.tv_name1));
		assertEquals(BackendState.OTHER_PHONE, text(a, R.id.tv_phoneString));
		assertEquals("身份证", text(a, R.id.tv_idCardType));
		// The card number is shown with its middle digits masked.
		assertEquals("510104**********1234", text(a, R.id.tv_idCard));
		assertEquals(R.drawable.auth_audited, authIcon(a));
		// For an audited user the authentication row is disabled.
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
		// Signing out clears the token at the backend as well as in the preferences.
		assertNull(BackendState.user(BackendState.DEMO_PHONE).token);
		assertEquals("", SharePreferenceManager.instance().getToken(app));
	}

	@Test
	public void anExpiredTokenAsksForLogin() throws Exception {
		signIn(BackendState.DEMO_PHONE);
		// The backend's token no longer matches the stored one. The screen then clears its token
		// and asks for login for a result, and a cancelled login finishes it.
		BackendState.user(BackendState.DEMO_PHONE).token = "EXPIRED";
		final PersonInfoActivity a = Robolectric.buildActivity(PersonInfoActivity.class).setup().get();
		final ShadowActivity.IntentForResult[] login = new ShadowActivity.IntentForResult[1];
		waitFor(() -> (login[0] = shadowOf(a).getNextStartedActivityForResult()) != null);
		assertEquals(LoginActivity.class.getName(), login[0].intent.getComponent().getClassName());
		assertEquals("", SharePreferenceManager.instance().getToken(app));
		shadowOf(a).receiveResult(login[0].intent, Activity.RESULT_CANCELED, null);
		assertTrue(a.isFinishing());
	}

	/** Answers the gallery the app opened, then the crop, with a picture file. */
	private void pick(AuthCenterActivity auth, int side) throws Exception {
		click(auth, side);
		// The local-image button starts the gallery request. Its reply is a file Uri, after which
		// the screen asks for a crop with an output Uri, and the test writes the cropped file
		// there itself before it reports success.
		dialog().findViewById(R.id.btnLocalImage).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(auth).getNextStartedActivityForResult();
		assertEquals(ImageUtils.GET_IMAGE_FROM_PHONE, pick.requestCode);
		File src = new File(app.getCacheDir(), "gallery.png");
		write(src);
		shadowOf(auth).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(src)));
		ShadowActivity.IntentForResult crop = shadowOf(auth).getNextStartedActivityForResult();
		assertEquals(ImageUtils.CROP_IMAGE, crop.requestCode);
		write(new File(((Uri) crop.intent.getParcelableExtra("output")).getPath()));
		shadowOf(auth).receiveResult(crop.intent, Activity.RESULT_OK, null);
	}

	/**
	 * Set by write, so after both picks it is the cropped file of the reverse side.
	 */
	private File lastPicture;

	private void write(File f) throws Exception {
		lastPicture = f;
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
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
		// The pictures are checked before the number: with no front picture the missing-picture
		// message comes first, even though this number is refused later.
		click(auth, R.id.btn_submit);
		assertEquals("身份证正面照片不能为空", toast());
		pick(auth, R.id.ivCardPositive);
		pick(auth, R.id.ivCardReverse);
		// With both pictures in place, the number ending in 1 is refused and the same number
		// ending in X is accepted.
		click(auth, R.id.btn_submit);
		assertEquals("请输入正确的证件号", toast());
		type(auth, R.id.etIdCard, "11010519491231002X");
		click(auth, R.id.btn_submit);
		waitFor(() -> auth.isFinishing());
		BackendState.User u = BackendState.user(BackendState.DEMO_PHONE);
		// The backend records authType 2 and the name, and the back picture stored under
		// pic/<userId>_back.jpg equals the last cropped file byte for byte.
		assertEquals(2, u.authType);
		assertEquals("张三", u.userName);
		assertArrayEquals(Files.readAllBytes(lastPicture.toPath()), BackendState.files.get("pic/" + u.userId + "_back.jpg"));

		// The auth screen's own result intent is passed back to the info screen, which then shows
		// the auditing icon and the new name and disables the row.
		shadowOf(info).receiveResult(open.intent, Activity.RESULT_OK, shadowOf(auth).getResultIntent());
		assertEquals(R.drawable.auth_auditing, authIcon(info));
		assertEquals("张三", text(info, R.id.tv_name1));
		assertFalse(info.findViewById(R.id.layout_auth).isEnabled());
	}
}
