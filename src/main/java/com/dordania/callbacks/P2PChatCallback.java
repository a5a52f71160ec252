/*
 * Callback contract for loading one-to-one chat messages: a message page with hasMore on success,
 * or a message on failure, each tagged with the conversation id.
 */
package com.dordania.callbacks;

import com.dordania.models.DChatMsg;

import java.util.List;

/**
 * P2PChatManager 回调接口
 */
public interface P2PChatCallback extends ActionCallback {

    void getP2PMessageSucc(long conversationId, List<DChatMsg> chatMsgList, boolean hasMore);

    void getP2PMessageFail(long conversationId, String failedMsg);

    /**
     * Concrete Stub with empty bodies for both methods.
     */
    static class Stub implements P2PChatCallback {

        @Override
        public void getP2PMessageSucc(long conversationId, List<DChatMsg> chatMsgList, boolean hasMore) {
        }

        @Override
        public void getP2PMessageFail(long conversationId, String failedMsg) {
        }

    }

}
