package com.pelberex.onekiss;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.simalliance.openmobileapi.SimulatedCard;

import com.pelberex.onekiss.simCardtools.SIMCardUtil;
import com.pelberex.onekiss.util.PhoneHelper;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import backend.BackendServer;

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
