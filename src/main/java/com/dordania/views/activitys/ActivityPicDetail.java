/*
 * Shows a single image full screen with pinch zoom, quarter-turn rotation and saving to storage.
 * init picks one address from three intent extras and loads the bitmap on a background thread. The
 * UI-thread handler gets DISPLAY_IMAGE to build the zoom view and ROTATE_REFRESH to show a rotated
 * bitmap. Rotation runs on RotationThread, a looper thread started on the first turn tap and
 * stopped in onDestroy; mBitmap is shared by the loader, the rotation tasks, the save button and
 * the handler.
 */
package com.dordania.views.activitys;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dordania.R;
import com.dordania.managers.FileSystemManager;
import com.dordania.utils.ImageFetcher;
import com.dordania.views.components.imagezoomview.zoom.DynamicZoomControl;
import com.dordania.views.components.imagezoomview.zoom.ImageZoomView;
import com.dordania.views.components.imagezoomview.zoom.PinchZoomListener;

import java.lang.ref.WeakReference;

public class ActivityPicDetail extends ActivityBase implements View.OnClickListener, View.OnLongClickListener, Handler.Callback{
	public static final int DISPLAY_IMAGE = 100;
	public static final int ROTATE_REFRESH = 200;

	private View mImageContainer;
    private ImageView mBtnBack;
    private ImageView mBtnTurn;
    private TextView mBtnSave;
    private ViewGroup mImageDetail;
    
    private Handler mHandler = null;
    
    private ImageZoomView mImage;
    
    private String url;
    
    
    private String imageUrl;
    private String avatarUrl;
    private String communityImageUrl;
    
    private Bitmap mBitmap;
    private RotationThread rotationThread = null;
    
    private float degrees = 0f;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.wz_activity_pic_detail);
		
	}
	
	@Override
	protected void initView() {
		mImageContainer = findViewById(R.id.image_container);
		mImageDetail = (RelativeLayout) findViewById(R.id.image_detail);
		mBtnTurn = (ImageView) findViewById(R.id.btn_turn);
		mBtnSave = (TextView) findViewById(R.id.btn_save_pic);
		mBtnBack = (ImageView)findViewById(R.id.btn_back);
		
	}
	
	@Override
	protected void init() {
		
		// The handler is built on the UI thread with this activity as its callback, so messages
		// from the loader and rotation threads are handled in handleMessage on the UI thread,
		// where views may be touched.
		mHandler = new Handler(this);
		mImageContainer.setOnClickListener(this);
		mBtnBack.setOnClickListener(this);
		mBtnTurn.setOnClickListener(this);
		mBtnSave.setOnClickListener(this);
		
		imageUrl = getIntent().getStringExtra("imageUrl");
		// Names without "http" get a server prefix; full addresses are used as they are. When
		// several extras are set, later ones win: community image over avatar over chat image.
		if(!TextUtils.isEmpty(imageUrl) && null != imageUrl && !imageUrl.contains("http") ){
			// For example, an imageUrl of "a.jpg" becomes HOST_IM_IMAGE followed by "a.jpg", while
			// a value containing "http" is kept unchanged.
			url = common.GlobalConfig.HOST_IM_IMAGE+imageUrl;
		}else if(!TextUtils.isEmpty(imageUrl)){
			url = imageUrl;
		}
		
		avatarUrl = getIntent().getStringExtra("avatarUrl");
		if(!TextUtils.isEmpty(avatarUrl) && null != avatarUrl && !avatarUrl.contains("http")){
			url = common.GlobalConfig.HOST_AVATAR+avatarUrl;
		}else if(!TextUtils.isEmpty(avatarUrl)){
			url = avatarUrl;
		}
		
		communityImageUrl= getIntent().getStringExtra("communityImageUrl");
		if(!TextUtils.isEmpty(communityImageUrl) && null != communityImageUrl && !communityImageUrl.contains("http")){
			url = common.GlobalConfig.HOST_COMMUNITY_IMAGE+communityImageUrl;
		}else if(!TextUtils.isEmpty(communityImageUrl)){
			url = communityImageUrl;
		}
		
		
		// With none of the three extras set, url stays null and nothing is loaded.
		if(TextUtils.isEmpty(url)){
			return;
		}
		
		WeakReference<Thread> loadThread = new WeakReference<Thread>(new Thread(new Runnable() {
			@Override
			public void run() {
				mBitmap = null;
				mBitmap = ImageFetcher.loadImageBitmap(url);
				
				// The display message is sent only when a bitmap was fetched, so a failed load
				// leaves the view empty without any message.
				if(mBitmap != null){
					mHandler.sendEmptyMessage(DISPLAY_IMAGE);
				}
			}
		}));
		loadThread.get().start();
	}
	

	@Override
	public void onClick(View v) {
		if(v == mBtnBack){
			finish();
		}else if(v == mBtnTurn){
			rotateImage();
		}else if(v == mBtnSave){
			// Saving needs a loaded bitmap; the path returned by FileSystemManager is passed to
			// the media scanner and shown in a toast when it is not empty.
			if(null != mBitmap){
				String imagePath = FileSystemManager.saveImageFile(mBitmap);
				fileScan(imagePath);
				if(!TextUtils.isEmpty(imagePath)){
					Toast.makeText(getApplicationContext(), "图片保存在" + imagePath, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	/**
	 *   文件变化后刷新媒体库
	 * @param filePath
	 */
	public void fileScan (String filePath) {
	      // Builds a file URI from the raw path, so "/sdcard/x.jpg" gives "file:/sdcard/x.jpg",
	      // for the media scanner broadcast.
	      Uri data = Uri.parse("file:" + filePath);
	      sendBroadcast(new Intent(
	    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, data));
	}
	
	private void rotateImage() {
		// The first tap only creates and starts the worker; rotation tasks are posted on later
		// taps, once its handler exists.
		if(rotationThread == null){
			rotationThread = new RotationThread();
			rotationThread.start();
			try {
				// The looping thread does not end on its own, so this join only pauses up to 10
				// ms, giving run() time to create the handler that executeTask needs.
				rotationThread.join(10L);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}else{
			rotationThread.executeTask(new Runnable() {
				
				@Override
				public void run() {
					if(mBitmap != null){
						// Degrees go 90, 180, 270, 360 and then, since 360 is over 300, back to 0.
						// The total angle is passed each time together with url, not the current
						// bitmap.
						if(degrees > 300.f){
							degrees = 0.f;
						}else{
							degrees += 90.f;
						}
						mBitmap = ImageFetcher.rotationBitmap(url, degrees);
						mHandler.sendEmptyMessage(ROTATE_REFRESH);
					}
				}
			});
		}
	}
	
	@Override
	public boolean onLongClick(View v) {
		// Returning true consumes the long press on the zoom view, so no further long-click
		// handling runs.
		return true;
	}
	
	@Override
	protected void onDestroy() {
		if(rotationThread != null){
			rotationThread.cancelSelf();
			rotationThread = null;
		}
		mBitmap = null;
		super.onDestroy();
	}
	
	/**
	 *  图片放大和缩小和平移
	 */
	private void BitmapControl() {
		// Builds a fresh ImageZoomView for the bitmap: the pinch listener drives a
		// DynamicZoomControl whose zoom state the view draws, and the aspect quotient ties the
		// control to the image's proportions. The container is emptied before the new view is
		// added.
		if(mBitmap != null && !mBitmap.isRecycled() ){
			mImage = new ImageZoomView(getApplicationContext(), null);
			DynamicZoomControl zoomControl = new DynamicZoomControl();
			PinchZoomListener pinchZoomListener = new PinchZoomListener(getApplicationContext());
			pinchZoomListener.setZoomControl(zoomControl);
			mImage.setZoomState(zoomControl.getZoomState());
			mImage.setImage(mBitmap);
			zoomControl.setAspectQuotient(mImage.getAspectQuotient());
			mImage.setOnTouchListener(pinchZoomListener);
			mImage.setCanScrollHorizontally(pinchZoomListener);
			mImage.setOnLongClickListener(this);
			ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			mImage.setLayoutParams(layoutParams);
			mImageDetail.removeAllViews();
			mImageDetail.addView(mImage);
		}
	}
	
	/**
	 * Runs posted rotation tasks one at a time off the UI thread, in the order they were posted,
	 * on its own Looper.
	 */
	class RotationThread extends Thread{
		
		private Handler mHandler = null;
		
		public RotationThread(){
		}
		
		@Override
		public void run() {
			Looper.prepare();
			mHandler = new Handler();
			Looper.loop();
		}
		
		public void cancelSelf(){
			try {
				// Waits up to 5 ms on the looper's still-running thread, then quits the looper so
				// that run() returns.
				mHandler.getLooper().getThread().join(5L);
				mHandler.getLooper().quit();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		public void executeTask(Runnable runnable){
			mHandler.post(runnable);
		}
		
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch(msg.what){
		case DISPLAY_IMAGE:
			BitmapControl();
			break;
		case ROTATE_REFRESH:
			mImage.setImage(mBitmap);
			break;
		}
		
		return true;
	}
}
