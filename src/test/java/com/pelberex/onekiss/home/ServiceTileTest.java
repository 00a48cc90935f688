package com.pelberex.onekiss.home;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.LinearLayout;

import com.pelberex.onekiss.AppTestBase;
import com.pelberex.onekiss.R;
import com.pelberex.onekiss.activity.LoginActivity;
import com.pelberex.onekiss.activity.MainActivity;
import com.pelberex.onekiss.service.download.CustomRecommendServiceView;
import com.pelberex.onekiss.service.download.CustomRecommendServiceView.CurrentState;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import backend.BackendState;

/** A recommended service tile on the home screen: download, install, open, uninstall, drop the download. */
public class ServiceTileTest extends AppTestBase {

	/**
	 * Built on the first tile() call and reused for the rest of the test, so every tile and every
	 * captured intent comes from the same activity.
	 */
	private MainActivity main;

	/** The home screen's tile of the i-th recommended service of 成都 (1 metro e-ticket, 2 virtual card, 7 parking, off). */
	private CustomRecommendServiceView tile(int i) throws Exception {
		if (main == null) {
			main = Robolectric.buildActivity(MainActivity.class).setup().get();
		}
		final LinearLayout tiles = (LinearLayout) main.findViewById(R.id.ll_recommendCard);
		// The tiles arrive asynchronously, so the wait for exactly three keeps getChildAt(i) from
		// running before the row is filled.
		waitFor(() -> tiles.getChildCount() == 3);
		return (CustomRecommendServiceView) tiles.getChildAt(i);
	}

	private static void install(String pkg) {
		PackageInfo p = new PackageInfo();
		p.packageName = pkg;
		p.applicationInfo = new ApplicationInfo();
		p.applicationInfo.packageName = pkg;
		// Registering the PackageInfo with its ApplicationInfo makes the package count as
		// installed for the package-manager lookups made during this test.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(p);
	}

	@Test
	public void aTileDownloadsTheAppHandsItToTheInstallerThenOpensIt() throws Exception {
		byte[] apk = new byte[50000];
		Arrays.fill(apk, (byte) 7);
		BackendState.files.put("apk/com.pelberex.metro.apk", apk);
		BackendState.User u = Home.login();
		CustomRecommendServiceView metro = tile(0);
		metro.findViewById(R.id.ivServicePic).performClick();
		// The state has already changed when the click returns, before any download work has
		// finished.
		assertEquals(CurrentState.Downloading, metro.currentState);
		// The installer intent is only started once the download completes, so the test polls for
		// it instead of reading it at once.
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent installer = Home.next(main);
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		// the installer reads the APK through the URI that the intent grants it
		assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		assertArrayEquals(apk, RuntimeEnvironment.getApplication().getContentResolver().openInputStream(installer.getData()).readAllBytes());
		assertEquals(CurrentState.Installing, metro.currentState);

		// Once the package is installed, the same tile's tap opens the app instead of downloading
		// again.
		install("com.pelberex.metro");
		metro.findViewById(R.id.ivServicePic).performClick();
		Intent open = Home.next(main);
		assertEquals("com.pelberex.metro.MainActivity", open.getComponent().getClassName());
		assertEquals(u.token, open.getStringExtra("TOKEN"));
		assertEquals(u.userId, open.getStringExtra("USERID"));
		assertEquals("1", open.getStringExtra("SERVICCE_TYPE"));
		assertTrue(open.getBooleanExtra("isPlat", false));
		assertEquals(CurrentState.Installed, metro.currentState);
	}

	@Test
	public void anInstalledAppOpensOnlyForALoggedInUserAndAnEnabledService() throws Exception {
		// Both apps are installed, so the only things that can block the taps below are the
		// missing login for the first tile and the switched-off service for the third.
		install("com.pelberex.metro");
		install("com.pelberex.park");
		tile(0).findViewById(R.id.ivServicePic).performClick();
		Intent login = Home.next(main);
		assertEquals(LoginActivity.class.getName(), Home.target(login));
		assertTrue(login.getBooleanExtra("is_skip", false));

		tile(2).findViewById(R.id.ivServicePic).performClick();
		assertEquals("停车服务系统维护中，暂停使用", ShadowToast.getTextOfLatestToast());
		assertNull(Home.next(main));
	}

	@Test
	public void aLongPressUninstallsTheAppOrDropsTheDownloadWithoutStartingIt() throws Exception {
		// With the virtual-card app installed, a long press asks the system to remove that package
		// and starts nothing else.
		install("com.pelberex.vcard");
		Home.longPress(tile(1).findViewById(R.id.ivServicePic));
		Intent uninstall = Home.next(main);
		assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
		assertEquals("package:com.pelberex.vcard", uninstall.getDataString());
		assertNull(Home.next(main));

		// The metro app is not installed here, so its long press offers to delete the downloaded
		// file, and the tile stays UnInstalled.
		CustomRecommendServiceView metro = tile(0);
		Home.longPress(metro.findViewById(R.id.ivServicePic));
		assertEquals("删除此服务的本地缓存文件？", Home.dialogText());
		assertEquals(CurrentState.UnInstalled, metro.currentState);
		Home.confirm();
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
	}
}
