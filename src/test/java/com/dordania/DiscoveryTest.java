package com.dordania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.dordania.models.DComment;
import com.dordania.models.DItem;
import com.dordania.models.DUser;
import com.dordania.views.activitys.ActivityChat;
import com.dordania.views.activitys.ActivityComment;
import com.dordania.views.activitys.ActivitySelectForShare;
import com.dordania.views.activitys.ActivityWebPageView;
import com.dordania.views.activitys.FragmentActivityMain;
import com.dordania.views.dialogs.DialogAddDiscoveryScore;
import com.dordania.views.dialogs.DialogDeleteItem;
import com.dordania.views.dialogs.DialogSendShareMsg;
import com.dordania.views.dialogs.DialogShowReminder;
import com.dordania.views.discovery.ModuleActivity;
import com.dordania.views.pulltorefresh.PullToRefreshBase;
import com.dordania.views.pulltorefresh.PullToRefreshListView;
import com.dordania.views.viewpagerindicator.TabPageIndicator;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The Discover tab, module lists, an item's page, its score and comments, sharing it. */
public class DiscoveryTest extends AppTest {

	/** Logs in, starts the app and opens the Discover tab. */
	private FragmentActivityMain discoverTab(String mobile) {
		logIn(mobile);
		FragmentActivityMain main = next(startFromSplash(), FragmentActivityMain.class);
		TabHost tabs = view(main, android.R.id.tabhost);
		tabs.setCurrentTabByTag("discover"); // what a tap on the tab does (Robolectric's TabHost has no tab strip)
		shadowOf(main).getNextStartedActivity(); // the feature intro
		return main;
	}

	/** Flings the list to a position, as a finger does, and lets the scroll come to rest. */
	private void fling(ListView list, int position) {
		list.smoothScrollToPosition(position);
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
	}

	/** Drags the list down by 300 px and lets go. */
	private static void pullDown(View list) {
		long t = SystemClock.uptimeMillis();
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
		for (int i = 0; i < actions.length; i++) {
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, actions[i], 100, 50 + 150 * Math.min(i, 2), 0));
		}
	}

	/** Lets the time pass, on the clock and on the main looper. */
	private void pause(long ms) {
		long end = System.currentTimeMillis() + ms;
		waitFor(ms + " ms", () -> System.currentTimeMillis() > end);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Opens the 资讯 module from the Discover tab and an item of its first tab (position 1: the newest). */
	private ActivityWebPageView openNewsItem(FragmentActivityMain main, final int position) {
		TableLayout grid = view(main, R.id.grid_item_layout);
		waitFor("the module grid", () -> grid.getChildCount() > 0);
		((TableRow) grid.getChildAt(0)).getChildAt(0).performClick();
		ModuleActivity module = next(main, ModuleActivity.class);
		ViewPager pager = view(module, R.id.view_pager);
		ListView news = ((PullToRefreshListView) pager.getChildAt(0).findViewById(R.id.log_list_view)).getRefreshableView();
		waitFor("the items", () -> news.getCount() > position + 1);
		news.performItemClick(row(news, position), position, 0);
		ActivityWebPageView page = next(module, ActivityWebPageView.class);
		shadowOf((WebView) view(page, R.id.web_view_page)).performSuccessfulPageLoadClientCallbacks();
		shadowOf(Looper.getMainLooper()).idle();
		return page;
	}

	/** GETs a page as the WebView does, with a cookie; returns the status and the body. */
	private static String get(String url, String cookie) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		if (cookie != null) c.setRequestProperty("Cookie", cookie);
		InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
		return c.getResponseCode() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}

	/** The comments listed, newest first. */
	private static List<String> comments(ListView list) {
		List<String> out = new ArrayList<String>();
		for (int i = 1; i < list.getCount() - 1; i++) out.add(((DComment) list.getItemAtPosition(i)).content);
		return out;
	}

	/** The list's row at a position, scrolled into view. */
	private static View row(ListView list, int position) {
		list.setSelection(position);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // a frame lays the rows out
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	@Test
	public void discoverHomeShowsBannersAndModules() {
		FragmentActivityMain main = discoverTab("13800000004");
		TableLayout grid = view(main, R.id.grid_item_layout);
		waitFor("the module grid", () -> grid.getChildCount() > 0);
		TableRow row = (TableRow) grid.getChildAt(0);
		assertEquals(Arrays.asList("资讯", "学习", "活动"), texts(row));
		ViewGroup recommended = view(main, R.id.moudle_item_layout);
		assertEquals(2, recommended.getChildCount());
		assertEquals(Arrays.asList("资讯", "远通科技年会圆满举行", "回顾一年，展望未来"), texts(recommended.getChildAt(0)));

		// the banner on show opens its item's page, signed in
		ViewGroup banners = view(main, R.id.banner_pager);
		View first = null;
		for (int i = 0; i < banners.getChildCount(); i++) {
			if (texts(banners.getChildAt(i)).contains("远通科技年会")) first = banners.getChildAt(i);
		}
		first.performClick();
		Intent page = shadowOf(main).getNextStartedActivity();
		assertEquals(ActivityWebPageView.class.getName(), page.getComponent().getClassName());
		assertTrue(page.getBooleanExtra("needAuth", false));
		assertEquals(101, ((DItem) page.getParcelableExtra("dItem")).itemId);

		// a recommended module opens on its module's tabs; a module of one category shows no tabs
		recommended.getChildAt(1).performClick();
		ModuleActivity module = next(main, ModuleActivity.class);
		assertEquals(Arrays.asList("技术", "管理"), texts(view(module, R.id.indicator)));
		row.getChildAt(2).performClick();
		assertEquals(View.GONE, view(next(main, ModuleActivity.class), R.id.indicator).getVisibility());
	}

	@Test
	public void moduleListsItemsPerCategoryAndPagesToTheEnd() {
		FragmentActivityMain main = discoverTab("13800000004");
		TableLayout grid = view(main, R.id.grid_item_layout);
		waitFor("the module grid", () -> grid.getChildCount() > 0);
		((TableRow) grid.getChildAt(0)).getChildAt(0).performClick();
		ModuleActivity module = next(main, ModuleActivity.class);
		TabPageIndicator tabs = view(module, R.id.indicator);
		assertEquals(Arrays.asList("公司新闻", "行业动态"), texts(tabs));
		ViewPager pager = view(module, R.id.view_pager);

		// 12 news items: a page of 10, then the last 2 when the list is flung to its end
		ListView news = ((PullToRefreshListView) pager.getChildAt(0).findViewById(R.id.log_list_view)).getRefreshableView();
		waitFor("the first page", () -> news.getCount() > 2);
		assertEquals(10, news.getAdapter().getCount() - 2); // less the pull header and the footer
		fling(news, news.getCount() - 1);
		waitFor("the next page", () -> news.getAdapter().getCount() - 2 == 12);
		assertEquals("公司成立十周年", ((DItem) news.getItemAtPosition(12)).itemName);
		View footer = news.getAdapter().getView(news.getCount() - 1, null, news);
		assertEquals(Arrays.asList("已经到底了"), texts(footer));
		fling(news, news.getCount() - 1);
		assertEquals(12, news.getAdapter().getCount() - 2);

		// pulled down from the top, the list reloads its first page
		PullToRefreshListView pull = (PullToRefreshListView) pager.getChildAt(0).findViewById(R.id.log_list_view);
		fling(news, 0);
		pullDown(pull);
		assertEquals(PullToRefreshBase.State.REFRESHING, pull.getState());
		waitFor("the first page again", () -> news.getAdapter().getCount() - 2 == 10);
		assertEquals(PullToRefreshBase.State.RESET, pull.getState());

		// the other tab lists its own category
		((ViewGroup) tabs.getChildAt(0)).getChildAt(1).performClick();
		assertEquals(1, pager.getCurrentItem());
		ListView trends = ((PullToRefreshListView) pager.getChildAt(1).findViewById(R.id.log_list_view)).getRefreshableView();
		waitFor("the other tab's items", () -> trends.getCount() > 2);
		assertEquals("移动办公趋势报告", ((DItem) trends.getItemAtPosition(1)).itemName);
		assertEquals(3, trends.getAdapter().getCount() - 2);

		trends.performItemClick(trends.getChildAt(1), 1, 0);
		Intent page = shadowOf(module).getNextStartedActivity();
		assertEquals(ActivityWebPageView.class.getName(), page.getComponent().getClassName());
		assertEquals(121, ((DItem) page.getParcelableExtra("dItem")).itemId);
	}

	@Test
	public void itemPageOpensWithTheSessionCookie() throws IOException {
		ActivityWebPageView page = openNewsItem(discoverTab("13800000005"), 2);
		WebView web = view(page, R.id.web_view_page);
		String url = "http://" + StubServer.HOST + "/mobile/discover/item_content?item_id=102";
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		assertTrue(texts(view(page, R.id.page_title)).contains("研发中心乔迁新址"));
		String cookie = CookieManager.getInstance().getCookie("http://" + StubServer.HOST + "/");
		assertEquals("x-session-key=" + app.getUserInfoSharedPre().getString("user_info_session_key", ""), cookie);
		// the server shows the page for that session only
		String shown = get(url, cookie);
		assertTrue(shown, shown.startsWith("200 ") && shown.contains("远通研发中心搬到了新的办公区。"));
		assertTrue(get(url, null).startsWith("403 "));

		// a tel: link dials, a download goes to the browser
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "tel:10086"));
		assertEquals(Uri.parse("tel:10086"), shadowOf(page).getNextStartedActivity().getData());
		shadowOf(web).getDownloadListener().onDownloadStart("http://" + StubServer.HOST + ":18096/download/a.apk", "", "", "", 1);
		assertEquals(Intent.ACTION_VIEW, shadowOf(page).getNextStartedActivity().getAction());

		// leaving an unscored item reminds to score it; cancel leaves
		view(page, R.id.page_title_back_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DialogShowReminder reminder = (DialogShowReminder) page.getFragmentManager().findFragmentByTag("dialog");
		reminder.getDialog().findViewById(R.id.dialog_discovery_btn_cancel).performClick();
		assertTrue(page.isFinishing());
	}

	@Test
	public void scoreIsGivenOnceAndShownOnReopening() {
		FragmentActivityMain main = discoverTab("13800000006");
		ActivityWebPageView page = openNewsItem(main, 4); // 客户满意度调查结果, not yet scored
		view(page, R.id.discovery_score_tv).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DialogAddDiscoveryScore dialog = (DialogAddDiscoveryScore) page.getFragmentManager().findFragmentByTag("dialog");
		EditText input = dialog.getDialog().findViewById(R.id.dialog_input);
		View ok = dialog.getDialog().findViewById(R.id.dialog_btn_ok);
		pause(600); // the keyboard comes up
		ok.performClick();
		assertEquals("请输入分值", ShadowToast.getTextOfLatestToast());
		input.setText("150");
		assertEquals("100", input.getText().toString());
		input.setText("85");
		ok.performClick();
		waitFor("the score", () -> "打分成功".equals(ShadowToast.getTextOfLatestToast()));

		// the item opened again shows the score given, with its verdict, and asks for none
		page.finish();
		page = openNewsItem(main, 4);
		pause(1500); // for the score asked for on opening (the screen shows nothing of it)
		view(page, R.id.discovery_score_tv).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		View shown = ((DialogFragment) page.getSupportFragmentManager().findFragmentByTag("dialog")).getView();
		assertEquals(Arrays.asList("我的评分", "85", "太棒了，非常精彩！", "关闭"), texts(shown));
		view(page, R.id.page_title_back_btn).performClick();
		assertTrue(page.isFinishing());
	}

	@Test
	public void commentIsPostedListedAndDeleted() {
		ActivityWebPageView page = openNewsItem(discoverTab("13800000007"), 1); // 远通科技年会圆满举行
		view(page, R.id.discovery_comment_tv).performClick();
		ActivityComment screen = next(page, ActivityComment.class);
		ListView list = ((PullToRefreshListView) view(screen, R.id.comment_content_lv)).getRefreshableView();
		waitFor("the comments", () -> list.getCount() > 2);
		assertEquals(Arrays.asList("期待明年。", "年会办得很好！"), comments(list));
		assertTrue(texts(list).contains("期待明年。"));

		// blank text is refused with no request
		EditText input = view(screen, R.id.wz_community_common_input_edit);
		TextView send = view(screen, R.id.wz_community_common_input_send);
		input.setText("   ");
		send.performClick();
		assertEquals("亲，回复内容不能为空哦！", ShadowToast.getTextOfLatestToast());

		input.setText("讲得真好");
		send.performClick();
		waitFor("the input cleared", () -> input.getText().length() == 0);
		pause(1500); // the list reloads a moment later
		waitFor("the new comment", () -> list.getCount() == 5);
		assertEquals(Arrays.asList("讲得真好", "期待明年。", "年会办得很好！"), comments(list));

		// another's comment offers no delete; one's own does
		row(list, 2).performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(screen.getSupportFragmentManager().findFragmentByTag("dialog"));
		row(list, 1).performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		DialogDeleteItem delete = (DialogDeleteItem) screen.getSupportFragmentManager().findFragmentByTag("dialog");
		delete.getView().findViewById(R.id.delete_item_ll).performClick();
		waitFor("the comment deleted", () -> list.getCount() == 4);
		assertEquals(Arrays.asList("期待明年。", "年会办得很好！"), comments(list));
	}

	@Test
	public void sharedItemReachesTheOtherUserAsAMessage() {
		long from = server.userIdByMobile("13800000002"), to = server.userIdByMobile("13800000005");
		server.sendP2PText(to, from, "发现里有篇好文章吗？");
		FragmentActivityMain main = ChatTest.messagesTab(this, "13800000002");
		FragmentActivityMain sharer = main;
		waitFor("the chat from 陈静", () -> ChatTest.row(sharer, to) >= 0); // the share list reads the stored chats
		((TabHost) view(main, android.R.id.tabhost)).setCurrentTabByTag("discover");
		ActivityWebPageView page = openNewsItem(main, 2); // 研发中心乔迁新址
		view(page, R.id.page_title_more_btn).performClick();
		ListView menu = view(page, R.id.title_more_select_list);
		assertEquals(View.VISIBLE, view(page, R.id.title_more_select_panel).getVisibility());
		assertEquals(Arrays.asList("分享"), texts(row(menu, 0)));
		menu.performItemClick(row(menu, 0), 0, 0);
		ActivitySelectForShare select = next(page, ActivitySelectForShare.class);
		ExpandableListView choices = view(select, R.id.select_list);
		waitFor("the recent chats", () -> texts(choices).size() > 1 && texts(choices).get(1).equals("陈静"));
		assertEquals("最近联系人", texts(choices).get(0));
		choices.performItemClick(row(choices, 1), 1, 0);
		assertTrue(select.isFinishing());
		assertEquals(to, ((DUser) shadowOf(select).getResultIntent().getParcelableExtra("resultData")).userId);
		shadowOf(page).receiveResult(select.getIntent(), Activity.RESULT_OK, shadowOf(select).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		DialogSendShareMsg confirm = (DialogSendShareMsg) page.getSupportFragmentManager().findFragmentByTag("dialog");
		assertEquals("确定分享给陈静？", texts(confirm.getView()).get(0));
		confirm.getView().findViewById(R.id.dialog_btn_ok).performClick();
		waitFor("the share sent", () -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));

		// signed out as the settings screen does, the other user finds it as the item's card, which opens the item
		app.getLoginManager().logout();
		app.getAccountManager().logoutAccount();
		waitFor("signed out", () -> app.getUserInfoSharedPre().getString("user_info_session_key", "").isEmpty());
		main = ChatTest.messagesTab(this, "13800000005");
		FragmentActivityMain inbox = main;
		waitFor("the chat with the sharer", () -> ChatTest.row(inbox, from) >= 0);
		ActivityChat chat = ChatTest.openChat(this, main, ChatTest.row(main, from));
		ListView msgs = view(chat, R.id.chat_content_list);
		waitFor("the item's card", () -> msgs.getCount() > 0 && texts(row(msgs, msgs.getCount() - 1)).contains("研发中心乔迁新址"));
		msgs.performItemClick(row(msgs, msgs.getCount() - 1), msgs.getCount() - 1, 0);
		ActivityWebPageView shared = next(chat, ActivityWebPageView.class);
		assertEquals("http://" + StubServer.HOST + "/mobile/discover/item_content?item_id=102",
				shadowOf((WebView) view(shared, R.id.web_view_page)).getLastLoadedUrl());
	}
}
