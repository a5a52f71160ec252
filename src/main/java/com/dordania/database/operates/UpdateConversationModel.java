package com.dordania.database.operates;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.dordania.DordaNiaApplication;
import com.dordania.database.models.MConversation;
import com.dordania.database.tables.ConversationTable;

/**
 * Writes a conversation's latest message: updates the row with this id and mode, keeping its
 * new-message counter and top, or inserts a new row.
 */
public class UpdateConversationModel implements IDBOperator {

	private MConversation conversation;

	public UpdateConversationModel(MConversation conversation) {
		this.conversation = conversation;
	}

	@Override
	public void execute() throws DBOperatorException {
		String table = ConversationTable.class.getSimpleName();
		try {
			SQLiteDatabase db = DordaNiaApplication.getSelf().getSQLiteHelper().getWritableDatabase();
			if (db.update(table, conversation.toContentValuesUpdate(), "conversation_id = ? AND msg_mode = ?",
					new String[] { String.valueOf(conversation.conversationId), String.valueOf(conversation.msgMode) }) == 0) {
				db.insertOrThrow(table, null, conversation.toContentValues());
			}
		} catch (SQLException e) {
			throw new DBOperatorException("write conversation " + conversation.conversationId, e);
		}
	}
}
