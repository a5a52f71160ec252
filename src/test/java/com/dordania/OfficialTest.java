/*
 * Walks the service accounts reached from the Contacts tab: the account list, one account's
 * profile, its chat with the server's replies, and pushes that either appear in the open chat or
 * add an unread count on the Messages tab. Rows are found by the text their views show, and chat
 * messages are read back as the content of DChatMsg items. The second test opens the assistant
 * from the contacts header. It checks that a welcome comes before the first answer, that another
 * account's push only raises the unread count, and that a send refused for a disabled user is
 * marked failed where it stands.
 */
package com.dordania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.dordania.models.DChatMsg;
import com.dordania.views.activitys.ActivityFeatureIntro;
import com.dordania.views.activitys.ActivityOfficialChat;
import com.dordania.views.activitys.ActivityOfficialList;
import com.dordania.views.activitys.ActivityOfficialProfile;
import com.dordania.views.activitys.FragmentActivityMain;
import com.dordania.views.components.MainTabView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The service account list, an account's profile, its chat with replies and pushes. */
public class OfficialTest extends AppTest {
	private static final String MOBILE = "13800000004";

	/**
	 * Reaches the main screen from the splash screen, then finishes the feature intro it starts,
	 * leaving the main screen in front.
	 */
	private FragmentActivityMain main() {
		FragmentActivityMain main = next(startFromSplash(), FragmentActivityMain.class);
		next(main, ActivityFeatureIntro.class).finish();
		return main;
	}

	/** The tab indicator whose name is given. */
	static MainTabView tab(FragmentActivityMain main, String name) {
		// Looks only at direct children of the tab host for a MainTabView whose first text equals
		// the name; a missing tab fails the test with an AssertionError.
		TabHost tabs = main.findViewById(android.R.id.tabhost);
		for (int i = 0; i < tabs.getChildCount(); i++) {
			if (tabs.getChildAt(i) instanceof MainTabView && texts(tabs.getChildAt(i)).get(0).equals(name)) {
				return (MainTabView) tabs.getChildAt(i);
			}
		}
		throw new AssertionError("no tab " + name);
	}

	private void tapRow(ListView list, String name) {
		waitFor("row " + name, () -> row(list, name) >= 0);
		int i = row(list, name);
		// Clicks with the adapter's own item id for that row.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
	}

	private static int row(ListView list, String name) {
		// A list with no adapter yet yields -1, so a waitFor on row keeps polling until data is
		// bound.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			// Builds each row's view and matches the name against its texts as a whole element, so
			// a partial text does not match.
			if (texts(list.getAdapter().getView(i, null, list)).contains(name)) {
				return i;
			}
		}
		return -1;
	}

	/** Types and sends a text in a new second: a local message takes its fake id from its second. */
	private void send(ActivityOfficialChat chat, String text) {
		long second = System.currentTimeMillis() / 1000;
		// Busy-waits until the clock enters a new second, so two sends in quick succession get
		// distinct ids.
		waitFor("a new second", () -> System.currentTimeMillis() / 1000 > second);
		((EditText) view(chat, R.id.chat_input)).setText(text);
		view(chat, R.id.chat_btn_send).performClick();
	}

	/** Opens the chat the screen started, keeping its controller to close it fully. */
	private ActivityController<ActivityOfficialChat> chatFrom(Activity from) {
		Intent[] started = {null};
		// Polls until the screen has recorded a started activity; the one-element array lets the
		// lambda hand the intent back out.
		waitFor("the chat", () -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
		assertEquals(ActivityOfficialChat.class.getName(), started[0].getComponent().getClassName());
		// Builds the chat from the recorded intent with Robolectric rather than next, so the test
		// holds its controller and can later destroy it.
		return Robolectric.buildActivity(ActivityOfficialChat.class, started[0]).setup();
	}

	private static List<String> contents(ListView list) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each adapter item is cast to DChatMsg, so the list must hold only chat messages.
			out.add(((DChatMsg) list.getAdapter().getItem(i)).content);
		}
		return out;
	}

	@Test
	public void listProfileChatRepliesAndPushes() {
		long me = logIn(MOBILE);
		FragmentActivityMain main = main();
		tab(main, "通讯录").performClick();
		// assistantName is stored once the accounts have loaded, which marks that the header row
		// can be used.
		waitFor("the official accounts stored", () -> app.getAppInfoSharedPre().getString("assistantName", null) != null);
		view(main, R.id.contact_header_special_account).performClick();
		ActivityOfficialList list = next(main, ActivityOfficialList.class);
		ListView officials = view(list, R.id.official_list);
		tapRow(officials, "IT服务台");
		// Three accounts are listed once the wanted row has appeared.
		assertEquals(3, officials.getAdapter().getCount());
		assertTrue(texts(officials.getAdapter().getView(row(officials, "IT服务台"), null, officials)).contains("IT问题报修"));
		ActivityController<ActivityOfficialChat> opened = chatFrom(list);
		ActivityOfficialChat chat = opened.get();

		// the profile from the chat's title; its button goes back
		view(chat, R.id.page_title_more_btn).performClick();
		ActivityOfficialProfile profile = next(chat, ActivityOfficialProfile.class);
		assertEquals("IT服务台", ((TextView) view(profile, R.id.official_profile_name)).getText().toString());
		assertEquals("报修、密码重置", ((TextView) view(profile, R.id.txt_official_function)).getText().toString());
		assertEquals("IT问题报修", ((TextView) view(profile, R.id.txt_official_intro)).getText().toString());
		view(profile, R.id.btn_to_official_chat).performClick();
		// The profile's button finishes the profile, which returns to the chat underneath it.
		assertTrue(profile.isFinishing());

		// an empty text is refused; a text is confirmed and the account's reply appended
		ListView msgs = view(chat, R.id.chat_content_list);
		EditText input = view(chat, R.id.chat_input);
		// Whitespace only counts as empty: a toast appears and nothing is added to the list.
		input.setText("   ");
		view(chat, R.id.chat_btn_send).performClick();
		assertEquals("无可发送的内容", ShadowToast.getTextOfLatestToast());
		assertEquals(0, msgs.getAdapter().getCount());

		input.setText("电脑报修");
		view(chat, R.id.chat_btn_send).performClick();
		// Two items: the sent text first, then the account's reply.
		waitFor("the reply", () -> msgs.getAdapter().getCount() == 2);
		assertEquals("消息发送成功", ShadowToast.getTextOfLatestToast());
		DChatMsg sent = (DChatMsg) msgs.getAdapter().getItem(0);
		// A confirmed message has msgState 0; the second test shows 1 for a failed one.
		assertEquals(0, sent.msgState);
		assertEquals("电脑报修", sent.content);
		assertEquals("报修单已创建，编号 IT-1，工程师会尽快联系你。", contents(msgs).get(1));

		// a push from the account shows in the open chat
		server.officialSend(3, me, "系统维护通知");
		waitFor("the push in the chat", () -> contents(msgs).contains("系统维护通知"));

		// with the chat closed, a push counts unread on the Messages tab
		chat.finish();
		// Finishing alone does not run the lifecycle, so the controller pauses, stops and destroys
		// the chat, and the next push goes to the Messages tab.
		opened.pause().stop().destroy();
		server.officialSend(3, me, "维护完成");
		MainTabView msgTab = tab(main, "消息");
		msgTab.performClick();
		ListView convs = view(main, R.id.conversation_msg_list);
		// The row holding the pushed text must also be the account's row.
		waitFor("the pushed row", () -> row(convs, "维护完成") >= 0 && row(convs, "维护完成") == row(convs, "IT服务台"));
		// The first two texts of the row are the unread count and the account name.
		assertEquals(Arrays.asList("1", "IT服务台"), texts(convs.getAdapter().getView(row(convs, "维护完成"), null, convs)).subList(0, 2));
		assertTrue(texts(msgTab).contains("1"));

		// the row clears the count and reopens the chat from the stored history
		tapRow(convs, "维护完成");
		// Tapping the row clears the unread count from the tab.
		assertTrue(!texts(msgTab).contains("1"));
		chat = next(main, ActivityOfficialChat.class);
		assertTrue(texts(view(chat, R.id.page_title)).contains("IT服务台"));
		ListView history = view(chat, R.id.chat_content_list);
		// The reopened chat loads four messages from storage, in order: the sent text, the reply
		// and both pushes.
		waitFor("the history", () -> history.getAdapter().getCount() == 4);
		assertEquals(Arrays.asList("电脑报修", "报修单已创建，编号 IT-1，工程师会尽快联系你。", "系统维护通知", "维护完成"), contents(history));
	}

	@Test
	public void assistantFromContactsAnswersInTurnAndOtherAccountsOnlyCount() {
		long me = logIn("13800000007");
		FragmentActivityMain main = main();
		tab(main, "通讯录").performClick();
		// Waits for the header to show the assistant's name before tapping it.
		waitFor("the assistant's name", () -> texts(view(main, R.id.contact_header_secretary)).contains("小助手"));
		view(main, R.id.contact_header_secretary).performClick();
		ActivityOfficialChat chat = next(main, ActivityOfficialChat.class);
		ListView msgs = view(chat, R.id.chat_content_list);

		// the first message gets the welcome, then the answer its rule computes
		send(chat, "找 李娜");
		// Three items: the sent text, the welcome and the answer to the query.
		waitFor("the replies", () -> msgs.getAdapter().getCount() == 3);
		assertEquals(Arrays.asList("找 李娜", "你好，孙磊！我是小助手，发送“找 姓名”可以查同事的电话。", "找到这些同事：\n李娜 13800000002"),
				contents(msgs));

		// another account's push stays out of this chat and counts on the Messages tab
		server.officialSend(2, me, "本周新闻");
		MainTabView msgTab = tab(main, "消息");
		// The other account's push shows only as a count on the Messages tab.
		waitFor("the unread count", () -> texts(msgTab).contains("1"));
		send(chat, "谢谢");
		// Five items: the earlier three, the new text and its reply; no second welcome is given.
		waitFor("the reply", () -> msgs.getAdapter().getCount() == 5);
		assertEquals("不客气，孙磊！", contents(msgs).get(4));
		assertTrue(!contents(msgs).contains("本周新闻"));

		// a send the server refuses is marked failed in place
		server.disableUser(me);
		try {
			send(chat, "在吗");
			// The sixth item, at index 5, turns to msgState 1 in place, and the list still holds
			// six items.
			waitFor("the failure", () -> ((DChatMsg) msgs.getAdapter().getItem(5)).msgState == 1);
			assertEquals(6, msgs.getAdapter().getCount());
			assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("消息发送失败:"));
		} finally {
			server.enableUser(me);
		}
	}
}
