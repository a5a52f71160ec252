/*
 * Stand-in for Umeng's feedback SDK (not served). A feedback conversation kept on the device in
 * shared preferences; nothing is sent anywhere.
 */
package com.umeng.fb.model;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Conversation {
	private static final String PREFS = "umeng_fb_stand_in";
	private static final String KEY_DEFAULT_ID = "default_conversation_id";

	/** One message typed by the user. */
	public static class Reply {
		public final String content;
		public final long createdAt;

		Reply(String content, long createdAt) {
			this.content = content;
			this.createdAt = createdAt;
		}
	}

	private final SharedPreferences prefs;
	private final String id;

	private Conversation(Context context, String id) {
		this.prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		this.id = id;
	}

	/** The device's one conversation, made with a new id the first time. */
	public static Conversation getDefault(Context context) {
		SharedPreferences sp = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		String id = sp.getString(KEY_DEFAULT_ID, null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			sp.edit().putString(KEY_DEFAULT_ID, id).commit();
		}
		return new Conversation(context, id);
	}

	/** The conversation with this id; the default one for a null id. */
	public static Conversation find(Context context, String id) {
		return id == null ? getDefault(context) : new Conversation(context, id);
	}

	public String getId() {
		return id;
	}

	public synchronized List<Reply> getReplyList() {
		List<Reply> list = new ArrayList<Reply>();
		try {
			JSONArray array = new JSONArray(prefs.getString(key(), "[]"));
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				list.add(new Reply(o.getString("content"), o.getLong("time")));
			}
		} catch (JSONException e) {
			// unreadable: shown as empty
		}
		return list;
	}

	public synchronized void addUserReply(String content) {
		try {
			JSONArray array = new JSONArray(prefs.getString(key(), "[]"));
			array.put(new JSONObject().put("content", content).put("time", System.currentTimeMillis()));
			prefs.edit().putString(key(), array.toString()).commit();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private String key() {
		return "conversation_" + id;
	}
}
