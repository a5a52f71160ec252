/*
 * Callback contract for official accounts: loading the list of officials and loading one
 * official's messages each report success or failure.
 */
package com.dordania.callbacks;

import com.dordania.models.DChatMsg;
import com.dordania.models.DOfficial;

import java.util.List;

public interface OfficialCallback extends ActionCallback {
    void getOfficialSucc(List<DOfficial> dOfficialList);

    void getOfficialFail(String failedMsg);

    /**
     * Success and failure for messages both carry officialId, so one listener can serve several
     * officials; success also gives hasMore for paging.
     */
    void getOfficialMsgSucc(long officialId, List<DChatMsg> dOfficialMsgList, boolean hasMore);

    void getOfficialMsgFail(long officialId, String failedMsg);

    static class Stub implements OfficialCallback {

        @Override
        public void getOfficialSucc(List<DOfficial> dOfficialList) {
        }

        @Override
        public void getOfficialFail(String failedMsg) {
        }

        @Override
        public void getOfficialMsgSucc(long officialId, List<DChatMsg> dOfficialMsgList, boolean hasMore) {
        }

        @Override
        public void getOfficialMsgFail(long officialId, String failedMsg) {
        }
    }
}
