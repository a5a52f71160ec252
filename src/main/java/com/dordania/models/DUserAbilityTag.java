package com.dordania.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.dordania.proto.UserProtos;

/**
 * An ability tag on a user's profile: its name, how many users gave it, and whether the current
 * user is one of them.
 */
public class DUserAbilityTag implements Parcelable {

	public String tagName = "";
	public int tagCount = 0;
	public boolean isTag = false;

	public DUserAbilityTag() {
	}

	public DUserAbilityTag(UserProtos.UserAbilityTag tag) {
		tagName = tag.getTagName();
		tagCount = tag.getTagCount();
		isTag = tag.getIsTag();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(tagName);
		dest.writeInt(tagCount);
		dest.writeInt(isTag ? 1 : 0);
	}

	public static final Parcelable.Creator<DUserAbilityTag> CREATOR = new Parcelable.Creator<DUserAbilityTag>() {

		@Override
		public DUserAbilityTag createFromParcel(Parcel source) {
			DUserAbilityTag tag = new DUserAbilityTag();
			tag.tagName = source.readString();
			tag.tagCount = source.readInt();
			tag.isTag = source.readInt() != 0;
			return tag;
		}

		@Override
		public DUserAbilityTag[] newArray(int size) {
			return new DUserAbilityTag[size];
		}
	};
}
