/*
 * A Robolectric test in which the phone opens the SIM through the Unicom wallet app, SpAppOSAA,
 * and then shows a card record read through it. The test sets an IMSI and canned card replies,
 * then sends the service-start broadcast after WelcomeActivity is set up, and checks that
 * SIMCardUtil.app is an SpAppOSAA. It then opens MessageDetailActivity for service 1 and the AID,
 * waits for the list adapter and checks the decoded row and the first APDU sent. phoneSimAgain
 * restores SIMCardUtil after every test.
 */
package com.pelberex.onekiss.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import com.pelberex.onekiss.AppTestBase;
import com.pelberex.onekiss.ApplicationController;
import com.pelberex.onekiss.R;
import com.pelberex.onekiss.activity.MessageDetailActivity;
import com.pelberex.onekiss.activity.WelcomeActivity;
import com.pelberex.onekiss.simCardtools.SIMCardUtil;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.simalliance.openmobileapi.SimulatedCard;

import java.util.Map;

import cn.sysavex.wallet.sp.SpAppOSAA;

/** On a Unicom SIM the card commands go through the Unicom wallet app (SpAppOSAA), not the Open Mobile API. */
public class UnicomSimTest extends AppTestBase {

	static final String AID = "A0000003334344474A445A50";

	@After
	public void phoneSimAgain() {
		// The instance is destroyed and created again with the operator cleared, and the main
		// looper is idled so that work posted by that setup runs before the next test starts.
		SIMCardUtil.getInstance().destroy();
		ApplicationController.operator = "";
		SIMCardUtil.getInstance(); // the phone's own secure element, as the tests after this one find it
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theCardRecordsScreenReadsTheSimThroughTheUnicomWalletApp() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		SIMCardUtil.getInstance().close(); // a phone that has not opened the SIM before
		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSubscriberId("460011234567890");
		SimulatedCard.clear();
		SimulatedCard.setReply("00B201C417", RecordsUploadTest.record(1500, "02", "20240105093000"));
		SimulatedCard.setReply("00B202C417", "6A83");
		Robolectric.buildActivity(WelcomeActivity.class).setup();
		ctx.sendBroadcast(new Intent("com.start.mSEService"));
		// The looper is idled so that the broadcast's receivers have run before the assertion.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(SIMCardUtil.app instanceof SpAppOSAA);

		Intent intent = new Intent(ctx, MessageDetailActivity.class).putExtra("service_id", 1).putExtra("card_aid", AID);
		MessageDetailActivity screen = Robolectric.buildActivity(MessageDetailActivity.class, intent).setup().get();
		final ListView list = (ListView) screen.findViewById(R.id.mListView);
		// The adapter appears only once the records have been read, so the test polls until it
		// exists.
		waitFor(() -> list.getAdapter() != null);
		assertEquals(1, list.getAdapter().getCount());
		Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(0);
		assertEquals("充值", row.get("type"));
		// The record holds 1500 fen, which shows as 1500 / 100 = 15.00 yuan.
		assertEquals("15.00元", row.get("money"));
		// The first command is SELECT by name. 0C is the AID's length in bytes: 24 hex digits make
		// 12 bytes.
		assertEquals("00A404000C" + AID, SimulatedCard.getLog().get(0));
	}
}
