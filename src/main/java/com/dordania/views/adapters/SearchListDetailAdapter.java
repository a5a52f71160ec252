/*
 * Shows search results from two lists in one list view, with user results first and discover
 * results after them. getCount and getItem join the two lists by position. getView fills a new or
 * reused row according to the result's resultType. Type 0 casts resultData to DUser and shows an
 * avatar, name and description. Type 1 casts it to DItem and shows a rounded icon, name and
 * relative time. The first row of each section also shows a section title.
 */
package com.dordania.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordania.R;
import com.dordania.models.DItem;
import com.dordania.models.DSearchResult;
import com.dordania.models.DUser;
import com.dordania.utils.ImageFetcher;
import com.dordania.utils.UtilsTime;

import java.util.List;

public class SearchListDetailAdapter extends BaseAdapter {

	/**
	 * Both lists are kept by reference and must be non-null, because getCount reads their sizes
	 * directly.
	 */
	private List<DSearchResult> resultListUser;
	private List<DSearchResult> resultListDiscover;

	private Context mContext;

	public SearchListDetailAdapter(Context context, List<DSearchResult> userDatas, List<DSearchResult> discoverDatas) {
		super();
		this.mContext = context;
		this.resultListUser = userDatas;
		this.resultListDiscover = discoverDatas;
	}

	@Override
	public int getCount() {
		return resultListUser.size() + resultListDiscover.size();
	}

	@Override
	public DSearchResult getItem(int position) {
		// Positions below the user count index the user list, and later positions are shifted back
		// by that count. With 3 users and 2 discover results, getCount is 5 and position 4 becomes
		// discover index 1.
		return position < resultListUser.size() ? resultListUser.get(position) : resultListDiscover.get(position - resultListUser.size());
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.wz_item_search_list, null);
			ViewHolder holder = new ViewHolder();
			holder.userTitle = (TextView) convertView.findViewById(R.id.sb_tv);
			holder.contentRL = (RelativeLayout) convertView.findViewById(R.id.contentRL);
			holder.searchImage = (ImageView) convertView.findViewById(R.id.search_list_avatar);
			// Both image views start hidden, and each bound row then shows only the one that fits
			// its type.
			holder.searchImage.setVisibility(View.INVISIBLE);
			holder.searchImageRadius = (ImageView) convertView.findViewById(R.id.search_list_avatar_radius);
			holder.searchImageRadius.setVisibility(View.INVISIBLE);
			holder.searchTitle = (TextView) convertView.findViewById(R.id.search_list_title);
			holder.searchDes = (TextView) convertView.findViewById(R.id.search_list_des);
			holder.searchDate = (TextView) convertView.findViewById(R.id.search_list_date);
			holder.searchMore = (RelativeLayout) convertView.findViewById(R.id.search_more_ll);
			convertView.setTag(holder);
		}

		ViewHolder holder = (ViewHolder) convertView.getTag();	
		DSearchResult data = getItem(position);

		// Row 0 and the first discover row show the section title, and its text follows that row's
		// type, so an empty user list puts the discover title on top.
		if (position == 0 || position == resultListUser.size()) {
			holder.userTitle.setVisibility(View.VISIBLE);
			if(data.resultType==0) {
				holder.userTitle.setText("通讯录");
			}else if(data.resultType==1) {
				holder.userTitle.setText("发现");
			}
				
		} else {
			holder.userTitle.setVisibility(View.GONE);
		}

		// The more row is hidden on every bind. A type other than 0 or 1 sets nothing below this
		// point, so a reused row would keep the previous row's picture and text.
		holder.searchMore.setVisibility(View.GONE);
		if(data.resultType==0) {
			final DUser user = (DUser) data.resultData;
			holder.searchImageRadius.setVisibility(View.INVISIBLE);
			holder.searchImage.setVisibility(View.VISIBLE);
			// Gender 0, gender 1 and any other value each pass a different third argument to
			// loadAvatar.
			if (user.gender == 0) {
				ImageFetcher.loadAvatar(user.avatarUrl, holder.searchImage, 411);
			} else if (user.gender == 1) {
				ImageFetcher.loadAvatar(user.avatarUrl, holder.searchImage, 412);
			} else {
				ImageFetcher.loadAvatar(user.avatarUrl, holder.searchImage, 413);
			}
			holder.searchTitle.setText(user.userName);
			// User rows show the description and hide the date, and discover rows do the opposite.
			// Both must be set on each bind because the row may have last shown the other type.
			holder.searchDate.setVisibility(View.INVISIBLE);
			holder.searchDes.setVisibility(View.VISIBLE);
			holder.searchDes.setText(user.orgDes);
			
		}else if(data.resultType==1) {
			final DItem item = (DItem) data.resultData;
			holder.searchImage.setVisibility(View.INVISIBLE);
			holder.searchImageRadius.setVisibility(View.VISIBLE);
			ImageFetcher.loadAvatar(item.iconUrl, holder.searchImageRadius, R.drawable.wz_default_pic);
			holder.searchTitle.setText(item.itemName);
			holder.searchDes.setVisibility(View.INVISIBLE);
			holder.searchDate.setVisibility(View.VISIBLE);
			// The item's createTime is turned into display text by UtilsTime.getChatTimeDesc with
			// its flag set to true.
			holder.searchDate.setText(UtilsTime.getChatTimeDesc(item.createTime,true));
			ImageFetcher.loadWithThumb(item.iconUrl, holder.searchImage, R.drawable.wz_default_pic);
		}
		
		return convertView;
	}


	class ViewHolder {

		TextView userTitle;
	    TextView searchTitle,searchDes,searchDate;
	    RelativeLayout searchMore;
	    RelativeLayout contentRL;
	    ImageView searchImage,searchImageRadius;
		
	}

}
