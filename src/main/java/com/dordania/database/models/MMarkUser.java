/*
 * Represents a marked user as a flat table row. The Cursor constructor reads twenty named columns,
 * and toContentValues writes the same twenty back. toDB and toDelete wrap those values, or just
 * the user id, in an operator passed to the shared DBOperateManager. The DUser constructor and
 * toDUser convert to and from the app-level user: phone and mobile lists are joined with commas on
 * the way in and passed to UtilsString.splitString on the way out. The isExpert and isStar flags
 * are stored as ints where 0 means true and 1 means false, and both directions keep that mapping.
 */
package com.dordania.database.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.dordania.database.operates.DBOperateManager;
import com.dordania.database.operates.DeleteOperator;
import com.dordania.database.operates.UpdateModelData;
import com.dordania.database.tables.MarkUserTable;
import com.dordania.models.DUser;
import com.dordania.proto.UserProtos;
import com.dordania.utils.UtilsString;

import java.io.Serializable;

public class MMarkUser extends MUser implements IModel, Serializable {

	/**
	 * Every listed column must be in the cursor's projection, because getColumnIndex returns -1
	 * for a missing name and reading index -1 fails rather than yielding a default. The cursor
	 * must already be positioned on a row.
	 */
	public MMarkUser(Cursor cursor) {

		this.userId = cursor.getLong(cursor.getColumnIndex("user_id"));
		this.rawId = cursor.getString(cursor.getColumnIndex("raw_id"));
		this.userName = cursor.getString(cursor.getColumnIndex("user_name"));
		this.gender = cursor.getInt(cursor.getColumnIndex("gender"));
		this.avatarUrl = cursor.getString(cursor.getColumnIndex("avatar_url"));
		this.mobileNoList = cursor.getString(cursor.getColumnIndex("mobile_no_list"));
		this.phoneNoList = cursor.getString(cursor.getColumnIndex("phone_no_list"));
		this.email = cursor.getString(cursor.getColumnIndex("email"));
		this.signature = cursor.getString(cursor.getColumnIndex("signature"));
		this.interest = cursor.getString(cursor.getColumnIndex("interest"));
		this.isExpert = cursor.getInt(cursor.getColumnIndex("is_expert"));
		this.levelId = cursor.getInt(cursor.getColumnIndex("level_id"));
		this.level = cursor.getString(cursor.getColumnIndex("level"));
		this.positionId = cursor.getInt(cursor.getColumnIndex("position_id"));
		this.position = cursor.getString(cursor.getColumnIndex("position"));
		this.orgPath = cursor.getString(cursor.getColumnIndex("org_path"));
		this.orgDes = cursor.getString(cursor.getColumnIndex("org_des"));
		this.parentTeamId = cursor.getInt(cursor.getColumnIndex("parent_team_id"));
		this.isStar = cursor.getInt(cursor.getColumnIndex("is_star"));
		this.markName = cursor.getString(cursor.getColumnIndex("mark_name"));

	}

	public MMarkUser(DUser user) {

		this.userId = user.userId;
		this.rawId = user.rawId;
		this.userName = user.userName;
		this.gender = user.gender;
		this.avatarUrl = user.avatarUrl;
		// A list of "a" and "b" becomes "a,b" in the column; an empty list gives an empty string.
		this.mobileNoList = TextUtils.join(",", user.mobileNoList);
		this.phoneNoList = TextUtils.join(",", user.phoneNoList);
		this.email = user.email;
		this.signature = user.signature;
		this.interest = user.interest;
		// True is stored as 0 and false as 1, which is the mapping toDUser reverses.
		this.isExpert = user.isExpert ? 0:1;
		this.isStar = user.isStar?0:1;
		this.markName = user.markName;
		this.levelId = user.levelId;
		this.level = user.level;
		this.positionId = user.positionId;
		this.position = user.position;
		this.orgDes = user.orgDes;
	}

	/**
	 * Java runs the field initializers below after super(user) returns, so objects built this way
	 * have level, position and orgDes set to empty strings.
	 */
	public MMarkUser(UserProtos.User user) {
		super(user);
	}

	/**
	 * Declared here and written to the level, position and org_des columns.
	 */
	public String level = "";
	public String position = "";
	public String orgDes = "";
	
	@Override
	public ContentValues toContentValues() {

		ContentValues values = new ContentValues();
		
		values.put("user_id", this.userId);
		values.put("raw_id", this.rawId);
		values.put("user_name", this.userName);
		values.put("gender", this.gender);
		values.put("avatar_url", this.avatarUrl);
		values.put("mobile_no_list", this.mobileNoList);
		values.put("phone_no_list", this.phoneNoList);
		values.put("email", this.email);
		values.put("signature", this.signature);
		values.put("interest", this.interest);
		values.put("is_expert", this.isExpert);
		values.put("level_id", this.levelId);
		values.put("level", this.level);
		values.put("position_id", this.positionId);
		values.put("position", this.position);
		values.put("org_path", this.orgPath);
		values.put("org_des", this.orgDes);
		values.put("parent_team_id", this.parentTeamId);
		values.put("is_star", this.isStar);
        values.put("mark_name", this.markName);
		
		return values;
	}

	@Override
	public void toDB() {

		// Builds an update keyed on the user_id column, with the id as text (userId 42 gives "42")
		// and the full column set from toContentValues. It passes the update to DBOperateManager
		// instead of touching the database directly.
		UpdateModelData update = new UpdateModelData(MarkUserTable.class, "user_id", "" + userId, toContentValues());
		DBOperateManager.getInstance().addOperator(update);
	}
	public void toDelete() {
		// The selection has one placeholder, bound to this user's id, so only that user's rows
		// match.
		DeleteOperator dboperate = new DeleteOperator(MarkUserTable.class, "user_id = ?", userId + "");
		DBOperateManager.getInstance().addOperator(dboperate);
	}
	
	@Override
	public DUser toDUser() {

		DUser user = new DUser();
		user.userId = this.userId;
		user.rawId = this.rawId;
		user.userName = this.userName;
		user.gender = this.gender;
		user.avatarUrl = this.avatarUrl;
		// The comma-joined strings built by the DUser constructor are turned back into lists here.
		user.mobileNoList = UtilsString.splitString(this.mobileNoList);
		user.phoneNoList = UtilsString.splitString(this.phoneNoList);
		user.email = this.email;
		user.signature = this.signature;
		user.interest = this.interest;
		// 0 reads as true, reversing the constructor's mapping; any other value, such as 1, reads
		// as false.
		user.isExpert = (this.isExpert == 0 ? true : false);
		user.isStar = (this.isStar==0?true:false);
		user.markName = this.markName;
		user.levelId = levelId;
		user.level = this.level;
		user.positionId = positionId;
		user.position = this.position;
		user.orgDes = this.orgDes;

		return user;
	}
	
	
}
