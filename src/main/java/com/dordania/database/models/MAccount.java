/*
 * Holds one account's profile as flat fields and moves it between three forms: a
 * UserProtos.UserBase message, a database row, and a DUser. The protobuf constructor and
 * parserToModel fill the fields. toContentValues writes them back under the same column names
 * parserToModel reads. toDB wraps those values in an InsertOperator for AccountTable and hands it
 * to the shared DBOperateManager. Number lists are stored as one comma-joined string and are only
 * split again in toDUser.
 */
package com.dordania.database.models;

import android.content.ContentValues;
import android.database.Cursor;

import com.dordania.database.operates.DBOperateManager;
import com.dordania.database.operates.InsertOperator;
import com.dordania.database.tables.AccountTable;
import com.dordania.models.DUser;
import com.dordania.proto.UserProtos;
import com.dordania.utils.UtilsString;

import java.io.Serializable;
import java.util.List;

public class MAccount implements IModel, Serializable {
	/**
	 * These defaults are what a field keeps when the source message lacks the matching optional
	 * value.
	 */
	public long userId = 0;
	public String rawId = "";
	public String userName = "";
	public int gender = 0;
	public String avatarUrl = "";
	public String mobileNoList = "";
	public String phoneNoList = "";
	public String email = "";
	public String signature = "";
	public String interest = "";
	public boolean isExpert = false;
	public int levelId = 0;

	public MAccount() {

	}

	/**
	 * Required fields are copied directly; each optional one is copied only when its has-check
	 * passes, otherwise the field default stays.
	 */
	public MAccount(UserProtos.UserBase user) {
		userId = user.getUserId();
		rawId = user.getRawId();
		userName = user.getUserName();

		if (user.hasGender()) {
			// Stores the enum's numeric value, which is what toContentValues writes and
			// parserToModel reads back as an int.
			gender = user.getGender().getNumber();
		}

		if (user.hasAvatar()) {
			avatarUrl = user.getAvatar();
		}

		// Each number gets a trailing comma, so numbers 111 and 222 become "111,222,"; an empty
		// list leaves the field as an empty string.
		int counter = user.getMobileNoCount();
		if (counter > 0) {
			List<String> mobileNos = user.getMobileNoList();
			StringBuilder sb = new StringBuilder();
			for (String str : mobileNos) {
				sb.append(str).append(",");
			}

			mobileNoList = sb.toString();
		}

		counter = user.getPhoneNoCount();
		if (counter > 0) {
			List<String> phoneNos = user.getPhoneNoList();
			StringBuilder sb = new StringBuilder();
			for (String str : phoneNos) {
				sb.append(str).append(",");
			}

			phoneNoList = sb.toString();
		}

		if (user.hasEmail()) {
			email = user.getEmail();
		}

		if (user.hasSignature()) {
			signature = user.getSignature();
		}

		if (user.hasInterest()) {
			interest = user.getInterest();
		}

		if (user.hasIsExpert()) {
			isExpert = user.getIsExpert();
		}

		if (user.hasLevelId()) {
			levelId = user.getLevelId();
		}

	}

	public DUser toDUser() {
		DUser dUser = new DUser();
		dUser.userId = this.userId;
		dUser.rawId = this.rawId;
		dUser.userName = this.userName;
		dUser.gender = this.gender;
		dUser.avatarUrl = this.avatarUrl;

		// The comma-joined text is turned back into the list field via UtilsString.splitString.
		dUser.mobileNoList = UtilsString.splitString(this.mobileNoList);
		dUser.phoneNoList = UtilsString.splitString(this.phoneNoList);

		dUser.email = this.email;
		dUser.signature = this.signature;
		dUser.interest = this.interest;
		dUser.isExpert = this.isExpert;
		return dUser;
	}

	@Override
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();
		values.put("user_id", userId);
		values.put("raw_id", rawId);
		values.put("user_name", userName);
		values.put("gender", gender);
		values.put("avatar_url", avatarUrl);
		values.put("mobile_no_list", mobileNoList);
		values.put("phone_no_list", phoneNoList);
		values.put("email", email);
		values.put("signature", signature);
		values.put("interest", interest);
		values.put("is_expert", isExpert);
		values.put("level_id", levelId);
		return values;
	}

	@Override
	public void toDB() {
		InsertOperator insertOperator = new InsertOperator(AccountTable.class, toContentValues());
		DBOperateManager.getInstance().addOperator(insertOperator);
	}

	/**
	 * Precondition: the cursor is positioned on a row that has every column named here, which are
	 * the columns toContentValues writes.
	 */
	public static MAccount parserToModel(Cursor cursor) {
		MAccount mAccount = new MAccount();
		int index = cursor.getColumnIndex("user_id");
		mAccount.userId = cursor.getLong(index);

		index = cursor.getColumnIndex("raw_id");
		mAccount.rawId = cursor.getString(index);

		index = cursor.getColumnIndex("user_name");
		mAccount.userName = cursor.getString(index);

		index = cursor.getColumnIndex("gender");
		mAccount.gender = cursor.getInt(index);

		index = cursor.getColumnIndex("avatar_url");
		mAccount.avatarUrl = cursor.getString(index);

		index = cursor.getColumnIndex("mobile_no_list");
		mAccount.mobileNoList = cursor.getString(index);

		index = cursor.getColumnIndex("phone_no_list");
		mAccount.phoneNoList = cursor.getString(index);

		index = cursor.getColumnIndex("email");
		mAccount.email = cursor.getString(index);

		index = cursor.getColumnIndex("signature");
		mAccount.signature = cursor.getString(index);

		index = cursor.getColumnIndex("interest");
		mAccount.interest = cursor.getString(index);

		index = cursor.getColumnIndex("is_expert");
		// Any nonzero stored value counts as true; only 0 gives false.
		int isExpert = cursor.getInt(index);
		if(isExpert == 0){
			mAccount.isExpert = false;
		}else{
			mAccount.isExpert = true;
		}

		index = cursor.getColumnIndex("level_id");
		mAccount.levelId = cursor.getInt(index);

		return mAccount;
	}
}
