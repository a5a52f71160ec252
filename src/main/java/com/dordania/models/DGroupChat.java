/*
 * Carries a group chat across a Parcel: writeToParcel and CREATOR move the id, name and member ids
 * one field at a time, so both sides must keep the same order.
 */
package com.dordania.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Parcelable group chat: id, name and member user ids. A groupId of 0 means not loaded yet.
 */
public class DGroupChat implements Parcelable {

	public long groupId = 0L;
	public String groupName = "";
	public List<Long> userIdList = new ArrayList<Long>();

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The order is id, then name, then member list, which is how createFromParcel reads them
		// back; changing only one side shifts every later field.
		dest.writeLong(groupId);
		dest.writeString(groupName);
		dest.writeList(userIdList);
	}

	public static final Parcelable.Creator<DGroupChat> CREATOR = new Parcelable.Creator<DGroupChat>() {

		@Override
		public DGroupChat createFromParcel(Parcel source) {
			DGroupChat groupChat = new DGroupChat();
			groupChat.groupId = source.readLong();
			groupChat.groupName = source.readString();
			// readList appends into the empty list the field initializer created.
			source.readList(groupChat.userIdList, Long.class.getClassLoader());
			return groupChat;
		}

		@Override
		public DGroupChat[] newArray(int size) {
			return new DGroupChat[size];
		}
	};
}
