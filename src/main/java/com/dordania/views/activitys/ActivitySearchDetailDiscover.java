/*
 * Shows discover search results, starting from the keyword in the "more" intent extra and
 * searching again each time the search component reports a new keyword. initView looks up the
 * views and init uses them, so initView must have run first. Both search paths write into
 * discoverDatas and then notify the SearchListDetailAdapter, which is also given userDatas;
 * userDatas stays empty on this screen. Tapping a row opens a profile or a web page, depending on
 * the result's type.
 */
package com.dordania.views.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dordania.R;
import com.dordania.callbacks.SearchCallback;
import com.dordania.models.DItem;
import com.dordania.models.DSearchResult;
import com.dordania.models.DUser;
import com.dordania.views.adapters.SearchListDetailAdapter;
import com.dordania.views.components.WZSearchComponents;

import java.util.ArrayList;
import java.util.List;

public class ActivitySearchDetailDiscover extends ActivityBase {

	private WZSearchComponents searchComponents;
	
	private RelativeLayout searchTipsLL;
	private TextView mSearchEmptyTips;
	
	private ListView mSearchUserListView;
	
	private List<DSearchResult> userDatas;
	private List<DSearchResult> discoverDatas;
	
	private SearchListDetailAdapter mAdapter;
	
	/**
	 * Read only in the first search's empty-result branch, where it decides whether the empty-tip
	 * text is shown.
	 */
	private boolean isSearchEmptyTips = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The user search screen uses this same layout, so both screens look up the same view ids
		// in initView.
		super.onCreate(savedInstanceState, R.layout.wz_activity_search);
	}
	
	@Override
	protected void initView() {
		
		searchComponents = (WZSearchComponents) findViewById(R.id.search_component);
		searchComponents.setSearchPanelBG(R.color.blue_bg);
		searchComponents.setCancelShow(true);
		searchComponents.setBackShow(true);
		
		mSearchUserListView = (ListView) findViewById(R.id.search_user_list);
		mSearchUserListView.setOverScrollMode(ListView.OVER_SCROLL_NEVER);
		mSearchUserListView.setVerticalScrollBarEnabled(false);
		
		searchTipsLL = (RelativeLayout) findViewById(R.id.search_tips_LL);
		mSearchEmptyTips = (TextView) findViewById(R.id.search_empty_tips);
	}

	@Override
	protected void init() {
		
		// The first keyword comes from the "more" extra and is also put into the search input, so
		// the box shows what was searched.
		String searchMSG = getIntent().getStringExtra("more");
		searchComponents.setSearchInputMSG(searchMSG);
		
		userDatas = new ArrayList<DSearchResult>();
		discoverDatas = new ArrayList<DSearchResult>();
		
		// Both lists are passed to the adapter once. Later updates clear and refill these same
		// list objects instead of assigning new ones, then call notifyDataSetChanged.
		mAdapter = new SearchListDetailAdapter(getApplicationContext(), userDatas, discoverDatas);
		
		mSearchUserListView.setAdapter(mAdapter);
		
		app.getSearchManager().searchDiscover(searchMSG).register(new SearchCallback() {
			
			@Override
			public void searchSucc(List<DSearchResult> resultList) {
				
				// Clearing first means a new result set replaces the old one rather than being
				// appended to it.
				discoverDatas.clear();
				
				if (!resultList.isEmpty()) {
					discoverDatas.addAll(resultList);
					
					searchTipsLL.setVisibility(View.GONE);
					mSearchEmptyTips.setVisibility(View.GONE);
					mSearchUserListView.setVisibility(View.VISIBLE);
				} else {
					
					// On an empty result, the list and the tips panel keep whatever visibility
					// they already had. Only the empty-tip text changes, and isSearchEmptyTips
					// decides how.
					if (isSearchEmptyTips) {
						mSearchEmptyTips.setVisibility(View.VISIBLE);
					} else {
						mSearchEmptyTips.setVisibility(View.GONE);
					}
				}
				
				mAdapter.notifyDataSetChanged();
			}
			
			@Override
			public void searchFail(String failMsg) {
				Toast.makeText(getApplicationContext(), failMsg, Toast.LENGTH_SHORT).show();
			}
		});
		
		searchComponents.setSearchResultListener(new WZSearchComponents.ISearchResult() {
			
			@Override
			public void searchResult(String keyWord) {
				
				// Each keyword the search component reports starts a new discover search. Its
				// callback updates the same list and views as the first search.
				app.getSearchManager().searchDiscover(keyWord).register(new SearchCallback() {
					
					@Override
					public void searchSucc(List<DSearchResult> resultList) {
						
						discoverDatas.clear();
						
						if (!resultList.isEmpty()) {
							discoverDatas.addAll(resultList);
							searchTipsLL.setVisibility(View.GONE);
							mSearchEmptyTips.setVisibility(View.GONE);
							
							mSearchUserListView.setVisibility(View.VISIBLE);
							
						} else {
							
							// Unlike the first search, an empty result here hides the tips panel
							// and shows the empty-tip text, whatever isSearchEmptyTips holds.
							searchTipsLL.setVisibility(View.GONE);
							mSearchEmptyTips.setVisibility(View.VISIBLE);
						}
						
						mAdapter.notifyDataSetChanged();
					}
					
					@Override
					public void searchFail(String failMsg) {
						Toast.makeText(getApplicationContext(), failMsg, Toast.LENGTH_SHORT).show();
					}
				});
			}
			
			@Override
			public void searchOnClick(View view) {

				// The back icon closes this screen. The back button returns to the main activity,
				// whose launch mode (singleTask) closes the screens above it.
				if (view.getId() == R.id.search_back_iv) {
					
					finish();
				} else if (view.getId() == R.id.search_back_btn) {
					
					startActivity(new Intent(getApplicationContext(), FragmentActivityMain.class));
				}
			}
			
			@Override
			public void searchInputEmpty() {
				
			}
		});
		
		mSearchUserListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// If getItem returns null for the tapped position, the click does nothing.
				DSearchResult data = mAdapter.getItem(position);
				
				if (data != null) {
						
					// resultType 0 is treated as a user and any other value as an item, and
					// resultData is cast to match, so the two must agree or the cast throws
					// ClassCastException. For example, type 0 opens ActivityProfile with the
					// user's id and the whole DUser, and type 1 opens ActivityWebPageView with
					// needAuth set to true and the DItem.
					if (data.resultType == 0) {
						
						DUser user = (DUser) data.resultData;
						
						Intent intent = new Intent(getApplicationContext(), ActivityProfile.class);
						intent.putExtra("userId", user.userId);
						intent.putExtra("userData", user);
						
						startActivity(intent);
					} else {
						
						DItem item = (DItem) data.resultData;
						
						Intent intent = new Intent(getApplicationContext(), ActivityWebPageView.class);
						intent.putExtra("needAuth", true);
						intent.putExtra("dItem", item);
						startActivity(intent);
					}
				}
			}
		});
	}
	
}
