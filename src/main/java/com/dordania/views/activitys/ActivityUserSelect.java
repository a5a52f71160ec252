/*
 * Lets the user pick one contact and hands it back to the calling screen as the "userData" extra
 * of the result intent, then closes. The full contact list arrives later from the user manager's
 * database read, through mUserCallback, which is registered in onCreate and unregistered in
 * onDestroy. A search component swaps that list for a second list of search hits while a keyword
 * is entered, and swaps back when the input is emptied. Both lists handle item clicks in the same
 * way.
 */
package com.dordania.views.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.dordania.R;
import com.dordania.callbacks.SearchCallback;
import com.dordania.callbacks.UserCallback;
import com.dordania.models.DSearchResult;
import com.dordania.models.DUser;
import com.dordania.views.adapters.UserSelectAdapter;
import com.dordania.views.components.WZSearchComponents;

import java.util.ArrayList;
import java.util.List;

public class ActivityUserSelect extends ActivityBase {

	private ListView mList;
	private UserSelectAdapter mAdapter;
	
	private WZSearchComponents mSearchComponents;
	private ListView mSearchResultListView;
	private UserSelectAdapter mAdapterSearchResult;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.wz_activity_user_select);
		// Must stay registered until onDestroy so that getUserFromDB can fill mAdapter with the
		// list requested at the end of init.
		app.getUserManager().registerUserCallback(mUserCallback);
	}
	
	@Override
	protected void initTitle() {
		mPageTitle.setTitleName("选择联系人");
	}

	@Override
	protected void initView() {
		mList = (ListView) findViewById(R.id.user_select_list);
		mSearchComponents = (WZSearchComponents) findViewById(R.id.search_component);
		mSearchResultListView = (ListView) findViewById(R.id.search_result_list);
	}

	@Override
	protected void init() {
		mAdapter = new UserSelectAdapter(getApplicationContext());
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A null item is ignored and the screen stays open; otherwise the chosen user goes
				// back under the "userData" key with result code 0.
				DUser data = mAdapter.getItem(position);
				if (null != data) {
					Intent intent = new Intent();
					intent.putExtra("userData", data);
					setResult(0, intent);
					finish();
				}
			}
		});
		
		mAdapterSearchResult = new UserSelectAdapter(getApplicationContext());
		mSearchResultListView.setAdapter(mAdapterSearchResult);
		mSearchResultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				DUser data = mAdapterSearchResult.getItem(position);
				if (null != data) {
					Intent intent = new Intent();
					intent.putExtra("userData", data);
					setResult(0, intent);
					finish();
				}
			}
		});
		
		mSearchComponents.setSearchResultListener(new WZSearchComponents.ISearchResult() {
			
			@Override
			public void searchResult(String keyWord) {
				// Each keyword starts a new search with its own callback; its hits are shown only
				// through mAdapterSearchResult, never in mAdapter.
				app.getSearchManager().searchUser(keyWord).register(new SearchCallback() {
					
					@Override
					public void searchSucc(List<DSearchResult> resultList) {
						List<DUser> userList = new ArrayList<DUser>();
						// Null results are skipped and each remaining resultData is cast to DUser.
						// For example, three results with one null show two users.
						for (DSearchResult result : resultList) {
							if (null != result) {
								userList.add((DUser) result.resultData);
							}
						}
						
						// Shows the search list in place of the full list, then tells the adapter
						// to redraw with the new data.
						mAdapterSearchResult.setData(userList);
						mSearchResultListView.setVisibility(View.VISIBLE);
						mList.setVisibility(View.GONE);
						mAdapterSearchResult.notifyDataSetChanged();
					}
					
					@Override
					public void searchFail(String failMsg) {
						Toast.makeText(getApplicationContext(), failMsg, Toast.LENGTH_SHORT).show();
					}
				});
			}
			
			@Override
			public void searchInputEmpty() {
				// Clearing the input brings the full list back; the last search hits stay in the
				// hidden adapter until the next search replaces them.
				mSearchResultListView.setVisibility(View.GONE);
				mList.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void searchOnClick(View v) {					
			}
		});
		
		// Returns nothing here; the rows arrive later in mUserCallback.getUserFromDB.
		app.getUserManager().getUserListFromDB();
	}

	UserCallback mUserCallback = new UserCallback.Stub() {

		@Override
		public void onFail(String failMsg) {
			
		}
		
		@Override
		public void getUserFromDB(int requestId, List<DUser> listUser) {
			// Replaces the whole data set, so the list always shows the latest database read.
			mAdapter.setData(listUser);
		}
	};
	
	@Override
	protected void onDestroy() {
		app.getUserManager().unregisterUserCallback(mUserCallback);
		super.onDestroy();
	}
}
