/*
 * Queue item for one user id. It carries the key, a cancel flag and the server request built from
 * the key.
 */
package com.dordania.direwolf;

import com.dordania.proto.UserProtos;

public class Request implements Comparable<Request> {
	
	private boolean mCanceled = false;
	
	private Long mKey;
	
	private UserProtos.GetUserByIdRequest mNetWorkRequest;
	
	/**
	 * Builds a new GetUserByIdRequest holding only this key on every call, and keeps the last one
	 * built.
	 */
	public UserProtos.GetUserByIdRequest getNetWorkRequest() {
		UserProtos.GetUserByIdRequest.Builder requestBuilder = UserProtos.GetUserByIdRequest.newBuilder();
		requestBuilder.addUserId(mKey);
		mNetWorkRequest = requestBuilder.build();
		return mNetWorkRequest;
	}

	public Request(Long key) {
		mKey = key;	
	}

	public Long getKey() {
		return mKey;
	}
	
	public void cancel() {
		mCanceled = true;
	}
	
	public boolean isCanceled() {
		return mCanceled;
	}

	/**
	 * PriorityBlockingQueue does not order equal elements, so requests are not guaranteed to leave
	 * in the order they were added.
	 */
	@Override
	public int compareTo(Request another) {
		// All requests share the same priority
		return 0;
	}

}
