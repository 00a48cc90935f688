package com.pelberex.onekiss.card;

import static com.pelberex.onekiss.card.VCardTest.click;
import static com.pelberex.onekiss.card.VCardTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.shadows.ShadowNfcAdapter;

import backend.BackendServer;
import backend.BackendState;

/** The physical card over NFC: read it, show its records, order a recharge. */
@Config(shadows = IsoDepCard.class)
public class RCardTest extends AppTestBase {

	static final String CARD_NO = "3100000012345678";
	private ActivityController<ServiceRCardRechargeActivity> controller;
	private ServiceRCardRechargeActivity screen;

	@Before
	public void card() throws Exception {
		IsoDepCard.replies.clear();
		IsoDepCard.log.clear();
		IsoDepCard.replies.put("00A404000E315041592E5359532E4444463031", "9000");
		IsoDepCard.replies.put("00A40000021001", "9000");
		IsoDepCard.replies.put("00B0950C08", CARD_NO + "9000");
		IsoDepCard.replies.put("805C000204", "00001388" + "9000");
		// one load of 20.00 at 2024-01-01 12:00:00
		IsoDepCard.replies.put("00B201C417", "0001000000000007D002000100000001" + "20240101120000" + "9000");
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(true);
		VCardTest.login(BackendState.DEMO_PHONE);
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ServiceRCardRechargeActivity.class)
				.putExtra("service_id", 3).putExtra("service_name", "卡");
		controller = Robolectric.buildActivity(ServiceRCardRechargeActivity.class, i).setup();
		screen = controller.get();
		final GridView grid = (GridView) screen.findViewById(R.id.eCardGridView);
		waitFor(() -> grid.getAdapter().getCount() == 3);
	}

	private void tap() throws Exception {
		Tag tag = Tag.createMockTag(new byte[] { 1, 2, 3, 4 }, new int[] { 3 }, new Bundle[] { new Bundle() }, 0L);
		controller.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
	}

	@Test
	public void readsCardShowsRecordsAndOrdersRechargeForIt() throws Exception {
		tap();
		waitFor(() -> text(screen, R.id.tvCardID).equals(CARD_NO));
		assertEquals("50.00元", text(screen, R.id.tvBalanceMoney));

		VCardTest.pick(screen, 0); // 20元
		click(screen.findViewById(R.id.btn_toRecharge));
		waitFor(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
		Intent pay = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(EPayActivity.class.getName(), pay.getComponent().getClassName());
		assertEquals(CARD_NO, pay.getStringExtra("SIMNO"));
		assertEquals(CARD_NO, BackendServer.requests("submit_order").get(0).param("CardId"));

		click(screen.findViewById(R.id.titlebar_tv_right)); // 交易记录
		Intent records = shadowOf(screen).getNextStartedActivity();
		CardRecordActivity r = Robolectric.buildActivity(CardRecordActivity.class, records).setup().get();
		assertEquals(1, ((ListView) r.findViewById(R.id.mListView)).getAdapter().getCount());
	}

	@Test
	public void unreadableCardOrNoCardBlocksRecharge() throws Exception {
		VCardTest.pick(screen, 0);
		click(screen.findViewById(R.id.btn_toRecharge));
		assertEquals("设备与卡片连接断开，请重新连接", String.valueOf(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));

		IsoDepCard.replies.put("00A404000E315041592E5359532E4444463031", "6A82");
		tap();
		waitFor(() -> MyDialog.dialog != null && MyDialog.dialog.isShowing());
		assertTrue(((TextView) MyDialog.dialog.findViewById(R.id.tvMsg)).getText().toString().startsWith("无法识别您的卡片"));
		assertTrue(BackendServer.requests("submit_order").isEmpty());
	}
}
