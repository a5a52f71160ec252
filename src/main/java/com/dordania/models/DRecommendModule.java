/*
 * Extends a DModule with one recommended item, taken either from a DiscoverProtos.RecommendModule
 * or from a Parcel. The base module's data goes first in the parcel, then this class's six fields.
 * CREATOR rebuilds the base through DModule.CREATOR before reading the rest.
 */
package com.dordania.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.dordania.proto.DiscoverProtos;

public class DRecommendModule extends DModule {

	public int categoryId = 0;
	public String itemName = "";
	public long itemId = 0;
	public int itemCreateTime = 0;
	
	public String itemIconUrl = "";
	
	public String itemDesc = "";
	
	public DRecommendModule() {
		
	}
	
	public DRecommendModule(DModule module) {
		super(module);
	}
	
	/**
	 * Every item field is optional. Any field the message lacks keeps its default of 0 or the
	 * empty string, and so does the whole item when hasItem is false.
	 */
	public DRecommendModule(DiscoverProtos.RecommendModule recommendModule) {
		super(recommendModule.getModule());
		if (recommendModule.hasCategoryId()) {
			categoryId = recommendModule.getCategoryId();
		}
		
		if (recommendModule.hasItem()) {
			DiscoverProtos.Item item = recommendModule.getItem();
			if (item.hasItemId()) {
				itemId = item.getItemId();
			}
			if (item.hasIconName()) {
				// Builds a full icon address by prefixing the configured host; for an icon name
				// "a.png" the result is HOST_DISCOVER_ICON followed by "a.png".
				itemIconUrl = common.GlobalConfig.HOST_DISCOVER_ICON + item.getIconName();
			}
			if (item.hasCreateTime()) {
				itemCreateTime = item.getCreateTime();
			}
			if (item.hasItemName()) {
				itemName = item.getItemName();
			}
			if (item.hasItemDesc()) {
				itemDesc = item.getItemDesc();
			}
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The base fields must be written first, because CREATOR consumes them through
		// DModule.CREATOR before it reads categoryId.
		super.writeToParcel(dest, flags);
		dest.writeInt(categoryId);
		dest.writeString(itemName);
		dest.writeLong(itemId);
		dest.writeInt(itemCreateTime);
		dest.writeString(itemIconUrl);
		dest.writeString(itemDesc);
	}
	
	public static final Parcelable.Creator<DRecommendModule> CREATOR  = new Parcelable.Creator<DRecommendModule>() {
		@Override
		public DRecommendModule createFromParcel(Parcel source) {
			DRecommendModule data = new DRecommendModule(DModule.CREATOR.createFromParcel(source));
			data.categoryId = source.readInt();
			data.itemName = source.readString();
			data.itemId = source.readLong();
			data.itemCreateTime = source.readInt();
			data.itemIconUrl = source.readString();
			data.itemDesc = source.readString();
			return data;
		}

		@Override
		public DRecommendModule[] newArray(int size) {
			return new DRecommendModule[size];
		}
	};


	
	
	
}
