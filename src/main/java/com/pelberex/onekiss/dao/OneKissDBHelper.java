/*
 * Opens the app's single SQLite file and defines its five tables, which the DAO classes reach
 * through getInstance and the TABLE_ constants. Each table has an AUTOINCREMENT _id, so ids are
 * never reused after a delete; the DAOs rely on this to order rows and to delete rows they read
 * before. The whole schema is written in onCreate.
 */
package com.pelberex.onekiss.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 本地数据库：待上传的购买完成结果和赠票确认、卡内交易记录、卡操作状态、系统消息
 */
public class OneKissDBHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "onekiss.db";
	/**
	 * onCreate runs only when the file does not yet exist, so a table or column added there
	 * reaches existing installs only through a higher DB_VERSION and code in onUpgrade.
	 */
	private static final int DB_VERSION = 1;

	public static final String TABLE_UPLOAD_BUY_RESULT = "upload_buy_result";
	public static final String TABLE_UPLOAD_GIVE_TICKET_RESULT = "upload_give_ticket_result";
	public static final String TABLE_OPERATION = "operation";
	public static final String TABLE_CARD_OPERATION_STATE = "card_operation_state";
	public static final String TABLE_SYSTEM_MSG = "system_msg";

	private static OneKissDBHelper instance;
	/**
	 * Always the application context, since getInstance passes only that in; getInstance compares
	 * it by reference to decide whether to reuse this helper.
	 */
	private final Context appContext;

	private OneKissDBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		appContext = context;
	}

	/** One helper per application: a new application (a restarted process) opens its own database. */
	public static synchronized OneKissDBHelper getInstance(Context context) {
		if (instance == null || instance.appContext != context.getApplicationContext()) {
			instance = new OneKissDBHelper(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The DAOs put and read these columns by exact name, so renaming one here needs the same
		// change in its DAO, or getColumnIndex there will not find it.
		db.execSQL("CREATE TABLE " + TABLE_UPLOAD_BUY_RESULT + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, UserID TEXT, Account TEXT, Token TEXT,"
				+ " CenterSeq TEXT, OrderId TEXT, OrderState TEXT, Tradeno TEXT, CreditCardNumber TEXT, Sstimes TEXT, Taccode TEXT)");
		db.execSQL("CREATE TABLE " + TABLE_UPLOAD_GIVE_TICKET_RESULT + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, UserID TEXT, Account TEXT, Token TEXT,"
				+ " CenterSeq TEXT, OrderId TEXT, Payment TEXT, RecvAcc TEXT, Aid TEXT, CardNo TEXT, Service_id TEXT, Service_type INTEGER)");
		db.execSQL("CREATE TABLE " + TABLE_OPERATION + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, createTime TEXT, money INTEGER,"
				+ " opertionType INTEGER, hwType INTEGER, serviceId INTEGER, serviceType INTEGER, userId TEXT, accId TEXT)");
		db.execSQL("CREATE TABLE " + TABLE_CARD_OPERATION_STATE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, userId TEXT, serviceId TEXT, model TEXT,"
				+ " manufacturer TEXT, sdk TEXT, release TEXT, appVersion TEXT, state INTEGER, remark TEXT, createTime TEXT)");
		db.execSQL("CREATE TABLE " + TABLE_SYSTEM_MSG + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, NEWS_SYS_TYPE INTEGER, NEWS_SYS_INFO TEXT,"
				+ " CREATE_TIME TEXT, LINK_URL TEXT, NEW_SYS_NAME TEXT, PAYMENT_ORDER_ID TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
