/*
 * Callback contract for fetching the system configuration and checking for a new app version.
 */
package com.dordania.callbacks;

import com.dordania.models.DNewVersion;

public interface SystemConfigCallback extends ActionCallback {

    void getConfigSucc();

    void getConfigFail(String failedMsg);

    /**
     * The version check reports through its own method with a DNewVersion, apart from the config
     * callbacks.
     */
    void checkNewVersion(DNewVersion dNewVersion);

    static class Stub implements SystemConfigCallback {
        @Override
        public void checkNewVersion(DNewVersion dNewVersion) {
        }

        @Override
        public void getConfigSucc() {
        }

        @Override
        public void getConfigFail(String failedMsg) {
        }
    }
}
