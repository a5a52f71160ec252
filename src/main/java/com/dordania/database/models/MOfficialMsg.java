/*
 * Models one message in an official-account conversation and moves it between a database Cursor
 * row, an incoming OfficialProtos.OfficialMessage, the app-level DChatMsg, and the ContentValues
 * written back. The proto constructor maps each message kind to an int msgType; for voice, it
 * saves the audio to a file and keeps only the path. toMConversation builds a conversation-list
 * summary. toDB and updateFakeMsg each hand this object to an operator queued on DBOperateManager.
 * The sender flag is encoded as 0 for true both in the is_from_user column and in
 * DChatMsg.fromUserId.
 */
package com.dordania.database.models;

import android.content.ContentValues;
import android.database.Cursor;

import com.dordania.database.operates.DBOperateManager;
import com.dordania.database.operates.UpdateOfficialFakeMsg;
import com.dordania.database.operates.UpdateOfficialMsgModel;
import com.dordania.managers.FileSystemManager;
import com.dordania.models.DChatMsg;
import com.dordania.proto.OfficialProtos;
import com.dordania.utils.UtilsTime;

public class MOfficialMsg implements IModel {

	/**
	 * Id of the official conversation; it becomes conversationId in DChatMsg and MConversation.
	 */
	public long officialId = 0;
	/**
	 * Negative when built by the no-argument constructor, so it cannot collide with a positive id.
	 */
	public int msgFakeId = 0;
	/**
	 * Persisted and converted as 0 for true and 1 for false.
	 */
	public boolean isFromUser = false;
	public long msgSeq = 0;
	public int msgTime = 0;
	public int msgState = 0;
	public int msgType = 0;
	public String msgContent = "";
	public String msgVoice = "";
	public int msgVoiceDuration = 0;
	public long msgCardId = 0;
	public String msgImageUrl = "";
	public String msgImageLocalPath = "";

	public long discoverItemId = 0;

	/**
	 * Every named column must be in the projection, since getColumnIndex returns -1 for an unknown
	 * name.
	 */
	public MOfficialMsg(Cursor cursor) {
		this.officialId = cursor.getLong(cursor.getColumnIndex("official_id"));
		this.msgFakeId = cursor.getInt(cursor.getColumnIndex("msg_fake_id"));
		int is_form_user=cursor.getInt(cursor.getColumnIndex("is_from_user"));
		// A stored 0 means the message came from the user, matching toContentValues.
		this.isFromUser =is_form_user==0;
		this.msgSeq = cursor.getLong(cursor.getColumnIndex("msg_seq"));
		this.msgTime = cursor.getInt(cursor.getColumnIndex("msg_time"));
		this.msgState = cursor.getInt(cursor.getColumnIndex("msg_state"));
		this.msgType = cursor.getInt(cursor.getColumnIndex("msg_type"));
		this.msgContent = cursor.getString(cursor.getColumnIndex("msg_content"));
		this.msgVoice = cursor.getString(cursor.getColumnIndex("msg_voice"));
		this.msgVoiceDuration = cursor.getInt(cursor.getColumnIndex("msg_voice_duration"));
		this.msgCardId = cursor.getLong(cursor.getColumnIndex("msg_card_id"));
		this.msgImageUrl = cursor.getString(cursor.getColumnIndex("msg_image_url"));
		this.msgImageLocalPath = cursor.getString(cursor.getColumnIndex("msg_image_local_path"));
		this.discoverItemId =cursor.getLong(cursor.getColumnIndex("discover_item_id"));
	}

	/**
	 * Builds a locally created message stamped with the current time in seconds. For a time of
	 * 1000, msgSeq is 1000 and msgFakeId is -1000.
	 */
	public MOfficialMsg() {
		this.msgTime = UtilsTime.getCurrentTimeInSecond();
		this.msgSeq = this.msgTime;
		this.msgFakeId = -this.msgTime;
	}

	/**
	 * The targetUserId argument is stored as officialId, and msgState always starts at 0 for
	 * received messages. Type codes are TEXT 0, VOICE 1, USER 2, IMAGE 3, VIDEO 4, FILE 6 and
	 * DISCOVER_ITEM 7. Video and file messages record only the type.
	 */
	public MOfficialMsg(long targetUserId, OfficialProtos.OfficialMessage msg) {
		this.officialId = targetUserId;
		this.isFromUser = msg.getIsFromUser();
		this.msgSeq = msg.getMsgSeq();
		this.msgTime = msg.getMsgTime();
		this.msgState = 0;
		switch (msg.getMsgTypeCase()) {
		case TEXT:
			this.msgType = 0;
			this.msgContent = msg.getText().getContent();
			break;
		case VOICE:
			this.msgType = 1;
			// The audio bytes are written to disk during construction, and only the returned path
			// is kept in msgVoice.
			byte[] bytes = msg.getVoice().getData().toByteArray();
			String voice_path = FileSystemManager.saveVoiceFile(bytes);
			this.msgVoice = voice_path;
			// Without a duration in the proto, msgVoiceDuration stays 0.
			if(msg.getVoice().hasDuration())
				this.msgVoiceDuration = msg.getVoice().getDuration();
			break;
		case IMAGE:
			this.msgType = 3;
			// Only the image name is stored; msgImageLocalPath stays empty until set elsewhere.
			this.msgImageUrl = msg.getImage().getName();
			break;
		case USER:
			this.msgType = 2;
			this.msgCardId = msg.getUser().getUserId();
			break;
		case VIDEO:
			this.msgType = 4;
			break;
		case FILE:
			this.msgType = 6;
			break;
		case DISCOVER_ITEM:
			this.msgType = 7;
			this.discoverItemId= msg.getDiscoverItem().getItemId();
			break;
		// An unmatched case leaves msgType 0 with empty content, so it reads as an empty text
		// message.
		default:
			break;
		}
	}

	public MOfficialMsg(DChatMsg chatMsg) {
		this.officialId = chatMsg.conversationId;
		this.msgFakeId = chatMsg.fakeId;
		// A sender id of 0 means the user sent it. A DChatMsg with fromUserId 5 becomes false
		// here, and toDChatMsg then writes it back as 1.
		this.isFromUser = (chatMsg.fromUserId == 0L);
		this.msgSeq = chatMsg.msgSeq;
		this.msgState = chatMsg.msgState;
		this.msgType = chatMsg.msgType;
		this.msgTime = chatMsg.msgTime;
		this.msgContent = chatMsg.content;
		this.msgVoice = chatMsg.voicePath;
		this.msgVoiceDuration = chatMsg.voiceDuration;
		this.msgCardId = chatMsg.msgCardId;
		this.msgImageUrl = chatMsg.msgImageUrl;
		this.msgImageLocalPath = chatMsg.msgImageLocalPath;
		this.discoverItemId = chatMsg.msgDiscoverItemId;
	}

	public DChatMsg toDChatMsg() {

		DChatMsg chatMsg = new DChatMsg();

		chatMsg.conversationId = this.officialId;
		chatMsg.fakeId = this.msgFakeId;
		// This is the inverse of the DChatMsg constructor: true gives 0 and false gives 1.
		chatMsg.fromUserId = isFromUser ? 0 : 1;
		chatMsg.msgSeq = this.msgSeq;
		chatMsg.msgState = this.msgState;
		chatMsg.msgType = this.msgType;
		chatMsg.msgTime = this.msgTime;
		chatMsg.content = this.msgContent;
		chatMsg.voicePath = this.msgVoice;
		chatMsg.voiceDuration = this.msgVoiceDuration;
		chatMsg.msgCardId = this.msgCardId;
		chatMsg.msgImageUrl = this.msgImageUrl;
		chatMsg.msgImageLocalPath = this.msgImageLocalPath;
		chatMsg.msgDiscoverItemId= this.discoverItemId;
		return chatMsg;
	}

	public MConversation toMConversation() {

		// msgMode 3 tags the conversation as official, where the peer-to-peer model uses 0. Only
		// summary fields are copied; voice, image, card and discover data are not carried.
		MConversation conversation = new MConversation();

		conversation.conversationId = this.officialId;
		conversation.msgMode = 3;
		conversation.fromUserId = isFromUser ? 0 : 1;
		conversation.msgSeq = this.msgSeq;
		conversation.msgTime = this.msgTime;
		conversation.msgState = this.msgState;
		conversation.msgType = this.msgType;
		conversation.msgContent = this.msgContent;

		return conversation;
	}

	@Override
	public void toDB() {

		// Hands this message to UpdateOfficialMsgModel, which decides which row is written, and
		// queues it instead of writing immediately.
		UpdateOfficialMsgModel update = new UpdateOfficialMsgModel(this);
		DBOperateManager.getInstance().addOperator(update);
	}

	public void updateFakeMsg() {

		// A separate path for locally created messages that carry a fake id, using its own
		// operator class.
		UpdateOfficialFakeMsg update = new UpdateOfficialFakeMsg(this);
		DBOperateManager.getInstance().addOperator(update);
	}

	@Override
	public ContentValues toContentValues() {

		ContentValues con = new ContentValues();

		con.put("official_id", this.officialId);
		con.put("msg_fake_id", this.msgFakeId);
		// Uses the same 0-for-true encoding that the Cursor constructor decodes.
		con.put("is_from_user",isFromUser?0:1);
		con.put("msg_seq", this.msgSeq);
		con.put("msg_time", this.msgTime);
		con.put("msg_state", this.msgState);
		con.put("msg_type", this.msgType);
		con.put("msg_content", this.msgContent);
		con.put("msg_voice", this.msgVoice);
		con.put("msg_voice_duration", this.msgVoiceDuration);
		con.put("msg_card_id", this.msgCardId);
		con.put("msg_image_url", this.msgImageUrl);
		con.put("msg_image_local_path", this.msgImageLocalPath);
		con.put("discover_item_id",this.discoverItemId);
		return con;
	}
}
