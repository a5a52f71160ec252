/*
 * Callback contract for loading organizations: a page of DOrganization with its offset on success,
 * or an int error code on failure.
 */
package com.dordania.callbacks;

import com.dordania.models.DOrganization;

import java.util.List;

public interface TeamCallback extends ActionCallback {
    /**
     * offset is returned with the page, the same shape as UserCallback.getUserListSucc.
     */
    void getTeamSucc(int offset, List<DOrganization> organizationList);

    void getTeamFailed(int errorCode);

    static class Stub implements TeamCallback {
        @Override
        public void getTeamSucc(int offset, List<DOrganization> organizationList) {
        }

        @Override
        public void getTeamFailed(int errorCode) {
        }
    }
}
