/*
 * Shows the signed-in user's own comments as a pull-to-refresh list with paging, opening the
 * commented post on tap and offering deletion on long press. Requests go through the application's
 * community manager, and every reply, whether a page, a deletion or a failure, arrives at the one
 * shared mCommunityCallback. The request methods and that callback share the paging state:
 * startSetIndex is the cursor for the next request, isFirstPage tells the callback whether to
 * replace or append, and mHasMore with mLoadingMore decide whether another page may be asked for.
 * A refresh clears the cursor before fetching, and the callback stores the next cursor only after
 * it has applied the page.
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
import com.dordania.models.DPost;
import com.dordania.models.DPostComment;
import com.dordania.utils.ToastUtils;
import com.dordania.utils.UtilsTime;
import com.dordania.utils.WZLog;
import com.dordania.views.adapters.CommunityMeCommentAdapter;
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

public class ActivityCommunityMeComment extends Fragment {
	protected DordaNiaApplication app;
	private DialogDeleteItem mDialogDeleteItem; // 长按处理
	private DialogLoadingDelete mDialogLoading;  //删除时的加载进度框
	private DPostComment mDPostComment; //长按处理
	private TextView communityListEmptyFlag;
	private TextView communityListEmptyFlagDes;
	private LinearLayout emptyViewFlag;
	private TextView newMessageSign;
	private View mRootView;
	private CommunityMeCommentAdapter mAdapter;
	private ListEmptyView mListEmptyView;
	private FooterLoadingView mFooterLoadingView;
	private PullToRefreshListView mListView;
	/**
	 * Cursor sent with the next request; null asks for the first page, and each page reply
	 * replaces it with the offset that reply returns.
	 */
	private ByteString startSetIndex;
	/**
	 * Time in milliseconds when the user last began a pull; 0 means no pull yet, so the first pull
	 * shows no "last updated" label.
	 */
	private long mLastRefreshTime = 0;
	private boolean mHasMore = true;
	/**
	 * Set by doRefresh (true) and doGetMore (false) before a request, then read by the callback to
	 * replace or append the adapter's data.
	 */
	private boolean isFirstPage = true;
	/**
	 * True from a get-more request until its reply or failure arrives, so a second append request
	 * cannot start in between.
	 */
	private boolean mLoadingMore = false;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity's application must be a DordaNiaApplication, or this cast throws.
		app = (DordaNiaApplication) activity.getApplication();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.wz_module_community_view, container, false);

		loadViews(mRootView);

		return mRootView;
	}

	private void loadViews(View rootView) {

		emptyViewFlag = (LinearLayout) rootView.findViewById(R.id.empty_view_flag);
		emptyViewFlag.setVisibility(View.GONE);

		newMessageSign = (TextView) rootView.findViewById(R.id.new_message_sign);
		newMessageSign.setVisibility(View.GONE);

		communityListEmptyFlag = (TextView) rootView.findViewById(R.id.community_list_empty_flag);
		communityListEmptyFlag.setText("还没有评论过任何帖子哦！");

		communityListEmptyFlagDes = (TextView) rootView.findViewById(R.id.community_list_empty_flag_des);
		communityListEmptyFlagDes.setVisibility(View.VISIBLE);
		communityListEmptyFlagDes.setText("你知道么，不但可以评论还可以回复评论哦，\n赶快试试吧！");

		mListEmptyView = (ListEmptyView) rootView.findViewById(R.id.empty_view);

		mFooterLoadingView = new FooterLoadingView(rootView.getContext());
		mListView = (PullToRefreshListView) rootView.findViewById(R.id.community_list_view);
		final ListView listView = mListView.getRefreshableView();
		// Older Android ListView versions accept footers only before setAdapter, so the footer is
		// added here, ahead of the adapter.
		listView.addFooterView(mFooterLoadingView);
		listView.setSelector(R.drawable.wz_log_item_selector);
		mListView.setOnRefreshListener(mOnRefreshListener);
		mListView.setOnPullEventListener(mOnPullEventListener);
		mListView.setOnItemClickListener(mOnItemClickListener);
		mListView.setOnLastItemVisibleListener(mOnLastItemVisibleListener);
		mListView.setOnItemLongClickListener(mOnItemLongClickListener);

		mAdapter = new CommunityMeCommentAdapter(this);
		mListView.setAdapter(mAdapter);

		// Starts the first load as soon as the views exist, so the loading view covers the list
		// until the first reply.
		doRefresh(true);
	}

	/**
	 * The current cursor goes out with the request, and the result comes back through
	 * mCommunityCallback, which uses isFirstPage to apply it.
	 */
	private void getData() {
		app.getCommunityManager().getMyCommentList(startSetIndex).register(mCommunityCallback);
	}

	/**
	 * Restarts paging from the first page: it clears the cursor and assumes more pages exist until
	 * a reply says otherwise. With isFirst true, or with an empty adapter, the list is hidden
	 * behind the loading view. Every caller in this class passes true.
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
	 * Requests the page after startSetIndex, but skips when no more pages exist, a page request is
	 * still running or a pull refresh is in progress, so each page is appended once.
	 */
	private void doGetMore() {
		if (!mHasMore || mLoadingMore || mListView.isRefreshing()) {
			return;
		}
		mFooterLoadingView.setLoadingState(FooterLoadingView.LoadingState.Loading);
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

			// Only the start of a pull updates the label: it shows the time of the previous pull,
			// then stamps now, so the label reflects when the user last pulled rather than when
			// data arrived.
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
			// The list's positions run one ahead of the adapter's, so position 1 reads adapter
			// item 0 and position 0 is ignored.
			position--;

			if(position < 0) {
				return;
			}

			// Looks up the post this comment belongs to, not the comment itself; if the adapter
			// has no post for it, the tap does nothing.
			DPost mDPost = (mAdapter.getDPostItem(position));
			if(mDPost != null) {

				HashMap<String, String> map = new HashMap<String, String>();
				map.put("communityPost", mDPost.postTitle);
				MobclickAgent.onEvent(getActivity().getApplicationContext(), "Community", map);
				// Request code 403 is sent, but onActivityResult checks only the result code.
				startActivityForResult(new Intent(getActivity(), ActivityCommunityPostDetail.class).putExtra("postItemData", mDPost), 403);
			}

		}
	};
	
	private OnItemLongClickListener mOnItemLongClickListener = new OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
			// Same one-step shift as the click handler; returning true consumes the long press, so
			// no item click follows it.
			position--;

			if(position < 0) {
				return true;
			}
			
			// Kept in a field because the confirm listener reads it later; a newer long press
			// before confirming changes which comment gets deleted.
			mDPostComment = mAdapter.getItem(position);
			if(mDPostComment != null) {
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
						
						// The deletion reply goes to the same callback as page loads, where
						// onDeleteComment or onFail closes the progress dialog.
						app.getCommunityManager().deleteComment(mDPostComment.postId, mDPostComment.commentId).register(mCommunityCallback);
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
			// Page loads and deletions share this failure path, so the progress dialog is
			// dismissed whenever one has been created, even if a page load failed.
			if(mDialogLoading != null) {
				mDialogLoading.dismiss();
			}
			mLoadingMore = false;
			mListView.onRefreshComplete();
			mListEmptyView.setVisibility(View.GONE);
			mListView.setVisibility(View.VISIBLE);
			// A failure leaves mHasMore unchanged, so the footer returns to idle and reaching the
			// end of the list again retries the page.
			mFooterLoadingView.setLoadingState(mHasMore ? FooterLoadingView.LoadingState.Idle : FooterLoadingView.LoadingState.NoMore);
			Toast.makeText(app.getApplicationContext(), failMsg, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onGetMyCommentList(List<DPostComment> resultList, boolean hasMore, ByteString offsetIndex, HashMap<Integer, DPost> refPostMap) {
			mHasMore = hasMore;
			mLoadingMore = false;
			// Only a non-empty page makes the list visible; an empty page leaves visibility as it
			// is, apart from the first-page case below.
			if(!resultList.isEmpty()) {
				mListEmptyView.setVisibility(View.GONE);
				mListEmptyView.setLoadingState(ListEmptyView.LoadingState.NoData);
				mListView.setVisibility(View.VISIBLE);
			}
			// An empty first page shows the empty-state panel in place of the loading view, while
			// the list itself stays hidden.
			if(isFirstPage) {
				if(resultList.isEmpty()) {
					mListEmptyView.setVisibility(View.GONE);
					emptyViewFlag.setVisibility(View.VISIBLE);
				}
				// The post map travels with the comments so the adapter can resolve each comment's
				// post when a row is tapped.
				mAdapter.setDatas(resultList, refPostMap);
			}
			else {
				mAdapter.addDatas(resultList, refPostMap);
			}
			mListView.onRefreshComplete();
			if(mHasMore) {
				mFooterLoadingView.setLoadingState(FooterLoadingView.LoadingState.Idle);
			}
			else {
				mFooterLoadingView.setLoadingState(FooterLoadingView.LoadingState.NoMore);
			}
			// Stored after the data is applied, so the next doGetMore asks for the page that
			// follows this one.
			startSetIndex = offsetIndex;
		}
		
		@Override
		public void onDeleteComment(int postId, int commentId) {
			if(mDialogLoading != null) {
				mDialogLoading.dismiss();
			}
			// Reloads from the first page rather than removing the row locally, so the list shows
			// the server's state after the delete.
			doRefresh(true);
			ToastUtils.show(getActivity(), "删除成功！");
		}
	};
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only result code 405 from the started screen triggers a reload; the request code and
		// returned data are ignored.
		switch(resultCode) {
		case 405:
			if (resultCode == 405) {
				doRefresh(true);
			}
		}
	}
	
}
