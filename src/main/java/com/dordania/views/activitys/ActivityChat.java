/*
 * Runs a one-to-one chat screen. It resolves the peer user from the "userData" intent extra or by
 * fetching it by "userId", then pages older messages into ChatMsgListAdapter as the user scrolls
 * to the top. Outgoing text, voice, card and image messages are added to the adapter at once and
 * later reconciled when a "local_broadcast_sendP2PMsg" broadcast reports the send result. Pushed
 * messages from the same peer are appended. The flags isLoading and mHasMore pace paging between
 * doLoadMore and mP2PChatCallback, and every callback and receiver registered in onCreate or init
 * is removed in onDestroy.
 */
package com.dordania.views.activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Toast;

import com.dordania.R;
import com.dordania.callbacks.P2PChatCallback;
import com.dordania.callbacks.PushCallback;
import com.dordania.callbacks.UserCallback;
import com.dordania.database.models.MP2PChatMsg;
import com.dordania.database.operates.DBOperateManager;
import com.dordania.database.operates.UpdateNewMsgCounter;
import com.dordania.managers.FileSystemManager;
import com.dordania.models.DChatMsg;
import com.dordania.models.DItem;
import com.dordania.models.DMenuInfo;
import com.dordania.models.DUser;
import com.dordania.utils.ImageFetcher;
import com.dordania.utils.UtilsFile;
import com.dordania.utils.UtilsTime;
import com.dordania.utils.WZLog;
import com.dordania.views.adapters.ChatMsgListAdapter;
import com.dordania.views.dialogs.DialogChatMsgMenu;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One instance serves as the listener for the input buttons, hold-to-record on the voice button,
 * the text field, and taps and long presses on list items.
 */
public class ActivityChat extends ActivityIMBase implements View.OnClickListener, View.OnLongClickListener,
		View.OnTouchListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

	/**
	 * 当前聊天的用户
	 */
	private DUser mUserData;
	/**
	 * 当前聊天的用户，如果没有数据，就传入该id获取
	 */
	private long mUserId;
	/**
	 * Holds messages with the oldest at position 0. It is set to null in onDestroy, and the
	 * image-decoding runnable checks for that before it sends.
	 */
	private ChatMsgListAdapter mAdapter;

	/**
	 * 用户当前输入的模式,true表示正在输入,false表示停止输入
	 */
	private boolean mInput = false;

	/**
	 * The three callbacks registered here stay active for the activity's lifetime and are
	 * unregistered in onDestroy.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app.getP2PChatManager().registerChatCallback(mP2PChatCallback);
		app.getUserManager().registerUserCallback(mUserCallback);
		app.getPushManager().registerPushCallback(mPushCallback);
	};

	@Override
	protected void initTitle() {
		mPageTitle.setMoreItem(R.drawable.wz_chat_icon_p2p);
	}

	@Override
	protected void initView() {
		super.initView();
		mAdapter = new ChatMsgListAdapter(getApplicationContext());
		mListView.setAdapter(mAdapter);
	}

	@Override
	protected void init() {
		// If there is neither a "userData" extra nor a positive "userId", nothing is loaded and
		// initData never runs, so the input buttons get no listeners.
		mUserData = getIntent().getParcelableExtra("userData");
		mUserId = getIntent().getLongExtra("userId", -1);
		// Registers the account's own user with the adapter, so the adapter can resolve the sender
		// of outgoing messages alongside the peer's.
		mAdapter.addRefUser(app.getAccountManager().mUser);
		if (mUserData != null) {
			initData();
			// doLoadMore dereferences mUserData, so it is only called once the peer is known:
			// here, or in getUserListSucc.
			doLoadMore();
			mAdapter.addRefUser(mUserData);
		} else if (mUserId > 0) {
			// On this path, initData and the first page load are deferred until mUserCallback
			// receives the fetched user.
			app.getUserManager().fetcherUser(Long.valueOf(mUserId)).register(mUserCallback);
		}
		// Listens for send results and picked pictures. The receiver stays registered until
		// onDestroy.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("local_broadcast_sendP2PMsg");
		intentFilter.addAction("local_broadcast_selectPic");
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager
				.getInstance(getApplicationContext());
		localBroadcastManager
				.registerReceiver(mReceiver, intentFilter);
		mClarkLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right,
					int bottom, int oldLeft, int oldTop, int oldRight,
					int oldBottom) {
				// A change in layout height, such as the soft keyboard opening, keeps the newest
				// message in view.
				if (bottom != oldBottom) {
					toListBottom();
				}
				measureView();
			}
		});
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// When a scroll settles with the first row at position 0, the next older page is
				// requested. mFirstVisibleItem is kept current by onScroll.
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					if (mFirstVisibleItem == 0) {
						doLoadMore();
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				mFirstVisibleItem = firstVisibleItem;
			}
		});
		// Sends message 2 to the inherited handler once, 50 ms after init, from the timer's
		// thread. The cancel call ends that timer after its single run.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				handler.sendEmptyMessage(2);
				timer.cancel();
			}
		}, 50);
	}	
	/**
	 * 获取第一个可见的item
	 */
	int mFirstVisibleItem = -1;
	/**
	 * 是否正在加载的标示
	 */
	boolean isLoading = false;
	/**
	 * 是否有更多的标示
	 */
	boolean mHasMore = true;
	/**
	 * Uses the msgSeq of item 0 (the oldest loaded message) as the cursor, for example 120. An
	 * empty list sends 0, which getP2PMessageSucc treats as the first page. isLoading stays true
	 * until either the success or the failure callback clears it, so repeated scroll stops do not
	 * stack requests.
	 */
	private void doLoadMore() {
		if(!isLoading){
			if(mHasMore){
				if(mAdapter.getCount() > 0){
					app.getP2PChatManager().fetcherP2PMessageList(mUserData.userId, mAdapter.getItem(0).msgSeq);
				}else{
					app.getP2PChatManager().fetcherP2PMessageList(mUserData.userId, 0);
				}
				isLoading = true;
			}
		}
	}

	/**
	 * Sets the title and wires all input and list listeners. It only runs after mUserData is set.
	 */
	private void initData() {
		mPageTitle.setTitleName(mUserData.userName);
		mBtnVoice.setOnClickListener(this);
		mBtnEmo.setOnClickListener(this);
		mBtnAdd.setOnClickListener(this);
		mBtnSend.setOnClickListener(this);
		mInputVoice.setOnLongClickListener(this);
		mInputVoice.setOnTouchListener(this);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		mChatOperatePanel.setOperateClick(this);
		mInputEt.setOnTouchListener(this);
		mInputEt.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			// The text is trimmed first, so whitespace-only input counts as empty and shows the
			// add button instead of send.
			public void afterTextChanged(Editable s) {
				String content = s.toString().trim();
				if (!content.isEmpty()) {
					mBtnSend.setVisibility(View.VISIBLE);
					mBtnAdd.setVisibility(View.INVISIBLE);
				} else {
					mBtnSend.setVisibility(View.GONE);
					mBtnAdd.setVisibility(View.VISIBLE);
				}

			}
		});
	}
	
	// P2P聊天回调
	P2PChatCallback mP2PChatCallback = new P2PChatCallback.Stub() {
		/**
		 * 获得消息的成功回调
		 */
		@Override
		public void getP2PMessageSucc(long msgSeq,
				List<DChatMsg> chatMsgList, boolean hasMore) {
			// Each page is inserted at index 0. For the first page (msgSeq 0) the list jumps to
			// the bottom. Otherwise it selects chatMsgList.size(): after 20 older messages are
			// prepended, the message that was on top is now at 20 and stays in place.
			mHasMore = hasMore;
			mAdapter.addAllMsg(0, chatMsgList);
			if (msgSeq == 0) {
				toListBottom();
			} else {
				mListView.setSelection(chatMsgList.size());
			}
			// Clearing the flag lets the next scroll to the top fetch again. The failure path
			// clears it too but leaves mHasMore unchanged.
			isLoading = false;
		}

		@Override
		public void getP2PMessageFail(long msgSeq, String failMsg) {
			isLoading = false;
		}
	};

	UserCallback mUserCallback = new UserCallback.Stub() {
		@Override
		public void onFail(String failMsg) {

		}

		@Override
		public void getUserListSucc(int requestId, List<DUser> result) {
			super.getUserListSucc(requestId, result);
			// Takes the first user in the result as the peer, then does the same setup as the
			// extra path in init.
			mUserData = result.get(0);
			initData();
			doLoadMore();
		}

		@Override
		public void getUserListFail(int requestId, String failMsg) {
			super.getUserListFail(requestId, failMsg);
		}

	};

	@Override
	protected void onClickMore() {
		// The more button does nothing until the peer user is known.
		if(mUserData == null){
			return;
		}
		// 更多
		Intent intent = new Intent(getApplicationContext(),
				ActivityProfile.class);
		intent.putExtra("userId", mUserData.userId);
		intent.putExtra("userData", mUserData);
		startActivity(intent);
	}

	protected void onDestroy() {
		if(mUserData != null){
			// Queues a database operation built with the peer id and two zeros, so the peer's
			// new-message counter is updated when the screen closes.
			UpdateNewMsgCounter update = new UpdateNewMsgCounter(mUserData.userId, 0, 0);
			DBOperateManager.getInstance().addOperator(update);
		}
		app.getP2PChatManager().unregisterChatCallback(mP2PChatCallback);
		app.getUserManager().unregisterUserCallback(mUserCallback);
		app.getPushManager().unregisterPushCallback(mPushCallback);
		
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager
				.getInstance(getApplicationContext());
		// The adapter is nulled only after the receiver and callbacks are removed, which stops
		// later deliveries from reaching the cleared field.
		localBroadcastManager.unregisterReceiver(mReceiver);
		stopPlay();
		stopRecorder();
		dialogSendUserCard = null;
		userCard = null;
		mAdapter = null;
		super.onDestroy();
	}

	// 点击语音
	private void onClickVoice() {
		// inputMode 0 is text entry and 1 is hold-to-record. Each tap toggles between them, and
		// switching to voice also hides the keyboard and the operate panel.
		if (inputMode == 0) {
			inputMode = 1;
			mBtnVoice.setImageResource(R.drawable.wz_bar_btn_text_selector);
			mInputEt.setVisibility(View.GONE);
			mInputVoice.setVisibility(View.VISIBLE);
			// 隐藏键盘
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mInputEt.getWindowToken(), 0);
			mChatOperatePanel.setVisibility(View.GONE);
		} else {
			inputMode = 0;
			mBtnVoice.setImageResource(R.drawable.wz_bar_btn_voice_selector);
			mInputEt.setVisibility(View.VISIBLE);
			mInputVoice.setVisibility(View.GONE);
		}
	}

	// 点击发送
	private void onClickSend() {
		// The emptiness check uses the trimmed text, but the message sent keeps the field's full
		// untrimmed content.
		String content = mInputEt.getText().toString().trim();
		if (!content.isEmpty()) {
			// The returned message is shown at once. Its final state arrives later through the
			// "local_broadcast_sendP2PMsg" receiver.
			DChatMsg msg = app.getIMManager().sendP2PMessage(mUserData.userId,
					mInputEt.getText().toString());
			mAdapter.addMsg(msg);
			mAdapter.notifyDataSetChanged();
			mInputEt.setText("");
			toListBottom();
		} else {
			Toast.makeText(this, "无可发送的内容", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 重新发送消息
	 */
	private void resendMsg(DChatMsg chatMsg) {
		// Setting msgState to -1 takes the message out of state 1. The resend and delete menu
		// entries then no longer appear for it unless a failure is reported again.
		chatMsg.msgState = -1;
		chatMsg.msgTime = UtilsTime.getCurrentTimeInSecond();
		mAdapter.resendMsg(chatMsg);
		toListBottom();
		// 发送
		app.getIMManager().resendP2PMessage(chatMsg);
	}

	// 点击心情
	private void onClickEmo() {
		Toast.makeText(this, "发个表情吧，现在还没有", Toast.LENGTH_SHORT).show();
	}

	public void onClick(View v) {
		if (v == mBtnVoice) {
			onClickVoice();
		} else if (v == mBtnEmo) {
			onClickEmo();
		} else if (v == mBtnAdd) {
			onClickAdd();
		} else if (v == mBtnSend) {
			onClickSend();
		}
	}

	// 点击加号
	private void onClickAdd() {
		// Toggles the operate panel. Showing it hides the keyboard and forces text mode, mirroring
		// the text branch of onClickVoice.
		if (mChatOperatePanel.getVisibility() == View.VISIBLE) {
			mChatOperatePanel.setVisibility(View.GONE);
		} else {
			// 隐藏键盘
			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mInputEt.getWindowToken(), 0);
			mChatOperatePanel.setVisibility(View.VISIBLE);
			inputMode = 0;
			mBtnVoice.setImageResource(R.drawable.wz_bar_btn_voice_selector);
			mInputEt.setVisibility(View.VISIBLE);
			mInputVoice.setVisibility(View.GONE);
		}
	}

	/**
	 * 滚动到底部
	 */
	private void toListBottom() {
		// Selecting index getCount(), one past the last row, scrolls to the end of the list.
		mListView.setSelection(mAdapter.getCount());
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		DChatMsg chatMsg = mAdapter.getItem(position);
		// msgType 1 plays voice, 2 opens the card's profile, 3 opens the picture, and 7 opens the
		// linked item in a web page. Other types ignore taps.
		if (chatMsg.msgType == 1) {
			ChatMsgListAdapter.ViewHolder viewHolder = (ChatMsgListAdapter.ViewHolder) view.getTag();
			// The sender decides which holder icon animates and which flag startPlay receives.
			if (chatMsg.fromUserId == app.getUserId_2()) {// 播放自己的音频
				ImageView iv = viewHolder.selfAudioIcon; // ImageView
															// 动画背景图
				startPlay(chatMsg.voicePath, iv, true);
			} else {
				ImageView iv = viewHolder.otherAudioIcon;
				startPlay(chatMsg.voicePath, iv, false);
			}
		} else if (chatMsg.msgType == 2) {
			Intent intent = new Intent(this, ActivityProfile.class);
			intent.putExtra("userId", chatMsg.msgCardId);
			intent.putExtra("userData", chatMsg.msgCard);
			startActivity(intent);
		} else if (chatMsg.msgType == 3) {
			Intent intent = new Intent(this, ActivityPicDetail.class);
			intent.putExtra("imageUrl", chatMsg.msgImageUrl);
			startActivity(intent);
		} else if (chatMsg.msgType == 7) {
			// 跳转到关联秒赞
			DItem dItem = mAdapter.getRefItem(position);
			if (dItem != null) {
				Intent intent = new Intent(getApplicationContext(), ActivityWebPageView.class);
				intent.putExtra("needAuth", true);
				intent.putExtra("dItem", dItem);
				startActivity(intent);
			}
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Negative positions show no menu and leave the long press unconsumed.
		if (position < 0) {
			return false;
		}
		final DUser user = mAdapter.getItemUser(position);
		final DChatMsg chatMsg = mAdapter.getItem(position);

		if (mDialogMenu == null) {
			mDialogMenu = new DialogChatMsgMenu();
		}
		mDialogMenu.setMenuListener(new DialogChatMsgMenu.IMenuClick() {
			@Override
			public void click(int menuCode) {
				// Menu code 1 resends, 6 copies the text and 7 deletes. Any code, including
				// unknown ones, dismisses the dialog.
				switch (menuCode) {
				case 1:
					Toast.makeText(app.getApplicationContext(), "重新发送", Toast.LENGTH_SHORT)
							.show();
					resendMsg(chatMsg);
					break;
				case 6:
					Toast.makeText(app.getApplicationContext(), "复制成功", Toast.LENGTH_SHORT)
							.show();
					ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
					clip.setText(chatMsg.content);
					break;
				case 7:
					deleteFailMsg(chatMsg);
					break;
				default:
					break;
				}
				mDialogMenu.dismiss();
			};
		});
		List<DMenuInfo> infoList = new ArrayList<DMenuInfo>();
		// For example, a failed text message (state 1, type 0) gets resend, copy and delete in
		// that order. A sent image gets no entries, so no dialog appears and the method returns
		// false.
		if (chatMsg.msgState == 1) {// 重发
			DMenuInfo infoResend = new DMenuInfo();
			infoResend.menuName = "重新发送";
			infoResend.menuCode = 1;
			infoList.add(infoResend);
		}
		if (chatMsg.msgType == 0) {// 文本才有复制
			DMenuInfo infoCopy = new DMenuInfo();
			infoCopy.menuName = "复制";
			infoCopy.menuCode = 6;
			infoList.add(infoCopy);
		}
		if (chatMsg.msgState == 1) {// 删除
			DMenuInfo infoDelete = new DMenuInfo();
			infoDelete.menuName = "删除";
			infoDelete.menuCode = 7;
			infoList.add(infoDelete);
		}
		
		if (!infoList.isEmpty()) {
			mDialogMenu.setTitle(user.userName);
			mDialogMenu.setMenuDatas(infoList, getApplicationContext());
			mDialogMenu.show(getSupportFragmentManager(), "dialog");
		}
		return !infoList.isEmpty();
	}
	private void deleteFailMsg(DChatMsg fakeMsg) {
		// Only messages with a nonzero fakeId are deleted, from the chat manager and from the
		// adapter. Others are left untouched.
		if (fakeMsg.fakeId != 0) {
			app.getP2PChatManager().deleteFakeMsg(fakeMsg.fakeId);
			mAdapter.removeMsg(fakeMsg);
		}
	}

	@Override
	public boolean onLongClick(View view) {
		boolean result = false;
		// A long press on the voice button starts recording. mInput records that it started, so
		// the next ACTION_UP knows to finish it.
		if (view == mInputVoice) {
			WZLog.d(TAG, "录音begin");
			mInput = true;
			mAudioRecorderView.setVisibility(View.VISIBLE);
			startRecorder();
			result = true;
		}
		return result;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Touching the text field hides the operate panel. The method always returns false, so the
		// views still handle the event normally.
		if (v == mInputEt) {
			mChatOperatePanel.setVisibility(View.GONE);
		} else {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				break;
			case MotionEvent.ACTION_UP:
				if (v == mInputVoice) {
					// A release without a preceding long press does nothing here.
					if (mInput) {
						WZLog.d(TAG, "录音end");
						mInput = false;
						stopRecorder();
						mAudioRecorderView.setVisibility(View.GONE);
						if (isCancel) {
							FileSystemManager.abandonAudioMsg();
						} else {
							// A recording under 1 in mAudioTimer is discarded with a toast. A
							// longer one is sent, unless it was cancelled by the move gesture
							// above.
							if (mAudioTimer < 1) {
								Toast.makeText(getApplicationContext(), "时间过短取消发送", Toast.LENGTH_SHORT).show();
								FileSystemManager.abandonAudioMsg();
							} else {
								sendAudioMsg();
							}
						}

					}
				}    
				break;
			case MotionEvent.ACTION_MOVE:
				// Compares the absolute touch offsets against a box built from listViewHeight,
				// viewX, viewY, viewWidth and viewHeight. For example, with listViewHeight 1000,
				// viewY 300 and viewHeight 200, the vertical band is 500 to 700 exclusive. Inside
				// the box marks the recording as cancelled; outside clears that.
				offX = Math.abs(event.getX());
				offY = Math.abs(event.getY());
				float lastBottom = listViewHeight - viewY - viewHeight;
				float lastTop = listViewHeight - viewY;
				float lastLeft = viewX;
				float lastRight = viewX + viewWidth;
				if (offY < lastTop && offY > lastBottom && offX < lastRight
						&& offX > lastLeft) {
					setAudioRecorder(true);
				} else {
					setAudioRecorder(false);
				}
				break;
			default:
				break;
			}
		}
		return false;
	}

	private void setAudioRecorder(boolean cancel) {
		// The icon and isCancel change only on a transition, so repeated move events with the same
		// result do no work.
		if (cancel != isCancel) {
			if (cancel) {
				mAudioIcon.setImageResource(R.drawable.mic_cancel);
				isCancel = cancel;
			} else {
				mAudioIcon.setImageResource(R.drawable.mic_1);
				isCancel = cancel;
			}
		}
	}
	private void sendAudioMsg() {
		// Reads the whole temporary audio file into memory. Any open or read failure leaves
		// content null, which shows the retry toast instead of sending.
		File file = FileSystemManager.getTempAudioFile();
		InputStream inputStream;
		byte[] content = null;
		try {
			inputStream = new FileInputStream(file);
			content = UtilsFile.toByteArray(inputStream);
			inputStream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (content != null) {
			WZLog.d(TAG, "发送 音频");
			DChatMsg msg = app.getIMManager().sendP2PMessage(mUserData.userId,
					content, mAudioTimer);
			mAdapter.addMsg(msg);
			mAdapter.notifyDataSetChanged();
			toListBottom();
		} else {
			Toast.makeText(app.getApplicationContext(), "录音失败再来一次吧",
					Toast.LENGTH_SHORT).show();
		}

	}

	@Override
	protected void sendMsgUserCard(DUser userCard) {
		WZLog.d(TAG, "发送 名片");
		// The card object is attached locally for display. On a successful send, the receiver
		// reattaches the inherited userCard when the ids match.
		DChatMsg msg = app.getIMManager().sendP2PMessage(mUserData.userId,
				userCard.userId);
		msg.msgCard = userCard;
		mAdapter.addMsg(msg);
		toListBottom();
	}

	@Override
	protected void sendMsgImage(Bitmap bitmap, String imageLocalPath) {
		DChatMsg msg = app.getIMManager().sendP2PMessage(mUserData.userId, bitmap,
				imageLocalPath);
		mAdapter.addMsg(msg);
		mAdapter.notifyDataSetChanged();
		toListBottom();
	}
	
	/**
	 * Reconciles send results with the placeholders in the adapter, and turns picked pictures into
	 * image messages.
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, final Intent intent) {
			String action = intent.getAction();
			if ("local_broadcast_sendP2PMsg".equals(action)) {
				MP2PChatMsg mp2PChatMsg = (MP2PChatMsg) intent
						.getSerializableExtra("p2pChatMsg");
				// A missing "p2pChatMsg" extra means the send failed. "msgFakeId" (default 0)
				// identifies the placeholder to mark as failed.
				if (mp2PChatMsg == null) {
					int fakeId = intent.getIntExtra("msgFakeId", 0);
					String failMsg = intent.getStringExtra("failMsg");
					Toast.makeText(app.getApplicationContext(),
							"消息发送失败:" + failMsg, Toast.LENGTH_SHORT).show();
					mAdapter.sendFailMsg(fakeId);
				} else {
					Toast.makeText(app.getApplicationContext(), "消息发送成功",
							Toast.LENGTH_SHORT).show();
					DChatMsg chatMsg = mp2PChatMsg.toDChatMsg();
					// The converted message gets the card object back only when it is a card
					// message whose msgCardId equals the inherited userCard's id.
					if (chatMsg.msgType == 2
							&& userCard != null
							&& chatMsg.msgCardId == userCard.userId) {
						chatMsg.msgCard = userCard;
					}
					// Replaces the local placeholder with the confirmed message, then scrolls to
					// the end.
					mAdapter.updateMsg(chatMsg);
					mListView.setSelection(mAdapter.getCount());
				}
			} else if (action.equals("local_broadcast_selectPic")) {
				// The bitmap is decoded off the main thread and the send is posted back to the
				// main looper. A null bitmap drops the picture silently, and a null mAdapter means
				// the activity was destroyed meanwhile.
				new Thread() {
					@Override
					public void run() {
						final String imagePath = intent
								.getStringExtra("imagePath");
						int imageWidth = intent
								.getIntExtra("imageWidth", 0);
						int imageHeight = intent
								.getIntExtra("imageHeight", 0);
						final Bitmap bitmap = ImageFetcher.fetcherLocalImage(
								imagePath, imageWidth, imageHeight);
						if (bitmap != null) {
							Handler uiHandler = new Handler(getMainLooper());
							uiHandler.post(new Runnable() {
								@Override
								public void run() {
									if (mAdapter != null) {
										sendMsgImage(bitmap, imagePath);
									}
								}
							});
						}
					}
				}.start();
			}
		}

	};

	/**
	 * 推送
	 */
	PushCallback mPushCallback = new PushCallback.Stub() {
		@Override
		public void pushP2PMsg(MP2PChatMsg p2PChatMsg, int newMsgCount) {
			// 判断当前界面显示的
			if(mUserData != null && p2PChatMsg.fromUserId == mUserData.userId){
				DChatMsg chatMsg = p2PChatMsg.toDChatMsg();
				mAdapter.addMsg(chatMsg);
				mAdapter.notifyDataSetChanged();
				toListBottom();
			}
		}
	};
}
