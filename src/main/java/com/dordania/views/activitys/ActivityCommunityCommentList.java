/*
 * Shows the comments of the post passed in the intent, loads them page by page through the
 * community manager, and lets the user add a comment, reply to one or delete one. Each network
 * callback stores paging state and posts a message to mHandler, and handleMessage then either
 * merges a received page into the shared comments list or starts another load. The field
 * isClearAll decides whether a page replaces the list or is appended. The fields curType and
 * comment link the tapped reply or delete action to the later send or confirm. On back, the post
 * with its adjusted commentCount is returned with result code 406.
 */
package com.dordania.views.activitys;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.protobuf.ByteString;
import com.umeng.analytics.MobclickAgent;
import com.dordania.R;
import com.dordania.callbacks.CommunityCallback;
import com.dordania.models.DPost;
import com.dordania.models.DPostComment;
import com.dordania.utils.NetStateUtil;
import com.dordania.utils.UtilsTime;
import com.dordania.views.adapters.CommunityCommentAdapter;
import com.dordania.views.components.InputEventCallbackLayout;
import com.dordania.views.components.PullRefreshWidget;
import com.dordania.views.dialogs.BaseCommonDeleteDialog;
import com.dordania.views.dialogs.DialogLoading;
import com.dordania.views.pulltorefresh.ListEmptyView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ActivityCommunityCommentList extends ActivityBase implements
									CommunityCommentAdapter.ItemInnerClickCallback,
									InputEventCallbackLayout.InputHideShowCallback, Handler.Callback,
									View.OnClickListener, BaseCommonDeleteDialog.DialogCallback {
	/**
	 * Message codes for handleMessage: 100 merges a received page into the list, 200 requests the
	 * next page from offsetIndex, and 300 reloads from the first page.
	 */
	private final int HANDLE_COMMENT_LIST = 100;
	private final int HANDLE_PULL_REFRESH = 200;
	private final int HANDLE_ADD_DELETE_REFRESH = 300;
	
	private CommunityCommentAdapter commentAdapter = null;
	private PullRefreshWidget pullRefreshWidget = null;

	private EditText commentInputEdit = null;
	private TextView commentInputSend = null;
	private TextView pullHeader = null;
	private TextView timeLabel = null;
	private TextView loadText = null;
	private View loadBar = null;
	private View mask = null;
	/**
	 * Backing list handed to commentAdapter in initView; handleMessage and deleteCommentCallback
	 * change it in place and then call notifyDataSetChanged.
	 */
	private List<DPostComment> comments = new ArrayList<DPostComment>();
	private ListEmptyView loadingPanel = null;
	private DialogLoading dialogLoading = null;
	
	// 点击评论输入框 或者  点击某条回复输入框
	public enum InputType {COMMENT, RESPONSE};
	/**
	 * Read by onClick to choose between a top-level comment and a reply to comment;
	 * onHideShowCallback resets it to COMMENT when the keyboard hides.
	 */
	private InputType curType = InputType.COMMENT;
	public enum RefreshType {FIRST_INIT, DELETE, ADD, COMMON};
	private RefreshType refreshType = RefreshType.FIRST_INIT;
	
	InputMethodManager imm = null;
	private DPost dpost = null;
	/**
	 * Comment targeted by the last reply or delete tap, read later by onClick, the delete confirm
	 * button and deleteCommentCallback.
	 */
	private DPostComment comment = null;
	private boolean hasMore = false;
	/**
	 * Starts true so the first page replaces the list; HANDLE_PULL_REFRESH sets it false to
	 * append, and HANDLE_ADD_DELETE_REFRESH sets it true to replace.
	 */
	private boolean isClearAll = true;
	/**
	 * Paging cursor from the last getCommentList reply; null asks for the first page.
	 */
	private ByteString offsetIndex = null;
	/**
	 * Taken from the intent with a default of -10; a value of 0 or more makes the first list reply
	 * show a one-time "发布成功" toast and then resets it to -1.
	 */
	private int sendCommentFlag = -1;
	
	/**
	 * Stays 0 until the first pull refresh starts, which keeps the time label empty on the first
	 * pull.
	 */
	private long mLastRefreshTime = 0;
	private Handler mHandler = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.wz_community_comment_list);
	}

	@Override
	protected void initTitle() {
		mPageTitle.setTitleName("评论");
		mPageTitle.hideMoreBtn();
	}

	@Override
	protected void initView() {
		// 判断是否显示遮罩等等
		InputEventCallbackLayout inputEventLayout = (InputEventCallbackLayout)findViewById(R.id.input_event_container);
		// Keyboard show and hide events arrive in onHideShowCallback, which toggles the mask.
		inputEventLayout.registInputHideShowCallback(this);
		mask = findViewById(R.id.view_mask);
		
		loadingPanel = (ListEmptyView)findViewById(R.id.community_comment_loading);
		
		pullRefreshWidget = (PullRefreshWidget) findViewById(R.id.wz_pull_refresh_widget);
		// Passing this as the item callback routes reply and delete taps to onInnerRespCallback
		// and onInnerDeleCallback.
		commentAdapter = new CommunityCommentAdapter(comments, getLayoutInflater(), R.layout.wz_community_comment_item, this);
		
		pullRefreshWidget.setIsPullDownEnable(true)
		.setContentView(R.layout.community_comment, // 内容布局文件
				R.id.wz_community_comment_list, // 需要下拉刷新的组件的ID
				R.layout.wz_list_footer_loading_view) // listview的Footerview
		.setAbsListViewAdapter(commentAdapter)
		// configure empty view
		.setDefaultEmptyContent("还没有人评论，快去抢沙发吧！", R.drawable.icon)
		// configure header view
		.setHeaderView(R.layout.community_refresh_header)
		.setRefreshCallback(refreshCallback)
		.setLoadMoreCallback(loadMoreCallback);
		
		
		// Header and footer labels are looked up through the widget after its content and header
		// layouts have been set.
		pullHeader = (TextView)pullRefreshWidget.findViewById(R.id.text_label);
		timeLabel = (TextView)pullRefreshWidget.findViewById(R.id.time_label);
		loadBar = pullRefreshWidget.findViewById(R.id.list_footer_loading_progress_bar);
		loadText = (TextView)pullRefreshWidget.findViewById(R.id.list_footer_loading_label_txt);
		
		commentInputEdit = (EditText) findViewById(R.id.wz_community_common_input_edit);
		// Enables the send button only while the input holds text. The listener uses
		// commentInputSend, which is assigned below, before any text can be typed.
		commentInputEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (TextUtils.isEmpty(s)) {
					commentInputSend.setTextColor(ActivityCommunityCommentList.this.getResources().getColor(R.color.gray_input_send));
					commentInputSend.setEnabled(false);
				} else {
					commentInputSend.setTextColor(ActivityCommunityCommentList.this.getResources().getColor(R.color.blue_input_send));
					commentInputSend.setEnabled(true);
				}
			}
			
		});
		commentInputSend = (TextView) findViewById(R.id.wz_community_common_input_send);
		commentInputSend.setOnClickListener(this);
		
		// A single non-cancelable loading dialog serves both sending and deleting; the matching
		// callback dismisses it.
		dialogLoading = new DialogLoading();
		dialogLoading.setCancelable(false);
	}

	@Override
	protected void init() {
		imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		Intent intent = getIntent();
		// With no post in the intent, no initial load is started.
		dpost = (DPost) intent.getParcelableExtra("POST_ITEM");
		sendCommentFlag = intent.getIntExtra("COMMENT_SEND_SUCCESS", -10);
		mHandler = new Handler(this);
		if (dpost != null) {
			loadingPanel.setLoadingState(ListEmptyView.LoadingState.Loading);
			loadingPanel.setVisibility(View.VISIBLE);
			// offsetIndex is still null here, so this requests the first page.
			app.getCommunityManager().getCommentList(dpost.postId, offsetIndex).register(getCommentListCallback);
		}
	}

	
	@Override
	public void onClick(View v) {
		// Checks run in order: empty text, then the network, then the input mode. A reply is sent
		// with the parent commentId, and its text gets the same "回复<id>楼: " prefix that the hint
		// shows. A successful send reloads the list through createCommentCallback.
		if (v == commentInputSend) {
			Editable content = commentInputEdit.getText();
			if (TextUtils.isEmpty(content)) {
				Toast.makeText(ActivityCommunityCommentList.this, "亲，回复内容不能为空哦！", Toast.LENGTH_SHORT).show();
			} else if (!NetStateUtil.isNetworkConnected(app.getApplicationContext())) {
				Toast.makeText(ActivityCommunityCommentList.this, "网络连接异常！", Toast.LENGTH_SHORT).show();
			} else if (curType == InputType.COMMENT) {
				app.getCommunityManager().createComment(dpost.postId, 0, content.toString()).register(createCommentCallback);
				imm.hideSoftInputFromWindow(commentInputEdit.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
				dialogLoading.setContent("发送评论中...");
				dialogLoading.show(getSupportFragmentManager(), "send");
			} else if (curType == InputType.RESPONSE) {
				app.getCommunityManager().createComment(dpost.postId, comment.commentId, "回复"+comment.commentId + "楼: " + content.toString()).register(createCommentCallback);
				imm.hideSoftInputFromWindow(commentInputEdit.getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
				dialogLoading.setContent("发送评论中...");
				dialogLoading.show(getSupportFragmentManager(), "send");
			}
		}
	}
	
	@Override
    protected void onClickBack() {   
        Intent data = new Intent();  
        data.putExtra("POST_ITEM", this.dpost);    
        // Returns the post under result code 406 so the caller can pick up the changed
        // commentCount.
        this.setResult(406, data);
        super.onClickBack();   
    }  
	
	@Override
    public void onBackPressed()   
    {   
        // Back key and title back button share one path, so the result is set either way.
        this.onClickBack();      
    }   
    
	
	CommunityCallback getCommentListCallback = new CommunityCallback.Stub() {
		@Override
		public void onGetCommentList(List<DPostComment> resultList,
				boolean hasMore, ByteString offsetIndex) {
			// Saves paging state for loadMoreCallback and HANDLE_PULL_REFRESH; the list itself is
			// merged later in handleMessage on mHandler's thread.
			ActivityCommunityCommentList.this.hasMore = hasMore;
			ActivityCommunityCommentList.this.offsetIndex = offsetIndex;
			loadBar.setVisibility(View.GONE);
			loadText.setVisibility(View.GONE);
			if (sendCommentFlag >= 0) {
				sendCommentFlag = -1;
				Toast.makeText(app.getApplicationContext(), 
						"发布成功", Toast.LENGTH_SHORT).show();
			}
			Message.obtain(mHandler, HANDLE_COMMENT_LIST, resultList).sendToTarget();
		}
		
		@Override
		public void onFail(String failMsg) {
			// Stops the refresh animation and turns the loading panel to its failed state.
			pullRefreshWidget.completedRefresh();
			loadBar.setVisibility(View.GONE);
			loadingPanel.setLoadingState(ListEmptyView.LoadingState.Failed);
		}
	};
	
	CommunityCallback deleteCommentCallback = new CommunityCallback.Stub() {
		
		@Override
		public void onDeleteComment(int postid, int commentId) {
			dialogLoading.dismiss();
			// Removes the targeted comment at once, then message 300 reloads the list from the
			// first page.
			comments.remove(comment);
			commentAdapter.notifyDataSetChanged();
			// The count is kept in step with deletions because the post is returned to the caller
			// on back.
			dpost.commentCount--;
			refreshType = RefreshType.DELETE;
			Message.obtain(mHandler, HANDLE_ADD_DELETE_REFRESH).sendToTarget();
		}
		
		@Override
		public void onFail(String failMsg) {
			dialogLoading.dismiss();
			Toast.makeText(app.getApplicationContext(), 
					"删除失败", Toast.LENGTH_SHORT).show();
		}
	};
	
	CommunityCallback createCommentCallback = new CommunityCallback.Stub() {
		
		@Override
		public void onCreateComment(int postid, int commentId) {
			dialogLoading.dismiss();
			// Counts the new comment; message 300 then reloads from the first page so it appears
			// in the list.
			dpost.commentCount++;
			refreshType = RefreshType.ADD;
			Toast.makeText(app.getApplicationContext(), 
					"发布成功", Toast.LENGTH_SHORT).show();
			Message.obtain(mHandler, HANDLE_ADD_DELETE_REFRESH).sendToTarget();
			
			// Reports an analytics event under "Community" with the key communitySendReply.
			HashMap<String,String> map = new HashMap<String,String>(); 
			map.put("communitySendReply","评论成功"); 
			MobclickAgent.onEvent(getApplicationContext(), "Community" , map);
		}
		
		@Override
		public void onFail(String failMsg) {
			dialogLoading.dismiss();
			Toast.makeText(app.getApplicationContext(), 
					"发送失败", Toast.LENGTH_SHORT).show();
			loadingPanel.setLoadingState(ListEmptyView.LoadingState.Failed);
		}
	};
	
	@Override
	public void onInnerRespCallback(View respView, DPostComment arg) {
		// Switches to reply mode for the tapped comment and shows its floor number as the hint
		// before opening the keyboard.
		curType = InputType.RESPONSE;
		comment = arg;
		String str = "回复" + arg.commentId + "楼: ";
		commentInputEdit.setHint(str);
		commentInputEdit.requestFocus();
		imm.showSoftInput(commentInputEdit,InputMethodManager.SHOW_IMPLICIT);
	}

	@Override
	public void onInnerDeleCallback(View deleView, DPostComment arg) {
		// The chosen comment is kept so the confirm button set up in onInitContentViews can delete
		// it.
		comment = arg;
		BaseCommonDeleteDialog deleteDialog = new BaseCommonDeleteDialog();
		deleteDialog.show(getSupportFragmentManager(), "delete");
	}

	
	@Override
	public int onGetLayoutId() {
		return R.layout.wz_dialog_delete_community;
	}

	@Override
	public void onInitContentViews(View rootView, final DialogFragment dialog) {
		
		View btn_ok = rootView.findViewById(R.id.dialog_btn_ok);
		TextView contentText = (TextView) rootView.findViewById(R.id.dialog_content_txt);
		contentText.setText("确定删除评论吗?");
		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				dialogLoading.setContent("删除评论中...");
				dialogLoading.show(getSupportFragmentManager(), "delete");
				// Delete uses the postId stored on the comment itself, not dpost.
				app.getCommunityManager()
				.deleteComment(comment.postId, comment.commentId).register(deleteCommentCallback);
			}
		});
		View btn_cancel = rootView.findViewById(R.id.dialog_btn_cancel);
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	/**
	 * 根据InputEventCallbackLayout的状态判断输入框的显示与否
	 */
	@Override
	public void onHideShowCallback(InputEventCallbackLayout.State curState) {
		// SHOW reveals the mask. HIDE removes it and leaves reply mode, which clears the typed
		// reply; in COMMENT mode the draft is kept.
		if (curState == InputEventCallbackLayout.State.SHOW) {
			mask.setVisibility(View.VISIBLE);
		} else if (curState == InputEventCallbackLayout.State.HIDE) {
			mask.setVisibility(View.GONE);
			if (curType == InputType.RESPONSE) {
				curType = InputType.COMMENT;
				commentInputEdit.setText("");
				commentInputEdit.setHint("写评论");
			}
		}
	}

	PullRefreshWidget.ILoadMoreCallback loadMoreCallback = new PullRefreshWidget.ILoadMoreCallback(){

		@Override
		public void onLoadMore(View loadLayout) {
			loadBar.setVisibility(View.VISIBLE);
			loadText.setVisibility(View.VISIBLE);
			// With more pages, message 200 fetches from offsetIndex and appends. Otherwise the
			// spinner is hidden and the "done" label is left showing.
			if (ActivityCommunityCommentList.this.hasMore) {
				loadText.setText("正在加载");
				refreshType = RefreshType.COMMON;
				Message.obtain(mHandler, HANDLE_PULL_REFRESH).sendToTarget();
			} else {
				loadBar.setVisibility(View.GONE);
				loadText.setText("已加载完毕！");
			}
		}
		
	};
	
	PullRefreshWidget.IPullRefreshCallback refreshCallback = new PullRefreshWidget.IPullRefreshCallback(){
		@Override
		public void onPulling(PullRefreshWidget.Direction pullDir, int progress) {
			
			// The label shows the time of the previous refresh. The first pull shows
			// nothing, since the time starts at 0.
			if(mLastRefreshTime > 0){  
				String label = getResources().getString(R.string.wz_pull_to_refresh_last_time,
						UtilsTime.getTimeDesc(ActivityCommunityCommentList.this, mLastRefreshTime, true));  
				timeLabel.setText(label);  
			}  
			switch (pullDir) {
			case DOWN:
				// Left drawable level 0 marks a downward pull and level 1 an upward one.
				pullHeader.getCompoundDrawables()[0].setLevel(0);
				break;
			case UP:
				pullHeader.getCompoundDrawables()[0].setLevel(1);
				break;
			default:
				break;
			}
		}
		@Override
		public void onRefreshing(PullRefreshWidget pullRefreshView) {
			// The time is recorded when the refresh starts, and the next pull shows it. Message
			// 300 then reloads from the first page.
			mLastRefreshTime = System.currentTimeMillis();
			refreshType = RefreshType.COMMON;
			Message.obtain(mHandler, HANDLE_ADD_DELETE_REFRESH).sendToTarget();
		}
	};
	
	@Override
	public boolean handleMessage(Message msg) {
		switch(msg.what) {
		case HANDLE_COMMENT_LIST:
			// Ends the refresh animation for every page received: initial, pulled or loaded more.
			pullRefreshWidget.completedRefresh();
			List<DPostComment> comments_new = (List<DPostComment>)msg.obj;
			// Example: after a pull refresh isClearAll is true, so a 20-item page replaces the
			// list; after a load more it is false, so the page is appended to the rows already
			// shown.
			if (isClearAll) {
				comments.clear();
			} 
			comments.addAll(comments_new);
			commentAdapter.notifyDataSetChanged();
			loadingPanel.setVisibility(View.GONE);
			break;
		case HANDLE_PULL_REFRESH:
			// Both reload paths clear the input box.
			commentInputEdit.setText("");
			isClearAll = false;
			app.getCommunityManager().getCommentList(dpost.postId, offsetIndex).register(getCommentListCallback);
			break;
		case HANDLE_ADD_DELETE_REFRESH:
			commentInputEdit.setText("");
			isClearAll = true;
			// A null offset restarts paging; the callback then overwrites offsetIndex with the new
			// cursor.
			app.getCommunityManager().getCommentList(dpost.postId, null).register(getCommentListCallback);
			break;
		default:
			break;
		}
		// Returning true marks the message as handled.
		return true;
	}
}
