/*
 * Drives the opening and closing of e-ticket service 1 from ServiceETicketActivity, and its
 * opening from a gift in the message centre, against the simulated backend and SIM.
 * cardWithoutService runs after the base sign-in: it removes the service from the demo user and
 * sets the card replies an opening needs. cardNumberAfterPersonalisation wraps the get_key handler
 * so the card reports the issued number only after the server's key commands. Tests check toasts,
 * screen labels and buttons, the user's services at the server, and the requests sent, including
 * which channel and SE id an opening used.
 */
package com.pelberex.onekiss.eticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.pelberex.onekiss.R;
import com.pelberex.onekiss.activity.BuyTicketActivity;
import com.pelberex.onekiss.activity.ServiceETicketActivity;
import com.pelberex.onekiss.adapter.UnReadMessageAdapter;
import com.pelberex.onekiss.bean.NoReciveTicketMsg;
import com.pelberex.onekiss.telecomCAP.TelecomCAPTool;
import com.pelberex.onekiss.util.SharePreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;
import org.simalliance.openmobileapi.SimulatedCard;

import backend.BackendServer;
import backend.BackendState;
import backend.TicketApi;
import chinatelecom.mwallet.open.service.INFCOpenAbility;

/** The e-ticket service: opening it on the SIM (carrier wallet, personalisation), closing it, the Chengdu opening and a gift's claim. */
public class ETicketServiceTest extends ETicketTestBase {

	@Before
	public void cardWithoutService() {
		// Declares NFC hardware and the NFC system feature present on the shadowed device.
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		// Without service 1, the screen offers to open it.
		user.services.remove(Integer.valueOf(1));
		SimulatedCard.setReply("80CA004400", "5E1D00019000"); // the SEID that the China Mobile wallet reads; none is stored
		// INITIALIZE UPDATE on the auxiliary domain: counter 0001, card random, card cryptogram
		SimulatedCard.setReply("8050000008", "000000000000000000000000" + "0001" + "112233445566" + "8877665544332211" + "9000");
	}

	/** Once the server has sent the last key command, the applet reads back the card number it issued. */
	private void cardNumberAfterPersonalisation() {
		backend.on("get_key", r -> {
			BackendServer.Reply reply = TicketApi.getKey(r);
			// From the ninth get_key call on, the card-number read returns the number in the
			// server's first opening record, which is the only one in a test. Earlier reads keep
			// the test's own reply.
			if (BackendServer.requests("get_key").size() >= 9) {
				SimulatedCard.setReply("00B0950C08", TicketApi.openings.values().iterator().next().cardNo + "9000");
			}
			return reply;
		});
	}

	@Test
	public void opensTheServiceOnTheSimThenOffersBuying() throws Exception {
		// Until personalisation ends, the card-number read gets a non-9000 reply.
		SimulatedCard.setReply("00B0950C08", "6A82");
		ServiceETicketActivity screen = start(ServiceETicketActivity.class,
				new Intent().putExtra("service_id", 1).putExtra("service_name", "成都地铁电子票"));
		TextView right = (TextView) screen.findViewById(R.id.titlebar_tv_right);
		waitFor(() -> screen.getString(R.string.text_open_service).equals(right.getText().toString()));
		// Installed before the click, so the wrapped handler covers the whole opening.
		cardNumberAfterPersonalisation();
		right.performClick();
		waitFor(() -> "开通服务成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(user.services.contains(1));
		// The SEID from the 80CA004400 reply is stored.
		assertEquals("5E1D0001", SharePreferenceManager.instance().getSeId(ctx));
		assertEquals("2", last("open_service_request").param("RqstType"));
		// The hashed text joins the stored SEID with the counter, card random and cryptogram set
		// in cardWithoutService, which ties this card command to those values.
		assertTrue(SimulatedCard.getLog().contains("8482000010" + BackendState.md5("MASTER|5E1D0001|0001|112233445566|8877665544332211").substring(0, 32)));
		assertEquals(screen.getString(R.string.text_close_service), right.getText().toString());
		// After opening, the label turns to close and the buy button shows.
		assertTrue(shown(screen.findViewById(R.id.btn_toBuy)));

		click(screen, R.id.btn_toBuy);
		Intent buy = waitForStarted(screen);
		assertEquals(BuyTicketActivity.class.getName(), buy.getComponent().getClassName());
		assertEquals(1, buy.getIntExtra("service_id", -1));
		// The buy screen gets the service id and the applet AID.
		assertEquals(AID, buy.getStringExtra("card_aid"));
	}

	@Test
	public void opensTheServiceOnATelecomSimThroughTheWalletPlugin() throws Exception {
		// Replaces signIn's subscriber id. With the wallet package installed and its service
		// bound, the opening goes through the plugin, as channel 02 and the ICCID as SeId show
		// below.
		shadowOf((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).setSubscriberId("460031234567890");
		PackageInfo wallet = new PackageInfo();
		wallet.packageName = TelecomCAPTool.telecomPlugPageName;
		shadowOf(ctx.getPackageManager()).installPackage(wallet);
		// Binding to the wallet's SeOprService yields this stub host.
		shadowOf((Application) ctx).setComponentNameAndServiceForBindService(
				new ComponentName(wallet.packageName, "SeOprService"), new INFCOpenAbility.Stub.Host());
		SimulatedCard.setReply("00B0950C08", "6A82");
		ServiceETicketActivity screen = start(ServiceETicketActivity.class,
				new Intent().putExtra("service_id", 1).putExtra("service_name", "成都地铁电子票"));
		TextView right = (TextView) screen.findViewById(R.id.titlebar_tv_right);
		waitFor(() -> screen.getString(R.string.text_open_service).equals(right.getText().toString()));
		cardNumberAfterPersonalisation();
		right.performClick();
		waitFor(() -> "开通服务成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(user.services.contains(1));
		assertEquals("02", last("get_key").param("ChannelId"));
		assertEquals(BackendState.DEMO_ICCID, BackendServer.requests("get_key").get(0).param("SeId"));
		assertEquals(screen.getString(R.string.text_close_service), right.getText().toString());
	}

	@Test
	public void closesTheServiceOnlyWithAnEmptyPurse() throws Exception {
		// The service is open, so the screen offers to close it.
		user.services.add(1);
		ServiceETicketActivity screen = start(ServiceETicketActivity.class,
				new Intent().putExtra("service_id", 1).putExtra("service_name", "成都地铁电子票"));
		TextView right = (TextView) screen.findViewById(R.id.titlebar_tv_right);
		waitFor(() -> screen.getString(R.string.text_close_service).equals(right.getText().toString()));
		right.performClick();
		click(waitForDialog(R.id.confirmBtn), R.id.confirmBtn);
		// signIn's 500-fen balance refuses the close, and no delete_userservice request is sent.
		waitFor(() -> ((TextView) waitForDialog(R.id.msgTv).findViewById(R.id.msgTv)).getText().toString().startsWith("余额不为0"));
		click(ShadowDialog.getLatestDialog(), R.id.confirmBtn);
		assertEquals(0, BackendServer.requests("delete_userservice").size());

		SimulatedCard.setReply("805C000204", "000000639000"); // 99 fen, less than a yuan
		right.performClick();
		click(waitForDialog(R.id.confirmBtn), R.id.confirmBtn);
		waitFor(() -> ((TextView) waitForDialog(R.id.msgTv).findViewById(R.id.msgTv)).getText().toString().startsWith("余额不为0"));
		click(ShadowDialog.getLatestDialog(), R.id.confirmBtn);
		// A balance under a yuan is refused as well.
		assertEquals(0, BackendServer.requests("delete_userservice").size());

		// A zero balance lets the close through and hides the buy button.
		SimulatedCard.setReply("805C000204", "000000009000");
		right.performClick();
		click(waitForDialog(R.id.confirmBtn), R.id.confirmBtn);
		waitFor(() -> "关闭服务成功".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(user.services.contains(1));
		assertFalse(shown(screen.findViewById(R.id.btn_toBuy)));
	}

	private NoReciveTicketMsg giftMessage(String orderId) {
		// Builds an unclaimed-ticket message for service 1 and the given order, with the backend's
		// SE domain.
		NoReciveTicketMsg info = new NoReciveTicketMsg();
		info.setSERVICE_ID(1);
		info.setORDER_ID(orderId);
		info.setMOBILE_SE_DOMAIN(TicketApi.MOBILE_SE_DOMAIN);
		return info;
	}

	@Test
	public void chengduFlowOpensTheServiceFromTheMessageCentre() throws Exception {
		SimulatedCard.setReply("00B0950C08", "00000000000000009000");
		// A bare activity hosts the adapter, and the TextView is the view passed as the claim
		// control.
		Activity messages = Robolectric.buildActivity(Activity.class).setup().get();
		TextView get = new TextView(messages);
		// Claiming the gift while the service is closed leads to the opening dialog confirmed
		// below.
		new UnReadMessageAdapter(messages).getComlimentaryTicket(AID, "1", AID, user.userId, user.accId, user.token, "200",
				giftMessage("G1"), get);
		cardNumberAfterPersonalisation();
		click(waitForDialog(R.id.confirmBtn), R.id.confirmBtn);
		waitFor(() -> "开通服务成功".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(user.services.contains(1));
		// The opening also uploads the phone's information, once.
		assertEquals(1, BackendServer.requests("upload_user_phone_info").size());
	}
}
