/*
 * Runs one parameterised UPDATE on the table named after a table interface, using the database
 * from the application's SQLite helper; SQL errors are rethrown as DBOperatorException.
 */
package com.dordania.database.operates;

import android.content.ContentValues;
import android.database.SQLException;

import com.dordania.DordaNiaApplication;
import com.dordania.database.tables.BaseTable;

/**
 * Updates the rows matching the where clause; the args bind to its "?" marks in order.
 */
public class UpdateOperator implements IDBOperator {

	private String table;
	private ContentValues values;
	private String whereClause;
	private String[] whereArgs;

	/**
	 * whereArgs is varargs, so callers list the bound values directly. Their count must match the
	 * "?" marks in whereClause.
	 */
	public UpdateOperator(Class<? extends BaseTable> tableClass, ContentValues values, String whereClause, String... whereArgs) {
		this.table = tableClass.getSimpleName();
		this.values = values;
		this.whereClause = whereClause;
		this.whereArgs = whereArgs;
	}

	@Override
	public void execute() throws DBOperatorException {
		try {
			// The number of updated rows is dropped, so matching no row is not an error.
			DordaNiaApplication.getSelf().getSQLiteHelper().getWritableDatabase()
					.update(table, values, whereClause, whereArgs);
		} catch (SQLException e) {
			throw new DBOperatorException("update " + table, e);
		}
	}
}
