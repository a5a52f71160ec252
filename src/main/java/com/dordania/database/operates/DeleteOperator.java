/*
 * Generic queued delete: the table is chosen by its class and the rows by a where clause the
 * caller gives.
 */
package com.dordania.database.operates;

import android.database.SQLException;

import com.dordania.DordaNiaApplication;
import com.dordania.database.tables.BaseTable;

/**
 * Deletes the rows matching the where clause; the args bind to its "?" marks in order.
 */
public class DeleteOperator implements IDBOperator {

	private String table;
	private String whereClause;
	private String[] whereArgs;

	public DeleteOperator(Class<? extends BaseTable> tableClass, String whereClause, String... whereArgs) {
		this.table = tableClass.getSimpleName();
		this.whereClause = whereClause;
		// With no args the varargs array is empty; a null where clause makes SQLiteDatabase.delete
		// remove every row of the table.
		this.whereArgs = whereArgs;
	}

	@Override
	public void execute() throws DBOperatorException {
		try {
			DordaNiaApplication.getSelf().getSQLiteHelper().getWritableDatabase()
					.delete(table, whereClause, whereArgs);
		} catch (SQLException e) {
			throw new DBOperatorException("delete from " + table, e);
		}
	}
}
