/*
 * Holds a team's id, name, parent team id and description, and moves them through a Parcel using
 * the implicit no-argument constructor.
 */
package com.dordania.models;

import android.os.Parcel;
import android.os.Parcelable;

public class DTeam implements Parcelable {
	public int teamId        = 0;  
	/**
	 * 部门名称	
	 */
	public String teamName = "";
	/**
	 * 父部门id
	 */
	public int parentTeamId  = 0 ;
	public String orgDes = "";

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(teamId);
		dest.writeString(teamName);
		dest.writeInt(parentTeamId);
		dest.writeString(orgDes);
	}
	
	public static final Parcelable.Creator<DTeam> CREATOR = new Parcelable.Creator<DTeam>() {

		@Override
		public DTeam createFromParcel(Parcel source) {
			// Reads in the write order teamId, teamName, parentTeamId, orgDes; reordering either
			// side would shift every later value.
			DTeam team = new DTeam();
			team.teamId = source.readInt();
			team.teamName = source.readString();
			team.parentTeamId = source.readInt();
			team.orgDes = source.readString();
			return team;
		}

		@Override
		public DTeam[] newArray(int size) {
			return new DTeam[size];
		}
		
	};

}
