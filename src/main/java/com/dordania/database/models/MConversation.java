/*
 * Holds the summary row of one conversation. It is built from the latest instant message of a
 * one-to-one chat, from a group chat's latest message, or from a database row, and it converts to
 * a DConversation. msgMode is 0 for the first source and 1 for group chats. Both protobuf
 * constructors map the message's type case to the same msgType codes and leave newMsgCounter and
 * top at 0. toDB wraps the object in an UpdateConversationModel for the shared DBOperateManager.
 */
package com.dordania.database.models;

import android.content.ContentValues;
import android.database.Cursor;

import com.dordania.database.operates.DBOperateManager;
import com.dordania.database.operates.UpdateConversationModel;
import com.dordania.models.DConversation;
import com.dordania.proto.IMProtos;

public class MConversation implements IModel {
	public long conversationId = 0;
	public int msgMode = 0;
	public long fromUserId = 0;
	public long msgSeq = 0;
	public int msgTime = 0;
	public int msgState = 0;
	public int msgType = 0;
	public int newMsgCounter = 0;
	public int top = 0;
	public String msgContent = "";

	public MConversation() {

	}

	/**
	 * The conversation id is the userId argument, not a field of the message, so the caller
	 * decides which id keys the row.
	 */
	public MConversation(long userId, IMProtos.InstantMessage instantMessage) {
		this.conversationId = userId;
		this.msgMode = 0;
		this.fromUserId = instantMessage.getFromUserId();
		this.msgSeq = instantMessage.getMsgSeq();
		this.msgTime = instantMessage.getMsgTime();
		this.msgState = 0;

		// Type mapping: TEXT 0, VOICE 1, USER 2, IMAGE 3, GROUP 5. For VOICE and USER the content
		// is a fixed label; for IMAGE and GROUP here it stays empty. Any other case leaves type 0
		// and empty content.
		switch (instantMessage.getMsgTypeCase()) {

		case TEXT:
			this.msgContent = instantMessage.getText().getContent();
			this.msgType = 0;
			break;

		case VOICE:
			this.msgContent = "一段声音";
			this.msgType = 1;
			break;

		case IMAGE:
			this.msgType = 3;
			break;

		case USER:
			this.msgContent = "名片";
			this.msgType = 2;
			break;

		case GROUP:
			this.msgType = 5;

			break;

		default:
			break;
		}

		this.msgState = 0;

	}

	/**
	 * Without a latest message only the group id and msgMode are set, so the summary has seq and
	 * time 0 and empty content.
	 */
	public MConversation(IMProtos.GroupChat groupChat) {
		this.conversationId = groupChat.getGroupId();
		this.msgMode = 1;
		if (groupChat.hasLatestMsg()) {
			IMProtos.InstantMessage im = groupChat.getLatestMsg();

			this.fromUserId = im.getFromUserId();
			this.msgSeq = im.getMsgSeq();
			this.msgTime = im.getMsgTime();
			switch (im.getMsgTypeCase()) {

			case TEXT:
				this.msgContent = im.getText().getContent();
				this.msgType = 0;
				break;

			case VOICE:
				this.msgContent = "一段声音";
				this.msgType = 1;
				break;

			case IMAGE:
				this.msgContent = "图片";
				this.msgType = 3;
				break;

			case USER:
				this.msgContent = "名片";
				this.msgType = 2;
				break;

			case GROUP:
				this.msgType = 5;

				break;

			default:
				break;
			}

		}
		this.msgState = 0;

	}

	/**
	 * Reads all ten columns, including new_msg_counter and top, which the value builders never
	 * write.
	 */
	public MConversation(Cursor query) {
		int columnIndex = query.getColumnIndex("conversation_id");
		this.conversationId = query.getLong(columnIndex);

		columnIndex = query.getColumnIndex("msg_mode");
		this.msgMode = query.getInt(columnIndex);

		columnIndex = query.getColumnIndex("from_user_id");
		this.fromUserId = query.getLong(columnIndex);

		columnIndex = query.getColumnIndex("msg_seq");
		this.msgSeq = query.getLong(columnIndex);

		columnIndex = query.getColumnIndex("msg_time");
		this.msgTime = query.getInt(columnIndex);

		columnIndex = query.getColumnIndex("msg_state");
		this.msgState = query.getInt(columnIndex);

		columnIndex = query.getColumnIndex("msg_type");
		this.msgType = query.getInt(columnIndex);

		columnIndex = query.getColumnIndex("new_msg_counter");
		this.newMsgCounter = query.getInt(columnIndex);

		columnIndex = query.getColumnIndex("msg_content");
		this.msgContent = query.getString(columnIndex);

		columnIndex = query.getColumnIndex("top");
		this.top = query.getInt(columnIndex);
	}

	public DConversation toDConversation() {
		DConversation dConversation = new DConversation();
		dConversation.conversationId = this.conversationId;
		dConversation.msgMode = this.msgMode;
		dConversation.fromUserId = this.fromUserId;
		dConversation.msgState = this.msgState;
		dConversation.msgTime = this.msgTime;
		dConversation.msgSeq = this.msgSeq;
		dConversation.msgType = this.msgType;
		dConversation.newMsgCounter = this.newMsgCounter;
		dConversation.msgContent = this.msgContent;
		dConversation.top = this.top;
		return dConversation;
	}

	@Override
	public ContentValues toContentValues() {
		// Leaves out new_msg_counter and top, so those columns are not part of the written values.
		ContentValues values = new ContentValues();
		values.put("conversation_id", conversationId);
		values.put("from_user_id", fromUserId);
		values.put("msg_seq", msgSeq);
		values.put("msg_time", msgTime);
		values.put("msg_state", msgState);
		values.put("msg_type", msgType);
		values.put("msg_mode", msgMode);
		values.put("msg_content", msgContent);
		return values;
	}

	/**
	 * Also leaves out conversation_id and msg_mode, so an update changes the latest-message fields
	 * but not the row's key or mode.
	 */
	public ContentValues toContentValuesUpdate() {
		ContentValues values = new ContentValues();
		values.put("from_user_id", fromUserId);
		values.put("msg_seq", msgSeq);
		values.put("msg_time", msgTime);
		values.put("msg_state", msgState);
		values.put("msg_type", msgType);
		values.put("msg_content", msgContent);
		return values;
	}

	@Override
	public void toDB() {
		UpdateConversationModel operator = new UpdateConversationModel(this);
		DBOperateManager.getInstance().addOperator(operator);

	}

}
