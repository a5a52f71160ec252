package com.dordania.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordania.R;
import com.dordania.models.DAlbumInfo;
import com.dordania.utils.ImageFetcher;

import java.util.ArrayList;
import java.util.List;

/**
 * Album rows: the cover (the album's newest image), the album name and its size.
 */
public class AlbumAdapter extends BaseAdapter {

	protected Context mContext;
	private List<DAlbumInfo> mDatas = new ArrayList<DAlbumInfo>();

	public AlbumAdapter(Context context) {
		mContext = context;
	}

	public void setDatas(List<DAlbumInfo> datas) {
		mDatas.clear();
		if (datas != null) {
			mDatas.addAll(datas);
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mDatas.size();
	}

	@Override
	public DAlbumInfo getItem(int position) {
		return mDatas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.wz_item_album, parent, false);
			holder = new ViewHolder();
			holder.cover = (ImageView) convertView.findViewById(R.id.album_item_cover);
			holder.name = (TextView) convertView.findViewById(R.id.album_item_name);
			holder.size = (TextView) convertView.findViewById(R.id.album_item_size);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		DAlbumInfo data = getItem(position);
		ImageFetcher.loadImageFromLocal(data.imagePath, holder.cover);
		holder.name.setText(data.albumName);
		holder.size.setText(String.valueOf(data.albumSize));
		return convertView;
	}

	class ViewHolder {
		ImageView cover;
		TextView name, size;
	}
}
