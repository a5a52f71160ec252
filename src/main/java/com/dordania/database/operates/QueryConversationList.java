/*
 * Reads conversation rows, optionally filtered, turns them into DConversation objects, attaches
 * group chat data found by a second query, and hands the list to the listener. Subclasses pass a
 * selection to the protected constructor; the default one reads every row. The group lookup runs
 * after the first cursor is closed, as one IN query over the collected group ids.
 */
package com.dordania.database.operates;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.protobuf.InvalidProtocolBufferException;
import com.dordania.DordaNiaApplication;
import com.dordania.database.models.MConversation;
import com.dordania.database.models.MGroupChat;
import com.dordania.database.tables.ConversationTable;
import com.dordania.database.tables.GroupChatTable;
import com.dordania.database.tablesUtils.SqlBuilder;
import com.dordania.models.DConversation;
import com.dordania.models.DGroupChat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Loads the stored conversations, unsorted. A group conversation (msgMode 1) gets its stored group
 * chat; without one it keeps the empty default, which means "not loaded".
 */
public class QueryConversationList implements IQueryOperator {

	public interface IQueryCallback<T> {
		void queryCallback(List<T> list);
	}

	/**
	 * Raw type, so the typed listener from setQueryListener is called without a compile-time
	 * element check.
	 */
	public IQueryCallback mCallback;
	private String mSelection;
	private String[] mSelectionArgs;

	public QueryConversationList() {
		// A null selection makes db.query return every conversation row.
		this(null);
	}

	protected QueryConversationList(String selection, String... selectionArgs) {
		this.mSelection = selection;
		this.mSelectionArgs = selectionArgs;
	}

	@Override
	public void execute() {
		List<DConversation> result = new ArrayList<DConversation>();
		List<Long> groupIdList = new ArrayList<Long>();
		SQLiteDatabase db = DordaNiaApplication.getSelf().getSQLiteHelper().getReadableDatabase();
		Cursor cursor = db.query(ConversationTable.class.getSimpleName(), null, mSelection, mSelectionArgs,
				null, null, null);
		while (cursor.moveToNext()) {
			DConversation conversation = new MConversation(cursor).toDConversation();
			if (conversation.msgMode == 1) {
				groupIdList.add(conversation.conversationId);
			}
			result.add(conversation);
		}
		cursor.close();

		// Skipped when no group conversation was found, so no second query runs.
		if (!groupIdList.isEmpty()) {
			HashMap<Long, DGroupChat> groupChatMap = new HashMap<Long, DGroupChat>();
			cursor = SqlBuilder.queryIn(db, GroupChatTable.class.getSimpleName(), "group_id", groupIdList);
			while (cursor.moveToNext()) {
				try {
					DGroupChat groupChat = new MGroupChat(cursor).toDGroupChat();
					groupChatMap.put(groupChat.groupId, groupChat);
				} catch (InvalidProtocolBufferException e) {
					e.printStackTrace();
				}
			}
			cursor.close();
			for (DConversation conversation : result) {
				// Only group conversations are looked up, as the map holds group ids only.
				DGroupChat groupChat = conversation.msgMode == 1 ? groupChatMap.get(conversation.conversationId) : null;
				if (groupChat != null) {
					conversation.groupChat = groupChat;
				}
			}
		}
		// With no listener set, the result is dropped.
		if (mCallback != null) {
			mCallback.queryCallback(result);
		}
	}

	public void setQueryListener(IQueryCallback<DConversation> listener) {
		mCallback = listener;
	}
}
