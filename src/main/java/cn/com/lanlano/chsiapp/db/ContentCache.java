/*
 * Stores and fetches cached image and JSON bytes in CacheDbHelper's tables, looked up by source
 * URL plus a usedFor number. Each method opens a database handle from the shared helper and closes
 * it before returning. Reads return a zero-length array, not null, when nothing matches.
 */
package cn.com.lanlano.chsiapp.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class ContentCache {
	CacheDbHelper helper;

	public ContentCache(Context ctx) {
		helper = new CacheDbHelper(ctx);
	}

	/**
	 * Removes every image row tagged with this usedFor value, whatever its srcUrl.
	 */
	public void deleteImage(int contentId) {
		SQLiteDatabase db = helper.getReadableDatabase();
		db.execSQL("delete from image where usedFor=?",
				new Object[] { contentId + "" });
		db.close();
	}

	public void saveImage(String srcUrl, byte[] content, int usedFor) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.execSQL(
				"insert into image(srcUrl, content, usedFor) values(?,?,?)",
				new Object[] { srcUrl, content, usedFor + "" });
		db.close();
	}

	public byte[] getImage(String srcUrl, int usedFor) {
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = db.rawQuery(
				"select content from image where srcUrl=? and usedFor=?",
				new String[] { srcUrl, usedFor + "" });
		// If saveImage ran twice for one key, the cursor's first row wins; with no match the empty
		// array stays.
		c.moveToFirst();
		byte[] value = new byte[0];
		if (c.getCount() > 0)
			value = c.getBlob(0);
		c.close();
		db.close();
		return value;

	}

	/**
	 * Changes every json row with this srcUrl, whatever its old usedFor, and inserts nothing when
	 * none exists; saveJson adds new rows.
	 */
	public void updateJson(String srcUrl, byte[] json, int usedFor) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.execSQL("update json set content=?,usedFor=? where srcUrl=?",
				new Object[] { json, usedFor + "", srcUrl });
		db.close();

	}

	public byte[] getJson(String srcUrl, int usedFor) {
		SQLiteDatabase db = helper.getReadableDatabase();
		Cursor c = db.rawQuery(
				"select content from json where srcUrl=? and usedFor=?",
				new String[] { srcUrl, usedFor + "" });
		c.moveToFirst();
		byte[] value = new byte[0];
		if (c.getCount() > 0)
			value = c.getBlob(0);
		c.close();
		db.close();
		return value;
	}

	public void saveJson(String srcUrl, byte[] json, int usedFor) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.execSQL("insert into json(srcUrl, content, usedFor) values(?,?,?)",
				new Object[] { srcUrl, json, usedFor + "" });
		db.close();
	}
}
