/*
 * Callback contract for conversation lists: recent conversations grouped as DExpandableData, a
 * plain conversation list, and one-to-one conversations paired with users, with onFail for errors.
 */
package com.dordania.callbacks;

import com.dordania.models.DConversation;
import com.dordania.models.DExpandableData;
import com.dordania.models.DUser;

import java.util.List;

public interface ConversationCallback extends ActionCallback {

    void onFail(String failedMsg);

    void getRecentConversationList(List<DExpandableData> dExpandableDataList);

    void getConversationList(List<DConversation> conversationList);

    /**
     * Conversations and users arrive as two separate lists.
     */
    void getP2PConversationList(List<DConversation> conversationList, List<DUser> userList);

    /**
     * Subclasses must implement onFail; the other three methods default to no-ops.
     */
    static abstract class Stub implements ConversationCallback {
        @Override
        public void getConversationList(List<DConversation> conversationList) {
        }

        @Override
        public void getP2PConversationList(List<DConversation> conversationList, List<DUser> userList) {
        }

        @Override
        public void getRecentConversationList(List<DExpandableData> dExpandableDataList){
        }
    }
}
