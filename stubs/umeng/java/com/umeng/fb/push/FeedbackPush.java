/*
 * Stand-in for Umeng's feedback SDK (not served). Called members only. There is no feedback
 * server, so there are no replies to push: init does nothing.
 */
package com.umeng.fb.push;

import android.content.Context;

public class FeedbackPush {
	private static FeedbackPush instance;

	public static synchronized FeedbackPush getInstance(Context context) {
		if (instance == null) {
			instance = new FeedbackPush();
		}
		return instance;
	}

	public void init(boolean enable) {
	}
}
