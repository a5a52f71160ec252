package com.dordania.direwolf;

import com.dordania.models.DUser;

/**
 * A view that wants the user with the requested id; DireWolf calls setUser on the main thread.
 */
public interface DirewolfForUser {
	void setUser(DUser user);
}
