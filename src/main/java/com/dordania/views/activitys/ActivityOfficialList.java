/*
 * Lists official accounts and opens a chat with the one tapped. init creates the adapter and
 * registers a callback with the official manager's secretary, and a successful result fills the
 * adapter. A tap passes the chosen DOfficial under "officialData", the key ActivityOfficialChat
 * reads.
 */
package com.dordania.views.activitys;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dordania.R;
import com.dordania.callbacks.OfficialCallback;
import com.dordania.models.DOfficial;
import com.dordania.views.adapters.OfficialListAdapter;

import java.util.List;

/**
 * 服务号列表页面
 *
 */
public class ActivityOfficialList extends ActivityBase implements AdapterView.OnItemClickListener {
	private OfficialListAdapter mAdapter;
	private ListView mList;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.wz_activity_official);
	}
	
	@Override
	protected void initTitle() {
		mPageTitle.setTitleName("服务号中心");
		mPageTitle.hideMoreBtn();
	}
	
	@Override
	protected void initView() {
		mList = (ListView)findViewById(R.id.official_list);
	}

	@Override
	protected void init() {
		mAdapter = new OfficialListAdapter(getApplicationContext());
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(this);
		initData();
	}
	
	private void initData() {
		OfficialCallback callback = new OfficialCallback.Stub() {
			@Override
			public void getOfficialSucc(List<DOfficial> officialList) {
				// A null list is ignored, leaving the rows already shown unchanged.
				if(officialList != null) {
					mAdapter.setDatas(officialList);
				}
			}
		};
		app.getOfficialManager().getOfficialSecretary().register(callback);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		DOfficial data = mAdapter.getItem(position);
		// A null item at the tapped position opens nothing.
		if(data != null) {
			Intent intent = new Intent(getApplicationContext(), ActivityOfficialChat.class);
			intent.putExtra("officialData", data);
			startActivity(intent);
		}
	}
}
