/*
 * Keeps one lazily opened key-value SQLite store, app.db under the distribution path, behind a
 * shared instance. Every accessor first calls init(), which opens the helper again when it is
 * null, so the store recovers from a failed open or a clear() on the next read or write.
 */
package com.mivenex.Utils;

import android.content.Context;
import android.database.sqlite.SQLiteCantOpenDatabaseException;

public class DbUtil {
	private static DbUtil instance;
	private MyDatabaseHelper db;
	public boolean mInit = false;

	Context _context;

	public DbUtil(Context context) {
		_context = context;
		init();
	}

	public static DbUtil getInstance() {
		if (instance == null) {
			// Built with the application context.
			instance = new DbUtil(MyApplication.getInstance());
		}
		return instance;
	}

	public boolean init() {
		if (db != null)
			return true;

		try {
			String path = UtilsFile.getPath(Distribute.distribute()) + "/app.db";
			db = new MyDatabaseHelper(_context, path, null, 1);
			// Opening for writing here makes a bad path fail now, as
			// SQLiteCantOpenDatabaseException, rather than during a later read.
			db.getWritableDatabase();
			if (!mInit) {
				mInit = true;
			}
		} catch (SQLiteCantOpenDatabaseException ex) {
			// With db null, init() returns false and the next call tries again.
			db = null;
		}
		return db != null;
	}

	public void clear() {
		if (db != null) {
			db.close();
			db = null;
		}
	}

	public String getString(String key) {
		if (!init())
			return "";

		return db.getValue(key, "");
	}

	public String getString(String key, String def) {
		// When the store cannot be opened this returns "" rather than def.
		if (!init())
			return "";

		return db.getValue(key, def);
	}

	public void setString(String key, String value) {
		if (!init())
			return;

		db.setValue(key, value);
	}

	// 手势
	public String getPattern() {
		if (!init())
			return "";

		// The gesture pattern lives under a fixed key in the same store as the other strings.
		return db.getValue("sys.app.pattern");
	}

	public void setPattern(String value) {
		if (!init())
			return;

		db.setValue("sys.app.pattern", value);
	}
}
