/*
 * Manages the app's community features: the community name and new-post count, boards, posts,
 * likes and comments. Every fetch or mutation builds a protobuf request, sends it through the
 * ProtocolManager singleton and returns a CallbackHelper at once; the server's answer comes back
 * later through that helper's broadcast as a CommunityCallback event or an onFail message.
 * fetchCommunity and fetchBoardList first run a database query for each board's latest known post
 * id and only send the network request from that query's callback. Post creation and first-page
 * post listing write a board's newest post id back to the database, which feeds those later
 * queries. Name and count changes are pushed to registered CommunityStateChangeListeners.
 */
package com.dordania.managers;

import android.text.TextUtils;

import com.google.protobuf.ByteString;
import com.dordania.DordaNiaApplication;
import com.dordania.callbacks.CallbackHelper;
import com.dordania.callbacks.CallbackHelper.Caller;
import com.dordania.callbacks.CommunityCallback;
import com.dordania.database.models.MBoard;
import com.dordania.database.operates.DBOperateManager;
import com.dordania.database.operates.QueryCommunityLastPostId;
import com.dordania.database.operates.QueryCommunityLastPostId.IQueryCallback;
import com.dordania.database.operates.UpdateBoardLastPostId;
import com.dordania.models.DBoard;
import com.dordania.models.DPost;
import com.dordania.models.DPost.PostType;
import com.dordania.models.DPostComment;
import com.dordania.network.Callback;
import com.dordania.proto.CommunityProtos.Board;
import com.dordania.proto.CommunityProtos.Comment;
import com.dordania.proto.CommunityProtos.CreateCommentRequest;
import com.dordania.proto.CommunityProtos.CreateCommentResponse;
import com.dordania.proto.CommunityProtos.CreatePostRequest;
import com.dordania.proto.CommunityProtos.CreatePostResponse;
import com.dordania.proto.CommunityProtos.DeleteCommentRequest;
import com.dordania.proto.CommunityProtos.DeleteCommentResponse;
import com.dordania.proto.CommunityProtos.DeletePostRequest;
import com.dordania.proto.CommunityProtos.DeletePostResponse;
import com.dordania.proto.CommunityProtos.GetBoardListRequest;
import com.dordania.proto.CommunityProtos.GetBoardListResponse;
import com.dordania.proto.CommunityProtos.GetCommentListRequest;
import com.dordania.proto.CommunityProtos.GetCommentListResponse;
import com.dordania.proto.CommunityProtos.GetCommunityRequest;
import com.dordania.proto.CommunityProtos.GetCommunityResponse;
import com.dordania.proto.CommunityProtos.GetMyCommentListRequest;
import com.dordania.proto.CommunityProtos.GetMyCommentListResponse;
import com.dordania.proto.CommunityProtos.GetMyPostListRequest;
import com.dordania.proto.CommunityProtos.GetMyPostListResponse;
import com.dordania.proto.CommunityProtos.GetPostListRequest;
import com.dordania.proto.CommunityProtos.GetPostListResponse;
import com.dordania.proto.CommunityProtos.LikePostRequest;
import com.dordania.proto.CommunityProtos.LikePostResponse;
import com.dordania.proto.CommunityProtos.Post;
import com.dordania.protocols.ProtocolManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class CommunityManager extends BaseManager {
    /**
     * Unread or new-post count as last set through setNewCount; starts at 0 until a community
     * response or another caller sets it.
     */
    private int mNewCount = 0;
    /**
     * Fallback display name; the constructor replaces it with the persisted "communityName"
     * preference, which has the same default.
     */
    private String mCommunityName = "社区";

    /**
     * Per-thread slot for a board tree; each thread that calls get sees only its own value, and
     * recycle clears only the calling thread's entry.
     */
    private ThreadLocal<ResultValue> boardTreeHolder = null;
    /**
     * Plain ArrayList with no locking, so registering, unregistering and notifying should happen
     * on one thread; the same listener can be added twice and is then notified twice.
     */
    private List<CommunityStateChangeListener> communityStateChangeListeners = new ArrayList<CommunityStateChangeListener>();

    DordaNiaApplication app;
    /**
     * Reads the saved community name from the app's shared preferences, so a name stored by a past
     * requestCommunity is shown before any network call returns.
     */
    public CommunityManager(DordaNiaApplication dordaNiaApplication) {
        super();
        this.app = dordaNiaApplication;
        this.mCommunityName = app.getAppInfoSharedPre().getString("communityName", "社区");
        this.boardTreeHolder = new ThreadLocal<CommunityManager.ResultValue>();
    }

    public ThreadLocal<ResultValue> getBoardTreeHolder() {
        return boardTreeHolder;
    }

    public int getNewCount() {
        return mNewCount;
    }

    /**
     * An empty or null name keeps the current name, so callers can update only the count; the
     * count is always replaced. Every listener then gets the merged pair, for example (current
     * name, 5) when called with ("", 5).
     */
    public void setNewCount(String communityName, int newCount) {
        // 同时初始化社区名称和社区新贴数
        if(!TextUtils.isEmpty(communityName)) {
            mCommunityName = communityName;
        }
        mNewCount = newCount;
        // Iterates the live list, so a listener that registers or unregisters from inside
        // communityStateChange would change the list during iteration.
        for(CommunityStateChangeListener listeners : communityStateChangeListeners) {
            listeners.communityStateChange(mCommunityName, mNewCount);
        }
    }

    public void registerNewCountChangeListener(CommunityStateChangeListener newCountChangeListener) {
        communityStateChangeListeners.add(newCountChangeListener);
    }

    /**
     * Removes one matching entry; a listener added twice stays registered once.
     */
    public void unregisterNewCountChangeListener(CommunityStateChangeListener newCountChangeListener) {
        communityStateChangeListeners.remove(newCountChangeListener);
    }

    public String getCommunityName() {
        return mCommunityName;
    }

    /**
     * Returns the helper before any work is done; the database query runs when DBOperateManager
     * processes it, and its result set is passed to requestCommunity. The helper's broadcast
     * delivers either onGetCommunity or onFail.
     */
    public CallbackHelper<CommunityCallback> fetchCommunity() {
        final CallbackHelper<CommunityCallback> callback = new CallbackHelper<CommunityCallback>();
        // 查询最新的主题贴Id
        QueryCommunityLastPostId query = new QueryCommunityLastPostId();
        // The query callback carries the latest post id per board; the whole network request is
        // deferred until this runs.
        query.setQueryListener(new IQueryCallback<Integer>() {
            @Override
            public void queryCallback(HashSet<Integer> queryDataList) {
                requestCommunity(queryDataList, callback);
            }
        });
        DBOperateManager.getInstance().addOperator(query);
        return callback;
    }

    /**
     * Sends each known latest post id so the server can work out how much is new. A null set sends
     * a request with no ids rather than failing.
     */
    private void requestCommunity(HashSet<Integer> lastPostIdSet, final CallbackHelper<CommunityCallback> cb) {
        // 设置请求
        GetCommunityRequest.Builder requestBuilder = GetCommunityRequest.newBuilder();
        // The DB query may hand back null; skip the loop then instead of throwing.
        if (lastPostIdSet != null) {
            for (Integer lastPostId : lastPostIdSet) {
                requestBuilder.addBoardLatestPostId(lastPostId);
            }
        }
        // 执行请求
        ProtocolManager.getInstance().getCommunity(requestBuilder.build())
            .addCallback(new Callback<GetCommunityResponse>() {
                @Override
                public void onSucc(GetCommunityResponse result) {
                    final String communityName = result.getCommunityName();
                    // Saves the name and count to preferences with commit, which writes
                    // synchronously, so the next constructor run shows them even if the process
                    // ends soon after.
                    app.getAppInfoSharedPre().edit().putString("communityName", communityName).commit();
                    final int postNewCount = result.getPostNewCount();
                    app.getAppInfoSharedPre().edit().putInt("communityNewCount", postNewCount).commit();
                    // setNewCount runs inside the Caller, so listeners are updated each time
                    // broadcast invokes it, not once when the response arrives. The callback gets
                    // the raw communityName, which may be empty while getCommunityName still
                    // returns the older name.
                    cb.broadcast(new Caller<CommunityCallback>() {
                        @Override
                        public void call(CommunityCallback cb) {
                            setNewCount(communityName, postNewCount);
                            cb.onGetCommunity(communityName, mNewCount);
                        }
                    });
                }

                @Override
                public void onFail(final Throwable throwable) {
                    cb.broadcast(new Caller<CommunityCallback>() {
                        @Override
                        public void call(CommunityCallback cb) {
                            cb.onFail(throwable.getMessage());
                        }
                    });
                    handle.onHandleFail(throwable);
                }

                // A cancelled request broadcasts nothing, so callers get neither a result nor
                // onFail.
                @Override
                public void onCancel() {

                }
            });
    }

    /**
     * Same deferred flow as fetchCommunity: the latest-post-id query runs first, then
     * requestBoardList sends the request and broadcasts onGetBoardList or onFail.
     */
    public CallbackHelper<CommunityCallback> fetchBoardList() {
        final CallbackHelper<CommunityCallback> callback = new CallbackHelper<CommunityCallback>();
        // 查询最新的主题贴Id
        QueryCommunityLastPostId query = new QueryCommunityLastPostId();
        query.setQueryListener(new IQueryCallback<Integer>() {
            @Override
            public void queryCallback(HashSet<Integer> queryDataList) {
                requestBoardList(queryDataList, callback);
            }
        });
        DBOperateManager.getInstance().addOperator(query);
        return callback;
    }

    /**
     * Builds the request like requestCommunity; a null id set gives a request with no board ids.
     */
    private void requestBoardList(HashSet<Integer> lastPostIdSet, final CallbackHelper<CommunityCallback> cb) {
        // 设置请求
        GetBoardListRequest.Builder requestBuilder = GetBoardListRequest.newBuilder();
        if (lastPostIdSet != null) {
            for (Integer lastPostId : lastPostIdSet) {
                requestBuilder.addBoardLatestPostId(lastPostId);
            }
        }
        // 执行请求
        ProtocolManager.getInstance().getBoardList(requestBuilder.build())
            .addCallback(new Callback<GetBoardListResponse>() {
                @Override
                public void onSucc(GetBoardListResponse result) {
                    final List<DBoard> resultList = new ArrayList<>();
                    List<Board> boardList = result.getBoardList();
                    // Each board is wrapped in MBoard, toDB is called on it, and the converted
                    // DBoard is added in server order, so the list keeps the server's board order.
                    for (Board board : boardList) {
                        MBoard mBoard = new MBoard(board);
                        mBoard.toDB();
                        resultList.add(mBoard.toDBoard());
                    }
                    cb.broadcast(new Caller<CommunityCallback>() {
                        @Override
                        public void call(CommunityCallback cb) {
                            cb.onGetBoardList(resultList);
                        }
                    });
                }

                @Override
                public void onFail(final Throwable th) {
                    cb.broadcast(new Caller<CommunityCallback>() {
                        @Override
                        public void call(CommunityCallback cb) {
                            cb.onFail(th.getMessage());
                        }
                    });
                }

                // Cancellation leaves the returned helper silent.
                @Override
                public void onCancel() {

                }
            });
    }

    /**
     * Requests one page of ten posts from a board. A null offset asks for the first page;
     * otherwise pass the offsetIndex from the previous onGetPostList. isGetMore only decides
     * whether the first-page database update below may run.
     */
    public CallbackHelper<CommunityCallback> fetchPostList(final int boardId, final boolean isGetMore, final PostType type, ByteString offset) {
        final CallbackHelper<CommunityCallback> callback = new CallbackHelper<CommunityCallback>();
        final GetPostListRequest.Builder requestBuilder = GetPostListRequest.newBuilder();
        requestBuilder.setBoardId(boardId);
        // Only CREATE_TIME and TOP_HOT map to a list type; any other PostType value, or null,
        // leaves the list type unset and the server's default applies.
        if (type == PostType.CREATE_TIME) {
            requestBuilder.setListType(GetPostListRequest.ListType.CREATE_TIME);
        } else if (type == PostType.TOP_HOT) {
            requestBuilder.setListType(GetPostListRequest.ListType.TOP_HOT);
        }
        // Page size is fixed at 10 here and in the other list requests of this class.
        requestBuilder.setSize(10);
        if (offset != null) {
            requestBuilder.setOffsetIndex(offset);
        }
        // 执行请求
        ProtocolManager.getInstance().getPostList(requestBuilder.build())
            .addCallback(new Callback<GetPostListResponse>() {
                @Override
                public void onSucc(GetPostListResponse result) {
                    final List<DPost> resultList = new ArrayList<>();
                    List<Post> postList = result.getPostList();
                    for (Post post : postList) {
                        DPost dPost = new DPost(post);
                        resultList.add(dPost);
                    }
                    // 当是获取指定板块的主题帖第一页时，才更新数据库
                    if (!isGetMore && type == PostType.CREATE_TIME && resultList != null && !resultList.isEmpty()) {
                        int lastPostId = resultList.get(0).postId;
                        UpdateBoardLastPostId updateBoardLastPostId = new UpdateBoardLastPostId(new MBoard(boardId, lastPostId));
                        DBOperateManager.getInstance().addOperator(updateBoardLastPostId);
                    }
                    // hasMore and offsetIndex are read here so the Caller can hand them to
                    // onGetPostList for the next page request.
                    final boolean hasMore = result.getHasMore();
                    final ByteString offsetIndex = result.getOffsetIndex();
                    callback.broadcast(new CallbackHelper.Caller<CommunityCallback>() {
                        @Override
                        public void call(CommunityCallback cb) {
                            cb.onGetPostList(resultList, hasMore, offsetIndex);
                        }
                    });
                }

                // A network failure forwards only the throwable's message, which may be null.
                @Override
                public void onFail(final Throwable th) {
                    callback.broadcast(new CallbackHelper.Caller<CommunityCallback>() {
                        @Override
                        public void call(CommunityCallback cb) {
                            cb.onFail(th.getMessage());
                        }
                    });
                }

                @Override
                public void onCancel() {

                }
            });
        return callback;
    }

    /**
     * Pages through the current user's posts ten at a time, using the same offset scheme as
     * fetchPostList but writing nothing to the database.
     */
    public CallbackHelper<CommunityCallback> fetchMyPostList(ByteString offset) {
        final CallbackHelper<CommunityCallback> callback = new CallbackHelper<CommunityCallback>();
        final GetMyPostListRequest.Builder requestBuilder = GetMyPostListRequest.newBuilder();

        requestBuilder.setSize(10);
        if (offset != null) {
            requestBuilder.setOffsetIndex(offset);
        }
        // 执行请求
        ProtocolManager.getInstance().getMyPostList(requestBuilder.build())
            .addCallback(new Callback<GetMyPostListResponse>() {
                @Override
                public void onSucc(GetMyPostListResponse result) {
                    // Posts are converted to DPost in server order; an empty response gives an
                    // empty list, not null.
                    final List<DPost> resultList = new ArrayList<>();
                    List<Post> postList = result.getPostList();
                    for (Post post : postList) {
                        DPost dPost = new DPost(post);
                        resultList.add(dPost);
                    }
                    // The caller should pass offsetIndex back as the offset for the next page
                    // while hasMore is true.
                    final boolean hasMore = result.getHasMore();
                    final ByteString offsetIndex = result.getOffsetIndex();
                    callback.broadcast(new CallbackHelper.Caller<CommunityCallback>() {
                        @Override
                        public void call(CommunityCallback cb) {
                            cb.onGetMyPostList(resultList, hasMore, offsetIndex);
                        }
                    });
                }

                @Override
                public void onFail(final Throwable th) {
                    callback.broadcast(new CallbackHelper.Caller<CommunityCallback>() {
                        @Override
                        public void call(CommunityCallback cb) {
                            cb.onFail(th.getMessage());
                        }
                    });
                }

                @Override
                public void onCancel() {

                }
            });
        return callback;
    }

    /**
     * Title is always sent; content and image name are set only when non-empty, so "" and null
     * both leave those fields unset.
     */
    public CallbackHelper<CommunityCallback> createPost(final int boardId, String title, String content, String imageName) {
        final CallbackHelper<CommunityCallback> callback = new CallbackHelper<CommunityCallback>();
        final CreatePostRequest.Builder requestBuilder = CreatePostRequest.newBuilder();
        requestBuilder.setBoardId(boardId);
        requestBuilder.setTitle(title);
        if(!TextUtils.isEmpty(content)) {
            requestBuilder.setText(content);
        }
        if(!TextUtils.isEmpty(imageName)) {
            requestBuilder.setImageName(imageName);
        }
        // 执行请求
        ProtocolManager.getInstance().createPost(requestBuilder.build())
            .addCallback(new Callback<CreatePostResponse>() {
                @Override
                public void onSucc(CreatePostResponse result) {
                    // The call can reach the server and still be refused; any result other than
                    // SUCC is reported through onFail with the server's fail text.
                    if (result.getResult() == CreatePostResponse.Result.SUCC) {
                        final int postId = result.getPostId();

                        // Records the new post as its board's latest post id, so the user's own
                        // post is not counted as new on the next community fetch.
                        UpdateBoardLastPostId updateBoardLastPostId = new UpdateBoardLastPostId(new MBoard(boardId, postId));
                        DBOperateManager.getInstance().addOperator(updateBoardLastPostId);

                        callback.broadcast(new CallbackHelper.Caller<CommunityCallback>() {
                            @Override
                            public void call(CommunityCallback cb) {
                                cb.onCreatePost(postId);
                            }
                        });
                    } else {
                        final String failMsg = result.getFailText();
                        callback.broadcast(new CallbackHelper.Caller<CommunityCallback>() {
                            @Override
                            public void call(CommunityCallback cb) {
                                cb.onFail(failMsg);
                            }
                        });
                    }
                }

                // Network failures and server refusals both end in onFail, so callbacks cannot
                // tell them apart except by the message.
                @Override
                public void onFail(final Throwable th) {
                    callback.broadcast(new CallbackHelper.Caller<CommunityCallback>() {
                        @Override
                        public void call(CommunityCallback cb) {
                            cb.onFail(th.getMessage());
                        }
                    });
                }

                @Override
                public void onCancel() {

                }
            });
        return callback;
    }

    /**
     * On success the callback gets back the postId passed in, since the response is only checked
     * for SUCC.
     */
    public CallbackHelper<CommunityCallback> deletePost(final int postId) {
        final CallbackHelper<CommunityCallback> callback = new CallbackHelper<CommunityCallback>();
        final DeletePostRequest.Builder requestBuilder = DeletePostRequest.newBuilder();
        requestBuilder.setPostId(postId);
        // 执行请求
        ProtocolManager.getInstance().deletePost(requestBuilder.build())
            .addCallback(new Callback<DeletePostResponse>() {
                @Override
                public void onSucc(DeletePostResponse result) {
                    if (result.getResult() == DeletePostResponse.Result.SUCC) {
                        callback.broadcast(new CallbackHelper.Caller<CommunityCallback>() {
                            @Override
                            public void call(CommunityCallback cb) {
                                cb.onDeletePost(postId);
                            }
                        });
                    } else {
                        // A refused delete reports the server's fail text through onFail.
                        final String failMsg = result.getFailText();
                        callback.broadcast(new CallbackHelper.Caller<CommunityCallback>() {
                            @Override
                            public void call(CommunityCallback cb) {
                                cb.onFail(failMsg);
                            }
                        });
                    }
                }

                @Override
                public void onFail(final Throwable th) {
                    callback.broadcast(new CallbackHelper.Caller<CommunityCallback>() {
                        @Override
                        public void call(CommunityCallback cb) {
                            cb.onFail(th.getMessage());
                        }
                    });
                }

                @Override
                public void onCancel() {

                }
            });
        return callback;
    }

    /**
     * isLike chooses between liking and unliking; on success both values are echoed to onLikePost
     * so the screen can update without a refetch.
     */
    public CallbackHelper<CommunityCallback> likePost(final int postId, final boolean isLike) {
        final CallbackHelper<CommunityCallback> callback = new CallbackHelper<CommunityCallback>();
        final LikePostRequest.Builder requestBuilder = LikePostRequest.newBuilder();
        requestBuilder.setPostId(postId);
        requestBuilder.setIsLike(isLike);
        // 执行请求
        ProtocolManager.getInstance().likePost(requestBuilder.build())
            .addCallback(new Callback<LikePostResponse>() {
                @Override
                public void onSucc(LikePostResponse result) {
                    if (result.getResult() == LikePostResponse.Result.SUCC) {
                        callback.broadcast(new CallbackHelper.Caller<CommunityCallback>() {
                            @Override
                            public void call(CommunityCallback cb) {
                                cb.onLikePost(postId, isLike);
                            }
                        });
                    } else {
                        // A refused like or unlike reports the server's fail text, leaving the
                        // screen in its prior state.
                        final String failMsg = result.getFailText();
                        callback.broadcast(new CallbackHelper.Caller<CommunityCallback>() {
                            @Override
                            public void call(CommunityCallback cb) {
                                cb.onFail(failMsg);
                            }
                        });
                    }
                }

                @Override
                public void onFail(final Throwable th) {
                    callback.broadcast(new CallbackHelper.Caller<CommunityCallback>() {
                        @Override
                        public void call(CommunityCallback cb) {
                            cb.onFail(th.getMessage());
                        }
                    });
                }

                @Override
                public void onCancel() {

                }
            });
        return callback;
    }

    /**
     * Pages through a post's comments ten at a time; a null offset starts from the first page.
     */
    public CallbackHelper<CommunityCallback> getCommentList(int postId, ByteString offset) {
        final CallbackHelper<CommunityCallback> callback = new CallbackHelper<CommunityCallback>();
        final GetCommentListRequest.Builder requestBuilder = GetCommentListRequest.newBuilder();
        requestBuilder.setPostId(postId);
        requestBuilder.setSize(10);
        if (offset != null) {
            requestBuilder.setOffsetIndex(offset);
        }
        // 执行请求
        ProtocolManager.getInstance().getCommentList(requestBuilder.build())
            .addCallback(new Callback<GetCommentListResponse>() {
                @Override
                public void onSucc(GetCommentListResponse result) {
                    // Comments keep the server's order; each is converted to DPostComment before
                    // broadcasting.
                    final List<DPostComment> resultList = new ArrayList<>();
                    List<Comment> commentList = result.getCommentList();
                    for (Comment comment : commentList) {
                        DPostComment postComment = new DPostComment(comment);
                        resultList.add(postComment);
                    }
                    // As with posts, offsetIndex is passed back as the next offset while hasMore
                    // is true.
                    final boolean hasMore = result.getHasMore();
                    final ByteString offsetIndex = result.getOffsetIndex();
                    callback.broadcast(new CallbackHelper.Caller<CommunityCallback>() {
                        @Override
                        public void call(CommunityCallback cb) {
                            cb.onGetCommentList(resultList, hasMore, offsetIndex);
                        }
                    });
                }

                @Override
                public void onFail(final Throwable th) {
                    callback.broadcast(new CallbackHelper.Caller<CommunityCallback>() {
                        @Override
                        public void call(CommunityCallback cb) {
                            cb.onFail(th.getMessage());
                        }
                    });
                }

                @Override
                public void onCancel() {

                }
            });
        return callback;
    }

    /**
     * Pages through the current user's comments; the response also carries the posts those
     * comments belong to.
     */
    public CallbackHelper<CommunityCallback> getMyCommentList(ByteString offset) {
        final CallbackHelper<CommunityCallback> callback = new CallbackHelper<CommunityCallback>();
        final GetMyCommentListRequest.Builder requestBuilder = GetMyCommentListRequest.newBuilder();
        requestBuilder.setSize(10);
        if (offset != null) {
            requestBuilder.setOffsetIndex(offset);
        }
        // 执行请求
        ProtocolManager.getInstance().getMyCommentList(requestBuilder.build())
            .addCallback(new Callback<GetMyCommentListResponse>() {
                @Override
                public void onSucc(GetMyCommentListResponse result) {
                    final List<DPostComment> resultList = new ArrayList<>();
                    List<Comment> commentList = result.getCommentList();
                    for (Comment comment : commentList) {
                        DPostComment postComment = new DPostComment(comment);
                        resultList.add(postComment);
                    }
                    // Referenced posts are indexed by postId so each comment can find its post; if
                    // the server repeats a post, the later copy replaces the earlier one.
                    final HashMap<Integer, DPost> refPostMap = new HashMap<Integer, DPost>();
                    List<Post> refPostList = result.getRefPostList();
                    for (Post refPost : refPostList) {
                        DPost dPost = new DPost(refPost);
                        refPostMap.put(dPost.postId, dPost);
                    }
                    // hasMore and offsetIndex are captured for the next page, alongside the
                    // comment list and the post map.
                    final boolean hasMore = result.getHasMore();
                    final ByteString offsetIndex = result.getOffsetIndex();
                    callback.broadcast(new CallbackHelper.Caller<CommunityCallback>() {
                        @Override
                        public void call(CommunityCallback cb) {
                            cb.onGetMyCommentList(resultList, hasMore, offsetIndex, refPostMap);
                        }
                    });
                }

                @Override
                public void onFail(final Throwable th) {
                    callback.broadcast(new CallbackHelper.Caller<CommunityCallback>() {
                        @Override
                        public void call(CommunityCallback cb) {
                            cb.onFail(th.getMessage());
                        }
                    });
                }

                @Override
                public void onCancel() {

                }
            });
        return callback;
    }

    /**
     * replyCommentId of 0 or less means a top-level comment and leaves the reply field unset; for
     * example 42 makes the comment a reply to comment 42.
     */
    public CallbackHelper<CommunityCallback> createComment(final int postId, int replyCommentId, String content) {
        final CallbackHelper<CommunityCallback> callback = new CallbackHelper<CommunityCallback>();
        final CreateCommentRequest.Builder requestBuilder = CreateCommentRequest.newBuilder();
        requestBuilder.setPostId(postId);
        if (replyCommentId > 0) {
            requestBuilder.setReplyCommentId(replyCommentId);
        }
        requestBuilder.setContent(content);
        // 执行请求
        ProtocolManager.getInstance().createComment(requestBuilder.build())
            .addCallback(new Callback<CreateCommentResponse>() {
                @Override
                public void onSucc(CreateCommentResponse result) {
                    // On success onCreateComment receives the caller's postId with the
                    // server-assigned commentId.
                    if (result.getResult() == CreateCommentResponse.Result.SUCC) {
                        final int commentId = result.getCommentId();
                        callback.broadcast(new CallbackHelper.Caller<CommunityCallback>() {
                            @Override
                            public void call(CommunityCallback cb) {
                                cb.onCreateComment(postId, commentId);
                            }
                        });
                    } else {
                        // A refused comment reports the server's fail text through onFail.
                        final String failMsg = result.getFailText();
                        callback.broadcast(new CallbackHelper.Caller<CommunityCallback>() {
                            @Override
                            public void call(CommunityCallback cb) {
                                cb.onFail(failMsg);
                            }
                        });
                    }
                }

                @Override
                public void onFail(final Throwable th) {
                    callback.broadcast(new CallbackHelper.Caller<CommunityCallback>() {
                        @Override
                        public void call(CommunityCallback cb) {
                            cb.onFail(th.getMessage());
                        }
                    });
                }

                @Override
                public void onCancel() {

                }
            });
        return callback;
    }

    /**
     * Both ids are sent; on success they are echoed to onDeleteComment so the comment can be
     * removed from that post's list.
     */
    public CallbackHelper<CommunityCallback> deleteComment(final int postId, final int commentId) {
        final CallbackHelper<CommunityCallback> callback = new CallbackHelper<CommunityCallback>();
        final DeleteCommentRequest.Builder requestBuilder = DeleteCommentRequest.newBuilder();
        requestBuilder.setPostId(postId);
        requestBuilder.setCommentId(commentId);
        ProtocolManager.getInstance().deleteComment(requestBuilder.build())
            .addCallback(new Callback<DeleteCommentResponse>() {
                @Override
                public void onSucc(DeleteCommentResponse result) {
                    if (result.getResult() == DeleteCommentResponse.Result.SUCC) {
                        callback.broadcast(new CallbackHelper.Caller<CommunityCallback>() {
                            @Override
                            public void call(CommunityCallback cb) {
                                cb.onDeleteComment(postId, commentId);
                            }
                        });
                    } else {
                        // A refused deletion reports the server's fail text through onFail.
                        final String failMsg = result.getFailText();
                        callback.broadcast(new CallbackHelper.Caller<CommunityCallback>() {
                            @Override
                            public void call(CommunityCallback cb) {
                                cb.onFail(failMsg);
                            }
                        });
                    }
                }

                @Override
                public void onFail(final Throwable th) {
                    callback.broadcast(new CallbackHelper.Caller<CommunityCallback>() {
                        @Override
                        public void call(CommunityCallback cb) {
                            cb.onFail(th.getMessage());
                        }
                    });
                }

                @Override
                public void onCancel() {

                }
            });
        return callback;
    }

    @Override
    public void recycle() {
        super.recycle();
        this.boardTreeHolder.remove();
    }

    /**
     * Holder for a board tree: children per key, root boards and leaf boards. Every field starts
     * null and nothing in this class fills it.
     */
    public static class ResultValue {
        public Map<Integer, List<DBoard>> treeMap = null;
        public List<DBoard> roots = null;
        public List<DBoard> leaves = null;
    }

    /**
     * Told of the community name and new-post count each time setNewCount runs.
     */
    public interface CommunityStateChangeListener {
        void communityStateChange(String communityName, int newCount);
    }
}
