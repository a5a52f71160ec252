package com.dordania.database.operates;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dordania.DordaNiaApplication;
import com.dordania.database.tables.BaseTable;

/**
 * Inserts one row; a row with the same key is replaced, as the account is saved on every login.
 */
public class InsertOperator implements IDBOperator {

	private String table;
	private ContentValues values;

	public InsertOperator(Class<? extends BaseTable> tableClass, ContentValues values) {
		this.table = tableClass.getSimpleName();
		this.values = values;
	}

	@Override
	public void execute() throws DBOperatorException {
		try {
			SQLiteDatabase db = DordaNiaApplication.getSelf().getSQLiteHelper().getWritableDatabase();
			db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
		} catch (SQLException e) {
			throw new DBOperatorException("insert into " + table, e);
		}
	}
}
