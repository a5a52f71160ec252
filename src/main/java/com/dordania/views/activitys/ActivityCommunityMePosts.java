/*
 * Lists the signed-in user's own posts with pull-to-refresh and scroll-to-end paging, opens a
 * post's detail screen on tap, and lets the user delete a post they created on long press.
 * Requests go through the application's community manager, and every answer, whether a page, a
 * deletion or a failure, comes back to mCommunityCallback. That callback and the request methods
 * share the paging state: startSetIndex as the cursor, isFirstPage to choose between replacing and
 * appending, and mHasMore and mLoadingMore to decide whether another page may be requested. The
 * fragment's arguments must be set before its view is created.
 */
package com.dordania.views.activitys;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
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
import com.dordania.utils.UtilsTime;
import com.dordania.utils.WZLog;
import com.dordania.views.adapters.CommunityMePostsAdapter;
import com.dordania.views.dialogs.DialogDeleteItem;
import com.dordania.views.dialogs.DialogLoadingDelete;
import com.dordania.views.pulltorefresh.FooterLoadingView;
import com.dordania.views.pulltorefresh.ListEmptyView;
import com.dordania.views.pulltorefresh.PullToRefreshBase;
import com.dordania.views.pulltorefresh.PullToRefreshBase.Mode;
import com.dordania.views.pulltorefresh.PullToRefreshBase.OnLastItemVisibleListener;
import com.dordania.views.pulltorefresh.PullToRefreshBase.OnPullEventListener;
import com.dordania.views.pulltorefresh.PullToRefreshBase.OnRefreshListener;
import com.dordania.views.pulltorefresh.PullToRefreshBase.State;
import com.dordania.views.pulltorefresh.PullToRefreshListView;

import java.util.HashMap;
import java.util.List;

public class ActivityCommunityMePosts extends Fragment {
	/**
	 * Set in onAttach; the cast throws unless the host's application is a DordaNiaApplication.
	 */
	public DordaNiaApplication app;
	/**
	 * Taken from the fragment arguments under "boardItemData" when the views load.
	 */
	private DBoard mBoard;
	private LinearLayout emptyViewFlag;
	private View mRootView;
	private CommunityMePostsAdapter mAdapter;
	private ListEmptyView mListEmptyView;
	private FooterLoadingView mFooterLoadingView;
	private PullToRefreshListView mListView;
	private TextView newMessageSign;
	/**
	 * Paging cursor: null requests the first page, and each page reply stores the offset for the
	 * next request.
	 */
	private ByteString startSetIndex;
	private long mLastRefreshTime = 0;
	private boolean mHasMore = true;
	private boolean isFirstPage = true;
	/**
	 * True while an append request is pending, so scrolling to the end cannot send a second one.
	 */
	private boolean mLoadingMore = false;
	private DialogDeleteItem mDialogDeleteItem; // 长按处理
	private DialogLoadingDelete mDialogLoading;  //删除时的加载进度框

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		app = (DordaNiaApplication) activity.getApplication();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.wz_module_community_view, container, false);

		loadViews(mRootView);

		return mRootView;
	}

	private void loadViews(View rootView) {
		// getArguments() returns null for a fragment created without arguments, and this line then
		// throws.
		mBoard = getArguments().getParcelable("boardItemData");

		emptyViewFlag = (LinearLayout) rootView.findViewById(R.id.empty_view_flag);
		emptyViewFlag.setVisibility(View.GONE);

		newMessageSign = (TextView) rootView.findViewById(R.id.new_message_sign);
		newMessageSign.setVisibility(View.GONE);
		
		mListEmptyView = (ListEmptyView) rootView.findViewById(R.id.empty_view);

		mFooterLoadingView = new FooterLoadingView(rootView.getContext());
		mListView = (PullToRefreshListView) rootView.findViewById(R.id.community_list_view);
		final ListView listView = mListView.getRefreshableView();
		// The footer is added before setAdapter, an order that older Android ListView versions
		// require for footers.
		listView.addFooterView(mFooterLoadingView);
		listView.setSelector(R.drawable.wz_log_item_selector);
		mListView.setOnRefreshListener(mOnRefreshListener);
		mListView.setOnPullEventListener(mOnPullEventListener);
		mListView.setOnItemClickListener(mOnItemClickListener);
		mListView.setOnLastItemVisibleListener(mOnLastItemVisibleListener);
		mListView.setOnItemLongClickListener(mOnItemLongClickListener);

		mAdapter = new CommunityMePostsAdapter(this);
		mListView.setAdapter(mAdapter);

		// Loads the first page right away, hiding the list behind the loading view until the reply
		// arrives.
		doRefresh(true);
	}

	/**
	 * Passes the current cursor; the page or failure arrives in mCommunityCallback, which reads
	 * isFirstPage to decide how to apply it.
	 */
	private void getData() {
		app.getCommunityManager().fetchMyPostList(startSetIndex).register(mCommunityCallback);
	}

	/**
	 * Restarts from the first page by clearing the cursor and resetting mHasMore; the list is
	 * hidden while loading when isFirst is true or the adapter is still empty.
	 */
	private void doRefresh(boolean isFirst) {
		if(isFirst || mAdapter.getCount() == 0) {
			mListEmptyView.setVisibility(View.VISIBLE);
			mListEmptyView.setLoadingState(ListEmptyView.LoadingState.Loading);
			mListView.setVisibility(View.INVISIBLE);
		}
		isFirstPage = isFirst;
		startSetIndex = null;
		mHasMore = true;
		getData();
	}

	/**
	 * Skips when no more pages exist, a page is still loading or a refresh is running, so a page
	 * meant for appending is neither asked twice nor mixed with a reply that replaces the list.
	 */
	private void doGetMore() {
		if (!mHasMore || mLoadingMore || mListView.isRefreshing()) {
			return;
		}
		mFooterLoadingView.setLoadingState(FooterLoadingView.LoadingState.Loading);
		// Set before the request so the callback appends this page instead of replacing the list.
		isFirstPage = false;
		mLoadingMore = true;
		getData();
	}

	private OnRefreshListener<ListView> mOnRefreshListener = new OnRefreshListener<ListView>() {
		@Override
		public void onRefresh(PullToRefreshBase<ListView> refreshView) {
			doRefresh(true);
		}
	};

	private OnPullEventListener<ListView> mOnPullEventListener = new OnPullEventListener<ListView>() {
		@Override
		public void onPullEvent(PullToRefreshBase<ListView> refreshView, State state, Mode direction) {
			WZLog.d("onPullEvent  State:" + state + " Mode:" + direction);

			// On each pull start the label shows when the previous pull began, then the time is
			// stamped; the first pull has no stored time and so shows no label.
			if (state == State.PULL_TO_REFRESH) {
				if(mLastRefreshTime > 0) {
					String label = getResources().getString(R.string.wz_pull_to_refresh_last_time, UtilsTime.getTimeDesc(getActivity(), mLastRefreshTime, true));
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				}

				mLastRefreshTime = System.currentTimeMillis();
			}
		}
	};

	private OnItemClickListener mOnItemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Adapter items start one position later than list positions, so position 0 is skipped
			// and position 1 maps to item 0.
			position--;

			if(position < 0) {
				return;
			}

			// Here the adapter item is the post itself; a null item leaves the tap without effect.
			DPost mDPost = (mAdapter.getItem(position));
			if(mDPost != null) {

				HashMap<String, String> map = new HashMap<String, String>();
				map.put("communityPost", mDPost.postTitle);
				MobclickAgent.onEvent(getActivity().getApplicationContext(), "Community", map);
				// Sends request code 403; the result handler below looks only at the result code.
				startActivityForResult(new Intent(getActivity(), ActivityCommunityPostDetail.class).putExtra("postItemData", mDPost), 403);
			}
		}
	};
	
	private OnItemLongClickListener mOnItemLongClickListener = new OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
			// Shifted like the click handler; returning true consumes the long press so no item
			// click fires after it.
			position--;
			
			if(position < 0) {
				return true;
			}
			
			// Held as a final local captured by the confirm listener, so the post deleted is
			// always the one that was long-pressed, even if another long press follows.
			final DPost data = mAdapter.getItem(position);
			// only the author of a post may delete it
			if(data == null || data.createUserId != app.getUserId_2()) {
				return true;
			}
			else {
			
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
						
						// The result comes back to the shared callback, where onDeletePost or
						// onFail dismisses the progress dialog.
						app.getCommunityManager().deletePost(data.postId).register(mCommunityCallback);
					}
				});
	            mDialogDeleteItem.show(getFragmentManager(), "dialog");
			}
			
			return true;
		}
	};

	private OnLastItemVisibleListener mOnLastItemVisibleListener = new OnLastItemVisibleListener() {
		@Override
		public void onLastItemVisible() {
			doGetMore();
		}
	};

	public CommunityCallback mCommunityCallback = new CommunityCallback.Stub() {
		@Override
		public void onFail(String failMsg) {
			// Both page loads and deletions can fail here, so the progress dialog is dismissed
			// when one exists and the list state is reset either way.
			if(mDialogLoading != null) {
				mDialogLoading.dismiss();
			}
			Toast.makeText(app.getApplicationContext(), failMsg, Toast.LENGTH_SHORT).show();
			mLoadingMore = false;
			mListView.onRefreshComplete();
			mListEmptyView.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			// mHasMore is left as it was, so after a failed page the footer is idle and scrolling
			// to the end retries.
			mFooterLoadingView.setLoadingState(mHasMore ? FooterLoadingView.LoadingState.Idle : FooterLoadingView.LoadingState.NoMore);
		}

		@Override
		public void onDeletePost(int postId) {
			if(mDialogLoading != null) {
				mDialogLoading.dismiss();
			}
			// Reloads from the first page instead of removing the row locally, so the list matches
			// the server after deletion.
			doRefresh(true);
		}

		@Override
		public void onGetMyPostList(List<DPost> postList, boolean hasMore, ByteString offsetIndex) {
			mHasMore = hasMore;
			mLoadingMore = false;
			// A non-empty page reveals the list; an empty page changes visibility only when it is
			// the first page.
			if(!postList.isEmpty()) {
				mListEmptyView.setVisibility(View.GONE);
				mListEmptyView.setLoadingState(ListEmptyView.LoadingState.NoData);
				mListView.setVisibility(View.VISIBLE);
			}
			if(isFirstPage) {
				// An empty first page swaps the loading view for the empty-state panel and leaves
				// the list hidden.
				if(postList.isEmpty()) {
					mListEmptyView.setVisibility(View.GONE);
					emptyViewFlag.setVisibility(View.VISIBLE);
				}
				mAdapter.setDatas(postList);
			}
			else {
				mAdapter.addDatas(postList);
			}
			mListView.onRefreshComplete();
			if(mHasMore) {
				mFooterLoadingView.setLoadingState(FooterLoadingView.LoadingState.Idle);
			}
			else {
				mFooterLoadingView.setLoadingState(FooterLoadingView.LoadingState.NoMore);
			}
			// Saved last, after the adapter is updated, so the next doGetMore continues from the
			// end of this page.
			startSetIndex = offsetIndex;
		}
	};
	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result codes 405 and 406 from the started screen each lead to doRefresh; the request
		// code and returned data are ignored.
		switch(resultCode) {
		case 405:
			if (resultCode == 405) {
				doRefresh(true);
			}
		case 406:
			if (resultCode == 406) {
				doRefresh(true);
			}
		}
	}
	
}
