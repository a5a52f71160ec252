/*
 * Drives the Messages tab of the main screen against the test server in two tests. The first pins,
 * unpins and deletes a conversation from its long-press menu, and it restarts from the splash
 * screen in between to show that each change was stored. The second shows that an incoming text
 * raises a notification only while the app is in the background and the current hour is inside the
 * stored notify window. The menu helper finds the dialog tagged "dialog", clicks one entry and
 * returns every entry offered. Conversation rows are located and opened through ChatTest's
 * helpers.
 */
package com.dordania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import com.dordania.views.activitys.FragmentActivityMain;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowNotificationManager;

/** The long-press menu of the Messages tab; notifications of incoming messages. */
public class MessagesTest extends AppTest {

	/** Picks an entry of the long-press menu the screen shows; returns the entries it offered. */
	static List<String> menu(FragmentActivity a, String entry) {
		// Runs pending main-looper work first, so the dialog fragment that the long press
		// committed is attached before it is looked up by tag.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		DialogFragment dialog = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("dialog");
		ListView list = find(dialog.getView());
		List<String> entries = new ArrayList<String>();
		// Each entry is kept as its String.valueOf text, so a caller can compare the whole menu in
		// one toString, such as "[置顶, 删除会话]".
		for (int i = 0; i < list.getAdapter().getCount(); i++) entries.add(String.valueOf(list.getAdapter().getItem(i)));
		// The entry must be one the menu offers; otherwise indexOf yields -1 and the click below
		// cannot find a row.
		int i = entries.indexOf(entry);
		// Builds a fresh row view from the adapter for the click, and passes the position as both
		// position and id.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		// Idles again so the effects of the click, such as a reordered list or a stored
		// preference, are applied before the caller asserts.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return entries;
	}

	/**
	 * Depth-first search that checks the view itself before its children and returns the first
	 * ListView it meets, or null when the tree holds none.
	 */
	private static ListView find(android.view.View v) {
		if (v instanceof ListView) return (ListView) v;
		if (v instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				ListView l = find(((android.view.ViewGroup) v).getChildAt(i));
				if (l != null) return l;
			}
		}
		return null;
	}

	private static void longPress(FragmentActivityMain main, int position) {
		ListView list = main.findViewById(R.id.conversation_msg_list);
		// Calls the long-click listener directly with a freshly built row view, bypassing touch
		// handling; the row index serves as both position and id.
		list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list), position, position);
	}

	@Test
	public void pinUnpinAndDeleteAConversationFromTheLongPressMenu() throws Exception {
		long me = server.userIdByMobile("13800000003");
		long p = server.userIdByMobile("13800000005"), q = server.userIdByMobile("13800000002");
		server.sendP2PText(p, me, "早");
		// Keeps the two sends in different seconds, so q's later message can sort above p's as the
		// next assertion expects.
		Thread.sleep(1100);
		server.sendP2PText(q, me, "午");
		FragmentActivityMain main = ChatTest.messagesTab(this, "13800000003");
		waitFor("both conversations", () -> ChatTest.row(main, p) >= 0 && ChatTest.row(main, q) >= 0);
		// Newest first: q's row comes before p's.
		assertTrue(ChatTest.row(main, q) < ChatTest.row(main, p));

		longPress(main, ChatTest.row(main, p));
		assertEquals("[置顶, 删除会话]", menu(main, "置顶").toString());
		// Pinning moves p to the top row and stores 1 under conversation_top.
		assertEquals(0, ChatTest.row(main, p));
		assertEquals(1, app.getAppInfoSharedPre().getInt("conversation_top", 0));

		// the next start reads the list from the database: still pinned
		FragmentActivityMain again = next(startFromSplash(), FragmentActivityMain.class);
		// Waits until the restarted screen has loaded the stored list with p still on the top row.
		waitFor("the stored list", () -> ChatTest.row(again, p) == 0 && ChatTest.row(again, q) > 0);
		assertEquals(1, ChatTest.conversations(again).getItem(0).top);
		longPress(again, 0);
		// A pinned row offers an unpin entry in place of the pin entry; unpinning clears top, and
		// p drops back below q by time.
		assertEquals("[取消置顶, 删除会话]", menu(again, "取消置顶").toString());
		assertEquals(0, ChatTest.conversations(again).getItem(ChatTest.row(again, p)).top);
		assertTrue(ChatTest.row(again, q) < ChatTest.row(again, p));

		longPress(again, ChatTest.row(again, p));
		menu(again, "删除会话");
		// Deleting removes the row at once; the third start then checks that the deletion was
		// stored and that q's row remains.
		assertEquals(-1, ChatTest.row(again, p));
		FragmentActivityMain third = next(startFromSplash(), FragmentActivityMain.class);
		waitFor("the stored list", () -> ChatTest.row(third, q) >= 0);
		assertEquals(-1, ChatTest.row(third, p));
	}

	@Test
	public void anIncomingTextIsNotifiedOnlyInTheBackgroundInsideTheWindow() throws Exception {
		long me = logIn("13800000004");
		long from = server.userIdByMobile("13800000003");
		ShadowNotificationManager notes = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		// Hour from the local clock, with window bounds wrapped by % 24: at hour 23 the first
		// window is 1 to 2, which leaves out hours 23 and 0, and the second is 23 to 0.
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

		// in the background, outside the notify window (that leaves out this hour and the next): no notification
		app.getAppInfoSharedPre().edit().putInt("notifyTimeStart", (hour + 2) % 24).putInt("notifyTimeEnd", (hour + 3) % 24).commit();
		// Reads the push head before sending, so push_seq reaching one more proves the app has
		// handled this push.
		long pushes = server.pushHead(me);
		server.sendP2PText(from, me, "不打扰");
		waitFor("the first push", () -> app.getUserInfoSharedPre().getLong("push_seq", 0) == pushes + 1);
		// Sleeps and then idles the looper to give the app a chance to post a notification, so a
		// count of 0 here is meaningful.
		Thread.sleep(300);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(0, notes.size());

		// inside the window: "name:text" under the app's name, opening the main screen
		app.getAppInfoSharedPre().edit().putInt("notifyTimeStart", hour).putInt("notifyTimeEnd", (hour + 1) % 24).commit();
		server.sendP2PText(from, me, "晚上好");
		waitFor("a notification", () -> notes.size() == 1);
		// The notification is looked up by the sender's user id cast to int.
		Notification n = notes.getNotification((int) from);
		assertEquals("王强:晚上好", n.tickerText.toString());
		assertEquals(app.getString(R.string.app_name), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// Auto-cancel lets a tap on the notification dismiss it.
		assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);

		// tapping it opens the main screen, which clears the notifications; in front, none is raised
		Intent tap = shadowOf(n.contentIntent).getSavedIntent();
		// Opening the main screen from the saved tap intent is enough to clear the notification.
		FragmentActivityMain main = open(FragmentActivityMain.class, tap);
		assertEquals(0, notes.size());
		waitFor("the conversation", () -> ChatTest.row(main, from) >= 0);
		server.sendP2PText(from, me, "在前台");
		// Waits until the conversation row shows the new text, which proves the push was handled
		// while the app was in front, before checking that no notification was raised.
		waitFor("the push in front", () -> "在前台".equals(ChatTest.conversations(main).getItem(ChatTest.row(main, from)).msgContent));
		assertEquals(0, notes.size());
	}
}
