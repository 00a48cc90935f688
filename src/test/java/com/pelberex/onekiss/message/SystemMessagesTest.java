package com.pelberex.onekiss.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelberex.onekiss.AppTestBase;
import com.pelberex.onekiss.ApplicationController;
import com.pelberex.onekiss.activity.AboutUsActivity;
import com.pelberex.onekiss.activity.BillDetailActivity;
import com.pelberex.onekiss.R;
import com.pelberex.onekiss.activity.MessageActivity;
import com.pelberex.onekiss.adapter.UnReadMessageAdapter;
import com.pelberex.onekiss.bean.NoReciveTicketMsg;
import com.pelberex.onekiss.bean.SystemMsg;
import com.pelberex.onekiss.util.MyDialog;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.simalliance.openmobileapi.SimulatedCard;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import backend.BackendServer;
import backend.BackendState;
import backend.TicketApi;

/** System messages: the rows' buttons and taps, pull to refresh. */
public class SystemMessagesTest extends AppTestBase {

	/**
	 * Set by open() and replaced whenever a test reopens the centre.
	 */
	private MessageActivity centre;
	private ListView list;

	private void open(final String words) throws Exception {
		centre = Messages.open();
		list = Messages.list(centre);
		// The adapter can be absent until the first load finishes, so it is checked before find()
		// walks the rows.
		waitFor(() -> list.getAdapter() != null && Messages.find(list, words) >= 0);
	}

	@Test
	public void drawingACouponAddsItOnceAndGreysTheButton() throws Exception {
		BackendState.User u = Messages.login();
		int coupons = u.coupons.size();
		open("礼券");
		final TextView get = Messages.button(list, "礼券");
		assertEquals("领券", get.getText().toString());
		get.performClick();
		// The button is disabled once the claim reply has arrived, which is when the user's coupon
		// list can be checked.
		waitFor(() -> !get.isEnabled());
		assertEquals("已领取", get.getText().toString());
		assertEquals(coupons + 1, u.coupons.size());
		assertEquals("乘车礼券", u.coupons.get(coupons).getString("COUPON_NAME"));

		// A redrawn row keeps the claim: it reads "已领取" and cannot be tapped again.
		final TextView again = Messages.button(list, "礼券");
		assertEquals("已领取", again.getText().toString());
		assertFalse(again.isEnabled());
		// Counting requests rather than rows shows that the claim reached the backend once,
		// however often the row is rebuilt.
		assertEquals(1, BackendServer.requests("usread_drawvolume").size());
		assertEquals(coupons + 1, u.coupons.size());
	}

	@Test
	public void theTicketMessagesShownOfflineAreOnlyTheSignedInUsersOwn() throws Exception {
		Messages.login();
		open("礼券");
		// The demo user's messages were loaded before this sign-in as another user, so any of them
		// shown below would belong to the wrong account.
		signIn(BackendState.OTHER_PHONE);
		backend.stop();
		final List<String> done = new ArrayList<String>();
		// With the backend stopped no row change is expected, so the test waits for the failed
		// e-ticket request to finish instead.
		ApplicationController.getInstance().getRequestQueue().addRequestFinishedListener(r -> done.add(r.getUrl()));
		centre = Messages.open();
		list = Messages.list(centre);
		waitFor(() -> done.stream().anyMatch(url -> url.endsWith("usread_eticket")));
		// Either nothing is listed or the demo user's coupon message is absent.
		assertTrue(list.getAdapter() == null || Messages.find(list, "礼券") < 0);
	}

	@Test
	public void billMessageOpensItsBillAndOneWithoutOrderIdOnlyToasts() throws Exception {
		BackendState.User u = Messages.login();
		// A bill message with an empty order id, whose button must not open a bill screen.
		BackendState.addSystemMsg(u, 4, "退款已到账", "", "账单");
		open("支付成功");
		int row = Messages.find(list, "支付成功");
		// Both the row tap and the row's button open the same bill, identified by the
		// paymentOrderId of the user's first bill.
		list.performItemClick(null, row, row);
		Intent bill = Messages.next(centre);
		assertEquals(BillDetailActivity.class.getName(), bill.getComponent().getClassName());
		assertEquals(u.bills.get(0).getString("PAYMENT_ORDER_ID"), bill.getStringExtra("paymentOrderId"));
		Messages.button(list, "支付成功").performClick();
		assertEquals(bill.getStringExtra("paymentOrderId"), Messages.next(centre).getStringExtra("paymentOrderId"));

		Messages.button(list, "退款已到账").performClick();
		assertEquals(null, Messages.next(centre));
		assertEquals("账单号为空，无法查看详情", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void linkMessageOpensThePageAndTicketMessageOpensItsServiceApp() throws Exception {
		Messages.login();
		open("赠送您"); // the ticket messages come after the system messages
		// The link message's button opens the in-app page with the message's URL and title.
		Messages.button(list, "使用指南").performClick();
		Intent page = Messages.next(centre);
		assertEquals(AboutUsActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("http://onekiss.example/html/guide.html", page.getStringExtra("link_url"));
		assertEquals("使用指南", page.getStringExtra("link_name"));

		Messages.button(list, "赠送您").performClick();
		// Without the service app installed, the button only shows a toast and starts nothing.
		assertEquals(null, Messages.next(centre));
		assertEquals("检测到相应服务未安装，请安装后再使用", ShadowToast.getTextOfLatestToast());
		PackageInfo app = new PackageInfo();
		app.packageName = "com.pelberex.metro";
		// Once the package is installed, the same button launches its main activity, flagged as
		// coming from a message.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
		Messages.button(list, "赠送您").performClick();
		Intent launch = Messages.next(centre);
		assertEquals("com.pelberex.metro.MainActivity", launch.getComponent().getClassName());
		assertTrue(launch.getBooleanExtra("isMessage", false));
	}

	@Test
	public void pullingDownAddsNewMessagesAboveTheKeptOnesInTheirOrder() throws Exception {
		BackendState.User u = Messages.login();
		open("欢迎使用");
		// The new message gets a creation time later than any of the others.
		BackendState.addSystemMsg(u, 1, "明日地铁延时运营", "", "").put("CREATE_TIME", "2099-01-01 08:00:00");
		Messages.pull(Messages.pullList(centre));
		waitFor(() -> Messages.find(list, "延时运营") >= 0);
		// Two unread_news requests were made: the first load and the pull.
		assertEquals(2, BackendServer.requests("unread_news").size());
		// The new message must come first, and the messages kept from before stay in their earlier
		// order.
		String[] order = { "延时运营", "支付成功", "使用指南", "欢迎使用" };
		for (int i = 1; i < order.length; i++) {
			assertTrue(order[i], Messages.find(list, order[i - 1]) < Messages.find(list, order[i]));
		}
		// Counting SystemMsg items rather than rows ignores header, footer and ticket rows; four
		// means the three kept messages plus the new one, with nothing duplicated by the refresh.
		int systemRows = 0;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			systemRows += list.getAdapter().getItem(i) instanceof SystemMsg ? 1 : 0;
		}
		assertEquals(4, systemRows);
		// The pull must also leave the refreshing state once its reply is in.
		assertFalse(Messages.pullList(centre).isRefreshing());
	}

	private static final String METRO_AID = "A0000003334344474A445A50";

	/** Claims the gift of the row through the adapter's claim, as the SIM answers; returns the row's button. */
	private TextView claim(BackendState.User u) throws Exception {
		open("赠送您");
		int row = Messages.find(list, "赠送您");
		// The item at the gift row is cast to the gift message type that the claim takes.
		NoReciveTicketMsg gift = (NoReciveTicketMsg) list.getAdapter().getItem(row);
		TextView get = Messages.button(list, "赠送您");
		// The list wraps the message adapter with its header and footer, so the adapter is
		// unwrapped to reach its claim method.
		UnReadMessageAdapter adapter = (UnReadMessageAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		// Clearing the static dialog lets the wait below tell a newly shown dialog from one left
		// over from an earlier step.
		MyDialog.dialog = null;
		adapter.getComlimentaryTicket(METRO_AID, "1", METRO_AID, u.userId, u.accId, u.token, "200", gift, get);
		waitFor(() -> MyDialog.dialog != null && MyDialog.dialog.isShowing());
		return get;
	}

	@Test
	public void claimingAGiftTicketLoadsItOntoThePersonalisedSim() throws Exception {
		final BackendState.User u = Messages.login();
		TicketApi.Order o = new TicketApi.Order();
		o.orderId = u.ticketMsgs.get(1).getString("ORDER_ID");
		o.userId = BackendState.user(BackendState.OTHER_PHONE).userId;
		o.serviceId = 1;
		o.goods.put(101, 2);
		o.reloadAmt = 200;
		o.useType = "2";
		o.recvAcc = u.accId;
		TicketApi.orders.put(o.orderId, o);
		// The card id the SIM answers here must reach the backend as CardId.
		SimulatedCard.setReply("00B0950C08", "5101000000001234" + "9000");
		SimulatedCard.setReply("805000020B01", "000001F4" + "0001" + "01" + "00" + "11223344" + "55667788" + "9000");
		final int before = u.tickets.get(0).getIntValue("ETICKET_NUM");

		final TextView get = claim(u);
		Dialog ask = MyDialog.dialog;
		assertEquals("是否现在领取?", ((TextView) ask.findViewById(R.id.tvMsg)).getText().toString());
		// Confirming the dialog starts the claim, and the button turns to 已领取 only once the claim
		// completes.
		ask.findViewById(R.id.btn_sure).performClick();
		waitFor(() -> "已领取".equals(get.getText().toString()));
		assertFalse(get.isEnabled());
		// The ticket count rises by 2 and the claimed message leaves the user's list, so one
		// message remains.
		assertEquals(before + 2, u.tickets.get(0).getIntValue("ETICKET_NUM"));
		assertEquals(1, u.ticketMsgs.size());
		assertEquals("5101000000001234", BackendServer.requests("receive_complimentary_ticket").get(0).params.get("CardId"));
	}

	@Test
	public void claimingOnASimWithoutTheServiceOffersToOpenIt() throws Exception {
		BackendState.User u = Messages.login();
		// With this card-id reply, the claim offers to open the service instead of asking to
		// claim.
		SimulatedCard.setReply("00B0950C08", "0000000000000000" + "9000");
		claim(u);
		Dialog offer = MyDialog.dialog;
		assertEquals("您未开通该服务,是否开通?", ((TextView) offer.findViewById(R.id.msgTv)).getText().toString());
		// In this case no claim request reaches the backend.
		assertEquals(0, BackendServer.requests("receive_complimentary_ticket").size());
	}
}
