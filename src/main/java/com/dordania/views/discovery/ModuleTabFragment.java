/*
 * Shows one category's items within a module as a pull-to-refresh list, with a footer that loads
 * more pages. setData must be called before the view is built, because loadViews registers
 * mDiscoverCallback with the application's discovery manager and asks for the first page at once.
 * Requests go out through getModuleItemList, and results return to the callback, which drops other
 * categories, stores the paging cursor and hasMore flag, and fills the adapter. A pull restarts
 * paging from null cursors, while reaching the last item asks for the next page unless one is
 * already loading.
 */
package com.dordania.views.discovery;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.protobuf.ByteString;
import com.dordania.R;
import com.dordania.DordaNiaApplication;
import com.dordania.callbacks.DiscoverCallback;
import com.dordania.models.DCategory;
import com.dordania.models.DItem;
import com.dordania.utils.UtilsTime;
import com.dordania.utils.WZLog;
import com.dordania.views.activitys.ActivityWebPageView;
import com.dordania.views.pulltorefresh.FooterLoadingView;
import com.dordania.views.pulltorefresh.ListEmptyView;
import com.dordania.views.pulltorefresh.PullToRefreshBase;
import com.dordania.views.pulltorefresh.PullToRefreshListView;

import java.util.List;

public class ModuleTabFragment extends Fragment {
	
	protected DordaNiaApplication app;
	
	private PullToRefreshListView mLogListView;	
	private ListEmptyView mListEmptyView;
	private FooterLoadingView mFooterLoadingView;	
	private LogListAdapter mAdapter;
	
	private View mRootView;
	
	/**
	 * The default instance keeps hasData's null check and the callbacks' categoryId comparisons
	 * from failing before setData is called.
	 */
	private DCategory mCategory = new DCategory();
	/**
	 * While this is -1, hasData returns false and no request is sent.
	 */
	private int mModuleId = -1;
	/**
	 * Cursors sent with the next-page request; doRefresh sets both back to null so the next
	 * request starts from the first page.
	 */
	private ByteString	mListIndexBegin;
	private ByteString	mListIndexEnd;
	
	/**
	 * Together with mIsLoadingMore, this decides whether doGetMore may send a request.
	 */
	private boolean mHasMore = true;
	private boolean mIsLoadingMore = false;
	
	/**
	 * Zero means no pull has happened yet, so no last-updated label is shown on the first pull.
	 */
	private long	mLastRefreshTime = 0L;
	
	/**
	 * Call this before the view is created, since loadViews requests data as soon as the view
	 * exists.
	 */
	public void setData(int mModuleId, DCategory mCategory) {
		this.mModuleId = mModuleId;
		this.mCategory = mCategory;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// Cached here because onAttach runs before onCreateView, and loadViews and onDestroyView
		// both use the manager.
		app = (DordaNiaApplication) activity.getApplication();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.wz_module_tab_view, container, false);
		
		loadViews(mRootView);
		
		return mRootView;
	}
	
	private void loadViews(View rootView) {
		mListEmptyView = (ListEmptyView) rootView.findViewById(R.id.empty_view);
		mFooterLoadingView = new FooterLoadingView(rootView.getContext());
		mLogListView = (PullToRefreshListView) rootView.findViewById(R.id.log_list_view);	
		
		ListView lvLog = mLogListView.getRefreshableView();		
		// The footer is added before setAdapter below, which older ListView versions require.
		lvLog.addFooterView(mFooterLoadingView);
		lvLog.setSelector(R.drawable.wz_log_item_selector);		
		mLogListView.setOnRefreshListener(mOnRefreshListener);
		mLogListView.setOnPullEventListener(mOnPullEventListener);
		mLogListView.setOnItemClickListener(mOnItemClickListener);
		mLogListView.setOnLastItemVisibleListener(mOnLastItemVisibleListener);
		
		mAdapter = new LogListAdapter();
		mLogListView.setAdapter(mAdapter);
		
		// Registered before doRefresh so the first page's result reaches this fragment.
		app.getDiscoveryManager().registerDiscoverCallback(mDiscoverCallback);
		
		doRefresh(true);
	}
	
	private boolean hasData() {
		return mModuleId != -1 && mCategory != null;
	}
	
	/**
	 * clearOldList is true for the initial load and false for a pull; it travels to the manager
	 * and comes back in the callback, where it forces the adapter's contents to be replaced.
	 */
	private void doRefresh(boolean clearOldList) {
		if (!hasData()) {
			return;
		}
		
		// During a pull with items already shown, the list stays visible and the pull header shows
		// progress instead.
		if (clearOldList || mAdapter.getCount() == 0) {
			// The loading view shows in place of the list.
			mListEmptyView.setVisibility(View.VISIBLE);
			mListEmptyView.setLoadingState(ListEmptyView.LoadingState.Loading);
			mLogListView.setVisibility(View.INVISIBLE);
		}
		
		mListIndexBegin = null;
		mListIndexEnd = null;
		mHasMore = true;
		mIsLoadingMore = false;
		
		app.getDiscoveryManager().getModuleItemList(clearOldList, mModuleId, mCategory.categoryId, null, null);
	}
	
	private void doGetMore() {
		// Without these checks, each last-item-visible event would send a duplicate request, or
		// ask for pages past the end.
		if (!hasData() || !mHasMore || mIsLoadingMore) {
			return;
		}
		// While a pull is running, no next page is requested, so no page is appended during the
		// reload.
		if (mLogListView.isRefreshing()) {
			return;
		}
		
		mFooterLoadingView.setLoadingState(FooterLoadingView.LoadingState.Loading);
		// Set before the request; success, failure or cancellation of a later page clears it
		// again.
		mIsLoadingMore = true;
		
		app.getDiscoveryManager().getModuleItemList(false, mModuleId, mCategory.categoryId, mListIndexBegin, mListIndexEnd);
	}
	
	private void showToast(int msgId) {
		Toast.makeText(getActivity(), msgId, Toast.LENGTH_SHORT).show();
	}
	
	
	// ***** event and callback *****
	private DiscoverCallback mDiscoverCallback = new DiscoverCallback.Stub() {
		@Override
		public void getModuleItemListSucc(boolean isFirstPage, int categoryId, boolean hasMore, boolean clearOldList,
				ByteString listIndexBegin, ByteString listIndexEnd, List<DItem> itemList) {
			// Results for a different categoryId are ignored, so tabs that share the manager don't
			// fill each other's lists.
			if (mCategory.categoryId != categoryId) {
				return;
			}
			
			// The returned end index becomes the begin index of the next doGetMore request, whose
			// end index stays null.
			mListIndexBegin = listIndexEnd;
			mHasMore = hasMore;
			if (!isFirstPage) {
				mIsLoadingMore = false;
			}
			
			if (isFirstPage) {
				// An empty first page leaves the list hidden and the empty view showing NoData.
				if (itemList.isEmpty()) {
					mListEmptyView.setLoadingState(ListEmptyView.LoadingState.NoData);
				} else {
					mListEmptyView.setVisibility(View.GONE);
					mLogListView.setVisibility(View.VISIBLE);
				}
			}
			
			// For example, with 20 items shown, a pull's first page replaces them all, and a later
			// 20-item page appends to make 40.
			if (clearOldList) {
				mAdapter.setData(itemList);
			} else if (isFirstPage) {
				mAdapter.setData(itemList);
			} else {
				mAdapter.addData(itemList);
			}
			
			// Shows the list whenever the adapter holds items, whatever the page.
			if (mAdapter.getCount() > 0) {
				mListEmptyView.setVisibility(View.GONE);
				mLogListView.setVisibility(View.VISIBLE);
			}
			
			mLogListView.onRefreshComplete();
			
			// The Idle footer invites the next load; NoMore matches the false mHasMore that now
			// blocks doGetMore.
			if (hasMore) {
				mFooterLoadingView.setLoadingState(FooterLoadingView.LoadingState.Idle);
			} else {
				mFooterLoadingView.setLoadingState(FooterLoadingView.LoadingState.NoMore);
			}
		}
		
		@Override
		public void getModuleItemListFail(boolean isFirstPage, int categoryId, Throwable error) {
			if (mCategory.categoryId != categoryId) {
				return;
			}
			
			if (isFirstPage) {
				// Failed shows only while the list is hidden; during a pull the user sees the
				// toast instead.
				mListEmptyView.setLoadingState(ListEmptyView.LoadingState.Failed);
				if (mLogListView.isRefreshing()) {
					showToast(R.string.wz_pull_to_refresh_fail);
					mLogListView.onRefreshComplete();
				}
			} else {
				// Cleared so the next last-item-visible event can try the same page again.
				mIsLoadingMore = false;
				if (mLogListView.isRefreshing()) {
					showToast(R.string.wz_pull_to_refresh_fail);
				} else {
					mFooterLoadingView.setLoadingState(FooterLoadingView.LoadingState.Failed);
				}
				mLogListView.onRefreshComplete();
			}
		}
		
		@Override
		public void getModuleItemListCancel(boolean isFirstPage, int categoryId) {
			if (mCategory.categoryId != categoryId) {
				return;
			}
			// A cancelled first page leaves the loading view as it was; only the load-more flag is
			// cleared.
			if (!isFirstPage) {
				mIsLoadingMore = false;
			}
		}
	};
	
	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
			// position 0 is the pull-to-refresh header
			int itemIndex = position - 1;
			if (itemIndex < 0) {
				return;
			}
			
			// For example, a click at position 3 opens adapter item 2.
			DItem item = mAdapter.getItem(itemIndex);
			
			// Items without a jumpUrl don't respond to clicks.
			if (item != null && !TextUtils.isEmpty(item.jumpUrl)) {
				Intent intent = new Intent(getActivity(), ActivityWebPageView.class);
				intent.putExtra("needAuth", true);
				intent.putExtra("dItem", item);
				getActivity().startActivity(intent);
			}
		}
	};
	
	private PullToRefreshBase.OnLastItemVisibleListener mOnLastItemVisibleListener = new PullToRefreshBase.OnLastItemVisibleListener() {
		
		@Override
		public void onLastItemVisible() {
			doGetMore();
		}
	};
	
	private PullToRefreshBase.OnRefreshListener<ListView> mOnRefreshListener = new PullToRefreshBase.OnRefreshListener<ListView>() {

		@Override
		public void onRefresh(PullToRefreshBase<ListView> refreshView) {
			doRefresh(false);
		}
	};

	private PullToRefreshBase.OnPullEventListener<ListView> mOnPullEventListener = new PullToRefreshBase.OnPullEventListener<ListView>() {

		@Override
		public void onPullEvent(PullToRefreshBase<ListView> refreshView, PullToRefreshBase.State state, PullToRefreshBase.Mode direction) {
			WZLog.d("onPullEvent  State:" + state + " Mode:" + direction);
			if(state ==  PullToRefreshBase.State.PULL_TO_REFRESH) {				
				// The label shows when the previous pull started, then the time is stamped anew,
				// so it records the start of a pull, not when its data arrived.
				if(mLastRefreshTime > 0) {
					String label = getResources().getString(R.string.wz_pull_to_refresh_last_time,UtilsTime.getTimeDesc(getActivity(), mLastRefreshTime, true));
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				}
				mLastRefreshTime = System.currentTimeMillis();
			}
		}
	};
	

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onDestroyView() {
		// Undoes the registration made in loadViews; a pager may destroy and rebuild the view,
		// which registers again.
		app.getDiscoveryManager().unregisterDiscoverCallback(mDiscoverCallback);
		super.onDestroyView();
	}
}
