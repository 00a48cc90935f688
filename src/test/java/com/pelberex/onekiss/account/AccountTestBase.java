/*
 * Extends AppTestBase for the account screens. Before each test it keeps the application context
 * in app and gives the telephony shadow the demo user's SIM serial and line number. It also offers
 * short helpers for typing, the next started intent, the latest toast and the latest dialog.
 */
package com.pelberex.onekiss.account;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.pelberex.onekiss.AppTestBase;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendState;

/** The account screens' tests: a phone with the demo user's SIM, and small view helpers. */
public abstract class AccountTestBase extends AppTestBase {

	protected Context app;

	@Before
	public void demoSim() throws Exception {
		app = RuntimeEnvironment.getApplication();
		sim(BackendState.DEMO_ICCID, "+86" + BackendState.DEMO_PHONE);
	}

	/**
	 * A later call replaces both values; LoginActivityTest passes empty strings to get its no-SIM
	 * message.
	 */
	protected void sim(String iccid, String line1) {
		TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSimSerialNumber(iccid);
		shadowOf(tm).setLine1Number(line1);
	}


	protected static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	/**
	 * Robolectric removes the intent it returns from the queue, so each call yields the next start
	 * or null.
	 */
	protected static Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	protected static String dialogText(int id) {
		return ((TextView) dialog().findViewById(id)).getText().toString();
	}
}
