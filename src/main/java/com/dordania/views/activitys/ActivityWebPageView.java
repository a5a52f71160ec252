/*
 * Shows one item's web page in a WebView, with optional score and comment buttons below it and a
 * one-entry share menu. onCreate sets up the WebView, may write a session cookie, then loads the
 * item's jumpUrl from the launching intent; initView greys out the bottom bar and init wires the
 * listeners. WebClient re-enables the bar once a started page finishes. Scoring state (isScored,
 * mScore) comes from getScoreNet and the score dialog, and drives the back-press reminder and the
 * score summary built through the DialogCallback methods. Sharing goes through
 * ActivitySelectForShare, a confirm dialog and the IM manager, whose results return as local
 * broadcasts shown as toasts.
 */
package com.dordania.views.activitys;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;
import com.dordania.R;
import com.dordania.callbacks.CommentScoreCallback;
import com.dordania.database.models.MOfficialMsg;
import com.dordania.database.models.MP2PChatMsg;
import com.dordania.models.DGroupChat;
import com.dordania.models.DItem;
import com.dordania.models.DMenuInfo;
import com.dordania.models.DOfficial;
import com.dordania.models.DUser;
import com.dordania.utils.ToastUtils;
import com.dordania.views.adapters.MenuListAdapter;
import com.dordania.views.dialogs.BaseCommonDeleteDialog;
import com.dordania.views.dialogs.DialogAddDiscoveryScore;
import com.dordania.views.dialogs.DialogLoadingDelete;
import com.dordania.views.dialogs.DialogSendShareMsg;
import com.dordania.views.dialogs.DialogShowReminder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ActivityWebPageView extends ActivityBase implements BaseCommonDeleteDialog.DialogCallback {

	/**
	 * Static and assigned in onCreate; setAuthCookie uses it, so that method only works after
	 * onCreate has run this assignment.
	 */
	@SuppressWarnings("deprecation")
	static public CookieManager cookieManager;
	/**
	 * Desktop-style user agent, applied only when isTablet(Context) reports a large or xlarge
	 * screen.
	 */
	private static final String ua = "Mozilla/5.0 (X11; U; Linux i686; en-US; rv:1.9.0.4) Gecko/20100101 Firefox/4.0";

	private Activity activity;
	private WebView mWebView;

	private RelativeLayout rootWebView;

	/**
	 * Read from the "needAuth" extra; when true, the session cookie is written before the first
	 * load.
	 */
	private boolean mNeedAuth = false;
	private ProgressBar pb;
	private DialogLoadingDelete mLoading;
	private View discoveryBottomView;
	private TextView discoveryCommentTv;
	private TextView discoveryScoreTv;
	private View mContentPanel;
	private ListView mList;
	private MenuListAdapter mAdapter;
	/**
	 * Taken from the "dItem" extra and dereferenced without a null check throughout, so the
	 * launching intent must carry it.
	 */
	private DItem mItemData;
	/**
	 * Stays 0 until the server returns a non-negative score or the user scores successfully;
	 * onInitContentViews maps it to a remark.
	 */
	private int mScore = 0;
	private DialogAddDiscoveryScore mDialogAddDiscoveryScore;
	private TextView mDiscoveryDialogMark;
	private DialogLoadingDelete mDialogLoading;
	/**
	 * Set by getScoreNet and by a successful score; while false with scoring enabled, leaving the
	 * page first shows the reminder dialog.
	 */
	private boolean isScored;
	private DialogShowReminder mDialogShowReminder;
	/**
	 * Gets its single share entry in init and is handed to mAdapter as its data.
	 */
	private List<DMenuInfo> menuInfoList = new ArrayList<DMenuInfo>();
	/**
	 * Finishes the activity when page script closes its window, which the settings allow it to
	 * open automatically.
	 */
	final class ChromeClient extends WebChromeClient {

		@Override
		public void onCloseWindow(WebView window) {
			super.onCloseWindow(window);
			activity.finish();
		}
	}

	/**
	 * Records whether the last navigation event was a page start or a redirect, so the bottom bar
	 * and loading dialog react only to a page that really started.
	 */
	final class WebClient extends WebViewClient {
		private final int PAGE_STARTED = 1;
		private final int PAGE_REDIRECTED = 2;
		/**
		 * Starts at 0, matching neither constant, so a finish reported before any start changes
		 * nothing.
		 */
		private int webViewPreviousState;

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// After a redirect, a finish is ignored until onPageStarted for the new URL sets
			// PAGE_STARTED again.
			webViewPreviousState = PAGE_REDIRECTED;
			// tel: links go to whichever app handles ACTION_VIEW; every other URL loads in this
			// WebView. Returning true stops the WebView from also loading the URL itself.
			if (url.startsWith("tel:")) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
			} else {
				view.loadUrl(url);
			}
			return true;
		}

		@Override
		public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
		}

		@Override
		@SuppressLint("NewApi")
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Every SSL error cancels the load, so such pages never display.
			handler.cancel();

		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Callbacks can arrive after finish() has begun; this returns before any dialog or
			// view is touched.
			if (activity == null || activity.isFinishing())
				return;
			// Swaps the bar to its enabled colours and icons, reversing the disabled look set in
			// initView.
			if (webViewPreviousState == PAGE_STARTED) {
				if (mLoading != null) {
					mLoading.dismiss();
					mLoading = null;
				}
				discoveryScoreTv.setClickable(true);
				discoveryCommentTv.setClickable(true);
				discoveryScoreTv.setTextColor(getResources().getColor(R.color.black_text));
				discoveryCommentTv.setTextColor(getResources().getColor(R.color.black_text));
				discoveryScoreTv.setCompoundDrawablesWithIntrinsicBounds(
						getResources().getDrawable(R.drawable.comment_icon_1), null, null, null);
				discoveryCommentTv.setCompoundDrawablesWithIntrinsicBounds(
						getResources().getDrawable(R.drawable.comment_icon_press_2), null, null, null);
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			webViewPreviousState = PAGE_STARTED;
			// The null check keeps a redirect chain from stacking loading dialogs; onPageFinished
			// clears the field so the next start can show a fresh one.
			if (mLoading == null) {
				mLoading = new DialogLoadingDelete();
				mLoading.setContent("加载中...");
				mLoading.show(getSupportFragmentManager(), "progress");
			}
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, so these two lines keep their
		// order.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.wz_web_page);
		activity = this;

		mWebView = (WebView) findViewById(R.id.web_view_page);
		mWebView.setWebChromeClient(new ChromeClient());
		mWebView.setWebViewClient(new WebClient());

		final WebSettings ws = mWebView.getSettings();

		if (isTablet(getBaseContext())) {
			ws.setUserAgentString(ua);
		}
		ws.setUseWideViewPort(true);
		ws.setJavaScriptEnabled(true);

		ws.setSupportZoom(true);
		ws.setBuiltInZoomControls(false);
		ws.setSavePassword(false);
		ws.setSaveFormData(false);
		ws.setJavaScriptCanOpenWindowsAutomatically(true);
		ws.setCacheMode(WebSettings.LOAD_DEFAULT);
		ws.setAllowFileAccess(true);

		// HTML5 configuration parametersettings.
		ws.setDatabaseEnabled(true);
		ws.setDomStorageEnabled(true);
		// The HTML5 database is stored under the app's private files directory.
		String path = getFilesDir().getAbsolutePath();
		ws.setDatabasePath(path);

		// Creating the sync manager here is what makes CookieSyncManager.getInstance() in
		// setAuthCookie work.
		CookieSyncManager.createInstance(this);
		cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);

		mNeedAuth = getIntent().getBooleanExtra("needAuth", false);
		mItemData = getIntent().getParcelableExtra("dItem");
		boolean isFit = getIntent().getBooleanExtra("fitWebInPage", false);
		// With no jumpUrl nothing is loaded and no download listener is set, but the title, bar
		// and menu are still built below.
		if (mItemData.jumpUrl != null) {
			if (mNeedAuth) {
				// The cookie is written before loadUrl so that the first request already carries
				// it.
				setAuthCookie(mItemData.jumpUrl);
			}
			if (isFit) {
				ws.setLoadWithOverviewMode(true);
			}
			mWebView.loadUrl(mItemData.jumpUrl);
			mWebView.invalidate();
			// open url with system browser.
			mWebView.setDownloadListener(new DownloadListener() {

				@Override
				public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype,
						long contentLength) {
					// Downloads are not handled in the WebView; the URL goes to another app
					// through ACTION_VIEW.
					Uri uri = Uri.parse(url);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				}
			});
		}
		includePageTitle();
		mPageTitle.setTitleName(mItemData.itemName);
		// initView must run before init, which uses the views and adapter created there.
		initView();
		init();

		IntentFilter filter = new IntentFilter();
		filter.addAction("local_broadcast_sendGroupMsg");
		filter.addAction("local_broadcast_sendOfficialMsg");
		filter.addAction("local_broadcast_sendP2PMsg");
		// Registered on the application context and removed in onDestroy; the actions are the
		// three share results handled by mReceiver.
		LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(mReceiver, filter);
	}
	
	@Override
	protected void initView() {
		// The score and comment buttons start grey and unclickable; WebClient.onPageFinished
		// enables them after the first page that really started has finished.
		rootWebView = (RelativeLayout) findViewById(R.id.root_rl_web_view);
		discoveryBottomView = findViewById(R.id.discovery_bottom_View);
		discoveryCommentTv = (TextView) findViewById(R.id.discovery_comment_tv);
		discoveryScoreTv = (TextView) findViewById(R.id.discovery_score_tv);
		discoveryScoreTv.setClickable(false);
		discoveryCommentTv.setClickable(false);
		discoveryScoreTv.setTextColor(getResources().getColor(R.color.gray_text));
		discoveryCommentTv.setTextColor(getResources().getColor(R.color.gray_text));
		discoveryScoreTv.setCompoundDrawablesWithIntrinsicBounds(
				getResources().getDrawable(R.drawable.comment_icon_press), null, null, null);
		discoveryCommentTv.setCompoundDrawablesWithIntrinsicBounds(
				getResources().getDrawable(R.drawable.comment_icon_2), null, null, null);
		mContentPanel = findViewById(R.id.title_more_select_panel);
		mList = (ListView) findViewById(R.id.title_more_select_list);
		mAdapter = new MenuListAdapter(getApplicationContext());
		mList.setAdapter(mAdapter);
	}
	
	@Override
	protected void init() {
		// The menu holds one entry with code 11. The item click handler checks only that an item
		// exists, not its code.
		DMenuInfo dMenuInfo = new DMenuInfo();
		dMenuInfo.menuName = "分享";
		dMenuInfo.menuCode = 11;
		menuInfoList.add(dMenuInfo);
		mAdapter.setData(menuInfoList);
		
		mDialogAddDiscoveryScore = new DialogAddDiscoveryScore();

		// When comments are disabled, the comment button is removed rather than greyed.
		if (mItemData.enableComment) {
			discoveryCommentTv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					startActivity(
							new Intent(getApplicationContext(), ActivityComment.class).putExtra("dItem", mItemData));
				}
			});
		} else {
			discoveryCommentTv.setVisibility(View.GONE);
		}
		if (mItemData.enableScore) {
			// The fetch is asynchronous, so isScored and mScore keep their defaults until its
			// callback arrives.
			getScoreNet();
			discoveryScoreTv.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Already scored: shows a BaseCommonDeleteDialog. This activity implements its
					// DialogCallback through onGetLayoutId and onInitContentViews, which display
					// the current score.
					if (isScored) {
						BaseCommonDeleteDialog deleteDialog = new BaseCommonDeleteDialog();
						deleteDialog.show(getSupportFragmentManager(), "dialog");
					} else {
						mDialogAddDiscoveryScore.setTitle("添加评分", "");
						mDialogAddDiscoveryScore.show(getFragmentManager(), "dialog");
					}
				}
			});
		} else {
			discoveryScoreTv.setVisibility(View.GONE);
		}

		// The score string from the dialog is parsed once for the request and again on success; a
		// non-numeric string would make Integer.parseInt throw. On success isScored turns true, so
		// back presses no longer remind.
		mDialogAddDiscoveryScore.setBtnOKClickListener(new DialogAddDiscoveryScore.DiscoveryDialogBtnClick() {

			@Override
			public void onClick(final String mScored) {
				app.getCommentScoreManager().scoreItem(mItemData.itemId, Integer.parseInt(mScored))
						.register(new CommentScoreCallback.Stub() {
							@Override
							public void scoreItem(long itemId) {
								isScored = true;
								mScore = Integer.parseInt(mScored);
								ToastUtils.show(getApplicationContext(), "打分成功");
								mDialogAddDiscoveryScore.dismiss();
								mDialogLoading.dismiss();
							}

							@Override
							public void onFail(String failMsg) {
								ToastUtils.show(getApplicationContext(), failMsg);
								if (mDialogLoading != null) {
									mDialogLoading.dismiss();
									mDialogLoading = null;
								}
							}
						});
				// The loading dialog is shown after the callback is registered; both success and
				// failure dismiss it.
				mDialogLoading = new DialogLoadingDelete();
				mDialogLoading.setContent("正在发布...");
				mDialogLoading.show(getSupportFragmentManager(), "dialog");
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("score", "发布评分");
				MobclickAgent.onEvent(getApplicationContext(), "commentScore", map);
			}
		});

		// The whole bottom bar hides only when neither comments nor scores are enabled.
		if (!mItemData.enableComment && !mItemData.enableScore) {
			discoveryBottomView.setVisibility(View.GONE);
		}
		// Tapping the panel outside the list hides the share menu.
		mContentPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mContentPanel.setVisibility(View.GONE);
			}
		});
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				DMenuInfo info = mAdapter.getItem(position);
				if (info != null) {
					Intent intent = new Intent(getApplicationContext(), ActivitySelectForShare.class);
					// Request code 3 is the one onActivityResult checks to open the send
					// confirmation.
					startActivityForResult(intent, 3);
				}
				mContentPanel.setVisibility(View.GONE);
			}
		});

		// Shown by onBackPressed when scoring is enabled but not done: "go score" opens the score
		// dialog, cancel finishes the activity.
		mDialogShowReminder = new DialogShowReminder();
		mDialogShowReminder.setBtnClickListener(new DialogShowReminder.BtnClickListener() {

			@Override
			public void onGoScore() {
				mDialogShowReminder.dismiss();
				mDialogAddDiscoveryScore.setTitle("添加评分", "");
				mDialogAddDiscoveryScore.show(getFragmentManager(), "dialog");
			}

			@Override
			public void onCancel() {
				mDialogShowReminder.dismiss();
				finish();
			}
		});
	}
	
	/**
	 * Reports share results as toasts. P2P and official sends count as successful when their
	 * message extra is present; group sends use the int extra "requestCode": 0 success, 1 failure,
	 * and any other value, including the missing default -1, shows nothing.
	 */
	BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();
			if ("local_broadcast_sendP2PMsg".equals(action)) {
				MP2PChatMsg mP2pChatMsg = (MP2PChatMsg) intent.getSerializableExtra("p2pChatMsg");
				if (mP2pChatMsg != null) {
					Toast.makeText(getApplicationContext(), "分享成功", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplicationContext(), "分享失败", Toast.LENGTH_SHORT).show();
				}
			} else if ("local_broadcast_sendGroupMsg".equals(action)) {
				int resultCode = intent.getIntExtra("requestCode", -1);
				switch (resultCode) {
				case 0:
					Toast.makeText(getApplicationContext(), "分享成功", Toast.LENGTH_SHORT).show();
					break;
				case 1:
					Toast.makeText(getApplicationContext(), "分享失败", Toast.LENGTH_SHORT).show();
					break;
				}
			} else if ("local_broadcast_sendOfficialMsg".equals(action)) {
				MOfficialMsg mOffcialMsg = (MOfficialMsg) intent.getSerializableExtra("officialMsg");
				if (mOffcialMsg != null) {
					Toast.makeText(getApplicationContext(), "分享成功", Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getApplicationContext(), "分享失败", Toast.LENGTH_SHORT).show();
				}
			}
		}
	};
	
	/**
	 * Reads the stored session key, falling back to an empty string when the preferences are null
	 * or the key is absent. It then writes it as the x-session-key cookie for
	 * GlobalConfig.HOST_DISCOVER_ROOT.
	 */
	private void setAuthCookie(String url) {
		SharedPreferences mSharedPreferences = app.getUserInfoSharedPre();
		String sessionKey = "";
		if (mSharedPreferences != null) {
			sessionKey = mSharedPreferences.getString("user_info_session_key", "");
		}

		cookieManager.setCookie(common.GlobalConfig.HOST_DISCOVER_ROOT, "x-session-key=" + sessionKey);
		// sync() pushes the cookie to persistent storage so the WebView's requests can send it.
		CookieSyncManager.getInstance().sync();
	}

	@Override
	protected void onClickMore() {
		// Opens the share menu panel; a list tap or a background tap hides it again.
		mContentPanel.setVisibility(View.VISIBLE);
	}
	@Override
	public int onGetLayoutId() {
		// Layout for the score summary dialog that onInitContentViews then fills.
		return R.layout.wz_dialog_discovery_show_score;
	}

	@Override
	public void onInitContentViews(View rootView, final DialogFragment dialog) {
		TextView mShowScore = (TextView) rootView.findViewById(R.id.dialog_discovery_scored);
		mShowScore.setText(String.valueOf(mScore));
		View btnCancel = rootView.findViewById(R.id.dialog_btn_cancel_discovery);
		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();

			}
		});
		mDiscoveryDialogMark = (TextView) rootView.findViewById(R.id.dialog_discovery_mark);
		// Each band covers 20 points: for example mScore 75 falls in 61–80 and gets the "useful"
		// remark. A value outside 0–100 matches no band and leaves the layout's own text.
		if (mScore >= 0 && mScore <= 20) {
			mDiscoveryDialogMark.setText("浪费时间！");
		} else if (21 <= mScore && mScore <= 40) {
			mDiscoveryDialogMark.setText("基本看不懂讲的什么！");
		} else if (41 <= mScore && mScore <= 60) {
			mDiscoveryDialogMark.setText("普普通通。");
		} else if (61 <= mScore && mScore <= 80) {
			mDiscoveryDialogMark.setText("不错，有用的课程。");
		} else if (81 <= mScore && mScore <= 100) {
			mDiscoveryDialogMark.setText("太棒了，非常精彩！");
		}
	}

	/**
	 * 获得打分结果
	 */
	private void getScoreNet() {
		// Asynchronous; a negative score from the server is ignored, so mScore keeps its previous
		// value (0 at first) while isScored is still updated.
		app.getCommentScoreManager().getItemScore(mItemData.itemId).register(new CommentScoreCallback.Stub() {
			@Override
			public void getItemScore(boolean isSocred, int score, int totalScore, int totalUser) {
				isScored = isSocred;
				if (score >= 0) {
					mScore = score;
				}
			}

			@Override
			public void onFail(String failMsg) {
				ToastUtils.show(getApplicationContext(), failMsg);
			}
		});
	}

	private boolean isTablet() {
		Display display = getWindowManager().getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		double x = dm.widthPixels / dm.densityDpi;
		double y = dm.heightPixels / dm.densityDpi;
		double screenInches = Math.sqrt(x * x + y * y);
		return screenInches >= 9.0;
	}

	public boolean isTablet(Context context) {
		// Masks out the screen-size bits of screenLayout; the literal 4 equals
		// Configuration.SCREENLAYOUT_SIZE_XLARGE, so the result is true for large or xlarge
		// screens.
		boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == 4);
		boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
		return (xlarge || large);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handles the share picker's result. dataType 0 is a user, 1 a group chat and 2 an
		// official account; any other value or a null resultData does nothing. Each case asks for
		// confirmation with the target's name, and OK sends the item via the IM manager, whose
		// result comes back through mReceiver.
		if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
			int dataType = data.getIntExtra("dataType", -1);
			switch (dataType) {
			case 0:// 同事
				final DUser user = data.getParcelableExtra("resultData");
				if (user != null) {
					dialogSendUserCard = new DialogSendShareMsg();
					dialogSendUserCard.setBtnClickListener(new DialogSendShareMsg.BtnClickListener() {

						@Override
						public void onOK() {
							app.getIMManager().sendP2PMessageShare(user.userId, mItemData.itemId);
							dialogSendUserCard.dismiss();
						}

						@Override
						public void onCancel() {
							dialogSendUserCard.dismiss();
						}
					});
					dialogSendUserCard.setContent(user.userName);
					FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
					fragmentTransaction.add(dialogSendUserCard, "dialog");
					// commitAllowingStateLoss is needed because onActivityResult can run before
					// state is restored; a plain commit there would throw IllegalStateException.
					fragmentTransaction.commitAllowingStateLoss();
				}
				break;
			case 1:
				final DGroupChat groupChat = data.getParcelableExtra("resultData");
				if (groupChat != null) {
					dialogSendUserCard = new DialogSendShareMsg();
					dialogSendUserCard.setBtnClickListener(new DialogSendShareMsg.BtnClickListener() {

						@Override
						public void onOK() {
							app.getIMManager().sendGroupMessageShare(groupChat.groupId, mItemData.itemId);
							dialogSendUserCard.dismiss();
						}

						@Override
						public void onCancel() {
							dialogSendUserCard.dismiss();
						}
					});
					dialogSendUserCard.setContent(groupChat.groupName);
					FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
					fragmentTransaction.add(dialogSendUserCard, "dialog");
					fragmentTransaction.commitAllowingStateLoss();
				}

				break;
			case 2:
				final DOfficial official = data.getParcelableExtra("resultData");
				if (official != null) {
					dialogSendUserCard = new DialogSendShareMsg();
					dialogSendUserCard.setBtnClickListener(new DialogSendShareMsg.BtnClickListener() {

						@Override
						public void onOK() {
							app.getIMManager().sendOfficialMessageShare(official.officialId, mItemData.itemId);
							dialogSendUserCard.dismiss();
						}

						@Override
						public void onCancel() {
							dialogSendUserCard.dismiss();
						}
					});
					dialogSendUserCard.setContent(official.officialName);
					FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
					fragmentTransaction.add(dialogSendUserCard, "dialog");
					fragmentTransaction.commitAllowingStateLoss();
				}
				break;
			}
		}
	}

	/**
	 * Holds the latest confirm dialog so its own button listener can dismiss it; each share result
	 * replaces it.
	 */
	protected DialogSendShareMsg dialogSendUserCard;

	@Override
	protected void onClickBack() {
		this.onBackPressed();
	}

	@Override
	public void onBackPressed() {
		// Back first walks the WebView history; only at its first page does it remind about
		// scoring or leave.
		if (mWebView.canGoBack()) {
			mWebView.goBack();
		} else {
			if (mItemData.enableScore && !isScored) {
				mDialogShowReminder.show(getFragmentManager(), "dialog");
			} else {
				super.onBackPressed();
			}
		}
	}

	@Override
	protected void onPause() {
		mWebView.onPause();// 暫停網頁中正在播放的視頻
		super.onPause();
	}

	@Override
	protected void onResume() {
		// Logs an analytics event on every resume, tagged with the item's name.
		HashMap<String, String> map = new HashMap<>();
		map.put("courseName", mItemData.itemName);
		MobclickAgent.onEvent(getApplicationContext(), "courseWare", map);
		this.mWebView.onResume();
		super.onResume();
	};

	@Override
	protected void onStop() {
		// Stops any load in progress when the activity is no longer visible.
		mWebView.stopLoading();
		super.onStop();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onDestroy() {
		// Unregisters the receiver added in onCreate. The WebView is detached from its parent
		// before destroy() is called.
		LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(mReceiver);
		if (mWebView != null) {
			rootWebView.removeView(mWebView);
			mWebView.onPause();
			mWebView.destroy();
		}
		
		// Clears every cookie, including the session cookie from setAuthCookie, so each new
		// opening with needAuth writes it again.
		CookieManager.getInstance().removeAllCookie();
		super.onDestroy();
	}
}
