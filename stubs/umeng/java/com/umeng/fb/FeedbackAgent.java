/*
 * Stand-in for Umeng's feedback SDK (not served). Called members only. The conversation is kept
 * on the device (see Conversation); nothing is sent anywhere.
 */
package com.umeng.fb;

import android.content.Context;

import com.umeng.fb.model.Conversation;

public class FeedbackAgent {
	private final Context context;

	public FeedbackAgent(Context context) {
		this.context = context.getApplicationContext();
	}

	public Conversation getDefaultConversation() {
		return Conversation.getDefault(context);
	}

	/** No feedback server: there are no replies to fetch. */
	public void sync() {
	}

	/** The stand-in adds no welcome message, so there is none to remove. */
	public void removeWelcomeInfo() {
	}
}
