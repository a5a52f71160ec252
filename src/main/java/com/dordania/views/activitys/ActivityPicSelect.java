/*
 * Lists the device's images from one album in a grid and hands the tapped one back to its caller.
 * init queries all external images, newest first, and keeps the rows whose bucket name equals the
 * "albumName" extra. A tap sends the image's path, width and height in a local broadcast whose
 * action depends on the "selectAvatar" extra, then closes the screen.
 */
package com.dordania.views.activitys;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore.Images.Media;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.dordania.R;
import com.dordania.models.DAlbumInfo;
import com.dordania.views.adapters.PicListAdapter;

import java.util.ArrayList;
import java.util.List;

public class ActivityPicSelect extends ActivityBase {
	
	private PicListAdapter mAdapter;
	
	private GridView mGrid;
	
	private String mAlbumName = "";
	
	private boolean selectAvatar;
	
	private List<DAlbumInfo> albumList = new ArrayList<DAlbumInfo>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, R.layout.wz_activity_pic_select);
	}

	@Override
	protected void initTitle() {
		mPageTitle.setTitleName("选择图片");
		mPageTitle.hideMoreBtn();
	}

	@Override
	protected void initView() {
		mGrid = (GridView) findViewById(R.id.album_grid);
		mAdapter = new PicListAdapter(ActivityPicSelect.this);
		mGrid.setAdapter(mAdapter);
	}

	@Override
	protected void init() {
		mAlbumName = getIntent().getStringExtra("albumName");
		selectAvatar = getIntent().getBooleanExtra("selectAvatar", false);
		// Without an album name the grid stays empty and no click listener is set; parserCursor
		// relies on this check because it calls equals on mAlbumName.
		if(!TextUtils.isEmpty(mAlbumName)){
			mPageTitle.setTitleName(mAlbumName);
			String[] columns = { Media._ID, Media.BUCKET_DISPLAY_NAME, Media.DATA, Media.WIDTH, Media.HEIGHT };
			// Every image is read and then filtered in Java rather than by a selection clause; the
			// sort order puts the most recently modified images first.
			Cursor cursor = getContentResolver().query(Media.EXTERNAL_CONTENT_URI, columns, null, null, "date_modified DESC");
			if (cursor != null && cursor.moveToFirst()) {
				do {
					parserCursor(cursor);
				} while (cursor.moveToNext());
			}
			if (cursor != null) {
				cursor.close();
			}
			mAdapter.setDatas(albumList);
			
			mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					DAlbumInfo albumInfo = mAdapter.getItem(position);
					if(null != albumInfo){
						Intent intent = new Intent();
						if (selectAvatar) {
							intent.setAction("local_broadcast_selectPicAvatar");
						}else{
							intent.setAction("local_broadcast_selectPic");
						}
						intent.putExtra("imagePath", albumInfo.imagePath);
						intent.putExtra("imageWidth", albumInfo.imageWidth);
						intent.putExtra("imageHeight", albumInfo.imageHeight);
						// The two actions let a receiver tell an avatar pick apart from an
						// ordinary picture pick.
						LocalBroadcastManager.getInstance(app.getApplicationContext()).sendBroadcast(intent);
						ActivityPicSelect.this.finish();
					}
				}
			});
		}
	}
	
	private void parserCursor(Cursor cursor) {
		DAlbumInfo albumInfo = new DAlbumInfo();
		if (cursor != null) {
			// The indexes follow the columns array: 0 is _ID, which is not read, 1 is the bucket
			// name, 2 the file path, and 3 and 4 the width and height.
			albumInfo.albumName = cursor.getString(1);
			albumInfo.imagePath = cursor.getString(2);
			albumInfo.imageWidth = cursor.getInt(3);
			albumInfo.imageHeight = cursor.getInt(4);
		}
		
		if(mAlbumName.equals(albumInfo.albumName)){
			albumList.add(albumInfo);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
