/*
 * Queues gift-ticket confirmations in the upload_give_ticket_result table, at most one row per
 * non-null order id. addOneData replaces an earlier row for the same order,
 * getAllUploadGiveTicketResult returns the queue in _id order, and deletOneData removes one
 * order's row once it is no longer needed. The singleton is tied to the helper that
 * OneKissDBHelper currently holds and is rebuilt when that helper changes.
 */
package com.pelberex.onekiss.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.pelberex.onekiss.bean.UploadGiveTicketResult;

import java.util.ArrayList;
import java.util.List;

/**
 * 未上传成功的赠票确认，上传成功后按订单号删除
 */
public class UploadGiveTicketResultDao {
	private static UploadGiveTicketResultDao instance;
	private OneKissDBHelper helper;

	private UploadGiveTicketResultDao(Context context) {
		helper = OneKissDBHelper.getInstance(context);
	}

	public static synchronized UploadGiveTicketResultDao getInstance(Context context) {
		// Compares helpers by reference; calling OneKissDBHelper.getInstance here may itself
		// replace the helper, in which case a new DAO is built on the new one.
		if (instance == null || instance.helper != OneKissDBHelper.getInstance(context)) {
			instance = new UploadGiveTicketResultDao(context);
		}
		return instance;
	}

	public void addOneData(UploadGiveTicketResult result) {
		ContentValues values = new ContentValues();
		values.put("UserID", result.getUserID());
		values.put("Account", result.getAccount());
		values.put("Token", result.getToken());
		values.put("CenterSeq", result.getCenterSeq());
		values.put("OrderId", result.getOrderId());
		values.put("Payment", result.getPayment());
		values.put("RecvAcc", result.getRecvAcc());
		values.put("Aid", result.getAid());
		values.put("CardNo", result.getCardNo());
		values.put("Service_id", result.getService_id());
		// Service_type is stored in an INTEGER column and read back with getInt, while every other
		// field is TEXT.
		values.put("Service_type", result.getService_type());
		// One row per order: a result queued again after a failed resend replaces the one there.
		if (result.getOrderId() != null) {
			// Queuing order "B" twice leaves one row, the newer one, with a higher _id, so it is
			// read after results queued in between.
			helper.getWritableDatabase().delete(OneKissDBHelper.TABLE_UPLOAD_GIVE_TICKET_RESULT, "OrderId=?", new String[] { result.getOrderId() });
		}
		// A null OrderId skips the delete above, so several such rows can exist, and deletOneData
		// will not remove them.
		helper.getWritableDatabase().insert(OneKissDBHelper.TABLE_UPLOAD_GIVE_TICKET_RESULT, null, values);
	}

	public List<UploadGiveTicketResult> getAllUploadGiveTicketResult() {
		List<UploadGiveTicketResult> list = new ArrayList<UploadGiveTicketResult>();
		// Rows come back oldest first by _id; an empty table gives an empty list.
		Cursor c = helper.getReadableDatabase().query(OneKissDBHelper.TABLE_UPLOAD_GIVE_TICKET_RESULT, null, null, null, null, null, "_id");
		try {
			while (c.moveToNext()) {
				UploadGiveTicketResult result = new UploadGiveTicketResult();
				result.setUserID(c.getString(c.getColumnIndex("UserID")));
				result.setAccount(c.getString(c.getColumnIndex("Account")));
				result.setToken(c.getString(c.getColumnIndex("Token")));
				result.setCenterSeq(c.getString(c.getColumnIndex("CenterSeq")));
				result.setOrderId(c.getString(c.getColumnIndex("OrderId")));
				result.setPayment(c.getString(c.getColumnIndex("Payment")));
				result.setRecvAcc(c.getString(c.getColumnIndex("RecvAcc")));
				result.setAid(c.getString(c.getColumnIndex("Aid")));
				result.setCardNo(c.getString(c.getColumnIndex("CardNo")));
				result.setService_id(c.getString(c.getColumnIndex("Service_id")));
				result.setService_type(c.getInt(c.getColumnIndex("Service_type")));
				list.add(result);
			}
		} finally {
			c.close();
		}
		return list;
	}

	/**
	 * 删除该订单号的记录；调用方按订单号从 map 取出，可能为 null
	 */
	public void deletOneData(UploadGiveTicketResult result) {
		if (result == null || result.getOrderId() == null) {
			return;
		}
		// Deletes by order id alone, so the row goes even if its other fields differ from the
		// result passed in.
		helper.getWritableDatabase().delete(OneKissDBHelper.TABLE_UPLOAD_GIVE_TICKET_RESULT, "OrderId=?", new String[] { result.getOrderId() });
	}
}
