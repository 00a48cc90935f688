package com.pelberex.onekiss;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.simalliance.openmobileapi.SimulatedCard;

import com.pelberex.onekiss.activity.WelcomeActivity;
import com.pelberex.onekiss.simCardtools.SIMCardUtil;
import com.pelberex.onekiss.util.PhoneHelper;
import com.pelberex.onekiss.util.SharePreferenceManager;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;
import backend.BackendState;

/**
 * Runs each test against the backend stand-in on the port that the onekiss.domain setting names
 * (surefire sets it; the app reads it when ApplicationController picks its DOMAIN), freshly seeded.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected static BackendServer backend;

	@Before
	public void startBackend() throws Exception {
		// PhoneHelper keeps the TelephonyManager of its first call: one per process on a phone, but
		// each test has a new application.
		Field phone = PhoneHelper.class.getDeclaredField("instance");
		phone.setAccessible(true);
		phone.set(null, null);
		// The SIM session of an earlier test belongs to its application: close it, forget the Unicom wallet
		// app and the operator, then open the phone's own secure element as the running app has it.
		SIMCardUtil.getInstance().close();
		SIMCardUtil.setSpAppUtilAPP(null);
		Field open = SIMCardUtil.class.getDeclaredField("isOpne");
		open.setAccessible(true);
		open.set(null, false);
		ApplicationController.operator = "";
		SimulatedCard.clear();
		SIMCardUtil.getInstance();
		shadowOf(Looper.getMainLooper()).idle();
		if (backend != null) {
			backend.stop();
		}
		backend = new BackendServer();
		backend.start(URI.create(System.getProperty("onekiss.domain")).getPort());
	}

	/** The screens a test opened: destroyed after it, as when the process ends, so that their timers stop. */
	private final List<Activity> opened = new ArrayList<Activity>();

	@Before
	public void trackScreens() {
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity a, Bundle b) {
				opened.add(a);
			}

			public void onActivityDestroyed(Activity a) {
				opened.remove(a);
			}

			public void onActivityStarted(Activity a) {
			}

			public void onActivityResumed(Activity a) {
			}

			public void onActivityPaused(Activity a) {
			}

			public void onActivityStopped(Activity a) {
			}

			public void onActivitySaveInstanceState(Activity a, Bundle b) {
			}
		});
	}

	@After
	public void stopBackend() {
		for (Activity a : new ArrayList<Activity>(opened)) {
			try {
				ReflectionHelpers.callInstanceMethod(a, "performDestroy");
			} catch (Throwable ignored) {
				// a screen that fails to close must not hide the test's own result
			}
		}
		backend.stop();
	}

	/** Signs the user in as LoginActivity leaves it: a fresh token at the backend, the session in the app. */
	public static BackendState.User signIn(String phone) {
		BackendState.User u = BackendState.user(phone);
		u.token = BackendState.newToken();
		Context c = RuntimeEnvironment.getApplication();
		SharePreferenceManager.instance().saveToken(c, u.token);
		SharePreferenceManager.instance().saveUserId(c, u.userId);
		SharePreferenceManager.instance().saveAccount(c, u.accId);
		return u;
	}

	/** Sets the first-run flag that WelcomeActivity reads and GuideActivity clears. */
	protected static void firstStart(boolean firstIn) {
		RuntimeEnvironment.getApplication().getSharedPreferences(WelcomeActivity.IS_FIRST_IN, Context.MODE_PRIVATE).edit()
				.putBoolean(WelcomeActivity.IS_FIRST_IN, firstIn).commit();
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/** Runs the main looper until the condition holds (replies from the backend arrive on it). */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			Thread.sleep(20);
		}
	}
}
