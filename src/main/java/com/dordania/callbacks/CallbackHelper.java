package com.dordania.callbacks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the listeners of one manager or one request. broadcast is called from database, download
 * and network threads, so every call is posted to the main thread, after the caller returned.
 */
public class CallbackHelper<T extends ActionCallback> {

	public interface Caller<T> {
		void call(T callback);
	}

	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	private final List<T> mCallbacks = new ArrayList<T>();

	public synchronized void register(T callback) {
		if (callback != null && !mCallbacks.contains(callback)) {
			mCallbacks.add(callback);
		}
	}

	public synchronized void unregister(T callback) {
		mCallbacks.remove(callback);
	}

	/**
	 * The listeners are taken when the post runs, so one registered right after the call that
	 * returned this helper still hears it.
	 */
	public void broadcast(final Caller<T> caller) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				List<T> snapshot;
				synchronized (CallbackHelper.this) {
					snapshot = new ArrayList<T>(mCallbacks);
				}
				for (T callback : snapshot) {
					caller.call(callback);
				}
			}
		});
	}
}
