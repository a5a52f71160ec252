/*
 * Gives subclasses a TAG built from their runtime class name and a replaceable failure handle that
 * defaults to BaseHandle.
 */
package com.dordania.managers;

import com.dordania.managers.handles.BaseHandle;
import com.dordania.managers.handles.Handle;

public class BaseManager {

	protected String TAG = getClass().getSimpleName();
	protected Handle handle;

	public BaseManager() {
		handle = new BaseHandle();
	}

	protected void setHandle(Handle handle) {
		this.handle = handle;
	}

	public void recycle() {
	}
}
