/*
 * Stores string values by string key in one SQLite table, with a unique index on key. Reads insert
 * an empty row for an unknown key. Writes update the row and fall back to an insert when no row
 * matched.
 */
package com.mivenex.Utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class MyDatabaseHelper extends SQLiteOpenHelper {

	public final static String columns[] ={"val"};
	public final static String TABLE="keyval";
	public final static String CREATE_KeyVal = "CREATE TABLE keyval (" + "key text ,"
			+ "val text )";
	/**
	 * The unique index keeps at most one row per key, which the update-then-insert in setValue
	 * relies on.
	 */
	public final static String KeyVal_index = "CREATE UNIQUE INDEX keyval_index ON keyval (key);";

	private Context myContent;
	public MyDatabaseHelper(Context context,String name,SQLiteDatabase.CursorFactory factory,int version){
		super(context,name,factory,version);
		myContent = context;
	}

	@Override
	public void onCreate(SQLiteDatabase database) {
		// Schema errors are only printed, so a failure here leaves the table missing and later
		// queries fail.
		try
		{
			database.execSQL(CREATE_KeyVal);
			database.execSQL(KeyVal_index);

		} catch (SQLException err) {
			err.printStackTrace();
		} catch (Exception err) {
			err.printStackTrace();
		}

	}
    //数据库升级的时候会调用到onUpgrade方法，当数据库版本号变了就会做数据库升级
	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

	}
	
	/**
	 * Falls back to the default both for a missing key and for a key stored as an empty string.
	 */
	public String getValue(String key, String defaultVal) {
		String reVal = getValue(key);
		if (reVal.isEmpty()) {
			return defaultVal;
		}

		return reVal;
	}
	
	public String getValue(String key) {
		String reVal = "";
		SQLiteDatabase db = this.getReadableDatabase();
		
		Cursor cursor = db.query(TABLE, MyDatabaseHelper.columns, "key = ?", new String[] { key },
				null, null, null, null);
		if (cursor.moveToNext()) {
			reVal = cursor.getString(cursor.getColumnIndex("val"));
		} else {
			// A missing key gets an empty row, so the next lookup finds a row instead of inserting
			// again.
			setValue(key, "");
			
		}

		cursor.close();
		return reVal;
	}
	public void setValue(String key, String val) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		// set the value of each column!
		values.put("val", val);
		// update returns the number of rows changed; zero means the key is new, so the row is
		// inserted instead.
		if (db.update(MyDatabaseHelper.TABLE, values, "key=?", new String[] { key }) == 0)
			addValue(key, val);
	}

	public void addValue(String key, String val) {
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		// set the value of each column!
		values.put("key", key);
		values.put("val", val);
		db.insert(MyDatabaseHelper.TABLE, null, values);
	}
	

}
