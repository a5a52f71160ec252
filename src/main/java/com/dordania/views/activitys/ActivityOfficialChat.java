/*
 * Chat screen for one official account, passed in as the "officialData" extra. It pages older
 * messages from the official manager in batches and sends text, voice, card and image messages
 * through the IM manager. Results arriving by callback, push and local broadcast are all merged
 * into one shared adapter. init relies on mAdapter, which initView creates. The callbacks
 * registered in onCreate are removed in onDestroy. The isLoading and mHasMore flags keep at most
 * one history request in flight and stop paging once the server reports no more.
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
import com.dordania.callbacks.OfficialCallback;
import com.dordania.callbacks.PushCallback;
import com.dordania.database.models.MOfficialMsg;
import com.dordania.database.operates.DBOperateManager;
import com.dordania.database.operates.UpdateNewMsgCounter;
import com.dordania.managers.FileSystemManager;
import com.dordania.models.DChatMsg;
import com.dordania.models.DItem;
import com.dordania.models.DMenuInfo;
import com.dordania.models.DOfficial;
import com.dordania.models.DUser;
import com.dordania.utils.ImageFetcher;
import com.dordania.utils.UtilsFile;
import com.dordania.utils.UtilsTime;
import com.dordania.utils.WZLog;
import com.dordania.views.adapters.OfficialMsgListAdapter;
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
 * 服务号聊天界面
 */
public class ActivityOfficialChat extends ActivityIMBase implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener, AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
		
	/**
	 * Shared by every callback and broadcast handler. It is set to null in onDestroy, and the
	 * posted image runnable checks for that before sending.
	 */
	private OfficialMsgListAdapter mAdapter;
	private DOfficial mOfficial;
	/**
	 * True only between a long press on the voice button starting the recorder and the ACTION_UP
	 * that stops it, so a release without a prior long press never stops or sends a recording.
	 */
	private boolean mInput = false;
	
	/**
	 * First visible row as last reported by onScroll, or -1 before any scroll. When scrolling goes
	 * idle with this at 0, older history is requested.
	 */
	int mFirstVisibleItem = -1;
	/**
	 * Set when a history request is issued and cleared by either the success or the failure
	 * callback.
	 */
	boolean isLoading = false;
	/**
	 * Taken from the hasMore value of the last successful page. Once it is false, doLoadMore does
	 * nothing.
	 */
	boolean mHasMore = true;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registered here and unregistered in onDestroy, so results stop reaching this screen
		// after it is destroyed.
		app.getOfficialManager().registerChatCallback(officialCallback);
		app.getPushManager().registerPushCallback(mPushCallback);
	}
	
	@Override
	protected void initTitle() {
		mPageTitle.setMoreItem(R.drawable.wz_chat_icon_p2p);
	}
	
	@Override
	protected void initView() {
		super.initView();
		mAdapter = new OfficialMsgListAdapter(getApplicationContext());
		mListView.setAdapter(mAdapter);
	}
	
	@Override
	protected void init() {
		// If the extra is missing, mOfficial stays null: no listeners are wired, no history is
		// loaded and no result is set. The receiver and the timer below are still started.
		mOfficial = getIntent().getParcelableExtra("officialData");
		mAdapter.setUser(app.getAccountManager().mUser);
		if(mOfficial != null) {
			initData();
			// The adapter is still empty here, so this first request passes seq 0 and fetches the
			// newest batch.
			doLoadMore();
			mAdapter.setOfficial(mOfficial);
			Intent intent = new Intent();
			intent.putExtra("conversationId", mOfficial.officialId);
			intent.putExtra("msgMode", 3);
			// Hands the caller result code 0 with this conversation's id and mode 3.
			setResult(0, intent);
		}
		
		IntentFilter filter = new IntentFilter();
		filter.addAction("local_broadcast_sendOfficialMsg");
		filter.addAction("local_broadcast_selectPic");
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mReceiver, filter);
		
		mClarkLayout.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			
			@Override
			public void onLayoutChange(View v, int left, int top, int right,
					int bottom, int oldLeft, int oldTop, int oldRight,
					int oldBottom) {
				// The bottom edge changes, for example when the soft keyboard opens, and the list
				// then snaps to its last row so the newest message stays visible.
				if (bottom != oldBottom)
					toListBottom();
				// 更新信息
				measureView();
			}
		});

		
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					WZLog.d(TAG, "SCROLL_STATE_FLING");
				} else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					WZLog.d(TAG, "SCROLL_STATE_IDLE");
					// Loading is triggered only when a scroll comes to rest with row 0 on screen.
					// doLoadMore itself ignores the call while a request is pending or when
					// nothing is left.
					if(mFirstVisibleItem == 0) {
						WZLog.d(TAG, "到顶了");
						doLoadMore();
					}
				} else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
					WZLog.d(TAG, "SCROLL_STATE_TOUCH_SCROLL");
				}
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				mFirstVisibleItem = firstVisibleItem;
			}
		});
		
		// One-shot timer: after 50 ms it posts message 2 to the handler and then cancels itself so
		// its thread ends.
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
	 * Uses the msgSeq of row 0, the oldest message shown, as the paging cursor, or 0 when the list
	 * is empty. isLoading blocks repeat calls until a callback clears it. The method needs
	 * mOfficial to be non-null.
	 */
	private void doLoadMore() {
		if(!isLoading && mHasMore) {
			if(mAdapter.getCount() > 0) {
				app.getOfficialManager().getOfficialMessageList(mOfficial.officialId, mAdapter.getItem(0).msgSeq);
			} else {
				app.getOfficialManager().getOfficialMessageList(mOfficial.officialId, 0);
			}
			isLoading = true;
		}
	}
	
	/**
	 * Called from init only when mOfficial is non-null, so without account data the buttons and
	 * list have no listeners.
	 */
	private void initData() {	
		mPageTitle.setTitleName(mOfficial.officialName);
		mBtnVoice.setOnClickListener(this);
		mBtnEmo.setOnClickListener(this);
		mBtnAdd.setOnClickListener(this);
		mBtnSend.setOnClickListener(this);
		mInputVoice.setOnLongClickListener(this);
		mInputVoice.setOnTouchListener(this);
		mListView.setOnItemClickListener(this);
		mListView.setOnItemLongClickListener(this);
		mInputEt.setOnClickListener(this);
		mInputEt.setOnTouchListener(this);
		mInputEt.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Trimmed, so whitespace-only input such as "  " counts as empty: send is hidden
				// and add is shown again.
				String content = s.toString().trim(); 
				if(!content.isEmpty()) {
					mBtnSend.setVisibility(View.VISIBLE);
					mBtnAdd.setVisibility(View.INVISIBLE);
				} else {
					mBtnSend.setVisibility(View.GONE);
					mBtnAdd.setVisibility(View.VISIBLE);
				}
			}
		});
		mChatOperatePanel.setOperateClick(this);
	}
	
	@Override
	protected void onClickMore() {
		if(mOfficial != null) {
			Intent intent = new Intent(getApplicationContext(), ActivityOfficialProfile.class);
			intent.putExtra("officialData", mOfficial);
			startActivity(intent);
		}
	}
	
	@Override
	protected void onClickBack() {
		super.onClickBack();
	}
	
	
	@Override
	protected void onDestroy() {
		if(mOfficial != null) {
			// Queues a database operation with count 0 and mode 3, the same mode placed in the
			// result intent, for this conversation.
			UpdateNewMsgCounter update = new UpdateNewMsgCounter(mOfficial.officialId, 0, 3);
			DBOperateManager.getInstance().addOperator(update);
		}
		app.getOfficialManager().unregisterChatCallback(officialCallback);
		app.getPushManager().unregisterPushCallback(mPushCallback);
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mReceiver);
		stopPlay();
		stopRecorder();
		dialogSendUserCard = null;
		userCard = null;
		// Cleared so the background image thread sees null and skips sending after the screen is
		// gone.
		mAdapter = null;
		super.onDestroy();
	}
	
	/**
	 * 广播消息
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A null message means the send failed. The fake id then marks the entry that was
			// added to the list at send time as failed.
			if("local_broadcast_sendOfficialMsg".equals(action)) {
				MOfficialMsg msg = (MOfficialMsg)intent.getSerializableExtra("officialMsg");
				if (msg == null) {
					int fakeId = intent.getIntExtra("msgFakeId", 0);
					String failMsg = intent.getStringExtra("failMsg");
					Toast.makeText(app.getApplicationContext(), "消息发送失败:" + failMsg, Toast.LENGTH_SHORT).show();
					mAdapter.sendFailMsg(fakeId);
				} else {
					Toast.makeText(app.getApplicationContext(), "消息发送成功", Toast.LENGTH_SHORT).show();
					DChatMsg chatMsg = msg.toDChatMsg();
					// For card messages (type 2), reattaches the DUser kept in userCard when its
					// userId equals msgCardId.
					if(chatMsg.msgType == 2 && userCard != null &&
							chatMsg.msgCardId == userCard.userId) {
						chatMsg.msgCard = userCard;
					}
					mAdapter.updateMsg(chatMsg);
					mListView.setSelection(mAdapter.getCount());
					// Any reply messages in the same broadcast are appended after the sent one,
					// then the list scrolls to the bottom again.
					if(intent.hasExtra("responseMsgList")) {
						ArrayList<DChatMsg> responseMsgList = intent.getParcelableArrayListExtra("responseMsgList");
						if(responseMsgList != null) {
							for (DChatMsg responseMsg : responseMsgList) {
								mAdapter.addMsg(responseMsg);
							}
							mListView.setSelection(mAdapter.getCount());
						}
					}
				}
			} else if(action.equals("local_broadcast_selectPic")) {
				// The image is decoded on a worker thread and the send is posted to the main
				// looper. It is skipped when decoding returns null or when mAdapter has been
				// cleared by onDestroy.
				new Thread(){
					@Override
					public void run() {
						final String imagePath = intent.getStringExtra("imagePath");
						// Width and height default to 0 when the extras are absent.
						int imageWidth = intent.getIntExtra("imageWidth", 0);
						int imageHeight = intent.getIntExtra("imageHeight", 0);
						final Bitmap bitmap = ImageFetcher.fetcherLocalImage(imagePath, imageWidth, imageHeight);
						if(bitmap != null)
							new Handler(getMainLooper()).post(new Runnable() {
								
								@Override
								public void run() {
									if (mAdapter != null) {
										sendMsgImage(bitmap, imagePath);
									}
								}
							});
					};
				}.start();
			}
		}
	};
	
	/**
	 * 点击语音
	 */
	private void onClickVoice() {
		// inputMode 0 is text entry and 1 is the hold-to-talk button. Switching to voice hides the
		// keyboard and the operate panel.
		if (inputMode == 0) {
			inputMode = 1;
			mBtnVoice.setImageResource(R.drawable.wz_bar_btn_text_selector);
			mInputEt.setVisibility(View.GONE);
			mInputVoice.setVisibility(View.VISIBLE);
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(mInputEt.getWindowToken(), 0);
			mChatOperatePanel.setVisibility(View.GONE);

		} else {

			inputMode = 0;
			mBtnVoice.setImageResource(R.drawable.wz_bar_btn_voice_selector);
			mInputEt.setVisibility(View.VISIBLE);
			mInputVoice.setVisibility(View.GONE);
		}
	}
	
	private void onClickSend() {
		if(!mInputEt.getText().toString().trim().isEmpty()) {
			// The untrimmed text is sent; trimming only decides emptiness. For example, " hi " is
			// sent as " hi ". The returned message is shown at once, before any send-result
			// broadcast arrives.
			DChatMsg msg = app.getIMManager().sendOfficialMessage(mOfficial.officialId, mInputEt.getText().toString());
			mAdapter.addMsg(msg);
			mInputEt.setText("");
			toListBottom();
		} else {
			Toast.makeText(this, "无可发送的内容", Toast.LENGTH_SHORT).show();
		}
	}
	
	private void resendMsg(final DChatMsg chatMsg) {
		// State -1 and the current time in seconds are set before the adapter and the manager see
		// the message, so it is shown again as pending at the list end.
		chatMsg.msgState = -1;
		chatMsg.msgTime = UtilsTime.getCurrentTimeInSecond();
		mAdapter.resendMsg(chatMsg);
		toListBottom();
		app.getIMManager().resendOfficialMessage(chatMsg);
	}
	
	/**
	 * 点击表情
	 */
	private void onClickEmo() {
		Toast.makeText(this, "发个表情吧，现在还没有", Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * 点击添加
	 */
	private void onClickAdd() {
		// Toggles the panel. Opening it hides the keyboard and forces text mode so the panel and
		// the voice button are not both showing.
		if(mChatOperatePanel.getVisibility() == View.VISIBLE) {
			mChatOperatePanel.setVisibility(View.GONE);
		} else {
			InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(mInputEt.getWindowToken(), 0);
			mChatOperatePanel.setVisibility(View.VISIBLE);
			inputMode = 0;
			mBtnVoice.setImageResource(R.drawable.wz_bar_btn_voice_selector);
			mInputEt.setVisibility(View.VISIBLE);
			mInputVoice.setVisibility(View.GONE);
		}
	}
	
	 //滚动到列表底部
    private void toListBottom() {
    	// Selecting the count, one past the last index, scrolls to the final row.
    	mListView.setSelection(mAdapter.getCount());
	}
	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		DChatMsg chatMsg = mAdapter.getItem(position);
		// Type 1 plays voice, 2 opens the card's profile, 3 opens the image and 7 opens the linked
		// item. Other types do nothing. A fromUserId of 0 selects the self-side audio icon to
		// animate.
		if(chatMsg.msgType == 1) {
			OfficialMsgListAdapter.ViewHolder holder = (OfficialMsgListAdapter.ViewHolder) view.getTag();
			if (chatMsg.fromUserId == 0L) {
				ImageView imageView = holder.selfAudioIcon;
				startPlay(chatMsg.voicePath, imageView, true);
			} else {
				ImageView imageView = holder.otherAudioIcon;
				startPlay(chatMsg.voicePath, imageView, false);
			}
		} else if(chatMsg.msgType == 2) {
			Intent intent = new Intent(this, ActivityProfile.class);
			intent.putExtra("userId", chatMsg.msgCardId);
			intent.putExtra("userData", chatMsg.msgCard);
			startActivity(intent);
		} else if(chatMsg.msgType == 3) {
			Intent intent = new Intent(this, ActivityPicDetail.class);
			intent.putExtra("imageUrl", chatMsg.msgImageUrl);
			startActivity(intent);
		} else if(chatMsg.msgType == 7) {
			// getRefItem may return null, in which case no page opens.
			DItem item = mAdapter.getRefItem(position);
			if (item != null) {
				Intent intent = new Intent(getApplicationContext(), ActivityWebPageView.class);
				intent.putExtra("needAuth", true);
				intent.putExtra("dItem", item);
				startActivity(intent);
			}
		}
	}
	
	/**
	 * 删除纯本地的数据
	 * @param fakeMsg
	 */
	private void deleteFailMsg(DChatMsg fakeMsg) {
		// A fakeId of 0 means there is no local-only record, so nothing is deleted.
		if(fakeMsg.fakeId != 0) {
			app.getOfficialManager().deleteFakeMsg(fakeMsg.fakeId);
			mAdapter.removeMsg(fakeMsg);
		}
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		if(position < 0) return false;
		final DChatMsg chatMsg = mAdapter.getItem(position);
		// One dialog is reused. Its listener is replaced on every press so it acts on the message
		// just pressed.
		if(mDialogMenu == null)
			mDialogMenu = new DialogChatMsgMenu();
		mDialogMenu.setMenuListener(new DialogChatMsgMenu.IMenuClick() {
			
			@Override
			public void click(int menuCode) {
				switch (menuCode) {
				case 1:
					Toast.makeText(app.getApplicationContext(), "重新发送", Toast.LENGTH_SHORT).show();
					resendMsg(chatMsg);
					break;
				case 6:
					Toast.makeText(app.getApplicationContext(), "复制成功", Toast.LENGTH_SHORT).show();
					ClipboardManager clip = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);    
					clip.setText(chatMsg.content);    
					break;
				case 7:
					deleteFailMsg(chatMsg);
					break;
				default:
					break;
				}
				mDialogMenu.dismiss();
			}
		});
		
		List<DMenuInfo> infoList = new ArrayList<DMenuInfo>();
		// Resend and delete are offered only when msgState is 1, and copy only for type 0. A
		// failed text message therefore lists resend, copy and delete, in that order.
		if(chatMsg.msgState == 1) {
			DMenuInfo info = new DMenuInfo();
			info.menuName = "重新发送";
			info.menuCode = 1;
			infoList.add(info);
		}
		
		if(chatMsg.msgType == 0) {
			DMenuInfo info = new DMenuInfo();
			info.menuName = "复制";
			info.menuCode = 6;
			infoList.add(info);
		}
		
		if(chatMsg.msgState == 1) {
			DMenuInfo info = new DMenuInfo();
			info.menuName = "删除";
			info.menuCode = 7;
			infoList.add(info);
		}
		
		// When no entry applies, no dialog is shown.
		if(!infoList.isEmpty()) {
			mDialogMenu.setTitle(mOfficial.officialName);
			mDialogMenu.setMenuDatas(infoList, getApplicationContext());
			mDialogMenu.show(getSupportFragmentManager(), "dialog");
		}
		// The long press is reported as consumed only when the menu is shown.
		return !infoList.isEmpty();
	}
	
	@Override
	public void onClick(View v) {
		if (v == mBtnVoice) {
			onClickVoice();
		} else if(v == mBtnEmo) {
			onClickEmo();
		} else if(v == mBtnAdd){
			onClickAdd();
		} else if(v == mBtnSend) {
			onClickSend();
		}
	}

	@Override
	public boolean onLongClick(View v) {
		if (v == mInputVoice) {
			WZLog.d(TAG, "录音begin");
			// Marks that recording started, so the matching ACTION_UP will stop and send it.
			mInput = true;
			startRecorder();
			mAudioRecorderView.setVisibility(View.VISIBLE);
			return true;
		}
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if(v == mInputEt) {
			mChatOperatePanel.setVisibility(View.GONE);
		} else {
			// Touches on any view other than the text field land here, including the voice button,
			// to track the finger while recording.
			int action = event.getAction();
			switch (action) {
			case MotionEvent.ACTION_MOVE:
				offX = Math.abs(event.getX());
				offY = Math.abs(event.getY());
				
				// Band built from layout fields. For example, listViewHeight 1000, viewY 200 and
				// viewHeight 300 give Y between 500 and 800. A finger inside the band sets cancel
				// mode; outside it clears cancel mode.
				float lastBottom = listViewHeight - viewY - viewHeight;
				float lastTop = listViewHeight - viewY;
				float lastLeft = viewX;
				float lastRight = viewX + viewWidth;
				if (offY < lastTop && offY > lastBottom
						&& offX < lastRight && offX > lastLeft) {
					setAudioRecorder(true);
				} else {
					setAudioRecorder(false);
				}
				break;
			case MotionEvent.ACTION_UP:
				if (v == mInputVoice && mInput) {
					WZLog.d(TAG, "录音end");
					mInput = false;
					stopRecorder();
					mAudioRecorderView.setVisibility(View.GONE);
					// Cancelled recordings, and those with mAudioTimer below 1, are discarded
					// through abandonAudioMsg instead of being sent.
					if (isCancel) {
						FileSystemManager.abandonAudioMsg();
					} else {
						
						if (mAudioTimer < 1) {
							Toast.makeText(getApplicationContext(), "时间过短取消发送", Toast.LENGTH_SHORT).show();
							FileSystemManager.abandonAudioMsg();
						} else {
							sendAudioMsg();
						}
					}
				}
				
				break;
			}
		}
		// Returns false so the touch is not consumed and the long-click that starts recording can
		// still fire.
		return false;
	}
	
	/**
	 * 显示不同波形图和通知
	 * 
	 * @param cancel
	 */
	private void setAudioRecorder(boolean cancel) {
		// Swaps the icon only when the state changes, so repeated move events with the same result
		// do nothing.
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
	
	/**
	 * 发送语音
	 */
	private void sendAudioMsg() {
		// Reads the whole temporary recording. Any failure to open or read it leaves content null,
		// which shows the retry toast instead of sending.
		File file = FileSystemManager.getTempAudioFile();
		byte[] content = null;
		try {
			InputStream inputStream = new FileInputStream(file);
			content = UtilsFile.toByteArray(inputStream);
			inputStream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		if(content != null) {
			DChatMsg msg = app.getIMManager().sendOfficialMessage(mOfficial.officialId, content, mAudioTimer);
			mAdapter.addMsg(msg);
			toListBottom();
		} else {
			Toast.makeText(app.getApplicationContext(), "录音失败再来一次吧", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void sendMsgUserCard(DUser userCard) {
		// The card is sent by user id. The full DUser is attached only to the local copy for
		// display.
		DChatMsg msg = app.getIMManager().sendOfficialMessage(mOfficial.officialId, userCard.userId);
		msg.msgCard = userCard;
		mAdapter.addMsg(msg);
		toListBottom();
	}
	
	@Override
	protected void sendMsgImage(Bitmap bitmap, String imageLocalPath) {
		DChatMsg msg = app.getIMManager().sendOfficialMessage(mOfficial.officialId, bitmap, imageLocalPath);
		mAdapter.addMsg(msg);
		mAdapter.notifyDataSetChanged();
		toListBottom();
	}
	
// 官方服务号聊天 回调
	OfficialCallback officialCallback = new OfficialCallback.Stub(){

		@Override
		public void getOfficialMsgSucc(long msgSeq, List<DChatMsg> chatMsgList, boolean hasMore) {
			mHasMore = hasMore;
			mAdapter.addAllMsg(0, chatMsgList);
			if(msgSeq == 0) {
				toListBottom();
			} else {
				mListView.setSelection(chatMsgList.size());
			}
			isLoading = false;
		}
		
		@Override
		public void getOfficialMsgFail(long msgSeq, String failMsg) {
			// Only the flag is cleared and mHasMore is kept, so the next idle scroll at the top
			// retries.
			isLoading = false;
			
		}
		
	};
	
//	Push消息的回调
	PushCallback mPushCallback = new PushCallback.Stub() {
		
		@Override
		public void pushOfficialMsg(MOfficialMsg mMsg, int newMsgCount) {
			WZLog.d(TAG, "PUSH OFFICIAL MSG");
			// Pushes for other official accounts are ignored. This needs mOfficial to be set.
			if(mMsg.officialId == mOfficial.officialId) {
				DChatMsg chatMsg = mMsg.toDChatMsg();
				mAdapter.addMsg(chatMsg);
				toListBottom();
			}
		}	
	};
}
