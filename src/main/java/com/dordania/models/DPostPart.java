/*
 * Holds one post part built from a protobuf Post.Part and passes it between components as a
 * Parcelable, writing and reading text before imageName.
 */
package com.dordania.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.dordania.proto.CommunityProtos;

/**
 * One part of a community post: a text, an image name, or both.
 */
public class DPostPart implements Parcelable {

	public String text = "";
	public String imageName = "";

	public DPostPart() {
	}

	/**
	 * Protobuf string getters return an empty string for unset fields, so neither field becomes
	 * null here.
	 */
	public DPostPart(CommunityProtos.Post.Part part) {
		text = part.getText();
		imageName = part.getImageName();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This order, text then imageName, must equal the read order in createFromParcel.
		dest.writeString(text);
		dest.writeString(imageName);
	}

	public static final Parcelable.Creator<DPostPart> CREATOR = new Parcelable.Creator<DPostPart>() {

		@Override
		public DPostPart createFromParcel(Parcel source) {
			// Starts from the no-argument constructor, then overwrites both defaults with the
			// parcelled values.
			DPostPart part = new DPostPart();
			part.text = source.readString();
			part.imageName = source.readString();
			return part;
		}

		@Override
		public DPostPart[] newArray(int size) {
			return new DPostPart[size];
		}
	};
}
