/*
 * Displays one level of an organization tree as a list and lets the user drill down through it.
 * With no "teamData" extra it loads the root team through the shared mTeamCallback; with one it
 * loads that team's children and titles the page with the team name. Both callbacks store the list
 * in mDatas, hand it to the adapter and hide the loading panel. Tapping a sub-team opens another
 * instance of this activity for it, and tapping a person opens their profile.
 */
package com.dordania.views.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dordania.R;
import com.dordania.DordaNiaApplication;
import com.dordania.callbacks.TeamCallback;
import com.dordania.models.DOrganization;
import com.dordania.models.DTeam;
import com.dordania.utils.WZLog;
import com.dordania.views.adapters.OrgListAdapter;

import java.util.List;

/***
 * 组织架构界面
 * #mDatas 下级节点信息，所有data的访问都需要判空
 * #mTeamData 当前组织架构信息结点
 */
public class ActivityOrgFramework extends ActivityBase {
	
	private List<DOrganization> mDatas;
	private DTeam mTeamData;
	
	private ListView mList;
	private OrgListAdapter mAdapter;
	private View mLoadingPanel;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.wz_activity_org);
	}

	@Override
	protected void initTitle() {
		mPageTitle.hideMoreBtn();
	}

	@Override
	protected void initView() {
		mList = (ListView) findViewById(R.id.org_content_list);
		mLoadingPanel = findViewById(R.id.loading_panel);
		// The loading panel stays visible until a callback of the team request hides it, on
		// success or on failure.
		mLoadingPanel.setVisibility(View.VISIBLE);
	}

	@Override
	protected void init() {
		
		mTeamData = getIntent().getParcelableExtra("teamData");
		if(null == mTeamData){
			DordaNiaApplication.getSelf().getOrganizationManager().getRootTeam().register(mTeamCallback);
		}else{
			DordaNiaApplication.getSelf().getOrganizationManager().getTeam(mTeamData.teamId).register(new TeamCallback() {
				
				@Override
				public void getTeamSucc(int requestId,
						List<DOrganization> organizationList) {
					WZLog.d(TAG, "获取组织架构成功");
					mDatas = organizationList;
					mAdapter.setDatas(mDatas);
					mLoadingPanel.setVisibility(View.GONE);
				}
				
				@Override
				public void getTeamFailed(int requestId) {
					WZLog.d(TAG, "获取组织架构失败");
					mLoadingPanel.setVisibility(View.GONE);
				}
			});
			
			mPageTitle.setTitleName(mTeamData.teamName);
		}
		
		mAdapter = new OrgListAdapter(getApplicationContext());
		mList.setAdapter(mAdapter);
		
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				
				if(null == mDatas || mDatas.isEmpty()){
					return ;
				}
				
				DOrganization org = mDatas.get(position);
				// An entry with a team is a sub-unit; otherwise it is treated as a person and
				// org.user is read, so each entry is expected to carry one or the other.
				if(null != org.team){
					Intent intent = new Intent(DordaNiaApplication.getSelf().getApplicationContext(),ActivityOrgFramework.class);
					intent.putExtra("teamData", org.team);
					startActivity(intent);
					
				}else{
					Intent intent = new Intent(DordaNiaApplication.getSelf().getApplicationContext(), ActivityProfile.class);
					intent.putExtra("userData", org.user);
					intent.putExtra("userId", org.user.userId);
					startActivity(intent);
				}
			}
		});
	}
	
	/**
	 * Kept as a field, unlike the per-team callback, so that onDestroy can unregister it from the
	 * root team request.
	 */
	TeamCallback mTeamCallback = new TeamCallback.Stub() {
		
		@Override
		public void getTeamSucc(int requestId, List<DOrganization> organizationList) {
			mDatas = organizationList;
			mAdapter.setDatas(mDatas);
			mLoadingPanel.setVisibility(View.GONE);
		}
		
		@Override
		public void getTeamFailed(int requestId) {
			WZLog.d(TAG, "获取组织架构失败");
			mLoadingPanel.setVisibility(View.GONE);
		}
	};
	
	@Override
	protected void onResume() {
		super.onResume();
		// When the user comes back, for example from a child screen, the already loaded list is
		// pushed to the adapter again; nothing is reloaded from the manager.
		if(null == mDatas || mDatas.isEmpty()){
			return ;
		}
		mAdapter.setDatas(mDatas);
	}
	
	@Override
	protected void onDestroy() {
		DordaNiaApplication.getSelf().getOrganizationManager().getRootTeam().unregister(mTeamCallback);
		super.onDestroy();
	}
	
}
