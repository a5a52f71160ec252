/*
 * Static Android helpers for screen metrics, image tinting, media pickers, alert sounds,
 * vibration, brightness and swapping views inside a layout. The picker methods start an activity
 * for a result and tag it with one of the int constants below, so the caller's onActivityResult
 * matches the returned requestCode against the same constant. The three sound methods share one
 * lazily created static MediaPlayer and reset it on every call, so a new sound stops whatever that
 * player was playing. Methods that read resources or system services need a live Context, except
 * transDpToPixel, which falls back to the application context.
 */
package com.dordania.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.dordania.R;
import com.dordania.DordaNiaApplication;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class UIUtil {
	static final String TAG = "UIUtil";
	public static int AVATAR_WIDTH = 120;
	public static final float THREAD_IMAGE_WIDTH = 80;
	public static final int THREAD_IMAGE_MARGIN = 2;
	public static final float FAVORITES_IMAGE_WIDTH = 44;
	public static final float IMAGE_WIDTH_IN_INPUTBOX = 48;
	public static final float IMAGE_HEIGHT_IN_INPUTBOX = 48;
	public static final float FIXED_IMAGE_WIDTH =900;
	public static final float FIXED_IMAGE_HEIGHT =1200;
	public static final float MIN_IMAGE_RATIO = 0.35f;
	
	public static final float FACIAL_WIDTH = 15;
	public static final float FACIAL_WIDTH_CHATBOX = 20;

	public static final int PICK_FAVORITE = 2;

	public static final int PICK_IMAGE = 1;
	public static final int TAKE_VIDEO = 1;
	public static final int SELECT_VIDEO_OR_PHOTO = 2;
	public static final int TAKE_PICTURE = 3;
	public static final int TAKE_CAMERA  = 0;
	
	public static final int RICH_EDIT_MESSAGE = 500;

	public static final int TALKBACK = 3;

	public static final int GET_AVATAR = 4;

	public static final int PREVIEW_IMAGE = 5;

	public static final int SELECT_BUDDY = 6;
	
	public static final int EXIT_PARENT = 7;

	public static final int SCROLL_BACK = 8;
	
	public static final int DOODLE = 4;
	
	public static final int UNINSTALL_PLUGIN_FINISH = 10;
	public static final int PICK_VIDEO = 10;
	public static final int PICK_IMAGE_OR_VIDEO = 11;
	public static final int SELECT_NONE = 11;
	
	public static final int CHOOSE_COUNTRY = 12;
	
	public static final int CROP_IMAGE = 13;
	
	public static final int REFRESH_VIEW = 14;
	
	public static final int FILTER_PICTURE = 15;
	
	public static final int DOWNLOAD_IMAGE = 16;
	
	public static final int SELECT_BACKGROUD_FINISH = 17;
	
	public static final int DOODLE_FINISIH = 18;
	
	public static final int DOWNLOAD_IMAGES = 19;

	/**
	 * Created lazily by the first sound method that runs and reused afterwards; reset() returns it
	 * to the idle state so a new data source can be set.
	 */
	private static MediaPlayer mediaPlayer = null;
    
	public static int ROUND_CORNER_RADIUS = 8;
	
	public static int ANIMATION_SPEED = 200;
	
	public boolean isUploadImage = false;
	
	/**
	 * 200 × 1024 = 204,800; the three limits below use the same 1024 multiplier.
	 */
	static final int MAX_SIZE = 200 * 1024;

	static final int MIDDLE_SIZE = 80 * 1024;

	static final int MIN_SIZE = 20 * 1024;

	static final int MAX_SIZE_BIGGER = 70 * 1024;
	
	private static MediaPlayer measureMediaPlayer = null;

	public static int transDpToPixel(Context mContext, float dpValue)
	{
		// A null mContext falls back to the application context, so this also works before any
		// Activity exists.
		final float scale = (mContext == null ? DordaNiaApplication.getSelf().getApplicationContext()
				: mContext).getResources().getDisplayMetrics().density;
		// Adding 0.5 before the int cast rounds positive values to the nearest pixel: 48dp at
		// density 1.5 gives 72.5, which becomes 72, and 10.3dp at density 2 gives 21.1, which
		// becomes 21. Negative inputs are truncated toward zero instead: -3dp at density 1 gives
		// -2.5, which becomes -2.
		final int pixelChange = (int) (dpValue * scale + 0.5f);
		return pixelChange;

	}
	
	public static int getEmoticonColumnNumber(Context context){
		int dpi = context.getResources().getDisplayMetrics().densityDpi;
		// Only ldpi (120) screens get 5 columns; every other density, including unlisted ones,
		// gets 6.
		switch(dpi){
			case 120:
				return 5;
			default:
				return 6;
		}
	}
	
	public static float getMessagePixelTextSize(Context context){
		int dpi = context.getResources().getDisplayMetrics().densityDpi;
		// getDimension returns pixels already scaled for the device; any density other than 120 or
		// 160, such as xhdpi, uses the hdpi dimension.
		switch(dpi){
		case 120:
			return context.getResources().getDimension(R.dimen.text_size_ldpi);	
		case 160:
			return context.getResources().getDimension(R.dimen.text_size_mdpi);
		default:
			return context.getResources().getDimension(R.dimen.text_size_hdpi);
		}	
	}
	
	public static Bitmap drawableToBitmap(Drawable drawable) {
	       
	       int width = drawable.getIntrinsicWidth();
	       int height = drawable.getIntrinsicHeight();
	       // Non-opaque drawables need ARGB_8888 to keep their alpha channel, while opaque ones
	       // use RGB_565, which takes half the memory per pixel. Drawables without an intrinsic
	       // size report -1, and createBitmap rejects that.
	       Bitmap bitmap = Bitmap.createBitmap(width, height, 
	        		drawable.getOpacity()!= PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888: Bitmap.Config.RGB_565);
	        Canvas canvas = new Canvas(bitmap);
	       // draw() paints within the drawable's bounds, so the bounds must match the bitmap
	       // before drawing.
	       drawable.setBounds(0, 0, width, height);
	       drawable.draw(canvas);

	       return bitmap;
    }

	public static int getDensityDpi(Context context){
		return context.getResources().getDisplayMetrics().densityDpi;
	}
	
	public static float estimateFlingDistance(float rawY) {
		// Absolute value of rawY: -120 and 120 both give 120.
		return rawY < 0 ? -rawY : rawY;
	}
	
	public static void setGrayColorFilter(ImageView image_icon, float prob, long avatarid) {
		ColorMatrix cMatrix = new ColorMatrix();        
		// Saturation 0 makes the image fully gray and 1 leaves it unchanged; avatarid plays no
		// part.
		cMatrix.setSaturation(prob);
				
		image_icon.setColorFilter(new ColorMatrixColorFilter(cMatrix));   //设置灰度
	}
	
	public static Bitmap setGrayColorFilter(BitmapDrawable bd, float prob) {
		ColorMatrix cMatrix = new ColorMatrix();        
		// Any prob below 1 gives near-gray (0.1) and 200 of 255 alpha; prob of 1 or more restores
		// full colour and opacity. The filter and alpha are set on the drawable's paint, so the
		// pixels of the returned bitmap stay untouched.
		cMatrix.setSaturation(prob < 1.0f ? 0.1f : 1.0f);
				
		bd.setColorFilter(new ColorMatrixColorFilter(cMatrix));   //设置灰度
		bd.setAlpha(prob < 1.0f ? 200 : 255);
		return bd.getBitmap();
	}
	
	public static void setGrayColorFilter(ImageView image_icon, float prob, String avatarfile) {
	}

	public static void openImageViewer(Context context, String filename, String imagesubject) {
		Bitmap bmp = BitmapUtil.loadBitmapFromFilePath(filename);
		if(bmp != null){
			bmp.recycle();
		}
	}
	
	public static void openDoodleViewer(Context context, String filename, Integer type, String imagesubject){
		Bitmap bmp = BitmapUtil.loadBitmapFromFilePath(filename);
		if(bmp != null){
			bmp.recycle();
		}
	}

	public static void selectPictureFromAlbum(Activity activity) {
		// CATEGORY_OPENABLE limits results to URIs that can be opened as a stream, and
		// EXTRA_LOCAL_ONLY asks for content already on the device.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/*");
		intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
		activity.startActivityForResult(intent, PICK_IMAGE);
	}
	
	public static void selectVideoFromAlbum(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_PICK,MediaStore.Video.Media.INTERNAL_CONTENT_URI);
        intent.setType("video/*");
        // The result arrives in onActivityResult with requestCode PICK_VIDEO.
        activity.startActivityForResult(intent, PICK_VIDEO);
	}
	
	public static void selectVideoAndPhotoFromAlbum(Activity activity) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
        activity.startActivityForResult(intent, PICK_IMAGE_OR_VIDEO);
	}
	
	public static boolean sendSms(Context context, String mobileNumber, String smsBody){
		// The smsto: scheme opens a messaging composer addressed to mobileNumber, with "sms_body"
		// prefilling the text.
		Uri smsToUri = Uri.parse("smsto:"+mobileNumber);
		Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);
		intent.putExtra("sms_body", smsBody);		
		
		boolean sendResult = false;
		try{
			context.startActivity(intent);	
			sendResult = true;
		}catch(ActivityNotFoundException e){
			sendResult = false;
		}
		
		// True means only that a composer opened; the user may still not send the message. False
		// means no app handles the intent.
		return sendResult;
		
	}
	
	public static String getDateString(){
		Date date = new Date(System.currentTimeMillis());		  
		// Locale.US keeps ASCII digits whatever the device locale. The six 's' letters print the
		// seconds field zero-padded to six digits, so 14:05:09 comes out as "1405000009" after the
		// underscore.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmssssss", Locale.US);
		return dateFormat.format(date);
	}
	
	public static String getPhotoFileName() {
		Date date = new Date(System.currentTimeMillis());		
		// 'IMG' is a quoted literal, so the result looks like IMG_yyyyMMdd_140509.jpg with the
		// current date and time filled in.
		SimpleDateFormat dateFormat = new SimpleDateFormat("'IMG'_yyyyMMdd_HHmmss", Locale.US);
		return dateFormat.format(date) + ".jpg";
	}
	
	public static void performMyNotificationSound(final Context context){
		try{
			// openRawResourceFd works only for raw resources stored uncompressed in the package.
			AssetFileDescriptor afd = context.getResources().openRawResourceFd(R.raw.alert);  
			if (mediaPlayer == null)
				mediaPlayer = new MediaPlayer();
			mediaPlayer.reset();
			try {
				// The player keeps its own reference to the file, which lets the descriptor be
				// closed in finally once setDataSource returns.
				mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getDeclaredLength());
			} finally {
				afd.close();
			}
			
			AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
			int volumn = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
		
			WZLog.d(TAG, "volumn " + volumn);
			// A muted notification stream leaves the player holding its data source but
			// unprepared, so no sound plays.
			if (volumn != 0){
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
				mediaPlayer.prepare();
				// Playback starts from the prepared callback rather than straight after prepare()
				// returns.
				mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){

					@Override
					public void onPrepared(MediaPlayer mp) {
						mediaPlayer.seekTo(0);
						mediaPlayer.start();												
					}
				});
			}

		}catch (Throwable t){
			t.printStackTrace();
		}
	}	
	
	/**
	 * Works like performMyNotificationSound but plays R.raw.smsoversound; because the player is
	 * shared, calling it cuts off a sound started by the other two methods.
	 */
	public static void performSmsOverSound(final Context context){
		try{
			AssetFileDescriptor afd = context.getResources().openRawResourceFd(R.raw.smsoversound);  
			if (mediaPlayer == null)
				mediaPlayer = new MediaPlayer();
			mediaPlayer.reset();
			try {
				mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getDeclaredLength());
			} finally {
				afd.close();
			}
			
			AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
			int volumn = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
		
			WZLog.d(TAG, "volumn " + volumn);
			if (volumn != 0){
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
				mediaPlayer.prepare();
				mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){

					@Override
					public void onPrepared(MediaPlayer mp) {
						mediaPlayer.seekTo(0);
						mediaPlayer.start();												
					}
				});
			}

		}catch (Throwable t){
			t.printStackTrace();
		}
	}

	public static void performNotificationSound(final Context context){
		try{
			// Plays the user's chosen system notification tone; setDataSource(context, uri)
			// resolves that content URI.
			Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);  
			if (mediaPlayer == null)
				mediaPlayer = new MediaPlayer();
			mediaPlayer.reset();
			mediaPlayer.setDataSource(context, alert);
			
			AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
			int volumn = audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION);
		
			WZLog.d(TAG, "volumn " + volumn);
			if (volumn != 0){
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
				mediaPlayer.prepare();
				mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){

					@Override
					public void onPrepared(MediaPlayer mp) {
						mediaPlayer.seekTo(0);
						mediaPlayer.start();												
					}
				});
			}

		}catch (Throwable t){
			t.printStackTrace();
		}
	}
	
	public static void performVibrate(final Context context) {		
		Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
		// Vibrates for 200 ms. Without the VIBRATE permission this throws a SecurityException, and
		// nothing here catches it.
		vibrator.vibrate(200);		
	}

	public static boolean alreadyExistInVliaoDirButNotTmpFile(String baseurl, int msgType){
		// imgPath is built from baseurl itself, so the prefix test below holds when baseurl is
		// already absolute: a relative "a/b" becomes "<cwd>/a/b", which is not a prefix of "a/b".
		// File("") resolves to the process working directory. msgType plays no part.
		File imgPath = new File(baseurl); 
		FileUtil.makeFolder(imgPath);
		
		File tmpFile = new File("");	
		
		WZLog.d(TAG, "tmpFile " + tmpFile.getAbsolutePath() + " path " + imgPath.getAbsolutePath());
		
		return baseurl.startsWith(imgPath.getAbsolutePath()) && tmpFile.getAbsolutePath().equals(baseurl) == false;	
	}
	
	public static int getFileDuration(int msgType, String filename){	
		return 0;
	}
	
	public static String saveAttachmentToSDCard(Context context, String uri, int msgType){
		try{
			String toFile = null;
			File tmpfile = new File(uri);
			// A missing source logs a warning and gives null.
			if (tmpfile.exists() == false){
				WZLog.w(TAG, "attachment file doesn't exist!");
			} else{
				File dir = null;
				FileUtil.makeFolder(dir);
				
				// The new name comes from the uri string through
				// StringUtil.getByteArraySHA1String.
				String newname = StringUtil.getByteArraySHA1String(uri); 
				File newFile = new File(dir, newname);
				
				// renameTo moves the file rather than copying it, so on success the original path
				// no longer exists. It returns false, leaving toFile null, when the move fails,
				// for example across filesystems.
				boolean result = tmpfile.renameTo(newFile);
				if (result){
					toFile = newFile.getAbsolutePath();
				}						
			}	
			
			return toFile;		
			
		} catch (Exception e){
			e.printStackTrace();
			return null;
		}

	}
	
	public static void notifyServerFrontBackStatus(Context context, int status, Class<?> myclass){}
	
	public static boolean isSdcardAbsent() {
		String state = Environment.getExternalStorageState();
		// Shared (mounted for USB access), removed and unmounted count as absent. Other states,
		// such as mounted read-only, return false.
		if(state.equals(Environment.MEDIA_SHARED)||state.equals(Environment.MEDIA_REMOVED)||state.equals(Environment.MEDIA_UNMOUNTED)) {
			return true;
		}
		
		return false;
	}
	

	public static int getEstimatedFileDuration(int type, String storedPath, int bytes) {
		int duration = getFileDuration(type, storedPath);
		
		WZLog.d(TAG, "Duration " + duration + " byteLen " + bytes);
			
		// A file longer than 20 s whose byte count is below 3000 bytes per second is re-estimated
		// at 1500 bytes per second: duration 60 with 45,000 bytes gives 45000 / 1500 = 30.
		// duration × 3000 overflows int above about 715,827.
		if (bytes < (duration * 1000 * 3) && duration > 20){
			duration = bytes/1500;
		}
		
		return duration;
	}
	
	public static void notifyBackgroundDownloadAvatar(Context context, String avatarid, String avatarFileType, String avatarFileName) {
		if (avatarid != null){
			if (isSdcardAbsent()){
				return ;
			}
			
		}		
	}
	
	public static void notifyBackgroundDownloadAvatar(Context context, String avatarid, String avatarFileType) {
		// Delegates with an empty file name.
		notifyBackgroundDownloadAvatar(context, avatarid, avatarFileType, "");
	}
	
	public static void notifyBackgroundDownloadAvatar(Context context, String avatarid, String avatarFileType, int downloadType) {
		if (avatarid != null){
			if (isSdcardAbsent())
				return ;
			
		}		
	}

	public static void setGenderView(int gender, ImageView genderIV) {
		// INVISIBLE hides the icon but keeps its layout space, unlike GONE, so neighbouring views
		// do not shift.
		genderIV.setVisibility(View.INVISIBLE);
	}
	
	public static void setNoneVipIcon(int verified, int verifiedType, ImageView vicon) {
		vicon.setVisibility(View.INVISIBLE);		
	}
	
	public static boolean serviceStopped(Activity activity){		
		return false;
	}
	
    public static boolean decideSpeakerClose(float speakerDistance, float notCoveredValue){
    	// Readings above 3000 always mean not covered. Otherwise covered means strictly below
    	// notCoveredValue: with notCoveredValue 5, a reading of 0 gives true, 5 gives false and
    	// 4000 gives false.
    	if (speakerDistance > 3000){
    		return false;
    	}
    	
		if (speakerDistance < notCoveredValue){
			return true;
		}
		
		return false;
    }

	public static float REST_LENGTH_DP =  170f;
	
    public static Bitmap sLastBackgroundBitmap = null;

	public static boolean getActiveExitPreference(Context context) {
		return false;		
	}

	public static int getSearchNickPageIndex(Context context){
		return 0;
	}
	
	public static int getBrightness(Activity context) {
		ContentResolver contentResolver = context.getContentResolver();    
		int initialBrightness = 1;
		    try {
		    	// The system value ranges from 0 to 255; if the setting cannot be read, 1 is
		    	// returned.
		    	initialBrightness = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS);
		    } catch (Settings.SettingNotFoundException e) {    
		        e.printStackTrace();
		    }
		return initialBrightness;
	}

	public static void setBrightness(Activity context,boolean mIsSpeakerOn, int initialBrightness) {		
		WindowManager.LayoutParams lp = context.getWindow().getAttributes();
		// With the speaker on, the saved 0–255 level maps to the window's 0–1 scale (128 → about
		// 0.502); otherwise the window dims to 0.1. This changes only this window, not the system
		// setting.
		lp.screenBrightness = mIsSpeakerOn ? (float)initialBrightness/255 : 0.1f;
		context.getWindow().setAttributes(lp);
	}
	
	@SuppressLint("NewApi")
	public static int getScreenWidth(Context mContext){
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);  
        Display display = wm.getDefaultDisplay();  
        int width = -1;
        // API 13 added Display.getSize; older releases fall back to the deprecated getWidth. Both
        // report pixels for the current rotation.
        if(Build.VERSION.SDK_INT >= 13) {
            Point size = new Point();  
            display.getSize(size);  
            width = size.x;
       } else {
            width = display.getWidth();  // deprecated
       }
		return width;
	}
	@SuppressLint("NewApi")
	public static int getScreenHeight(Context mContext){
		WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);  
        Display display = wm.getDefaultDisplay();  
        int height = -1;
        // Same version split as getScreenWidth, reading the y size instead.
        if(Build.VERSION.SDK_INT >= 13) {
            Point size = new Point();  
            display.getSize(size);  
            height = size.y;
       } else {
            height = display.getHeight();  // deprecated
       }
		return height;
	}
	
	public static boolean replaceView(View oldView, View newView){
		ViewGroup parent = (ViewGroup)oldView.getParent();
		if (parent == null)
			throw new UnknownError("Cannot replace view without parent!");
		
		// The index is read before removal so the new view goes back into the same slot. It also
		// takes the old view's id and layout params, so findViewById and layout behave as before.
		// A view without a parent raises UnknownError, and every other path returns true.
		int index = parent.indexOfChild(oldView);
		
		newView.setId(oldView.getId());
		parent.removeView(oldView);
		parent.addView(newView, index, oldView.getLayoutParams());
		
		return true;
	}

}
