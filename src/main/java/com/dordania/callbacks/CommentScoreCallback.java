/*
 * Callback contract for scoring and commenting on an item: separate methods report the score
 * summary, a submitted score, a page of comments, and a created or deleted comment id, with onFail
 * for errors.
 */
package com.dordania.callbacks;

import com.dordania.models.DComment;

import java.util.List;

public interface CommentScoreCallback extends ActionCallback {

    void onFail(String failedMsg);

    void getItemScore(boolean isScored, int score, int totalScore, int peopleCount);

    void scoreItem(long score);

    void getItemCommentList(boolean hasMore, int newCommentCount, List<DComment> commentList);

    void commentItem(long commentId);

    void deleteItemComment(long commentId);

    /**
     * Empty bodies for every method except onFail, which each subclass must supply.
     */
    static abstract class Stub implements CommentScoreCallback {
        @Override
        public void getItemScore(boolean isScored, int score, int totalScore, int peopleCount) {
        }

        @Override
        public void scoreItem(long score) {
        }

        @Override
        public void getItemCommentList(boolean hasMore, int newCommentCount, List<DComment> commentList) {
        }

        @Override
        public void commentItem(long commentId) {
        }

        @Override
        public void deleteItemComment(long commentId) {
        }
    }
}
