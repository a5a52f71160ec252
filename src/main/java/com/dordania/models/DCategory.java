/*
 * Category id and name taken from a protobuf Module.Category, parcelable so that DModule can carry
 * a list of them.
 */
package com.dordania.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.dordania.proto.DiscoverProtos;

public class DCategory implements Parcelable{

	public int categoryId = 0;
	public String categoryName = "";
	
	public DCategory() {
	}
	
	/**
	 * Unset proto fields leave the defaults 0 and "" in place.
	 */
	public DCategory(DiscoverProtos.Module.Category category) {
		if(category.hasCategoryId()){
			categoryId = category.getCategoryId();
		}
		if(category.hasCategoryName()){
			categoryName = category.getCategoryName();
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The int goes before the string here and in createFromParcel, and the two orders must
		// stay aligned.
		dest.writeInt(categoryId);
		dest.writeString(categoryName);
	}
	
	public static final Parcelable.Creator<DCategory> CREATOR = new Parcelable.Creator<DCategory>() {

		@Override
		public DCategory createFromParcel(Parcel source) {
			DCategory data = new DCategory();
			data.categoryId = source.readInt();
			data.categoryName = source.readString();
			return data;
		}

		@Override
		public DCategory[] newArray(int size) {
			return new DCategory[size];
		}
	};

}
