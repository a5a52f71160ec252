/*
 * Queued operator that deletes rows from a message table chosen by its class, matched on
 * msg_fake_id alone.
 */
package com.dordania.database.operates;

import android.database.SQLException;

import com.dordania.DordaNiaApplication;
import com.dordania.database.tables.BaseTable;

/**
 * Removes a locally created message that was never sent, found by its fake id.
 */
public class DeleteFakeMsg implements IDBOperator {

	private String table;
	private int msgFakeId;

	public DeleteFakeMsg(Class<? extends BaseTable> msgTable, int msgFakeId) {
		// The table name is the class's simple name, taken once here.
		this.table = msgTable.getSimpleName();
		this.msgFakeId = msgFakeId;
	}

	@Override
	public void execute() throws DBOperatorException {
		try {
			DordaNiaApplication.getSelf().getSQLiteHelper().getWritableDatabase()
					.delete(table, "msg_fake_id = ?", new String[] { String.valueOf(msgFakeId) });
		} catch (SQLException e) {
			// An SQL failure is wrapped, so the caller sees one checked exception type.
			throw new DBOperatorException("delete fake message from " + table, e);
		}
	}
}
