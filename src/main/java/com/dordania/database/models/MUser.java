/*
 * Holds one user record and converts it between a database cursor row, the protobuf UserBase and
 * User messages, ContentValues for writing, and the DUser object given to callers. toContentValues
 * writes the same column names the cursor constructor reads, so a row written through toDB reads
 * back with the same fields. isExpert and isStar are kept as ints where 0 means yes and 1 means
 * no, and only toDUser turns them into booleans. toDB does not write at once; it queues an update
 * on the shared DBOperateManager worker.
 */
package com.dordania.database.models;

import android.content.ContentValues;
import android.database.Cursor;

import com.dordania.database.operates.DBOperateManager;
import com.dordania.database.operates.UpdateModelData;
import com.dordania.database.tables.UserTable;
import com.dordania.models.DUser;
import com.dordania.proto.UserProtos;
import com.dordania.utils.UtilsString;

import java.io.Serializable;
import java.util.List;

public class MUser implements IModel, Serializable {

	public long userId = 0;
    public String rawId = "";
	public String userName = "";

	public int gender = 0;
	public String avatarUrl = "";
    /**
     * Numbers are joined with a trailing comma, so a list of "111" and "222" is stored as
     * "111,222,"; the field stays empty when the message had none.
     */
    public String mobileNoList = "";
    public String phoneNoList = "";
	public String email = "";
	public String signature = "";
	public String interest = "";
	/**
	 * 0 means expert and 1 means not, so the default of 1 marks a plain user; isStar follows the
	 * same inverted rule.
	 */
	public int isExpert =1;
	public int levelId = 0;

	public int positionId  = 0;//职位ID
	public String orgPath = "";
	public int parentTeamId = 0;
	public int isStar = 1;
	public String markName = "";

	public MUser(){

	}

	/**
	 * Expects the cursor to be positioned on a row that has every column read below; the cursor is
	 * not moved.
	 */
	public MUser(Cursor c){

		this.userId = c.getLong(c.getColumnIndex("user_id"));
        this.rawId  = c.getString(c.getColumnIndex("raw_id"));
		this.userName = c.getString(c.getColumnIndex("user_name"));
		this.gender = c.getInt(c.getColumnIndex("gender"));
		this.avatarUrl = c.getString(c.getColumnIndex("avatar_url"));
        this.mobileNoList = c.getString(c.getColumnIndex("mobile_no_list"));
        this.phoneNoList = c.getString(c.getColumnIndex("phone_no_list"));
		this.email = c.getString(c.getColumnIndex("email"));
		this.signature = c.getString(c.getColumnIndex("signature"));
		this.interest = c.getString(c.getColumnIndex("interest"));
		this.isExpert = c.getInt(c.getColumnIndex("is_expert"));
		this.levelId = c.getInt(c.getColumnIndex("level_id"));
		this.positionId = c.getInt(c.getColumnIndex("position_id"));
		this.orgPath = c.getString(c.getColumnIndex("org_path"));
		this.parentTeamId  = c.getInt(c.getColumnIndex("parent_team_id"));
		this.isStar  = c.getInt(c.getColumnIndex("is_star"));
		this.markName=c.getString(c.getColumnIndex("mark_name"));
	}

	/**
	 * User id, raw id and name are always copied; every other field keeps its default unless the
	 * message has it, and the team, position, star and mark fields are not set here.
	 */
	public MUser(UserProtos.UserBase user){
		this.userId = user.getUserId();
        this.rawId  = user.getRawId();
		this.userName = user.getUserName();
		if(user.hasGender()){
			this.gender = user.getGender().getNumber();
		}
		if(user.hasAvatar()){
			this.avatarUrl = user.getAvatar();
		}
		int counter = user.getMobileNoCount();
		if (counter > 0){
			List<String> list = user.getMobileNoList();
            StringBuilder sb = new StringBuilder();
            for (String s : list) {
                sb.append(s);
                sb.append(",");
            }
            this.mobileNoList = sb.toString();
		}
		counter = user.getPhoneNoCount();
		if (counter > 0){
			List<String> list = user.getPhoneNoList();
            StringBuilder sb = new StringBuilder();
            for (String s : list) {
                sb.append(s);
                sb.append(",");
            }
            this.phoneNoList = sb.toString();
		}
		if(user.hasEmail()){
			this.email = user.getEmail();
		}
		if(user.hasSignature()){
			this.signature = user.getSignature();
		}
		if(user.hasInterest()){
			this.interest = user.getInterest();
		}
		if(user.hasIsExpert()){
			this.isExpert = user.getIsExpert()? 0: 1;//跟数据库一致，0专家 1非专家
		}
		if(user.hasLevelId()){
			this.levelId = user.getLevelId();
		}

	}

	public MUser(UserProtos.User user){
		this(user.getBase());
		if(user.hasMark()){
            UserProtos.UserMark mark = user.getMark();
			this.isStar= mark.getIsStar()?0:1;
			if(mark.hasMarkName()){
                this.markName = mark.getMarkName();
            }
		}
		// Each team overwrites parentTeamId, so the last team in the list wins, while positionId
		// changes only for teams that carry one: for team A with position 5 then team B without
		// one, parentTeamId is B and positionId stays 5.
		List<UserProtos.UserTeam> listteam=user.getTeamList();
        for (UserProtos.UserTeam team : listteam) {
            parentTeamId = team.getTeamId();
            if (team.hasPositionId()) {
                positionId = team.getPositionId();
            }
        }
	}

	@Override
	public ContentValues toContentValues() {
		ContentValues user = new ContentValues();
		user.put("user_id", userId);
        user.put("raw_id", rawId);
		user.put("user_name", userName);
		user.put("gender", gender);
		user.put("avatar_url", avatarUrl);
		user.put("mobile_no_list", mobileNoList);
        user.put("phone_no_list", phoneNoList);
		user.put("email", email);
		user.put("signature", signature);
		user.put("interest", interest);
		user.put("is_expert", isExpert);
		user.put("level_id", levelId);
		user.put("position_id", positionId);
		user.put("org_path", orgPath);
		user.put("parent_team_id", parentTeamId);
		user.put("is_star", isStar);
		user.put("mark_name", markName);
		return user;
	}

	@Override
	public void toDB() {
		// The user id is passed as a string key; the write runs later on the worker thread, so the
		// row is not yet updated when this returns.
		DBOperateManager.getInstance().addOperator(
				new UpdateModelData(UserTable.class, "user_id", userId + "", toContentValues())
		);
	}

	public DUser toDUser(){
		DUser d = new DUser();
		d.userId = userId;
        d.rawId = rawId;
		d.userName = userName;
		d.gender = gender;
		d.avatarUrl = avatarUrl;

        d.mobileNoList = UtilsString.splitString(mobileNoList);
        d.phoneNoList = UtilsString.splitString(phoneNoList);
		d.email = email;
		d.signature = signature;
		d.interest = interest;
		d.isExpert = isExpert==0? true: false;//咱的0专家 1非专家
		d.isStar = isStar==0? true: false;//0，标星 1，不标星
		d.markName = markName;
		d.levelId  = levelId;
		d.positionId =positionId;
		return d;
	}
}
