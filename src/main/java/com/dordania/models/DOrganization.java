/*
 * Pairs a team and a user, either of which may be null, as one Parcelable. Team is written before
 * user, and createFromParcel reads them in that order with each type's own class loader, so a null
 * entry comes back as null.
 */
package com.dordania.models;

import android.os.Parcel;
import android.os.Parcelable;

public class DOrganization implements Parcelable {

	public DTeam team = null;
	public DUser user = null;

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeParcelable(team, flags);
		dest.writeParcelable(user, flags);
	}

	public static final Parcelable.Creator<DOrganization> CREATOR = new Parcelable.Creator<DOrganization>() {
		@Override
		public DOrganization createFromParcel(Parcel source) {
			DOrganization dOrganization = new DOrganization();
			dOrganization.team = source.readParcelable(DTeam.class.getClassLoader());
			dOrganization.user = source.readParcelable(DUser.class.getClassLoader());
			return dOrganization;
		}

		@Override
		public DOrganization[] newArray(int size) {
			return new DOrganization[size];
		}
	};
}
