/*
 * Provides the shared base for chat screens: the message input area, voice recording with a
 * per-second counter, voice playback with an animated icon, and the actions of the bottom operate
 * panel. Recording writes AMR audio to the temp audio file while a Timer posts ticks to the
 * handler, which updates the counter on the thread that built the handler. The camera flow passes
 * through several steps: onClickCamera points the camera at the temp image file, onActivityResult
 * with request 1 posts a local broadcast, and the receiver loads and saves the photo, then hands
 * it to sendMsgImage. Subclasses supply sendMsgUserCard and sendMsgImage, which do the actual
 * sending.
 */
package com.dordania.views.activitys;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dordania.R;
import com.dordania.managers.FileSystemManager;
import com.dordania.models.DUser;
import com.dordania.utils.ImageFetcher;
import com.dordania.views.components.WZOperatePanel;
import com.dordania.views.dialogs.DialogChatMsgMenu;
import com.dordania.views.dialogs.DialogSendUserCard;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 内容输入区域的基本定义，包含切换语音输入，文字输入
 */
public abstract class ActivityIMBase extends ActivityBase implements WZOperatePanel.IOperateClick{
	protected FrameLayout mClarkLayout;
	protected TextView mInputVoice,mBtnSend;
	protected EditText mInputEt;
	/**
	 * Together with the next line, these are filled by measureView from the recorder view's
	 * position and measured size.
	 */
	protected int viewWidth,viewHeight;
	protected float viewY,viewX,offY,offX;
	protected boolean isCancel;
	protected ImageView mAudioIcon,mBtnVoice,mBtnEmo,mBtnAdd;
	protected ListView mListView;
	protected TextView mAudioTimeTxt;
	private Timer mTimer;
	protected DUser userCard;
	protected DialogSendUserCard dialogSendUserCard;
	protected DialogChatMsgMenu mDialogMenu;
	protected int listViewHeight;
	protected RelativeLayout mAudioRecorderView;
	/**
	 * The two values that inputMode switches between.
	 */
	protected final int MODE_TEXT = 0,MODE_VOICE = 1;
	protected int inputMode = MODE_TEXT;
	protected WZOperatePanel mChatOperatePanel;
	protected MediaPlayer mPlayer;
	private MediaRecorder mRecorder;
	/**
	 * Seconds recorded so far; reset by startAudioTimer and raised once per timer tick.
	 */
	protected int mAudioTimer = 0;
	/**
	 * A Handler built with no looper binds to the creating thread, so Timer ticks (what 1) change
	 * mAudioTimeTxt there and not on the timer thread.
	 */
	protected Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				mAudioTimer++;
				mAudioTimeTxt.setText(mAudioTimer+"秒");
				break;
			case 2:
				mInputEt.setVisibility(View.VISIBLE);
			default:
				break;
			}
		};
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState,R.layout.wz_activity_chat);
		IntentFilter filter = new IntentFilter();
		// Registered before any camera result can arrive, and removed in onDestroy.
		filter.addAction("local_broadcast_cameraPic");
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(
				mLocalBroadcastReceivers, filter);
	}
	@Override
	protected void initView() {
		mClarkLayout = (FrameLayout)findViewById(R.id.clark_layout);
		mListView = (ListView)findViewById(R.id.chat_content_list);
		mBtnVoice =(ImageView)findViewById(R.id.chat_btn_voice);
		mBtnEmo = (ImageView)findViewById(R.id.chat_btn_emo);
		mBtnAdd = (ImageView)findViewById(R.id.chat_btn_add);
		mBtnSend = (TextView)findViewById(R.id.chat_btn_send);
		mAudioRecorderView = (RelativeLayout)findViewById(R.id.chat_audio_recorder);
		mAudioIcon = (ImageView)findViewById(R.id.chat_audio_icon);
		mAudioTimeTxt = (TextView)findViewById(R.id.chat_audio_time_counter);
		mInputEt = (EditText)findViewById(R.id.chat_input);
		mInputVoice = (TextView)findViewById(R.id.voice_input_btn);
		mChatOperatePanel = (WZOperatePanel)findViewById(R.id.chat_operate_panel);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 0 comes from the user picker in onOperateClick, and request 1 comes from
		// onClickCamera.
		switch (requestCode) {
		case 0:
			if(data != null){
				DUser user = data.getParcelableExtra("userData");
				if(user != null){
					dialogSendUserCard = new DialogSendUserCard();
					dialogSendUserCard.setBtnClickListener(new DialogSendUserCard.BtnClickListener() {
						
						@Override
						public void onOK() {
							sendMsgUserCard(userCard);
							dialogSendUserCard.dismiss();
						}
						
						@Override
						public void onCancel() {
							dialogSendUserCard.dismiss();
						}
					});
					// Kept in a field so the dialog's onOK sends the card the user confirmed.
					userCard = user;
					dialogSendUserCard.setContent(userCard.userName);
					FragmentTransaction  fragmentTransaction = getSupportFragmentManager().beginTransaction();
				    fragmentTransaction.add(dialogSendUserCard, "dialog");
				    // Allowing state loss lets the dialog be added even if this result arrives
				    // before the activity state is restored, where a plain commit would throw.
				    fragmentTransaction.commitAllowingStateLoss();
				}
			}
			break;
		case 1:
			// A cancelled capture sends no broadcast, so no image message is built.
			if(resultCode == Activity.RESULT_OK){
				Intent intent = new Intent();
		        intent.setAction("local_broadcast_cameraPic");
		        LocalBroadcastManager.getInstance(app.getApplicationContext()).sendBroadcast(intent);
			}
			break;
		default:
			break;
		}
	}
	@Override
	public void onOperateClick(int operateId) {
		// Id 0 picks a user for a card and waits for a result, id 1 opens the album without a
		// result, and id 2 starts the camera.
		switch (operateId) {
		case 0:
			startActivityForResult(new Intent(ActivityIMBase.this, ActivityUserSelect.class), 0);
			break;
		case 1:
			startActivity(new Intent(ActivityIMBase.this, ActivityAlbum.class));
			break;
		case 2:
			onClickCamera();
			break;
		default:
			break;
		}
		
	}
	protected BroadcastReceiver mLocalBroadcastReceivers = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("local_broadcast_cameraPic")){
				// Reads the photo that the camera wrote to the temp image file, passing 1080 to
				// fetcherLocalImage.
				Bitmap bitmap = ImageFetcher.fetcherLocalImage(FileSystemManager.getTempImageFile().toString(), 1080);
				String imagePath = FileSystemManager.saveImageFile(bitmap);
				// Only a decoded bitmap is sent.
				if(bitmap != null){
					sendMsgImage(bitmap,imagePath);
				}
			}
		}
    };
	
	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(
				mLocalBroadcastReceivers);
		super.onDestroy();
	}
	/**
	 * 调用系统相机应用程序，并且存放拍下来的照片
	 */
	public void onClickCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        File outFile = FileSystemManager.getTempImageFile();
        Uri fileUri = Uri.fromFile(outFile);
        // With EXTRA_OUTPUT the camera writes the full image to the temp file, so the result
        // intent carries no picture data that this code reads.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        startActivityForResult(intent,1);
    }
	/**
	 * Measured sizes are 0 until layout has run, so this must be called after the views are laid
	 * out.
	 */
	protected void measureView() {
		viewX = mAudioRecorderView.getX();
		viewWidth = mAudioRecorderView.getMeasuredWidth();
		viewY = mAudioRecorderView.getY();
		viewHeight = mAudioRecorderView.getMeasuredHeight();
		listViewHeight = mListView.getMeasuredHeight();
	}
	
	protected void startRecorder() {
		mRecorder = new MediaRecorder();
        // MediaRecorder needs this order: source, then output format, then output file and
        // encoder, all before prepare.
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        mRecorder.setOutputFile(FileSystemManager.getTempAudioFile().getAbsolutePath());
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        try {
			mRecorder.prepare();
			mRecorder.start();
			startAudioTimer();
		} catch (IOException e) {
			e.printStackTrace();
			mRecorder.release();
			mRecorder = null;
		}
	}
	protected void stopRecorder() {
		// The null check means a repeated stop, or a stop after a failed start, is ignored.
		if(mRecorder != null){
			stopAudioTimer();
			mRecorder.stop();
			mRecorder.release();
			mRecorder = null;
		}
	}
	
	protected void startAudioTimer() {
		mAudioTimer = 0;
		mAudioTimeTxt.setText(mAudioTimer+"秒");
		// A daemon Timer; the first tick comes after 1000 ms and then every 1000 ms, so after 3
		// seconds the counter shows 3.
		mTimer = new Timer(true);
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				Message message = new Message();
				message.what = 1;
				handler.sendMessage(message);
			}
		}, 1000, 1000);
	}
	protected void stopAudioTimer() {
		if(mTimer != null){
			mTimer.cancel();
			mTimer = null;
		}
	}
	/**
	 * @param voicePath		待播放音频的文件路径
	 * @param isSelf		判定ICON位置
	 */
	protected void startPlay(String voicePath,final ImageView audioView,final boolean isSelf) {
		// A new request is ignored while audio is playing; a finished player is released before a
		// new one replaces it.
		if(mPlayer != null && mPlayer.isPlaying())
			return;
		if(mPlayer != null)
			mPlayer.release();
		mPlayer = new MediaPlayer();
		// When playback ends, the static icon is restored for the speaker's side, which replaces
		// the animation.
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if(isSelf)
					audioView.setImageResource(R.drawable.wz_chat_audio_icon_self);
				else
					audioView.setImageResource(R.drawable.wz_chat_audio_icon_other);
			}
		});
		try {
			mPlayer.setDataSource(voicePath);
			mPlayer.prepare();
			mPlayer.start();
			if(isSelf)
				audioView.setImageResource(R.drawable.playing_audio_right_frame);
			else
				audioView.setImageResource(R.drawable.playing_audio_left_frame);
			// Assumes the playing-frame resources are animation drawables; the animation runs
			// until completion swaps the icon.
			AnimationDrawable animationDrawable = (AnimationDrawable) audioView.getDrawable();
			animationDrawable.start();
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(app.getApplicationContext(), "fail:" + e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}
	
	protected void stopPlay() {
		// Releasing and clearing lets the next startPlay build a new player.
		if(mPlayer != null){
			mPlayer.release();
			mPlayer = null;
		}
	}
	
	/**
	 * 发送名片
	 * @param user
	 */
	protected abstract void sendMsgUserCard(DUser user);
	protected abstract void sendMsgImage(Bitmap bitmap,String filePath);
}
