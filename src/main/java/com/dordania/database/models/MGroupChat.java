/*
 * Maps a group chat between its GroupChatTable row, the server proto and the DGroupChat used
 * elsewhere, and queues its writes on DBOperateManager. Rows come in through the cursor
 * constructor and server data through the proto one. toDB and updateGroupName hand an operator to
 * the database queue instead of writing at once.
 */
package com.dordania.database.models;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.protobuf.InvalidProtocolBufferException;
import com.dordania.database.operates.DBOperateManager;
import com.dordania.database.operates.UpdateModelData;
import com.dordania.database.operates.UpdateOperator;
import com.dordania.database.tables.GroupChatTable;
import com.dordania.models.DGroupChat;
import com.dordania.proto.IMProtos;

import java.util.ArrayList;

/**
 * Row model for GroupChatTable. The group chat proto is stored as a blob, so the members are
 * rebuilt from it; the name has its own column so a rename needs no proto.
 */
public class MGroupChat implements IModel {

	public long groupId = 0;
	public String groupName = "";
	public IMProtos.GroupChat groupChat;

	public MGroupChat(Cursor cursor) throws InvalidProtocolBufferException {
		this.groupId = cursor.getLong(cursor.getColumnIndex("group_id"));
		this.groupName = cursor.getString(cursor.getColumnIndex("group_name"));
		// Throws when the stored blob does not parse, so the conversation queries skip that row.
		// groupName comes from its own column, not from the blob, so a rename stored by
		// updateGroupName wins over the name inside the proto.
		this.groupChat = IMProtos.GroupChat.parseFrom(cursor.getBlob(cursor.getColumnIndex("group_chat")));
	}

	public MGroupChat(IMProtos.GroupChat groupChat) {
		this.groupId = groupChat.getGroupId();
		this.groupName = groupChat.getGroupName();
		this.groupChat = groupChat;
	}

	public DGroupChat toDGroupChat() {
		DGroupChat chat = new DGroupChat();
		chat.groupId = groupId;
		chat.groupName = groupName;
		// Copies the member ids into a new list, since a protobuf repeated field list cannot be
		// changed.
		chat.userIdList = new ArrayList<Long>(groupChat.getMemberUserIdList());
		return chat;
	}

	/**
	 * Queues a rename of the stored group.
	 */
	public static void updateGroupName(long groupId, String groupName) {
		ContentValues values = new ContentValues();
		values.put("group_name", groupName);
		DBOperateManager.getInstance().addOperator(
				new UpdateOperator(GroupChatTable.class, values, "group_id = ?", groupId + ""));
	}

	@Override
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put("group_id", groupId);
		values.put("group_name", groupName);
		values.put("group_chat", groupChat.toByteArray());
		return values;
	}

	@Override
	public void toDB() {
		DBOperateManager.getInstance().addOperator(
				new UpdateModelData(GroupChatTable.class, "group_id", groupId + "", toContentValues()));
	}
}
