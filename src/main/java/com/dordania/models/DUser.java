/*
 * Holds a user profile, filled from a UserProtos.User message, from a Parcel, or by direct field
 * assignment. The proto constructor sets only the base fields. levelId, level, positionId,
 * position, orgDes, isStar, markName and available keep their defaults there. writeToParcel and
 * CREATOR share one field order, and getOrgPos joins the organisation and position texts.
 */
package com.dordania.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.dordania.proto.UserProtos;

import java.util.ArrayList;
import java.util.List;

public class DUser implements Parcelable {

	public long userId = 0;
	public String rawId = "";
	public String userName = "";
	public int gender = 0;
	public String avatarUrl = "";
	
	public List<String> mobileNoList = new ArrayList<String>();
	public List<String> phoneNoList = new ArrayList<String>();
	public String email = "";
	public String signature = "";
	public String interest = "";
	public boolean isExpert = false;
	
	public int levelId = 0;
	public String level = "";
	
	public int positionId = 0;
	public String position = "";
	
	public String orgDes = "";
	
	public boolean isStar = false;
	
	public String markName = "";
	
	public boolean available = true;
	
	public DUser() {
		
	}
	
	/**
	 * Optional fields are copied only when the message has them; otherwise they keep the empty or
	 * zero defaults above. Gender is stored as its enum number.
	 */
	public DUser(UserProtos.User user) {
		UserProtos.UserBase userBase = user.getBase();
		userId = userBase.getUserId();
		rawId = userBase.getRawId();
		userName = userBase.getUserName();
		if(userBase.hasGender()){
			gender = userBase.getGender().getNumber();
		}
		if (user.getBase().hasAvatar()) {
			avatarUrl = userBase.getAvatar();
		}
		// The numbers are copied string by string into this object's own lists rather than keeping
		// the proto's list objects.
		int counter = userBase.getMobileNoCount();
		if (counter > 0) {
			List<String> mobileNos = userBase.getMobileNoList();
			for (String str : mobileNos) {
				mobileNoList.add(str);
			}
		}
		
		if (userBase.getPhoneNoCount() > 0) {
			List<String> phoneNos = userBase.getPhoneNoList();
			for (String str : phoneNos) {
				phoneNoList.add(str);
			}
		}
		if (userBase.hasEmail()) {
			email = userBase.getEmail();
		}
		if (userBase.hasSignature()) {
			signature = userBase.getSignature();
		}
		if (userBase.hasInterest()) {
			interest = userBase.getInterest();
		}
		if (userBase.hasIsExpert()) {
			isExpert = userBase.getIsExpert();
		}
	}
	
	/**
	 * Joins orgDes and position with " - " only when both are non-empty, and TextUtils.isEmpty
	 * treats null as empty. For orgDes "Sales" and position "Lead" it returns "Sales - Lead"; with
	 * only position "Lead" it returns "Lead"; with neither it returns an empty string.
	 */
	public String getOrgPos(){
		StringBuilder revalue = new StringBuilder();
		if(!TextUtils.isEmpty(orgDes))
			revalue.append(orgDes);
		if(!TextUtils.isEmpty(position)){
			if(revalue.length()>0)
				revalue.append(" - ");
			revalue.append(position);
		}
		return revalue.toString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(userId);
		dest.writeString(rawId);
		dest.writeString(userName);
		dest.writeInt(gender);
		dest.writeString(avatarUrl);
		dest.writeStringList(mobileNoList);
		dest.writeStringList(phoneNoList);
		dest.writeString(email);
		dest.writeString(signature);
		dest.writeString(interest);
		// Booleans are encoded as 0 for true and 1 for false. CREATOR decodes them with == 0, so
		// both sides must keep this encoding; isStar uses the same scheme.
		if(isExpert){
			dest.writeInt(0);
		}else {
			dest.writeInt(1);
		}
		dest.writeInt(levelId);
		dest.writeString(level);
		dest.writeInt(positionId);
		dest.writeString(position);
		dest.writeString(orgDes);
		if(isStar){
			dest.writeInt(0);
		}else{
			dest.writeInt(1);
		}
		dest.writeString(markName);
	}
	
	public static final Parcelable.Creator<DUser> CREATOR = new Parcelable.Creator<DUser>() {

		@Override
		public DUser createFromParcel(Parcel source) {
			DUser data = new DUser();
			data.userId = source.readLong();
			data.rawId = source.readString();
			data.userName = source.readString();
			data.gender = source.readInt();
			data.avatarUrl = source.readString();
			// Reads into the lists created by the field initializers, so those lists must exist
			// before this call.
			source.readStringList(data.mobileNoList);
			source.readStringList(data.phoneNoList);
			data.email = source.readString();
			data.signature = source.readString();
			data.interest = source.readString();
			data.isExpert = source.readInt() == 0;
			data.levelId = source.readInt();
			data.level = source.readString();
			data.positionId = source.readInt();
			data.position = source.readString();
			data.orgDes = source.readString();
			// available is not in the parcel, so every copy made here has its default value of
			// true.
			data.isStar = source.readInt() == 0;
			data.markName = source.readString();
			return data;
		}

		@Override
		public DUser[] newArray(int size) {
			return new DUser[size];
		}
	};

}
