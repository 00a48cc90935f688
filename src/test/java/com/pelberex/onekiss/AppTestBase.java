package com.pelberex.onekiss;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.simalliance.openmobileapi.SimulatedCard;

import com.pelberex.onekiss.simCardtools.SIMCardUtil;
import com.pelberex.onekiss.util.PhoneHelper;

import java.lang.reflect.Field;
import java.net.URI;
import java.util.concurrent.Callable;

import backend.BackendServer;

/**
 * Runs each test against the backend stand-in on the port that the onekiss.domain setting names
 * (surefire sets it; the app reads it when ApplicationController picks its DOMAIN), freshly seeded.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected static BackendServer backend;
	private static final java.util.List<SIMCardUtil> retiredSims = new java.util.ArrayList<SIMCardUtil>();

	@Before
	public void startBackend() throws Exception {
		// PhoneHelper keeps the TelephonyManager of its first call: one per process on a phone, but
		// each test has a new application.
		Field phone = PhoneHelper.class.getDeclaredField("instance");
		phone.setAccessible(true);
		phone.set(null, null);
		// The SIM session of an earlier test belongs to its application: close it, forget the Unicom wallet
		// app and the operator, then open the phone's own secure element as the running app has it.
		// The instance is replaced below: keep the old one reachable, as its finalize() closes the session now shared.
		retiredSims.add(SIMCardUtil.getInstance());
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

	@After
	public void stopBackend() {
		backend.stop();
	}

	/** Runs the main looper until the condition holds (replies from the backend arrive on it). */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 15000;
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
