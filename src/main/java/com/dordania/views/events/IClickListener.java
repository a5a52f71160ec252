/*
 * Callback that reports a click by a single position index.
 */
package com.dordania.views.events;

public interface IClickListener {
	void onClick(int globalPosition);
}
