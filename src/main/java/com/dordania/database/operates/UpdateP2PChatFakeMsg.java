package com.dordania.database.operates;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dordania.DordaNiaApplication;
import com.dordania.database.models.MP2PChatMsg;
import com.dordania.database.tables.P2PChatMsgTable;

/**
 * Rewrites a locally created one-to-one message, found by its fake id, once the server accepted it
 * (server sequence, time and state). A row the server sequence already names is replaced.
 */
public class UpdateP2PChatFakeMsg implements IDBOperator {

	private MP2PChatMsg msg;

	public UpdateP2PChatFakeMsg(MP2PChatMsg msg) {
		this.msg = msg;
	}

	@Override
	public void execute() throws DBOperatorException {
		try {
			DordaNiaApplication.getSelf().getSQLiteHelper().getWritableDatabase().updateWithOnConflict(
					P2PChatMsgTable.class.getSimpleName(), msg.toContentValues(), "target_user_id = ? AND msg_fake_id = ?",
					new String[] { String.valueOf(msg.targetUserId), String.valueOf(msg.msgFakeId) },
					SQLiteDatabase.CONFLICT_REPLACE);
		} catch (SQLException e) {
			throw new DBOperatorException("update fake message " + msg.msgFakeId, e);
		}
	}
}
