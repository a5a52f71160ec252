/*
 * Callback contract for community features: the community entry, boards, posts, comments and likes
 * each get their own result method, and onFail reports errors. Post and comment lists come with a
 * hasMore flag and a ByteString offsetIndex, one page per call. Stub leaves only onFail abstract.
 */
package com.dordania.callbacks;

import com.google.protobuf.ByteString;
import com.dordania.models.DBoard;
import com.dordania.models.DPost;
import com.dordania.models.DPostComment;

import java.util.HashMap;
import java.util.List;

public interface CommunityCallback extends ActionCallback {

    void onFail(String failedMsg);

    void onGetCommunity(String v_code, int highestPostId);

    void onGetBoardList(List<DBoard> resultList);

    /**
     * hasMore and offsetIndex are the paging state for a post list; the same three arguments recur
     * for the user's own posts and for comment lists.
     */
    void onGetPostList(List<DPost> resultList, boolean hasMore, ByteString offsetIndex);

    void onGetMyPostList(List<DPost> resultList, boolean hasMore, ByteString offsetIndex);

    void onCreatePost(int postId);

    void onDeletePost(int postId);

    void onGetCommentList(List<DPostComment> resultList, boolean hasMore, ByteString offsetIndex);

    /**
     * Besides the paging pair, the user's own comments come with refPostMap, DPost values keyed by
     * Integer.
     */
    void onGetMyCommentList(List<DPostComment> resultList, boolean hasMore, ByteString offsetIndex,
                            HashMap<Integer, DPost> refPostMap);

    /**
     * Both the post id and the comment id are passed, as ints like the other community ids here.
     */
    void onCreateComment(int postId, int commentId);
    
    void onDeleteComment(int postId, int commentId);
    
    /**
     * isLike carries the resulting like state for postId.
     */
    void onLikePost(int postId, boolean isLike);

    static abstract class Stub implements CommunityCallback {

        @Override
        public void onGetCommunity(String v_code, int highestPostId) {
        }

        @Override
        public void onGetBoardList(List<DBoard> resultList) {
        }

        @Override
        public void onGetPostList(List<DPost> resultList, boolean hasMore, ByteString offsetIndex) {
        }

        @Override
        public void onGetMyPostList(List<DPost> resultList, boolean hasMore, ByteString offsetIndex) {
        }

        @Override
        public void onCreatePost(int postId) {
        }

        @Override
        public void onDeletePost(int postId) {
        }

        @Override
        public void onGetCommentList(List<DPostComment> resultList, boolean hasMore, ByteString offsetIndex) {
        }

        @Override
        public void onGetMyCommentList(List<DPostComment> resultList, boolean hasMore, ByteString offsetIndex,
                                       HashMap<Integer, DPost> refPostMap) {
        }

        @Override
        public void onCreateComment(int postId, int commentId) {

        }

        @Override
        public void onDeleteComment(int postId, int commentId) {

        }

        @Override
        public void onLikePost(int postId, boolean isLike) {
        }
    }
}
