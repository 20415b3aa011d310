/*
 * Opens the version-1 SQLite file home.db and, when it is first created, builds two tables of the
 * same shape, image and json, each holding a BLOB keyed by source URL and an integer usedFor tag.
 */
package cn.com.lanlano.chsiapp.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class CacheDbHelper extends SQLiteOpenHelper {

	public Context context;

	public CacheDbHelper(Context context) {
		super(context, "home.db", null, 1);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Only _id is unique, so nothing stops two rows with the same srcUrl and usedFor.
		db.execSQL("create table image(_id integer primary key autoincrement, "
				+ "srcUrl varchar2(2000), " + "content BLOB, "
				+ "usedFor integer)");
		db.execSQL("create table json(_id integer primary key autoincrement, "
				+ "srcUrl varchar2(2000), " + "content BLOB, "
				+ "usedFor integer)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only logs the two versions; existing tables and rows are left as they are.
		Log.d("ConfigDBOpenHelper", "oldVersion:" + oldVersion + " newVersion:"
				+ newVersion);
	}

}
