/*
 * Holds one group chat message and moves it between an IMProtos.InstantMessage, a database row, a
 * DChatMsg, and an MConversation summary. The no-argument constructor makes a locally created
 * message with a time-based seq and fake id. The message constructor decodes each type case and,
 * for voice, writes the audio to a file first. toDB and updateFakeMsg each hand this object to the
 * shared DBOperateManager, wrapped in a different operator. The optional Group payload is kept as
 * a parsed message and stored as a serialized blob.
 */
package com.dordania.database.models;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.protobuf.InvalidProtocolBufferException;
import com.dordania.database.operates.DBOperateManager;
import com.dordania.database.operates.UpdateGroupChatFakeMsg;
import com.dordania.database.operates.UpdateGroupChatMsgModel;
import com.dordania.managers.FileSystemManager;
import com.dordania.models.DChatMsg;
import com.dordania.models.DGroupInfoMsg;
import com.dordania.proto.IMProtos;
import com.dordania.utils.UtilsTime;
import com.dordania.utils.WZLog;

public class MGroupChatMsg implements IModel {
	public long groupChatId = 0;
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
	/**
	 * Stays null unless the message is of type GROUP or the row held a parsable msg_group blob.
	 */
	public IMProtos.InstantMessage.Group msgGroup;
    public long msgDiscoverItemId;
	/**
	 * Uses the current time in seconds for time and seq and its negation for the fake id, so time
	 * 1000 gives seq 1000 and fake id -1000; two instances made in the same second share these
	 * values.
	 */
	public MGroupChatMsg() {
		msgTime = UtilsTime.getCurrentTimeInSecond();
		msgSeq = msgTime;
		msgFakeId = -msgTime;
	}

	public MGroupChatMsg(long groupChatId, IMProtos.InstantMessage msg) {
		this.groupChatId = groupChatId;
		this.fromUserId = msg.getFromUserId();
		this.msgSeq = msg.getMsgSeq();
		this.msgTime = msg.getMsgTime();
		msgState = 0;

		// Codes: TEXT 0, VOICE 1, USER 2, IMAGE 3, VIDEO 4, GROUP 5, FILE 6, DISCOVER_ITEM 7.
		// VIDEO and FILE record only the type, and any other case keeps type 0.
		switch (msg.getMsgTypeCase()) {
		case TEXT:
			this.msgType = 0;
			this.msgContent = msg.getText().getContent();
			break;
		case VOICE:
			this.msgType = 1;
			// The audio bytes are saved to disk during construction; only the path returned by
			// FileSystemManager.saveVoiceFile is kept in msgVoice.
			byte[] voice = msg.getVoice().getData().toByteArray();
			String voicePath = FileSystemManager.saveVoiceFile(voice);
			WZLog.d("MGroupChatMsg", "voice path = " + voicePath + " size = " + voice.length);
			this.msgVoice = voicePath;

			if (msg.getVoice().hasDuration()) {
				this.msgVoiceDuration = msg.getVoice().getDuration();
			}
			break;
		case USER:
			this.msgType = 2;
			this.msgCardId = msg.getUser().getUserId();
			break;
		case VIDEO:
			this.msgType = 4;
			break;
		case IMAGE:
			this.msgType = 3;
			// The image's name is what goes into the URL field; the local path stays empty here.
			this.msgImageUrl = msg.getImage().getName();
			break;

		case GROUP:
			this.msgType = 5;
			this.msgGroup = msg.getGroup();
			break;

		case DISCOVER_ITEM:
            this.msgType = 7;
            this.msgDiscoverItemId = msg.getDiscoverItem().getItemId();
            break;

		case FILE:
			this.msgType = 6;
			break;
		default:
			break;
		}

	}

	/**
	 * Precondition: the cursor is on a row holding every column toContentValues writes.
	 */
	public MGroupChatMsg(Cursor cursor) {
		int index = cursor.getColumnIndex("group_chat_id");
		this.groupChatId = cursor.getLong(index);

		index = cursor.getColumnIndex("msg_fake_id");
		this.msgFakeId = cursor.getInt(index);

		index = cursor.getColumnIndex("from_user_id");
		this.fromUserId = cursor.getLong(index);

		index = cursor.getColumnIndex("msg_seq");
		this.msgSeq = cursor.getLong(index);

		index = cursor.getColumnIndex("msg_time");
		this.msgTime = cursor.getInt(index);

		index = cursor.getColumnIndex("msg_state");
		this.msgState = cursor.getInt(index);

		index = cursor.getColumnIndex("msg_type");
		this.msgType = cursor.getInt(index);

		index = cursor.getColumnIndex("msg_content");
		this.msgContent = cursor.getString(index);

		index = cursor.getColumnIndex("msg_voice");
		this.msgVoice = cursor.getString(index);

		index = cursor.getColumnIndex("msg_voice_duration");
		this.msgVoiceDuration = cursor.getInt(index);

		index = cursor.getColumnIndex("msg_card_id");
		this.msgCardId = cursor.getLong(index);

		index = cursor.getColumnIndex("msg_image_url");
		this.msgImageUrl = cursor.getString(index);

		index = cursor.getColumnIndex("msg_image_local_path");
		this.msgImageLocalPath = cursor.getString(index);

		index = cursor.getColumnIndex("msg_group");
		byte[] byte_msg_group = cursor.getBlob(index);
		// A null blob or a parse failure leaves msgGroup null; the failure is only printed, not
		// rethrown.
		if(byte_msg_group != null){
			try {
				this.msgGroup = IMProtos.InstantMessage.Group.parseFrom(byte_msg_group);
			} catch (InvalidProtocolBufferException e) {
				e.printStackTrace();
			}
		}

		index = cursor.getColumnIndex("discover_item_id");
		this.msgDiscoverItemId = cursor.getLong(index);
	}

	/**
	 * Copies the local message fields; msgGroup is not set here, so it stays null.
	 */
	public MGroupChatMsg(DChatMsg chatMsg) {
		this.groupChatId = chatMsg.conversationId;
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
        this.msgDiscoverItemId = chatMsg.msgDiscoverItemId;
	}

	public DChatMsg toDChatMsg() {
		DChatMsg chatMsg = new DChatMsg();
		chatMsg.conversationId = this.groupChatId;
		chatMsg.fakeId = this.msgFakeId;
		chatMsg.fromUserId = this.fromUserId;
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
		// Group info is only attached when a Group payload exists.
		if(msgGroup != null){
			chatMsg.groupInfoMsg = new DGroupInfoMsg(msgGroup);
		}
		chatMsg.msgDiscoverItemId = this.msgDiscoverItemId;
		return chatMsg;
	}

	/**
	 * Builds the conversation summary for this message with msgMode 1; voice, card, image and
	 * other payload fields are not carried over, only msgContent.
	 */
	public MConversation toMConversation(){
		MConversation conversation = new MConversation();
		conversation.conversationId = this.groupChatId;
		conversation.msgMode = 1;
		conversation.fromUserId = this.fromUserId;
		conversation.msgSeq = this.msgSeq;
		conversation.msgTime = this.msgTime;
		conversation.msgState = this.msgState;
		conversation.msgType = this.msgType;
		conversation.msgMode = 1;//会话类型群组聊天

		conversation.msgContent = this.msgContent;
		return conversation;
	}


	@Override
	public void toDB() {
		UpdateGroupChatMsgModel op = new UpdateGroupChatMsgModel(this);
		DBOperateManager.getInstance().addOperator(op);
	}

	/**
	 * Hands this object to the manager wrapped in UpdateGroupChatFakeMsg instead of the operator
	 * toDB uses.
	 */
	public void updateFakeMsg(){
		UpdateGroupChatFakeMsg op = new UpdateGroupChatFakeMsg(this);
		DBOperateManager.getInstance().addOperator(op);
	}

	@Override
	public ContentValues toContentValues() {
		ContentValues cv = new ContentValues();
		cv.put("group_chat_id", this.groupChatId);
		cv.put("msg_fake_id", this.msgFakeId);
		cv.put("from_user_id", this.fromUserId);
		cv.put("msg_seq", this.msgSeq);
		cv.put("msg_time", this.msgTime);
		cv.put("msg_state", this.msgState);
		cv.put("msg_type", this.msgType);
		cv.put("msg_content", this.msgContent);
		cv.put("msg_voice", this.msgVoice);
		cv.put("msg_voice_duration", this.msgVoiceDuration);
		cv.put("msg_card_id", this.msgCardId);
		cv.put("msg_image_url", this.msgImageUrl);
		cv.put("msg_image_local_path", this.msgImageLocalPath);
		// Without a Group payload the msg_group key is absent, so these values do not set that
		// column.
		if(msgGroup != null){
			cv.put("msg_group", msgGroup.toByteArray());
		}
        cv.put("discover_item_id", this.msgDiscoverItemId);
		return cv;
	}
}
