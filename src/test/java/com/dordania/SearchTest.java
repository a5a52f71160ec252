/*
 * Exercises the title bar search. A keyword submitted with the keyboard's search action fills one
 * list with a colleague section and a discover section, and footer rows open full lists for each.
 * openSearch logs in, starts from the splash screen, finishes the feature intro the main screen
 * opens and taps the search icon. rows builds each adapter position through getView, so assertions
 * see the texts a row would show, section titles and footers included.
 */
package com.dordania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import com.dordania.models.DItem;
import com.dordania.models.DUser;
import com.dordania.views.activitys.ActivityFeatureIntro;
import com.dordania.views.activitys.ActivityProfile;
import com.dordania.views.activitys.ActivitySearch;
import com.dordania.views.activitys.ActivitySearchDetailDiscover;
import com.dordania.views.activitys.ActivitySearchDetailUsers;
import com.dordania.views.activitys.ActivityWebPageView;
import com.dordania.views.activitys.FragmentActivityMain;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Search colleagues and discover items from the title bar, and the full result lists. */
public class SearchTest extends AppTest {
	/** Matches every colleague (the team path 远通科技-...) and eight discover items. */
	private static final String KEYWORD = "远通";

	private ActivitySearch openSearch() {
		logIn("13800000003");
		FragmentActivityMain main = next(startFromSplash(), FragmentActivityMain.class);
		// The feature intro opens over the main screen and is finished before the title bar is
		// tapped.
		next(main, ActivityFeatureIntro.class).finish();
		view(main, R.id.title_img_search_item).performClick();
		return next(main, ActivitySearch.class);
	}

	private static void search(Activity a, String keyword) {
		EditText input = a.findViewById(R.id.search_input);
		input.setText(keyword);
		// Submits through the editor action, as the keyboard's search key would.
		input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	/** The texts of each row as the list's adapter shows them. */
	private static List<List<String>> rows(ListView list) {
		List<List<String>> out = new ArrayList<List<String>>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// A new view per position, with no recycled view, so each row's texts stand alone.
			out.add(texts(list.getAdapter().getView(i, null, list)));
		}
		return out;
	}

	private static void tap(ListView list, int i) {
		// Passes the adapter's item id, so a listener reading the id gets what a real tap would
		// give.
		list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
	}

	@Test
	public void searchShowsFiveColleaguesAndFiveItemsAndOpensThem() {
		ActivitySearch search = openSearch();
		ListView list = view(search, R.id.search_user_list);

		// a blank keyword is refused before any search
		search(search, "   ");
		assertEquals("请输入搜索的关键字", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, view(search, R.id.search_tips_LL).getVisibility());
		assertEquals(View.GONE, view(search, R.id.search_empty_tips).getVisibility());

		// nothing matches: the empty tip and no rows
		search(search, "没有这个词");
		waitFor("the empty tip", () -> search.findViewById(R.id.search_empty_tips).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, view(search, R.id.search_tips_LL).getVisibility());
		assertEquals(0, list.getAdapter().getCount());

		search(search, KEYWORD);
		// Ten rows: five of the seven matching colleagues and five of the eight matching items.
		// Each section's first row carries its title and its fifth carries the "more" footer.
		waitFor("both lists", () -> list.getAdapter().getCount() == 10);
		assertEquals(View.GONE, view(search, R.id.search_empty_tips).getVisibility());
		List<List<String>> rows = rows(list);
		assertEquals("通讯录", rows.get(0).get(0));
		assertEquals("发现", rows.get(5).get(0));
		// the "more" footer closes each full section
		assertEquals("查看更多", rows.get(4).get(rows.get(4).size() - 1));
		assertEquals("查看更多", rows.get(9).get(rows.get(9).size() - 1));
		// A row in the middle of a section has no footer.
		assertFalse(rows.get(3).contains("查看更多"));
		// Colleague rows show the team path next to the name.
		assertTrue(rows.toString(), rows.get(2).contains("王强") && rows.get(2).contains("远通科技-研发中心-移动开发组"));
		assertTrue(rows.toString(), rows.get(5).contains("远通科技年会圆满举行"));

		// a colleague opens the profile, an item its page
		tap(list, 1);
		// Position 1 is the second colleague. The profile gets both the user object and an id that
		// matches the server's id for that mobile.
		ActivityProfile profile = next(search, ActivityProfile.class);
		DUser user = profile.getIntent().getParcelableExtra("userData");
		assertEquals("李娜", user.userName);
		assertEquals(server.userIdByMobile("13800000002"), profile.getIntent().getLongExtra("userId", -1));
		waitFor("the profile", () -> texts(profile.getWindow().getDecorView()).contains("李娜"));

		// Position 6 is the second discover item. It opens a web page that needs auth and gets the
		// item with id 301.
		tap(list, 6);
		ActivityWebPageView page = next(search, ActivityWebPageView.class);
		assertTrue(page.getIntent().getBooleanExtra("needAuth", false));
		assertEquals(301L, ((DItem) page.getIntent().getParcelableExtra("dItem")).itemId);

		// nothing matches after a search that did: the empty tip again and no rows
		search(search, "没有这个词");
		waitFor("the empty tip again", () -> search.findViewById(R.id.search_empty_tips).getVisibility() == View.VISIBLE);
		assertEquals(0, list.getAdapter().getCount());

		view(search, R.id.search_back_btn).performClick();
		assertTrue(search.isFinishing());
	}

	@Test
	public void moreOpensTheFullListsAndSearchesAgain() {
		ActivitySearch search = openSearch();
		ListView list = view(search, R.id.search_user_list);
		search(search, KEYWORD);
		waitFor("both lists", () -> list.getAdapter().getCount() == 10);

		// The "more" link sits inside the row view, so it is clicked on a freshly built view for
		// position 4, the last colleague row.
		list.getAdapter().getView(4, null, list).findViewById(R.id.search_more_ll).performClick();
		ActivitySearchDetailUsers users = next(search, ActivitySearchDetailUsers.class);
		ListView userList = view(users, R.id.search_user_list);
		// The full list opens with the keyword already in its own search field.
		assertEquals(KEYWORD, ((EditText) view(users, R.id.search_input)).getText().toString());
		// All seven matches appear here, not just five.
		waitFor("all seven colleagues", () -> userList.getAdapter().getCount() == 7);
		assertEquals("孙磊", rows(userList).get(6).get(0));
		tap(userList, 6);
		assertEquals("孙磊", ((DUser) next(users, ActivityProfile.class).getIntent().getParcelableExtra("userData")).userName);

		// searching again on this screen replaces the list; no match shows the empty tip
		search(users, "lina");
		waitFor("one colleague", () -> userList.getAdapter().getCount() == 1);
		assertTrue(rows(userList).get(0).contains("李娜"));
		search(users, "没有这个词");
		waitFor("the empty tip", () -> users.findViewById(R.id.search_empty_tips).getVisibility() == View.VISIBLE);
		assertEquals(0, userList.getAdapter().getCount());
		view(users, R.id.search_back_iv).performClick();
		assertTrue(users.isFinishing());

		// Position 9 is the discover section's footer row.
		list.getAdapter().getView(9, null, list).findViewById(R.id.search_more_ll).performClick();
		ActivitySearchDetailDiscover items = next(search, ActivitySearchDetailDiscover.class);
		ListView itemList = view(items, R.id.search_user_list);
		waitFor("all eight items", () -> itemList.getAdapter().getCount() == 8);
		List<List<String>> rows = rows(itemList);
		assertEquals("发现", rows.get(0).get(0));
		// The eighth item is the last in the full list, and its page gets id 112.
		assertTrue(rows.toString(), rows.get(7).contains("公司成立十周年"));
		tap(itemList, 7);
		assertEquals(112L, ((DItem) next(items, ActivityWebPageView.class).getIntent().getParcelableExtra("dItem")).itemId);

		search(items, "android");
		waitFor("one item", () -> itemList.getAdapter().getCount() == 1);
		assertTrue(rows(itemList).get(0).contains("Android 开发入门"));
		// the cancel button goes back to the tabs: the one main screen, which the device brings to the
		// front, closing the screens above it, as its launch mode says
		view(items, R.id.search_back_btn).performClick();
		FragmentActivityMain main = next(items, FragmentActivityMain.class);
		// The stack clearing is not observed directly. Instead the test checks the manifest launch
		// mode that makes the device do it.
		assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, app.getPackageManager().resolveActivity(main.getIntent(), 0).activityInfo.launchMode);
	}
}
