/*
 * One chat message that can be parcelled along with its nested user card and group notice, and
 * sorted by sequence number. Writing and reading walk the same 16 fields in the same order, so the
 * two lists must change together.
 */
package com.dordania.models;

import android.os.Parcel;
import android.os.Parcelable;

public class DChatMsg implements Parcelable, Comparable<DChatMsg>{
	
	public long conversationId = 0L;
	public int fakeId = 0;
	public long fromUserId;
	public long msgSeq = 0L;
	public int msgState = 0;
	public int msgType = 0;
	public int msgTime = 0;
	public String content = "";
	public String voicePath = "";
	public int voiceDuration;
	public long msgCardId = 0L;
	public DUser msgCard;
	public String msgImageUrl = "";
	public String msgImageLocalPath = "";
	public DGroupInfoMsg groupInfoMsg;
	public long msgDiscoverItemId;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(conversationId);
		dest.writeInt(fakeId);
		dest.writeLong(fromUserId);
		dest.writeLong(msgSeq);
		dest.writeInt(msgState);
		dest.writeInt(msgType);
		dest.writeInt(msgTime);
		dest.writeString(content);
		dest.writeString(voicePath);
		dest.writeInt(voiceDuration);
		dest.writeLong(msgCardId);
		// writeParcelable records the object's class name before its data, so a null msgCard or
		// groupInfoMsg can be written and reads back as null.
		dest.writeParcelable(msgCard, flags);
		dest.writeString(msgImageUrl);
		dest.writeString(msgImageLocalPath);
		dest.writeParcelable(groupInfoMsg, flags);
		dest.writeLong(msgDiscoverItemId);
	}
	
	public static final Parcelable.Creator<DChatMsg> CREATOR = new Parcelable.Creator<DChatMsg>() {
		@Override
		public DChatMsg createFromParcel(Parcel source) {
			DChatMsg chatMsg = new DChatMsg();
			chatMsg.conversationId = source.readLong();
			chatMsg.fakeId = source.readInt();
			chatMsg.fromUserId = source.readLong();
			chatMsg.msgSeq = source.readLong();
			chatMsg.msgState = source.readInt();
			chatMsg.msgType = source.readInt();
			chatMsg.msgTime = source.readInt();
			chatMsg.content = source.readString();
			chatMsg.voicePath = source.readString();
			chatMsg.voiceDuration = source.readInt();
			chatMsg.msgCardId = source.readLong();
			// The class loader passed here has to be able to load DUser, the type stored in
			// msgCard.
			chatMsg.msgCard = source.readParcelable(DUser.class.getClassLoader());
			chatMsg.msgImageUrl = source.readString();
			chatMsg.msgImageLocalPath = source.readString();
			chatMsg.groupInfoMsg = source.readParcelable(DGroupInfoMsg.class.getClassLoader());
			chatMsg.msgDiscoverItemId = source.readLong();
			return chatMsg;
		}

		@Override
		public DChatMsg[] newArray(int size) {
			return new DChatMsg[size];
		}
	};

	@Override
	public int compareTo(DChatMsg another) {
		long flag = msgSeq - another.msgSeq;
		if(flag > 0){
			return 1;
		} else if(flag < 0){
			return -1;
		}
		return 0;
	}
}
