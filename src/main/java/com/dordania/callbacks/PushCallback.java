/*
 * Callback contract for pushed messages, one method per kind (one-to-one, group, official), each
 * also reporting totalNewMsgCount.
 */
package com.dordania.callbacks;

import com.dordania.database.models.MOfficialMsg;
import com.dordania.database.models.MP2PChatMsg;

public interface PushCallback extends ActionCallback {

    /**
     * One-to-one and official pushes pass the database message row, while group pushes pass only
     * the group id.
     */
    void pushP2PMsg(MP2PChatMsg mMsg, int totalNewMsgCount);

    void pushGroupMsg(long groupId, int totalNewMsgCount);

    void pushOfficialMsg(MOfficialMsg mMsg, int totalNewMsgCount);

    /**
     * Concrete Stub with all three methods empty.
     */
    static class Stub implements PushCallback {

        @Override
        public void pushP2PMsg(MP2PChatMsg mMsg, int totalNewMsgCount) {
        }

        @Override
        public void pushGroupMsg(long groupId, int totalNewMsgCount) {
        }

        @Override
        public void pushOfficialMsg(MOfficialMsg mMsg, int totalNewMsgCount) {
        }
    }

}
