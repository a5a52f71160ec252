/*
 * Carries an official account between Android components as a Parcelable: writeToParcel flattens
 * the five fields in a fixed order, and CREATOR builds a new object by reading them back in that
 * same order.
 */
package com.dordania.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable official account. officialId 1 is the assistant.
 */
public class DOfficial implements Parcelable {

	/**
	 * Defaults of 0 and empty strings mean a fresh instance holds no null strings.
	 */
	public long officialId = 0L;
	public String officialName = "";
	public String avatar = "";
	public String officialDesc = "";
	public String functionDesc = "";

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This write order must match the read order in createFromParcel.
		dest.writeLong(officialId);
		// The four strings follow the id. Adding a field means adding it at the same position in
		// both methods.
		dest.writeString(officialName);
		dest.writeString(avatar);
		dest.writeString(officialDesc);
		dest.writeString(functionDesc);
	}

	/**
	 * Android finds this public static field by the name CREATOR when unparcelling, so its name
	 * and modifiers must stay.
	 */
	public static final Parcelable.Creator<DOfficial> CREATOR = new Parcelable.Creator<DOfficial>() {

		@Override
		public DOfficial createFromParcel(Parcel source) {
			DOfficial official = new DOfficial();
			// readLong comes first because the id was written first. Reading out of order would
			// shift every later string.
			official.officialId = source.readLong();
			official.officialName = source.readString();
			official.avatar = source.readString();
			official.officialDesc = source.readString();
			official.functionDesc = source.readString();
			return official;
		}

		@Override
		public DOfficial[] newArray(int size) {
			return new DOfficial[size];
		}
	};
}
