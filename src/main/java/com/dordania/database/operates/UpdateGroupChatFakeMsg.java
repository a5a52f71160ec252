package com.dordania.database.operates;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dordania.DordaNiaApplication;
import com.dordania.database.models.MGroupChatMsg;
import com.dordania.database.tables.GroupChatMsgTable;

/**
 * Rewrites a locally created group message, found by its fake id, once the server accepted it
 * (server sequence, time and state). A row the server sequence already names is replaced.
 */
public class UpdateGroupChatFakeMsg implements IDBOperator {

	private MGroupChatMsg msg;

	public UpdateGroupChatFakeMsg(MGroupChatMsg msg) {
		this.msg = msg;
	}

	@Override
	public void execute() throws DBOperatorException {
		try {
			DordaNiaApplication.getSelf().getSQLiteHelper().getWritableDatabase().updateWithOnConflict(
					GroupChatMsgTable.class.getSimpleName(), msg.toContentValues(), "group_chat_id = ? AND msg_fake_id = ?",
					new String[] { String.valueOf(msg.groupChatId), String.valueOf(msg.msgFakeId) },
					SQLiteDatabase.CONFLICT_REPLACE);
		} catch (SQLException e) {
			throw new DBOperatorException("update fake message " + msg.msgFakeId, e);
		}
	}
}
