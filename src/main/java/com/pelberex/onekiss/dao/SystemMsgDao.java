/*
 * Caches received system messages in the system_msg table: addAllSystemMsgs appends a batch in one
 * transaction, and getAllSystemMsgs returns every stored message in display order.
 */
package com.pelberex.onekiss.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelberex.onekiss.bean.SystemMsg;

import java.util.ArrayList;
import java.util.List;

/**
 * 已收到的系统消息，按显示顺序读出：新消息在前，同一时间的按收到顺序
 */
public class SystemMsgDao {
	private OneKissDBHelper helper;

	public SystemMsgDao(Context context) {
		helper = OneKissDBHelper.getInstance(context);
	}

	public List<SystemMsg> getAllSystemMsgs() {
		List<SystemMsg> list = new ArrayList<SystemMsg>();
		// CREATE_TIME is TEXT, so it is compared as a string; equal times fall back to _id, the
		// insertion order, and in SQLite a NULL time sorts last under DESC. Times "B", "A", "B"
		// stored as ids 1, 2, 3 come back as 1, 3, 2.
		Cursor c = helper.getReadableDatabase().query(OneKissDBHelper.TABLE_SYSTEM_MSG, null, null, null, null, null, "CREATE_TIME DESC, _id");
		try {
			while (c.moveToNext()) {
				// _id is not copied into the message, so a message read here cannot be matched
				// back to its row.
				SystemMsg msg = new SystemMsg();
				msg.setNEWS_SYS_TYPE(c.getInt(c.getColumnIndex("NEWS_SYS_TYPE")));
				msg.setNEWS_SYS_INFO(c.getString(c.getColumnIndex("NEWS_SYS_INFO")));
				msg.setCREATE_TIME(c.getString(c.getColumnIndex("CREATE_TIME")));
				msg.setLINK_URL(c.getString(c.getColumnIndex("LINK_URL")));
				msg.setNEW_SYS_NAME(c.getString(c.getColumnIndex("NEW_SYS_NAME")));
				msg.setPAYMENT_ORDER_ID(c.getString(c.getColumnIndex("PAYMENT_ORDER_ID")));
				list.add(msg);
			}
		} finally {
			c.close();
		}
		return list;
	}

	public void addAllSystemMsgs(List<SystemMsg> msgs) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.beginTransaction();
		try {
			// No duplicate check: adding the same list twice stores every message twice.
			for (SystemMsg msg : msgs) {
				ContentValues values = new ContentValues();
				values.put("NEWS_SYS_TYPE", msg.getNEWS_SYS_TYPE());
				values.put("NEWS_SYS_INFO", msg.getNEWS_SYS_INFO());
				values.put("CREATE_TIME", msg.getCREATE_TIME());
				values.put("LINK_URL", msg.getLINK_URL());
				values.put("NEW_SYS_NAME", msg.getNEW_SYS_NAME());
				values.put("PAYMENT_ORDER_ID", msg.getPAYMENT_ORDER_ID());
				db.insert(OneKissDBHelper.TABLE_SYSTEM_MSG, null, values);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}
}
