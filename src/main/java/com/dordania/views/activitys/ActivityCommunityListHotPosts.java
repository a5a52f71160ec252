/*
 * Shows one board's hot posts in a pull-to-refresh list, fetching pages from the application's
 * community manager with PostType.TOP_HOT and the board passed in the fragment arguments. A
 * pull-down, the host activity's publishRefreshHot flag seen in onResume, a 405 or 406 result from
 * a returning screen, and a successful delete all go through doRefresh, which clears the paging
 * cursor and asks for the first page. Reaching the last item goes through doGetMore, which asks
 * for the next page with the saved cursor. One callback in getData serves both paths, replacing or
 * appending adapter data according to isFirstPage and storing the returned offset for the next
 * page.
 */
package com.dordania.views.activitys;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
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
import com.dordania.models.DPost.PostType;
import com.dordania.utils.UtilsTime;
import com.dordania.utils.WZLog;
import com.dordania.views.adapters.CommunityListHotAdapter;
import com.dordania.views.dialogs.DialogDeleteItem;
import com.dordania.views.dialogs.DialogLoadingDelete;
import com.dordania.views.pulltorefresh.FooterLoadingView;
import com.dordania.views.pulltorefresh.ListEmptyView;
import com.dordania.views.pulltorefresh.ListEmptyView.LoadingState;
import com.dordania.views.pulltorefresh.PullToRefreshBase;
import com.dordania.views.pulltorefresh.PullToRefreshBase.Mode;
import com.dordania.views.pulltorefresh.PullToRefreshBase.OnLastItemVisibleListener;
import com.dordania.views.pulltorefresh.PullToRefreshBase.OnPullEventListener;
import com.dordania.views.pulltorefresh.PullToRefreshBase.OnRefreshListener;
import com.dordania.views.pulltorefresh.PullToRefreshBase.State;
import com.dordania.views.pulltorefresh.PullToRefreshListView;

import java.util.HashMap;
import java.util.List;

/**
 * onAttach casts the host to ActivityCommunityList and reads a "boardItemData" parcelable from
 * getArguments(), so the fragment must be attached to that activity with those arguments set.
 */
public class ActivityCommunityListHotPosts extends Fragment {
	public static final String TAG = "test";
	public DordaNiaApplication app;

	private CommunityListHotAdapter mAdapter;
	private ActivityCommunityList mContext;
	private PullToRefreshListView mListView;
	private FooterLoadingView mFooterLoadingView;

	private DBoard mBoard; // 当前版块实体

	private View mRootView;
	private DialogDeleteItem mDialogDeleteItem;
	private DialogLoadingDelete mDialogLoading;

	private TextView newMessageSign;
	private LinearLayout emptyViewFlag;
	private ListEmptyView mListEmptyView;
	/**
	 * Zero means no pull has happened yet; the pull listener shows the last-updated label only
	 * when this is positive.
	 */
	private long mLastRefreshTime = 0;
	private boolean mHasMore = true; // 是否有更多（上拉加载时用）
	/**
	 * A null cursor asks for the list from the start; it is replaced by each successful response's
	 * offsetIndex and reset to null in doRefresh.
	 */
	private ByteString startSetIndex;// 本次获取帖子列表的标记位（上拉加载时用）

	/**
	 * Decides in the fetch callback whether the page replaces the adapter data (setDatas) or is
	 * appended (addDatas).
	 */
	private boolean isFirstPage = true; // 第一页标记
	/**
	 * Blocks overlapping load-more requests; it is cleared on both success and failure.
	 */
	private boolean mIsGettingMore = false; // 上拉加载请求是否进行中

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		app = (DordaNiaApplication) activity.getApplication();
		mContext = (ActivityCommunityList) activity;
		mBoard = (DBoard) this.getArguments().getParcelable("boardItemData");
		// mBoard 只做请求该版块中热帖的数据使用
	};

	@Override
	public void onResume() {
		super.onResume();
		// 判断是这次列表的刷新动作是由于发帖等动作引起
		// 如果是（由发帖引起的刷新动作）则刷新列表
		if (this.mContext.publishRefreshHot) {
			// The refresh runs 200 ms later on the main thread rather than immediately inside
			// onResume.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// 刷新列表
					ActivityCommunityListHotPosts.this.doRefresh(true);
				}
			}, 200);

			// Cleared at once, before the delayed refresh runs, so a later resume does not refresh
			// a second time.
			this.mContext.publishRefreshHot = false;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.wz_module_community_view, container, false);
		loadViews(mRootView);
		return mRootView;
	}

	private void loadViews(View rootView) {
		this.emptyViewFlag = (LinearLayout) rootView.findViewById(R.id.empty_view_flag);
		this.emptyViewFlag.setVisibility(View.GONE);

		this.newMessageSign = (TextView) rootView.findViewById(R.id.new_message_sign);
		this.newMessageSign.setVisibility(View.GONE);

		// 加载列表
		mListEmptyView = (ListEmptyView) rootView.findViewById(R.id.empty_view);

		mFooterLoadingView = new FooterLoadingView(rootView.getContext());

		mListView = (PullToRefreshListView) rootView.findViewById(R.id.community_list_view);
		ListView listView = mListView.getRefreshableView();
		// The footer is added before setAdapter is called, which ListView requires on older
		// platform versions.
		listView.addFooterView(mFooterLoadingView);
		listView.setSelector(R.drawable.wz_log_item_selector);

		// 设置监听器
		mListView.setOnRefreshListener(mOnRefreshListener);
		mListView.setOnPullEventListener(mOnPullEventListener);
		mListView.setOnItemClickListener(mOnItemClickListener);
		mListView.setOnLastItemVisibleListener(mOnLastItemVisibleListener);
		mListView.setOnItemLongClickListener(mOnItemLongClickListener);

		// 设置adapter
		mAdapter = new CommunityListHotAdapter(this);
		mListView.setAdapter(mAdapter);
	}

	/**
	 * 获取列表
	 * 
	 * @param isGetMore
	 *            是否为加载更多
	 */
	private void getData(boolean isGetMore) {
		// 加载数据
		app.getCommunityManager().fetchPostList(this.mBoard.boardId, isGetMore, PostType.TOP_HOT, startSetIndex).register(new CommunityCallback.Stub() {
			@Override
			public void onGetPostList(List<DPost> postList, boolean hasMore, ByteString offsetIndex) {
				// Success clears the in-flight flag so the next last-item event can request
				// another page.
				super.onGetPostList(postList, hasMore, offsetIndex);
				mIsGettingMore = false;

				// 设置已加载全部
				mHasMore = hasMore;

				// Any non-empty page, first or later, hides both empty views and shows the list.
				if (postList.isEmpty() == false) {
					mListEmptyView.setVisibility(View.GONE);
					emptyViewFlag.setVisibility(View.GONE);
					mListEmptyView.setLoadingState(LoadingState.NoData);
					mListView.setVisibility(View.VISIBLE);
				}
				// 第一次重新获取数据的时候（比如刷新引起的重新获取）
				if (isFirstPage) {
					// An empty first page shows the emptyViewFlag layout rather than
					// ListEmptyView; setDatas still runs, so old rows are replaced by the empty
					// list.
					if (postList.isEmpty()) {
						// 如果是空（比如新建版块时，帖子列表为空的情况）
						mListEmptyView.setVisibility(View.GONE);
						emptyViewFlag.setVisibility(View.VISIBLE);
					}
					mAdapter.setDatas(postList);
				}
				// 翻页重新获取数据的时候
				else {
					mAdapter.addDatas(postList);
				}

				// Called for load-more responses too, ending any pull-header animation either way.
				mListView.onRefreshComplete();

				if (mHasMore) {
					mFooterLoadingView.setLoadingState(FooterLoadingView.LoadingState.Idle);
				} else {
					mFooterLoadingView.setLoadingState(FooterLoadingView.LoadingState.NoMore);
				}

				// 保存索引
				startSetIndex = offsetIndex;
			}

			@Override
			public void onFail(String failMsg) {
				if (null != mDialogLoading) {
					mDialogLoading.dismiss();
				}
				mListView.onRefreshComplete();
				// The footer goes back to Idle only when the failed request was a load-more, so
				// its loading state does not stay on screen.
				if (mIsGettingMore) {
					mFooterLoadingView.setLoadingState(FooterLoadingView.LoadingState.Idle);
				}
				mIsGettingMore = false;
				Toast.makeText(mContext.getApplicationContext(), failMsg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Resets the cursor and hasMore, then requests a non-get-more page; with isFirst false the
	 * response would be appended instead of replacing the list, but every caller here passes true.
	 */
	public void doRefresh(boolean isFirst) {
		isFirstPage = isFirst;

		startSetIndex = null;

		mHasMore = true;

		getData(false);
	}

	private void doGetMore() {
		// All three must hold: more pages exist, no pull refresh is running, and no load-more is
		// in flight; for example, reaching the last item mid-refresh does nothing.
		if (mHasMore && !mListView.isRefreshing() && !mIsGettingMore) {
			mIsGettingMore = true;
			mFooterLoadingView.setLoadingState(FooterLoadingView.LoadingState.Loading);
			isFirstPage = false;

			getData(true);
		}
	}

	/**
	 * 下拉刷新
	 */
	private OnRefreshListener<ListView> mOnRefreshListener = new OnRefreshListener<ListView>() {
		@Override
		public void onRefresh(PullToRefreshBase<ListView> refreshView) {
			doRefresh(true);
		}
	};

	/**
	 * 下拉刷新显示文本
	 */
	private OnPullEventListener<ListView> mOnPullEventListener = new OnPullEventListener<ListView>() {
		@Override
		public void onPullEvent(PullToRefreshBase<ListView> refreshView, State state, Mode direction) {
			WZLog.d("onPullEvent  State:" + state + " Mode:" + direction);

			if (state == State.PULL_TO_REFRESH) {
				if (mLastRefreshTime > 0) {
					String label = getResources().getString(R.string.wz_pull_to_refresh_last_time, UtilsTime.getTimeDesc(getActivity(), mLastRefreshTime, true));
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				}
				// The time is stamped when the pull starts, so the label on the next pull shows
				// when the previous pull began.
				mLastRefreshTime = System.currentTimeMillis();
			}
		}
	};

	/**
	 * 点击列表项
	 */
	private OnItemClickListener mOnItemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Positions are shifted down by one before indexing the adapter, so position 0 is
			// ignored; for example position 3 opens adapter item 2.
			int index = position - 1;

			if (index >= 0) {
				DPost mDPost = mAdapter.getItem(index);
				if (null != mDPost) {
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("communityPost", mDPost.postTitle);
					MobclickAgent.onEvent(getActivity().getApplicationContext(), "Community", map);

					// Only the result code is checked in onActivityResult, so request code 403 is
					// not used to tell results apart.
					startActivityForResult(new Intent(getActivity(), ActivityCommunityPostDetail.class).putExtra("postItemData", mDPost),
							403);
				}

			}

		}
	};

	/**
	 * 列表长按事件
	 */
	private OnItemLongClickListener mOnItemLongClickListener = new OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
			// Same one-position shift as the click handler.
			final int index = position - 1;

			if (index >= 0) {
				final DPost data = mAdapter.getItem(index);
				// 只有产生话题的人本人才能进行话题删除
				if (null != data) {
					// The delete dialog is offered only when the post's creator id matches the
					// application's user id; other long presses are still consumed.
					if (data.createUserId == app.getUserId_2()) {
						mDialogDeleteItem = new DialogDeleteItem();
						if (null == mDialogDeleteItem) {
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
								// A successful delete reloads the first page so the removed post
								// disappears from the list.
								app.getCommunityManager().deletePost(data.postId).register(new CommunityCallback.Stub() {
									@Override
									public void onDeletePost(int postId) {
										if (null != mDialogLoading) {
											mDialogLoading.dismiss();
										}
										doRefresh(true);
									};

									@Override
									public void onFail(String failMsg) {
										if (null != mDialogLoading) {
											mDialogLoading.dismiss();
										}
										Toast.makeText(getActivity(), failMsg, Toast.LENGTH_SHORT).show();
									}
								});
							}
						});

						mDialogDeleteItem.show(getFragmentManager(), "dialog");
					}
				}
			}

			// Returning true consumes the long press so the item click listener does not also
			// fire.
			return true;
		}

	};

	/**
	 * 上拉加载
	 */
	private OnLastItemVisibleListener mOnLastItemVisibleListener = new OnLastItemVisibleListener() {
		@Override
		public void onLastItemVisible() {
			doGetMore();
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Branches on the result code, not the request code; 405 and 406 both lead to
		// doRefresh(true), other codes do nothing.
		switch (resultCode) {
		case 405:
			if (resultCode == 405) {
				// 刷新列表
				doRefresh(true);
			}
		case 406:
			if (resultCode == 406) {
				// 刷新数据
				doRefresh(true);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onDestroyView() {
		// Drops the cursor and board and empties the adapter when the view is torn down; onAttach
		// sets mBoard again on the next attach.
		startSetIndex = null;
		mBoard = null;
		if (null != mAdapter) {
			mAdapter.clearData();
		}
		super.onDestroyView();
	}

}
