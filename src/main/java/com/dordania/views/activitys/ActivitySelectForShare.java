/*
 * Lets the user pick a recent conversation or a contact and returns it to the calling activity as
 * a result. An expandable list shows two groups: recent conversations, fetched from the
 * conversation manager and cut to 15, and contacts loaded from the database, which arrive through
 * mUserCallback. That callback is registered in onCreate and removed in onDestroy. Both callbacks
 * refill their list in place and then notify the adapter.
 */
package com.dordania.views.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import com.dordania.R;
import com.dordania.callbacks.ConversationCallback;
import com.dordania.callbacks.UserCallback;
import com.dordania.models.DExpandableData;
import com.dordania.models.DUser;
import com.dordania.views.adapters.ShareContactsExpandableAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ActivitySelectForShare extends ActivityBase {

	private ExpandableListView mExpandableListView;
	private ShareContactsExpandableAdapter mExpandableAdapter;
	/**
	 * Children per group, in group order: index 0 holds recentList and index 1 holds contactsList,
	 * matching the order of the two titles passed to setGroup.
	 */
	private List<List<DExpandableData>> stubItemList = new ArrayList<List<DExpandableData>>();
	
	private List<DExpandableData> recentList = new ArrayList<DExpandableData>();
	private List<DExpandableData> contactsList = new ArrayList<DExpandableData>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.wz_activity_select_for_share);
		// Registered right after the layout is set, and removed in onDestroy, so contact lists
		// from the database reach mUserCallback while the activity exists.
		app.getUserManager().registerUserCallback(mUserCallback);
	}
	
	@Override
	protected void initTitle() {
		mPageTitle.setTitleName("选择");
		mPageTitle.hideMoreBtn();
	}
	
	@Override
	protected void initView() {
		mExpandableListView = (ExpandableListView) findViewById(R.id.select_list);
	}

	@Override
	protected void init() {
		
		mExpandableAdapter = new ShareContactsExpandableAdapter(getApplicationContext());
		
		mExpandableListView.setAdapter(mExpandableAdapter);
		
		mExpandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
					long id) {
				// The chosen entry's resultData goes back to the caller with RESULT_OK. dataType
				// copies resultType only for 0, 1 and 2, so any other type returns no dataType
				// extra.
				DExpandableData data = mExpandableAdapter.getChild(groupPosition, childPosition);
				if (data != null) {
					
					Intent intent = new Intent();
					intent.putExtra("resultData", data.resultData);
					if (data.resultType == 0) {
						intent.putExtra("dataType", 0);
					} else if (data.resultType == 2) {
						intent.putExtra("dataType", 2);
					} else if (data.resultType == 1) {
						intent.putExtra("dataType", 1);
					}
					setResult(RESULT_OK, intent);
					
					finish();
				}
				return false;
			}
		});
		
		// Groups stay expanded; clicking a header does nothing
		mExpandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				return true;
			}
		});
		
		app.getConversationManager().getRecentConversationList().register(new ConversationCallback.Stub() {
			
			@Override
			public void getRecentConversationList(List<DExpandableData> expandableDataList) {
				
				// Sorted by DExpandableData's natural ordering before the cut, so the cap keeps
				// the first 15 in that order. With 20 conversations, entries 15 to 19 are dropped;
				// with 15 or fewer, all are kept.
				Collections.sort(expandableDataList);
				List<DExpandableData> list = (expandableDataList.size() > 15) ? expandableDataList.subList(0, 15) : expandableDataList;
				
				recentList.clear();
				// addAll copies the entries out of the subList view into recentList, which the
				// adapter's group 0 refers to.
				recentList.addAll(list);
				
				mExpandableAdapter.notifyDataSetChanged();
			}
			
			@Override
			public void onFail(String failMsg) {
				
			}
		});
		
		// The contacts come back through mUserCallback.getUserFromDB, which fills contactsList.
		app.getUserManager().getUserListFromDB();
		
		List<String> group = new ArrayList<String>();
		group.add("最近联系人");
		group.add("联系人");
		
		mExpandableAdapter.setGroup(group);
		
		stubItemList.add(recentList);
		stubItemList.add(contactsList);
		
		mExpandableAdapter.setChildren(stubItemList);
		
		// Both groups are expanded only after setChildren has given them their lists.
		mExpandableListView.expandGroup(0);
		mExpandableListView.expandGroup(1);
		
	}
	
	UserCallback mUserCallback = new UserCallback.Stub() {

		@Override
		public void onFail(String failMsg) {}

		@Override
		public void getUserFromDB(int requestId, List<DUser> userList) {
			
			List<DExpandableData> expandableDataList = new ArrayList<DExpandableData>();
			
			// Each DUser is wrapped as a DExpandableData. An empty userList leaves the contacts
			// group empty after the clear.
			for(DUser user : userList) {
				DExpandableData expandableData = new DExpandableData(0, user, 0);
				expandableDataList.add(expandableData);
			}
			contactsList.clear();
			contactsList.addAll(expandableDataList);
			mExpandableAdapter.notifyDataSetChanged();
		}
	};
	
	@Override
	protected void onDestroy() {
		// Unregistered before super.onDestroy, so later user lists are no longer delivered to this
		// activity's adapter.
		app.getUserManager().unregisterUserCallback(mUserCallback);
		super.onDestroy();
	}
	
}
