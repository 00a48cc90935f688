/*
 * Runs the physical-card recharge against IsoDepCard, whose replies each test sets by command
 * prefix and whose log records every command the app sends. card() resets both and sets the
 * replies for reading the card number, the balance and one record. It then enables NFC, signs in
 * and opens the recharge screen for service 3 once its three offers load. order() taps a mock tag
 * and orders the first offer. pay() adds the replies needed for a load, opens the payment screen
 * and repeats pay and confirm, counting credit commands in the log to tell when each round reached
 * the card.
 */
package com.pelberex.onekiss.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelberex.onekiss.AppTestBase;
import com.pelberex.onekiss.R;
import com.pelberex.onekiss.activity.CardRecordActivity;
import com.pelberex.onekiss.activity.EPayActivity;
import com.pelberex.onekiss.activity.ServiceRCardRechargeActivity;
import com.pelberex.onekiss.util.MyDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;
import backend.BackendState;
import backend.CardApi;
import backend.PaymentService;
import backend.TicketApi;

/** The physical card over NFC: read it, show its records, order a recharge, pay and write the load onto the card. */
@Config(shadows = IsoDepCard.class)
public class RCardTest extends AppTestBase {

	/**
	 * The number the card returns; the screen, the payment intent and the submitted order must all
	 * echo it.
	 */
	static final String CARD_NO = "3100000012345678";
	/**
	 * Used only in pay(), which adds the reply for the command carrying it once payment starts.
	 */
	static final String AID = "A000000333434447524D5941";
	/** INITIALIZE FOR LOAD reply: balance 5000, serial 0001, key 01, alg 00, random 11223344, MAC1 55667788 */
	static final String INIT = "00001388" + "0001" + "01" + "00" + "11223344" + "55667788";
	/**
	 * Kept so tap() can deliver the NFC intent to the same running screen through newIntent.
	 */
	private ActivityController<ServiceRCardRechargeActivity> controller;
	private ServiceRCardRechargeActivity screen;

	@Before
	public void card() throws Exception {
		// The reply map and the log are static, so each test clears them to avoid seeing the
		// previous test's card.
		IsoDepCard.replies.clear();
		IsoDepCard.log.clear();
		IsoDepCard.replies.put("00A404000E315041592E5359532E4444463031", "9000");
		IsoDepCard.replies.put("00A40000021001", "9000");
		IsoDepCard.replies.put("00B0950C08", CARD_NO + "9000");
		// The balance reply 0x1388 = 5000 fen is what the screen shows as 50.00元.
		IsoDepCard.replies.put("805C000204", "00001388" + "9000");
		// one load of 20.00 at 2024-01-01 12:00:00
		IsoDepCard.replies.put("00B201C417", "0001000000000007D002000100000001" + "20240101120000" + "9000");
		ShadowNfcAdapter.setNfcHardwareExists(true);
		// Hardware presence, the package-manager feature and the adapter's enabled state are all
		// set, so the screen sees a usable NFC adapter.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
		signIn(BackendState.DEMO_PHONE);
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ServiceRCardRechargeActivity.class)
				.putExtra("service_id", 3).putExtra("service_name", "卡");
		controller = Robolectric.buildActivity(ServiceRCardRechargeActivity.class, i).setup();
		screen = controller.get();
		final GridView grid = (GridView) screen.findViewById(R.id.eCardGridView);
		// The three offers come from the backend; waiting for them keeps later picks from hitting
		// an empty grid.
		waitFor(() -> grid.getAdapter().getCount() == 3);
	}

	private void tap() throws Exception {
		Tag tag = Tag.createMockTag(new byte[] { 1, 2, 3, 4 }, new int[] { 3 }, new Bundle[] { new Bundle() }, 0L);
		// The tag arrives as a new intent to the running screen, the way a card held to it would.
		controller.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
	}

	/** Reads the card, picks 20元 and orders it: the payment screen's intent. */
	private Intent order() throws Exception {
		tap();
		waitFor(() -> text(screen, R.id.tvCardID).equals(CARD_NO));
		VCardTest.pick(screen, 0); // 20元
		VCardTest.click(screen.findViewById(R.id.btn_toRecharge));
		// The payment screen is started for result, so it is taken from the for-result queue
		// rather than the plain one.
		waitFor(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
		return shadowOf(screen).getNextStartedActivityForResult().intent;
	}

	/** Starts the payment screen, pays (the test marks the order paid) and confirms 已支付 once per round. */
	private EPayActivity pay(int rounds) throws Exception {
		Intent in = order();
		// These replies are needed only once the load begins; INIT supplies the random number and
		// serial that the credit's MAC depends on.
		IsoDepCard.replies.put("00A404000C" + AID, "9000");
		IsoDepCard.replies.put("00B0850012", "01" + "9000");
		IsoDepCard.replies.put("805000020B01", INIT + "9000");
		EPayActivity pay = Robolectric.buildActivity(EPayActivity.class, in).setup().get();
		for (int i = 1; i <= rounds; i++) {
			VCardTest.click(pay.findViewById(R.id.btn_pay));
			waitFor(() -> MyDialog.dialog != null && MyDialog.dialog.isShowing());
			// The backend order is marked paid between the pay click and the confirm, so the
			// confirm finds a paid order.
			PaymentService.markPaid(in.getStringExtra("OrderId"));
			VCardTest.click(MyDialog.dialog.findViewById(R.id.btn_sure));
			final int n = i;
			// A round counts as done when one more credit command has reached the card, whatever
			// the card answered.
			waitFor(() -> credits().size() == n);
		}
		return pay;
	}

	private static List<String> credits() {
		List<String> l = new ArrayList<String>();
		for (String c : IsoDepCard.log) {
			// Commands with the same prefix the TAC reply is keyed on are the credit writes.
			if (c.startsWith("805200000B")) {
				l.add(c);
			}
		}
		return l;
	}

	@Test
	public void readsCardShowsRecordsAndOrdersRechargeForIt() throws Exception {
		Intent pay = order();
		assertEquals("50.00元", text(screen, R.id.tvBalanceMoney));
		assertEquals(EPayActivity.class.getName(), pay.getComponent().getClassName());
		assertEquals(CARD_NO, pay.getStringExtra("SIMNO"));
		// The order submitted to the backend is for the card just read.
		assertEquals(CARD_NO, BackendServer.requests("submit_order").get(0).param("CardId"));

		VCardTest.click(screen.findViewById(R.id.titlebar_tv_right)); // 交易记录
		Intent records = shadowOf(screen).getNextStartedActivity();
		CardRecordActivity r = Robolectric.buildActivity(CardRecordActivity.class, records).setup().get();
		// The single record the card returned becomes a single list row.
		assertEquals(1, ((ListView) r.findViewById(R.id.mListView)).getAdapter().getCount());
	}

	@Test
	public void unreadableCardOrNoCardBlocksRecharge() throws Exception {
		// With no tag tapped yet, recharging is refused with a disconnected-card toast.
		VCardTest.pick(screen, 0);
		VCardTest.click(screen.findViewById(R.id.btn_toRecharge));
		assertEquals("设备与卡片连接断开，请重新连接", String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));

		// Failing the first read command makes the card unrecognised, so a dialog explains this
		// and no order is submitted.
		IsoDepCard.replies.put("00A404000E315041592E5359532E4444463031", "6A82");
		tap();
		waitFor(() -> MyDialog.dialog != null && MyDialog.dialog.isShowing());
		assertTrue(((TextView) MyDialog.dialog.findViewById(R.id.tvMsg)).getText().toString().startsWith("无法识别您的卡片"));
		assertTrue(BackendServer.requests("submit_order").isEmpty());
	}

	@Test
	public void aServiceForVerifiedUsersAsksAnUnverifiedOneToVerify() throws Exception {
		// Limiting offer 3 to verified users makes the screen show a verification message to this
		// user and hide the recharge button.
		CardApi.offers.get(3).put("AUTH_USER_USE", 1);
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ServiceRCardRechargeActivity.class)
				.putExtra("service_id", 3).putExtra("service_name", "卡");
		ServiceRCardRechargeActivity s = Robolectric.buildActivity(ServiceRCardRechargeActivity.class, i).setup().get();
		waitFor(() -> ((GridView) s.findViewById(R.id.eCardGridView)).getAdapter().getCount() == 3);
		assertTrue(MyDialog.dialog.isShowing());
		assertEquals("使用该服务需要实名认证！", ((TextView) MyDialog.dialog.findViewById(R.id.tvMsg)).getText().toString());
		assertEquals(android.view.View.GONE, s.findViewById(R.id.btn_toRecharge).getVisibility());
	}

	@Test
	public void paidRechargeIsWrittenToTheCardAndCompleted() throws Exception {
		// Only this test gives the credit command a success reply with a TAC; elsewhere it falls
		// back to 6A82.
		IsoDepCard.replies.put("805200000B", "89ABCDEF" + "9000"); // TAC
		EPayActivity pay = pay(1);
		waitFor(() -> BackendServer.requests("pay_completion").size() == 1);
		// The initialize-for-load command must appear exactly as expected for the 20元 order.
		assertTrue(IsoDepCard.log.toString(), IsoDepCard.log.contains("805000020B01000007D0000100000001"));
		String credit = credits().get(0);
		// The 14 characters after the 10-character header are the time the app put in. The
		// expected MAC is recomputed from that time with amount 2000, INIT's random 11223344 and
		// serial 0001.
		String time = credit.substring(10, 24);
		assertEquals("805200000B" + time + TicketApi.mac("LOAD", CARD_NO, 2000, "11223344", "0001", time).toUpperCase(), credit);
		BackendServer.Request done = BackendServer.requests("pay_completion").get(0);
		// OrderState 0 is what this success path reports, and MsInfo must carry the card's TAC.
		assertEquals("0", done.param("OrderState"));
		assertTrue(done.param("MsInfo"), done.param("MsInfo").toUpperCase().contains("\"TACCODE\":\"89ABCDEF\""));
		// the success dialog follows the pay_completion reply, so the backend has credited the card by then
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tvCardNo) != null);
		// The backend's stored balance is read after the success dialog appears, by which time the
		// load has been credited: 2000 fen for 20元.
		assertEquals(2000, CardApi.cards.get(CARD_NO).getLongValue("BALANCE"));
		Dialog scc = ShadowDialog.getLatestDialog();
		assertEquals(CARD_NO, ((TextView) scc.findViewById(R.id.tvCardNo)).getText().toString());
		VCardTest.click(scc.findViewById(R.id.confirmBtn));
		// Confirming the success dialog finishes the payment screen.
		assertTrue(pay.isFinishing());
	}

	@Test
	public void cardWriteFailingThreeTimesEndsInFailedCompletionAndRefund() throws Exception {
		// No TAC reply is set, so every credit gets 6A82; three pay-and-confirm rounds are driven.
		pay(3); // the card answers CREDIT FOR LOAD with 6A82
		waitFor(() -> BackendServer.requests("pay_completion").size() == 1);
		List<BackendServer.Request> confirms = BackendServer.requests("pay_confirm");
		// By the third confirm the request is flagged as a write retry.
		assertTrue(confirms.get(2).param("MsInfo").contains("\"WriteAgain\":\"1\""));
		// After the third failure the completion reports OrderState 1, a refund toast follows and
		// the backend holds no balance for the card.
		assertEquals("1", BackendServer.requests("pay_completion").get(0).param("OrderState"));
		waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("退款申请已受理"));
		assertFalse(CardApi.cards.containsKey(CARD_NO));
	}
}
