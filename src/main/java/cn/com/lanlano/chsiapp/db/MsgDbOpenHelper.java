/*
 * Opens a per-user SQLite database and keeps its schema at version 3. The file name comes from the
 * userId saved in the logindata preferences, so each signed-in user gets a separate database file.
 * onCreate builds all four tables in their latest form. onUpgrade steps through each version after
 * the stored one, while onDowngrade drops every user table and reruns onCreate.
 */
package cn.com.lanlano.chsiapp.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class MsgDbOpenHelper extends SQLiteOpenHelper {
	/**
	 * Kept so that onUpgrade can reach the logindata preferences.
	 */
	public Context context;

	public MsgDbOpenHelper(Context context) {
		// The preferences are read before super runs, so the file name is fixed for the life of
		// this helper; with no saved userId the file is chsi.db. Version 3 must match the last
		// case handled in onUpgrade.
		super(context, context.getSharedPreferences("logindata", Context.MODE_PRIVATE).getString("userId", "chsi") + ".db", null, 3);
		this.context = context;	
	}
	
	/**
	 * Table names are gathered first and dropped only after the cursor is closed, so the schema
	 * does not change while sqlite_master is being read. android_metadata and sqlite_sequence are
	 * skipped because Android and SQLite maintain those tables themselves.
	 */
	private void dropAllTables(SQLiteDatabase db, boolean excludeSystemTables)
    {
        List<String> tables = new ArrayList<String>();

        Cursor cursor = db.rawQuery("SELECT * FROM sqlite_master WHERE type='table';", null);
        // On an empty result, moveToFirst leaves the cursor after the last row, so the loop body
        // never runs.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            // Relies on the column order of sqlite_master (type, name, tbl_name, rootpage, sql),
            // where index 1 is name.
            String tableName = cursor.getString(1);  // get the table name
            if (!tableName.equals("android_metadata") && 
                !tableName.equals("sqlite_sequence"))
            {
                tables.add(tableName);
            }

            cursor.moveToNext();
        }
        cursor.close();

        for (String tableName : tables)
        {
            db.execSQL("DROP TABLE IF EXISTS " + tableName);
        }
    }

	@Override
	public void onCreate(SQLiteDatabase db) {

		// onCreate writes the version-3 schema directly, so the answerable columns and
		// securityinfo that onUpgrade adds are already present here; a schema change must be made
		// in both places.
		db.execSQL("create table message(" +
				"_id integer primary key autoincrement, " +
				"senderId varchar2(50), " +
				"sys varchar2(50) , " +
				"senderName varchar2(50) , " +
				"msgId varchar2(50) , " +
				"content varchar2(4000) , " +
				"userId varchar2(50) , " +
				"date varchar2(50)," +
				"status varchar2(50) ," +
				"inorout varchar2(25) , " +
				"ifsuccess varchar2(25), " +
				"answerable varchar2(10)" + ")"
		);
		
		// Same columns as message, except that inorout is replaced by the integer newitems.
		db.execSQL("create table msglistview(" +
				"_id integer primary key autoincrement, " +
				"senderId varchar2(50), " +
				"sys varchar2(50) , " +
				"senderName varchar2(50) , " +
				"msgId varchar2(50) , " +
				"content varchar2(4000) , " +
				"userId varchar2(50) , " +
				"date varchar2(50)," +
				"status varchar2(50) , " +
				"newitems integer , " +
				"ifsuccess varchar2(25), " +
				"answerable varchar2(10)" + ")"
		);
		
		db.execSQL("create table news(" +
				"_id integer primary key autoincrement, " +
				"title varchar2(50), " +
				"url varchar2(2000) , " +
				"date varchar2(50) ," +				
				"photourl varchar2(2000), " +
				"photo BLOB   , " +
				"status varchar2(50) , " +
				"newsId varchar2(50), " +
				"istop boolean" + 															
				")"
		);
		db.execSQL("create table securityinfo(" +
				"_id integer primary key autoincrement, " +
				"uid varchar2(50), " +
				"key varchar2(50), " +
				"version varchar2(50))"
		);
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d("MsgDBOpenHelper", "onDowngrade  oldVersion:" + oldVersion + " newVersion:" + newVersion);
		// Drops everything rather than migrating back, so all stored messages, news and security
		// rows are lost on a downgrade.
		dropAllTables(db, true);
		onCreate(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d("MsgDBOpenHelper", "oldVersion:" + oldVersion + " newVersion:" + newVersion);
		// each case brings the schema up to that version; the old version itself is already applied
		for (int i = oldVersion + 1; i <= newVersion; i++) {
			// Upgrading from 1 to 3 runs case 2 and then case 3; upgrading from 2 to 3 runs only
			// case 3.
			switch (i) {
			case 2:				
				// Creates the same securityinfo table as onCreate, then clears every logindata
				// preference, including the userId that named this database file.
				db.execSQL("create table securityinfo(" +
						"_id integer primary key autoincrement, " +
						"uid varchar2(50), " +
						"key varchar2(50), " +
						"version varchar2(50))"
				);		
				//本地状态数据清除
				context.getSharedPreferences("logindata", Context.MODE_PRIVATE).edit().clear().commit();
				break;
			case 3:
				// Existing rows get an empty string in answerable rather than null; case 3 then
				// falls into default, which only breaks.
				db.execSQL("alter table message add column answerable varchar2(10) default ''");
				db.execSQL("alter table msglistview add column answerable varchar2(10) default ''");
			default:
				break;
			}
		}
	}

}
