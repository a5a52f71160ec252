/*
 * Builds share targets from all stored conversations in four reads. The conversation rows come
 * first, then one IN query each for users, group chats and official accounts, keyed by the ids
 * collected per msgMode. Each lookup fills a map from id to a Parcelable model. A final pass walks
 * the conversations in cursor order, picks the model from the map matching the mode, and wraps it
 * with its type and time.
 */
package com.dordania.database.operates;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcelable;

import com.google.protobuf.InvalidProtocolBufferException;
import com.dordania.DordaNiaApplication;
import com.dordania.database.models.MConversation;
import com.dordania.database.models.MGroupChat;
import com.dordania.database.models.MOfficial;
import com.dordania.database.models.MUser;
import com.dordania.database.tables.ConversationTable;
import com.dordania.database.tables.GroupChatTable;
import com.dordania.database.tables.OfficialTable;
import com.dordania.database.tables.UserTable;
import com.dordania.database.tablesUtils.SqlBuilder;
import com.dordania.models.DExpandableData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Loads the stored conversations as share targets: a P2P conversation gives its user (type 0), a
 * group one its group chat (type 1), an official one its account (type 2), each with the time of
 * its latest message. Conversations whose target is not stored are left out.
 */
public class QueryRecentConversationList implements IQueryOperator {

	public interface IQueryCallback<T> {
		void queryCallback(List<T> list);
	}

	public IQueryCallback mCallback;

	@Override
	public void execute() {
		SQLiteDatabase db = DordaNiaApplication.getSelf().getSQLiteHelper().getReadableDatabase();
		List<MConversation> conversations = new ArrayList<MConversation>();
		List<Long> userIds = new ArrayList<Long>();
		List<Long> groupIds = new ArrayList<Long>();
		List<Long> officialIds = new ArrayList<Long>();
		// No selection or order, so every conversation is read, in whatever order SQLite returns.
		Cursor cursor = db.query(ConversationTable.class.getSimpleName(), null, null, null, null, null, null);
		while (cursor.moveToNext()) {
			MConversation conversation = new MConversation(cursor);
			conversations.add(conversation);
			if (conversation.msgMode == 0) {
				userIds.add(conversation.conversationId);
			} else if (conversation.msgMode == 1) {
				groupIds.add(conversation.conversationId);
			} else if (conversation.msgMode == 3) {
				officialIds.add(conversation.conversationId);
			}
		}
		cursor.close();

		// The maps hold Parcelable, so one DExpandableData constructor takes users, group chats
		// and accounts alike.
		HashMap<Long, Parcelable> users = new HashMap<Long, Parcelable>();
		cursor = SqlBuilder.queryIn(db, UserTable.class.getSimpleName(), "user_id", userIds);
		while (cursor.moveToNext()) {
			MUser user = new MUser(cursor);
			users.put(user.userId, user.toDUser());
		}
		cursor.close();

		HashMap<Long, Parcelable> groups = new HashMap<Long, Parcelable>();
		cursor = SqlBuilder.queryIn(db, GroupChatTable.class.getSimpleName(), "group_id", groupIds);
		while (cursor.moveToNext()) {
			try {
				MGroupChat groupChat = new MGroupChat(cursor);
				groups.put(groupChat.groupId, groupChat.toDGroupChat());
			} catch (InvalidProtocolBufferException e) {
				e.printStackTrace();
			}
		}
		cursor.close();

		HashMap<Long, Parcelable> officials = new HashMap<Long, Parcelable>();
		cursor = SqlBuilder.queryIn(db, OfficialTable.class.getSimpleName(), "official_id", officialIds);
		while (cursor.moveToNext()) {
			MOfficial official = new MOfficial(cursor);
			officials.put(official.officialId, official.toDOfficial());
		}
		cursor.close();

		List<DExpandableData> result = new ArrayList<DExpandableData>();
		for (MConversation conversation : conversations) {
			Parcelable data = null;
			// type starts at 0, the value for a user; only the group and official branches change
			// it.
			int type = 0;
			if (conversation.msgMode == 0) {
				data = users.get(conversation.conversationId);
			} else if (conversation.msgMode == 1) {
				data = groups.get(conversation.conversationId);
				type = 1;
			} else if (conversation.msgMode == 3) {
				data = officials.get(conversation.conversationId);
				type = 2;
			}
			// For example, a conversation with msgMode 3 and id 12 looks up officials.get(12) and
			// becomes type 2; if id 12 is not in OfficialTable, data stays null and nothing is
			// added.
			if (data != null) {
				result.add(new DExpandableData(type, data, conversation.msgTime));
			}
		}
		if (mCallback != null) {
			mCallback.queryCallback(result);
		}
	}

	public void setQueryListener(IQueryCallback<DExpandableData> listener) {
		mCallback = listener;
	}
}
