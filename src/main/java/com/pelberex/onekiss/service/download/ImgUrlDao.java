/*
 * Stores one row per image URL, with an integer id, in a private SQLite table reached through a
 * per-application singleton. getInstance builds the DAO on the application context, and the
 * SQLiteOpenHelper creates the table on first open. saveImgUrl writes rows and getInfos reads them
 * back by URL. Both data methods are synchronized on the one instance, so reads and writes through
 * it do not interleave.
 */
package com.pelberex.onekiss.service.download;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.pelberex.onekiss.bean.ImgUrl;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片地址记录表(每个 url 一条)
 */
public class ImgUrlDao {

	private static final String DB_NAME = "img_url.db";
	private static final String TABLE = "img_url";

	private static ImgUrlDao instance;
	private final Context appContext;
	private SQLiteOpenHelper helper;

	private ImgUrlDao(Context context) {
		appContext = context;
		helper = new SQLiteOpenHelper(context, DB_NAME, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// The unique constraint on url is what lets saveImgUrl replace an older row for
				// the same URL.
				db.execSQL("create table " + TABLE + " (_id integer primary key autoincrement, id integer, url text unique)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	/** 每个 Application 一个实例(进程重启后重新打开数据库) */
	public static synchronized ImgUrlDao getInstance(Context context) {
		// A new instance is made when the stored context is no longer the current application
		// context.
		if (instance == null || instance.appContext != context.getApplicationContext()) {
			instance = new ImgUrlDao(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * 查询 url 的记录
	 */
	public synchronized List<ImgUrl> getInfos(String url) {
		List<ImgUrl> list = new ArrayList<ImgUrl>();
		if (url == null) {
			return list;
		}
		Cursor cursor = helper.getReadableDatabase().query(TABLE, new String[]{"id", "url"}, "url = ?",
				new String[]{url}, null, null, null);
		while (cursor.moveToNext()) {
			list.add(new ImgUrl(cursor.getInt(0), cursor.getString(1)));
		}
		cursor.close();
		return list;
	}

	/**
	 * 保存记录,同一 url 只留最新一条
	 */
	public synchronized void saveImgUrl(ImgUrl imgUrl) {
		ContentValues values = new ContentValues();
		values.put("id", imgUrl.getId());
		values.put("url", imgUrl.getUrl());
		// CONFLICT_REPLACE deletes the row holding the same url and inserts a new one, so _id
		// changes each time a URL is saved again.
		helper.getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}
}
