/*
 * Wraps the item scoring and commenting server calls: reading and submitting an item's score,
 * paging its comments, posting a comment and deleting one. Each public method builds a protobuf
 * request and sends it through the ProtocolManager singleton with an anonymous response callback.
 * It then returns a new CallbackHelper at once. The callback converts the reply into
 * CommentScoreCallback events, which are broadcast to listeners added to that helper. Transport
 * failures become onFail with the exception message and are then passed to the handle inherited
 * from BaseManager, while cancellation notifies no one.
 */
package com.dordania.managers;

import com.dordania.DordaNiaApplication;
import com.dordania.callbacks.CallbackHelper;
import com.dordania.callbacks.CallbackHelper.Caller;
import com.dordania.callbacks.CommentScoreCallback;
import com.dordania.models.DComment;
import com.dordania.network.Callback;
import com.dordania.proto.DiscoverProtos.Comment;
import com.dordania.proto.DiscoverProtos.CommentItemRequest;
import com.dordania.proto.DiscoverProtos.CommentItemResponse;
import com.dordania.proto.DiscoverProtos.DeleteCommentRequest;
import com.dordania.proto.DiscoverProtos.DeleteCommentResponse;
import com.dordania.proto.DiscoverProtos.GetItemCommentListRequest;
import com.dordania.proto.DiscoverProtos.GetItemCommentListResponse;
import com.dordania.proto.DiscoverProtos.GetItemScoreRequest;
import com.dordania.proto.DiscoverProtos.GetItemScoreResponse;
import com.dordania.proto.DiscoverProtos.ScoreItemRequest;
import com.dordania.proto.DiscoverProtos.ScoreItemResponse;
import com.dordania.protocols.ProtocolManager;

import java.util.ArrayList;
import java.util.List;

public class CommentScoreManager extends BaseManager {

    private final DordaNiaApplication app;

    public CommentScoreManager(DordaNiaApplication app) {
        this.app = app;
    }

    /**
     * Reads the score state of itemId. The reply's score field is optional, so when it is absent
     * listeners get isScored false with scoreValue 0, and absence is carried by the flag rather
     * than by the value. For example, a reply with score 4 gives (true, 4, totalScore, totalUser).
     */
    public CallbackHelper<CommentScoreCallback> getItemScore(long itemId){
        final CallbackHelper<CommentScoreCallback> callback = new CallbackHelper<>();

        GetItemScoreRequest.Builder builder = GetItemScoreRequest.newBuilder();
        builder.setItemId(itemId);
        Callback<GetItemScoreResponse> respCallBack = new Callback<GetItemScoreResponse>() {
            @Override
            public void onSucc(GetItemScoreResponse response) {

                boolean isScored = false;
                int scoreValue = 0;
                if(response.hasScore()){
                    isScored =  true;
                    scoreValue =  response.getScore();
                }
                // Final copies let the anonymous Caller below capture values that were assigned
                // inside the branch.
                final boolean isScored_final = isScored;
                final int scoreValue_final = scoreValue;

                // The totals are passed through exactly as the server sends them; nothing is
                // averaged or checked here.
                final int totalScore = response.getTotalScore();
                final int totalUser = response.getTotalUser();
                callback.broadcast(new Caller<CommentScoreCallback>() {
                    @Override
                    public void call(CommentScoreCallback listener) {
                        listener.getItemScore(isScored_final,scoreValue_final,totalScore,totalUser);
                    }
                });
            }

            // A failed transport is reported with the exception's message, which may be null.
            @Override
            public void onFail(final Throwable th) {
                callback.broadcast(new Caller<CommentScoreCallback>() {
                    @Override
                    public void call(CommentScoreCallback listener) {
                        listener.onFail(th.getMessage());
                    }
                });
                handle.onHandleFail(th);
            }

            @Override
            public void onCancel() {

            }
        };
        // The request leaves before the helper is returned, so results reach the caller only
        // through listeners added to that helper.
        ProtocolManager.getInstance().getItemScore(builder.build()).addCallback(respCallBack);
        return callback;
    }

    /**
     * Submits score for itemId. On SUCC, listeners get scoreItem with the itemId given here, and
     * any other result becomes onFail with the server's fail text.
     */
    public CallbackHelper<CommentScoreCallback> scoreItem(final long itemId, final int score){
        final CallbackHelper<CommentScoreCallback> callback = new CallbackHelper<>();

        ScoreItemRequest.Builder builder = ScoreItemRequest.newBuilder();
        builder.setItemId(itemId);
        builder.setScore(score);

        Callback<ScoreItemResponse> respCallBack = new Callback<ScoreItemResponse>() {
            @Override
            public void onSucc(final ScoreItemResponse response) {
                if(response.getResult() == ScoreItemResponse.Result.SUCC){
                    callback.broadcast(new Caller<CommentScoreCallback>() {
                        @Override
                        public void call(CommentScoreCallback listener) {
                                listener.scoreItem(itemId);

                        }
                    });
                }else{
                    callback.broadcast(new Caller<CommentScoreCallback>() {
                        @Override
                        public void call(CommentScoreCallback listener) {
                                listener.onFail(response.getFailText());
                        }
                    });
                }
            }

            @Override
            public void onFail(final Throwable th) {
                callback.broadcast(new Caller<CommentScoreCallback>() {
                    @Override
                    public void call(CommentScoreCallback listener) {
                        listener.onFail(th.getMessage());
                    }
                });
                handle.onHandleFail(th);
            }

            @Override
            public void onCancel() {

            }
        };

        ProtocolManager.getInstance().scoreItem(builder.build()).addCallback(respCallBack);
        return callback;
    }

    /**
     * Fetches one page of comments for itemId, using lastCommentId and lastTime from the previous
     * page as the paging cursor. isMine is not put into the request; it is passed to
     * ProtocolManager alongside it.
     */
    public CallbackHelper<CommentScoreCallback> getItemCommentList(long itemId,long lastCommentId,int lastTime,boolean isMine){
        final CallbackHelper<CommentScoreCallback> callback = new CallbackHelper<>();

        GetItemCommentListRequest.Builder builder = GetItemCommentListRequest.newBuilder();
        builder.setItemId(itemId);
        builder.setLastCommentId(lastCommentId);
        builder.setLastCommentTime(lastTime);
        // The page size is fixed at 10 comments per request, whatever the caller needs.
        builder.setSize(10);

        Callback<GetItemCommentListResponse> respCallBack = new Callback<GetItemCommentListResponse>() {
            @Override
            public void onSucc(GetItemCommentListResponse response) {
                // hasMore and total come straight from the reply, so listeners decide whether to
                // ask for another page.
                final boolean hasMore = response.getHasMore();
                int total = response.getTotal();
                final int total_final = total;

                List<Comment> commentList;
                final List<DComment> dCommentList = new ArrayList<>();

                // With no comments, the empty list is still broadcast as a success, not as a
                // failure.
                if(response.getCommentCount() > 0){

                    commentList = response.getCommentList();

                    // Each Comment is wrapped as a DComment in reply order; for example, ten
                    // entries give a ten-element list in the same order.
                    for(Comment comment : commentList){
                        DComment dComment = new DComment(comment);
                        dCommentList.add(dComment);
                    }
                }

                callback.broadcast(new Caller<CommentScoreCallback>() {
                    @Override
                    public void call(CommentScoreCallback listener) {
                        listener.getItemCommentList(hasMore,total_final,dCommentList);
                    }
                });
            }

            @Override
            public void onFail(final Throwable th) {
                callback.broadcast(new Caller<CommentScoreCallback>() {
                    @Override
                    public void call(CommentScoreCallback listener) {
                        listener.onFail(th.getMessage());
                    }
                });
                handle.onHandleFail(th);
            }

            @Override
            public void onCancel() {

            }
        };

        ProtocolManager.getInstance().getItemCommentList(builder.build(),isMine).addCallback(respCallBack);
        return callback;
    }

    /**
     * Posts commentContent on itemId. Success needs both a SUCC result and a comment id in the
     * reply. SUCC without an id becomes onFail with a fixed text, and other results use the
     * server's fail text.
     */
    public CallbackHelper<CommentScoreCallback> commentItem(long itemId,String commentContent){
        final CallbackHelper<CommentScoreCallback> callback = new CallbackHelper<>();

        CommentItemRequest.Builder builder = CommentItemRequest.newBuilder();
        builder.setItemId(itemId);
        builder.setCommentContent(commentContent);

        Callback<CommentItemResponse> respCallBack = new Callback<CommentItemResponse>() {
            @Override
            public void onSucc(final CommentItemResponse response) {
                if(response.getResult() == CommentItemResponse.Result.SUCC){
                    if(response.hasCommentId()){
                        // This local itemId shadows the parameter and holds the new comment's id
                        // from the reply, which is what commentItem receives.
                        final long itemId = response.getCommentId();
                        callback.broadcast(new Caller<CommentScoreCallback>() {
                            @Override
                            public void call(CommentScoreCallback listener) {
                                    listener.commentItem(itemId);
                            }
                        });
                    }else{
                        callback.broadcast(new Caller<CommentScoreCallback>() {
                            @Override
                            public void call(CommentScoreCallback listener) {
                                listener.onFail("条目评论失败-1");
                            }
                        });
                    }
                }else{
                    callback.broadcast(new Caller<CommentScoreCallback>() {
                        @Override
                        public void call(CommentScoreCallback listener) {
                            listener.onFail(response.getFailText());
                        }
                    });
                }
            }

            @Override
            public void onFail(final Throwable th) {
                callback.broadcast(new Caller<CommentScoreCallback>() {
                    @Override
                    public void call(CommentScoreCallback listener) {
                        listener.onFail(th.getMessage());
                    }
                });
                handle.onHandleFail(th);
            }

            @Override
            public void onCancel() {

            }
        };

        ProtocolManager.getInstance().commentItem(builder.build()).addCallback(respCallBack);
        return callback;
    }

    /**
     * The argument is sent as the request's comment id and, on SUCC, echoed to deleteItemComment,
     * so listeners get back the id they asked to delete.
     */
    public CallbackHelper<CommentScoreCallback> deleteComment(final long itemId){
        final CallbackHelper<CommentScoreCallback> callback = new CallbackHelper<>();

        DeleteCommentRequest.Builder builder = DeleteCommentRequest.newBuilder();
        builder.setCommentId(itemId);

        Callback<DeleteCommentResponse> respCallBack = new Callback<DeleteCommentResponse>() {
            @Override
            public void onSucc(final DeleteCommentResponse response) {
                if(response.getResult() == DeleteCommentResponse.Result.SUCC){
                    callback.broadcast(new Caller<CommentScoreCallback>() {
                        @Override
                        public void call(CommentScoreCallback listener) {
                                listener.deleteItemComment(itemId);
                        }
                    });
                }else{
                    callback.broadcast(new Caller<CommentScoreCallback>() {
                        @Override
                        public void call(CommentScoreCallback listener) {
                                listener.onFail(response.getFailText());
                        }
                    });
                }
            }

            // Listeners are told before the shared handle sees the Throwable, as in every other
            // method here.
            @Override
            public void onFail(final Throwable th) {
                callback.broadcast(new Caller<CommentScoreCallback>() {
                    @Override
                    public void call(CommentScoreCallback listener) {
                        listener.onFail(th.getMessage());
                    }
                });
                handle.onHandleFail(th);
            }

            // Cancellation sends no event, so listeners waiting on this helper hear nothing.
            @Override
            public void onCancel() {

            }
        };

        ProtocolManager.getInstance().deleteComment(builder.build()).addCallback(respCallBack);
        return callback;
    }
}
