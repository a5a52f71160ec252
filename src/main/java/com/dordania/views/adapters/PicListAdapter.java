package com.dordania.views.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dordania.utils.ImageFetcher;

/**
 * The pictures of one album as square grid cells; same data as AlbumAdapter.
 */
public class PicListAdapter extends AlbumAdapter {

	public PicListAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView cell = (ImageView) convertView;
		if (cell == null) {
			cell = new ImageView(mContext) {
				@Override
				protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
					// As tall as the column is wide.
					super.onMeasure(widthMeasureSpec, widthMeasureSpec);
				}
			};
			cell.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		ImageFetcher.loadImageFromLocal(getItem(position).imagePath, cell);
		return cell;
	}
}
