/*
 * Builds one entry per image bucket from MediaStore, with the image count and the newest image's
 * path and width, and shows the entries as a list. Tapping an entry opens ActivityPicSelect for
 * that bucket and forwards the selectAvatar flag. The final choice comes back as a local
 * broadcast: "local_broadcast_selectPic" passes the broadcast intent back as this activity's
 * result, while the avatar action only closes the page. The receiver registered in init is
 * unregistered in onDestroy.
 */
package com.dordania.views.activitys;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dordania.R;
import com.dordania.models.DAlbumInfo;
import com.dordania.views.adapters.AlbumAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ActivityAlbum extends ActivityBase implements AdapterView.OnItemClickListener{

	private ListView mList;
	private AlbumAdapter mAdapter;
	/**
	 * Holds one entry per distinct bucket name, in the order each bucket first appears in the
	 * query.
	 */
	private List<DAlbumInfo> albumList = new ArrayList<DAlbumInfo>();
	private boolean selectAvatar;//是否为选取头像
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.wz_activity_album);
	}

	@Override
	protected void initTitle() {
		mPageTitle.setTitleName("选择图片");
		mPageTitle.hideMoreBtn();
	}

	@Override
	protected void initView() {
		mList = (ListView) findViewById(R.id.album_list);
		mAdapter = new AlbumAdapter(this); 
		mList.setAdapter(mAdapter);
	}

	@Override
	protected void init() {
		selectAvatar = getIntent().getBooleanExtra("selectAvatar", false);
		
		//获取相册信息
		String[] projs = { MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA, MediaStore.Images.Media.WIDTH};
		ContentResolver cr = getContentResolver();
		// Sorting by DATE_MODIFIED descending makes the first row of each bucket its newest image,
		// and that row supplies the entry's path and width. parserCursor reads columns 1–3 by
		// position, matching the order of projs.
		Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projs, null, null, MediaStore.Images.Media.DATE_MODIFIED+" DESC");
		// An empty result or a failed query leaves albumList empty.
		if(cursor != null && cursor.moveToFirst()) {
			do {
				parserCursor(cursor);
			} while(cursor.moveToNext());
		}
		// The cursor is closed whether or not any rows were read.
		if(cursor != null) {
			cursor.close();
		}
		
		//加载相册数据
		mAdapter.setDatas(albumList);
		mList.setOnItemClickListener(this);
		
		//注册广播(接收选择好的图片消息)
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("local_broadcast_selectPic");
		intentFilter.addAction("local_broadcast_selectPicAvatar");
		// Registered with the application context's LocalBroadcastManager; onDestroy unregisters
		// it from the same instance.
		LocalBroadcastManager.getInstance(app.getApplicationContext()).registerReceiver(broadcastReceiver, intentFilter);		
	}
	
	/**
	 * 解析相册数据属性
	 * @param cursor
	 */
	private void parserCursor(Cursor cursor) {
		// Each row triggers a linear search of albumList. Example: rows from buckets A, B, A give
		// [A (2), B (1)], with A's path taken from the first A row. Null bucket names are compared
		// null-safely, so all unnamed images form one entry.
		DAlbumInfo albumInfo = new DAlbumInfo();
		if(cursor != null) {
			albumInfo.albumName = cursor.getString(1);
			albumInfo.imagePath = cursor.getString(2);
			albumInfo.imageWidth = cursor.getInt(3);
		}
		boolean hasElement = false;
		Iterator<DAlbumInfo> iterator = albumList.iterator();
		while(iterator.hasNext()) {
			DAlbumInfo info = iterator.next();
			if(info.albumName == null ? albumInfo.albumName == null : info.albumName.equals(albumInfo.albumName)) {
				info.albumSize++;
				hasElement = true;
				break;
			}
		}
		if(!hasElement) {
			// A newly seen bucket starts with a count of 1; later matches increment this count.
			albumInfo.albumSize = 1;
			albumList.add(albumInfo);
		}
	}
	
	/**
	 * 点击条目时，打开该相册的图片选择页
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		DAlbumInfo albumInfo = mAdapter.getItem(position);
		Intent intent = new Intent(this, ActivityPicSelect.class);
		intent.putExtra("albumName", albumInfo.albumName);
		intent.putExtra("selectAvatar", selectAvatar);
		startActivity(intent);
	}

	/**
	 * 广播处理。<br>
	 * 接收图片选择完毕的广播
	 */
	BroadcastReceiver broadcastReceiver= new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only the two actions in the filter reach this receiver, so getAction is non-null
			// here.
			if(action.equals("local_broadcast_selectPic")) {
				selectLocalPic(intent);
			} else if(action.equals("local_broadcast_selectPicAvatar")) {
				finish();
			}
		}
	};
	
	/**
	 * 图片选择完毕后的处理
	 * @param intent
	 */
	private void selectLocalPic(Intent intent) {
		//将选择结果返回给调用方
		setResult(Activity.RESULT_OK, intent);
		// The broadcast intent is returned unchanged, so its extras reach the caller that started
		// this activity.
		finish();
	}
	
	@Override
	protected void onDestroy() {
		// Without this, the receiver registered in init would stay registered after the page
		// closes.
		LocalBroadcastManager.getInstance(app.getApplicationContext()).unregisterReceiver(broadcastReceiver);
		super.onDestroy();
	}
	
}
