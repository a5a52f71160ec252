/*
 * Shows one community post received in the intent and lets the viewer like it, comment on it, open
 * its image or comment list, and delete it if they wrote it. init fills the views from the DPost,
 * or shows a deleted notice when the extra is missing; it relies on the views that initView looked
 * up. Each action goes through a CommunityManager call, and its result arrives on one of three
 * CommunityCallback stubs, which update labels and counts and set isModified. isModified makes
 * back navigation return result 405 so the caller can refresh, and a delete returns 405 and
 * finishes at once. The activity also fills in the delete confirmation dialog and, as the keyboard
 * show/hide listener, toggles a mask.
 */
package com.dordania.views.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.dordania.R;
import com.dordania.callbacks.CommunityCallback;
import com.dordania.direwolf.DireWolf;
import com.dordania.managers.CommunityManager;
import com.dordania.models.DBoard;
import com.dordania.models.DPost;
import com.dordania.models.DPostPart;
import com.dordania.utils.ImageFetcher;
import com.dordania.utils.NetStateUtil;
import com.dordania.utils.UtilsTime;
import com.dordania.views.components.CommunityCommonUserCardView;
import com.dordania.views.components.InputEventCallbackLayout;
import com.dordania.views.dialogs.BaseCommonDeleteDialog;
import com.dordania.views.dialogs.DialogLoading;

import java.util.HashMap;

public class ActivityCommunityPostDetail extends ActivityBase implements View.OnClickListener,
		BaseCommonDeleteDialog.DialogCallback,  InputEventCallbackLayout.InputHideShowCallback {
	
	/**
	 * Extra key under which the post goes to the comment list and comes back in its result; the
	 * incoming post is read under "postItemData" instead.
	 */
	public static final String D_POST = "POST_ITEM";
	
	private CommunityCommonUserCardView userCardView = null;
	private TextView wz_community_content = null;
	private TextView wz_community_title = null;
	private ImageView wz_community_content_image = null;
	private TextView wz_community_agree_num = null;
	private TextView wz_community_comment_num = null;
	private TextView wz_community_delete = null;

	private View delete_indicate = null;
	private View content_container = null;
	private View mask = null;

	private TextView wz_community_input_send = null;
	private EditText wz_community_edit_comment = null;

	private DialogLoading dialogLoading = null;
	/**
	 * Blocks repeat like requests: set on click before the server answers, cleared only on
	 * failure, and preset from dpost.isLike in init.
	 */
	private boolean isLikeFlag = false;
	/**
	 * Set by a like, comment, delete or a changed comment count from the comment list; onClickBack
	 * turns it into result 405.
	 */
	private boolean isModified = false;
	
	/**
	 * Null when the intent carried no post; postPart is only the first part and stays null if the
	 * part list is empty.
	 */
	private DPost dpost = null;
	private DPostPart postPart = null;
	
	CommunityCallback likePostCallback = new CommunityCallback.Stub() {
		@Override
		public void onLikePost(int postId, boolean isLike) {
			// The new count comes from the label text, not dpost.likeCount: "3" becomes "4".
			StringBuilder s = new StringBuilder(wz_community_agree_num.getText());
			// An empty label, which init leaves when likeCount is 0, counts as 0. parseInt needs
			// numeric text otherwise.
			int num = TextUtils.isEmpty(s) ? 0 : Integer.parseInt(s.toString());
			// The selected state marks the count as liked by this user.
			wz_community_agree_num.setSelected(true);
			wz_community_agree_num.setText("" + (++num));
			isLikeFlag = true;
			isModified = true;
		}

		@Override
		public void onFail(String failMsg) {
			isLikeFlag = false;
			Toast.makeText(app.getApplicationContext(), "点赞失败",Toast.LENGTH_SHORT).show();
		}
	};
	
	CommunityCallback deleteCallback = new CommunityCallback.Stub() {
		@Override
		public void onDeletePost(int postId) {
			// The cast expects the board tree holder to contain a ResultValue; the cached count is
			// adjusted locally so board lists stay in step without a refetch.
			CommunityManager.ResultValue resultValue = (CommunityManager.ResultValue) app.getCommunityManager().getBoardTreeHolder().get();
			// Every leaf with this post's board id is decremented; if none matches, nothing
			// changes.
			for (DBoard dBoard : resultValue.leaves) {
				if (dBoard.boardId == dpost.boardId) {
					dBoard.postTotalCount--;
				}
			}
			dialogLoading.dismiss();
			isModified = true;
			setResult(405);
			finish();
		}

		@Override
		public void onFail(String failMsg) {
			dialogLoading.dismiss();
			Toast.makeText(app.getApplicationContext(), "删除失败",Toast.LENGTH_SHORT).show();
		}
	};
	
	CommunityCallback commentCallback = new CommunityCallback.Stub() {
		@Override
		public void onCreateComment(int postId, int commentId) {
			dialogLoading.dismiss();
			isModified = true;
			wz_community_edit_comment.setText("");
			// Pre-increment updates dpost too, so the post handed to the comment list already
			// carries the new count, e.g. 2 becomes 3.
			wz_community_comment_num.setText(""+(++dpost.commentCount));
			// Passing true adds the send-success extra; the result comes back to onActivityResult.
			goToCommentList(true);
			
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("communitySendReply", "评论成功");
			MobclickAgent.onEvent(getApplicationContext(), "Community", map);
		}

		@Override
		public void onFail(String failMsg) {
			dialogLoading.dismiss();
			Toast.makeText(app.getApplicationContext(), "评论发送失败了，亲！",Toast.LENGTH_SHORT).show();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.wz_community_post_detail);
	}

	@Override
	protected void initTitle() {
		mPageTitle.setTitleName("帖子正文");
		mPageTitle.hideMoreBtn();
	}

	@Override
	protected void initView() {
		InputEventCallbackLayout inputEventLayout = (InputEventCallbackLayout)findViewById(R.id.input_event_container);
		// Keyboard show/hide events arrive in onHideShowCallback.
		inputEventLayout.registInputHideShowCallback(this);
		
		delete_indicate = findViewById(R.id.tv_delete_indicate);
		content_container = findViewById(R.id.sv_content_container);
		mask = findViewById(R.id.view_mask);
		
		wz_community_title = (TextView) findViewById(R.id.wz_community_article_title);
		wz_community_content = (TextView) findViewById(R.id.wz_community_article_content);
		wz_community_content_image = (ImageView) findViewById(R.id.wz_community_article_image);
		wz_community_content_image.setOnClickListener(this);
		
		this.userCardView = (CommunityCommonUserCardView) findViewById(R.id.wz_community_common_user_card);
		wz_community_agree_num = (TextView) findViewById(R.id.wz_community_agree_num);
		wz_community_agree_num.setOnClickListener(this);
		wz_community_comment_num = (TextView) findViewById(R.id.wz_community_comment_num);
		wz_community_comment_num.setOnClickListener(this);
		wz_community_delete = (TextView) findViewById(R.id.wz_community_delete_article);
		wz_community_delete.setOnClickListener(this);
		
		wz_community_edit_comment = (EditText) findViewById(R.id.wz_community_common_input_edit);
		wz_community_input_send = (TextView) findViewById(R.id.wz_community_common_input_send);
		wz_community_input_send.setOnClickListener(this);
		// Send is enabled only while the box has text; before the first edit its state is whatever
		// the layout sets.
		wz_community_edit_comment.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
				if (TextUtils.isEmpty(s)) {
					wz_community_input_send
							.setTextColor(getResources().getColor(
									R.color.gray_input_send));
					wz_community_input_send.setEnabled(false);
				} else {
					wz_community_input_send.setTextColor(getResources()
							.getColor(R.color.blue_input_send));
					wz_community_input_send.setEnabled(true);
				}
			}
		});
		
		// Shared by comment sending and deleting; not cancelable, so only the callbacks dismiss
		// it.
		dialogLoading = new DialogLoading();
		dialogLoading.setCancelable(false);
	}

	@Override
	protected void init() {
		dpost = getIntent().getParcelableExtra("postItemData");
		
		if (dpost != null) {
			// 帖子非删除状态
			if (!dpost.postPartList.isEmpty()) {
				// Only the first part's text and image are shown.
				postPart = dpost.postPartList.get(0);
				wz_community_content.setText(postPart.text);
				if (!TextUtils.isEmpty(postPart.imageName)) {
					ImageFetcher.loadImageCommunityImage(postPart.imageName, wz_community_content_image);
				}
			}
			DireWolf.getInstance().addUserRequest(this.userCardView, dpost.createUserId);
			userCardView.setDateInfo(UtilsTime.getChatTimeDesc(dpost.createTime,
					true));
			wz_community_title.setText(dpost.postTitle);
			
			// Zero counts leave the label empty, which the like callback reads as 0.
			if (dpost.likeCount > 0) {
				wz_community_agree_num.setText(""+dpost.likeCount);
			}
			if (dpost.commentCount > 0) {
				wz_community_comment_num.setText(""+dpost.commentCount);
			}
			
			// The delete button appears only when the current user created the post.
			if (dpost.createUserId == app.getUserId_2()) {
				wz_community_delete.setVisibility(View.VISIBLE);
			}
			if (dpost.isLike) {
				isLikeFlag = true;
				wz_community_agree_num.setSelected(true);
			}
		} else {
			// 帖子已被删除
			delete_indicate.setVisibility(View.VISIBLE);
			content_container.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		if (v == wz_community_agree_num) {
			// There is no unlike: once the flag is set, taps send nothing until a failure clears
			// it.
			if (!isLikeFlag) {
				isLikeFlag = true;
				app.getCommunityManager().likePost(dpost.postId, true).register(likePostCallback);
			}
		} else if (v == wz_community_comment_num) {
			goToCommentList(false);
		} else if (v == wz_community_content_image) {
			// 查看大图
			Intent intent = new Intent(ActivityCommunityPostDetail.this, ActivityPicDetail.class);
			// The viewer gets the first part's image name.
			intent.putExtra("communityImageUrl", postPart.imageName);
			startActivity(intent);
		} else if (v == wz_community_input_send) {
			CharSequence content = wz_community_edit_comment.getText();
			// The emptiness check sees untrimmed text; trimming happens only in the request.
			if (TextUtils.isEmpty(content)) {
				Toast.makeText(app.getApplicationContext(), "亲，评论内容不能为空！",Toast.LENGTH_SHORT).show();
			} else {
				if (!NetStateUtil.isNetworkConnected(app.getApplicationContext())) {
					Toast.makeText(this, "网络连接异常！", Toast.LENGTH_SHORT).show();
				} else {
					dialogLoading.setContent("发送中……");
					dialogLoading.show(getSupportFragmentManager(), "send");
					app.getCommunityManager().createComment(dpost.postId, 0, content.toString().trim())
							.register(commentCallback);
				}
			}
		} else if (v == wz_community_delete) {
			// This activity supplies the dialog's layout and buttons through onGetLayoutId and
			// onInitContentViews.
			BaseCommonDeleteDialog deleteDialog = new BaseCommonDeleteDialog();
			deleteDialog.show(getSupportFragmentManager(), "delete");
		}
	}
	
	@Override
	protected void onClickBack() {
		// Without changes the result is left as set before.
		if (isModified) {
			setResult(405);
		} 
		super.onClickBack();
	}

	@Override
	public void onBackPressed() {
		// System back goes through the same result logic as the title bar's back.
		onClickBack();
	}

	@Override
	public int onGetLayoutId() {
		// Layout for the delete confirmation dialog.
		return R.layout.wz_dialog_delete_community;
	}

	@Override
	public void onInitContentViews(View rootView, final DialogFragment dialog) {
		View btn_ok = rootView.findViewById(R.id.dialog_btn_ok);
		btn_ok.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The confirmation closes at once, while the loading dialog stays until
				// deleteCallback answers.
				dialogLoading.setContent("删除中...");
				dialogLoading.show(getSupportFragmentManager(), "delete");
				app.getCommunityManager().deletePost(dpost.postId).register(deleteCallback);
				dialog.dismiss();
			}
		});
		View btn_cancle = rootView.findViewById(R.id.dialog_btn_cancel);
		btn_cancle.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	@Override
	public void onHideShowCallback(InputEventCallbackLayout.State curState) {
		// The mask is shown while the soft keyboard is up and hidden when it goes.
		if (curState == InputEventCallbackLayout.State.SHOW) {
			mask.setVisibility(View.VISIBLE);
		} else if (curState == InputEventCallbackLayout.State.HIDE) {
			mask.setVisibility(View.GONE);
		}
	}

	private void goToCommentList(boolean isSendSuccess) {
		Intent intent = new Intent(ActivityCommunityPostDetail.this, ActivityCommunityCommentList.class);
		intent.putExtra(D_POST, dpost);
		if (isSendSuccess) {
			// The extra is added only after a successful send.
			intent.putExtra("COMMENT_SEND_SUCCESS", 10);
		}
		startActivityForResult(intent, 405);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request code is not checked; 406 carries the post back. dpost is replaced only if
		// its comment count changed, e.g. 3 here and 5 returned gives label "5" and isModified
		// true.
		if (resultCode == 406) {
			DPost tmp = data.getParcelableExtra(D_POST);
			if (tmp.commentCount != dpost.commentCount) {
				dpost = tmp;
				isModified = true;
				wz_community_comment_num.setText(""+dpost.commentCount);
			}
		}
	}

}
