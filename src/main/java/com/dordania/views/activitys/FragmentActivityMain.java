/*
 * Hosts the main screen, where four tabs (messages, contacts, discovery, mine) are each backed by
 * a fragment and tied to a ViewPager through TabsAdapter. During creation it starts feedback sync,
 * shows the feature intro once per new version code, checks for an app update and offers the
 * update dialog, and fetches community state. Counts from the community and conversation managers
 * drive badges on the mine and message tabs. Listeners and the local logout receiver registered in
 * init are released in onDestroy, while the download callback is held only between onResume and
 * onPause. When the user is disabled, it opens the login screen after a short delay and closes.
 */
package com.dordania.views.activitys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.widget.TabHost;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.push.FeedbackPush;
import com.dordania.R;
import com.dordania.DordaNiaApplication;
import com.dordania.callbacks.CommunityCallback;
import com.dordania.callbacks.DownloadCallback;
import com.dordania.callbacks.SystemConfigCallback;
import com.dordania.direwolf.DireWolf;
import com.dordania.managers.CommunityManager;
import com.dordania.managers.ConversationManager;
import com.dordania.managers.FileSystemManager;
import com.dordania.managers.NotificationsManager;
import com.dordania.models.DNewVersion;
import com.dordania.utils.UtilsMD5;
import com.dordania.utils.UtilsOSInfo;
import com.dordania.views.adapters.TabsAdapter;
import com.dordania.views.components.MainTabView;
import com.dordania.views.components.ViewTitleBar;
import com.dordania.views.components.WZMainTitleBar;
import com.dordania.views.dialogs.DialogUpdateNewVersion;
import com.dordania.views.fragments.FragmentContacts;
import com.dordania.views.fragments.FragmentDiscovery;
import com.dordania.views.fragments.FragmentMine;
import com.dordania.views.fragments.FragmentMsgList;

import java.io.File;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class FragmentActivityMain extends ActivityBase implements CommunityManager.CommunityStateChangeListener, ConversationManager.NewMsgCountChangeListener {
	
	MainTabView mViewMsgList;
	MainTabView mViewContact;
	MainTabView mViewDiscovery;
	MainTabView mViewMine;

	TabsAdapter mTabsAdapter;
	
	TabHost mTabHost;
	ViewPager mViewPager;
	
	DrawerLayout mDrawerLayout;
	WZMainTitleBar mTitleBar;

	FeedbackAgent fb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.wz_fragment_tabs_pager);
		initUmengFeedback();
		if (savedInstanceState != null) {
			// Restores the tab whose tag was stored by onSaveInstanceState; this relies on
			// mTabHost being set up by this point.
			mTabHost.setCurrentTabByTag(savedInstanceState.getString("tab"));
		}
		MobclickAgent.onEvent(getApplicationContext(), "yuantong");
		// 根据本地的读新特性，来控制是否要显示新特性页面
		int readNewFuture = app.getAppInfoSharedPre().getInt("readNewFuture", 0);
		int currentVersionCode = UtilsOSInfo.getVersionCode(app.getApplicationContext());
		if (readNewFuture < currentVersionCode) {
			// 读新新特性
			Intent newIntent = new Intent(this, ActivityFeatureIntro.class);
			startActivity(newIntent);

			// commit writes synchronously, so the stored code is updated before onCreate goes on.
			app.getAppInfoSharedPre().edit().putInt("readNewFuture", currentVersionCode).commit();
		}
		NotificationsManager.clearAllNotifys(getApplicationContext());
	}

	private void initUmengFeedback() {

		fb = new FeedbackAgent(this);
		// Syncs feedback with the Umeng service and turns on push for feedback replies.
		fb.sync();
		fb.removeWelcomeInfo();
		FeedbackPush.getInstance(this).init(true);

	}


	@Override
	protected void initView() {
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mTitleBar = (WZMainTitleBar) findViewById(R.id.main_layout_title_bar);
		mTitleBar.setClickTitleAvatarListener(new ViewTitleBar.IClickTitle() {

			@Override
			public void onClick() {
				Intent intent = new Intent(FragmentActivityMain.this, ActivityProfile.class);
				// Sends the account's current user object and user id to the profile screen.
				intent.putExtra("userData", DordaNiaApplication.getSelf().getAccountManager().mUser);
				intent.putExtra("userId", app.getUserId_2());

				FragmentActivityMain.this.startActivity(intent);
			}
		});
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup();

		mViewPager = (ViewPager) findViewById(R.id.pager);


		// Tabs are added in the order below. Their tags ("msgList", "contacts", "discover",
		// "mine") are the values saved and restored under "tab".
		mTabsAdapter = new TabsAdapter(this, mTabHost, mViewPager);

		// Created once here and reused by every update check in init.
		mDialogUpdateNewVersion = new DialogUpdateNewVersion();

		mViewMsgList = new MainTabView(getApplicationContext());
		mViewMsgList.setTabName("消息");
		mViewMsgList.setIcon(R.drawable.wz_tab_icon_news_selector);
		mTabsAdapter.addTab(mTabHost.newTabSpec("msgList").setIndicator(mViewMsgList), FragmentMsgList.class, null);

		mViewContact = new MainTabView(getApplicationContext());
		mViewContact.setTabName("通讯录");
		mViewContact.setIcon(R.drawable.wz_tab_icon_contacts_selector);
		mTabsAdapter.addTab(mTabHost.newTabSpec("contacts").setIndicator(mViewContact), FragmentContacts.class, null);


		mViewDiscovery = new MainTabView(getApplicationContext());
		mViewDiscovery.setTabName("发现");
		mViewDiscovery.setIcon(R.drawable.wz_tab_icon_discoery_selector);
		mTabsAdapter.addTab(mTabHost.newTabSpec("discover").setIndicator(mViewDiscovery), FragmentDiscovery.class, null);
		mViewMine = new MainTabView(getApplicationContext());
		mViewMine.setTabName("我的");
		mViewMine.setIcon(R.drawable.wz_tab_icon_person_selector);
		mTabsAdapter.addTab(mTabHost.newTabSpec("mine").setIndicator(mViewMine), FragmentMine.class, null);
	}
	
	String nickName;
	String avatarUrl ;
	private DialogUpdateNewVersion mDialogUpdateNewVersion;
	@Override
	protected void init() {
		app.getAccountManager().getAccount();
		
		// Copied from the account's mUser at this moment; later changes to mUser are not reflected
		// in these fields.
		nickName = DordaNiaApplication.getSelf().getAccountManager().mUser.userName;
		avatarUrl = DordaNiaApplication.getSelf().getAccountManager().mUser.avatarUrl;
		app.getSystemConfigManager().checkNewVersion().register(new SystemConfigCallback.Stub() {
			@Override
			public void checkNewVersion(DNewVersion newVersion) {
				// A null result means no update is offered. If a downloaded update file exists and
				// its MD5 matches fileMD5, the dialog gets true; a missing file or a different
				// hash gets false. If reading the hash throws IOException, no dialog is shown.
				if (null != newVersion) {
					File update = FileSystemManager.getUpdateFile();
					if(update.exists()) {
						try {
							String filemd5 = UtilsMD5.getFileMD5String(update);
							if(newVersion.fileMD5.equals(filemd5)) {
								// 安装新版本
								mDialogUpdateNewVersion.setNewVersion(newVersion, true);
								mDialogUpdateNewVersion.show(getSupportFragmentManager(), "dialog");
							} else {
								// 弹出提示对话框
								mDialogUpdateNewVersion.setNewVersion(newVersion, false);
								mDialogUpdateNewVersion.show(getSupportFragmentManager(), "dialog");
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					} else {
						// 弹出提示对话框
						mDialogUpdateNewVersion.setNewVersion(newVersion, false);
						mDialogUpdateNewVersion.show(getSupportFragmentManager(), "dialog");
					}	
				}
			}
		});

		// A "local_broadcast_logoutAccount" broadcast finishes this screen through
		// mLogoutReceiver.
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mLogoutReceiver, new IntentFilter("local_broadcast_logoutAccount"));
		app.getCommunityManager().registerNewCountChangeListener(this);
		app.getCommunityManager().fetchCommunity().register(new CommunityCallback.Stub() {
			
			@Override
			public void onFail(String failMsg) {
				Toast.makeText(getApplicationContext(), failMsg, Toast.LENGTH_LONG).show();
			}

		});
		app.getConversationManager().setNewMsgCountChangeListener(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the visible tab's tag so onCreate can reselect it after recreation.
		outState.putString("tab", mTabHost.getCurrentTabTag());
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Registered only while resumed, so download success toasts appear only while this screen
		// is in front.
		app.getDownloadManager().registerCallback(downloadCallback);

		long userId = app.getUserInfoSharedPre().getLong("user_info_user_id", 0);
		// The stored id defaults to 0, so the title bar request runs only when a positive user id
		// is saved.
		if (userId > 0) {
			DireWolf.getInstance().addUserRequest(mTitleBar, userId);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		app.getDownloadManager().unregisterCallback(downloadCallback);
	}

	@Override
	protected void onDestroy() {
		app.getCommunityManager().unregisterNewCountChangeListener(this);
		app.getConversationManager().removeNewMsgCountChangeListener();
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mLogoutReceiver);
		super.onDestroy();
	}
	
	private DownloadCallback downloadCallback = new DownloadCallback.Stub() {
		@Override
		public void onStarted(String croupierPath) {
			super.onStarted(croupierPath);
		};
		
		@Override
		public void onSucc(String savePath) {
			Toast.makeText(getApplicationContext(), "下载成功", Toast.LENGTH_SHORT).show();
		}

	};

	BroadcastReceiver mLogoutReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	public void communityStateChange(String communityName, int newCount) {
		// Any positive count shows the tip on the mine tab; zero or a negative count hides it.
		if (newCount > 0) {
			mViewMine.showNewTip(true);
		} else {
			mViewMine.showNewTip(false);
		}
	}

	@Override
	public void NewMsgCountChange(int totalNewMsg) {
		// Passes the total unread count straight to the message tab.
		mViewMsgList.setTxtNewMsgCount(totalNewMsg);
	}

	////////////////用户因主动退出或者被踢出登录的逻辑

	private boolean isUserDisable = false;

	@Override
	protected void onUserDisable() {
		// The flag is never reset, so repeated calls on this instance schedule only one switch to
		// login.
		if (!isUserDisable) {
			isUserDisable = true;
			// After 1500 ms, the task on the Timer's own thread starts the login screen and
			// finishes this activity.
			new Timer().schedule(new TimerTask() {
				@Override
				public void run() {
					startActivity(new Intent(getApplicationContext(), ActivityLogin.class));
					FragmentActivityMain.this.finish();
				}
			}, 1500);
		}
	}

}
