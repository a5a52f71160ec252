package com.dordania.managers.handles;

/**
 * Manager-level hook for a failed request.
 */
public interface Handle {
	void onHandleFail(Throwable throwable);
}
