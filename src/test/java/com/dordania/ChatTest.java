/*
 * Drives one-to-one chat through the AppTest harness. Each test seeds the stub server with
 * messages, logs a user in, opens the Messages tab and the peer's row, then acts on the chat
 * screen. It checks both the adapter's items and what the server stored for the other side. The
 * static helpers take the running test as a parameter and cover navigation, sending, paging back,
 * the media provider, camera output and the microphone file. The assertions read msgState as -1
 * sending, 0 confirmed and 1 failed, and msgType as 1 voice, 2 card and 3 image.
 */
package com.dordania;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.dordania.managers.FileSystemManager;
import com.dordania.models.DChatMsg;
import com.dordania.models.DConversation;
import com.dordania.proto.IMProtos.GetMessageResponse;
import com.dordania.proto.IMProtos.GetP2PMessageRequest;
import com.dordania.proto.IMProtos.InstantMessage;
import com.dordania.views.activitys.ActivityAlbum;
import com.dordania.views.activitys.ActivityChat;
import com.dordania.views.activitys.ActivityPicSelect;
import com.dordania.views.activitys.ActivityUserSelect;
import com.dordania.views.activitys.FragmentActivityMain;
import com.dordania.views.adapters.ChatMsgListAdapter;
import com.dordania.views.adapters.ConversationListAdapter;
import com.dordania.views.adapters.UserSelectAdapter;
import com.dordania.views.components.MainTabView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The Messages tab; one-to-one chat: texts, history, pushes, card, pictures, voice, message menu. */
public class ChatTest extends AppTest {

	/** Logs in and lands on the Messages tab (the feature intro is left unopened). */
	static FragmentActivityMain messagesTab(AppTest t, String mobile) {
		// Logging in before the splash opens means the splash's next screen must be the main
		// activity, which next() asserts.
		t.logIn(mobile);
		FragmentActivityMain main = t.next(t.startFromSplash(), FragmentActivityMain.class);
		// Taking the intro intent off the started-activity queue means a later next(main) returns
		// the chat instead.
		shadowOf(main).getNextStartedActivity(); // the feature intro
		return main;
	}

	static ConversationListAdapter conversations(FragmentActivityMain main) {
		return (ConversationListAdapter) ((ListView) main.findViewById(R.id.conversation_msg_list)).getAdapter();
	}

	/** The row of the one-to-one conversation with the user, or -1. */
	static int row(FragmentActivityMain main, long userId) {
		ConversationListAdapter a = conversations(main);
		// A null adapter or a missing row gives -1, so this can be polled inside waitFor.
		for (int i = 0; a != null && i < a.getCount(); i++) {
			if (a.getItem(i).msgMode == 0 && a.getItem(i).conversationId == userId) return i;
		}
		return -1;
	}

	static ActivityChat openChat(AppTest t, FragmentActivityMain main, int position) {
		ListView list = main.findViewById(R.id.conversation_msg_list);
		// Builds the row view from the adapter and clicks by position, so no layout pass of the
		// list is needed.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		return t.next(main, ActivityChat.class);
	}

	static ChatMsgListAdapter msgs(ActivityChat chat) {
		return (ChatMsgListAdapter) ((ListView) chat.findViewById(R.id.chat_content_list)).getAdapter();
	}

	static DChatMsg last(ChatMsgListAdapter a) {
		// Throws on an empty adapter, so callers first wait for a count above zero.
		return a.getItem(a.getCount() - 1);
	}

	/** Types and taps send, in a new second (the local copy's temporary seq is the time). */
	static void sendText(ActivityChat chat, String text) throws InterruptedException {
		// Busy-waits for the next wall-clock second. For example, at 1005.9 s it sleeps until
		// 1006.0 s, so two sends never share a second.
		long second = System.currentTimeMillis() / 1000;
		while (System.currentTimeMillis() / 1000 == second) Thread.sleep(10);
		((EditText) chat.findViewById(R.id.chat_input)).setText(text);
		chat.findViewById(R.id.chat_btn_send).performClick();
	}

	static List<InstantMessage> history(long asUser, long peer) {
		// Asks the server, acting as asUser, for up to 50 messages of the pair; the tests read the
		// newest one at the end of the list.
		return server.call(asUser, "IMService", "getP2PMessage",
				GetP2PMessageRequest.newBuilder().setUserId(peer).setMsgSize(50).build(), GetMessageResponse.class).getMsgList();
	}

	/** Scrolls the message list to its top and lets it settle there. */
	static void scrollToTop(ActivityChat chat) {
		ListView list = chat.findViewById(R.id.chat_content_list);
		// Reads the listener from the list's private field and calls it directly, reporting first
		// position 0 and then idle, as a real fling to the top would.
		AbsListView.OnScrollListener l = ReflectionHelpers.getField(list, "mOnScrollListener");
		l.onScroll(list, 0, list.getChildCount(), list.getCount());
		l.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	@Test
	public void aTextGoesOutConfirmedAndABlankOneIsRefused() throws Exception {
		long a = server.userIdByMobile("13800000001"), b = server.userIdByMobile("13800000002");
		// The pair shares one server sequence, so the two texts this test sends must get seq + 1
		// and seq + 2.
		long seq = server.sendP2PText(b, a, "在吗");
		FragmentActivityMain main = messagesTab(this, "13800000001");
		waitFor("the conversation with B", () -> row(main, b) >= 0);
		assertEquals("在吗", conversations(main).getItem(row(main, b)).msgContent);

		ActivityChat chat = openChat(this, main, row(main, b));
		ChatMsgListAdapter msgs = msgs(chat);
		waitFor("the history", () -> msgs.getCount() > 0);
		assertEquals("在吗", last(msgs).content);
		assertTrue(texts(chat.getWindow().getDecorView()).contains("李娜"));

		// blank text: the send button hides, and the send path refuses it with no request
		EditText input = view(chat, R.id.chat_input);
		input.setText("  ");
		assertEquals(View.GONE, view(chat, R.id.chat_btn_send).getVisibility());
		view(chat, R.id.chat_btn_send).performClick();
		assertEquals("无可发送的内容", ShadowToast.getTextOfLatestToast());
		// Still one item, the peer's text, so the refused blank input added no local message.
		assertEquals(1, msgs.getCount());

		// the text goes as typed, shown at once as sending, then confirmed with the pair's next seq
		sendText(chat, " 你好 ");
		// -1 is read right after the tap, before the server can answer.
		assertEquals(-1, last(msgs).msgState);
		assertEquals("", input.getText().toString());
		waitFor("the first confirmation", () -> last(msgs).msgState == 0);
		assertEquals(seq + 1, last(msgs).msgSeq);
		assertEquals("消息发送成功", ShadowToast.getTextOfLatestToast());
		sendText(chat, "第二条");
		waitFor("the second confirmation", () -> last(msgs).msgState == 0 && last(msgs).msgSeq == seq + 2);
		assertEquals(3, msgs.getCount());

		List<InstantMessage> atB = history(b, a);
		// Size minus 2 is the first of the two sends, stored with its surrounding spaces.
		assertEquals(" 你好 ", atB.get(atB.size() - 2).getText().getContent());
		assertEquals(a, atB.get(atB.size() - 1).getFromUserId());
		// the Messages tab follows the conversation
		assertEquals("第二条", conversations(main).getItem(row(main, b)).msgContent);
	}

	@Test
	public void pushedTextsAreStoredCountedAndOlderHistoryPagesBack() throws Exception {
		long me = server.userIdByMobile("13800000006");
		long c = server.userIdByMobile("13800000007"), d = server.userIdByMobile("13800000005");
		long first = server.sendP2PText(c, me, "旧1");
		for (int i = 2; i <= 12; i++) server.sendP2PText(c, me, "旧" + i);
		FragmentActivityMain main = messagesTab(this, "13800000006");
		waitFor("the conversation with C", () -> row(main, c) >= 0);

		server.sendP2PText(c, me, "新1");
		server.sendP2PText(c, me, "新2");
		// The two pushes arrive after login, so the row's unread counter is exactly 2.
		waitFor("two unread", () -> conversations(main).getItem(row(main, c)).newMsgCounter == 2);
		assertEquals("新2", conversations(main).getItem(row(main, c)).msgContent);
		TabHost tabs = view(main, android.R.id.tabhost);
		List<String> badge = new ArrayList<String>();
		// The unread badge is found by collecting the texts under every MainTabView child of the
		// tab host.
		for (int i = 0; i < tabs.getChildCount(); i++) {
			if (tabs.getChildAt(i) instanceof MainTabView) badge.addAll(texts(tabs.getChildAt(i)));
		}
		assertTrue(badge.toString(), badge.contains("2"));

		// the pushed texts come from the database; older pages from the server, 10 at a time
		ActivityChat chat = openChat(this, main, row(main, c));
		ChatMsgListAdapter msgs = msgs(chat);
		waitFor("the pushed texts", () -> msgs.getCount() == 2);
		assertEquals("新1", msgs.getItem(0).content);
		scrollToTop(chat);
		// Twelve old texts exist and a page holds 10, so the first page reaches back to the third
		// old text and leaves 2 for the next page.
		waitFor("a page from the server", () -> msgs.getCount() == 12);
		assertEquals("旧3", msgs.getItem(0).content);
		scrollToTop(chat);
		waitFor("the last page", () -> msgs.getCount() == 14);
		// The last page ends at the very first text, so its seq matches the one noted at seeding.
		assertEquals(first, msgs.getItem(0).msgSeq);
		scrollToTop(chat); // no more: nothing is asked
		// The pause and idle give any further request time to return and change the count before
		// it is checked.
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(14, msgs.getCount());

		// an open chat takes the peer's push at the end
		server.sendP2PText(c, me, "新3");
		waitFor("the push in the open chat", () -> "新3".equals(last(msgs).content));
		// Finishing the chat lets the next open() destroy it, so its receivers don't see the next
		// push.
		chat.finish();

		// a new peer's row is tapped before the peer's user data has come: the chat loads it by id
		server.sendP2PText(d, me, "你好");
		// Runs one main-looper task at a time, so the loop stops as soon as the row appears,
		// before later work can load the peer's user data.
		while (row(main, d) < 0) {
			if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(5);
			else shadowOf(Looper.getMainLooper()).runOneTask();
		}
		DConversation row = conversations(main).getItem(row(main, d));
		assertEquals(1, row.newMsgCounter);
		// A null referenced item shows the peer's user data is still missing when the row is
		// tapped.
		assertNull(conversations(main).getRefItem(row(main, d)));
		ActivityChat byId = openChat(this, main, row(main, d));
		// Without the userData extra, the chat has to fetch the peer by id.
		assertNull(byId.getIntent().getParcelableExtra("userData"));
		ChatMsgListAdapter dm = msgs(byId);
		waitFor("the chat filled by id", () -> texts(byId.getWindow().getDecorView()).contains("陈静") && dm.getCount() == 1);
		assertEquals("你好", dm.getItem(0).content);
	}

	/** The device's media provider; it also registers the file a camera intent names for output. */
	public static class Media extends PicturesTest.MediaProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			File file = new File(arg); // scan_file names the file
			ContentValues v = new ContentValues();
			v.put(MediaStore.Images.Media.DATA, file.getPath());
			// The parent folder's name becomes the bucket, so a camera photo lands in the same
			// bucket as the picture seeded by the test.
			v.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, file.getParentFile().getName());
			Bundle out = new Bundle();
			// The new row's URI is returned under EXTRA_STREAM.
			out.putParcelable(Intent.EXTRA_STREAM, insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v));
			return out;
		}
	}

	/**
	 * FileSystemManager keeps the storage root of the sandbox's first test, whose folders Robolectric
	 * deletes in the background after it: the app's folders are made again before files are written.
	 */
	static void appFolders() {
		// mkdirs does nothing when a folder still exists, so this can run in every test.
		FileSystemManager.getTempDir().mkdirs();
		FileSystemManager.getImageDir().mkdirs();
		FileSystemManager.getVoiceDir().mkdirs();
	}

	/** Opens the operate panel if it is closed and taps one of its buttons. */
	static void operate(ActivityChat chat, int button) {
		// The add button is tapped only when the panel is hidden, so a panel left open by an
		// earlier step is not tapped again.
		if (chat.findViewById(R.id.chat_operate_panel).getVisibility() != View.VISIBLE) {
			chat.findViewById(R.id.chat_btn_add).performClick();
		}
		chat.findViewById(button).performClick();
	}

	static void writeJpeg(File file, int w, int h) throws Exception {
		file.getParentFile().mkdirs();
		// ImageIO.write returns false when no writer handles the format, so a missing JPEG writer
		// fails here rather than at upload.
		assertTrue(ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", file));
	}

	static InstantMessage lastAt(long asUser, long peer) {
		List<InstantMessage> h = history(asUser, peer);
		return h.get(h.size() - 1);
	}

	@Test
	public void aCardACameraPhotoAndAnAlbumPictureReachTheServer() throws Exception {
		long me = server.userIdByMobile("13800000002"), peer = server.userIdByMobile("13800000004");
		long card = server.userIdByMobile("13800000006");
		server.sendP2PText(peer, me, "发我张图");
		// Registers Media under the MediaStore authority for this test, so the app's media queries
		// and scans reach it.
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/IMG_9.jpg");
		writeJpeg(picture, 300, 200);
		ContentValues v = new ContentValues();
		v.put(MediaStore.Images.Media.DATA, picture.getAbsolutePath());
		v.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, "Camera");
		v.put(MediaStore.Images.Media.WIDTH, 300);
		v.put(MediaStore.Images.Media.HEIGHT, 200);
		v.put(MediaStore.Images.Media.DATE_MODIFIED, System.currentTimeMillis() / 1000); // newest: the first bucket
		app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
		FragmentActivityMain main = messagesTab(this, "13800000002");
		waitFor("the conversation", () -> row(main, peer) >= 0);
		ActivityChat chat = openChat(this, main, row(main, peer));
		ChatMsgListAdapter msgs = msgs(chat);
		waitFor("the history", () -> msgs.getCount() == 1);

		appFolders();

		// a card: pick a colleague, confirm, sent as the colleague's id
		operate(chat, R.id.btn_operate_user_card);
		// The picker's startActivityForResult intent is opened by hand, and its result is carried
		// back with receiveResult.
		Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
		ActivityUserSelect select = open(ActivityUserSelect.class, pick);
		// the colleague is found by name (the list holds the users this device has seen)
		EditText search = view(select, R.id.search_input);
		search.setText("赵敏");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		ListView users = view(select, R.id.search_result_list);
		waitFor("the colleague found", () -> users.getVisibility() == View.VISIBLE && users.getAdapter().getCount() > 0);
		UserSelectAdapter ua = (UserSelectAdapter) users.getAdapter();
		// The first search result must be the user whose id the card will carry.
		assertEquals(card, ua.getItem(0).userId);
		users.performItemClick(ua.getView(0, null, users), 0, 0);
		assertTrue(select.isFinishing());
		shadowOf(chat).receiveResult(pick, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment confirm = (DialogFragment) chat.getSupportFragmentManager().findFragmentByTag("dialog");
		assertTrue(texts(confirm.getView()).toString(), texts(confirm.getView()).toString().contains("赵敏"));
		confirm.getView().findViewById(R.id.dialog_btn_ok).performClick();
		waitFor("the card confirmed", () -> last(msgs).msgType == 2 && last(msgs).msgState == 0);
		// The peer's newest stored message carries that user's id as the card.
		assertEquals(card, lastAt(peer, me).getUser().getUserId());

		// the camera writes its photo where the chat asked; the photo is uploaded and sent
		Thread.sleep(1000);
		// The pause before this step puts the send in a new second, as sendText does for texts.
		operate(chat, R.id.btn_operate_camera);
		Intent camera = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		assertTrue(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT) != null);
		writeJpeg(FileSystemManager.getTempImageFile(), 640, 480);
		// RESULT_OK with no data: the chat reads the photo from the file it named, which is
		// written just above.
		shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);
		waitFor("the photo confirmed", () -> last(msgs).msgType == 3 && last(msgs).msgState == 0);
		InstantMessage photo = lastAt(peer, me);
		// The upload must exist on the server under im/image/ with the image name stored in the
		// message.
		assertTrue(photo.hasImage() && server.uploadedFile("im/image/" + photo.getImage().getName()) != null);

		// the album: a bucket, then a picture; the pick is uploaded and sent
		Thread.sleep(1000);
		operate(chat, R.id.btn_operate_image);
		ActivityAlbum album = next(chat, ActivityAlbum.class);
		ListView buckets = view(album, R.id.album_list);
		// Bucket 0 is the Camera one, because its picture has the newest modification date.
		buckets.performItemClick(buckets.getAdapter().getView(0, null, buckets), 0, 0);
		ActivityPicSelect grid = next(album, ActivityPicSelect.class);
		GridView pics = view(grid, R.id.album_grid);
		pics.performItemClick(pics.getAdapter().getView(0, null, pics), 0, 0);
		waitFor("the album closed", () -> album.isFinishing() && grid.isFinishing());
		// Four items: the peer's text, the card, the camera photo and the album picture.
		waitFor("the picture confirmed", () -> last(msgs).msgType == 3 && last(msgs).msgState == 0 && msgs.getCount() == 4);
		InstantMessage pic = lastAt(peer, me);
		assertTrue(pic.hasImage() && server.uploadedFile("im/image/" + pic.getImage().getName()) != null);
		// Consecutive seqs show that nothing else was stored between the two pictures.
		assertEquals(photo.getMsgSeq() + 1, pic.getMsgSeq());
	}

	@Test
	public void aVoiceClipGoesOutAndARefusedOneCanBeResentOrDeleted() throws Exception {
		long me = server.userIdByMobile("13800000005"), peer = server.userIdByMobile("13800000001");
		server.sendP2PText(peer, me, "说句话");
		FragmentActivityMain main = messagesTab(this, "13800000005");
		waitFor("the conversation", () -> row(main, peer) >= 0);
		ActivityChat chat = openChat(this, main, row(main, peer));
		ChatMsgListAdapter msgs = msgs(chat);
		ListView list = view(chat, R.id.chat_content_list);
		waitFor("the history", () -> msgs.getCount() == 1);

		appFolders();

		// a text offers only copy
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		assertEquals("[复制]", MessagesTest.menu(chat, "复制").toString());
		assertEquals("说句话", ((ClipboardManager) chat.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());

		view(chat, R.id.chat_btn_voice).performClick();
		TextView talk = view(chat, R.id.voice_input_btn);
		assertEquals(View.VISIBLE, talk.getVisibility());
		File clip = FileSystemManager.getTempAudioFile();
		// released at once: dropped
		talk.performLongClick();
		// The capture file is written after the long press starts, so the immediate release has a
		// real file to drop.
		Files.write(clip.toPath(), new byte[] {1, 2, 3});
		talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		assertEquals("时间过短取消发送", ShadowToast.getTextOfLatestToast());
		// The dropped clip's file is deleted, and no message is added.
		assertFalse(clip.exists());
		assertEquals(1, msgs.getCount());

		// Starts with the AMR file header; the server must store these exact bytes.
		byte[] amr = "#!AMR\n0123456789".getBytes("US-ASCII");
		record(this, chat, talk, amr);
		waitFor("the clip confirmed", () -> last(msgs).msgType == 1 && last(msgs).msgState == 0);
		InstantMessage voice = lastAt(peer, me);
		assertArrayEquals(amr, voice.getVoice().getData().toByteArray());
		// The duration is at least 1, because record() holds the button until the counter reaches
		// one second.
		assertTrue(voice.getVoice().getDuration() >= 1);

		// a clip that caught nothing is refused by the server: failed, resent (refused again), deleted
		Thread.sleep(1000);
		// An empty capture file makes the server refuse the clip.
		record(this, chat, talk, new byte[0]);
		waitFor("the refusal", () -> last(msgs).msgState == 1);
		assertEquals("消息发送失败:语音内容为空", ShadowToast.getTextOfLatestToast());
		// The failed clip is the last row; its index is kept for the resend and delete menus.
		int failed = msgs.getCount() - 1;
		list.getOnItemLongClickListener().onItemLongClick(list, null, failed, failed);
		// Choosing resend sends the empty clip again, which the server refuses a second time.
		assertEquals("[重新发送, 删除]", MessagesTest.menu(chat, "重新发送").toString());
		waitFor("the second refusal", () -> last(msgs).msgState == 1 && ShadowToast.getTextOfLatestToast().startsWith("消息发送失败"));
		list.getOnItemLongClickListener().onItemLongClick(list, null, failed, failed);
		MessagesTest.menu(chat, "删除");
		// After the delete, two items remain: the peer's text and the confirmed voice clip.
		assertEquals(2, msgs.getCount());
		assertEquals(1, last(msgs).msgType);
		assertEquals(0, last(msgs).msgState);
	}

	/** Holds the talk button for a second while the microphone fills the capture file. */
	static void record(AppTest t, Activity chat, TextView talk, byte[] sound) throws Exception {
		talk.performLongClick();
		// The capture file is written while the button is held, as a recording would fill it.
		Files.write(FileSystemManager.getTempAudioFile().toPath(), sound);
		TextView secs = t.view(chat, R.id.chat_audio_time_counter);
		// Releases only after the counter shows one second, past the too-short check that drops
		// instant releases.
		t.waitFor("a second", () -> "1秒".equals(secs.getText().toString()));
		talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}
}
