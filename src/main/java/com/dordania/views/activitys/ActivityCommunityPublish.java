/*
 * Composes a new post with a title, body and optional picture for the board passed as "boardItem".
 * The title watcher keeps mTitle current and colors the publish button, but onClickMore itself
 * requires a board id of at least 0 and a non-empty title. A picture chosen in ActivityAlbum is
 * decoded on a background thread into postBitmap and shown through a main-looper handler. On
 * publish, a picture is first uploaded on a worker thread whose returned URL goes to createPost;
 * otherwise createPost is called directly. communityCallback then raises the board's cached post
 * count, returns result 406 and finishes, and mUploading keeps onDestroy from recycling the bitmap
 * during an upload.
 */
package com.dordania.views.activitys;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.dordania.R;
import com.dordania.callbacks.CommunityCallback;
import com.dordania.managers.CommunityManager;
import com.dordania.models.DBoard;
import com.dordania.utils.ImageFetcher;
import com.dordania.utils.ImageThread;
import com.dordania.views.dialogs.DialogLoading;

import java.util.HashMap;

public class ActivityCommunityPublish extends ActivityBase {
	private EditText mTitleView;
	private EditText mContentView;
	private View mImagePanel;
	private ImageView mOpenImagePanel;
	private ImageView mPostImage;
	private ImageView mBtnAddImage;
	/**
	 * mTitle follows every edit; mContent is read only when publishing.
	 */
	private String mTitle;
	private String mContent;

	private DialogLoading mLoading;
	private Bitmap postBitmap;
	/**
	 * Written on the upload thread and read on the main thread in onDestroy, hence volatile.
	 */
	private volatile boolean mUploading;

	/**
	 * Stays -1 without a board extra, and onClickMore refuses to publish while it is negative.
	 */
	private int mBoardId = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.wz_activity_community_publish);
	}

	@Override
	protected void initTitle() {
		mPageTitle.setTitleName("发布新帖");
		mPageTitle.setMoreText("发布");
		mPageTitle.setBackText("取消");
		mPageTitle.setBackTextColor(getResources().getColor(R.color.blue_text));
		mPageTitle.setMoreTextColor(getResources().getColor(R.color.gray_text));
	}

	@Override
	protected void initView() {
		DBoard board = getIntent().getParcelableExtra("boardItem");
		if (board != null) {
			mBoardId = board.boardId;
		}

		mTitleView = (EditText) findViewById(R.id.post_title);
		mTitleView.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Only the color signals readiness; the real check is in onClickMore.
				mTitle = s.toString();
				if (TextUtils.isEmpty(mTitle)) {
					mPageTitle.setMoreTextColor(getResources().getColor(R.color.gray_text));
				} else {
					mPageTitle.setMoreTextColor(getResources().getColor(R.color.blue_text));
				}
			}
		});
		mContentView = (EditText) findViewById(R.id.post_content);
		mImagePanel = findViewById(R.id.post_image_panel);
		mOpenImagePanel = (ImageView) findViewById(R.id.btn_open_post_add_image);
		mOpenImagePanel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The panel toggles only while no picture is chosen; after a pick, taps do
				// nothing.
				if (postBitmap == null) {
					if (mImagePanel.getVisibility() == View.GONE) {
						mImagePanel.setVisibility(View.VISIBLE);
					} else {
						mImagePanel.setVisibility(View.GONE);
					}
				}
			}
		});
		mPostImage = (ImageView) findViewById(R.id.post_image);
		mPostImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both image views open the album with request code 0, handled in
				// onActivityResult.
				startActivityForResult(new Intent(getApplicationContext(), ActivityAlbum.class), 0);
			}
		});
		mBtnAddImage = (ImageView) findViewById(R.id.btn_add_image);
		mBtnAddImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(getApplicationContext(), ActivityAlbum.class), 0);
			}
		});
		// Not cancelable: it closes only on success, upload failure or a createPost failure.
		mLoading = new DialogLoading();
		mLoading.setContent("发送中……");
		mLoading.setCancelable(false);
	}

	@Override
	protected void init() {
		mTitleView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The hint is hidden while the field has focus and restored when it loses it.
				if (hasFocus) {
					mTitleView.setHint("");
				} else {
					mTitleView.setHint("标题(必填)");
				}
			}
		});

		mContentView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					mContentView.setHint("");
				} else {
					mContentView.setHint("正文");
				}
			}
		});

		InputMethodManager inputMethodManager = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
	    // Asks for the soft keyboard on the title field.
	    inputMethodManager.showSoftInput(mTitleView, 0);
	}

	@Override
	protected void onClickMore() {
		// Returns without any message when the board or title is missing.
		if (mBoardId < 0 || TextUtils.isEmpty(mTitle)) {
			return;
		}
		mContent = mContentView.getText().toString();
		mLoading.show(getSupportFragmentManager(), "dialog");
		mLoading.onCancel(new DialogInterface() {

			@Override
			public void dismiss() {

			}

			@Override
			public void cancel() {

			}
		});
		if (postBitmap != null) {
			// The final local lets the thread upload the bitmap current at click time even if
			// postBitmap is replaced.
			final Bitmap uploadBitmap = postBitmap;
			mUploading = true;
			new Thread() {
				@Override
				public void run() {
					String postImageUrl = ImageThread.uploadCommunityImage(uploadBitmap);
					// Cleared before the result is checked, so onDestroy may recycle the bitmap
					// from here on.
					mUploading = false;
					if (TextUtils.isEmpty(postImageUrl)) {
						// Toast and dialog calls must run on the main thread, so they are posted
						// to the main looper.
						Handler mHandler = new Handler(getMainLooper());
						mHandler.post(new Runnable() {
							@Override
							public void run() {
								Toast.makeText(getApplicationContext(), "发表帖子失败，请重试", Toast.LENGTH_SHORT).show();
								mLoading.dismiss();
							}
						});
					} else {
						app.getCommunityManager().createPost(mBoardId, mTitle, mContent, postImageUrl)
								.register(communityCallback);
					}

				}
			}.start();
		} else {
			app.getCommunityManager().createPost(mBoardId, mTitle, mContent, null).register(communityCallback);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
		// Only RESULT_OK is checked, not the request code; decoding runs off the main thread.
		if (resultCode == Activity.RESULT_OK) {

			new Thread() {
				@Override
				public void run() {
					String imagePath = data.getStringExtra("imagePath");
					// Width and height default to 0 when the extras are absent.
					int imageWidth = data.getIntExtra("imageWidth", 0);
					int imageHeight = data.getIntExtra("imageHeight", 0);

					// A null decode overwrites postBitmap with null and leaves the preview
					// unchanged.
					postBitmap = ImageFetcher.fetcherLocalImage(imagePath, imageWidth, imageHeight);

					if (postBitmap != null) {
						Handler mHandler = new Handler(getMainLooper());
						mHandler.post(new Runnable() {

							@Override
							public void run() {
								mPostImage.setImageBitmap(postBitmap);
								mPostImage.setVisibility(View.VISIBLE);
								mBtnAddImage.setVisibility(View.GONE);
							}
						});
					}
				}

			}.start();

		}
	}

	@Override
	protected void onDestroy() {
		// Frees the picked bitmap's pixels when the screen goes away, unless an upload still reads them.
		if (postBitmap != null && !postBitmap.isRecycled() && !mUploading) {
			postBitmap.recycle();
			postBitmap = null;
		}
		super.onDestroy();
	}

	private CommunityCallback.Stub communityCallback = new CommunityCallback.Stub() {

		@Override
		public void onFail(String failMsg) {
			Toast.makeText(getApplicationContext(), failMsg, Toast.LENGTH_SHORT).show();
			mLoading.dismiss();
		}

		@Override
		public void onCreatePost(int postId) {
			CommunityManager.ResultValue resultValue = (CommunityManager.ResultValue) app.getCommunityManager().getBoardTreeHolder().get();
			// Each leaf matching the board id is incremented, keeping the cached board counts
			// current.
			for (DBoard dBoard : resultValue.leaves) {
				if (dBoard.boardId == mBoardId) {
					dBoard.postTotalCount++;
				}
			}
			Toast.makeText(getApplicationContext(), "发表帖子成功", Toast.LENGTH_SHORT).show();
			// 406 tells the caller that a post was created.
			setResult(406);
			finish();
			mLoading.dismiss();
			
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("communitySendPost", "发帖成功");
			MobclickAgent.onEvent(getApplicationContext(), "Community", map);
		}
	};

}
