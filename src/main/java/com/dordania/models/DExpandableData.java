package com.dordania.models;

import android.os.Parcelable;

/**
 * A child of the share list: resultType 0 holds a DUser, 1 a DGroupChat, 2 a DOfficial. The
 * natural order puts the latest time first.
 */
public class DExpandableData implements Comparable<DExpandableData> {

	public int resultType;
	public Parcelable resultData;
	public int time;

	public DExpandableData(int resultType, Parcelable resultData, int time) {
		this.resultType = resultType;
		this.resultData = resultData;
		this.time = time;
	}

	@Override
	public int compareTo(DExpandableData another) {
		return time > another.time ? -1 : (time < another.time ? 1 : 0);
	}
}
