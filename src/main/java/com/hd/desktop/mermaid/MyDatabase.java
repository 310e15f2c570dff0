/*
 * Keeps AppUnit rows in a single SQLite "apps" table, opened as a writable connection in the
 * constructor and held in mDB until close(). The helper creates the table on first use and drops
 * and recreates it when DATABASE_VERSION rises. Updates, deletes and lookups match rows by package
 * name, which has no unique constraint, so they act on every row with that name. The batch methods
 * run their loops inside one transaction that is marked successful only if the loop finishes
 * without throwing, and syncAllApps replaces the whole table in this way.
 */
package com.hd.desktop.mermaid;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

public class MyDatabase 
{
	// Database and table.
	static final String DATABASE_NAME = "com.hd.desktop.mermaid";
	static final String TABLE_NAME = "apps";
	/**
	 * Raising this triggers onUpgrade, which drops the table and every row in it.
	 */
	static final int DATABASE_VERSION = 1;
		
	// Table column names.
	static final String ID = "_id";
	static final String ROW_NAME = "name";
	static final String ROW_ICON_URL = "iconUrl";
	static final String ROW_PKG_NAME = "pkgName";
	static final String ROW_INSTALLED = "installed";
	
	Context mContext;
	MySQLiteHelper mSQLiteHelper;
	SQLiteDatabase mDB;
	
	/**
	 * Opening the writable database happens here, on the calling thread, and may create the file
	 * and table.
	 */
	public MyDatabase(Context context) 
	{
		mContext = context;
		mSQLiteHelper = new MySQLiteHelper(mContext);
		mDB = mSQLiteHelper.getWritableDatabase();
	}
	
	public void close()
	{
		mDB.close();
	}
	
	/**
	 * Inserts each app inside one transaction; if any insert throws, endTransaction rolls back the
	 * whole batch. Calling it twice adds duplicate rows, because only _id is unique.
	 */
	public void addApps(List<AppUnit> apps)
	{
		// Insert all apps in one transaction.
		mDB.beginTransaction();
		try{
			for(AppUnit app : apps) {
				ContentValues contentValues = new ContentValues();
		        contentValues.put(ROW_NAME, app.appName);
		        contentValues.put(ROW_ICON_URL, app.appIconURL);
		        contentValues.put(ROW_PKG_NAME, app.appPKGName);
		        contentValues.put(ROW_INSTALLED, app.installed);
		        mDB.insert(TABLE_NAME, null, contentValues);
			}
			mDB.setTransactionSuccessful();
		}
		finally {
			 mDB.endTransaction();
		}
	}
	
	// Add an app.
	public void addApp(AppUnit app) 
	{
		ContentValues contentValues = new ContentValues();
        contentValues.put(ROW_NAME, app.appName);
        contentValues.put(ROW_ICON_URL, app.appIconURL);
        contentValues.put(ROW_PKG_NAME, app.appPKGName);
        contentValues.put(ROW_INSTALLED, app.installed);
        mDB.insert(TABLE_NAME, null, contentValues);
	}
	
	/**
	 * Updates each app by package name inside one transaction; an app with no matching row changes
	 * nothing, because update never adds rows.
	 */
	public void updateApps(List<AppUnit> apps)
	{
		// Update all apps in one transaction.
		mDB.beginTransaction();
		try {
			for(AppUnit app : apps) {
				ContentValues updatedValues = new ContentValues();
				updatedValues.put(ROW_NAME, app.appName);
				updatedValues.put(ROW_ICON_URL, app.appIconURL);
				updatedValues.put(ROW_INSTALLED, app.installed);
				String where = ROW_PKG_NAME + " = ?";
				String[] params = { app.appPKGName };
				mDB.update(TABLE_NAME, updatedValues, where, params);
			}
			mDB.setTransactionSuccessful();
		}
		finally {
			mDB.endTransaction();
		}
	}
	
	// Delete all records, then add apps.
	public void syncAllApps(List<AppUnit> apps) 
	{
		mDB.beginTransaction();
		try {
			// "_id > -1" matches every autoincrement id, so this empties the table. The addApp
			// inserts join the same transaction, so if one of them throws the old rows come back,
			// and an empty list leaves the table empty.
			mDB.delete(TABLE_NAME, ID + " > -1", new String[0]);
			
			for(AppUnit app : apps) {
				addApp(app);
			}
			
			mDB.setTransactionSuccessful();
		}
		finally {
			mDB.endTransaction();
		}
	}
	
	// Update an app.
	public void updateApp(AppUnit app) 
	{
		ContentValues updatedValues = new ContentValues();
		updatedValues.put(ROW_NAME, app.appName);
		updatedValues.put(ROW_ICON_URL, app.appIconURL);
		updatedValues.put(ROW_INSTALLED, app.installed);
		String where = ROW_PKG_NAME + " = ?";
		String[] params = { app.appPKGName };
		mDB.update(TABLE_NAME, updatedValues, where, params);
	}
	
	/**
	 * Returns an open cursor over the rows with the app's package name, which is bound as a
	 * parameter; the caller must close the cursor.
	 */
	public Cursor query(AppUnit app) 
	{
		String sql = "SELECT * FROM " + TABLE_NAME + " WHERE " + ROW_PKG_NAME + " = ?";
		String[] params = { app.appPKGName };
		Cursor c = mDB.rawQuery(sql, params);
		
		return c;
	}
	
	// Delete an app.
	public void deleteApp(AppUnit app)
	{
		mDB.delete(TABLE_NAME, ROW_PKG_NAME + " = ?", new String[] { app.appPKGName });
	}
	
	/**
	 * Performs the same full delete as syncAllApps, without a transaction.
	 */
	public void deleteAllApps()
	{
		mDB.delete(TABLE_NAME, ID + " > -1", new String[0]);
	}
	
	class MySQLiteHelper extends SQLiteOpenHelper 
	{
		public MySQLiteHelper(Context context) 
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION); 
		}
		
		/**
		 * Only _id is constrained; the other columns accept nulls and repeated values.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TABLE_NAME + " (" +
					ID + " integer primary key autoincrement," +
					ROW_NAME + " text," +
					ROW_ICON_URL + " text," +
					ROW_PKG_NAME + " text," + 
					ROW_INSTALLED + " integer" + ");");
		}
	
		/**
		 * Any version increase discards all rows and recreates an empty table.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			onCreate(db);
		}
		
	}

}
