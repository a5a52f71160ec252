/*
 * Drives profile screens against the test server. Each test logs in with a seed mobile number and
 * reaches an ActivityProfile from the contacts tab's starred panel, an org chart walk or the Mine
 * tab, then checks the texts it shows and the intents it starts. Started activities are popped
 * from the shadow activity's queues in the order the app fires them. Results from the crop request
 * and the tag editor are handed back by hand with receiveResult. Dialog fragments are looked up by
 * the tag "dialog", and avatar images are compared by the width of the bitmap their ImageView
 * holds.
 */
package com.dordania;

import static com.dordania.ContactsTest.panelRow;
import static com.dordania.ContactsTest.tab;
import static com.dordania.ContactsTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.dordania.views.activitys.ActivityAbilityTag;
import com.dordania.views.activitys.ActivityAlbum;
import com.dordania.views.activitys.ActivityPicSelect;
import com.dordania.views.activitys.ActivityChat;
import com.dordania.views.activitys.ActivityOrgFramework;
import com.dordania.views.activitys.ActivityPicDetail;
import com.dordania.views.activitys.ActivityProfile;
import com.dordania.views.activitys.ActivitySetting;
import com.dordania.views.fragments.FragmentContacts;
import com.dordania.views.fragments.FragmentMine;

import com.makeramen.roundedimageview.RoundedDrawable;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** Profiles, signature and interests, avatar, ability tags, the Mine tab. */
public class ProfileTest extends AppTest {

	/**
	 * Texts under the window's decor view, which takes in the title bar as well as the content, so
	 * a label anywhere on the screen can be waited for.
	 */
	private List<String> shown(Activity a) {
		return texts(a.getWindow().getDecorView());
	}

	/**
	 * Fragment commits land after the click returns, so this waits for the tag before looking it
	 * up again. Returning without the wait would hand callers a null, and their getView call would
	 * fail.
	 */
	private DialogFragment dialog(ActivityProfile a) {
		waitFor("a dialog", () -> a.getSupportFragmentManager().findFragmentByTag("dialog") != null);
		return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("dialog");
	}

	/**
	 * The name is the logged-in user's display name, which must appear on the Mine tab before its
	 * profile panel is tapped.
	 */
	private ActivityProfile ownProfile(String name) {
		return ownProfile(tab(this, "我的", FragmentMine.class), name);
	}

	/** The own profile, opened from the Mine tab's profile panel. */
	private ActivityProfile ownProfile(FragmentMine mine, String name) {
		// Waiting for the name ensures the account's data has reached the tab before the panel is
		// clicked.
		waitFor("the own name", () -> texts(mine.getView()).contains(name));
		mine.getView().findViewById(R.id.person_center_profile_panel).performClick();
		ActivityProfile p = next(mine.getActivity(), ActivityProfile.class);
		// A colleague's profile shows "贴标签" instead (the colleague test waits for that), so this
		// wait also confirms the profile opened as the user's own.
		waitFor("the own profile", () -> shown(p).contains("编辑标签"));
		return p;
	}

	/** The tag panel's texts. */
	private List<String> tags(Activity a) {
		return texts(a.findViewById(R.id.profile_tags_panel));
	}

	/**
	 * The tag panel's row whose texts match the label. Labels carry the endorsement count after a
	 * space, as in "项目管理 1", so callers pass the label with its count.
	 */
	private View tag(Activity a, String text) {
		return panelRow(a.findViewById(R.id.profile_tags_panel), text);
	}

	@Test
	public void colleagueProfileShowsTheDetailsAndCallsTextsAndMessages() {
		// This seed account has the colleague starred, so the starred panel lists them once
		// contacts load.
		logIn("13800000002");
		FragmentContacts contacts = tab(this, "通讯录", FragmentContacts.class);
		ViewGroup stars = contacts.getView().findViewById(R.id.mark_root_panel);
		waitFor("the starred colleague", () -> panelRow(stars, "张伟") != null);
		panelRow(stars, "张伟").performClick();
		ActivityProfile p = next(contacts.getActivity(), ActivityProfile.class);
		// The expert label and the add-tag label arrive with the profile reply. Waiting for both
		// keeps the bulk assertion from reading a half-filled screen.
		waitFor("the reply and the tags", () -> shown(p).containsAll(Arrays.asList("专家", "贴标签")));
		List<String> t = shown(p);
		// Company and title are joined as "company - title", and the office phone and the mobile
		// both appear.
		assertTrue(t.toString(), t.containsAll(Arrays.asList("张伟", "远通科技 - 总经理", "010-66660001", "13800000001",
				"zhangwei@yuantong.example.com", "脚踏实地", "围棋", "贴标签")));
		assertEquals(View.VISIBLE, view(p, R.id.profile_expert_img).getVisibility());
		assertEquals(View.VISIBLE, view(p, R.id.profile_mark_img).getVisibility());

		// call: the phones and then the mobiles; SMS: the mobiles only
		view(p, R.id.profile_send_call).performClick();
		// The number list is the dialog's second child view. The call dialog has two rows, the
		// office phone and then the mobile, while the SMS dialog below has one.
		ListView numbers = (ListView) ((ViewGroup) dialog(p).getView()).getChildAt(1);
		assertEquals(2, numbers.getAdapter().getCount());
		tapRow(this, numbers, "010-66660001");
		// Tapping a number starts ACTION_CALL with a tel: URI of that number, dash kept.
		Intent call = shadowOf(p).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:010-66660001", call.getDataString());
		// Both dialogs use the same tag, so the test waits for the first to go; otherwise dialog()
		// could return the closing one.
		waitFor("the dialog closed", () -> p.getSupportFragmentManager().findFragmentByTag("dialog") == null);
		view(p, R.id.profile_send_sms).performClick();
		numbers = (ListView) ((ViewGroup) dialog(p).getView()).getChildAt(1);
		assertEquals(1, numbers.getAdapter().getCount());
		tapRow(this, numbers, "13800000001");
		assertEquals("smsto:13800000001", shadowOf(p).getNextStartedActivity().getDataString());

		view(p, R.id.profile_avatar_img).performClick();
		// The avatar opens the picture viewer with the avatar file name as "avatarUrl". The chat
		// screen then receives the same user's id, 10001.
		assertEquals("u10001.png", next(p, ActivityPicDetail.class).getIntent().getStringExtra("avatarUrl"));
		view(p, R.id.profile_send_message).performClick();
		assertEquals(10001L, next(p, ActivityChat.class).getIntent().getLongExtra("userId", 0));
		// Starting a chat also finishes the profile.
		assertTrue(p.isFinishing());
	}

	@Test
	public void ownSignatureAndInterestAreSavedOnlyWhenChangedAndKeptAfterARestart() {
		logIn("13800000006");
		ActivityProfile p = ownProfile("赵敏");
		// On the user's own profile the star badge and the call, SMS and message bar are hidden.
		assertEquals(View.GONE, view(p, R.id.profile_mark_img).getVisibility());
		assertEquals(View.GONE, view(p, R.id.profile_bottom_operate_panel).getVisibility());
		// no tags: the tag editor doesn't open
		view(p, R.id.title_add_tag).performClick();
		assertNull(shadowOf(p).getNextStartedActivity());

		EditText sign = view(p, R.id.profile_sign_des_content);
		EditText interest = view(p, R.id.profile_interest_des_content);
		// The signature field stays read-only until its write button is clicked. The next click on
		// the same button commits the text.
		assertFalse(sign.isEnabled());
		view(p, R.id.btn_write_signature).performClick();
		assertTrue(sign.isEnabled());
		// Spaces at both ends are trimmed before saving, so the field afterwards holds the text
		// without them.
		sign.setText("  天天向上 ");
		view(p, R.id.btn_write_signature).performClick();
		// The success toast starts with a space, and the comparison keeps it.
		waitFor("the signature saved", () -> " 更新签名成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("天天向上", sign.getText().toString());
		// A third click reopens editing. The interest button's click below must then discard this
		// unsaved text.
		view(p, R.id.btn_write_signature).performClick();
		sign.setText("临时");

		// the same interest isn't sent; an unsaved edit reverts when the field loses focus, after a save too
		int toasts = ShadowToast.shownToastCount();
		// Opening the interest editor takes focus from the signature field, which reverts to the
		// last saved value.
		view(p, R.id.btn_write_interest).performClick();
		assertEquals("天天向上", sign.getText().toString());
		interest.setText("摄影 ");
		// Trimmed, "摄影 " equals the interest already held, so this click ends editing without a
		// request or toast. The next click reopens the editor.
		view(p, R.id.btn_write_interest).performClick();
		view(p, R.id.btn_write_interest).performClick();
		interest.setText("临时");
		// Taking focus away reverts the unsaved "临时" to "摄影".
		view(p, R.id.btn_write_signature).performClick();
		assertEquals("摄影", interest.getText().toString());
		view(p, R.id.btn_write_signature).performClick();
		view(p, R.id.btn_write_interest).performClick();
		interest.setText("摄影和登山");
		view(p, R.id.btn_write_interest).performClick();
		waitFor("the interest saved", () -> "更新兴趣成功".equals(ShadowToast.getTextOfLatestToast()));
		// Exactly one toast has appeared since the count was taken, because the unchanged commits
		// sent nothing.
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		view(p, R.id.btn_write_interest).performClick();
		interest.setText("临时");
		// After a real save, reverting restores the newly saved text, not the text the screen
		// loaded with.
		view(p, R.id.btn_write_signature).performClick();
		assertEquals("摄影和登山", interest.getText().toString());
		view(p, R.id.btn_write_signature).performClick();

		// A fresh profile screen shows both texts, so the edits outlive the screen that made them.
		ActivityProfile again = ownProfile("赵敏");
		waitFor("the stored texts", () -> shown(again).containsAll(Arrays.asList("天天向上", "摄影和登山")));
	}

	/** The width of the bitmap an avatar view shows (-1: none), after Picasso's batch delay. */
	private static int shownWidth(ImageView v) {
		// Advances the main looper's clock 250 ms so delayed image deliveries have run before the
		// drawable is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		Drawable d = v.getDrawable();
		// The avatar views may hold a rounded drawable wrapping the bitmap or a plain
		// BitmapDrawable. Any other drawable, or none, counts as no bitmap.
		Bitmap b = d instanceof RoundedDrawable ? ((RoundedDrawable) d).getSourceBitmap()
				: d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap() : null;
		// The width tells which image is shown: the seed avatar is 96 wide and the cropped one
		// 300.
		return b == null ? -1 : b.getWidth();
	}

	@Test
	public void ownAvatarIsPickedCroppedUploadedAndShown() throws Exception {
		// Registers PicturesTest's media provider under the MediaStore authority so the album
		// screens query the row inserted below.
		Robolectric.setupContentProvider(PicturesTest.MediaProvider.class, MediaStore.AUTHORITY);
		File file = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/IMG_9.jpg");
		file.getParentFile().mkdirs();
		// A real 640x480 JPEG on external storage, because the crop intent carries this file's
		// path.
		assertTrue(ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", file));
		ContentValues v = new ContentValues();
		v.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
		v.put(MediaStore.Images.Media.BUCKET_DISPLAY_NAME, "Camera");
		v.put(MediaStore.Images.Media.WIDTH, 640);
		v.put(MediaStore.Images.Media.HEIGHT, 480);
		v.put(MediaStore.Images.Media.DATE_MODIFIED, 1000);
		// The row's bucket name "Camera" is the album the list shows and the test taps.
		app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);

		logIn("13800000007");
		FragmentMine mine = tab(this, "我的", FragmentMine.class);
		ImageView mineAvatar = mine.getView().findViewById(R.id.person_center_avatar);
		// Waiting for the 96-wide seed avatar first makes the later switch to 300 a real change.
		waitFor("the seed avatar", () -> shownWidth(mineAvatar) == 96);
		ActivityProfile p = ownProfile(mine, "孙磊");
		view(p, R.id.profile_panel_simple).performClick();
		ActivityAlbum album = next(p, ActivityAlbum.class);
		tapRow(this, view(album, R.id.album_list), "Camera");
		ActivityPicSelect select = next(album, ActivityPicSelect.class);
		GridView grid = view(select, R.id.album_grid);
		// Tapping the first cell picks the only image, after which the album screens close.
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		waitFor("the album closed", album::isFinishing);

		// the crop app's part: it gets the picked file and returns a 300x300 bitmap
		ShadowActivity.IntentForResult crop = shadowOf(p).getNextStartedActivityForResult();
		// The crop is started for a result from the profile itself, so its answer returns to the
		// profile.
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		assertEquals(file.getAbsolutePath(), crop.intent.getData().getPath());
		// The request asks for 300-pixel output, which the fake bitmap below matches.
		assertEquals(300, crop.intent.getIntExtra("outputX", 0));
		shadowOf(p).getNextStartedActivity();
		// Answers as the crop app would: RESULT_OK with the cropped bitmap in the "data" extra.
		shadowOf(p).receiveResult(crop.intent, Activity.RESULT_OK,
				new Intent().putExtra("data", Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)));
		// The account's avatarUrl leaves the seed file name once the upload's reply is stored. The
		// new name is the key the server kept the upload under.
		waitFor("the new avatar", () -> !"u10007.png".equals(app.getAccountManager().mUser.avatarUrl));
		String avatar = app.getAccountManager().mUser.avatarUrl;
		// The server holds a non-empty upload under "avatar/" plus the new name.
		assertTrue(server.uploadedFile("avatar/" + avatar).length > 0);
		waitFor("the profile's avatar", () -> shownWidth(view(p, R.id.profile_avatar_img)) == 300);
		view(p, R.id.page_title_back_btn).performClick();
		// the title bar follows the new avatar
		ImageView barAvatar = mine.getActivity().findViewById(R.id.title_img_avatar);
		// After the profile closes, the main screen's title bar avatar shows the same 300-wide
		// bitmap.
		waitFor("the title bar's avatar", () -> shownWidth(barAvatar) == 300);
		mine.getView().findViewById(R.id.person_center_setting_panel).performClick();
		// The Mine tab's settings panel opens the settings screen.
		next(mine.getActivity(), ActivitySetting.class);
	}

	@Test
	public void colleagueTagsAreAddedEndorsedAndWithdrawn() {
		logIn("13800000001");
		FragmentContacts contacts = tab(this, "通讯录", FragmentContacts.class);
		ViewGroup org = contacts.getView().findViewById(R.id.org_root_panel);
		waitFor("the org root", () -> panelRow(org, "远通科技") != null);
		// Walks the org chart: the root, then a department, then the colleague. Each tap opens
		// another org screen.
		panelRow(org, "远通科技").performClick();
		ActivityOrgFramework company = next(contacts.getActivity(), ActivityOrgFramework.class);
		tapRow(this, view(company, R.id.org_content_list), "研发中心");
		ActivityOrgFramework rd = next(company, ActivityOrgFramework.class);
		tapRow(this, view(rd, R.id.org_content_list), "李娜");
		ActivityProfile p = next(rd, ActivityProfile.class);
		// A label with " 1" after the name means this user's endorsement is counted.
		waitFor("the tags", () -> tags(p).contains("项目管理 1"));

		// endorsed by this user: a tap withdraws, the next endorses again
		tag(p, "项目管理 1").performClick();
		// After the withdrawal the label loses its count, so the bare name is awaited.
		waitFor("the withdrawal", () -> tags(p).contains("项目管理"));
		assertEquals("已取消认可", ShadowToast.getTextOfLatestToast());
		// Each tap toggles this user's endorsement, and the toast tells which way it went.
		tag(p, "项目管理").performClick();
		waitFor("the endorsement", () -> tags(p).contains("项目管理 1"));
		assertEquals("+1", ShadowToast.getTextOfLatestToast());

		// an empty tag is refused by the dialog; a named one is made and can be endorsed
		view(p, R.id.title_add_tag).performClick();
		DialogFragment d = dialog(p);
		EditText input = d.getView().findViewById(R.id.dialog_input);
		// A spaces-only name is refused with a toast. The dialog stays open, so the same input
		// field is filled again next.
		input.setText("   ");
		d.getView().findViewById(R.id.dialog_btn_ok).performClick();
		assertEquals("请输入标签内容", ShadowToast.getTextOfLatestToast());
		// The name is trimmed before the tag is created.
		input.setText(" 沟通 ");
		d.getView().findViewById(R.id.dialog_btn_ok).performClick();
		waitFor("the new tag", () -> tags(p).contains("沟通"));
		assertEquals("创建成功", ShadowToast.getTextOfLatestToast());
		tag(p, "沟通").performClick();
		// A new tag has no count, and one tap takes it to 1.
		waitFor("the new tag endorsed", () -> tags(p).contains("沟通 1"));

		// a tag the colleague already has is refused by the server
		view(p, R.id.title_add_tag).performClick();
		((EditText) dialog(p).getView().findViewById(R.id.dialog_input)).setText("项目管理");
		// The dialog is fetched again because this click opened a new dialog fragment.
		dialog(p).getView().findViewById(R.id.dialog_btn_ok).performClick();
		waitFor("the refusal", () -> "该标签已存在".equals(ShadowToast.getTextOfLatestToast()));
		// The refused duplicate leaves the existing tag as the only one with that label and count.
		assertEquals(1, Collections.frequency(tags(p), "项目管理 1"));
	}

	@Test
	public void ownTagsAreDeleted() {
		logIn("13800000003");
		ActivityProfile p = ownProfile("王强");
		// This seed user owns two tags, counted 2 and 1.
		waitFor("the own tags", () -> tags(p).contains("Java 2") && tags(p).contains("Android 1"));
		view(p, R.id.title_add_tag).performClick();
		// With tags present, the add-tag button opens the tag editor, unlike the tagless profile
		// in the signature test.
		ActivityAbilityTag editor = next(p, ActivityAbilityTag.class);
		ViewGroup panel = view(editor, R.id.tags_panel);
		// nothing selected: no dialog
		view(editor, R.id.page_title_more_txt).performClick();
		// Delete with nothing selected shows no confirmation.
		assertNull(editor.getSupportFragmentManager().findFragmentByTag("dialog"));
		// Tapping a row selects it for deletion.
		panelRow(panel, "Android 1").performClick();
		view(editor, R.id.page_title_more_txt).performClick();
		waitFor("the confirm dialog", () -> editor.getSupportFragmentManager().findFragmentByTag("dialog") != null);
		((DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("dialog")).getView()
				.findViewById(R.id.dialog_btn_ok).performClick();
		// The row leaves the panel once the delete reply arrives.
		waitFor("the tag deleted", () -> panelRow(panel, "Android 1") == null);
		// the deleted tag is no longer selected, so delete asks nothing
		assertNull(editor.getSupportFragmentManager().findFragmentByTag("dialog"));
		view(editor, R.id.page_title_more_txt).performClick();
		// Pending fragment transactions run first, so a dialog the click had queued would be
		// found.
		editor.getSupportFragmentManager().executePendingTransactions();
		assertNull(editor.getSupportFragmentManager().findFragmentByTag("dialog"));
		view(editor, R.id.page_title_back_btn).performClick();
		assertTrue(editor.isFinishing());
		// The editor was started for a result. Its code and intent are passed back by hand, after
		// which the profile's tag panel no longer lists the deleted tag.
		shadowOf(p).receiveResult(shadowOf(p).getNextStartedActivityForResult().intent, shadowOf(editor).getResultCode(),
				shadowOf(editor).getResultIntent());
		assertEquals(Arrays.asList("Java 2"), tags(p));
	}
}
