/*
 * Drives the buy flow against the simulated backend, payment provider and SIM. order opens
 * BuyTicketActivity, picks tickets and submits, then starts EPayActivity with the intent the buy
 * screen produced. pay presses pay and, when asked, marks the order paid before confirming. The
 * fields buy and orderId are set by order and shared with pay and with the resume tests, which
 * click the same buy screen again. Each test waits for the requests, toasts, dialogs, card
 * commands or stored records its case leaves, and compares server ticket counts with the three 101
 * tickets held before buying.
 */
package com.pelberex.onekiss.eticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.pelberex.onekiss.R;
import com.pelberex.onekiss.Eticket.BuyTicket;
import com.pelberex.onekiss.Eticket.HandleAbnormalTransaction;
import com.pelberex.onekiss.activity.BuyTicketActivity;
import com.pelberex.onekiss.activity.CouponsActivity;
import com.pelberex.onekiss.activity.EPayActivity;
import com.pelberex.onekiss.activity.LoginActivity;
import com.pelberex.onekiss.bean.CouponsBean;
import com.pelberex.onekiss.dao.UploadBuyResultDao;
import com.pelberex.onekiss.util.SharePreferenceManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.simalliance.openmobileapi.SimulatedCard;

import java.io.IOException;

import backend.BackendServer;
import backend.BackendState;
import backend.PaymentService;
import backend.TicketApi;

/** Buying e-tickets onto the SIM (BuyTicketActivity, EPayActivity with a coupon, BuyTicket), giving them, and resuming. */
public class ETicketBuyTest extends ETicketTestBase {

	/**
	 * The buy screen from the latest order call; the resume tests press its pay button again after
	 * payment did not finish.
	 */
	private BuyTicketActivity buy;
	/**
	 * The order id handed to EPayActivity; pay marks this order as paid at the provider.
	 */
	private String orderId;

	/** Opens the buy screen as the service screen does, picks 2 one-yuan and 1 two-yuan tickets, submits. */
	private EPayActivity order() throws Exception {
		// The extras the service screen passes, with this test's AID for the card applet.
		Intent in = new Intent().putExtra("service_id", 1).putExtra("service_type", 1).putExtra("card_aid", AID)
				.putExtra("service_name", "成都地铁电子票");
		buy = start(BuyTicketActivity.class, in);
		LinearLayout rows = (LinearLayout) buy.findViewById(R.id.ll_eticket);
		// Waits for both ticket rows and for the balance to show as 5.00; that is the 500 fen from
		// signIn's 805C000204 reply.
		waitFor(() -> rows.getChildCount() == 2 && "5.00".equals(((TextView) buy.findViewById(R.id.tv_ticketMoney)).getText()));
		// Two one-yuan tickets on row 0 and one two-yuan ticket on row 1 make 2 × 1.00 + 1 × 2.00
		// = 4.00, the total checked below.
		rows.getChildAt(0).findViewById(R.id.btnAdd).performClick();
		rows.getChildAt(0).findViewById(R.id.btnAdd).performClick();
		rows.getChildAt(1).findViewById(R.id.btnAdd).performClick();
		assertEquals("4.00元", ((TextView) buy.findViewById(R.id.tv_total)).getText().toString());
		click(buy, R.id.btn_toPay);
		// Robolectric only records started activities, so the pay screen is started by hand below
		// from this intent.
		Intent pay = waitForStarted(buy);
		BackendServer.Request submit = last("submit_order");
		assertEquals(CARD_NO, submit.param("CardId"));
		// Goods go out as a JSON array in row order: 101 for the one-yuan row, then 102 for the
		// two-yuan row.
		JSONArray goods = JSON.parseArray(submit.param("GoodsInfo"));
		assertEquals("101", goods.getJSONObject(0).getString("GoodsId"));
		assertEquals("102", goods.getJSONObject(1).getString("GoodsId"));
		orderId = pay.getStringExtra("OrderId");
		// The provider holds the order in fen, so 4.00 yuan is 400.
		assertEquals(400, PaymentService.order(orderId).amount);
		return start(EPayActivity.class, pay);
	}

	/** Pays on EPayActivity; the test marks the order paid at the provider when paid is true. */
	private void pay(EPayActivity epay, boolean paid) throws Exception {
		click(epay, R.id.btn_pay);
		// The hint dialog appears after the pay request, which carries the amount as eight
		// zero-padded digits of fen.
		Dialog hint = waitForDialog(R.id.btn_sure);
		assertEquals("00000400", last("pay_request").param("PayAmount"));
		if (paid) {
			// The order is marked before the sure click, so the status query that follows finds it
			// paid. Left unmarked, the unpaid path follows.
			PaymentService.markPaid(orderId);
		}
		click(hint, R.id.btn_sure);
	}

	@Test
	public void buysTicketsAndLoadsThemOntoTheSim() throws Exception {
		EPayActivity epay = order();
		pay(epay, true);
		// Waits for the completion request before checking what came before it.
		waitForRequest("pay_completion", 1);
		Dialog done = waitForDialog(R.id.buySccTitleTv);
		// The card log must hold this exact load initialisation command, the one that signIn's
		// INIT_LOAD reply answers.
		assertTrue(SimulatedCard.getLog().contains("805000020B0100000190000100000001"));
		BackendServer.Request confirm = last("pay_confirm");
		assertEquals("00000400", confirm.param("ReloadAmt"));
		// MAC1 is the last eight hex characters of INIT_LOAD, passed on from the card.
		// Upper-casing makes the check ignore letter case.
		assertEquals("5E6F7A8B", confirm.param("MAC1").toUpperCase());
		// OrderState 0 reports a completed load; the card-write failure test sees 1 instead.
		assertEquals("0", last("pay_completion").param("OrderState"));
		// CREDIT FOR LOAD: header, the server's TransTime and the MAC2 it computed from the card's data
		String time = BuyTicket.buyTime;
		// BuyTicket.buyTime is the TransTime the app used. The MAC is recomputed from the amount
		// 400 and from the card random 1A2B3C4D and serial 0002 in INIT_LOAD.
		assertTrue(SimulatedCard.getLog().contains("805200000B" + time + TicketApi.mac("LOAD", CARD_NO, 400, "1A2B3C4D", "0002", time)));
		// The two bought 101 tickets take the count from three, as the unpaid test leaves it, to
		// five; 102 gains one.
		assertEquals(5, ticketCount(user, 101));
		assertEquals(2, ticketCount(user, 102));
		click(done, R.id.confirmBtn);
		// Confirming the success dialog closes the pay screen.
		assertTrue(epay.isFinishing());
	}

	@Test
	public void aCouponPickedOnThePaymentScreenLowersTheChargeAndIsUsedUp() throws Exception {
		EPayActivity epay = order();
		click(epay, R.id.lay_coupons);
		// The coupon screen is asked for the order's service, 1.
		Intent pick = waitForStarted(epay);
		assertEquals(1, pick.getIntExtra("service_id", -1));
		CouponsActivity coupons = start(CouponsActivity.class, pick);
		ListView list = (ListView) coupons.findViewById(R.id.couponsLv);
		waitFor(() -> list.getAdapter().getCount() == 2);
		list.performItemClick(null, 1, 1); // 地铁购票券, 2 yuan off, for this service only
		// Hands the coupon screen's result to EPayActivity, since Robolectric does not return it
		// between screens.
		shadowOf(epay).receiveResult(pick, Activity.RESULT_OK, shadowOf(coupons).getResultIntent());
		assertEquals("地铁购票券 -2.00元", text(epay, R.id.tv_Coupons));
		// 4.00 minus the 2.00 coupon leaves 2.00 to pay.
		assertEquals("2.00元", text(epay, R.id.tv_money));

		click(epay, R.id.btn_pay);
		Dialog hint = waitForDialog(R.id.btn_sure);
		// The pay request and the provider both carry the reduced 200 fen.
		assertEquals("00000200", last("pay_request").param("PayAmount"));
		assertEquals(200, PaymentService.order(orderId).amount);
		PaymentService.markPaid(orderId);
		click(hint, R.id.btn_sure);
		waitForDialog(R.id.buySccTitleTv);
		// The coupon lowers only the charge; both 101 tickets are still added.
		assertEquals(5, ticketCount(user, 101));
		ListView after = (ListView) start(CouponsActivity.class, new Intent().putExtra("service_id", 1)).findViewById(R.id.couponsLv);
		// Of the two coupons for service 1, only the unused one is listed again.
		waitFor(() -> after.getAdapter().getCount() == 1);
		assertEquals("新用户乘车券", ((CouponsBean) after.getAdapter().getItem(0)).getCOUPON_NAME());
	}

	@Test
	public void loginFromTheBuyScreenThenLoadsTheTickets() throws Exception {
		// With an empty token the buy screen opens LoginActivity and sends no eticket_detail
		// request.
		SharePreferenceManager.instance().saveToken(ctx, "");
		buy = start(BuyTicketActivity.class, new Intent().putExtra("service_id", 1).putExtra("card_aid", AID));
		Intent login = waitForStarted(buy);
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals(0, BackendServer.requests("eticket_detail").size());
		signInAs(user);
		// Reports the login as done, after which the screen loads its two rows.
		shadowOf(buy).receiveResult(login, Activity.RESULT_OK, null);
		LinearLayout rows = (LinearLayout) buy.findViewById(R.id.ll_eticket);
		waitFor(() -> rows.getChildCount() == 2);
	}

	@Test
	public void unpaidOrderWritesNothing() throws Exception {
		// Nothing is marked paid, so the status query gets an unpaid answer.
		pay(order(), false);
		waitForRequest("pay_result", 1);
		waitFor(() -> "订单未支付".equals(ShadowToast.getTextOfLatestToast()));
		// An unpaid order sends no confirm request, writes no load command to the card and stores
		// no record to resume.
		assertEquals(0, BackendServer.requests("pay_confirm").size());
		assertFalse(SimulatedCard.getLog().toString().contains("805000020B01"));
		assertEquals("", SharePreferenceManager.instance().getAbnormalTransaction(ctx));
	}

	@Test
	public void failedCardWriteCompletesTheOrderAsRefunded() throws Exception {
		// The credit for load command gets an error status instead of 9000, so the tickets cannot
		// be written.
		SimulatedCard.setReply("805200000B", "9302");
		pay(order(), true);
		waitForRequest("pay_completion", 1);
		waitFor(() -> "卡片写入数据失败,已执行自动退款".equals(ShadowToast.getTextOfLatestToast()));
		// The order is completed as refunded (state 1), and the server keeps three 101 tickets.
		assertEquals("1", last("pay_completion").param("OrderState"));
		assertEquals("1", TicketApi.orders.get(orderId).orderState);
		assertEquals(3, ticketCount(user, 101));
	}

	@Test
	public void completionLostOnTheNetworkIsKeptThenSentAgain() throws Exception {
		// Every completion request now fails with an IOException, as a lost connection would.
		backend.on("pay_completion", r -> {
			throw new IOException("connection reset");
		});
		pay(order(), true);
		waitForRequest("pay_completion", 1);
		// The unsent completion is kept as one pending row, still in state 0, and the server count
		// has not moved.
		waitFor(() -> UploadBuyResultDao.getInstance(ctx).getAllUploadBuyResult().size() == 1);
		assertEquals("0", UploadBuyResultDao.getInstance(ctx).getAllUploadBuyResult().get(0).getOrderState());
		assertEquals(3, ticketCount(user, 101));

		// a pass that is still offline keeps the one row, not two
		int toasts = ShadowToast.shownToastCount();
		HandleAbnormalTransaction.checkAbnormalTransactio(ctx);
		waitFor(() -> ShadowToast.shownToastCount() > toasts);
		assertEquals(1, UploadBuyResultDao.getInstance(ctx).getAllUploadBuyResult().size());

		// Restores the normal handler so that the next pass reaches the server.
		backend.on("pay_completion", TicketApi::payCompletion);
		HandleAbnormalTransaction.checkAbnormalTransactio(ctx);
		waitFor(() -> UploadBuyResultDao.getInstance(ctx).getAllUploadBuyResult().isEmpty());
		// One call comes from the purchase and one from each of the two passes; after that the row
		// is gone and the tickets are added.
		assertEquals(3, BackendServer.requests("pay_completion").size());
		assertEquals(5, ticketCount(user, 101));
	}

	@Test
	public void unansweredPayResultIsResumedFromTheBuyScreen() throws Exception {
		// Every status query fails, so the paid order is left unanswered.
		backend.on("pay_result", r -> {
			throw new IOException("connection reset");
		});
		EPayActivity epay = order();
		pay(epay, true);
		// The unanswered query leaves a comma-separated record in the preferences: field 4 is the
		// order id and field 9 the amount in fen.
		waitFor(() -> !SharePreferenceManager.instance().getAbnormalTransaction(ctx).isEmpty());
		String[] record = SharePreferenceManager.instance().getAbnormalTransaction(ctx).split(",");
		assertEquals(orderId, record[4]);
		assertEquals("400", record[9]);

		backend.on("pay_result", TicketApi::payResult);
		// Pressing pay again on the same buy screen finds the record and offers to continue.
		click(buy, R.id.btn_toPay);
		Dialog board = waitForDialog(R.id.boardContinueBtn);
		click(board, R.id.boardContinueBtn);
		waitForRequest("pay_completion", 1);
		waitFor(() -> "购票成功".equals(ShadowToast.getTextOfLatestToast()));
		// Once the load completes, the record is cleared and the tickets are added.
		assertEquals("", SharePreferenceManager.instance().getAbnormalTransaction(ctx));
		assertEquals(5, ticketCount(user, 101));
	}

	@Test
	public void anUnansweredGiftIsResumedFromTheBuyScreenAsAGift() throws Exception {
		backend.on("pay_result", r -> {
			throw new IOException("connection reset");
		});
		EPayActivity epay = order();
		// Giving asks for a phone number in an alert dialog whose view is the EditText.
		click(epay, R.id.btn_gave);
		android.app.AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) org.robolectric.Shadows.shadowOf(ask).getView()).setText(BackendState.OTHER_PHONE);
		ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		Dialog paying = waitForDialog(R.id.btn_sure);
		PaymentService.markPaid(orderId);
		click(paying, R.id.btn_sure);
		waitFor(() -> !SharePreferenceManager.instance().getAbnormalTransaction(ctx).isEmpty());
		// Field 6 holds 2 for a gift, the value the resumed confirm later sends as UseType.
		assertEquals("2", SharePreferenceManager.instance().getAbnormalTransaction(ctx).split(",")[6]);

		backend.on("pay_result", TicketApi::payResult);
		click(buy, R.id.btn_toPay);
		// one dialog at a time: the gift hint, whose "继续" goes on with the gift
		click(waitForDialog(R.id.btn_sure), R.id.btn_sure);
		waitForRequest("pay_confirm", 1);
		waitFor(() -> SharePreferenceManager.instance().getAbnormalTransaction(ctx).isEmpty());
		assertEquals("2", last("pay_confirm").param("UseType"));
		assertEquals(BackendState.OTHER_PHONE, last("pay_confirm").param("RecvAcc"));
		// The gift goes to the other account, so the buyer's count stays at three.
		assertEquals(3, ticketCount(user, 101));
	}

	@Test
	public void givesTicketsToAnotherAccount() throws Exception {
		EPayActivity epay = order();
		click(epay, R.id.btn_gave);
		android.app.AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		EditText phone = (EditText) org.robolectric.Shadows.shadowOf(ask).getView();
		phone.setText(BackendState.OTHER_PHONE);
		ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		Dialog hint = waitForDialog(R.id.btn_sure);
		PaymentService.markPaid(orderId);
		click(hint, R.id.btn_sure);
		waitForRequest("pay_confirm", 1);
		Dialog done = waitForDialog(R.id.buySccTitleTv);
		assertEquals("2", last("pay_confirm").param("UseType"));
		assertEquals(BackendState.OTHER_PHONE, last("pay_confirm").param("RecvAcc"));
		// A gift writes no load command to the buyer's SIM.
		assertFalse(SimulatedCard.getLog().toString().contains("805000020B01"));
		BackendState.User other = BackendState.user(BackendState.OTHER_PHONE);
		// The recipient's newest ticket message carries this order's id.
		assertEquals(orderId, other.ticketMsgs.get(other.ticketMsgs.size() - 1).getString("ORDER_ID"));
		assertEquals(3, ticketCount(user, 101));
		click(done, R.id.confirmBtn);
	}

	@Test
	public void aGiftThatTheServerRefusesIsToldAsFailed() throws Exception {
		EPayActivity epay = order();
		click(epay, R.id.btn_gave);
		android.app.AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) org.robolectric.Shadows.shadowOf(ask).getView()).setText("13900000000");
		// The number entered belongs to no backend user, so the server refuses the confirm.
		ask.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		Dialog hint = waitForDialog(R.id.btn_sure);
		PaymentService.markPaid(orderId);
		click(hint, R.id.btn_sure);
		waitForRequest("pay_confirm", 1);
		// The server's refusal is the last word, not a "gift succeeded" text.
		waitFor(() -> "受赠账户不存在".equals(ShadowToast.getTextOfLatestToast()));
		// A refused gift leaves the buyer's tickets unchanged.
		assertEquals(3, ticketCount(user, 101));
	}
}
