/*
 * Covers the card on the SIM: reading its number and balance from SimulatedCard, recharging
 * through the payment screen, closing the service, and opening the service and the card. Its
 * static start, click and pick helpers are also used by RCardTest. openedCard signs in, sets the
 * SIM's replies for number and balance, and opens the recharge screen for service 2. It returns
 * once the button shows and the balance no longer reads 0.00元. Tests then drive dialogs and check
 * SimulatedCard's command log and the backend's recorded requests.
 */
package com.pelberex.onekiss.card;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelberex.onekiss.AppTestBase;
import com.pelberex.onekiss.R;
import com.pelberex.onekiss.activity.EPayActivity;
import com.pelberex.onekiss.activity.ServiceVCardOpenCardDetailActivity;
import com.pelberex.onekiss.activity.ServiceVCardRechargeActivity;
import com.pelberex.onekiss.activity.ServiceVCardRechargeDetailActivity;
import com.pelberex.onekiss.bean.VCardDetailBean;
import com.pelberex.onekiss.simCardtools.SIMCardUtil;
import com.pelberex.onekiss.util.MyDialog;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.simalliance.openmobileapi.SimulatedCard;

import java.util.List;

import backend.BackendServer;
import backend.BackendState;
import backend.PaymentService;

/** The virtual card on the SIM: its service screen, recharge, close, and opening the card. */
public class VCardTest extends AppTestBase {

	/**
	 * The number the SIM returns; the screen and the payment intent must echo it.
	 */
	static final String CARD_NO = "5101000000000001";

	@Before
	public void sim() {
		// The simulated SIM is cleared so its replies and log start empty, the SIM helper is
		// created, and the main looper is drained.
		SimulatedCard.clear();
		SIMCardUtil.getInstance();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static <T extends Activity> T start(Class<T> cls, int serviceId) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("service_id", serviceId).putExtra("service_name", "卡");
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	static void click(View v) {
		v.performClick();
		// Idling the main looper runs what the click posted, so callers can assert right after it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void pick(Activity a, int position) {
		GridView grid = (GridView) a.findViewById(R.id.eCardGridView);
		// The adapter's own view for the position is passed, so the item click carries a real
		// view.
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
	}

	private ServiceVCardRechargeActivity openedCard(String balanceHex) throws Exception {
		signIn(BackendState.DEMO_PHONE);
		SimulatedCard.setReply("00B0950C08", CARD_NO + "9000");
		SimulatedCard.setReply("805C000204", balanceHex + "9000");
		final ServiceVCardRechargeActivity a = start(ServiceVCardRechargeActivity.class, 2);
		waitFor(() -> a.findViewById(R.id.btn_toRecharge).getVisibility() == View.VISIBLE
				&& !text(a, R.id.tvBalanceMoney).equals("0.00元"));
		return a;
	}

	@Test
	public void showsCardAndBalanceFromSim() throws Exception {
		ServiceVCardRechargeActivity a = openedCard("000007D0");
		// 000007D0 is 0x7D0 = 2000 fen, shown as 20.00元.
		assertEquals("20.00元", text(a, R.id.tvBalanceMoney));
		assertEquals(CARD_NO, text(a, R.id.tvCardID));
		assertEquals("9.5折", text(a, R.id.tvDiscountRate));
		assertEquals(5, ((GridView) a.findViewById(R.id.eCardGridView)).getAdapter().getCount());
		assertEquals(a.getString(R.string.text_close_service), text(a, R.id.titlebar_tv_right));
	}

	@Test
	public void rechargePaysDiscountAndLoadsFaceValueOnSim() throws Exception {
		ServiceVCardRechargeActivity a = openedCard("000007D0");
		// Position 2 is the 50元 offer; at 9.5折 the amount charged is 50 × 100 × 0.95 = 4750 fen.
		pick(a, 2); // 50元 at 9.5折
		click(a.findViewById(R.id.btn_toRecharge));
		waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
		Intent payIntent = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(EPayActivity.class.getName(), payIntent.getComponent().getClassName());
		assertEquals(CARD_NO, payIntent.getStringExtra("SIMNO"));
		String orderId = payIntent.getStringExtra("OrderId");
		assertEquals(4750, PaymentService.order(orderId).amount);

		final EPayActivity pay = Robolectric.buildActivity(EPayActivity.class, payIntent).setup().get();
		click(pay.findViewById(R.id.btn_pay));
		waitFor(() -> MyDialog.dialog != null && MyDialog.dialog.isShowing());
		PaymentService.markPaid(orderId);
		// The initialize-for-load reply is set only after the order is paid, just before the
		// confirm.
		SimulatedCard.setReply("805000020B01", "000007D0000101000000000112345678" + "9000");
		click(MyDialog.dialog.findViewById(R.id.btn_sure));
		waitFor(() -> !BackendServer.requests("pay_completion").isEmpty());
		List<String> log = SimulatedCard.getLog();
		// The load command carries 00001388, i.e. 5000 fen, the face value rather than the 4750
		// paid.
		assertTrue(log.toString(), log.contains("805000020B0100001388000100000001"));
		assertEquals("0", BackendServer.requests("pay_completion").get(0).param("OrderState"));
	}

	@Test
	public void unpaidOrderIsNotLoaded() throws Exception {
		ServiceVCardRechargeActivity a = openedCard("000007D0");
		pick(a, 0);
		click(a.findViewById(R.id.btn_toRecharge));
		waitFor(() -> shadowOf(a).peekNextStartedActivityForResult() != null);
		EPayActivity pay = Robolectric.buildActivity(EPayActivity.class, shadowOf(a).getNextStartedActivityForResult().intent).setup().get();
		click(pay.findViewById(R.id.btn_pay));
		waitFor(() -> MyDialog.dialog != null && MyDialog.dialog.isShowing());
		click(MyDialog.dialog.findViewById(R.id.btn_sure));
		// Confirming an unpaid order only shows a toast: no pay_confirm is sent, and no command
		// starting 8050 or 8052 (the load prefixes used here) reaches the SIM.
		waitFor(() -> "订单未支付".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		assertTrue(BackendServer.requests("pay_confirm").isEmpty());
		for (String cmd : SimulatedCard.getLog()) {
			assertTrue(cmd, !cmd.startsWith("8050") && !cmd.startsWith("8052"));
		}
	}

	@Test
	public void closeOnlyWithZeroBalance() throws Exception {
		// 50 fen left on the card: closing is refused
		ServiceVCardRechargeActivity a = openedCard("00000032");
		// With the 0x32 = 50 fen balance set above, confirming the close is refused with a
		// balance-not-zero message and no delete request.
		click(a.findViewById(R.id.titlebar_tv_right));
		click(MyDialog.dialog.findViewById(R.id.confirmBtn));
		waitFor(() -> MyDialog.dialog.isShowing() && ((TextView) MyDialog.dialog.findViewById(R.id.msgTv)).getText().toString().contains("余额不为0"));
		assertTrue(BackendServer.requests("delete_userservice").isEmpty());

		// A zero balance reply lets the second close attempt through once the refusal dialog is
		// dismissed.
		SimulatedCard.setReply("805C000204", "00000000" + "9000");
		click(MyDialog.dialog.findViewById(R.id.confirmBtn));
		click(a.findViewById(R.id.titlebar_tv_right));
		click(MyDialog.dialog.findViewById(R.id.confirmBtn));
		waitFor(() -> "关闭服务成功".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		// Success removes service 2 from the user's services and hides the recharge button.
		assertTrue(!BackendState.user(BackendState.DEMO_PHONE).services.contains(2));
		assertEquals(View.GONE, a.findViewById(R.id.btn_toRecharge).getVisibility());
	}

	@Test
	public void openServiceThenOpenCardShowsItsDetail() throws Exception {
		// u is the backend's record for this user and is checked after each step.
		BackendState.User u = signIn(BackendState.OTHER_PHONE);
		final ServiceVCardRechargeDetailActivity d = start(ServiceVCardRechargeDetailActivity.class, 2);
		waitFor(() -> text(d, R.id.tv_service_name).length() > 0);
		click(d.findViewById(R.id.titlebar_tv_right)); // 开通服务
		waitFor(() -> d.findViewById(R.id.layout_openCard).getVisibility() == View.VISIBLE);
		// The open-card form is prefilled with the user's name.
		assertEquals(u.userName, text(d, R.id.tvName));
		assertEquals(d.getString(R.string.text_to_opencard), text(d, R.id.btn_toOpenCard));
		LinearLayout makeUp = (LinearLayout) d.findViewById(R.id.ll_cardDetail);
		((EditText) makeUp.getChildAt(0).findViewById(R.id.etValue)).setText("wang@onekiss.example");

		// Opening the card sends the typed extra fields; the first row's value is stored as the
		// card's email.
		click(d.findViewById(R.id.btn_toOpenCard));
		waitFor(() -> shadowOf(d).peekNextStartedActivity() != null);
		assertEquals(1, u.vcards.size());
		assertEquals("wang@onekiss.example", u.vcards.get(0).getString("email")); // what the user typed is sent
		Intent next = shadowOf(d).getNextStartedActivity();
		ServiceVCardOpenCardDetailActivity o = Robolectric.buildActivity(ServiceVCardOpenCardDetailActivity.class, next).setup().get();
		// The card detail screen shows the user's paper number and offers recharge, which starts
		// the recharge screen.
		assertEquals(u.paperNo, text(o, R.id.tvIC));
		assertEquals(o.getString(R.string.text_recharge), text(o, R.id.btn_recharge));
		// the make-up rows: e-mail, work unit
		assertTrue(((LinearLayout) o.findViewById(R.id.ll_cardDetail)).getChildCount() >= 2);
		click(o.findViewById(R.id.btn_recharge));
		assertEquals(ServiceVCardRechargeActivity.class.getName(), shadowOf(o).getNextStartedActivity().getComponent().getClassName());

		// a card not yet open there is opened by the same button
		u.vcards.clear();
		// The detail bean is reused with IF_OPEN set to 0 and the backend's card list emptied. The
		// same button must then open the card instead of starting a recharge.
		VCardDetailBean notOpen = (VCardDetailBean) next.getSerializableExtra(ServiceVCardOpenCardDetailActivity.KEY_VCARD_INFO_STRING);
		notOpen.setIF_OPEN(0);
		Intent again = new Intent(next).setClass(RuntimeEnvironment.getApplication(), ServiceVCardOpenCardDetailActivity.class)
				.putExtra(ServiceVCardOpenCardDetailActivity.KEY_VCARD_INFO_STRING, notOpen);
		ServiceVCardOpenCardDetailActivity o2 = Robolectric.buildActivity(ServiceVCardOpenCardDetailActivity.class, again).setup().get();
		click(o2.findViewById(R.id.btn_recharge));
		waitFor(() -> u.vcards.size() == 1);
		// Once the card is opened, the button's label switches to the recharge text.
		waitFor(() -> o2.getString(R.string.text_recharge).equals(text(o2, R.id.btn_recharge)));
	}
}
