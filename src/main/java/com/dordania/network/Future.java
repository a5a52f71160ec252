/*
 * Holds one outcome, set at most once from any thread. complete moves the state from PENDING to
 * success, failure or cancel under the object's lock, copies and clears the waiting callbacks, and
 * posts each one outside the lock. addCallback queues a callback while the outcome is pending and
 * posts it at once afterwards.
 */
package com.dordania.network;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Result of a call that may still be running. Each callback is called once, on the main looper,
 * also when it is added after the result is known.
 */
public class Future<T> {

	private static final int PENDING = 0;
	private static final int SUCC = 1;
	private static final int FAIL = 2;
	private static final int CANCEL = 3;

	/**
	 * Only holds callbacks while the state is PENDING; complete empties it.
	 */
	private final List<Callback<T>> callbacks = new ArrayList<Callback<T>>();
	private int state = PENDING;
	private T result;
	private Throwable failure;

	public void addCallback(Callback<T> callback) {
		// Checking state and adding under the same lock as complete means each callback either
		// lands in the list complete copies or sees a final state, so none is lost between them.
		synchronized (this) {
			if (state == PENDING) {
				callbacks.add(callback);
				return;
			}
		}
		post(callback);
	}

	public boolean setSucc(T result) {
		return complete(SUCC, result, null);
	}

	public boolean setFail(Throwable throwable) {
		return complete(FAIL, null, throwable);
	}

	public boolean setCancel() {
		return complete(CANCEL, null, null);
	}

	/**
	 * Only the first of setSucc, setFail and setCancel changes anything and returns true; any
	 * later call returns false.
	 */
	private boolean complete(int state, T result, Throwable failure) {
		List<Callback<T>> list;
		synchronized (this) {
			if (this.state != PENDING) {
				return false;
			}
			this.state = state;
			this.result = result;
			this.failure = failure;
			// The copy lets the callbacks be posted after the lock is released.
			list = new ArrayList<Callback<T>>(callbacks);
			callbacks.clear();
		}
		for (Callback<T> callback : list) {
			post(callback);
		}
		return true;
	}

	private void post(final Callback<T> callback) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// By the time any callback is posted the state is final, so it is SUCC, FAIL or
				// CANCEL, and CANCEL takes the last branch.
				if (state == SUCC) {
					callback.onSucc(result);
				} else if (state == FAIL) {
					callback.onFail(failure);
				} else {
					callback.onCancel();
				}
			}
		});
	}
}
