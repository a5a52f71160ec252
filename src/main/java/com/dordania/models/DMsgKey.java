package com.dordania.models;

/**
 * Identifies a conversation: the same id may occur in several message modes.
 */
public class DMsgKey {

	public long conversationId;
	public int msgMode;

	public DMsgKey(long conversationId, int msgMode) {
		this.conversationId = conversationId;
		this.msgMode = msgMode;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof DMsgKey)) {
			return false;
		}
		DMsgKey other = (DMsgKey) o;
		return conversationId == other.conversationId && msgMode == other.msgMode;
	}

	@Override
	public int hashCode() {
		return 31 * (int) (conversationId ^ (conversationId >>> 32)) + msgMode;
	}
}
