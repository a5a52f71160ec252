/*
 * Shows one board's posts, ordered by creation time, in a pull-to-refresh list that loads more
 * pages as the user scrolls to the bottom. Tapping a post opens its detail page, and long-pressing
 * a post the user wrote offers to delete it. doRefresh resets the paging state and bumps a refresh
 * generation, and doGetMore continues from the server-supplied cursor. Both feed getData, whose
 * callback drops any answer whose generation has changed, so a late page cannot overwrite a newer
 * refresh. The host activity must be ActivityCommunityList, and the arguments must carry
 * "boardItemData".
 */
package com.dordania.views.activitys;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.protobuf.ByteString;
import com.umeng.analytics.MobclickAgent;
import com.dordania.R;
import com.dordania.DordaNiaApplication;
import com.dordania.callbacks.CommunityCallback;
import com.dordania.models.DBoard;
import com.dordania.models.DPost;
import com.dordania.utils.UtilsTime;
import com.dordania.utils.WZLog;
import com.dordania.views.adapters.CommunityListNewAdapter;
import com.dordania.views.dialogs.DialogDeleteItem;
import com.dordania.views.dialogs.DialogLoadingDelete;
import com.dordania.views.pulltorefresh.FooterLoadingView;
import com.dordania.views.pulltorefresh.ListEmptyView;
import com.dordania.views.pulltorefresh.PullToRefreshBase;
import com.dordania.views.pulltorefresh.PullToRefreshListView;

import java.util.HashMap;
import java.util.List;

public class ActivityCommunityListNewPosts extends Fragment {
	
	
	public static final String TAG = "test";
	public DordaNiaApplication app;
	private View mRootView;
	private PullToRefreshListView mListView;
	private CommunityListNewAdapter mAdapter;
	/**
	 * Set in onAttach by casting the host activity; onResume reads and clears its
	 * publishRefreshNew flag.
	 */
	private ActivityCommunityList mContext;
	private long mLastRefreshTime = 0;
	private DBoard mBoard;
	private DPost mDPost;
	/**
	 * Paging cursor returned by the server with each page; null asks for the first page again.
	 */
	private ByteString startSetIndex;
	/**
	 * Server's "has more" answer; doRefresh resets it to true, and it decides whether the footer
	 * shows Idle or NoMore.
	 */
	private boolean mHasMore = true; // 是否有更多数据
	private FooterLoadingView mFooterLoadingView; // 底部加载更多
	private ListEmptyView mListEmptyView; // 中间加载
	private LinearLayout emptyViewFlag;
	private TextView newMessageSign;  // 新消息提示
	private boolean isFirstPage = true;  //是否第一页 
	/**
	 * Generation counter raised by every doRefresh; each request captures it and its callback
	 * returns early if it no longer matches.
	 */
	private int mRefreshSeq = 0;
	/**
	 * True while a load-more request is in flight, so that doGetMore cannot start a second one;
	 * reset by doRefresh and by a current callback.
	 */
	private boolean mIsLoadingMore = false;
	/**
	 * Lets the board's postNewCount banner appear only once per fragment instance, since onStart
	 * runs on every start.
	 */
	private boolean isReminder = true; 
	private DialogDeleteItem mDialogDeleteItem;
	private DialogLoadingDelete mDialogLoading;
	
    
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		app = (DordaNiaApplication) activity.getApplication();
		mContext = (ActivityCommunityList) activity;
	}

	@Override
	public void onResume() {
		super.onResume();
		// When the host reports a new publication, refresh after 200 ms and clear the flag at once
		// so later resumes do not refresh again.
		if(mContext.publishRefreshNew){
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					doRefresh(true);
					
				}
			},200);
			mContext.publishRefreshNew = false;
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// The board is read again on every start because onDestroyView sets it to null.
		mBoard = getArguments().getParcelable("boardItemData");
		if(mBoard.postNewCount > 0 && isReminder){
			showNewMessage(mBoard.postNewCount);
			isReminder = false;
			
		}
	}

    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.wz_module_community_view, container, false);
		loadViews(mRootView);
		return mRootView;
	}

	@SuppressWarnings("deprecation")
	private void loadViews(View rootView) {
		emptyViewFlag = (LinearLayout)rootView.findViewById(R.id.empty_view_flag);
		emptyViewFlag.setVisibility(View.GONE);
		newMessageSign = (TextView)rootView.findViewById(R.id.new_message_sign);
		newMessageSign.setVisibility(View.GONE);
		mListEmptyView = (ListEmptyView)rootView.findViewById(R.id.empty_view);
		mFooterLoadingView = new FooterLoadingView(rootView.getContext());
		mListView = (PullToRefreshListView)rootView.findViewById(R.id.community_list_view);
		ListView listView = mListView.getRefreshableView();
		// The footer belongs to the inner ListView, so it scrolls with the posts and shows the
		// Loading, Idle or NoMore state.
		listView.addFooterView(mFooterLoadingView);
		listView.setSelector(R.drawable.wz_log_item_selector);
		mListView.setOnRefreshListener(mOnRefreshListener);
		mListView.setOnPullEventListener(mOnPullEventListener);
		mListView.setOnItemClickListener(mOnItemClickListener);
		mListView.setOnLastItemVisibleListener(mOnLastItemVisibleListener);
		mListView.setOnItemLongClickListener(mOnItemLongClickListener);
		mAdapter = new CommunityListNewAdapter(ActivityCommunityListNewPosts.this);
		mListView.setAdapter(mAdapter);
	}

	 
    /**
     * 拉取数据
     */
	private void getData(final boolean isGetMore) {
		// isFirstPage and the refresh generation are taken when the request is sent.
		final boolean firstPage = isFirstPage;
		final int refreshSeq = mRefreshSeq;
		app.getCommunityManager().fetchPostList(mBoard.boardId, isGetMore, DPost.PostType.CREATE_TIME, startSetIndex).register(new CommunityCallback.Stub() {
			@Override
			public void onFail(String failMsg) {
				if (mDialogLoading != null) {
					mDialogLoading.dismiss();
				}
				Toast.makeText(mContext.getApplicationContext(), failMsg, Toast.LENGTH_SHORT).show();
				// The toast and the dialog dismissal happen even for a stale request; list and
				// footer state change only for the current generation.
				if (refreshSeq != mRefreshSeq) {
					return;
				}
				if (isGetMore) {
					mIsLoadingMore = false;
				}
				mListView.onRefreshComplete();
				if (mHasMore) {
					mFooterLoadingView.setLoadingState(FooterLoadingView.LoadingState.Idle);
				} else {
					mFooterLoadingView.setLoadingState(FooterLoadingView.LoadingState.NoMore);
				}
			}

			@Override
			public void onGetPostList(List<DPost> postList, boolean hasMore, ByteString startSetIndex) {
				if (refreshSeq != mRefreshSeq) {
					return;
				}
				if (isGetMore) {
					mIsLoadingMore = false;
				}
				mHasMore = hasMore;
				int newCount = 0;
				// A first page replaces the adapter contents, while a later page is appended.
				if (firstPage) {
					if (postList.isEmpty()) {
						// An empty first page hides the loading view and shows the empty-state
						// marker.
						mListEmptyView.setVisibility(View.GONE);
						emptyViewFlag.setVisibility(View.VISIBLE);
						mAdapter.setDatas(postList);
					} else {
						mListEmptyView.setVisibility(View.GONE);
						mListEmptyView.setLoadingState(ListEmptyView.LoadingState.NoData);
						mListView.setVisibility(View.VISIBLE);
						mAdapter.setDatas(postList);
						// Counts posts newer than the previous top post: a later createTime, or
						// the same createTime with a larger postId. With a previous top of (time
						// 100, id 5), the posts (120, 7), (100, 9) and (100, 3) give a count of 2.
						if(mDPost != null){
							for (DPost dpost : postList) {
								if(dpost.createTime > mDPost.createTime){
									newCount++;
									continue;
								}else if(dpost.createTime == mDPost.createTime && dpost.postId > mDPost.postId){
									newCount++;
								}
							}
						}
						// The first post of this page becomes the reference for the next count, so
						// the very first load counts nothing.
						mDPost = postList.get(0);
					}
				} else {
					mAdapter.addDatas(postList);
				}
				if(newCount > 0){
					showNewMessage(newCount);
				}
				mListView.onRefreshComplete();
				if (mHasMore) {
					mFooterLoadingView.setLoadingState(FooterLoadingView.LoadingState.Idle);
				} else {
					mFooterLoadingView.setLoadingState(FooterLoadingView.LoadingState.NoMore);
				}
				// The cursor is stored only from a current answer, so the next doGetMore continues
				// right after this page.
				ActivityCommunityListNewPosts.this.startSetIndex = startSetIndex;
			}
		});
	}
	
	/**
	 * Shows "N条新消息" at once, then after 1000 ms fades its alpha from 1 to 0. At the end of the
	 * fade it hides the banner and restores alpha to 1, so that the next call is visible again.
	 */
	private void showNewMessage(int messageNumber){
		newMessageSign.setText( messageNumber + "条新消息");
		newMessageSign.setVisibility(View.VISIBLE);
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				PropertyValuesHolder alphaAnimHolder = PropertyValuesHolder.ofFloat("alpha", 1f, 0f);
				ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(newMessageSign, alphaAnimHolder);
				animator.addListener(new AnimatorListenerAdapter() {
					
					@Override
					public void onAnimationEnd(Animator animation) {
						super.onAnimationEnd(animation);
						newMessageSign.setVisibility(View.GONE);
						newMessageSign.setAlpha(1f);
					}
				});
				animator.start();
			}
		}, 1000);
	}

	/**
	 * 刷新
	 */
	private void doRefresh(boolean isFirstPage) {
		this.isFirstPage = isFirstPage;
		// Clearing the cursor and setting mHasMore makes getData fetch page one. Raising the
		// generation before the fetch invalidates any request that is still running.
		startSetIndex = null;
		mHasMore = true;
		mRefreshSeq++;
		mIsLoadingMore = false;
		getData(false);
	}

	/**
	 * 加载更多
	 */
	private void doGetMore() {
		// No fetch when the server reported no more, a pull refresh is running or a page is still
		// loading, so they never overlap.
		if (!mHasMore || mListView.isRefreshing() || mIsLoadingMore) {
			return;
		}
		mIsLoadingMore = true;
		mFooterLoadingView.setLoadingState(FooterLoadingView.LoadingState.Loading);
        // Marks the request as a later page, so its result is appended instead of replacing the
        // list.
        this.isFirstPage = false;
		getData(true);
	}

	private PullToRefreshBase.OnRefreshListener<ListView> mOnRefreshListener = new PullToRefreshBase.OnRefreshListener<ListView>() {

		@Override
		public void onRefresh(PullToRefreshBase<ListView> refreshView) {
			doRefresh(true);
		}

	};

	private PullToRefreshBase.OnPullEventListener<ListView> mOnPullEventListener = new PullToRefreshBase.OnPullEventListener<ListView>() {

		@Override
		public void onPullEvent(PullToRefreshBase<ListView> refreshView, PullToRefreshBase.State state, PullToRefreshBase.Mode direction) {
			WZLog.d("onPullEvent  State:" + state + " Mode:" + direction);
			if (state == PullToRefreshBase.State.PULL_TO_REFRESH) {
				// The label shows when the previous pull happened; the first pull shows none, and
				// every pull then records the current time.
				if (mLastRefreshTime > 0) {
					String label = getResources().getString(R.string.wz_pull_to_refresh_last_time,
							UtilsTime.getTimeDesc(getActivity(), mLastRefreshTime, true));
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				}
				mLastRefreshTime = System.currentTimeMillis();
			}
		}

	};

	/**
	 * 点击Item跳转
	 */
	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Position 0 of the pull-to-refresh list is not a post, so one is subtracted to get
			// the adapter index.
			position = position - 1;
			if (position >= 0) {
				DPost mDPost = mAdapter.getItem(position);
				if (mDPost != null) {
					// Opens the detail page with request code 403; onActivityResult refreshes when
					// the detail returns result code 405 or 406.
					startActivityForResult(new Intent(ActivityCommunityListNewPosts.this.getActivity(), ActivityCommunityPostDetail.class).putExtra("postItemData", mDPost), 403);

					HashMap<String, String> postTitle = new HashMap<String, String>();
					postTitle.put("communityPost", mDPost.postTitle);

					// 统计点击
					MobclickAgent.onEvent(getActivity().getApplicationContext(), "Community", postTitle);
				}
			}
		}
	};

	/**
	 * 页面跳转
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The switch uses resultCode, not requestCode. Case 405 falls into 406, whose check fails
		// for 405, so either code causes one refresh.
		switch (resultCode) {
		case 405:
			if (resultCode == 405) {
				doRefresh(true);
			}
		case 406:
			if (resultCode == 406) {
				doRefresh(true);
			}
			break;
		}
	}

	/**
	 * 长按删除事件
	 */
	private AdapterView.OnItemLongClickListener mOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
			position = position - 1;
			if (position >= 0) {
				final DPost item = mAdapter.getItem(position);
				if (item != null) {
					// Only the author's own posts get the delete dialog, and the long press is
					// always consumed by returning true.
					if (item.createUserId == app.getUserId_2()) {
						mDialogDeleteItem = new DialogDeleteItem();
						if (mDialogDeleteItem == null) {
							mDialogDeleteItem = new DialogDeleteItem();
						}
						mDialogDeleteItem.setContent("删除");
						mDialogDeleteItem.setWzClickListener(new DialogDeleteItem.WzClickListener() {

							@Override
							public void onClickListener() {
								mDialogDeleteItem.dismiss();
								mDialogLoading = new DialogLoadingDelete();
								mDialogLoading.setContent("正在删除...");
								mDialogLoading.show(getFragmentManager(), "dialog");
								app.getCommunityManager().deletePost(item.postId).register(new CommunityCallback.Stub() {

									@Override
									public void onDeletePost(int postId) {
										if (mDialogLoading != null) {
											mDialogLoading.dismiss();
										}
										// After a successful delete the list reloads from page
										// one, so the removed post disappears.
										doRefresh(true);

									}

									@Override
									public void onFail(String failMsg) {
										if (mDialogLoading != null) {
											mDialogLoading.dismiss();
										}
										Toast.makeText(mContext.getApplicationContext(), failMsg, Toast.LENGTH_SHORT).show();
									}
								});
							}
						});
						mDialogDeleteItem.show(getFragmentManager(), "dialog");
					}
				}
			}
			return true;
		}
	};

	/**
	 * 滚动到底部刷新
	 */
	private PullToRefreshBase.OnLastItemVisibleListener mOnLastItemVisibleListener = new PullToRefreshBase.OnLastItemVisibleListener() {

		@Override
		public void onLastItemVisible() {
			doGetMore();
		}
	};

	@Override
	public void onDestroyView() {
		// Drops the board, cursor, reference post and adapter data; onStart reads the board again
		// from the arguments.
		startSetIndex = null;
		mBoard = null;
		mDPost = null;
		if (mAdapter != null) {
			mAdapter.clearData();
		}
		super.onDestroyView();
	}
}
