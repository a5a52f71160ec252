/*
 * Callback through which the cache and database paths return a loaded user, or an error, for a
 * request.
 */
package com.dordania.direwolf;

import com.dordania.models.DUser;

public interface ResponseDelivery {

	public void postResponse(Request request, DUser response);
	
	public void postResponse(Request request, DUser response, Runnable runnable);
	
	public void postError(Request request);
	
}
