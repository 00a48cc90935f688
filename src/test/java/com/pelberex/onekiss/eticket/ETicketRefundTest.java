/*
 * Drives RefundTicketActivity against the simulated backend and SIM, whose balance decides which
 * ticket rows appear. The first test picks one ticket and accepts the offered amount. It then
 * checks the refund confirmation request, the result dialog, the purchase commands on the card and
 * the server's count. The second shows that rows follow the card balance even when the server
 * counts more tickets.
 */
package com.pelberex.onekiss.eticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelberex.onekiss.R;
import com.pelberex.onekiss.activity.RefundTicketActivity;

import org.junit.Test;
import org.simalliance.openmobileapi.SimulatedCard;

import backend.BackendState;
import backend.TicketApi;

/** Refunding e-tickets from the SIM (RefundTicketActivity, RefundTicket). */
public class ETicketRefundTest extends ETicketTestBase {

	@Test
	public void refundsATicketByDebitingTheSim() throws Exception {
		// INITIALIZE FOR PURCHASE: balance 500, serial 0003, overdraft 0, key 01, alg 00, random
		SimulatedCard.setReply("805001020B01", "000001F4" + "0003" + "000000" + "01" + "00" + "11223344" + "9000");
		// A success reply to the debit command, so the refund can finish.
		SimulatedCard.setReply("805401000F", "AABBCCDD11223344" + "9000");
		RefundTicketActivity screen = start(RefundTicketActivity.class, new Intent().putExtra("service_id", 1));
		LinearLayout rows = (LinearLayout) screen.findViewById(R.id.ll_eticket);
		// 500 fen on the card: two 2-yuan tickets and one 1-yuan ticket, largest first
		waitFor(() -> rows.getChildCount() == 2);
		assertEquals("2张", ((TextView) rows.getChildAt(0).findViewById(R.id.tv_ticketValidityTime)).getText().toString());
		assertEquals("1张", ((TextView) rows.getChildAt(1).findViewById(R.id.tv_ticketValidityTime)).getText().toString());
		// One click on the two-yuan row selects a single ticket worth 200 fen.
		rows.getChildAt(0).findViewById(R.id.btnAdd).performClick();
		click(screen, R.id.btn_refund);

		Dialog offer = waitForDialog(R.id.refundConfirmBtn);
		assertTrue(((TextView) offer.findViewById(R.id.refundMsg)).getText().toString().startsWith("实际可退：2"));
		click(offer, R.id.refundConfirmBtn);
		// The request path is spelled as the backend names it.
		waitForRequest("refund_confonfirm", 1);
		Dialog done = waitForDialog(R.id.refundOddNumbersTv);
		String refundId = last("refund_confonfirm").param("RefundOrderID");
		// The refund order id sent to the server is the one shown to the user.
		assertEquals(refundId, ((TextView) done.findViewById(R.id.refundOddNumbersTv)).getText().toString());
		assertTrue(SimulatedCard.getLog().contains("805001020B01000000C8000100000001"));
		String debit = null;
		// Keeps the last logged command with this prefix, which is the debit for this refund.
		for (String cmd : SimulatedCard.getLog()) {
			debit = cmd.startsWith("805401000F00000001") ? cmd : debit;
		}
		// The prefix is 18 characters long, so characters 18 to 31 are the transaction time and
		// the rest is the MAC. The MAC is recomputed here for 200 fen with the random 11223344 and
		// serial 0003 from the initialisation reply.
		String time = debit.substring(18, 32);
		assertEquals(TicketApi.mac("DEBIT", CARD_NO, 200, "11223344", "0003", time), debit.substring(32));
		// The refunded 102 ticket is taken off the server, leaving none.
		assertEquals(0, ticketCount(user, 102));
		click(done, R.id.refundConfirmBtn);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void aBalanceThatTheDearerTicketsUseUpOffersNoneOfTheCheaper() throws Exception {
		BackendState.eticketTypes.get(0).put("BUY_NUM", 3); // the server still counts three 1-yuan tickets
		SimulatedCard.setReply("805C000204", "000001909000"); // 400 fen: two 2-yuan tickets
		RefundTicketActivity screen = start(RefundTicketActivity.class, new Intent().putExtra("service_id", 1));
		LinearLayout rows = (LinearLayout) screen.findViewById(R.id.ll_eticket);
		waitFor(() -> rows.getChildCount() > 0);
		// 400 fen less two 200-fen tickets leaves 0, so no one-yuan row appears even though the
		// server counts three.
		assertEquals(1, rows.getChildCount());
		assertEquals("2张", ((TextView) rows.getChildAt(0).findViewById(R.id.tv_ticketValidityTime)).getText().toString());
	}
}
