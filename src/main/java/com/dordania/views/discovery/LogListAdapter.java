/*
 * Feeds a ListView with article rows built from DItem objects, showing title, description,
 * creation date and a cover image. Rows are recycled through the ViewHolder pattern, so each
 * layout is inflated once and later bindings reuse the cached child views. setData replaces the
 * whole list and addData appends to it, and both notify the list to redraw.
 */
package com.dordania.views.discovery;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordania.R;
import com.dordania.models.DItem;
import com.dordania.utils.ImageFetcher;

import java.util.ArrayList;
import java.util.List;

public class LogListAdapter extends BaseAdapter {

	private List<DItem> mData = new ArrayList<DItem>();

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public DItem getItem(int position) {
		// Returns null for an empty list or a position at or beyond the count instead of throwing.
		return !mData.isEmpty() && position < getCount() ? mData.get(position)
				: null;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so the list cannot tell rows apart by id.
		return 0;
	}

	@Override
	public int getItemViewType(int position) {
		return super.getItemViewType(position);
	}

	@Override
	public int getViewTypeCount() {
		return super.getViewTypeCount();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row is inflated and its child views cached in the tag only when no recycled view
		// is passed in; recycled views reuse the stored holder.
		if (null == convertView) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.wz_article_item_view, null);
			holder = new ViewHolder();
			holder.mDateTxt = (TextView) convertView
					.findViewById(R.id.article_item_date_txt);
			holder.mIntroTxt = (TextView) convertView
					.findViewById(R.id.article_item_intro_txt);
			holder.mTitleTxt = (TextView) convertView
					.findViewById(R.id.article_item_title_txt);
			holder.mCoverImg = (ImageView) convertView
					.findViewById(R.id.article_item_cover_img);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		DItem data = getItem(position);

		holder.mTitleTxt.setText(data.itemName);
		holder.mIntroTxt.setText(data.itemDesc);
		holder.mDateTxt.setText(data.createTimeStr);
		ImageFetcher.loadWithThumb(data.iconUrl, holder.mCoverImg,
				R.drawable.wz_default_pic);
		return convertView;
	}

	/**
	 * Clears before adding so the adapter shows exactly the given list, for example a fresh first
	 * page.
	 */
	public void setData(List<DItem> data) {
		mData.clear();
		mData.addAll(data);
		notifyDataSetChanged();
	}

	/**
	 * Appends without clearing, so repeated calls grow the list, as when loading further pages.
	 */
	public void addData(List<DItem> data) {
		mData.addAll(data);
		notifyDataSetChanged();
	}

	class ViewHolder {
		public TextView mDateTxt;
		public TextView mIntroTxt;
		public TextView mTitleTxt;
		public ImageView mCoverImg;
	}
}
