/*
 * Shows the comments of the item passed in the launching intent under "dItem". It loads them page
 * by page from the comment score manager and lets the user post a comment or delete their own.
 * init attaches the adapter and runs doRefresh(true); pull-to-refresh, a successful post and a
 * successful delete also restart from the first page, while reaching the last row calls doGetMore.
 * Both paths go through getDataNet, whose callback replaces or appends adapter data according to
 * the shared isFirstPage flag and keeps the last comment's id and time as cursors for the next
 * request. Keyboard show and hide events toggle a mask over the list and disable or enable the
 * list.
 */
package com.dordania.views.activitys;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.dordania.R;
import com.dordania.callbacks.CommentScoreCallback;
import com.dordania.models.DComment;
import com.dordania.models.DItem;
import com.dordania.utils.NetStateUtil;
import com.dordania.utils.ToastUtils;
import com.dordania.utils.UtilsTime;
import com.dordania.utils.WZLog;
import com.dordania.views.adapters.CommentListAdapter;
import com.dordania.views.components.InputEventCallbackLayout;
import com.dordania.views.dialogs.DialogDeleteItem;
import com.dordania.views.dialogs.DialogLoadingDelete;
import com.dordania.views.pulltorefresh.FooterLoadingView;
import com.dordania.views.pulltorefresh.ListEmptyView;
import com.dordania.views.pulltorefresh.PullToRefreshBase;
import com.dordania.views.pulltorefresh.PullToRefreshListView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivityComment extends ActivityBase implements InputEventCallbackLayout.InputHideShowCallback, View.OnClickListener {

	/**
	 * True while the next response should replace the adapter data rather than append to it; set
	 * by doRefresh, cleared by doGetMore and by the callback once a first page is applied.
	 */
	private boolean isFirstPage;

	private PullToRefreshListView commentContentLV;
	private FooterLoadingView mFooterLoadingView;
	
	private ListEmptyView mListEmptyView;
	private CommentListAdapter mAdapter;
	/**
	 * Id cursor sent with each request: reset to 0 by doRefresh and doGetMore, otherwise the id of
	 * the last comment received; hasData refuses to load while it is -1.
	 */
	private long lastCommentId = 0;

	private boolean mHasMore;
	/**
	 * Time cursor in seconds: the current time at a refresh, then the commentTime of the last
	 * comment received, which the next request sends.
	 */
	private int mNowTime;
	private DialogDeleteItem mDialogDeleteItem =null;
	private DialogLoadingDelete mDialogLoading = null;
	/**
	 * Wall-clock milliseconds when the last pull began; 0 means no pull yet, so no last-updated
	 * label is set.
	 */
	private long mLastRefreshTime = 0;
	private DItem mItemData ;
	private InputMethodManager imm = null;
	private EditText commentInputEdit = null;
	private TextView commentInputSend = null;
	private View mask = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.wz_activity_comment);
	}

	@Override
	protected void initTitle() {
		mPageTitle.setTitleName("评论");
		mPageTitle.hideMoreBtn();
	}

	@Override
	protected void initView() {
		InputEventCallbackLayout mView = (InputEventCallbackLayout) findViewById(R.id.discovery_comment_layout);
		mView.registInputHideShowCallback(this);
		mask = findViewById(R.id.view_mask);

		commentInputEdit = (EditText) findViewById(R.id.wz_community_common_input_edit);
		// Caps the comment at 100 characters, whether typed or pasted.
		commentInputEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(100) });

		// The watcher fires only on later edits, by which time commentInputSend has been looked
		// up; the button's state before any edit comes from the layout.
		commentInputEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Empty text greys out and disables send; the check does not trim, so
				// whitespace-only text enables the button and onClick rejects it instead.
				if (TextUtils.isEmpty(s))
				{			
					commentInputSend.setTextColor(getResources().getColor(R.color.gray_input_send));
					commentInputSend.setEnabled(false);
				} else
				{
					commentInputSend.setTextColor(getResources().getColor(R.color.blue_input_send));
					commentInputSend.setEnabled(true);
				}
			}
		});
		
		commentInputSend = (TextView) findViewById(R.id.wz_community_common_input_send);
		commentInputSend.setOnClickListener(this);

		commentContentLV = (PullToRefreshListView) findViewById(R.id.comment_content_lv);
		mListEmptyView = (ListEmptyView) findViewById(R.id.empty_view);
		mFooterLoadingView = new FooterLoadingView(this.getApplicationContext());

		ListView listView = commentContentLV.getRefreshableView();
		listView.addFooterView(mFooterLoadingView);
		listView.setSelector(R.drawable.wz_log_item_selector);

		commentContentLV.setOnRefreshListener(mOnRefreshListener);
		commentContentLV.setOnPullEventListener(mOnPullEventListener);
		commentContentLV.setOnLastItemVisibleListener(mOnLastItemVisibleListener);
		commentContentLV.setOnItemLongClickListener(mOnItemLongClickListener);
	}

	@Override
	protected void init() {

		// May be null, in which case hasData blocks every load.
		mItemData = getIntent().getParcelableExtra("dItem");
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		mDialogLoading = new DialogLoadingDelete();
		mAdapter = new CommentListAdapter(this.getApplicationContext());
		commentContentLV.setAdapter(mAdapter);		
		doRefresh(true);
	}

	/**
	 * Loading is allowed only when an item was passed and the id cursor is not -1.
	 */
	private boolean hasData() {

		return lastCommentId != -1 && mItemData != null;
	}

	/**
	 * Shows a loading placeholder over the list when a first page is requested or nothing is shown
	 * yet, then resets both cursors and mHasMore and sends the request; does nothing when hasData
	 * is false.
	 */
	private void doRefresh(boolean isFirstPage) {

		if (hasData())
		{
			if (isFirstPage || mAdapter.getCount() == 0)
			{
				mListEmptyView.setVisibility(View.VISIBLE);
				mListEmptyView.setLoadingState(ListEmptyView.LoadingState.Loading);
				commentContentLV.setVisibility(View.INVISIBLE);
			}

			mNowTime = UtilsTime.getCurrentTimeInSecond();
			mHasMore = true;
			lastCommentId = 0;

			this.isFirstPage = isFirstPage;

			getDataNet();
		}
	}

	private void doGetMore() {

		// Skipped while a pull refresh is running or after a response reported no more comments.
		if (hasData() && mHasMore && !commentContentLV.isRefreshing())
		{
			mFooterLoadingView.setLoadingState(FooterLoadingView.LoadingState.Loading);

			isFirstPage = false;

			// The id cursor goes back to 0 while mNowTime keeps the last received comment's time,
			// so this request carries id 0 with that time.
			lastCommentId = 0;

			getDataNet();
		}
	}

	private void getDataNet() {

		// Sends the item id and both cursors; the manager answers through getItemCommentList or
		// onFail.
		app.getCommentScoreManager().getItemCommentList(mItemData.itemId,lastCommentId,mNowTime,false).register(new CommentScoreCallback.Stub() {
			@Override
			public void getItemCommentList(boolean hasMore, int total,List<DComment> commentList) {
				mHasMore = hasMore;


				// An empty page leaves the placeholder as it is; only a first page switches it to
				// NoData below.
				if (commentList.isEmpty())
				{
					// do nothing
				} else
				{
					mListEmptyView.setVisibility(View.GONE);
					commentContentLV.setVisibility(View.VISIBLE);
				}

				// Example: a page ending with a comment of id 57 and time 1000 sets the cursors to
				// 57 and 1000; a following doGetMore resets the id to 0 and sends time 1000.
				if (!commentList.isEmpty())
				{
					lastCommentId = commentList.get(commentList.size()-1).commentId;
					mNowTime = commentList.get(commentList.size()-1).commentTime;
				}
				
				// A first page replaces the whole list and clears the flag, so the next response
				// appends.
				if (isFirstPage)
				{
					if (commentList.isEmpty())
					{
						mListEmptyView.setLoadingState(ListEmptyView.LoadingState.NoData);
					}
					mAdapter.setDatas(commentList);
					isFirstPage = false;
				} else
				{
					mAdapter.addDatas(commentList);
				}
				// Ends the pull animation whether or not this request came from a pull.
				commentContentLV.onRefreshComplete();

				if (hasMore)
				{
					mFooterLoadingView.setLoadingState(FooterLoadingView.LoadingState.Idle);
				} else
				{
					mFooterLoadingView.setLoadingState(FooterLoadingView.LoadingState.NoMore);
				}
				
			}
			
			@Override
			public void onFail(String failMsg) {

				// Also dismisses the loading dialog, which is shown while posting or deleting, and
				// puts the footer back to Idle.
				ToastUtils.show(getApplicationContext(), failMsg);
				mDialogLoading.dismiss();
				commentContentLV.onRefreshComplete();
				mFooterLoadingView.setLoadingState(FooterLoadingView.LoadingState.Idle);
			}
		});
	}

	
	/**
	 * 评论Net
	 */
	private void DoNet() {

		// Posts the current input text for the item. On success the dialog closes, the input
		// clears and a first-page refresh runs 1500 ms later. The analytics event is sent as soon
		// as the request is registered, whether it later succeeds or fails.
		app.getCommentScoreManager().commentItem(mItemData.itemId, String.valueOf(commentInputEdit.getText())).register(new CommentScoreCallback.Stub() {
			
			@Override
			public void commentItem(long commentId) {
				super.commentItem(commentId);
				mDialogLoading.dismiss();
				commentInputEdit.setText("");
				
				// A Handler built with no arguments binds to the Looper of the thread running this
				// callback and needs that thread to have one.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						doRefresh(true);
					}
				}, 1500);
				ToastUtils.showToastIcon(getApplication(), "发布成功", R.drawable.wz_toast_logo);				
			}
			
			@Override
			public void onFail(String failMsg) {
				mDialogLoading.dismiss();
				ToastUtils.show(getApplicationContext(), failMsg);
				
			}
		});
		Map<String, String> map = new HashMap<String, String>();
		map.put("comment", "发布评论");
		MobclickAgent.onEvent(getApplicationContext(), "commentScore", map);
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
			// Only the start of a pull updates the label: it shows the time since the previous
			// pull, then records now, so the first pull of the page shows no label.
			if (state == PullToRefreshBase.State.PULL_TO_REFRESH)
			{
				if (mLastRefreshTime > 0)
				{
					String label = getResources().getString(R.string.wz_pull_to_refresh_last_time, UtilsTime.getTimeDesc(getApplicationContext(), mLastRefreshTime, true));
					refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				}
				mLastRefreshTime = System.currentTimeMillis();

			}
		}
	};

	private PullToRefreshBase.OnLastItemVisibleListener mOnLastItemVisibleListener = new PullToRefreshBase.OnLastItemVisibleListener() {

		@Override
		public void onLastItemVisible() {
			doGetMore();
		}
	};
	
	private AdapterView.OnItemLongClickListener mOnItemLongClickListener = new AdapterView.OnItemLongClickListener()
	{
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			
			// position 0 is the pull-to-refresh header
			int index = position - 1;
			// A long press on the header gives index -1 and is ignored.
			if (index >= 0) {
			final DComment data = mAdapter.getItem(index);
			
			// Only comments whose userId equals the current user's id get the delete dialog;
			// presses on other comments still count as handled.
			if(data != null && data.userId == app.getUserId_2()){
				
				mDialogDeleteItem = new DialogDeleteItem();
				if(mDialogDeleteItem == null){
					mDialogDeleteItem = new DialogDeleteItem();
				}
				mDialogDeleteItem.setContent("删除");
				mDialogDeleteItem.setWzClickListener(new DialogDeleteItem.WzClickListener() {
					
					@Override
					public void onClickListener() {
						mDialogDeleteItem.dismiss();
						mDialogLoading.setContent("正在删除...");
						mDialogLoading.show(getSupportFragmentManager(), "dialog");
						// The result arrives in mCommentScoreCallback, which every delete shares.
						app.getCommentScoreManager().deleteComment(data.commentId).register(mCommentScoreCallback);
					}
				});
				mDialogDeleteItem.show(getSupportFragmentManager(), "dialog");
				}
			}
			// Returning true consumes the long press in every case, so no item click follows.
			return true;
		}
	};
	
	/**
	 * On a successful delete it closes the loading dialog and reloads from the first page, so the
	 * deleted comment disappears from the list.
	 */
	private CommentScoreCallback mCommentScoreCallback = new CommentScoreCallback.Stub() {
		
		
		@Override
		public void onFail(String failMsg) {

			mDialogLoading.dismiss();
			ToastUtils.showToastShort(getApplicationContext(),failMsg);
		}
		
		@Override
		public void deleteItemComment(long commentId) {
			mDialogLoading.dismiss();
			 doRefresh(true);
			ToastUtils.showToastIcon(getApplicationContext(),"删除成功",R.drawable.wz_toast_logo);
		}
	};

	@Override
	protected void onResume() {
		// Redraws the current rows without reloading them before the base class resumes.
		mAdapter.notifyDataSetChanged();
		super.onResume();
	}

	@Override
	public void onClick(View v) {

		if (v == commentInputSend)
		{
			// Checks run in order: the trimmed text must be non-empty, then the network must be
			// connected; only then is the keyboard hidden and a non-cancelable loading dialog
			// shown before DoNet.
			if (commentInputEdit.getText().toString().trim().isEmpty())
			{
				Toast.makeText(this, "亲，回复内容不能为空哦！", Toast.LENGTH_SHORT).show();
			} else if (!NetStateUtil.isNetworkConnected(app.getApplicationContext()))
			{
				Toast.makeText(this, "网络连接异常！", Toast.LENGTH_SHORT).show();
			} else
			{
				imm.hideSoftInputFromWindow(commentInputEdit.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
				

				mDialogLoading.setCancelable(false);
				mDialogLoading.setContent("正在发布中...");
				mDialogLoading.show(getSupportFragmentManager(), "send");
				DoNet();
			}

		}
	}

	@Override
	public void onHideShowCallback(InputEventCallbackLayout.State curState) {
		// While the keyboard is up the mask covers the list and the list takes no input; states
		// other than SHOW and HIDE change nothing.
		if (curState == InputEventCallbackLayout.State.SHOW)
		{
			mask.setVisibility(View.VISIBLE);
			commentContentLV.setEnabled(false);
		} else if (curState == InputEventCallbackLayout.State.HIDE)
		{
			mask.setVisibility(View.GONE);			
			commentContentLV.setEnabled(true);
			
		}
	}

}
