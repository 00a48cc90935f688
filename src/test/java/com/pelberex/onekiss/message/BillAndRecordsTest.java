package com.pelberex.onekiss.message;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelberex.onekiss.AppTestBase;
import com.pelberex.onekiss.R;
import com.pelberex.onekiss.activity.BillDetailActivity;
import com.pelberex.onekiss.activity.CardRecordActivity;
import com.pelberex.onekiss.nfc.card.RecordMessage;
import com.pelberex.onekiss.nfc.card.TransactionRecord;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import backend.BackendState;

/** Bill detail (BILL_DETAIL, its error and offline paths) and the records read from a card. */
public class BillAndRecordsTest extends AppTestBase {

	private static Activity bill(String paymentOrderId) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), BillDetailActivity.class);
		i.putExtra("paymentOrderId", paymentOrderId);
		// setup() takes the activity through resume, and the tests then poll the returned activity
		// for the outcome of its load.
		return Robolectric.buildActivity(BillDetailActivity.class, i).setup().get();
	}

	@Test
	public void billDetailShowsTheBillOfTheMessage() throws Exception {
		BackendState.User u = Messages.login();
		String id = u.bills.get(0).getString("PAYMENT_ORDER_ID");
		final Activity a = bill(id);
		// layoutBody becomes visible only after the bill has been filled in, so it marks the point
		// at which the fields can be read.
		waitFor(() -> a.findViewById(R.id.layoutBody).getVisibility() == View.VISIBLE);
		assertEquals("成都地铁电子票", text(a, R.id.tvServiceName));
		// The amount is shown signed, with two decimals and the 元 suffix.
		assertEquals("+3.00元", text(a, R.id.tvMoney));
		assertEquals("充值成功", text(a, R.id.tvTradeState));
		assertEquals(id, text(a, R.id.tvOrderId));
		assertEquals("微信", text(a, R.id.tvPayType));
		assertEquals("成都轨道交通集团", text(a, R.id.tvTenant));
	}

	@Test
	public void unknownBillClosesTheScreenAndOfflineShowsOnlyTheSameBill() throws Exception {
		BackendState.User u = Messages.login();
		// An id the backend has no bill for makes the screen finish itself rather than show an
		// empty body.
		final Activity missing = bill("P0");
		waitFor(missing::isFinishing);

		final Activity seen = bill(u.bills.get(0).getString("PAYMENT_ORDER_ID"));
		waitFor(() -> seen.findViewById(R.id.layoutBody).getVisibility() == View.VISIBLE);
		// This bill is added only after the first one was loaded online, so the app cannot have
		// kept any copy of it when the backend stops.
		String refund = BackendState.addBill(u, "成都地铁电子票", 100, 5, 2, 0, "成都轨道交通集团").getString("PAYMENT_ORDER_ID");
		backend.stop();
		final Activity offline = bill(refund);
		// With the backend down, the bill that was never seen closes the screen and leaves its
		// body hidden.
		waitFor(offline::isFinishing);
		assertEquals(View.GONE, offline.findViewById(R.id.layoutBody).getVisibility());
		// The bill already shown online still opens offline, with the same amount.
		final Activity again = bill(u.bills.get(0).getString("PAYMENT_ORDER_ID"));
		waitFor(() -> again.findViewById(R.id.layoutBody).getVisibility() == View.VISIBLE);
		assertEquals("+3.00元", text(again, R.id.tvMoney));
	}

	@Test
	public void cardRecordsListsTheRecordsReadFromTheCard() {
		List<TransactionRecord> log = new ArrayList<TransactionRecord>();
		for (String[] r : new String[][] { { "充值", "50.00" }, { "消费", "2.00" } }) {
			TransactionRecord t = new TransactionRecord();
			t.setType(r[0]);
			t.setAmount(r[1]);
			t.setTime("2026-12-01 08:30:00");
			log.add(t);
		}
		RecordMessage card = new RecordMessage();
		card.setLog(log);
		Intent i = new Intent(RuntimeEnvironment.getApplication(), CardRecordActivity.class);
		// The log travels as a RecordMessage extra, so this screen needs neither a card nor the
		// backend.
		i.putExtra("log", card);
		i.putExtra("service_name", "绵阳公交卡充值");
		Activity a = Robolectric.buildActivity(CardRecordActivity.class, i).setup().get();
		ListView list = (ListView) a.findViewById(R.id.mListView);
		assertEquals(2, list.getAdapter().getCount());
		// Row 1 is the second record: its type is shown as given, and its amount gains the suffix,
		// so 2.00 becomes 2.00元.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("消费", ((TextView) row.findViewById(R.id.tvType)).getText().toString());
		assertEquals("2.00元", ((TextView) row.findViewById(R.id.tvMoney)).getText().toString());
		assertEquals("交易明细", text(a, R.id.titlebar_tv));
	}
}
