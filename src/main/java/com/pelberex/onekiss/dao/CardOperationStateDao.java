/*
 * Keeps a local log of card-operation states in SQLite: addCardOperationState stores one record,
 * getAllCardOperationStates reads every stored record oldest first, and deleteCardOperationStates
 * removes exactly the records from an earlier read. Rows are matched by _id, which both add and
 * read copy into the bean, so the delete step works only on beans that came from this table.
 */
package com.pelberex.onekiss.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelberex.onekiss.bean.CardOperationState;

import java.util.ArrayList;
import java.util.List;

/**
 * 卡操作状态记录，上传成功后删除
 */
public class CardOperationStateDao {
	/**
	 * Shared per application through OneKissDBHelper.getInstance, so every DAO here writes to the
	 * one database file.
	 */
	private OneKissDBHelper helper;

	public CardOperationStateDao(Context context) {
		helper = OneKissDBHelper.getInstance(context);
	}

	public void addCardOperationState(CardOperationState state) {
		ContentValues values = new ContentValues();
		values.put("userId", state.getUserId());
		values.put("serviceId", state.getServiceId());
		values.put("model", state.getModel());
		values.put("manufacturer", state.getManufacturer());
		values.put("sdk", state.getSdk());
		values.put("release", state.getRelease());
		values.put("appVersion", state.getAppVersion());
		values.put("state", state.getState());
		values.put("remark", state.getRemark());
		values.put("createTime", state.getCreateTime());
		// insert returns the new row id, or -1 on error; a bean holding -1 later deletes nothing.
		state.setId(helper.getWritableDatabase().insert(OneKissDBHelper.TABLE_CARD_OPERATION_STATE, null, values));
	}

	public List<CardOperationState> getAllCardOperationStates() {
		List<CardOperationState> list = new ArrayList<CardOperationState>();
		// Ordered by _id, and with AUTOINCREMENT ids only grow, so older records come first; an
		// empty table gives an empty list.
		Cursor c = helper.getReadableDatabase().query(OneKissDBHelper.TABLE_CARD_OPERATION_STATE, null, null, null, null, null, "_id");
		try {
			while (c.moveToNext()) {
				CardOperationState state = new CardOperationState();
				state.setId(c.getLong(c.getColumnIndex("_id")));
				state.setUserId(c.getString(c.getColumnIndex("userId")));
				state.setServiceId(c.getString(c.getColumnIndex("serviceId")));
				state.setModel(c.getString(c.getColumnIndex("model")));
				state.setManufacturer(c.getString(c.getColumnIndex("manufacturer")));
				state.setSdk(c.getString(c.getColumnIndex("sdk")));
				state.setRelease(c.getString(c.getColumnIndex("release")));
				state.setAppVersion(c.getString(c.getColumnIndex("appVersion")));
				state.setState(c.getInt(c.getColumnIndex("state")));
				state.setRemark(c.getString(c.getColumnIndex("remark")));
				state.setCreateTime(c.getString(c.getColumnIndex("createTime")));
				list.add(state);
			}
		} finally {
			c.close();
		}
		return list;
	}

	/**
	 * 删除从本库读出的这些记录(按行号)
	 */
	public void deleteCardOperationStates(List<CardOperationState> states) {
		SQLiteDatabase db = helper.getWritableDatabase();
		// One transaction for the batch: if any delete throws, endTransaction runs without
		// setTransactionSuccessful and all of the deletes roll back.
		db.beginTransaction();
		try {
			for (CardOperationState state : states) {
				db.delete(OneKissDBHelper.TABLE_CARD_OPERATION_STATE, "_id=?", new String[] { String.valueOf(state.getId()) });
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
}
