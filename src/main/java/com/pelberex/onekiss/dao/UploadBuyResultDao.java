/*
 * Queues purchase-completion results in the upload_buy_result table, one row per order id.
 * addOneData replaces any row for the same order id, getAllUploadBuyResult returns the queue
 * oldest first, and deletOneData removes a result by order id. The singleton follows the helper
 * that OneKissDBHelper currently holds.
 */
package com.pelberex.onekiss.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.pelberex.onekiss.bean.UploadBuyResult;

import java.util.ArrayList;
import java.util.List;

/**
 * 未上传成功的购买完成结果，上传成功后按订单号删除
 */
public class UploadBuyResultDao {
	private static UploadBuyResultDao instance;
	private OneKissDBHelper helper;

	private UploadBuyResultDao(Context context) {
		helper = OneKissDBHelper.getInstance(context);
	}

	public static synchronized UploadBuyResultDao getInstance(Context context) {
		// Rebuilt whenever OneKissDBHelper.getInstance returns a different helper, for example
		// after it has been replaced for a new application context, so later writes go through the
		// current helper.
		if (instance == null || instance.helper != OneKissDBHelper.getInstance(context)) {
			instance = new UploadBuyResultDao(context);
		}
		return instance;
	}

	public void addOneData(UploadBuyResult result) {
		ContentValues values = new ContentValues();
		values.put("UserID", result.getUserID());
		values.put("Account", result.getAccount());
		values.put("Token", result.getToken());
		values.put("CenterSeq", result.getCenterSeq());
		values.put("OrderId", result.getOrderId());
		values.put("OrderState", result.getOrderState());
		values.put("Tradeno", result.getTradeno());
		values.put("CreditCardNumber", result.getCreditCardNumber());
		values.put("Sstimes", result.getSstimes());
		values.put("Taccode", result.getTaccode());
		// One row per order: a result queued again after a failed resend replaces the one there.
		if (result.getOrderId() != null) {
			// Adding order "A" a second time drops the first row and inserts a new one with a
			// higher _id, so "A" moves to the end of the read order.
			helper.getWritableDatabase().delete(OneKissDBHelper.TABLE_UPLOAD_BUY_RESULT, "OrderId=?", new String[] { result.getOrderId() });
		}
		// With a null OrderId nothing was deleted above, so such results accumulate as separate
		// rows that deletOneData skips.
		helper.getWritableDatabase().insert(OneKissDBHelper.TABLE_UPLOAD_BUY_RESULT, null, values);
	}

	public List<UploadBuyResult> getAllUploadBuyResult() {
		List<UploadBuyResult> list = new ArrayList<UploadBuyResult>();
		// Oldest first by _id; the list is empty when nothing is queued.
		Cursor c = helper.getReadableDatabase().query(OneKissDBHelper.TABLE_UPLOAD_BUY_RESULT, null, null, null, null, null, "_id");
		try {
			while (c.moveToNext()) {
				UploadBuyResult result = new UploadBuyResult();
				result.setUserID(c.getString(c.getColumnIndex("UserID")));
				result.setAccount(c.getString(c.getColumnIndex("Account")));
				result.setToken(c.getString(c.getColumnIndex("Token")));
				result.setCenterSeq(c.getString(c.getColumnIndex("CenterSeq")));
				result.setOrderId(c.getString(c.getColumnIndex("OrderId")));
				result.setOrderState(c.getString(c.getColumnIndex("OrderState")));
				result.setTradeno(c.getString(c.getColumnIndex("Tradeno")));
				result.setCreditCardNumber(c.getString(c.getColumnIndex("CreditCardNumber")));
				result.setSstimes(c.getString(c.getColumnIndex("Sstimes")));
				result.setTaccode(c.getString(c.getColumnIndex("Taccode")));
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
	public void deletOneData(UploadBuyResult result) {
		if (result == null || result.getOrderId() == null) {
			return;
		}
		// Removes every row with that order id, which addOneData keeps to at most one.
		helper.getWritableDatabase().delete(OneKissDBHelper.TABLE_UPLOAD_BUY_RESULT, "OrderId=?", new String[] { result.getOrderId() });
	}
}
