/*
 * Settings screen that opens the notification, feedback and about screens, handles logout and runs
 * the in-app update item. The update item is a three-state machine held in checkUpdateItemStatus.
 * In pre, a click checks for a version; in ing, a download is running and clicks are ignored; in
 * ed, the downloaded file is ready and a click installs it. A version check runs silently when the
 * screen opens and again on click, and the result is stored in mNewVersion. checkUpdateFile
 * compares that result with the update file on disk by MD5 to choose the state and which progress
 * views show. Download events arrive through downloadCallback, and logout finishes when a local
 * broadcast opens the login screen.
 */
package com.dordania.views.activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.util.Res;
import com.dordania.R;
import com.dordania.callbacks.DownloadCallback;
import com.dordania.callbacks.SystemConfigCallback;
import com.dordania.managers.FileSystemManager;
import com.dordania.models.DNewVersion;
import com.dordania.utils.UtilsMD5;
import com.dordania.utils.UtilsOSInfo;
import com.dordania.views.dialogs.DialogLoading;
import com.dordania.views.dialogs.DialogLogoutAccount;
import com.dordania.views.dialogs.DialogUpdateNewVersion;

import java.io.File;
import java.io.IOException;

public class ActivitySetting extends ActivityBase{
	private RelativeLayout mBtnSettingNotification;
	private RelativeLayout mBtnSettingFeedback;
	private RelativeLayout mBtnCheckUpdate;
	private RelativeLayout mBtnAbout;//关于
	private Button mBtnLogout;
	private ProgressBar mUpdateProgress;//版本更新进度
	private TextView mUpdateProgressTxt;//更新进度文字
	private TextView mUpdateProgressing;
	private TextView mCurrentVersionText;//当前版本显示
	private ImageView mIconNewVersion;
	private DialogUpdateNewVersion mDialogUpdateNewVersion;
	 
	private DialogLoading mDialogLoading;
	private DialogLogoutAccount mDialogLogoutAccount;
	private DNewVersion mNewVersion;//服务器检测到的最新版本
	 
	/**
	 * Values of checkUpdateItemStatus; the check-update click handler branches on them, while
	 * downloadCallback and checkUpdateFile move the item between them.
	 */
	private final int UPDATE_PRE = 0;
	private final int UPDATE_ING = 1;
	private final int UPDATE_ED = 2;
	private int checkUpdateItemStatus = UPDATE_PRE;	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.wz_activity_setting);
		// Paired with unregisterCallback in onDestroy; the callback writes to this activity's
		// views, so it must not stay registered after the activity is gone.
		app.getDownloadManager().registerCallback(downloadCallback);
	}

	@Override
	protected void initTitle() {
		mPageTitle.setTitleName(this.getString(R.string.wz_setting));
		mPageTitle.hideMoreBtn();
	}

	@Override
	protected void initView() {
		mBtnSettingNotification = (RelativeLayout)findViewById(R.id.setting_notify_panel);
		mBtnSettingFeedback = (RelativeLayout)findViewById(R.id.setting_feedback_panel);
		mBtnCheckUpdate = (RelativeLayout)findViewById(R.id.setting_check_update_panel);
		mBtnAbout = (RelativeLayout)findViewById(R.id.setting_about_panel);
		
		mBtnLogout = (Button)findViewById(R.id.setting_logout);
		
		mUpdateProgress =(ProgressBar)findViewById(R.id.wz_version_progress);
	    mUpdateProgressTxt = (TextView)findViewById(R.id.wz_update_progress_txt);
	    
	    mUpdateProgressing = (TextView)findViewById(R.id.wz_version_update);
	    mCurrentVersionText = (TextView)findViewById(R.id.wz_version_txt);
	     
	    mIconNewVersion = (ImageView)findViewById(R.id.wz_icon_new_version);
	     
	    mDialogLogoutAccount = new DialogLogoutAccount();
	    mDialogLoading = new DialogLoading();
	    mDialogUpdateNewVersion = new DialogUpdateNewVersion();
	}

	@Override
	protected void init() {    
	    mCurrentVersionText.setText("V "+UtilsOSInfo.getVersion(getApplicationContext()));
	     
		mBtnSettingFeedback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The default conversation's id is passed as the conversation_id extra, and
				// ActivitySettingFeedback opens that conversation.
				Res.setPackageName("com.dordania");
				Intent intent = new Intent(ActivitySetting.this,ActivitySettingFeedback.class);
				FeedbackAgent agent = new FeedbackAgent(getApplicationContext());

				String id = agent.getDefaultConversation().getId();
				intent.putExtra("conversation_id", id);
				
				startActivity(intent);
			}
		});

		mBtnSettingNotification.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(ActivitySetting.this,ActivitySettingNotifyNewMsg.class);
				startActivityForResult(intent, 0);
			}
		});
		
		//检测更新事件响应
		mBtnCheckUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//新版本已下载完成，开始安装
				if (checkUpdateItemStatus == UPDATE_ED) {
					installApk();
					 
				} else if (checkUpdateItemStatus == UPDATE_PRE) {//检测更新
					//检测更新时，开启loading
					mDialogLoading.setContent("正在检测新版本");
					// Cancelable so the user can leave a slow check; the callback still dismisses
					// the dialog when the answer arrives.
					mDialogLoading.setCancelable(true);
					mDialogLoading.show(getSupportFragmentManager(), "dialog");
					
					// A null answer means no newer version and shows a toast; otherwise the update
					// dialog is shown for it. The answer is stored in mNewVersion even when null,
					// so a later checkUpdateFile works from the latest answer.
					app.getSystemConfigManager()
					.checkNewVersion()
					.register(new SystemConfigCallback.Stub() {
						@Override
						public void checkNewVersion(DNewVersion newVersion) {
							mNewVersion = newVersion;
							mDialogLoading.dismiss();
							 
							if (newVersion == null) {
								Toast.makeText(app.getApplicationContext(), "已经是最新版本", Toast.LENGTH_SHORT).show();
							} else {
								mDialogUpdateNewVersion.setNewVersion(newVersion,false);
								mDialogUpdateNewVersion.show(getSupportFragmentManager(), "dialog");
							}
						}
					});
				} else if (checkUpdateItemStatus == UPDATE_ING) {//正在下载则啥也不干
				}				
			}
		});
		
		//关于
		mBtnAbout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ActivitySetting.this,ActivityAbout.class);
				startActivity(intent);
			}
		});
		
		mBtnLogout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				mDialogLogoutAccount.show(getSupportFragmentManager(), "dialog");
			}
		});
		
		mDialogLogoutAccount.setBtnClickListener(new DialogLogoutAccount.BtnClickListener() {			
			@Override
			public void onOK() {
				mDialogLogoutAccount.dismiss();
				mDialogLoading.setContent("正在退出当前账户");
				// The user cannot dismiss this dialog; it stays until the logout broadcast moves
				// to the login screen.
				mDialogLoading.setCancelable(false);
				mDialogLoading.show(getSupportFragmentManager(), "dialog");
				
				onLogoutAccount();
			}
			
			@Override
			public void onCancel() {
				mDialogLogoutAccount.dismiss();				
			}
		});
		  
		// Logout completion is signalled by a local broadcast with this action. The receiver is
		// unregistered in onDestroy.
		IntentFilter intentFilter = new IntentFilter();
	    intentFilter.addAction("local_broadcast_logoutAccount");
	    LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(receiver, intentFilter);

	    //进入设置界面，检测下新版本
	    app.getSystemConfigManager()
		.checkNewVersion()
		.register(new SystemConfigCallback.Stub() {
			@Override
			public void checkNewVersion(DNewVersion newVersion) {
				// Only a non-null answer replaces mNewVersion, so a null one keeps any earlier
				// value. If a matching download is already on disk, checkUpdateFile puts the item
				// straight into state ed.
				if (newVersion != null)
				{
					mNewVersion = newVersion;
					checkUpdateFile();
				}
			}
		});	  
	}

	/**
	 * Only starts logout; the switch to the login screen happens later in receiver when the logout
	 * broadcast arrives.
	 */
	private void onLogoutAccount() {
		app.getLoginManager().logout();
		app.getAccountManager().logoutAccount();
	}

	/**
	 * On the logout action, opens the login screen and finishes this one so the user cannot return
	 * to it; other actions are ignored.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("local_broadcast_logoutAccount".equals(action)){
        	Intent mIntent = new Intent(ActivitySetting.this,ActivityLogin.class);
			startActivity(mIntent);
			finish();
        }
    }
	};
	
	 @Override
	 public void onDestroy() {
	 	LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(receiver);
	 	//去掉注册
	 	app.getDownloadManager().unregisterCallback(downloadCallback);
	 	super.onDestroy();
	 }
															   
	 /**
	  * Download events drive the update item. onStarted, onReceived and onSucc each hide the
	  * version text and new-version icon, show the progress bar and percentage, and set the state.
	  */
	 private DownloadCallback downloadCallback = new DownloadCallback.Stub() {
		@Override
		public void onGetFileSize(String url, long fileTotalSize) {
			// Once the size is known the download is under way, so clicks on the update item are
			// ignored from here.
			checkUpdateItemStatus = UPDATE_ING;
		}
																		
		@Override
		public void onStarted(String url) {
			mUpdateProgress.setProgress(0);
			mUpdateProgressTxt.setText("0%");
			mUpdateProgressing.setText("正在下载新版本");
			
			mCurrentVersionText.setVisibility(View.GONE);
			mUpdateProgressTxt.setVisibility(View.VISIBLE);
			mUpdateProgress.setVisibility(View.VISIBLE);
			mIconNewVersion.setVisibility(View.GONE);
			 
            checkUpdateItemStatus = UPDATE_ING;
		}

		@Override
		public void onReceived(String url,
		long receivedSize, long fileTotalSize) {
			// Percent done, using long arithmetic and truncating integer division; for example,
			// 1,999 of 4,000 bytes gives 199,900 / 4,000 = 49.
			long downloadProgress = (long) ((100 * receivedSize)/fileTotalSize);
			 
			mUpdateProgress.setProgress((int)downloadProgress);
			mUpdateProgressTxt.setText(downloadProgress+"%");
			mUpdateProgressing.setText("正在下载新版本");	
			
			mCurrentVersionText.setVisibility(View.GONE);
			mUpdateProgressTxt.setVisibility(View.VISIBLE);
			mUpdateProgress.setVisibility(View.VISIBLE);
			mIconNewVersion.setVisibility(View.GONE);
			
			checkUpdateItemStatus = UPDATE_ING;
		}
		 
	    @Override
		public void onSucc(String url) {
	    	mUpdateProgress.setProgress(100);
			mUpdateProgressTxt.setText("100%");
			mUpdateProgressing.setText("点击安装新版本");
			
			mCurrentVersionText.setVisibility(View.GONE);
			mUpdateProgressTxt.setVisibility(View.VISIBLE);
			mUpdateProgress.setVisibility(View.VISIBLE);
			mIconNewVersion.setVisibility(View.GONE);
			
			// checkUpdateFile verifies the file against mNewVersion's MD5. On a match it relabels
			// the item with the version name, and only then is the toast shown.
			if (checkUpdateFile())
			{
				Toast.makeText(getApplicationContext(), "下载成功", Toast.LENGTH_SHORT).show();
			}
			
		    checkUpdateItemStatus = UPDATE_ED;
		}
																		
	    @Override
		public void onFail(String url) {
			 super.onFail(url);
			 // A failed download returns the item to pre, so the next click checks again.
			 checkUpdateItemStatus = UPDATE_PRE;
		}
										    
		@Override
		public void onCancel(String url) {
			super.onCancel(url);
			// A cancelled download also returns the item to pre.
			checkUpdateItemStatus = UPDATE_PRE;
		}
	};


     
	/**
	 * Opens the update file with ACTION_VIEW and the APK MIME type so the system package installer
	 * handles it; NEW_TASK lets the installer start in its own task.
	 */
	private void installApk() {
		final File destination = new File(FileSystemManager.getUpdateFile().getAbsolutePath());
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(Intent.ACTION_VIEW);
		String type = "application/vnd.android.package-archive";
		intent.setDataAndType(Uri.fromFile(destination), type);
		startActivity(intent);
	}
     
	/**
	 * Returns true only when mNewVersion is set, the update file exists and its MD5 equals
	 * mNewVersion.fileMD5. A match sets state ed with the install label. A mismatch or a missing
	 * file resets the item to pre and shows the version text and new-version icon. When
	 * mNewVersion is null nothing changes. An IOException while hashing is printed, leaves views
	 * and state unchanged and returns false.
	 */
	private boolean checkUpdateFile() {
		boolean result = false;
		if (mNewVersion != null) {
			File fileUpdate = FileSystemManager.getUpdateFile();
			if(fileUpdate.exists()) {
				try {
					String fileMList5 = UtilsMD5.getFileMD5String(fileUpdate);
					if (mNewVersion.fileMD5.equals(fileMList5)) {
						//下载成功，提示安装
						mUpdateProgress.setProgress(100);
						mUpdateProgressTxt.setText("100%");
						mUpdateProgressing.setText("点击安装新版本:"+mNewVersion.versionName);

						mCurrentVersionText.setVisibility(View.GONE);
						mUpdateProgressTxt.setVisibility(View.VISIBLE);
						mUpdateProgress.setVisibility(View.VISIBLE);
						mIconNewVersion.setVisibility(View.GONE);
						 
						result = true;
						checkUpdateItemStatus = UPDATE_ED;
					} else {//文件校验不一致，恢复为待检测状态
						mUpdateProgress.setProgress(0);
						mUpdateProgressTxt.setText("100%");
						mUpdateProgressing.setText("新版本检测");
						 
						mCurrentVersionText.setVisibility(View.VISIBLE);
						mUpdateProgressTxt.setVisibility(View.GONE);
						mUpdateProgress.setVisibility(View.GONE);
						mIconNewVersion.setVisibility(View.VISIBLE);
						 
						checkUpdateItemStatus = UPDATE_PRE;
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}else{
				mUpdateProgress.setProgress(0);
				mUpdateProgressTxt.setText("100%");
				mUpdateProgressing.setText("新版本检测");
				 
				mCurrentVersionText.setVisibility(View.VISIBLE);
				mUpdateProgressTxt.setVisibility(View.GONE);
				mUpdateProgress.setVisibility(View.GONE);
				mIconNewVersion.setVisibility(View.VISIBLE);
				 
				checkUpdateItemStatus = UPDATE_PRE;
			}
		}
		
		return result;
	}
}
