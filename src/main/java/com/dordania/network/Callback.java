package com.dordania.network;

/**
 * Result of one call: exactly one method is called, on the main thread.
 */
public interface Callback<T> {

	void onSucc(T result);

	void onFail(Throwable throwable);

	void onCancel();
}
