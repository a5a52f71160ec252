/*
 * Discover comment copied from a protobuf Comment and parcelled as id, time, author id and text,
 * in a fixed order.
 */
package com.dordania.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.dordania.proto.DiscoverProtos;

public class DComment implements Parcelable{

	public long commentId;
	public int commentTime;
	public long userId;
	public String content = "";
	
	public DComment() {
	}
	
	/**
	 * Every getter is read without checking its has-flag, so unset proto fields come through as
	 * the proto defaults rather than as the initialisers declared here.
	 */
	public DComment(DiscoverProtos.Comment comment) {
		commentId = comment.getCommentId();
		commentTime = comment.getCommentTime();
		userId = comment.getUserId();
		content = comment.getContent();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// CREATOR reads long, int, long, string in this same order.
		dest.writeLong(commentId);
		dest.writeInt(commentTime);
		dest.writeLong(userId);
		dest.writeString(content);
	}
	
	public static Parcelable.Creator<DComment> CREATOR = new Parcelable.Creator<DComment>() {

		@Override
		public DComment createFromParcel(Parcel source) {
			DComment comment = new DComment();
			comment.commentId = source.readLong();
			comment.commentTime = source.readInt();
			comment.userId = source.readLong();
			comment.content = source.readString();
			return comment;
		}

		@Override
		public DComment[] newArray(int size) {
			return new DComment[size];
		}
	};
}
