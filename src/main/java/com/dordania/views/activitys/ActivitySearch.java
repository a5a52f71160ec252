/*
 * Runs a keyword search against users and discover items at once and shows both in one list. Each
 * keyword clears both lists, then two independent requests from the app's search manager fill
 * userDatas and discoverDatas, which the adapter was given in init and reads directly. Whichever
 * reply arrives updates the tips: results hide them and show the list, and the empty message
 * appears only when both lists are empty. Tapping a row opens a profile or a web page, and
 * showDetailUsers and showDetailDiscover open fuller lists for the last keyword.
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
import com.dordania.views.adapters.SearchListAdapter;
import com.dordania.views.components.WZSearchComponents;

import java.util.ArrayList;
import java.util.List;

public class ActivitySearch extends ActivityBase {
	private WZSearchComponents searchComponents;
	private ListView mSearchUserListView;
	
	private SearchListAdapter mAdapter;
	private List<DSearchResult> userDatas;
	private List<DSearchResult> discoverDatas;
	private RelativeLayout searchTipsLL;
	private TextView mSearchEmptyTips;
	private String searchMSG;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.wz_activity_search);
	}
	@Override
	protected void initView() {
		
		searchComponents = (WZSearchComponents) findViewById(R.id.search_component);
		searchComponents.setSearchPanelBG(R.color.blue_bg);
		searchComponents.setCancelShow(true);
		mSearchUserListView =(ListView) findViewById(R.id.search_user_list);
		mSearchUserListView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		mSearchUserListView.setVerticalScrollBarEnabled(false);
		searchTipsLL = (RelativeLayout) findViewById(R.id.search_tips_LL);
		// The tips panel is shown and the empty message hidden until a search reply changes them.
		searchTipsLL.setVisibility(View.VISIBLE);
		mSearchEmptyTips = (TextView) findViewById(R.id.search_empty_tips);
		mSearchEmptyTips.setVisibility(View.GONE);
	}

	@Override
	protected void init() {
		userDatas = new ArrayList<DSearchResult>();
		discoverDatas = new ArrayList<DSearchResult>();
		// The adapter holds these same list objects, so later code must change them in place with
		// clear and add, not assign new lists, and then notify the adapter.
		mAdapter = new SearchListAdapter(this, userDatas, discoverDatas);
		mSearchUserListView.setAdapter(mAdapter);
		
		searchComponents.setSearchResultListener(new WZSearchComponents.ISearchResult() {
			
			@Override
			public void searchResult(String keyWord) {
				searchMSG = keyWord;
				// Clearing before the requests removes the previous keyword's rows while the new
				// replies are pending.
				userDatas.clear();
				discoverDatas.clear();
				mAdapter.notifyDataSetChanged();
				app.getSearchManager().searchUser(keyWord).register(new SearchCallback() {
					
					@Override
					public void searchSucc(List<DSearchResult> resultList) {
						userDatas.clear();
						if (!resultList.isEmpty()) {
							// At most five results are kept per section; for example, 8 users give
							// indexes 0 to 4.
							for(int i = 0; i < resultList.size() && i < 5; i ++){
								userDatas.add(resultList.get(i));
							}
							searchTipsLL.setVisibility(View.GONE);
							mSearchEmptyTips.setVisibility(View.GONE);
							mSearchUserListView.setVisibility(View.VISIBLE);
						}
						
						mAdapter.notifyDataSetChanged();
						// Checked after every reply: if the user search comes back empty while the
						// discover search is still pending, the empty message shows, and a later
						// non-empty discover reply hides it again.
						if(userDatas.isEmpty() && discoverDatas.isEmpty()){
							searchTipsLL.setVisibility(View.GONE);
							mSearchEmptyTips.setVisibility(View.VISIBLE);
						}
						
					}
					
					@Override
					public void searchFail( String failMsg) {
						// A failed request only shows its message; the other section and the tips
						// are left as they are.
						Toast.makeText(getApplicationContext(), failMsg, Toast.LENGTH_SHORT).show();
					}
				});
				app.getSearchManager().searchDiscover(keyWord).register(new SearchCallback() {
					
					@Override
					public void searchSucc(List<DSearchResult> resultList) {
						discoverDatas.clear();
						if (!resultList.isEmpty()) {
							for(int i = 0; i < resultList.size() && i < 5; i ++){
								discoverDatas.add(resultList.get(i));
							}
							searchTipsLL.setVisibility(View.GONE);
							mSearchEmptyTips.setVisibility(View.GONE);
							mSearchUserListView.setVisibility(View.VISIBLE);
						}
						
						mAdapter.notifyDataSetChanged();
						if(userDatas.isEmpty() && discoverDatas.isEmpty()){
							searchTipsLL.setVisibility(View.GONE);
							mSearchEmptyTips.setVisibility(View.VISIBLE);
						}
						
					}
					
					@Override
					public void searchFail( String failMsg) {
						Toast.makeText(getApplicationContext(), failMsg, Toast.LENGTH_SHORT).show();
					}
				});
			}
			
			@Override
			public void searchOnClick(View view) {
				finish();
			}
			
			@Override
			public void searchInputEmpty() {
				
			}
		});
		
		mSearchUserListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				DSearchResult data = mAdapter.getItem(position);
				if (data != null) {
					// resultType 0 marks a user whose data is a DUser; any other value is cast to
					// DItem, so the type and the data must match.
					if (data.resultType == 0) {
						DUser user = (DUser) data.resultData;
						Intent intent = new Intent(getApplicationContext(), ActivityProfile.class);
						intent.putExtra("userId", user.userId);
						intent.putExtra("userData", user);
						startActivity(intent);
					}else{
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
	
	/**
	 * searchMSG holds the keyword of the latest search, or null if none has run yet, and is passed
	 * on as the "more" extra.
	 */
	public void showDetailUsers(){
		startActivity(new Intent(this,ActivitySearchDetailUsers.class).putExtra("more", searchMSG));
	}
	
	public void showDetailDiscover(){
		startActivity(new Intent(this,ActivitySearchDetailDiscover.class).putExtra("more", searchMSG));
	}

}
