/*
 * Holds one comment on a post, filled from a CommunityProtos.Comment or from a Parcel.
 * writeToParcel and CREATOR use the same six-field order, which must stay aligned.
 */
package com.dordania.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.dordania.proto.CommunityProtos;

public class DPostComment implements Parcelable {
	
	public int postId = 0;
	public int commentId = 0;
	public int replyCommentId = 0;
	public String content = "content";
	public long createUserId = 0;
	public int createTime = 0;
	
	public DPostComment() {
		
	}
	
	public DPostComment(CommunityProtos.Comment comment) {
		postId = comment.getPostId();
		commentId = comment.getCommentId();
		// The reply id is optional in the message; when it is absent, replyCommentId stays 0, so 0
		// stands for no reply id.
		if (comment.hasReplyCommentId()) {
			replyCommentId = comment.getReplyCommentId();
		}
		content = comment.getContent();
		createUserId = comment.getCreateUserId();
		createTime = comment.getCreateTime();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(postId);
		dest.writeInt(commentId);
		dest.writeInt(replyCommentId);
		dest.writeString(content);
		dest.writeLong(createUserId);
		dest.writeInt(createTime);
	}
	
	public static Parcelable.Creator<DPostComment> CREATOR = new Parcelable.Creator<DPostComment>() {

		@Override
		public DPostComment createFromParcel(Parcel source) {
			// Fields are read in exactly the order writeToParcel wrote them: postId, commentId,
			// replyCommentId, content, createUserId, createTime.
			DPostComment comment = new DPostComment();
			comment.postId = source.readInt();
			comment.commentId = source.readInt();
			comment.replyCommentId = source.readInt();
			comment.content = source.readString();
			comment.createUserId = source.readLong();
			comment.createTime = source.readInt();
			return comment;
		}
	

		@Override
		public DPostComment[] newArray(int size) {
			return new DPostComment[size];
		}
		
	};
	
}
