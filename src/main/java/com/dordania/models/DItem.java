/*
 * Discover item built from a protobuf Item or from a DBanner that points at an item. The display
 * time text is formatted once when the item is built, and the whole record is parcelled for
 * passing between components.
 */
package com.dordania.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.dordania.proto.DiscoverProtos;
import com.dordania.utils.UtilsTime;

public class DItem implements Parcelable {

	public long itemId = 0L;
	public String jumpUrl = "";
	public String itemName = "";
	public String iconUrl = "";
	public int createTime = 0;
	public String createTimeStr = "";
	public String itemDesc = "";
	public boolean enableComment;
	public boolean enableScore;

	public DItem() {
	}

	public DItem(DBanner banner) {
		// banner.itemId must hold a decimal number, because Long.parseLong throws
		// NumberFormatException on anything else, including the default "". Both permission flags
		// stay false on this path.
		itemId = Long.parseLong(banner.itemId);
		jumpUrl = banner.jumpUrl;
		itemName = banner.bannerName;
		iconUrl = banner.imgUrl;
		createTime = banner.createTime;
		// Both constructors compute createTimeStr from the int timestamp through
		// UtilsTime.getChatTimeDesc with true, so the two paths show the same format.
		createTimeStr = UtilsTime.getChatTimeDesc(createTime, true);
		itemDesc = "";
	}

	public DItem(DiscoverProtos.Item item) {
		if (item.hasItemId()) {
			itemId = item.getItemId();
			// jumpUrl is set only when the proto has an item id; otherwise it stays "".
			jumpUrl = common.GlobalConfig.HOST_DISCOVER_ITEM + itemId;
		}
		if (item.hasItemName()) {
			itemName = item.getItemName();
		}
		if (item.hasIconName()) {
			iconUrl = common.GlobalConfig.HOST_DISCOVER_ICON + item.getIconName();
		}
		if (item.hasCreateTime()) {
			createTime = item.getCreateTime();
			createTimeStr = UtilsTime.getChatTimeDesc(createTime, true);
		}
		if (item.hasItemDesc()) {
			itemDesc = item.getItemDesc();
		}
		if (item.hasEnableComment()) {
			enableComment = item.getEnableComment();
		}
		if (item.hasEnableScore()) {
			enableScore = item.getEnableScore();
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(itemId);
		dest.writeString(jumpUrl);
		dest.writeString(itemName);
		dest.writeString(iconUrl);
		dest.writeInt(createTime);
		dest.writeString(createTimeStr);
		dest.writeString(itemDesc);
		// The booleans are stored inverted, 0 for true and 1 for false, and createFromParcel maps
		// 0 back to true. For example, enableComment true writes 0 and reads back as true, so both
		// sides must change together.
		dest.writeInt(enableComment ? 0 : 1);
		dest.writeInt(enableScore ? 0 : 1);
	}

	public static Parcelable.Creator<DItem> CREATOR = new Parcelable.Creator<DItem>() {

		@Override
		public DItem createFromParcel(Parcel source) {
			DItem item = new DItem();
			item.itemId = source.readLong();
			item.jumpUrl = source.readString();
			item.itemName = source.readString();
			item.iconUrl = source.readString();
			item.createTime = source.readInt();
			item.createTimeStr = source.readString();
			item.itemDesc = source.readString();
			item.enableComment = source.readInt() == 0 ? true : false;
			item.enableScore = source.readInt() == 0 ? true : false;

			return item;
		}

		@Override
		public DItem[] newArray(int size) {
			return new DItem[size];
		}
	};
}
