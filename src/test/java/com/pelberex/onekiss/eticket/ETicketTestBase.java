/*
 * Signs the demo user in before each test. It also gives the simulated card default replies for
 * reading its number and balance and for loading. Subclasses override single replies, drive
 * screens through start, click and the wait helpers, and check the backend through requests, last
 * and ticketCount.
 */
package com.pelberex.onekiss.eticket;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;

import com.pelberex.onekiss.AppTestBase;
import com.pelberex.onekiss.ApplicationController;
import com.pelberex.onekiss.simCardtools.SIMCardUtil;
import com.pelberex.onekiss.util.SharePreferenceManager;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.simalliance.openmobileapi.SimulatedCard;

import java.util.List;

import backend.BackendServer;
import backend.BackendState;

/** The demo user signed in on a China Mobile SIM whose e-ticket applet answers as each test sets. */
public abstract class ETicketTestBase extends AppTestBase {

	/**
	 * The applet AID that the buy and service screens are given.
	 */
	static final String AID = "A0000003334344474A445A50";
	/**
	 * The card number returned by signIn's 00B0950C08 reply, against which requests are checked.
	 */
	static final String CARD_NO = "5101000000001234";
	/** INITIALIZE FOR LOAD data: balance 500 fen, serial 0002, key 01, alg 00, random, MAC1. */
	static final String INIT_LOAD = "000001F4" + "0002" + "01" + "00" + "1A2B3C4D" + "5E6F7A8B";

	Context ctx;
	BackendState.User user;

	@Before
	public void signIn() {
		// Robolectric's application, created anew for each test.
		ctx = RuntimeEnvironment.getApplication();
		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSubscriberId("460001234567890");
		shadowOf(tm).setSimSerialNumber(BackendState.DEMO_ICCID);
		ApplicationController.operator = "0000";
		// The backend's demo user, signed in on the device with token TK1.
		user = BackendState.user(BackendState.DEMO_PHONE);
		user.token = "TK1";
		signInAs(user);
		// Clears the card before this test's replies are set.
		SimulatedCard.clear();
		// Default replies for the card number, a 500-fen balance, load initialisation and credit
		// for load, each ending in 9000. A test overrides one by setting the same prefix again.
		SimulatedCard.setReply("00B0950C08", CARD_NO + "9000");
		SimulatedCard.setReply("805C000204", "000001F49000");
		SimulatedCard.setReply("805000020B01", INIT_LOAD + "9000");
		SimulatedCard.setReply("805200000B", "0A0B0C0D9000");
		// Creates the card helper, then runs the main looper's pending tasks before the test
		// starts.
		SIMCardUtil.getInstance();
		shadowOf(Looper.getMainLooper()).idle();
	}

	void signInAs(BackendState.User u) {
		// Writes the user's id, account and token to the preferences the app reads for the
		// signed-in user.
		SharePreferenceManager.instance().saveUserId(ctx, u.userId);
		SharePreferenceManager.instance().saveAccount(ctx, u.accId);
		SharePreferenceManager.instance().saveToken(ctx, u.token);
	}

	static int ticketCount(BackendState.User u, int serviceEticketId) {
		// Returns the count of the first ticket with this id, or 0 when the user holds none.
		for (com.alibaba.fastjson.JSONObject t : u.tickets) {
			if (t.getIntValue("SERVICE_ETICKET_ID") == serviceEticketId) {
				return t.getIntValue("ETICKET_NUM");
			}
		}
		return 0;
	}

	static void waitForRequest(String path, int count) throws Exception {
		// Needs at least count requests, so earlier requests in the same test also count.
		waitFor(() -> BackendServer.requests(path).size() >= count);
	}

	static BackendServer.Request last(String path) {
		List<BackendServer.Request> list = BackendServer.requests(path);
		// Needs at least one request on this path; with none, get(-1) throws.
		return list.get(list.size() - 1);
	}

	/** Waits for a showing dialog with a view of this id (a button of MyDialog's layouts), then returns it. */
	static Dialog waitForDialog(int id) throws Exception {
		// Only the latest dialog is checked, so a newer dialog without this view keeps the wait
		// going.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(id) != null);
		return ShadowDialog.getLatestDialog();
	}

	static void click(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
	}

	/** The next screen this one started, once it has. */
	static Intent waitForStarted(Activity activity) throws Exception {
		final Intent[] next = new Intent[1];
		// getNextStartedActivity takes the intent off Robolectric's queue, so successive calls
		// return successive starts. The one-slot array carries the intent out of the lambda, which
		// cannot assign a local.
		waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	static <T extends Activity> T start(Class<T> cls, Intent intent) {
		// setClass changes the passed intent in place, and setup then takes the activity through
		// create, start and resume.
		return Robolectric.buildActivity(cls, intent.setClass(RuntimeEnvironment.getApplication(), cls)).setup().get();
	}

	static boolean shown(View v) {
		// Only VISIBLE counts, so INVISIBLE and GONE both return false.
		return v.getVisibility() == View.VISIBLE;
	}
}
