/*
 * Stores the card's transaction records in the operation table: addAllSystemMsgs writes a batch in
 * one transaction, getAllOperationMsgs reads them back in insertion order, and the two delete
 * methods clear either the records from an earlier read or the whole table.
 */
package com.pelberex.onekiss.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelberex.onekiss.bean.OperationBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 卡内交易记录
 */
public class OperationBeanDao {
	private OneKissDBHelper helper;

	public OperationBeanDao(Context context) {
		helper = OneKissDBHelper.getInstance(context);
	}

	public List<OperationBean> getAllOperationMsgs() {
		List<OperationBean> list = new ArrayList<OperationBean>();
		// Ordered by _id, so records come back in the order they were added; an empty table gives
		// an empty list.
		Cursor c = helper.getReadableDatabase().query(OneKissDBHelper.TABLE_OPERATION, null, null, null, null, null, "_id");
		try {
			while (c.moveToNext()) {
				OperationBean bean = new OperationBean();
				bean.setId(c.getLong(c.getColumnIndex("_id")));
				bean.setCreateTime(c.getString(c.getColumnIndex("createTime")));
				bean.setMoney(c.getInt(c.getColumnIndex("money")));
				bean.setOpertionType(c.getInt(c.getColumnIndex("opertionType")));
				bean.setHwType(c.getInt(c.getColumnIndex("hwType")));
				bean.setServiceId(c.getInt(c.getColumnIndex("serviceId")));
				bean.setServiceType(c.getInt(c.getColumnIndex("serviceType")));
				bean.setUserId(c.getString(c.getColumnIndex("userId")));
				bean.setAccId(c.getString(c.getColumnIndex("accId")));
				list.add(bean);
			}
		} finally {
			c.close();
		}
		return list;
	}

	/**
	 * Removes every row, including ones added after the caller's last read; deleteOperationMsgs
	 * removes only the rows whose ids it is given.
	 */
	public void deleteAll() {
		helper.getWritableDatabase().delete(OneKissDBHelper.TABLE_OPERATION, null, null);
	}

	/**
	 * 保存交易记录
	 */
	public void addAllSystemMsgs(List<OperationBean> beans) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		try {
			for (OperationBean bean : beans) {
				ContentValues values = new ContentValues();
				values.put("createTime", bean.getCreateTime());
				values.put("money", bean.getMoney());
				values.put("opertionType", bean.getOpertionType());
				values.put("hwType", bean.getHwType());
				values.put("serviceId", bean.getServiceId());
				values.put("serviceType", bean.getServiceType());
				values.put("userId", bean.getUserId());
				values.put("accId", bean.getAccId());
				// Each bean gets its row id here, before the commit, so after an exception the
				// beans handled earlier hold ids of rows that were rolled back; a failed insert
				// gives -1.
				bean.setId(db.insert(OneKissDBHelper.TABLE_OPERATION, null, values));
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * 删除从本库读出的这些记录(按行号)
	 */
	public void deleteOperationMsgs(List<OperationBean> beans) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		try {
			for (OperationBean bean : beans) {
				// Matching by _id leaves any rows added after the list was read untouched.
				db.delete(OneKissDBHelper.TABLE_OPERATION, "_id=?", new String[] { String.valueOf(bean.getId()) });
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
}
