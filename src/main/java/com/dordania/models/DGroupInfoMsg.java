/*
 * System notice about a group change, built from a protobuf InstantMessage.Group and parcelled
 * inside chat messages. The constructor picks one kind by precedence: a new group name, then
 * joined users, then departed users.
 */
package com.dordania.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.dordania.proto.IMProtos;

import java.util.ArrayList;
import java.util.List;

public class DGroupInfoMsg implements Parcelable {
	
	public static final int SET_GROUP_NAME = 0; //修改了群组名称
	public static final int JOIN_GROUP = 1; //加入群组，加入的用户ID列表
	public static final int LEAVE_GROUP = 2; //离开群组
	
	public String groupInfoContent = "";
	public List<Long> joinGroupUserList;
	public int msgType = 0;
	
	public DGroupInfoMsg() {
	}
	
	/**
	 * Only the first matching case applies, so a proto carrying both a name and joined users
	 * becomes SET_GROUP_NAME and its user list is dropped; if no case matches, msgType stays 0,
	 * the same as SET_GROUP_NAME, with empty content.
	 */
	public DGroupInfoMsg(IMProtos.InstantMessage.Group group) {
		if(group.hasGroupName()){
			msgType = SET_GROUP_NAME;
			groupInfoContent = " 修改群聊名称为：" + group.getGroupName();
		} else if(group.getJoinUserIdCount() > 0){
			msgType = JOIN_GROUP;
			// Join notices keep only the user ids and leave groupInfoContent empty, while the
			// other two kinds carry ready display text and no ids.
			joinGroupUserList = group.getJoinUserIdList();
		} else if(group.getLeaveUserIdCount() > 0){
			msgType = LEAVE_GROUP;
			groupInfoContent = " 离开了群聊";
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(groupInfoContent);
		dest.writeList(joinGroupUserList);
		dest.writeInt(msgType);
	}
	
	public static Parcelable.Creator<DGroupInfoMsg> CREATOR = new Parcelable.Creator<DGroupInfoMsg>() {

		@Override
		public DGroupInfoMsg createFromParcel(Parcel source) {
			DGroupInfoMsg groupInfoMsg = new DGroupInfoMsg();
			groupInfoMsg.groupInfoContent = source.readString();
			// readList appends into the list it is given, so a fresh ArrayList is supplied first.
			groupInfoMsg.joinGroupUserList = new ArrayList<Long>();
			source.readList(groupInfoMsg.joinGroupUserList, Long.class.getClassLoader());
			groupInfoMsg.msgType = source.readInt();
			return groupInfoMsg;
		}

		@Override
		public DGroupInfoMsg[] newArray(int size) {
			return new DGroupInfoMsg[size];
		}
	};
	
}
