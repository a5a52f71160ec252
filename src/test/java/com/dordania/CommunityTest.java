/*
 * Drives the community screens end to end under Robolectric, starting each test from a login and
 * the splash screen and reaching the community through the Mine tab. The static helpers read a
 * ListView through its adapter, skipping header and footer rows, to get each row's texts. They
 * also tap or long-press rows by adding the header count to the data index. Each test walks
 * forward screen by screen, and backTo hands a finished child's result to its opener and resumes
 * it. The tests compare what the screens show with what the server holds, fetched through
 * serverPosts. Gallery answers media queries with a single picture, so the album screens have
 * exactly one row to pick.
 */
package com.dordania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.dordania.proto.CommunityProtos.GetPostListRequest;
import com.dordania.proto.CommunityProtos.GetPostListResponse;
import com.dordania.proto.CommunityProtos.Post;
import com.dordania.views.activitys.ActivityAlbum;
import com.dordania.views.activitys.ActivityCommunity;
import com.dordania.views.activitys.ActivityCommunityCommentList;
import com.dordania.views.activitys.ActivityCommunityList;
import com.dordania.views.activitys.ActivityCommunityListHotPosts;
import com.dordania.views.activitys.ActivityCommunityListNewPosts;
import com.dordania.views.activitys.ActivityCommunityMe;
import com.dordania.views.activitys.ActivityCommunityMeComment;
import com.dordania.views.activitys.ActivityCommunityMePosts;
import com.dordania.views.activitys.ActivityCommunityPostDetail;
import com.dordania.views.activitys.ActivityCommunityPublish;
import com.dordania.views.activitys.ActivityFeatureIntro;
import com.dordania.views.activitys.ActivityPicSelect;
import com.dordania.views.activitys.FragmentActivityMain;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import androidx.test.platform.app.InstrumentationRegistry;

/** The community badge, boards, post lists, publish, post detail, comments, my posts and comments. */
public class CommunityTest extends AppTest {
	/**
	 * Set by openCommunity and read by its own wait condition; the first test also uses it to
	 * check the Mine tab's new-post dot, while the last test reads a second main screen instead.
	 */
	private FragmentActivityMain main;

	/** Logs in, starts the app and opens the community from the Mine tab. */
	private ActivityCommunity openCommunity(String mobile) {
		logIn(mobile);
		// The feature intro that opens over the main screen is skipped before the tab switch, so
		// the tab change and the panel tap act on the main screen.
		main = next(startFromSplash(), FragmentActivityMain.class);
		view(next(main, ActivityFeatureIntro.class), R.id.btn_skip).performClick();
		((TabHost) view(main, android.R.id.tabhost)).setCurrentTabByTag("mine");
		// The panel is tapped only after its texts show the community name, so the click reaches a
		// filled panel rather than an empty layout.
		waitFor("the community name", () -> main.findViewById(R.id.mine_community_name) != null
				&& texts(main.findViewById(R.id.person_center_community_panel)).contains("远通社区"));
		view(main, R.id.person_center_community_panel).performClick();
		return next(main, ActivityCommunity.class);
	}

	/**
	 * Reads every data row through the adapter rather than the visible children, so rows scrolled
	 * off screen count too; each entry is the row's texts in the order texts returns them.
	 */
	private static List<List<String>> rows(ListView list) {
		ListAdapter a = list.getAdapter();
		List<List<String>> out = new ArrayList<List<String>>();
		// The range leaves out header and footer views: with one header, twelve posts and one
		// loading footer, the count is 14 and i runs from 1 to 12.
		for (int i = list.getHeaderViewsCount(); i < a.getCount() - list.getFooterViewsCount(); i++) {
			out.add(texts(a.getView(i, null, list)));
		}
		return out;
	}

	/**
	 * Keeps each row's first text, which on these lists is the board name or the post title that
	 * the assertions compare.
	 */
	private static List<String> firsts(ListView list) {
		List<String> out = new ArrayList<String>();
		for (List<String> r : rows(list)) {
			out.add(r.get(0));
		}
		return out;
	}

	/** The row view at i (headers not counted), as the list shows it. */
	private static View row(ListView list, int i) {
		int p = i + list.getHeaderViewsCount();
		// A row on screen is found among the list's children by subtracting the first visible
		// position; an off-screen row gives null here, and a fresh adapter view is built so the
		// caller still gets something to read or pass on.
		View v = list.getChildAt(p - list.getFirstVisiblePosition());
		return v != null ? v : list.getAdapter().getView(p, null, list);
	}

	/**
	 * Clicks through the list so its item-click listener gets the adapter position with headers
	 * included and the adapter's id for that position.
	 */
	private static void tap(ListView list, int i) {
		int p = i + list.getHeaderViewsCount();
		list.performItemClick(row(list, i), p, list.getAdapter().getItemId(p));
	}

	/**
	 * Calls the long-click listener directly with the position also passed as the id, so the list
	 * must have a long-click listener set.
	 */
	private static void longTap(ListView list, int i) {
		int p = i + list.getHeaderViewsCount();
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, i), p, p);
	}

	/**
	 * The board tree's root and each sub-board screen use this same list id, so one helper serves
	 * ActivityCommunity at any depth.
	 */
	private static ListView boards(Activity a) {
		return a.findViewById(R.id.wz_article_category_list);
	}

	/** The list of a tab page (a fragment of the given class). */
	private static ListView page(FragmentActivity a, Class<? extends Fragment> type) {
		// The first fragment of the type that has a view is used; the tab page's list sits inside
		// the community_list_view container under the standard android.R.id.list id.
		for (Fragment f : a.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f) && f.getView() != null) {
				return f.getView().findViewById(R.id.community_list_view).findViewById(android.R.id.list);
			}
		}
		// Fails the test when no fragment of the type has a view yet.
		throw new AssertionError("no page " + type.getSimpleName());
	}

	/** Taps a view of a dialog shown with the tag. */
	private void dialogTap(FragmentActivity a, String tag, int id) {
		// Dialog fragments are added asynchronously, so the tag is awaited before the dialog's
		// view is looked up; the cast fails if the tagged fragment is not a DialogFragment.
		waitFor("dialog " + tag, () -> a.getSupportFragmentManager().findFragmentByTag(tag) != null);
		((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getDialog().findViewById(id).performClick();
	}

	/** The child screen has finished: its opener gets the result and comes to the front again. */
	private void backTo(Activity parent, Activity child) {
		waitFor(child.getClass().getSimpleName() + " to finish", child::isFinishing);
		// The child's result code and intent are passed to the parent's onActivityResult, with the
		// child's own start intent as the request they answer.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		// A pause followed by a resume reproduces the parent coming back to the front, so the
		// parent's onResume work runs as it would on a device.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(parent);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(parent);
		// The 300 ms let delayed tasks queued by the resumed parent run before the test reads its
		// views.
		pause(300);
	}

	/**
	 * Drags the list up by a finger, slowly (no fling), until its last post shows (the loading footer
	 * may stay below): a drag more while the next page loads would ask for it again.
	 */
	private static void scrollToEnd(ListView list) {
		// Stops once the last visible position reaches count minus 2, i.e. the last post with only
		// the footer possibly below, or after 20 drags. For example, with ten posts and a footer
		// the count is 11, so dragging stops when position 9 is visible.
		for (int i = 0; i < 20 && list.getLastVisiblePosition() < list.getCount() - 2; i++) {
			long t = SystemClock.uptimeMillis();
			float x = list.getWidth() / 2f, y = list.getHeight() * 0.8f;
			// One drag is a single gesture: a down at 80% of the height, then ten moves of 6% each
			// 100 ms apart, then an up at the last move's point two seconds after the down. The
			// finger travels 60% of the height slowly, so the list sees a drag and not a fling.
			list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
			for (int k = 1; k <= 10; k++) {
				list.dispatchTouchEvent(MotionEvent.obtain(t, t + k * 100, MotionEvent.ACTION_MOVE, x, y - k * list.getHeight() * 0.06f, 0));
			}
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_UP, x, y - list.getHeight() * 0.6f, 0));
			// Idling the main looper after each drag lets the list lay out and run its scroll
			// callbacks before its positions are read again.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Lets the screens' delayed work run. */
	private static void pause(long ms) {
		// Advances the paused main looper's clock by the given time, running every task that falls
		// due within it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** A board's newest posts as the server holds them, seen by a user. */
	private List<Post> serverPosts(long asUser, int board) {
		// Asks the server directly, not through the app, for up to 50 posts of the board ordered
		// by creation time, so index 0 is the newest; per-user fields such as isLike are read for
		// the given user.
		return server.call(asUser, "CommunityService", "getPostList", GetPostListRequest.newBuilder().setBoardId(board)
				.setListType(GetPostListRequest.ListType.CREATE_TIME).setSize(50).build(), GetPostListResponse.class).getPostList();
	}

	/** Opens a leaf board of the board tree: the root's row, then the leaf's row. */
	private ActivityCommunityList openLeaf(ActivityCommunity root, int parentRow, int leafRow) {
		// Rows are picked by position, so the wait is only for the wanted row to exist, not for a
		// full count.
		waitFor("the boards", () -> boards(root).getAdapter().getCount() > parentRow);
		tap(boards(root), parentRow);
		ActivityCommunity sub = next(root, ActivityCommunity.class);
		waitFor("the leaves", () -> boards(sub).getAdapter().getCount() > leafRow);
		tap(boards(sub), leafRow);
		ActivityCommunityList posts = next(sub, ActivityCommunityList.class);
		// Gives the list screen's tab pages time to be created before page() looks for their
		// fragments.
		pause(300);
		return posts;
	}

	@Test
	public void boardsPostListsPagingAndALikeOnce() {
		ActivityCommunity root = openCommunity("13800000005");
		// Before the community is opened, this user's Mine tab shows no new-post dot.
		assertEquals(View.GONE, main.findViewById(R.id.community_new_msg_tips).getVisibility());
		waitFor("the boards", () -> boards(root).getAdapter().getCount() == 2);
		assertEquals(Arrays.asList("工作交流", "生活休闲"), firsts(boards(root)));
		tap(boards(root), 0);
		ActivityCommunity sub = next(root, ActivityCommunity.class);
		waitFor("the leaves", () -> boards(sub).getAdapter().getCount() == 2);
		// A leaf row shows its name, its description and its post count; the twelve posts match
		// the two pages read below.
		assertEquals(Arrays.asList("技术讨论", "技术问题一起讨论", "12帖"), rows(boards(sub)).get(0));
		tap(boards(sub), 0);
		ActivityCommunityList posts = next(sub, ActivityCommunityList.class);
		pause(300);

		// newest first, ten a page; scrolling to the end brings the last two
		ListView newest = page(posts, ActivityCommunityListNewPosts.class);
		// Ten rows means only the first page has loaded.
		waitFor("the newest posts", () -> rows(newest).size() == 10);
		assertEquals("图标尺寸规范", firsts(newest).get(0));
		assertEquals("代码规范讨论", firsts(newest).get(9));
		scrollToEnd(newest);
		waitFor("the next page", () -> rows(newest).size() == 12);
		assertEquals(Arrays.asList("推荐几本 Java 书", "Gradle 构建太慢怎么办"), firsts(newest).subList(10, 12));

		// hottest: likes and comments
		((TabHost) view(posts, android.R.id.tabhost)).setCurrentTabByTag("最热");
		ListView hot = page(posts, ActivityCommunityListHotPosts.class);
		waitFor("the hottest posts", () -> rows(hot).size() == 10);
		assertEquals(Arrays.asList("代码规范讨论", "缩进用 tab 还是空格？"), rows(hot).get(0).subList(0, 2));

		// another's post: a long press offers no deletion
		longTap(newest, 0);
		pause(100);
		// The long press on another user's post shows no dialog under the tag that carries the
		// delete item for one's own posts.
		assertNull(posts.getSupportFragmentManager().findFragmentByTag("dialog"));

		// a like counts once
		long me = app.getUserId_2();
		View agree = row(newest, 0).findViewById(R.id.community_agree);
		assertEquals("点赞", ((TextView) agree).getText().toString());
		agree.performClick();
		// The count text changes as soon as the tap happens; the stored isLike flag is then
		// awaited on the server.
		assertEquals("1", ((TextView) agree).getText().toString());
		waitFor("the like", () -> serverPosts(me, 2).get(0).getIsLike());
		// A second tap after the like is stored must leave the server's count at 1 and show no
		// toast.
		agree.performClick();
		pause(500);
		assertEquals(1, serverPosts(me, 2).get(0).getLikeCount());
		assertNull(ShadowToast.getLatestToast());
	}

	/** The phone's gallery: one picture in the album "Camera". */
	public static class Gallery extends ContentProvider {
		/**
		 * Static because Robolectric creates the provider itself; the test sets it to the
		 * picture's file before the provider is registered.
		 */
		static String path;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Answers any query with one row built for exactly the requested columns: id 1, bucket
			// Camera, the file path, width 64, and 48 for every other column, height included.
			MatrixCursor c = new MatrixCursor(projection);
			Object[] row = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				String col = projection[i];
				row[i] = col.equals(MediaStore.Images.Media._ID) ? 1 : col.equals(MediaStore.Images.Media.BUCKET_DISPLAY_NAME) ? "Camera"
						: col.equals(MediaStore.Images.Media.DATA) ? path : col.equals(MediaStore.Images.Media.WIDTH) ? 64 : 48;
			}
			c.addRow(row);
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Writes change nothing: insert returns null, and delete and update report no rows.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void publishNeedsATitleAndTheNewPostWithItsPictureComesFirst() throws Exception {
		File photo = File.createTempFile("photo", ".png");
		photo.deleteOnExit();
		// Writes a real 64 by 48 PNG, the same sizes the provider reports, so that the file the
		// app reads and uploads exists.
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "png", photo);
		Gallery.path = photo.getPath();
		// Registered under the media authority, so MediaStore image queries made by the album
		// screens reach Gallery.
		Robolectric.setupContentProvider(Gallery.class, "media");

		// Board row 0, leaf row 1; serverPosts reads this board as id 3 below.
		ActivityCommunityList posts = openLeaf(openCommunity("13800000006"), 0, 1);
		ListView newest = page(posts, ActivityCommunityListNewPosts.class);
		waitFor("the newest posts", () -> rows(newest).size() == 1);
		view(posts, R.id.page_title_more_btn).performClick();
		ActivityCommunityPublish publish = next(posts, ActivityCommunityPublish.class);

		// no title: nothing is sent
		((EditText) view(publish, R.id.post_content)).setText("先写正文");
		view(publish, R.id.page_title_more_txt).performClick();
		pause(500);
		assertFalse(publish.isFinishing());
		// The server still holds only the one earlier post, so the publish without a title sent
		// nothing.
		assertEquals(1, serverPosts(app.getUserId_2(), 3).size());

		// a picture from the album
		view(publish, R.id.btn_open_post_add_image).performClick();
		view(publish, R.id.btn_add_image).performClick();
		ActivityAlbum album = next(publish, ActivityAlbum.class);
		tap(album.findViewById(R.id.album_list), 0);
		ActivityPicSelect pics = next(album, ActivityPicSelect.class);
		android.widget.GridView grid = view(pics, R.id.album_grid);
		// Picks the single picture in the grid; the choice comes back to the publish screen
		// through the album screen's result.
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		backTo(publish, album);
		waitFor("the picture", () -> view(publish, R.id.post_image).getVisibility() == View.VISIBLE);

		((EditText) view(publish, R.id.post_title)).setText("客户拜访清单");
		view(publish, R.id.page_title_more_txt).performClick();
		// The publish screen closes itself once the post is accepted.
		waitFor("the post", () -> publish.isFinishing());
		assertEquals("发表帖子成功", ShadowToast.getTextOfLatestToast());
		backTo(posts, publish);
		waitFor("the new post first", () -> firsts(newest).get(0).equals("客户拜访清单"));
		assertEquals(Arrays.asList("客户拜访清单", "先写正文"), rows(newest).get(0).subList(0, 2));
		assertEquals(View.VISIBLE, row(newest, 0).findViewById(R.id.community_list_item_image).getVisibility());
		Post p = serverPosts(app.getUserId_2(), 3).get(0);
		// The stored post's first part names its image, which must exist among the uploads under
		// community/image/.
		assertTrue(server.uploadedFile("community/image/" + p.getPostPart(0).getImageName()) != null);
	}

	@Test
	public void postDetailCommentReplyToAFloorAndDeleteOwnCommentAndPost() {
		// The post is created by the same user who then opens the list, so it is that user's own
		// and the detail screen shows its delete button.
		server.createPost(server.userIdByMobile("13800000004"), 6, "周六约球", "场地已订好");
		ActivityCommunityList posts = openLeaf(openCommunity("13800000004"), 1, 1);
		ListView newest = page(posts, ActivityCommunityListNewPosts.class);
		waitFor("the newest posts", () -> !rows(newest).isEmpty() && firsts(newest).get(0).equals("周六约球"));
		tap(newest, 0);
		ActivityCommunityPostDetail detail = next(posts, ActivityCommunityPostDetail.class);
		assertEquals("周六约球", ((TextView) view(detail, R.id.wz_community_article_title)).getText().toString());
		assertEquals(View.VISIBLE, view(detail, R.id.wz_community_delete_article).getVisibility());
		// a post with no likes: the first like shows 1, selected, and a second tap, before the reply
		// or after it, sends nothing
		TextView agree = view(detail, R.id.wz_community_agree_num);
		// Two quick taps on an unliked post must still end at a count of 1.
		agree.performClick();
		agree.performClick();
		waitFor("the like", () -> "1".equals(agree.getText().toString()));
		assertTrue(agree.isSelected());
		agree.performClick();
		pause(300);
		assertFalse(ShadowToast.showedToast("点赞失败"));

		// an empty comment is refused; a comment opens the thread
		view(detail, R.id.wz_community_common_input_send).performClick();
		assertEquals("亲，评论内容不能为空！", ShadowToast.getTextOfLatestToast());
		((EditText) view(detail, R.id.wz_community_common_input_edit)).setText(" 我报名 ");
		view(detail, R.id.wz_community_common_input_send).performClick();
		ActivityCommunityCommentList thread = next(detail, ActivityCommunityCommentList.class);
		// The detail screen's comment count is already 1 while the thread screen is open over it.
		assertEquals("1", ((TextView) view(detail, R.id.wz_community_comment_num)).getText().toString());
		ListView comments = view(thread, R.id.wz_community_comment_list);
		waitFor("the comment", () -> rows(comments).size() == 1);
		// Texts 1 and 2 of a comment row are its floor and its text; the entered text shows
		// without its surrounding spaces.
		assertEquals(Arrays.asList("1楼", "我报名"), rows(comments).get(0).subList(1, 3));
		assertEquals("发布成功", ShadowToast.getTextOfLatestToast());

		// reply to floor 1
		view(thread, R.id.wz_community_common_input_send).performClick();
		assertEquals("亲，回复内容不能为空哦！", ShadowToast.getTextOfLatestToast());
		// Tapping reply on a row turns the input's hint into a reply to that floor, and the sent
		// text carries the same prefix.
		row(comments, 0).findViewById(R.id.wz_community_comment_item_resp).performClick();
		EditText input = view(thread, R.id.wz_community_common_input_edit);
		assertEquals("回复1楼: ", input.getHint().toString());
		input.setText("几点开始？");
		view(thread, R.id.wz_community_common_input_send).performClick();
		waitFor("the reply", () -> rows(comments).size() == 2);
		assertEquals(Arrays.asList("2楼", "回复1楼: 几点开始？"), rows(comments).get(1).subList(1, 3));

		// delete own comment: cancel keeps it, OK deletes it
		row(comments, 1).findViewById(R.id.wz_community_comment_item_delete).performClick();
		// Cancel must leave both comments in place.
		dialogTap(thread, "delete", R.id.dialog_btn_cancel);
		pause(100);
		assertEquals(2, rows(comments).size());
		row(comments, 1).findViewById(R.id.wz_community_comment_item_delete).performClick();
		dialogTap(thread, "delete", R.id.dialog_btn_ok);
		waitFor("the deletion", () -> rows(comments).size() == 1);
		view(thread, R.id.page_title_back_btn).performClick();
		backTo(detail, thread);
		// After the thread closes, the detail count is back to 1: two comments minus the deleted
		// reply.
		assertEquals("1", ((TextView) view(detail, R.id.wz_community_comment_num)).getText().toString());

		// delete own post
		view(detail, R.id.wz_community_delete_article).performClick();
		dialogTap(detail, "delete", R.id.dialog_btn_ok);
		backTo(posts, detail);
		// The list must still hold other posts, so an empty or unloaded list cannot pass as the
		// post being gone.
		waitFor("the post gone", () -> !rows(newest).isEmpty() && !firsts(newest).contains("周六约球"));
	}

	@Test
	public void myPostsAndMyCommentsListOpenAndDelete() {
		ActivityCommunity root = openCommunity("13800000003");
		view(root, R.id.page_title_more_btn).performClick();
		ActivityCommunityMe me = next(root, ActivityCommunityMe.class);
		ListView mine = page(me, ActivityCommunityMePosts.class);
		waitFor("my posts", () -> rows(mine).size() == 5);
		assertEquals(Arrays.asList("周末羽毛球", "SQLite 升级注意事项", "接口超时问题", "内存泄漏排查", "Gradle 构建太慢怎么办"), firsts(mine));
		// The detail screen opened here stays started while the test goes on driving the list
		// behind it.
		tap(mine, 1);
		ActivityCommunityPostDetail detail = next(me, ActivityCommunityPostDetail.class);
		assertEquals("SQLite 升级注意事项", ((TextView) view(detail, R.id.wz_community_article_title)).getText().toString());
		longTap(mine, 0);
		// Own posts offer a delete item in the dialog that the long press shows.
		dialogTap(me, "dialog", R.id.delete_item_ll);
		waitFor("the post gone", () -> rows(mine).size() == 4);
		// With the first row deleted, the former second row moves to the top.
		assertEquals("SQLite 升级注意事项", firsts(mine).get(0));

		((TabHost) view(me, android.R.id.tabhost)).setCurrentTabByTag("评论");
		ListView said = page(me, ActivityCommunityMeComment.class);
		waitFor("my comments", () -> rows(said).size() == 2);
		// A comment row shows the comment first, then the title of the post it belongs to.
		assertEquals(Arrays.asList("统一用空格吧。", "代码规范讨论"), rows(said).get(0).subList(0, 2));
		tap(said, 0);
		detail = next(me, ActivityCommunityPostDetail.class);
		assertEquals("代码规范讨论", ((TextView) view(detail, R.id.wz_community_article_title)).getText().toString());
		longTap(said, 0);
		dialogTap(me, "dialog", R.id.delete_item_ll);
		waitFor("the comment gone", () -> rows(said).size() == 1);
		// The remaining comment moves to the top with its own post's title.
		assertEquals(Arrays.asList("有用，谢谢！", "Gradle 构建太慢怎么办"), rows(said).get(0).subList(0, 2));
	}

	@Test
	public void anotherUsersNewPostRaisesTheCountsAndTheMineDot() {
		ActivityCommunity root = openCommunity("13800000001");
		ActivityCommunityList posts = openLeaf(root, 1, 0);
		waitFor("the newest posts", () -> !rows(page(posts, ActivityCommunityListNewPosts.class)).isEmpty());
		// A second user posts on board 5 while this user has the community open.
		server.createPost(server.userIdByMobile("13800000002"), 5, "新店开业", "八折");

		// A fresh start from the splash has to pick up the new post for the Mine tab's dot.
		FragmentActivityMain again = next(startFromSplash(), FragmentActivityMain.class);
		((TabHost) view(again, android.R.id.tabhost)).setCurrentTabByTag("mine");
		waitFor("the new-post dot", () -> again.findViewById(R.id.community_new_msg_tips) != null
				&& again.findViewById(R.id.community_new_msg_tips).getVisibility() == View.VISIBLE);
		view(again, R.id.person_center_community_panel).performClick();
		root = next(again, ActivityCommunity.class);
		ActivityCommunity top = root;
		waitFor("the boards", () -> boards(top).getAdapter().getCount() == 2);
		// The parent board's row gains a third text, the new-post count 1.
		assertEquals(Arrays.asList("生活休闲", "工作之外", "1"), rows(boards(root)).get(1).subList(0, 3));
		tap(boards(root), 1);
		ActivityCommunity sub = next(root, ActivityCommunity.class);
		// The leaf row shows the new-post count 1 before its post count.
		assertEquals(Arrays.asList("美食", "吃在附近", "1", "2帖"), rows(boards(sub)).get(0));
		tap(boards(sub), 0);
		ActivityCommunityList list = next(sub, ActivityCommunityList.class);
		// The list screen announces the one new post as soon as it opens.
		assertTrue(texts(list.getWindow().getDecorView()).contains("1条新消息"));
		pause(300);
		ListView newest = page(list, ActivityCommunityListNewPosts.class);
		waitFor("the new post", () -> !rows(newest).isEmpty() && firsts(newest).get(0).equals("新店开业"));

		view(list, R.id.page_title_back_btn).performClick();
		backTo(sub, list);
		// After the list was visited, the leaf row no longer shows a new-post count.
		assertEquals(Arrays.asList("美食", "吃在附近", "2帖"), rows(boards(sub)).get(0));
		view(sub, R.id.page_title_back_btn).performClick();
		backTo(root, sub);
		assertEquals(Arrays.asList("生活休闲", "工作之外"), rows(boards(root)).get(1).subList(0, 2));
		assertEquals(3, rows(boards(root)).get(1).size());
		view(root, R.id.page_title_back_btn).performClick();
		// Leaving the community root hides the Mine tab's dot again.
		assertEquals(View.GONE, again.findViewById(R.id.community_new_msg_tips).getVisibility());
	}
}
