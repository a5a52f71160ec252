/*
 * Tests the Contacts tab: the starred-colleague and organisation panels, the header rows, the walk
 * down the organisation tree to a profile, and starring and unstarring a colleague. The static
 * helpers take the AppTest instance so other tests can call them. tab starts the app and switches
 * tabs by index among the MainTabView children. row and tapRow find list rows by text through the
 * adapter, and panelRow finds a panel child by text. Starring is checked both in the live panel
 * and after a second start, which reads the star back from storage.
 */
package com.dordania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;

import com.dordania.views.activitys.ActivityFeatureIntro;
import com.dordania.views.activitys.ActivityOfficialChat;
import com.dordania.views.activitys.ActivityOrgFramework;
import com.dordania.views.activitys.ActivityProfile;
import com.dordania.views.activitys.FragmentActivityMain;
import com.dordania.views.components.MainTabView;
import com.dordania.views.fragments.FragmentContacts;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The Contacts tab, the organisation tree, star marks. */
public class ContactsTest extends AppTest {

	/** Starts from the splash to the main tabs (closing the intro) and taps the named tab. */
	static <F extends Fragment> F tab(AppTest t, String name, Class<F> type) {
		FragmentActivityMain main = t.next(t.startFromSplash(), FragmentActivityMain.class);
		// peekNextStartedActivity leaves the intent queued; the intro is finished only when it is
		// the next screen the main screen started.
		Intent intro = shadowOf(main).peekNextStartedActivity();
		if (intro != null && intro.getComponent().getClassName().equals(ActivityFeatureIntro.class.getName())) {
			t.next(main).finish();
		}
		// Robolectric's TabHost keeps the indicators as its own children, with no click listener
		TabHost tabs = t.view(main, android.R.id.tabhost);
		// i walks all TabHost children while n counts only MainTabView ones, so n is the index
		// setCurrentTab needs; children [content, tab A, tab B] give tab B index 1.
		for (int i = 0, n = 0; i < tabs.getChildCount(); i++) {
			if (tabs.getChildAt(i) instanceof MainTabView && texts(tabs.getChildAt(i)).contains(name)) {
				tabs.setCurrentTab(n);
			}
			n += tabs.getChildAt(i) instanceof MainTabView ? 1 : 0;
		}
		t.waitFor("the tab " + name, () -> true);
		// Returns the first fragment of the type among all of the activity's fragments, whether
		// shown or not.
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				return type.cast(f);
			}
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	/** Taps the list row that shows the text. */
	static void tapRow(AppTest t, ListView list, String text) {
		// Waits until a row with the text exists, then searches again for its index, which is the
		// adapter position with any headers included.
		t.waitFor("a row " + text, () -> row(list, text) >= 0);
		int i = row(list, text);
		// The view passed is a fresh adapter view, not the one on screen.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
	}

	static int row(ListView list, String text) {
		// A null adapter counts as no match rather than an error, so waiting can begin before the
		// list is filled; returns the first matching position, or -1.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			if (texts(list.getAdapter().getView(i, null, list)).contains(text)) {
				return i;
			}
		}
		return -1;
	}

	/** The row of a panel (or -1) whose texts hold the text. */
	static View panelRow(ViewGroup panel, String text) {
		// Only direct children are checked, each by all the texts inside it; the first match is
		// returned, or null when none holds the text.
		for (int i = 0; i < panel.getChildCount(); i++) {
			if (texts(panel.getChildAt(i)).contains(text)) {
				return panel.getChildAt(i);
			}
		}
		return null;
	}

	@Test
	public void contactsTabShowsAssistantStarsAndOrgRootAndDrillsToAProfile() {
		logIn("13800000002");
		FragmentContacts contacts = tab(this, "通讯录", FragmentContacts.class);
		View root = contacts.getView();
		ViewGroup stars = root.findViewById(R.id.mark_root_panel);
		ViewGroup org = root.findViewById(R.id.org_root_panel);
		waitFor("the starred colleague and the org root", () -> panelRow(stars, "张伟") != null && panelRow(org, "远通科技") != null);
		assertEquals(View.VISIBLE, root.findViewById(R.id.btn_mark).getVisibility());
		assertTrue(texts(root.findViewById(R.id.contact_header_secretary)).contains("小助手"));
		assertTrue(texts(root.findViewById(R.id.contact_header_group)).contains("群组"));
		// no group yet: no time label
		assertEquals(View.GONE, root.findViewById(R.id.contact_header_group).findViewById(R.id.header_contacts_list_time).getVisibility());
		assertTrue(texts(root.findViewById(R.id.contact_header_special_account)).contains("服务号"));

		root.findViewById(R.id.contact_header_secretary).performClick();
		next(contacts.getActivity(), ActivityOfficialChat.class);
		panelRow(stars, "张伟").performClick();
		ActivityProfile star = next(contacts.getActivity(), ActivityProfile.class);
		// The starred row opens the profile with the colleague's id in the userId extra.
		assertEquals(10001L, star.getIntent().getLongExtra("userId", 0));

		panelRow(org, "远通科技").performClick();
		ActivityOrgFramework company = next(contacts.getActivity(), ActivityOrgFramework.class);
		ListView list = view(company, R.id.org_content_list);
		// The company level lists its teams and a member side by side, and all three must be
		// present before tapping.
		waitFor("the company's teams and members", () -> row(list, "研发中心") >= 0 && row(list, "张伟") >= 0 && row(list, "市场部") >= 0);
		tapRow(this, list, "研发中心");
		ActivityOrgFramework rd = next(company, ActivityOrgFramework.class);
		tapRow(this, view(rd, R.id.org_content_list), "移动开发组");
		ActivityOrgFramework mobile = next(rd, ActivityOrgFramework.class);
		tapRow(this, view(mobile, R.id.org_content_list), "刘洋");
		ActivityProfile profile = next(mobile, ActivityProfile.class);
		waitFor("the profile", () -> texts(view(profile, R.id.profile_level_txt)).contains("初级"));
		assertTrue(texts(view(profile, R.id.profile_position_txt)).toString(),
				texts(view(profile, R.id.profile_position_txt)).toString().contains("工程师"));
		// a colleague with no avatar: a toast instead of the picture view
		view(profile, R.id.profile_avatar_img).performClick();
		assertEquals("亲，还没有设置头像哦！", ShadowToast.getTextOfLatestToast());
		// The avatar tap starts no activity.
		assertNull(shadowOf(profile).getNextStartedActivity());
	}

	@Test
	public void starredColleagueShowsUnderContactsAfterARestartAndGoesWhenUnstarred() {
		logIn("13800000004");
		FragmentContacts contacts = tab(this, "通讯录", FragmentContacts.class);
		ViewGroup org = contacts.getView().findViewById(R.id.org_root_panel);
		waitFor("the org root", () -> panelRow(org, "远通科技") != null);
		// This user starts with no starred colleague, so the star button is hidden.
		assertEquals(View.GONE, contacts.getView().findViewById(R.id.btn_mark).getVisibility());
		panelRow(org, "远通科技").performClick();
		ActivityOrgFramework company = next(contacts.getActivity(), ActivityOrgFramework.class);
		tapRow(this, view(company, R.id.org_content_list), "市场部");
		ActivityOrgFramework market = next(company, ActivityOrgFramework.class);
		tapRow(this, view(market, R.id.org_content_list), "陈静");
		ActivityProfile profile = next(market, ActivityProfile.class);
		view(profile, R.id.profile_mark_img).performClick();
		waitFor("the star", () -> ShadowToast.showedToast("标注星标用户成功"));
		ViewGroup stars = contacts.getView().findViewById(R.id.mark_root_panel);
		// The still-open contacts tab's panel shows the new star right after the tap.
		assertTrue(panelRow(stars, "陈静") != null);

		// a new start reads the star from the database; unstarring from there removes the row
		contacts = tab(this, "通讯录", FragmentContacts.class);
		ViewGroup stars2 = contacts.getView().findViewById(R.id.mark_root_panel);
		waitFor("the stored star", () -> panelRow(stars2, "陈静") != null);
		panelRow(stars2, "陈静").performClick();
		profile = next(contacts.getActivity(), ActivityProfile.class);
		// the row's copy holds the star as it was before the tap; the profile's own lookup shows it starred
		ImageView mark = view(profile, R.id.profile_mark_img);
		waitFor("the starred icon", () -> shadowOf(mark.getDrawable()).getCreatedFromResId() == R.drawable.wz_icon_star);
		mark.performClick();
		waitFor("the unstar", () -> ShadowToast.showedToast("取消标注星标用户成功"));
		// Unstarring removes the row from the second contacts tab's panel and hides the star
		// button again.
		assertNull(panelRow(stars2, "陈静"));
		assertEquals(View.GONE, contacts.getView().findViewById(R.id.btn_mark).getVisibility());
	}
}
