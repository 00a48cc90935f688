/*
 * Tests two screens against the test backend and SimulatedCard: the card pack fragment
 * CardPadActivity, hosted in a plain FragmentActivity, and the e-ticket pack TicketPadActivity2.
 * bindSim runs before each test, resetting the simulated card and binding the secure-element
 * session. A test sets any card reply with SimulatedCard.setReply before it opens a pack, so the
 * pack reads that reply while it loads. Both packs need a stored token; without one they go to
 * LoginActivity.
 */
package com.pelberex.onekiss.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelberex.onekiss.AppTestBase;
import com.pelberex.onekiss.ApplicationController;
import com.pelberex.onekiss.R;
import com.pelberex.onekiss.activity.CardPadActivity;
import com.pelberex.onekiss.activity.LoginActivity;
import com.pelberex.onekiss.activity.RefundTicketActivity;
import com.pelberex.onekiss.activity.ServiceETicketActivity;
import com.pelberex.onekiss.activity.ServiceVCardRechargeActivity;
import com.pelberex.onekiss.activity.TicketPadActivity2;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.simalliance.openmobileapi.SimulatedCard;

import backend.BackendServer;
import backend.BackendState;

/** The card pack (a fragment, hosted here by a plain FragmentActivity) and the e-ticket pack. */
public class PacksTest extends AppTestBase {

	/** The SIM as the start (WelcomeActivity) leaves it: the secure-element session bound. */
	@Before
	public void bindSim() {
		// Drops the replies a previous test set, then binds the session and idles the main looper
		// so that whatever initOpenMobile posted has run before the test starts.
		SimulatedCard.clear();
		ApplicationController.initOpenMobile();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private FragmentActivity cardPack() {
		// executePendingTransactions attaches the fragment and builds its views at once, so the
		// host can find mListView as soon as this returns.
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new CardPadActivity()).commit();
		host.getSupportFragmentManager().executePendingTransactions();
		return host;
	}

	private TicketPadActivity2 ticketPack() {
		// An explicit intent, so the activity has a non-null intent naming its own component.
		Intent start = new Intent(RuntimeEnvironment.getApplication(), TicketPadActivity2.class);
		return Robolectric.buildActivity(TicketPadActivity2.class, start).setup().get();
	}

	@Test
	public void theCardPackClosesALongPressedCardAndRechargesOne() throws Exception {
		// Rows are built straight from the adapter with getView, so nothing depends on the list
		// having laid out children. The recharge button opens virtual-card recharge for service 2.
		BackendState.User u = Home.login();
		FragmentActivity host = cardPack();
		ListView list = (ListView) host.findViewById(R.id.mListView);
		waitFor(() -> list.getCount() == 1);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("5101000000000001", ((TextView) row.findViewById(R.id.tv_cardCode)).getText().toString());
		row.findViewById(R.id.btn_Recharge).performClick();
		Intent recharge = Home.next(host);
		assertEquals(ServiceVCardRechargeActivity.class.getName(), Home.target(recharge));
		assertEquals(2, recharge.getIntExtra("service_id", -1));

		View bar = host.findViewById(R.id.bottomLayout);
		// A long press shows the bottom bar, and a tap on the bar asks for confirmation.
		// Cancelling hides the bar and deletes nothing. Confirming after a second long press sends
		// the delete for service 2, empties both the list and the backend user's cards, and hides
		// the bar.
		list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
		assertEquals(View.VISIBLE, bar.getVisibility());
		bar.performClick();
		Home.dialog().findViewById(R.id.cancelBtn).performClick();
		assertEquals(View.GONE, bar.getVisibility());

		list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
		bar.performClick();
		Home.confirm();
		waitFor(() -> "注销成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("2", BackendServer.requests("delete_uservcard").get(0).params.get("serviceIds"));
		assertEquals(0, list.getCount());
		assertTrue(u.vcards.isEmpty());
		assertEquals(View.GONE, bar.getVisibility());
	}

	@Test
	public void theCardPackAsksForLoginWithoutAToken() {
		// Without a token the fragment goes straight to LoginActivity with is_skip set and never
		// asks for the card pack.
		FragmentActivity host = cardPack();
		Intent login = Home.next(host);
		assertEquals(LoginActivity.class.getName(), Home.target(login));
		assertTrue(login.getBooleanExtra("is_skip", false));
		assertTrue(BackendServer.requests("vcard_pack").isEmpty());
	}

	@Test
	public void theTicketPackSharesTheSimBalanceOutAndLeadsToBuyingAndRefund() throws Exception {
		Home.login();
		// The reply is set before the pack starts, so the balance read made while loading gets it.
		// Both cell counts are checked because they arrive at different times.
		SimulatedCard.setReply("805C000204", "000001F49000");
		TicketPadActivity2 pack = ticketPack();
		GridView grid = (GridView) pack.findViewById(R.id.mGridView);
		waitFor(() -> grid.getCount() == 2);
		waitFor(() -> "2".equals(number(grid, 1)));
		assertEquals("1", number(grid, 0));

		// The buy and refund buttons stay hidden until a cell is tapped. Buy opens the e-ticket
		// screen for service 1. Refund is started for a result, so its return can reload the pack.
		View buttons = pack.findViewById(R.id.id_ticketPageBtn);
		assertEquals(View.GONE, buttons.getVisibility());
		shadowOf(grid).performItemClick(1);
		assertEquals(View.VISIBLE, buttons.getVisibility());
		pack.findViewById(R.id.buyTicket).performClick();
		Intent buy = Home.next(pack);
		assertEquals(ServiceETicketActivity.class.getName(), Home.target(buy));
		assertEquals(1, buy.getIntExtra("service_id", -1));
		pack.findViewById(R.id.refund).performClick();
		Intent refund = shadowOf(pack).getNextStartedActivityForResult().intent;
		assertEquals(RefundTicketActivity.class.getName(), Home.target(refund));
		assertEquals(1, refund.getIntExtra("service_id", -1));

		// Back from the refund the pack reloads. A balance that the two-yuan tickets use up
		// leaves no one-yuan ticket, whatever the server counts.
		SimulatedCard.setReply("805C000204", "000001909000");
		// A cancelled refund does not finish the pack. The reload reads the balance again through
		// the new reply, which changes the first cell but not the second.
		shadowOf(pack).receiveResult(refund, TicketPadActivity2.RESULT_CANCELED, null);
		assertFalse(pack.isFinishing());
		waitFor(() -> "0".equals(number(grid, 0)));
		assertEquals("2", number(grid, 1));
	}

	@Test
	public void theTicketPackRefusesARefundWithoutTicketsAndAsksForLoginWithoutAToken() throws Exception {
		Home.login();
		// With this reply the second cell has no tickets, so refund only shows a toast. Tapping
		// the same cell again hides the buttons.
		SimulatedCard.setReply("805C000204", "000000649000");
		TicketPadActivity2 pack = ticketPack();
		GridView grid = (GridView) pack.findViewById(R.id.mGridView);
		waitFor(() -> grid.getCount() == 2 && "1".equals(number(grid, 0)));
		assertEquals("0", number(grid, 1));
		shadowOf(grid).performItemClick(1);
		pack.findViewById(R.id.refund).performClick();
		assertEquals("没有可退的票", ShadowToast.getTextOfLatestToast());
		shadowOf(grid).performItemClick(1);
		assertEquals(View.GONE, pack.findViewById(R.id.id_ticketPageBtn).getVisibility());

		// With the token emptied a new pack asks for login for a result. A cancelled login
		// finishes it.
		com.pelberex.onekiss.util.SharePreferenceManager.instance().saveToken(RuntimeEnvironment.getApplication(), "");
		TicketPadActivity2 loggedOut = ticketPack();
		Intent login = shadowOf(loggedOut).getNextStartedActivityForResult().intent;
		assertEquals(LoginActivity.class.getName(), Home.target(login));
		shadowOf(loggedOut).receiveResult(login, TicketPadActivity2.RESULT_CANCELED, null);
		assertTrue(loggedOut.isFinishing());
	}

	/** The ticket count a cell of the pack shows. */
	private static String number(GridView grid, int position) {
		// Builds a fresh cell from the adapter, so the count can be read whether or not the grid
		// has laid out its children.
		View cell = grid.getAdapter().getView(position, null, grid);
		return ((TextView) cell.findViewById(R.id.tv_number)).getText().toString();
	}
}
