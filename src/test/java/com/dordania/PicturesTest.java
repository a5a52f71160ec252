/*
 * Exercises the picture flows against a media provider that the test registers. Pictures are
 * written as JPEG files under external storage and inserted as rows, so the app's album screens
 * list them. The first test picks a picture for a community post, publishes it and checks that the
 * upload was scaled. It then opens the full-screen view and checks drawn pixels after fitting, a
 * pinch zoom, a rotation and a save. The second test picks an avatar, which closes the album with
 * no result, and then expects a crop request from the profile. Pixel checks draw a view into a
 * bitmap and classify colours with the red and white thresholds.
 */
package com.dordania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;

import com.dordania.views.activitys.ActivityAlbum;
import com.dordania.views.activitys.ActivityCommunity;
import com.dordania.views.activitys.ActivityCommunityList;
import com.dordania.views.activitys.ActivityCommunityPublish;
import com.dordania.views.activitys.ActivityPicDetail;
import com.dordania.views.activitys.ActivityPicSelect;
import com.dordania.views.activitys.ActivityProfile;
import com.dordania.views.activitys.FragmentActivityMain;
import com.dordania.views.pulltorefresh.PullToRefreshListView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Pick a picture from the device album, upload it, view it full screen (zoom, rotate, save). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PicturesTest extends AppTest {
	private static final String MOBILE = "13800000005";
	/**
	 * Red channel 0xcc is 204 and green and blue are 0x20, which is 32 each, well inside red's
	 * limits of over 150 and under 90, even after JPEG blurring.
	 */
	private static final int RED = 0xcc2020;

	/** Stand-in for the device's media provider: keeps the rows a camera inserts and answers queries on them. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * SQLiteDatabase.create(null) gives an in-memory database, so rows last only as long as
		 * this provider instance.
		 */
		private SQLiteDatabase db;

		@Override
		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT,"
					+ " bucket_display_name TEXT, mime_type TEXT, width INTEGER, height INTEGER, date_modified INTEGER)");
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// The URI is ignored: every query runs on the images table with the caller's
			// projection, selection and sort order, and no grouping.
			return db.query("images", projection, selection, args, null, null, sortOrder);
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Returns the given URI with the new row id appended, the form callers expect for an
			// inserted row.
			return Uri.withAppendedPath(uri, String.valueOf(db.insert("images", null, values)));
		}

		@Override
		public String getType(Uri uri) {
			// Every URI reports the JPEG type.
			return "image/jpeg";
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return db.delete("images", selection, args);
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return db.update("images", values, selection, args);
		}
	}

	/** Writes a JPEG (left half in the colour, right half white) and registers it, as a camera app does. */
	private String takePicture(String bucket, String name, int width, int height, int rgb, long modified) throws Exception {
		// Path is DCIM/bucket/name under external storage; mkdirs creates the bucket folder if it
		// is missing.
		File file = new File(Environment.getExternalStorageDirectory(), "DCIM/" + bucket + "/" + name);
		file.getParentFile().mkdirs();
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				// Columns below width / 2 take the colour: for width 1000, columns 0 to 499 are
				// coloured and 500 to 999 are white.
				image.setRGB(x, y, x < width / 2 ? rgb : 0xffffff);
			}
		}
		// ImageIO.write returns false when no JPEG writer is found, so the assertion catches a
		// file that was never written.
		assertTrue(ImageIO.write(image, "jpg", file));
		ContentValues v = new ContentValues();
		v.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
		v.put(MediaStore.Images.Media.DISPLAY_NAME, name);
		v.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, bucket);
		v.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		v.put(MediaStore.Images.Media.WIDTH, width);
		v.put(MediaStore.Images.Media.HEIGHT, height);
		v.put(MediaStore.Images.Media.DATE_MODIFIED, modified);
		// Inserting into EXTERNAL_CONTENT_URI routes the row to the provider registered under
		// MediaStore.AUTHORITY.
		assertNotNull(app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v));
		return file.getAbsolutePath();
	}

	/** Three pictures in two albums; the Camera album is the newest. Returns the older Camera one. */
	private String cameraRoll() throws Exception {
		Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		// date_modified values of 1000, 2000 and 3000 set the order, so Camera, which holds the
		// newest picture at 3000, is listed first.
		String older = takePicture("Camera", "IMG_1.jpg", 1000, 750, RED, 1000);
		takePicture("Screenshots", "SHOT_1.jpg", 320, 640, 0x2020cc, 2000);
		takePicture("Camera", "IMG_2.jpg", 400, 300, 0x20cc20, 3000);
		return older;
	}

	/** Opens the album from the caller, checks the albums and their counts, and taps one picture. */
	private ActivityAlbum pick(Activity caller, int album, int picture, int pictures) {
		ActivityAlbum albums = next(caller, ActivityAlbum.class);
		ListView list = view(albums, R.id.album_list);
		// The album list shows each album's name followed by its count: Camera with 2 and
		// Screenshots with 1.
		assertEquals(Arrays.asList("Camera", "2", "Screenshots", "1"), texts(list));
		// Clicks with a null view and the position as the id; the album's listener gets by with
		// those.
		list.performItemClick(null, album, album);
		ActivityPicSelect select = next(albums, ActivityPicSelect.class);
		GridView grid = view(select, R.id.album_grid);
		assertEquals(pictures, grid.getAdapter().getCount());
		grid.performItemClick(null, picture, picture);
		// Choosing a picture finishes the select screen at once, and the album finishes
		// afterwards.
		assertTrue(select.isFinishing());
		waitFor("the album to close", albums::isFinishing);
		return albums;
	}

	private FragmentActivityMain main() {
		logIn(MOBILE);
		FragmentActivityMain main = next(startFromSplash(), FragmentActivityMain.class);
		// Consumes the feature intro's start record so that later checks on main see only the
		// starts the test causes.
		shadowOf(main).getNextStartedActivity(); // the feature intro
		return main;
	}

	@Test
	public void pickedPictureIsPostedUploadedAndViewedFullScreen() throws Exception {
		String picture = cameraRoll();
		FragmentActivityMain main = main();
		((TabHost) view(main, android.R.id.tabhost)).setCurrentTab(3);
		waitFor("the mine tab", () -> main.findViewById(R.id.person_center_community_panel) != null);
		main.findViewById(R.id.person_center_community_panel).performClick();
		ActivityCommunity community = next(main, ActivityCommunity.class);
		ListView boards = view(community, R.id.wz_article_category_list);
		waitFor("the boards", () -> boards.getAdapter().getCount() > 0);
		// Opens the first board, and then on the next screen its first leaf board.
		boards.performItemClick(null, 0, 0);
		ActivityCommunity work = next(community, ActivityCommunity.class);
		ListView leaves = view(work, R.id.wz_article_category_list);
		waitFor("the leaf boards", () -> leaves.getAdapter().getCount() > 0);
		leaves.performItemClick(null, 0, 0);
		ActivityCommunityList list = next(work, ActivityCommunityList.class);
		view(list, R.id.page_title_more_btn).performClick();
		ActivityCommunityPublish publish = next(list, ActivityCommunityPublish.class);

		// the album opens for a result and hands back the older Camera picture
		view(publish, R.id.btn_add_image).performClick();
		Intent request = shadowOf(publish).peekNextStartedActivityForResult().intent;
		// Album 0 is Camera with 2 pictures, and picture 1 is the one asserted below to be the
		// older IMG_1, at 1000 x 750.
		ActivityAlbum album = pick(publish, 0, 1, 2);
		assertEquals(Activity.RESULT_OK, shadowOf(album).getResultCode());
		Intent result = shadowOf(album).getResultIntent();
		assertEquals(picture, result.getStringExtra("imagePath"));
		assertEquals(1000, result.getIntExtra("imageWidth", 0));
		assertEquals(750, result.getIntExtra("imageHeight", 0));
		// Feeds the album's result back to the publish screen under the original request intent.
		shadowOf(publish).receiveResult(request, Activity.RESULT_OK, result);
		waitFor("the picture on the post", () -> view(publish, R.id.post_image).getVisibility() == View.VISIBLE);

		// ImageThread uploads it (scaled to 800 wide) before the post is made
		((EditText) view(publish, R.id.post_title)).setText("今天的照片");
		view(publish, R.id.page_title_more_txt).performClick();
		waitFor("the post", publish::isFinishing);
		ActivityController<?> lists = controller(list);
		// Pauses and resumes the list around the delivered result, as when it comes back in front
		// after the publish screen.
		lists.pause();
		shadowOf(list).receiveResult(new Intent(app, ActivityCommunityPublish.class), shadowOf(publish).getResultCode(), null);
		lists.resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); // the list refreshes after 200 ms
		ListView posts = ((PullToRefreshListView) view(list, R.id.community_list_view)).getRefreshableView();
		// The new post is expected at position 1, with more than two items in the list.
		waitFor("the new post", () -> posts.getAdapter().getCount() > 2
				&& texts(posts.getAdapter().getView(1, null, posts)).contains("今天的照片"));
		posts.getAdapter().getView(1, null, posts).findViewById(R.id.community_list_item_image).performClick();

		// the full-screen view loads the uploaded picture from the URL built from its name
		ActivityPicDetail detail = next(list, ActivityPicDetail.class);
		String name = detail.getIntent().getStringExtra("communityImageUrl");
		// The upload is stored under community/image/ plus the name from the extra; 1000 x 750
		// scaled to 800 wide keeps 4:3, which gives 800 x 600.
		BufferedImage uploaded = ImageIO.read(new ByteArrayInputStream(server.uploadedFile("community/image/" + name)));
		assertEquals(Arrays.asList(800, 600), Arrays.asList(uploaded.getWidth(), uploaded.getHeight()));
		ViewGroup holder = view(detail, R.id.image_detail);
		waitFor("the picture", () -> holder.getChildCount() == 1);
		View zoom = holder.getChildAt(0);
		// fitted: 320 x 240 in the middle of the 320 x 470 view, red on the left, white on the right
		assertEquals(0, pixel(zoom, 10, 20));
		assertTrue(red(pixel(zoom, 10, 235)) && white(pixel(zoom, 240, 235)));

		// a pinch to three times around the left quarter fills the view with the red half
		touch(zoom, MotionEvent.ACTION_DOWN, 60, 235);
		// The second finger goes down at x 100 while the first stays at 60, as pointer index 1.
		touch(zoom, MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 60, 235, 100, 235);
		// The fingers spread from 40 to 120 pixels apart, a factor of 3, around their midpoint x
		// 80, a quarter of the 320 width.
		touch(zoom, MotionEvent.ACTION_MOVE, 20, 235, 140, 235);
		touch(zoom, MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, 20, 235, 140, 235);
		touch(zoom, MotionEvent.ACTION_UP, 20, 235);
		// At three times the size, the corner, the centre and the bottom all fall in the red half.
		assertTrue(red(pixel(zoom, 10, 20)) && red(pixel(zoom, 240, 235)) && red(pixel(zoom, 160, 450)));

		// the first tap on rotate only starts the worker, the second turns the picture 90 degrees:
		// the red half is now on top
		view(detail, R.id.btn_turn).performClick();
		Thread.sleep(200); // a user's pause between taps
		view(detail, R.id.btn_turn).performClick();
		// After the turn the bottom shows white, and the next check finds red at the top.
		waitFor("the turned picture", () -> white(pixel(zoom, 160, 450)));
		assertTrue(red(pixel(zoom, 160, 20)));

		view(detail, R.id.btn_save_pic).performClick();
		String toast = ShadowToast.getTextOfLatestToast().toString();
		assertTrue(toast, toast.startsWith("图片保存在"));
		// substring(5) drops the five-character prefix "图片保存在" and leaves the saved path.
		String saved = toast.substring(5);
		BufferedImage file = ImageIO.read(new File(saved));
		// The saved file is the turned upload, 600 x 800, with red in the upper half and white in
		// the lower.
		assertEquals(Arrays.asList(600, 800), Arrays.asList(file.getWidth(), file.getHeight()));
		assertTrue(red(file.getRGB(300, 100)) && white(file.getRGB(300, 700)));
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// The last broadcast must be a media scan request for the saved file's path.
		Intent scan = sent.get(sent.size() - 1);
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(saved, scan.getData().getPath());

		// opened by its full web address, the picture loads as well
		ActivityPicDetail byAddress = open(ActivityPicDetail.class, new Intent(app, ActivityPicDetail.class)
				.putExtra("communityImageUrl", common.GlobalConfig.HOST_COMMUNITY_IMAGE + name));
		ViewGroup shown = view(byAddress, R.id.image_detail);
		waitFor("the picture by its address", () -> shown.getChildCount() == 1);
	}

	@Test
	public void avatarPickClosesTheAlbumWithoutAResultAndHandsThePictureToTheCrop() throws Exception {
		cameraRoll();
		FragmentActivityMain main = main();
		view(main, R.id.title_img_avatar).performClick();
		ActivityProfile profile = next(main, ActivityProfile.class);
		waitFor("the own profile", () -> view(profile, R.id.profile_panel_simple).hasOnClickListeners());
		view(profile, R.id.profile_panel_simple).performClick();
		ShadowActivity.IntentForResult opened = shadowOf(profile).getNextStartedActivityForResult();
		assertEquals(-1, opened.requestCode); // started with no request for a result
		assertTrue(opened.intent.getBooleanExtra("selectAvatar", false));

		// Album 1 is Screenshots with its single picture at index 0.
		ActivityAlbum album = pick(profile, 1, 0, 1);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(album).getResultCode());
		// Neither a result code nor a result intent reaches the profile, so the picture cannot
		// have come back as an activity result.
		assertNull(shadowOf(album).getResultIntent());
		// the profile got the picture by the avatar broadcast and asks the system to crop it
		Intent crop = shadowOf(profile).getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertTrue(crop.getData().getPath().endsWith("DCIM/Screenshots/SHOT_1.jpg"));
		assertFalse(profile.isFinishing());
	}

	/** What the view draws at (x, y). */
	private static int pixel(View v, int x, int y) {
		// A fresh ARGB bitmap the size of the view, so each call shows the latest zoom or turn;
		// the view must already be laid out with a size above zero.
		Bitmap shot = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(shot));
		return shot.getPixel(x, y);
	}

	private static boolean red(int argb) {
		// Accepts an opaque or fully transparent alpha, a red channel over 150, and green and blue
		// under 90; for 0xffcc2020, alpha is ff, red 204 and green and blue 32 each, so it is red.
		return (argb >>> 24 == 0xff || argb >>> 24 == 0) && (argb >> 16 & 0xff) > 150 && (argb >> 8 & 0xff) < 90 && (argb & 0xff) < 90;
	}

	private static boolean white(int argb) {
		// Alpha is ignored and every channel must exceed 200, so the empty pixel 0 fails.
		return (argb >> 16 & 0xff) > 200 && (argb >> 8 & 0xff) > 200 && (argb & 0xff) > 200;
	}

	/** Sends one touch event with a pointer at each (x, y). */
	private static void touch(View v, int action, float... xy) {
		// The arguments are read as (x, y) pairs, and a trailing odd value is ignored.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			// Pointer ids follow the array index, which matches the pointer index 1 shifted into
			// the ACTION_POINTER_DOWN and ACTION_POINTER_UP actions.
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Down time and event time are both 0; precision is 1 in x and y, and the source is the
		// touchscreen, as the touch handling expects.
		MotionEvent e = MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
		// The view must consume each event, otherwise the gesture would break off partway.
		assertTrue(v.dispatchTouchEvent(e));
		e.recycle();
	}
}
