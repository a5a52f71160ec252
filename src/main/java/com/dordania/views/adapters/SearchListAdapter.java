/*
 * Shows search results as one list with two sections: contact results first, then discover
 * results, both lists held by reference from the constructor. getItem maps a flat position into
 * one of the two lists. getView adds a section header on the first row of each section. It also
 * adds a "more" footer, which calls back into ActivitySearch, at the end of a section with five or
 * more results. resultType decides whether a row's resultData is read as a DUser or as a DItem.
 */
package com.dordania.views.adapters;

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
import com.dordania.views.activitys.ActivitySearch;

import java.util.List;

public class SearchListAdapter extends BaseAdapter{
	
	private ActivitySearch mContext ;
	private List<DSearchResult> resultListUser;
	private List<DSearchResult> resultListDiscover;
	
	/**
	 * The two lists are kept, not copied, and must not be null, since getCount reads their sizes.
	 */
	public SearchListAdapter(ActivitySearch context, List<DSearchResult> userDatas, List<DSearchResult> discoverDatas) {
		this.mContext = context ;
		this.resultListUser = userDatas;
		this.resultListDiscover = discoverDatas;
	}
	
	@Override
	public int getCount() {
		return resultListUser.size() + resultListDiscover.size();
	}

	@Override
	public DSearchResult getItem(int position) {
		// Positions below the user count index the user list, and the rest are shifted down by
		// that count. Example: 3 users and 2 discover results give getCount 5, and position 4
		// returns discover index 1.
		return position < resultListUser.size() ? resultListUser.get(position) : resultListDiscover.get(position - resultListUser.size());
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null ;
		if(convertView == null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.wz_item_search_list, null);
			viewHolder = new ViewHolder();
			viewHolder.userTitle = (TextView) convertView.findViewById(R.id.sb_tv);
			viewHolder.contentRL = (RelativeLayout) convertView.findViewById(R.id.contentRL);
			viewHolder.searchImage = (ImageView) convertView.findViewById(R.id.search_list_avatar);
			// Both image views start invisible, and each bind below shows the one that matches the
			// row's type.
			viewHolder.searchImage.setVisibility(View.INVISIBLE);
			viewHolder.searchImageRadius = (ImageView) convertView.findViewById(R.id.search_list_avatar_radius);
			viewHolder.searchImageRadius.setVisibility(View.INVISIBLE);
			viewHolder.searchTitle = (TextView) convertView.findViewById(R.id.search_list_title);
			viewHolder.searchDes = (TextView) convertView.findViewById(R.id.search_list_des);
			viewHolder.searchDate = (TextView) convertView.findViewById(R.id.search_list_date);
			viewHolder.searchMore = (RelativeLayout) convertView.findViewById(R.id.search_more_ll);
			convertView.setTag(viewHolder);
		}else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		final DSearchResult data = getItem(position);
		// Header rows are the first row and the first discover row, and each label follows that
		// row's resultType. With no users, both conditions hold at position 0, so a single header
		// is shown there.
		if(position == 0 || position == resultListUser.size()) {
			viewHolder.userTitle.setVisibility(View.VISIBLE);
			if(data.resultType == 0) {
				viewHolder.userTitle.setText("通讯录");
			}else if(data.resultType == 1) {
				viewHolder.userTitle.setText("发现");
			}
		}else {
			viewHolder.userTitle.setVisibility(View.GONE);
		}
		// The footer goes on the last user row when there are at least 5 users, or otherwise on
		// the very last row when there are at least 5 discover results. Example: 5 users and 2
		// items put it only at position 4. An empty user list makes size - 1 equal -1, which no
		// position matches.
		if(position == resultListUser.size() - 1 && resultListUser.size() >= 5) {
			viewHolder.searchMore.setVisibility(View.VISIBLE);
			viewHolder.searchMore.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mContext.showDetailUsers();
				}
			});
		}else if(position == resultListUser.size() + resultListDiscover.size() - 1 && resultListDiscover.size() >= 5) {
			viewHolder.searchMore.setVisibility(View.VISIBLE);
			viewHolder.searchMore.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mContext.showDetailDiscover();
				}
			});
		}else {
			viewHolder.searchMore.setVisibility(View.GONE);
			// Clearing the listener matters because this row may be reused from one that carried a
			// footer.
			viewHolder.searchMore.setOnClickListener(null);
		}
		// Only types 0 and 1 fill the title, description, date and images.
		if(data.resultType == 0) {
			final DUser user = (DUser)data.resultData ;
			
			viewHolder.searchImageRadius.setVisibility(View.INVISIBLE);
			viewHolder.searchImage.setVisibility(View.VISIBLE);
			// Genders 0 and 1 and any other value each pass a different third argument to
			// loadAvatar.
			if(user.gender == 0){
				ImageFetcher.loadAvatar(user.avatarUrl, viewHolder.searchImage, 411);
			}else if(user.gender == 1){
				ImageFetcher.loadAvatar(user.avatarUrl, viewHolder.searchImage, 412);
			}else{
				//性别未知
				ImageFetcher.loadAvatar(user.avatarUrl, viewHolder.searchImage, 413);
			}
			viewHolder.searchTitle.setText(user.userName);
			// INVISIBLE rather than GONE keeps the date's space in the row.
			viewHolder.searchDate.setVisibility(View.INVISIBLE);
			viewHolder.searchDes.setVisibility(View.VISIBLE);
			viewHolder.searchDes.setText(user.orgDes);
		}else if(data.resultType == 1) {
			final DItem item = (DItem)data.resultData ;
			viewHolder.searchImage.setVisibility(View.INVISIBLE);
			viewHolder.searchImageRadius.setVisibility(View.VISIBLE);
			viewHolder.searchTitle.setText(item.itemName);
			viewHolder.searchDes.setVisibility(View.INVISIBLE);
			viewHolder.searchDate.setVisibility(View.VISIBLE);
			viewHolder.searchDate.setText(UtilsTime.getChatTimeDesc(item.createTime, true));
			String iconUrl = item.iconUrl;
			// The icon loads through loadWithThumb, passing wz_default_pic along with the URL.
			ImageFetcher.loadWithThumb(iconUrl, viewHolder.searchImageRadius, R.drawable.wz_default_pic);
		} 
		return convertView ;
	}
	
	class ViewHolder {
		TextView userTitle;
		RelativeLayout contentRL;
		ImageView searchImage ;
		ImageView searchImageRadius ;
		TextView  searchTitle;
		TextView searchDes;
		TextView searchDate;
		RelativeLayout searchMore;
	}
	
}
