/*
 * Opens a per-user SQLite database and creates or upgrades its tables. onCreate turns each table
 * interface in DBTables into a CREATE TABLE statement through SqlBuilder and runs the statements
 * in array order. onUpgrade moves a stored version forward one step at a time. The two getters
 * wrap the SQLiteOpenHelper ones and wait while another thread holds the database lock.
 */
package com.dordania.database.tablesUtils;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemClock;

import com.dordania.database.tables.AccountTable;
import com.dordania.database.tables.BoardTable;
import com.dordania.database.tables.ConversationTable;
import com.dordania.database.tables.GroupChatMsgTable;
import com.dordania.database.tables.GroupChatTable;
import com.dordania.database.tables.LevelTable;
import com.dordania.database.tables.MarkUserTable;
import com.dordania.database.tables.OfficialMsgTable;
import com.dordania.database.tables.OfficialTable;
import com.dordania.database.tables.P2PChatMsgTable;
import com.dordania.database.tables.PositionTable;
import com.dordania.database.tables.TeamTable;
import com.dordania.database.tables.UserTable;
import com.dordania.utils.WZLog;

public class SqLiteHelper extends SQLiteOpenHelper {
	
	private static String TAG = SqLiteHelper.class.getSimpleName();

	private static final String DB_NAME = "dordania_data.db";

	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing files, so each increase needs
	 * a matching step there.
	 */
	private static final int DB_VERSION = 4;
	
	/**
	 * The tables onCreate creates, in this order. getDBTables returns this same array, not a copy.
	 */
	@SuppressWarnings("rawtypes")
	private final Class[] DBTables = { 
			UserTable.class, 
			MarkUserTable.class,
			AccountTable.class,
			TeamTable.class,
			PositionTable.class,
			LevelTable.class,
			ConversationTable.class,
			P2PChatMsgTable.class,
			GroupChatTable.class,
			GroupChatMsgTable.class,
			OfficialTable.class,
			OfficialMsgTable.class,
			BoardTable.class
	};

	@SuppressWarnings("rawtypes")
	public Class[] getDBTables() {
		return DBTables;
	}

	public SqLiteHelper(Context context, long userId) {
		// The user id is put in front of the file name, so each user gets a separate database; for
		// example, id 42 opens 42dordania_data.db.
		super(context, userId + DB_NAME, null, DB_VERSION);
		WZLog.d(TAG, "onCreate");
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		WZLog.d(TAG, "onCreate start");
		// An SQLException ends the loop, so tables after the failing one are not created; the
		// exception is logged and not rethrown.
		try {
			for (Class clazz : DBTables) {
				String sql = SqlBuilder.createTable(clazz);
				WZLog.d(TAG, "create table sql :" + sql);
				db.execSQL(sql);
			}
		} catch (SQLException sqle) {
			sqle.printStackTrace();
			WZLog.e(TAG, "create table error :" + sqle.getMessage());
		}
		WZLog.d(TAG, "onCreate end");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		WZLog.d(TAG, "update database");
		
		// The steps fall through: each one increases oldVersion so that the next check matches.
		// For example, a version 2 database first gets the two OfficialTable columns and then the
		// BoardTable.
		if (oldVersion == 1) {
			db.execSQL(P2PChatMsgTable.Sql_update_1_2);
			db.execSQL(GroupChatMsgTable.Sql_update_1_2);
			oldVersion++;
		}
		if (oldVersion == 2) {
			db.execSQL("ALTER TABLE OfficialTable ADD COLUMN official_desc TEXT");
			db.execSQL("ALTER TABLE OfficialTable ADD COLUMN function_desc TEXT");
			oldVersion++;
		}
		
		if (oldVersion == 3) {
			String sql = SqlBuilder.createTable(BoardTable.class);
			WZLog.d(TAG, "create table sql :" + sql);
			db.execSQL(sql);
		}
		
		WZLog.d(TAG, "db version :" + oldVersion);
	}
	
	@Override
	public synchronized SQLiteDatabase getWritableDatabase() {
		SQLiteDatabase db = super.getWritableDatabase();
		// Polls every 10 ms while another thread holds the database lock and this thread does not.
		// Both getters are synchronized on the helper, so only one caller at a time can be inside
		// either of them.
		while(!db.isDbLockedByCurrentThread() && db.isDbLockedByOtherThreads()){
			SystemClock.sleep(10);
		}
		return db;
	}
	
	@Override
	public synchronized SQLiteDatabase getReadableDatabase() {
		SQLiteDatabase db = super.getReadableDatabase();
		while(!db.isDbLockedByCurrentThread() && db.isDbLockedByOtherThreads()){
			SystemClock.sleep(10);
		}
		return db;
	}
}
