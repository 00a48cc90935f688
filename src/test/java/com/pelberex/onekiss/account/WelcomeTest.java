/*
 * Checks how the welcome screen routes after its start-up version check: with no network, with a
 * newer version and with a failed check. It also covers the first-run guide and the update
 * download. start() marks the run as not first and builds the screen; routed() waits for the
 * screen to start its next activity and requires that the screen is finishing. Tests change shared
 * backend state (versions, files) before building a screen, because the screen reads that state
 * while it starts.
 */
package com.pelberex.onekiss.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.pelberex.onekiss.R;
import com.pelberex.onekiss.activity.GuideActivity;
import com.pelberex.onekiss.activity.LoginActivity;
import com.pelberex.onekiss.activity.MainActivity;
import com.pelberex.onekiss.activity.PersonCenterActivity;
import com.pelberex.onekiss.activity.WelcomeActivity;
import com.pelberex.onekiss.appupdate.UpdateUtils;
import com.pelberex.onekiss.util.SharePreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import backend.BackendServer;
import backend.BackendState;

/** The start (WelcomeActivity), the first-run guide and the in-app update. */
public class WelcomeTest extends AccountTestBase {

	private WelcomeActivity start() {
		firstStart(false);
		return Robolectric.buildActivity(WelcomeActivity.class).setup().get();
	}

	private Intent routed(final WelcomeActivity a) throws Exception {
		final Intent[] next = new Intent[1];
		// The one-element array lets the lambda keep the intent it found; next(a) is polled until
		// it returns one.
		waitFor(() -> (next[0] = next(a)) != null);
		assertTrue(a.isFinishing());
		return next[0];
	}

	@Test
	public void withoutANetworkItOffersTheSettings() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm.getActiveNetworkInfo();
		// The current network info is saved first so it can be restored once the no-network
		// branches are checked.
		shadowOf(cm).setActiveNetworkInfo(null);
		firstStart(false);
		// The controller is kept so the same activity can later be driven through stop and
		// restart.
		ActivityController<WelcomeActivity> settingUp = Robolectric.buildActivity(WelcomeActivity.class).setup();
		WelcomeActivity a = settingUp.get();
		assertEquals("当前网络不可用,是否设置网络?", dialogText(R.id.msgTv));
		dialog().findViewById(R.id.confirmBtn).performClick();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, next(a).getAction());
		// A second screen, still without a network, covers the cancel branch: it routes to Main
		// without sending any version request.
		WelcomeActivity b = start();
		dialog().findViewById(R.id.cancelBtn).performClick();
		assertEquals(MainActivity.class.getName(), routed(b).getComponent().getClassName());
		assertTrue(BackendServer.requests("check_version").isEmpty());

		// back from the settings with a network, the start goes on
		shadowOf(cm).setActiveNetworkInfo(network);
		// Restarting the first screen after the network is back resumes its start, which sends
		// exactly one version check and then routes.
		settingUp.pause().stop().restart().start().resume();
		assertEquals(MainActivity.class.getName(), routed(a).getComponent().getClassName());
		assertEquals(1, BackendServer.requests("check_version").size());
	}

	@Test
	public void aNewerVersionOffersTheUpdate() throws Exception {
		BackendState.versions.get("7").put("APP_VERSION", "2.0");
		WelcomeActivity a = start();
		waitFor(() -> dialog() != null && dialog().isShowing());
		assertEquals("发现新版本 v2.0", dialogText(R.id.tv_title));
		// The dialog body is the backend's UPDATE_INFO text for the same version entry.
		assertEquals(BackendState.versions.get("7").getString("UPDATE_INFO"), dialogText(R.id.msgTv));
		dialog().findViewById(R.id.cancelBtn).performClick();
		assertEquals(MainActivity.class.getName(), routed(a).getComponent().getClassName());
	}

	@Test
	public void aFailedCheckStillRoutesByTheSim() throws Exception {
		// With no version data the check fails, yet the route still follows the saved SIM number,
		// which here leads to Login.
		BackendState.versions.clear();
		SharePreferenceManager.instance().saveSIMNo(app, "89860099999999999999");
		assertEquals(LoginActivity.class.getName(), routed(start()).getComponent().getClassName());
	}

	@Test
	public void theGuideShowsItsPagesThenRoutes() {
		SharePreferenceManager.instance().saveSIMNo(app, "89860099999999999999");
		GuideActivity g = Robolectric.buildActivity(GuideActivity.class).setup().get();
		ViewPager pager = (ViewPager) g.findViewById(R.id.mViewPager);
		// The guide has three pages; the enter button is checked on the last one, index 2.
		assertEquals(3, pager.getAdapter().getCount());
		pager.setCurrentItem(2);
		assertEquals(View.VISIBLE, g.findViewById(R.id.btn_viewPager).getVisibility());
		click(g, R.id.btn_viewPager);
		// Leaving the guide clears the first-run flag, which is stored under one name used both as
		// the preferences file and as the key.
		assertFalse(app.getSharedPreferences(WelcomeActivity.IS_FIRST_IN, Context.MODE_PRIVATE).getBoolean(WelcomeActivity.IS_FIRST_IN, true));
		assertEquals(LoginActivity.class.getName(), next(g).getComponent().getClassName());
	}

	@Test
	public void theUpdateDownloadsAndInstalls() throws Exception {
		// A short, known byte string is served as the APK so the installed file's content can be
		// compared exactly.
		byte[] apk = "PK apk of 2.0".getBytes("UTF-8");
		BackendState.files.put("apk/onekiss_v2.0.apk", apk);
		PersonCenterActivity a = Robolectric.buildActivity(PersonCenterActivity.class).setup().get();
		final StringBuilder calls = new StringBuilder();
		UpdateUtils.updateAppVersion(a, BackendState.base + "apk/onekiss_v2.0.apk", "一卡通", R.drawable.ic_launcher, "1", "2.0", "新版",
				new UpdateUtils.InstallationCallBack() {
					public void downloadUpdate() {
						calls.append("download ");
					}

					public void cancel() {
						calls.append("cancel ");
					}

					public void installation() {
						calls.append("install");
					}
				});
		// With "1" passed as the fifth argument, the update dialog hides its cancel button.
		assertEquals(View.GONE, dialog().findViewById(R.id.cancelBtn).getVisibility());
		dialog().findViewById(R.id.confirmBtn).performClick();
		waitFor(() -> calls.toString().endsWith("install"));
		// The callback must see download and then install, and never cancel.
		assertEquals("download install", calls.toString());
		Intent install = shadowOf(a.getApplication()).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The install intent must grant read access to its content URI, and the bytes read back
		// through the resolver must equal the served APK.
		assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		assertEquals(new String(apk, "UTF-8"), new String(a.getContentResolver().openInputStream(install.getData()).readAllBytes(), "UTF-8"));

		// An empty download address ends in an error toast, with no callback given.
		UpdateUtils.updateAppVersion(a, "", "一卡通", R.drawable.ic_launcher, "0", "2.0", "新版", null);
		assertEquals("程序更新地址不可用", toast());
	}
}
