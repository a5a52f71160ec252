/*
 * Holds one community post, built either from a CommunityProtos.Post message or from a Parcel, and
 * writes itself back into a Parcel so it can travel between Android components. The proto
 * constructor copies every field and wraps each proto part as a DPostPart. writeToParcel and
 * CREATOR must keep the same field order.
 */
package com.dordania.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.dordania.proto.CommunityProtos;

import java.util.ArrayList;
import java.util.List;

public class DPost implements Parcelable {

	public static final int STATE_NORMAL = 0;
	public static final int STATE_DISABLE_COMMENT = 1;
	public static final int STATE_DELETE = 2;

	public static enum PostType {
		CREATE_TIME, TOP_HOT
	}

	public int postId = 1;
	public String postTitle = "";
	public ArrayList<DPostPart> postPartList = new ArrayList<DPostPart>();
	public int boardId = 4;
	public long createUserId = 5;
	public int createTime = 6;
	public boolean isHot = false;
	public boolean isLike = false;
	public int state = STATE_NORMAL;
	public int commentCount = 9;
	public int likeCount = 10;

	public DPost() {
	}
	
	/**
	 * Copies the message field by field; parts are appended, in proto order, to the list the field
	 * initializer already created.
	 */
	public DPost(CommunityProtos.Post post) {
		postId = post.getPostId();
		postTitle = post.getPostTitle();
		List<CommunityProtos.Post.Part> partList = post.getPostPartList();
		for (CommunityProtos.Post.Part part : partList) {
			DPostPart postPart = new DPostPart(part);
			postPartList.add(postPart);
		}
		boardId = post.getBoardId();
		createUserId = post.getCreateUserId();
		createTime = post.getCreateTime();
		isHot = post.getIsHot();
		isLike = post.getIsLike();
		// Stores the proto enum's numeric value rather than the enum itself, so state here is a
		// plain int.
		state = post.getState().getNumber();
		commentCount = post.getCommentCount();
		likeCount = post.getLikeCount();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(postId);
		dest.writeString(postTitle);
		// The part list is written as a generic list; CREATOR reads it back using DPostPart's
		// class loader.
		dest.writeList(postPartList);
		dest.writeInt(boardId);
		dest.writeLong(createUserId);
		dest.writeInt(createTime);
		// The two flags travel as one two-element array, and CREATOR must read them at this same
		// position.
		dest.writeBooleanArray(new boolean[] { isHot, isLike });
		dest.writeInt(state);
		dest.writeInt(commentCount);
		dest.writeInt(likeCount);
	}

	public static Parcelable.Creator<DPost> CREATOR = new Parcelable.Creator<DPost>() {
		@Override
		public DPost createFromParcel(Parcel source) {
			DPost post = new DPost();
			post.postId = source.readInt();
			post.postTitle = source.readString();
			post.postPartList = source.readArrayList(DPostPart.class.getClassLoader());
			post.boardId = source.readInt();
			post.createUserId = source.readLong();
			post.createTime = source.readInt();
			// Sized 2 to match the array written by writeToParcel; index 0 is isHot and index 1 is
			// isLike.
			boolean isHot_isLike[] = new boolean[2];
			source.readBooleanArray(isHot_isLike);
			post.isHot = isHot_isLike[0];
			post.isLike = isHot_isLike[1];
			post.state = source.readInt();
			post.commentCount = source.readInt();
			post.likeCount = source.readInt();
			return post;
		}

		@Override
		public DPost[] newArray(int size) {
			return new DPost[size];
		}
	};
}
