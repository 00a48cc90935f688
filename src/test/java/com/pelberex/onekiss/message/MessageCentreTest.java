package com.pelberex.onekiss.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelberex.onekiss.AppTestBase;
import com.pelberex.onekiss.R;
import com.pelberex.onekiss.activity.MainActivity;
import com.pelberex.onekiss.activity.MessageActivity;
import com.pelberex.onekiss.activity.MessageDetailActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.simalliance.openmobileapi.SimulatedCard;

import backend.BackendServer;

/** Message centre: opened from Main's message button, its tabs, the record list of one opened service. */
public class MessageCentreTest extends AppTestBase {

	@Test
	public void messageButtonOpensTheCentreAndReturningClearsTheBadge() throws Exception {
		Messages.login();
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final View badge = main.findViewById(R.id.ivHasNews);
		// The badge appears only after the unread count comes back from the backend, so the test
		// waits for it before opening the centre.
		waitFor(() -> badge.getVisibility() == View.VISIBLE);

		main.findViewById(R.id.lay_messageLog).performClick();
		// The centre is started for a result, and the main screen clears the badge when that
		// result is delivered.
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(MessageActivity.class.getName(), intent.getComponent().getClassName());
		// Robolectric does not launch started activities, so the centre is built from the captured
		// intent.
		ActivityController<MessageActivity> centre = Robolectric.buildActivity(MessageActivity.class, intent).setup();
		final ListView list = Messages.list(centre.get());
		waitFor(() -> list.getAdapter() != null && Messages.find(list, "欢迎使用") >= 0 && Messages.find(list, "礼券") >= 0);
		centre.get().findViewById(R.id.titlebar_iv_left).performClick();
		assertTrue(centre.get().isFinishing());

		// Delivering the result by hand is what runs the main screen's return handling.
		shadowOf(main).receiveResult(intent, shadowOf(centre.get()).getResultCode(), null);
		assertEquals(View.GONE, badge.getVisibility());
		waitFor(() -> BackendServer.requests("unread_newno").size() == 2);
		// After the return a second unread-count request goes out; waiting one more second gives
		// its reply time to arrive and confirms it does not bring the badge back.
		final long replied = System.currentTimeMillis() + 1000;
		waitFor(() -> System.currentTimeMillis() > replied);
		assertEquals(View.GONE, badge.getVisibility());
	}

	/** The list of the tab just chosen, once its fragment is in place. */
	private static ListView tab(MessageActivity centre) {
		// The tab click swaps fragments through posted work, and idling the main looper lets the
		// new fragment attach before its list is looked up.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return (ListView) centre.findViewById(R.id.mFramLayout).findViewById(R.id.mListView);
	}

	@Test
	public void cardTabListsTheOpenedCardAndOpensItsRecordsFromTheSim() throws Exception {
		Messages.login();
		// The first log read gets one record and the second gets the reply the read stops on,
		// which is why the record list below ends with a single row.
		SimulatedCard.setReply("00B201C417", "0001000000" + "000003E8" + "02" + "000000000000" + "20261201083000" + "9000");
		SimulatedCard.setReply("00B202C417", "6A83");
		MessageActivity centre = Messages.open();
		centre.findViewById(R.id.rb_card).performClick();
		final ListView list = tab(centre);
		waitFor(() -> list.getAdapter().getCount() == 1);
		// Opening the card tab asks the backend for the user's services of type 2.
		assertEquals("2", BackendServer.requests("user_service").get(0).params.get("serviceType"));

		list.performItemClick(null, 0, 0);
		Intent intent = Messages.next(centre);
		assertEquals(MessageDetailActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(2, intent.getIntExtra("service_id", -1));
		Activity detail = Robolectric.buildActivity(MessageDetailActivity.class, intent).setup().get();
		final ListView records = (ListView) detail.findViewById(R.id.mListView);
		waitFor(() -> records.getAdapter() != null);
		View row = records.getAdapter().getView(0, null, records);
		assertEquals("充值", ((TextView) row.findViewById(R.id.tvType)).getText().toString());
		// The single record read from the SIM is shown as a 10.00元 top-up.
		assertEquals("10.00元", ((TextView) row.findViewById(R.id.tvMoney)).getText().toString());
		assertEquals(1, records.getAdapter().getCount());
	}

	@Test
	public void ticketTabListsOnlyOpenedETicketServices() throws Exception {
		Messages.login();
		MessageActivity centre = Messages.open();
		centre.findViewById(R.id.rb_ticket).performClick();
		final ListView list = tab(centre);
		waitFor(() -> list.getAdapter().getCount() > 0);
		// The test waits for any row and then requires exactly one, which checks that no service
		// of another type shows up in the e-ticket tab.
		assertEquals(1, list.getAdapter().getCount());

		list.performItemClick(null, 0, 0);
		Intent intent = Messages.next(centre);
		assertEquals("成都地铁电子票", intent.getStringExtra("service_name"));
		// Tapping the row passes the service's name and id 1 on to the next screen.
		assertEquals(1, intent.getIntExtra("service_id", -1));
	}
}
