/*
 * Upserts a row in two statements: an update by key first, then an insert only when nothing
 * matched, on the table named after the table interface's simple name, as SqlBuilder names tables.
 */
package com.dordania.database.operates;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dordania.DordaNiaApplication;
import com.dordania.database.tables.BaseTable;

/**
 * Writes a model's row: updates the row whose key column holds the key value, or inserts it when
 * there is none.
 */
public class UpdateModelData implements IDBOperator {

	private String table;
	private String keyColumn;
	private String keyValue;
	private ContentValues values;

	public UpdateModelData(Class<? extends BaseTable> tableClass, String keyColumn, String keyValue, ContentValues values) {
		this.table = tableClass.getSimpleName();
		this.keyColumn = keyColumn;
		this.keyValue = keyValue;
		this.values = values;
	}

	@Override
	public void execute() throws DBOperatorException {
		try {
			SQLiteDatabase db = DordaNiaApplication.getSelf().getSQLiteHelper().getWritableDatabase();
			// update returns how many rows changed, so 0 means no row holds keyValue. The insert
			// then lands under that key only if values itself carries keyColumn.
			if (db.update(table, values, keyColumn + " = ?", new String[] { keyValue }) == 0) {
				// insertOrThrow raises SQLException on a constraint failure, which the catch turns
				// into a DBOperatorException.
				db.insertOrThrow(table, null, values);
			}
		} catch (SQLException e) {
			throw new DBOperatorException("write " + table, e);
		}
	}
}
