package com.pelberex.onekiss.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.alibaba.fastjson.JSONObject;
import com.pelberex.onekiss.AppTestBase;
import com.pelberex.onekiss.ApplicationController;
import com.pelberex.onekiss.bean.OperationBean;
import com.pelberex.onekiss.dao.CardOperationStateDao;
import com.pelberex.onekiss.dao.OperationBeanDao;
import com.pelberex.onekiss.nfc.card.CardOperationResultManager;
import com.pelberex.onekiss.transaction.post.TransactionRecordsPostBackManager;
import com.pelberex.onekiss.transaction.post.TransactionRecordsPostBackService;
import com.pelberex.onekiss.util.SharePreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.simalliance.openmobileapi.SimulatedCard;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;

import backend.BackendServer;
import backend.BackendState;
import backend.UploadApi;

/** The background upload: card-operation states, stored physical-card records, then the records read from the SIM. */
public class RecordsUploadTest extends AppTestBase {

	/** One 23-byte record of the SIM's transaction log: amount in fen, type code, time (yyyyMMddHHmmss). */
	static String record(int fen, String type, String time) {
		// %08X writes the amount as eight upper-case hex digits, so 1000 fen becomes 000003E8; the
		// other parts of the record are fixed.
		return "0001" + "000000" + String.format("%08X", fen) + type + "000100000001" + time + "9000";
	}

	Context ctx;
	BackendState.User user;

	@Before
	public void phone() throws Exception {
		ctx = RuntimeEnvironment.getApplication();
		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSubscriberId("460001234567890");
		ApplicationController.operator = "0000";
		// The manager keeps the first Context it is given; every test runs in a new application.
		Field instance = TransactionRecordsPostBackManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		user = BackendState.user(BackendState.DEMO_PHONE);
		user.token = "TK1";
		SharePreferenceManager.instance().saveUserId(ctx, user.userId);
		SharePreferenceManager.instance().saveAccount(ctx, user.accId);
		SharePreferenceManager.instance().saveToken(ctx, user.token);
		// Clearing the card drops replies set by earlier tests; the replies below give record
		// types that the assertions show arriving as operation types 1 and 3.
		SimulatedCard.clear();
		SimulatedCard.setReply("00B201C417", record(1000, "02", "20240105093000"));
		SimulatedCard.setReply("00B202C417", record(200, "06", "20240106081500"));
		SimulatedCard.setReply("00B203C417", "6A83");
		ctx.sendBroadcast(new Intent("com.start.mSEService")); // ApplicationController binds the SIM
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void inTheBackgroundSendsWhatTheStoresAndTheCardHoldAndClearsIt() throws Exception {
		// One stored state and one stored transaction of 5000 for service 3: the state goes out
		// through upload_user_phone_info, and the transaction becomes the first user operation.
		CardOperationResultManager.getInstance().saveCardOperationState(ctx, "3", 4, "");
		CardOperationResultManager.getInstance().saveCardOperationTrans(ctx, "3", 3, "5000");
		ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(ctx.getPackageName(), 1, null);
		// Reporting the app's process as cached puts the app in the background for the service's
		// run.
		process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf(am).setProcesses(Collections.singletonList(process));

		ServiceController<TransactionRecordsPostBackService> service =
				Robolectric.buildService(TransactionRecordsPostBackService.class).create().startCommand(0, 1);
		final OperationBeanDao dao = new OperationBeanDao(ctx);
		// Five operations are the stored one plus four card records, while the four kept locally
		// are only the card records.
		waitFor(() -> UploadApi.userOperations.size() == 5 && dao.getAllOperationMsgs().size() == 4); // first run after 10 s
		service.destroy();

		assertEquals(1, UploadApi.phoneUseInfos.size());
		assertEquals("4", UploadApi.phoneUseInfos.get(0).getString("state"));
		// States that were sent are removed from the local store.
		assertTrue(new CardOperationStateDao(ctx).getAllCardOperationStates().isEmpty());
		JSONObject stored = UploadApi.userOperations.get(0);
		assertEquals(3, stored.getIntValue("serviceId"));
		assertEquals(5000, stored.getIntValue("money"));
		// The user's two services (1 and 2) each read two records off the card, in order.
		String sent = "";
		for (JSONObject op : UploadApi.userOperations.subList(1, 5)) {
			sent += op.getIntValue("serviceId") + ":" + op.getIntValue("money") + ":" + op.getIntValue("opertionType")
					+ ":" + op.getString("createTime") + ":" + op.getString("userId") + " ";
		}
		String u = user.userId;
		assertEquals("1:1000:1:20240105093000:" + u + " 1:200:3:20240106081500:" + u + " 2:1000:1:20240105093000:" + u
				+ " 2:200:3:20240106081500:" + u + " ", sent);
		// Records kept locally follow the sending order, with service 1 first and service 2 last.
		List<OperationBean> kept = dao.getAllOperationMsgs();
		assertEquals(1, kept.get(0).getServiceId());
		assertEquals(2, kept.get(3).getServiceId());
	}

	@Test
	public void withNoStoredRecordsReadsTheCardAndSendsOnlyRecordsNotSentBefore() throws Exception {
		TransactionRecordsPostBackManager manager = TransactionRecordsPostBackManager.getInstance(ctx);
		// With no stored state there is no state upload, and the four card records go out in a
		// single user_operation request.
		manager.upload();
		waitFor(() -> new OperationBeanDao(ctx).getAllOperationMsgs().size() == 4);
		assertEquals(4, UploadApi.userOperations.size());
		assertTrue(BackendServer.requests("upload_user_phone_info").isEmpty());

		// A third record now answers where the read used to stop, and the stop moves to the fourth
		// read.
		SimulatedCard.setReply("00B203C417", record(300, "09", "20240107180000"));
		SimulatedCard.setReply("00B204C417", "6A83");
		// The second run sends only the new record, once per service: 2 more in one further
		// request, making 6 in all, each with money 300 and operation type 2.
		manager.upload();
		waitFor(() -> new OperationBeanDao(ctx).getAllOperationMsgs().size() == 6);
		assertEquals(2, BackendServer.requests("user_operation").size());
		assertEquals(6, UploadApi.userOperations.size());
		for (JSONObject op : UploadApi.userOperations.subList(4, 6)) {
			assertEquals(300, op.getIntValue("money"));
			assertEquals(2, op.getIntValue("opertionType"));
		}
	}

	@Test
	public void aBackendErrorKeepsTheRecordsAndOnlyAStateErrorLetsTheChainGoOn() throws Exception {
		SharePreferenceManager.instance().saveUserId(ctx, "99999"); // a user the backend does not know
		CardOperationResultManager.getInstance().saveCardOperationState(ctx, "3", 3, "写卡失败");
		CardOperationResultManager.getInstance().saveCardOperationTrans(ctx, "3", 3, "5000");
		// Restoring the real id means only what was stored under 99999 carries the unknown user.
		SharePreferenceManager.instance().saveUserId(ctx, user.userId);

		TransactionRecordsPostBackManager.getInstance(ctx).upload();
		// There are two toasts, one per failed upload: the state upload fails but the chain still
		// moves on to the stored records, and their failure stops it before the user's services
		// are requested.
		waitFor(() -> ShadowToast.shownToastCount() == 2);
		assertEquals("记录的用户不存在", ShadowToast.getTextOfLatestToast());
		assertEquals(1, BackendServer.requests("upload_user_phone_info").size());
		assertEquals(1, BackendServer.requests("user_operation").size());
		assertTrue(BackendServer.requests("user_service").isEmpty());
		assertEquals(1, new CardOperationStateDao(ctx).getAllCardOperationStates().size());
		assertEquals(1, new OperationBeanDao(ctx).getAllOperationMsgs().size());
		assertTrue(UploadApi.phoneUseInfos.isEmpty() && UploadApi.userOperations.isEmpty());
	}
}
