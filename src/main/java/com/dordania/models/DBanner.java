/*
 * Discover banner built from a protobuf Banner and passed between Android components as a
 * Parcelable. Its URLs are formed by putting host constants from common.GlobalConfig in front of
 * the banner's image name and item id.
 */
package com.dordania.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.dordania.proto.DiscoverProtos;

public class DBanner implements Parcelable {

	public String itemId = "";
	public String imgUrl = "";
	public String bannerName = "";
	public int bannerId = 0;
	public int createTime = 0;
	public String jumpUrl = "";

	public DBanner() {
	}

	/**
	 * A field the proto leaves unset keeps its default of "" or 0, so this constructor never
	 * leaves a string field null.
	 */
	public DBanner(DiscoverProtos.Banner banner) {
		if (banner.hasImageName()) {
			imgUrl = common.GlobalConfig.HOST_DISCOVER_IMAGE + banner.getImageName();
		}
		if (banner.hasBannerName()) {
			bannerName = banner.getBannerName();
		}
		if(banner.hasItemId()){
			itemId = banner.getItemId();
			// jumpUrl is built only for a non-empty item id, so an item id of "" leaves jumpUrl
			// empty instead of pointing at the bare item host.
			if(!TextUtils.isEmpty(itemId)){
				jumpUrl = common.GlobalConfig.HOST_DISCOVER_ITEM + itemId;
			}
		}
		if(banner.hasBannerId()){
			bannerId = banner.getBannerId();
		}
		if(banner.hasCreateTime()){
			createTime = banner.getCreateTime();
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order (imgUrl, bannerName, bannerId, createTime, jumpUrl, itemId) must match
		// the reads in CREATOR exactly; a new field has to go in at the same position in both.
		dest.writeString(imgUrl);
		dest.writeString(bannerName);
		dest.writeInt(bannerId);
		dest.writeInt(createTime);
		dest.writeString(jumpUrl);
		dest.writeString(itemId);
	}

	public static Parcelable.Creator<DBanner> CREATOR = new Parcelable.Creator<DBanner>() {

		@Override
		public DBanner createFromParcel(Parcel source) {
			DBanner banner = new DBanner();
			banner.imgUrl = source.readString();
			banner.bannerName = source.readString();
			banner.bannerId = source.readInt();
			banner.createTime = source.readInt();
			banner.jumpUrl = source.readString();
			banner.itemId = source.readString();
			return banner;
		}

		@Override
		public DBanner[] newArray(int size) {
			return new DBanner[size];
		}
	};
}
