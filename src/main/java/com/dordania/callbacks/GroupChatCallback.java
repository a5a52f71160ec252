/*
 * Callback contract for group chat requests: creation, group lookups, renaming, joining, the group
 * conversation list and message loading each have their own result method, with onFail for errors.
 */
package com.dordania.callbacks;

import com.dordania.database.models.MGroupChatMsg;
import com.dordania.models.DChatMsg;
import com.dordania.models.DConversation;
import com.dordania.models.DGroupChat;

import java.util.List;

public interface GroupChatCallback extends ActionCallback {

    void onFail(String failedMsg);

    void onCreateGroupChat(DGroupChat gc);

    void getGroupChat(List<DGroupChat> dGroupChatList);

    /**
     * No arguments: renaming and joining report only that they finished.
     */
    void setGroupChatName();

    void joinGroupChat();

    void getGroupChatList(List<DConversation> conversationList);

    /**
     * Messages for a group id come as DChatMsg with hasMore for paging, while getGroupMessage
     * delivers database MGroupChatMsg rows for a chatId without a paging flag.
     */
    void getGroupMessageList(long groupId, List<DChatMsg> groupChatList, boolean hasMore);

    void getGroupMessage(long chatId, List<MGroupChatMsg> groupChatList);

    /**
     * Abstract and missing onFail, which every subclass must provide.
     */
    static abstract class Stub implements GroupChatCallback {
        @Override
        public void onCreateGroupChat(DGroupChat gc) {
        }

        @Override
        public void getGroupChatList(List<DConversation> conversationList) {
        }

        @Override
        public void getGroupChat(List<DGroupChat> dGroupChatList) {
        }

        @Override
        public void setGroupChatName() {
        }

        @Override
        public void joinGroupChat() {
        }

        @Override
        public void getGroupMessageList(long groupId, List<DChatMsg> groupChatList, boolean hasMore) {
        }

        @Override
        public void getGroupMessage(long chatId, List<MGroupChatMsg> groupChatList) {
        }
    }
}
