/*
 * Runs under Robolectric, which supplies the Android context that every DAO here is built from.
 * Each test stores beans, reads them back through the DAO's list method and deletes through its
 * delete method, checking counts and field values after each step. Two DAOs come from getInstance
 * and three from their constructors. The tests share no state beyond the application context.
 */
package com.pelberex.onekiss.data;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.pelberex.onekiss.bean.CardOperationState;
import com.pelberex.onekiss.bean.OperationBean;
import com.pelberex.onekiss.bean.SystemMsg;
import com.pelberex.onekiss.bean.UploadBuyResult;
import com.pelberex.onekiss.bean.UploadGiveTicketResult;
import com.pelberex.onekiss.dao.CardOperationStateDao;
import com.pelberex.onekiss.dao.OperationBeanDao;
import com.pelberex.onekiss.dao.SystemMsgDao;
import com.pelberex.onekiss.dao.UploadBuyResultDao;
import com.pelberex.onekiss.dao.UploadGiveTicketResultDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** Each store keeps what the flows give it, finds it again and deletes it as the flows do. */
@RunWith(RobolectricTestRunner.class)
public class DaoTest {

	/**
	 * The test application's context, from which each DAO below is created.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Builds a pending purchase whose fields are fixed except the order id, so two rows made here
	 * differ only by that id.
	 */
	private static UploadBuyResult buy(String orderId) {
		UploadBuyResult r = new UploadBuyResult();
		r.setUserID("10001");
		r.setOrderId(orderId);
		r.setOrderState("0");
		r.setTaccode("A1B2C3D4");
		return r;
	}

	@Test
	public void pendingPurchasesAreDeletedByOrderId() {
		UploadBuyResultDao dao = UploadBuyResultDao.getInstance(context);
		dao.addOneData(buy("O1"));
		dao.addOneData(buy("O2"));
		// Deletes with a fresh object rather than the stored row, so O1 can only be matched by its
		// order id. The null on the next line must leave the rows untouched and must not throw.
		dao.deletOneData(buy("O1"));
		dao.deletOneData(null);
		List<UploadBuyResult> left = dao.getAllUploadBuyResult();
		assertEquals(1, left.size());
		assertEquals("O2", left.get(0).getOrderId());
		// The taccode set in buy survives storage and comes back with the row.
		assertEquals("A1B2C3D4", left.get(0).getTaccode());
	}

	@Test
	public void pendingGiftsAreDeletedByOrderId() {
		UploadGiveTicketResultDao dao = UploadGiveTicketResultDao.getInstance(context);
		UploadGiveTicketResult gift = new UploadGiveTicketResult();
		gift.setOrderId("G1");
		gift.setRecvAcc("13900139000");
		gift.setService_type(3);
		dao.addOneData(gift);
		List<UploadGiveTicketResult> all = dao.getAllUploadGiveTicketResult();
		assertEquals("13900139000", all.get(0).getRecvAcc());
		assertEquals(3, all.get(0).getService_type());
		// Deletes with the row read back, after checking that the recipient account and the
		// service type were kept.
		dao.deletOneData(all.get(0));
		assertEquals(0, dao.getAllUploadGiveTicketResult().size());
	}

	@Test
	public void cardRecordsAreDeletedOnlyWhenSent() {
		OperationBeanDao dao = new OperationBeanDao(context);
		OperationBean a = new OperationBean();
		a.setMoney(500);
		a.setServiceId(2);
		OperationBean b = new OperationBean();
		b.setMoney(200);
		// Inserts 500 then 200, and the next read returns them in that order.
		dao.addAllSystemMsgs(Arrays.asList(a, b));
		List<OperationBean> read = dao.getAllOperationMsgs();
		assertEquals(500, read.get(0).getMoney());
		// subList(0, 1) passes only the 500 row, so exactly one row must remain: the 200 one.
		dao.deleteOperationMsgs(read.subList(0, 1));
		assertEquals(200, dao.getAllOperationMsgs().get(0).getMoney());
		assertEquals(1, dao.getAllOperationMsgs().size());
	}

	@Test
	public void cardOperationStatesAreDeletedOnlyWhenSent() {
		CardOperationStateDao dao = new CardOperationStateDao(context);
		CardOperationState s = new CardOperationState();
		s.setServiceId("2");
		s.setState(1);
		dao.addCardOperationState(s);
		List<CardOperationState> read = dao.getAllCardOperationStates();
		assertEquals(1, read.get(0).getState());
		// Deletes the whole list that was read back, which here is the single stored state.
		dao.deleteCardOperationStates(read);
		assertEquals(0, dao.getAllCardOperationStates().size());
	}

	@Test
	public void systemMessagesComeBackNewestFirst() {
		SystemMsgDao dao = new SystemMsgDao(context);
		SystemMsg old = new SystemMsg();
		old.setCREATE_TIME("2026-01-01 08:00:00");
		old.setNEWS_SYS_INFO("old");
		SystemMsg recent = new SystemMsg();
		recent.setCREATE_TIME("2026-02-01 08:00:00");
		recent.setNEWS_SYS_INFO("new");
		// The messages are inserted oldest first, yet the read must return the later CREATE_TIME
		// first.
		dao.addAllSystemMsgs(Arrays.asList(old, recent));
		List<SystemMsg> read = dao.getAllSystemMsgs();
		assertEquals("new", read.get(0).getNEWS_SYS_INFO());
		assertEquals("old", read.get(1).getNEWS_SYS_INFO());
	}
}
