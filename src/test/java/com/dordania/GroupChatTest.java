/*
 * Drives the group-chat screens against the stub server: creating a group from the colleague
 * picker, reading and sending in a group conversation, and managing a group from its settings
 * screen. Each test prepares users, groups and messages on the server, logs a user in and starts
 * the app from the splash. It then taps views and waits with waitFor for results to appear on
 * screen, in the app's database or as read back from the server. Small helpers find rows by their
 * texts, pick colleagues through search, send text and confirm the quit dialog, and some steps
 * reuse helpers of ChatTest and MessagesTest.
 */
package com.dordania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dordania.models.DChatMsg;
import com.dordania.models.DConversation;
import com.dordania.proto.IMProtos;

import com.dordania.views.activitys.ActivityAddUserForGroup;
import com.dordania.views.activitys.ActivityFeatureIntro;
import com.dordania.views.activitys.ActivityGroup;
import com.dordania.views.activitys.ActivityGroupChat;
import com.dordania.views.activitys.ActivityGroupChatSetting;
import com.dordania.views.activitys.ActivityProfile;
import com.dordania.views.activitys.ActivitySetGroupName;
import com.dordania.views.activitys.FragmentActivityMain;
import com.dordania.views.adapters.ChatMsgListAdapter;
import com.dordania.views.components.AvatarGridView;
import com.dordania.views.dialogs.DialogQuitGroup;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Create a group, the group list, the group conversation, settings, invite, rename, quit. */
public class GroupChatTest extends AppTest {
	/**
	 * Mobile number of the user who creates the group in the first test.
	 */
	private static final String MOBILE = "13800000001";

	/**
	 * Reaches the main screen from the splash and closes the feature intro that main starts next,
	 * so the test's own next() calls find the screens it opens.
	 */
	private FragmentActivityMain main() {
		FragmentActivityMain main = next(startFromSplash(), FragmentActivityMain.class);
		next(main, ActivityFeatureIntro.class).finish();
		return main;
	}

	/** Taps the row of the list whose texts hold the name. */
	private void tapRow(ListView list, String name) {
		// Polls until the row exists, then looks it up again, because the lambda cannot hand its
		// index out; the view clicked is a fresh one from the adapter, so rows off screen can be
		// tapped too.
		waitFor("row " + name, () -> row(list, name) >= 0);
		int i = row(list, name);
		list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
	}

	/** Searches the name in the picker and taps the found colleague. */
	private void pick(Activity picker, String name) {
		// Setting the text and then sending IME_ACTION_SEARCH runs the search as the keyboard's
		// search key would; tapping a found row toggles that colleague, so picking the same name
		// twice unpicks it.
		EditText input = view(picker, R.id.search_input);
		input.setText(name);
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		tapRow(view(picker, R.id.search_result_list), name);
	}

	private static int row(ListView list, String name) {
		// Builds every adapter row afresh and checks its texts, so rows out of view count; a list
		// with no adapter yet gives -1 instead of failing, which keeps waitFor polling.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			if (texts(list.getAdapter().getView(i, null, list)).contains(name)) {
				return i;
			}
		}
		return -1;
	}

	/** The avatars in the panel of the shown row that holds the name, or -1. */
	private static int avatars(ListView list, String name) {
		// Only laid-out children are checked, since the avatar count is read from the views on
		// screen; a row not shown gives -1.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (texts(list.getChildAt(i)).contains(name)) {
				return ((ViewGroup) list.getChildAt(i).findViewById(R.id.conversation_avatar_group)).getChildCount();
			}
		}
		return -1;
	}

	@Test
	public void createGroupFromTwoColleaguesAndSend() {
		logIn(MOBILE);
		FragmentActivityMain main = main();
		view(main, R.id.title_img_add_new_item).performClick();
		ListView menu = view(main, R.id.main_title_select_list);
		tapRow(menu, "创建群聊");
		ActivityAddUserForGroup add = next(main, ActivityAddUserForGroup.class);
		// a second tap unpicks; one colleague is not enough
		LinearLayout picked = view(add, R.id.selected_user_panel);
		pick(add, "李娜");
		pick(add, "李娜");
		// The second pick of the same colleague undid the first, so nobody is picked.
		assertEquals(0, picked.getChildCount());
		pick(add, "李娜");
		view(add, R.id.page_title_more_txt).performClick();
		// With one colleague picked, confirming is refused with a toast and no group is made.
		assertEquals("请选择群聊的对象", ShadowToast.getTextOfLatestToast());

		pick(add, "王强");
		assertEquals(2, picked.getChildCount());
		// The picker's title counts the 2 colleagues picked, while the chat title below counts 3
		// members, the creator included.
		assertEquals("创建群聊(2)", ((TextView) view(add, R.id.page_title_content_txt)).getText().toString());
		view(add, R.id.page_title_more_txt).performClick();
		ActivityGroupChat chat = next(add, ActivityGroupChat.class);
		assertTrue(add.isFinishing());
		assertEquals("群聊(3)", ((TextView) view(chat, R.id.page_title_content_txt)).getText().toString());
		long groupId = chat.getIntent().getLongExtra("groupId", 0);
		long lina = server.userIdByMobile("13800000002");
		// Read before sending; a larger value afterwards shows that the send produced a push for
		// that member.
		long pushes = server.pushHead(lina);

		send(chat, "大家好");
		// Read from the server as another member, which shows the message was stored for the group
		// and not only shown locally.
		waitFor("the sent message stored", () -> texts(server, lina, groupId).contains("大家好"));
		assertTrue(server.pushHead(lina) > pushes);
		waitFor("the group on the Messages tab", () -> row(view(main, R.id.conversation_msg_list), "群聊(3)") >= 0);
	}

	@Test
	public void conversationShowsHistoryPushesAndRename() throws Exception {
		long li = server.userIdByMobile("13800000002"), chen = server.userIdByMobile("13800000005");
		long liu = server.userIdByMobile("13800000004");
		long pair = server.createGroup(li, "两人组", liu);
		server.sendGroupText(li, pair, "在吗");
		long groupId = server.createGroup(li, "项目组", liu, chen);
		server.sendGroupText(li, groupId, "早上好");
		logIn("13800000004");
		FragmentActivityMain main = main();

		// the Messages tab loads the groups on the first run; a new message moves the pair's group to
		// the top row, whose avatars follow it
		ListView conversations = view(main, R.id.conversation_msg_list);
		// Each avatar panel holds one avatar per member: 3 for the three-member group and 2 for
		// the pair.
		waitFor("the groups' avatars", () -> avatars(conversations, "项目组") == 3 && avatars(conversations, "两人组") == 2);
		// Lets time pass so that the next message is clearly newer than the ones before, which is
		// what moves the pair's group to the top row.
		Thread.sleep(1000);
		server.sendGroupText(li, pair, "开会了");
		waitFor("the pair's group on top", () -> texts(conversations.getChildAt(0)).contains("两人组"));
		// After the reorder each row still shows its own group's avatars, 2 and 3.
		assertEquals(2, avatars(conversations, "两人组"));
		assertEquals(3, avatars(conversations, "项目组"));
		tapRow(conversations, "项目组");
		ActivityGroupChat chat = next(main, ActivityGroupChat.class);
		ListView list = view(chat, R.id.chat_content_list);
		waitFor("the history", () -> row(list, "早上好") >= 0);

		// blank text offers no send button
		EditText input = view(chat, R.id.chat_input);
		input.setText("   ");
		// Text of only spaces leaves the send button hidden.
		assertEquals(View.GONE, view(chat, R.id.chat_btn_send).getVisibility());

		server.sendGroupText(chen, groupId, "收到");
		waitFor("the pushed message", () -> row(list, "收到") >= 0);
		send(chat, "我也到了");
		waitFor("stored", () -> texts(server, chen, groupId).contains("我也到了"));

		// a clip that caught nothing is refused; resent once its saved file is gone, it is dropped
		ChatTest.appFolders();
		Thread.sleep(1000);
		view(chat, R.id.chat_btn_voice).performClick();
		// An empty byte array as the recorded audio, so the clip catches nothing; its message is
		// expected to reach state 1.
		ChatTest.record(this, chat, view(chat, R.id.voice_input_btn), new byte[0]);
		ChatMsgListAdapter msgs = (ChatMsgListAdapter) list.getAdapter();
		waitFor("the refusal", () -> ChatTest.last(msgs).msgState == 1);
		DChatMsg clip = ChatTest.last(msgs);
		// The assertion also checks that the clip's file had been saved before it is deleted.
		assertTrue(new File(clip.voicePath).delete());
		// Calls the long-click listener directly with a null view and the last position to open
		// the menu of the failed clip.
		list.getOnItemLongClickListener().onItemLongClick(list, null, msgs.getCount() - 1, 0);
		MessagesTest.menu(chat, "重新发送");
		// The resend of a clip without a file must remove its row, found by fake id, from the
		// group message table; try-with-resources closes each polled cursor.
		waitFor("the clip dropped", () -> {
			try (Cursor c = app.getSQLiteHelper().getReadableDatabase().rawQuery(
					"SELECT * FROM GroupChatMsgTable WHERE msg_fake_id = ?", new String[] {String.valueOf(clip.fakeId)})) {
				return c.getCount() == 0;
			}
		});

		// Renamed by another member directly on the server; the open chat's title must follow
		// without any action on the screen.
		server.call(li, "IMService", "setGroupName", IMProtos.SetGroupNameRequest.newBuilder()
				.setGroupId(groupId).setGroupName("项目二组").build(), IMProtos.SetGroupNameResponse.class);
		TextView title = view(chat, R.id.page_title_content_txt);
		waitFor("the new name", () -> title.getText().toString().equals("项目二组"));
	}

	@Test
	public void groupListOpensTheGroupAndSettingsInviteRenameAndQuit() {
		long chen = server.userIdByMobile("13800000005"), zhao = server.userIdByMobile("13800000006");
		long sun = server.userIdByMobile("13800000007"), zhang = server.userIdByMobile("13800000001");
		long groupId = server.createGroup(chen, "周末活动", zhao, sun);
		logIn("13800000006");
		FragmentActivityMain main = main();

		// Contacts "群组" header
		waitFor("the group loaded", () -> app.getConversationManager().getGroupChatSet().stream().anyMatch(c -> c.conversationId == groupId));
		view(main, R.id.contact_header_group).performClick();
		ActivityGroup groups = next(main, ActivityGroup.class);
		tapRow(view(groups, R.id.group_chat_list), "周末活动");
		ActivityGroupChat chat = next(groups, ActivityGroupChat.class);
		view(chat, R.id.page_title_more_btn).performClick();
		ActivityGroupChatSetting setting = next(chat, ActivityGroupChatSetting.class);
		TextView title = view(setting, R.id.page_title_content_txt);
		assertEquals("群聊管理(3人)", title.getText().toString());

		// a member's cell opens the profile, the trailing cell invites
		GridView grid = view(setting, R.id.group_chat_user_grid);
		AvatarGridView first = (AvatarGridView) grid.getAdapter().getView(0, null, grid);
		// The cell's user is filled in asynchronously, hence the wait before clicking it.
		waitFor("the first member", () -> first.getUserData() != null);
		grid.performItemClick(first, 0, 0);
		Intent profile = shadowOf(setting).getNextStartedActivity();
		assertEquals(ActivityProfile.class.getName(), profile.getComponent().getClassName());
		// The first cell belongs to the member who created the group.
		assertEquals(chen, profile.getLongExtra("userId", 0));
		int last = grid.getAdapter().getCount() - 1;
		// The last cell follows the members and opens the invite picker.
		grid.performItemClick(grid.getAdapter().getView(last, null, grid), last, last);
		ActivityAddUserForGroup invite = next(setting, ActivityAddUserForGroup.class);
		pick(invite, "陈静"); // a member can't be picked
		view(invite, R.id.page_title_more_txt).performClick();
		// Picking an existing member leaves nobody picked, so confirming asks for someone to
		// invite.
		assertEquals("请选择邀请对象", ShadowToast.getTextOfLatestToast());
		pick(invite, "张伟");
		assertEquals("邀请他人", ((TextView) view(invite, R.id.page_title_content_txt)).getText().toString());
		long pushes = server.pushHead(zhang);
		view(invite, R.id.page_title_more_txt).performClick();
		waitFor("the invite closes", invite::isFinishing);
		// The title shows 4 members once the invite closes.
		waitFor("four members", () -> title.getText().toString().equals("群聊管理(4人)"));
		assertTrue(server.call(chen, "IMService", "getGroupChatById", IMProtos.GetGroupChatByIdRequest.newBuilder()
				.addGroupId(groupId).build(), IMProtos.GetGroupChatByIdResponse.class).getGroupChat(0).getMemberUserIdList().contains(zhang));
		assertTrue(server.pushHead(zhang) > pushes);

		// rename; an unchanged name does nothing
		view(setting, R.id.group_chat_name_modify).performClick();
		ActivitySetGroupName rename = next(setting, ActivitySetGroupName.class);
		view(rename, R.id.page_title_more_txt).performClick();
		// Confirming the unchanged name neither closes the screen nor renames the group.
		assertTrue(!rename.isFinishing());
		((EditText) view(rename, R.id.set_group_name_input)).setText(" 周日爬山 ");
		view(rename, R.id.page_title_more_txt).performClick();
		waitFor("the rename closes", rename::isFinishing);
		assertEquals("修改群组名称成功", ShadowToast.getTextOfLatestToast());
		waitFor("the name on settings", () -> texts(view(setting, R.id.group_chat_name)).contains("周日爬山"));
		assertEquals("周日爬山", server.call(chen, "IMService", "getGroupChatById", IMProtos.GetGroupChatByIdRequest.newBuilder()
				.addGroupId(groupId).build(), IMProtos.GetGroupChatByIdResponse.class).getGroupChat(0).getGroupName());

		// a refused quit keeps the screen; a quit closes settings and the chat, drops the group
		server.call(zhao, "IMService", "leaveGroupChat", IMProtos.LeaveGroupChatRequest.newBuilder().setGroupId(groupId).build(),
				IMProtos.LeaveGroupChatResponse.class);
		// The user was just removed from the group on the server, so this quit is refused and
		// settings stays open.
		quit(setting);
		waitFor("the refusal", () -> "你不在该群组中".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(!setting.isFinishing());
		// Added back as a member, so the second quit goes through.
		server.call(chen, "IMService", "joinGroupChat", IMProtos.JoinGroupChatRequest.newBuilder().setGroupId(groupId)
				.addJoinUserId(zhao).build(), IMProtos.JoinGroupChatResponse.class);
		quit(setting);
		waitFor("settings close", setting::isFinishing);
		waitFor("the chat closes", chat::isFinishing);
		ListView groupList = view(groups, R.id.group_chat_list);
		// Scans every item in the group list and returns true only once none of them holds the
		// group's id.
		waitFor("the row dropped", () -> {
			for (int i = 0; i < groupList.getAdapter().getCount(); i++) {
				if (((DConversation) groupList.getAdapter().getItem(i)).conversationId == groupId) {
					return false;
				}
			}
			return true;
		});
		// The server confirms that the user who quit is no longer a member.
		assertTrue(!server.call(chen, "IMService", "getGroupChatById", IMProtos.GetGroupChatByIdRequest.newBuilder()
				.addGroupId(groupId).build(), IMProtos.GetGroupChatByIdResponse.class).getGroupChat(0).getMemberUserIdList().contains(zhao));
	}

	/**
	 * Opens the quit dialog, waits for it, checks that its prompt names the group and confirms;
	 * the expected prompt holds the name given earlier in the same test, so it can only be used
	 * after the rename.
	 */
	private void quit(ActivityGroupChatSetting setting) {
		view(setting, R.id.group_chat_logout_delete).performClick();
		waitFor("the quit dialog", () -> setting.getSupportFragmentManager().findFragmentByTag("dialog") instanceof DialogQuitGroup);
		DialogQuitGroup quit = (DialogQuitGroup) setting.getSupportFragmentManager().findFragmentByTag("dialog");
		assertEquals("确定退出并删除群聊“周日爬山”？", texts(quit.getView()).get(0));
		quit.getView().findViewById(R.id.dialog_btn_ok).performClick();
	}

	private void send(Activity chat, String text) {
		EditText input = view(chat, R.id.chat_input);
		input.setText(text);
		view(chat, R.id.chat_btn_send).performClick();
		ListView list = view(chat, R.id.chat_content_list);
		// Waiting for the row in the list lets callers go straight on to check the server.
		waitFor("sent " + text, () -> row(list, text) >= 0);
	}

	/** The texts of a group's messages as a member reads them from the server. */
	private static List<String> texts(StubServer server, long asUser, long groupId) {
		List<String> out = new ArrayList<String>();
		// Asks the server for up to 50 of the group's messages as that member and keeps each
		// message's text content.
		for (IMProtos.InstantMessage m : server.call(asUser, "IMService", "getGroupMessage",
				IMProtos.GetGroupMessageRequest.newBuilder().setGroupId(groupId).setMsgSize(50).build(),
				IMProtos.GetMessageResponse.class).getMsgList()) {
			out.add(m.getText().getContent());
		}
		return out;
	}
}
