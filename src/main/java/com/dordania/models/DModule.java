/*
 * Discover module made from a protobuf Module, with its categories converted to DCategory and
 * parcelled as a list along with the name, id and icon URL.
 */
package com.dordania.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.dordania.proto.DiscoverProtos;

import java.util.ArrayList;
import java.util.List;

public class DModule implements Parcelable {

	public String moduleName = "";
	public List<DCategory> categoryList = new ArrayList<DCategory>();
	public int moduleId = 0;
	public String iconUrl = "";

	public DModule() {
	}

	/**
	 * Copies field references, so the copy shares categoryList with its source: adding or removing
	 * a category through one shows in the other.
	 */
	public DModule(DModule module) {
		this.moduleName = module.moduleName;
		this.categoryList = module.categoryList;
		this.moduleId = module.moduleId;
		this.iconUrl = module.iconUrl;
	}

	public DModule(DiscoverProtos.Module module) {
		// A null proto gives the same empty module as the no-argument constructor.
		if (module != null) {
			for (DiscoverProtos.Module.Category c : module.getCategoryList()) {
				DCategory dc = new DCategory(c);
				categoryList.add(dc);
			}
			if (module.hasIconName()) {
				iconUrl = common.GlobalConfig.HOST_DISCOVER_ICON + module.getIconName();
			}
			if (module.hasModuleName()) {
				moduleName = module.getModuleName();
			}
			if (module.hasModuleId()) {
				moduleId = module.getModuleId();
			}
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(moduleName);
		// writeList stores each DCategory as a Parcelable, and the reader passes DCategory's class
		// loader so that each can be rebuilt.
		dest.writeList(categoryList);
		dest.writeInt(moduleId);
		dest.writeString(iconUrl);
	}

	public static final Parcelable.Creator<DModule> CREATOR = new Parcelable.Creator<DModule>() {

		@Override
		public DModule createFromParcel(Parcel source) {
			DModule data = new DModule();
			data.moduleName = source.readString();
			// readList appends into the list created by the field initialiser, which starts empty
			// on a new DModule.
			source.readList(data.categoryList, DCategory.class.getClassLoader());
			data.moduleId = source.readInt();
			data.iconUrl = source.readString();
			return data;
		}

		@Override
		public DModule[] newArray(int size) {
			return new DModule[size];
		}
	};

}
