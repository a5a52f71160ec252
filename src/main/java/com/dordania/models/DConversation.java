/*
 * Conversation list entry holding the latest message's summary, an unread count and a pin value,
 * with group-chat or official-account details attached. It parcels its fields in a fixed order and
 * sorts pinned and recent conversations first.
 */
package com.dordania.models;

import android.os.Parcel;
import android.os.Parcelable;

public class DConversation implements Parcelable, Comparable<DConversation>{
	
	public long conversationId = 0L;
	public long fromUserId = 0L;
	/**
	 * groupChat starts as an empty DGroupChat while official starts null; writeParcelable and
	 * readParcelable carry a null either way.
	 */
	public DGroupChat groupChat = new DGroupChat();
	public DOfficial official;
	public long msgSeq = 0L;
	public int msgTime = 0;
	public int msgState = 0;
	public int msgType = 0;
	public int msgMode = 0;
	public int newMsgCounter = 0;
	public int top = 0;
	public String msgContent = "";

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(conversationId);
		dest.writeLong(fromUserId);
		dest.writeParcelable(groupChat, flags);
		dest.writeParcelable(official, flags);
		dest.writeLong(msgSeq);
		dest.writeInt(msgTime);
		dest.writeInt(msgState);
		dest.writeInt(msgType);
		dest.writeInt(msgMode);
		dest.writeInt(newMsgCounter);
		dest.writeInt(top);
		dest.writeString(msgContent);
	}

	
	public static final Parcelable.Creator<DConversation> CREATOR = new Parcelable.Creator<DConversation>() {
		@Override
		public DConversation createFromParcel(Parcel source) {
			DConversation conversation = new DConversation();
			conversation.conversationId = source.readLong();
			conversation.fromUserId = source.readLong();
			conversation.groupChat = source.readParcelable(DConversation.class.getClassLoader());
			conversation.official = source.readParcelable(DOfficial.class.getClassLoader());
			conversation.msgSeq = source.readLong();
			conversation.msgTime = source.readInt();
			conversation.msgState = source.readInt();
			conversation.msgType = source.readInt();
			conversation.msgMode = source.readInt();
			conversation.newMsgCounter = source.readInt();
			conversation.top = source.readInt();
			conversation.msgContent = source.readString();
			return conversation;
		}

		@Override
		public DConversation[] newArray(int size) {
			return new DConversation[size];
		}
	};

	@Override
	public int compareTo(DConversation another) {
		int flag = top - another.top;
		if(flag > 0){
			return -1;
		} else if(flag < 0){
			return 1;
		} else {
			flag = msgTime - another.msgTime;
			if(flag > 0){
				return -1;
			} else if(flag < 0){
				return 1;
			} else {
				return 0;
			}
		}
	}
}
