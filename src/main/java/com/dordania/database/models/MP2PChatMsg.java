/*
 * Models one peer-to-peer chat message and converts it between a database Cursor row, an incoming
 * IMProtos.InstantMessage, the app-level DChatMsg, and the ContentValues written back. The sender
 * is kept as a real user id rather than a flag, so it passes through every conversion unchanged.
 * The proto constructor assigns an int msgType per message kind and, for voice, saves the audio to
 * a file and keeps the path. toMConversation produces the conversation-list summary with mode 0.
 * toDB and updateFakeMsg hand this object to operators queued on DBOperateManager.
 */
package com.dordania.database.models;

import android.content.ContentValues;
import android.database.Cursor;

import com.dordania.database.operates.DBOperateManager;
import com.dordania.database.operates.UpdateP2PChatFakeMsg;
import com.dordania.database.operates.UpdateP2PChatMsgModel;
import com.dordania.managers.FileSystemManager;
import com.dordania.models.DChatMsg;
import com.dordania.proto.IMProtos;
import com.dordania.utils.UtilsTime;
import com.dordania.utils.WZLog;

public class MP2PChatMsg implements IModel {

	/**
	 * The other party's user id; it becomes conversationId in DChatMsg and MConversation.
	 */
	public long targetUserId = 0;
	/**
	 * Negative for messages built by the no-argument constructor.
	 */
	public int msgFakeId = 0;
	public long fromUserId = 0;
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
	public long msgDiscoverItemId = 0;

	/**
	 * All named columns must be in the projection, since getColumnIndex returns -1 for a missing
	 * name.
	 */
	public MP2PChatMsg(Cursor cursor) {

		this.targetUserId = cursor.getLong(cursor.getColumnIndex("target_user_id"));
		this.msgFakeId = cursor.getInt(cursor.getColumnIndex("msg_fake_id"));
		this.fromUserId = cursor.getLong(cursor.getColumnIndex("from_user_id"));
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
		this.msgDiscoverItemId = cursor.getLong(cursor.getColumnIndex("discover_item_id"));
	}

	/**
	 * Stamps a locally created message with the current second. With time 2000, msgSeq becomes
	 * 2000 and msgFakeId becomes -2000, keeping the fake id apart from positive ids.
	 */
	public MP2PChatMsg() {
		this.msgTime = UtilsTime.getCurrentTimeInSecond();
		this.msgSeq = this.msgTime;
		this.msgFakeId = -this.msgTime;
	}

	/**
	 * msgState always starts at 0. Type codes are TEXT 0, VOICE 1, USER 2, IMAGE 3, VIDEO 4 and
	 * DISCOVER_ITEM 7. VIDEO sets only the type.
	 */
	public MP2PChatMsg(long targetUserId, IMProtos.InstantMessage msg) {
		this.targetUserId = targetUserId;
		this.fromUserId = msg.getFromUserId();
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
			byte[] bytes = msg.getVoice().getData().toByteArray();
			// Voice data is written to disk while the object is constructed, and only the
			// resulting path is kept.
			String voice_path = FileSystemManager.saveVoiceFile(bytes);
			WZLog.d("MP2PChatMsg","voice path = "+voice_path+" size = "+bytes.length);
			this.msgVoice = voice_path;
			// Read without a presence check, so an unset duration yields the proto default of 0.
			this.msgVoiceDuration = msg.getVoice().getDuration();
			break;
		case IMAGE:
			this.msgType = 3;
			// Stores only the image name; the local path stays empty.
			this.msgImageUrl = msg.getImage().getName();
			break;
		case USER:
			this.msgType = 2;
			this.msgCardId = msg.getUser().getUserId();
			break;
		case VIDEO:
			this.msgType = 4;
			break;
		case DISCOVER_ITEM:
			this.msgType = 7;
			this.msgDiscoverItemId= msg.getDiscoverItem().getItemId();
			break;
		// Any other case keeps msgType 0 and empty content, so it is treated as an empty text
		// message.
		default:
			break;
		}
	}

	/**
	 * Copies DChatMsg fields one to one; conversationId becomes targetUserId, and the sender id is
	 * kept as is.
	 */
	public MP2PChatMsg(DChatMsg chatMsg) {
		this.targetUserId = chatMsg.conversationId;
		this.msgFakeId = chatMsg.fakeId;
		this.fromUserId = chatMsg.fromUserId;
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
		this.msgDiscoverItemId= chatMsg.msgDiscoverItemId;
	}

	/**
	 * Mirrors the DChatMsg constructor field by field, so a round trip returns the same values.
	 */
	public DChatMsg toDChatMsg() {

		DChatMsg chatMsg = new DChatMsg();

		chatMsg.conversationId = this.targetUserId;
		chatMsg.fakeId = this.msgFakeId;
		chatMsg.fromUserId = this.fromUserId;
		chatMsg.msgSeq = this.msgSeq;
		chatMsg.msgState = this.msgState;
		chatMsg.msgType = this.msgType;
		chatMsg.msgTime = this.msgTime;
		chatMsg.content = this.msgContent;
		chatMsg.voicePath = this.msgVoice;
		chatMsg.voiceDuration =this.msgVoiceDuration;
		chatMsg.msgCardId = this.msgCardId;
		chatMsg.msgImageUrl = this.msgImageUrl;
		chatMsg.msgImageLocalPath = this.msgImageLocalPath;
		chatMsg.msgDiscoverItemId= this.msgDiscoverItemId;
		return chatMsg;
	}

	public MConversation toMConversation() {

		// msgMode 0 marks a peer-to-peer conversation, where the official model uses 3. Only the
		// summary fields are copied.
		MConversation conversation = new MConversation();

		conversation.conversationId = this.targetUserId;
		conversation.msgMode = 0;
		conversation.fromUserId = this.fromUserId;
		conversation.msgSeq = this.msgSeq;
		conversation.msgTime = this.msgTime;
		conversation.msgState = this.msgState;
		conversation.msgType = this.msgType;
		conversation.msgContent = this.msgContent;

		return conversation;
	}

	@Override
	public void toDB() {

		// UpdateP2PChatMsgModel receives this object and is queued on DBOperateManager; the write
		// is not performed here.
		UpdateP2PChatMsgModel update = new UpdateP2PChatMsgModel(this);
		DBOperateManager.getInstance().addOperator(update);
	}
	public void updateFakeMsg() {

		// A separate update path for locally created messages identified by their fake id.
		UpdateP2PChatFakeMsg update = new UpdateP2PChatFakeMsg(this);
		DBOperateManager.getInstance().addOperator(update);
	}
	@Override
	public ContentValues toContentValues() {

		ContentValues con = new ContentValues();

		// Column names match those read by the Cursor constructor, so a row written here can be
		// read back.
		con.put("target_user_id", this.targetUserId);
		con.put("msg_fake_id", this.msgFakeId);
		con.put("from_user_id", this.fromUserId);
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
		con.put("discover_item_id",this.msgDiscoverItemId);

		return con;
	}

}
