/*
 * Pairs a search result's type, TYPE_USER or TYPE_DISCOVER, with its Parcelable payload; this
 * class itself is not Parcelable.
 */
package com.dordania.models;

import android.os.Parcelable;

public class DSearchResult {
	
	/*用户类型*/
	public static final int TYPE_USER = 0;
	
	/*发现类型*/
	public static final int TYPE_DISCOVER = 1;

	/*结果的类型*/
	public int  resultType = TYPE_USER;
	/*结果的数据*/
	public Parcelable resultData;
	public DSearchResult(int type  , Parcelable data){
		resultType = type;
		resultData = data;
	} 
	
}
