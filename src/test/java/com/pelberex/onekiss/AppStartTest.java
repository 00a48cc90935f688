/*
 * Drives WelcomeActivity from a cold start under Robolectric in three setups and checks which
 * screen it opens next. The start helper sets the first-run flag, builds and resumes the welcome
 * screen, and pumps the main looper until another activity has been started. On the way it
 * requires exactly one check_version request and a finishing welcome screen. Each test then
 * compares the class name in that next intent.
 */
package com.pelberex.onekiss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.pelberex.onekiss.activity.GuideActivity;
import com.pelberex.onekiss.activity.LoginActivity;
import com.pelberex.onekiss.activity.MainActivity;
import com.pelberex.onekiss.activity.WelcomeActivity;
import com.pelberex.onekiss.util.SharePreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import backend.BackendServer;

/** The start: ApplicationController is created, WelcomeActivity checks the version and routes to the guide on a first start, else by the stored SIM. */
public class AppStartTest extends AppTestBase {

	private Intent start(boolean firstIn) throws Exception {
		firstStart(firstIn);
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		final ShadowActivity shadow = shadowOf(welcome);
		final Intent[] next = new Intent[1];
		// Polled rather than read once, because the next activity may start only after later
		// looper work, such as a backend reply, has run; the one-slot array carries the intent out
		// of the lambda.
		waitFor(() -> (next[0] = shadow.getNextStartedActivity()) != null);
		assertEquals(1, BackendServer.requests("check_version").size());
		assertTrue(welcome.isFinishing());
		return next[0];
	}

	@Test
	public void aFirstStartOpensTheGuide() throws Exception {
		assertEquals(GuideActivity.class.getName(), start(true).getComponent().getClassName());
	}

	@Test
	public void opensMainWhenTheStoredSimIsThisOne() throws Exception {
		// Requires the application object to exist before the welcome screen is built.
		assertTrue(ApplicationController.getInstance() != null);
		assertEquals(MainActivity.class.getName(), start(false).getComponent().getClassName());
	}

	@Test
	public void opensLoginWhenTheSimChanged() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// The phone now reports one serial while the preferences hold another, so the stored SIM
		// no longer matches this phone.
		shadowOf(tm).setSimSerialNumber("89860099999999999999");
		SharePreferenceManager.instance().saveSIMNo(context, "89860012345678901234");
		assertEquals(LoginActivity.class.getName(), start(false).getComponent().getClassName());
	}
}
