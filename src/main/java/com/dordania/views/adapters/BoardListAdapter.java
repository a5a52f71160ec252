/*
 * Shows forum boards in a ListView. Each row or header gets an icon, a name, a description, a
 * total post count written in units of 万 above 9999, a new-post badge whose background level
 * depends on the count, and a hot marker. Rows and headers share one ViewHolder type and one fill
 * routine. addHotTop adds a header view to the ListView and also records its board in a separate
 * list, so getHeaderData can return boards in the order headers were added. The adapter keeps the
 * list passed to the constructor rather than copying it.
 */
package com.dordania.views.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dordania.R;
import com.dordania.models.DBoard;
import com.dordania.utils.ImageFetcher;

import java.util.ArrayList;
import java.util.List;

public class BoardListAdapter extends BaseAdapter {
	
	private LayoutInflater mInflater = null;
	private List<DBoard> datas = null;
	private int itemLayoutId = 0; 

	public BoardListAdapter(LayoutInflater mInflater, List<DBoard> datas,int itemId) {
		super();
		this.mInflater = mInflater;
		this.datas = datas;
		this.itemLayoutId = itemId;
	}

	@Override
	public int getCount() {
		// A null list yields zero rows.
		return datas != null ? datas.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder mHolder = null;
		if(convertView == null){
			// Inflates against the parent without attaching, so the item gets layout params from
			// the parent.
			convertView = mInflater.inflate(itemLayoutId, parent,false);
			mHolder = new ViewHolder();
			initContentView(mHolder, convertView);
		}else{
			mHolder = (ViewHolder) convertView.getTag();
		}
		
		// This runs for new and recycled views alike, so every view state must be set on each path
		// below.
		setViewContent(mHolder,position);
		
		return convertView;
	}
	
	private void setViewContent(ViewHolder mHolder,int position){
		if(datas != null){
            DBoard db = datas.get(position);
            setViewContent(mHolder, db);
        }
	}

    /**
     * Fills one holder from one board and serves both list rows and header views.
     */
    private void setViewContent(ViewHolder mHolder,DBoard db){
        mHolder.newArticleNums.setText(""+db.postNewCount);
        mHolder.categoryTitle.setText(db.boardName);
        mHolder.categorySummary.setText(db.boardDesc);
        ImageFetcher.loadImageCommunityImage(db.boardIcon, mHolder.itemIcon);
        if(db.postTotalCount <= 9999){
            mHolder.totalNums.setText(db.postTotalCount+"帖");
        }else{
            // Above 9999 the count is shown in 万, rounded half up to two decimals: 12345 gives
            // 1.2345, then (int)(1234.5 + 5) = 1239, integer division by 10 gives 123, and
            // dividing by 100 gives 1.23, shown as 1.23万帖.
            float tmp = db.postTotalCount / 10000.0f;

            tmp = (int)(tmp * 1000 + 5) / 10;  //四舍五入
            tmp = tmp / 100f;
			mHolder.totalNums.setText(tmp+"万帖");
        }

        // Visibility and background level are reset first because a recycled view may still carry
        // the hidden state or higher level of an earlier board.
        mHolder.newArticleNums.setVisibility(View.VISIBLE);
        mHolder.newArticleNums.getBackground().setLevel(0);
        // Badge levels: 0 for 1 to 9 new posts, 1 for 10 to 99, and 2 with the text 99+ above 99;
        // zero makes the badge invisible but keeps its space.
        if(db.postNewCount > 99){
            mHolder.newArticleNums.setText("99+");
            mHolder.newArticleNums.getBackground().setLevel(2);
        }else if(db.postNewCount >= 10){
            mHolder.newArticleNums.getBackground().setLevel(1);
        } else if(db.postNewCount == 0){
            mHolder.newArticleNums.setVisibility(View.INVISIBLE);
        }

        if(db.isHot){
            mHolder.hotIndicate.setVisibility(View.VISIBLE);
        }else {
            mHolder.hotIndicate.setVisibility(View.INVISIBLE);
        }
    }
	
	/**
	 * 设置顶部的最热版块信息
	 */
	public void addHotTop(int topViewId,ListView parent,DBoard db){	
		
		View topView = mInflater.inflate(topViewId, parent,false);
		ViewHolder holder = new ViewHolder();
		
		initContentView(holder, topView);
		setViewContent(holder, db);
		// The header is always marked hot, whatever db.isHot says.
		holder.hotIndicate.setVisibility(View.VISIBLE);
		parent.addHeaderView(topView);
		// Header boards are indexed in the order addHotTop is called; removeHeaderData and
		// clearHeaderData change only this list, not the header views already in the ListView.
		headers.add(db);
	}
	
	//保存头部的对象
	private List<DBoard> headers = new ArrayList<DBoard>();
	
	
	private void initContentView(ViewHolder mHolder,View convertView){
		
		mHolder.categoryTitle = (TextView) convertView.findViewById(R.id.wz_community_item_title);
		mHolder.categorySummary = (TextView) convertView.findViewById(R.id.wz_community_item_categroy_summary);
		mHolder.itemIcon = (ImageView) convertView.findViewById(R.id.wz_community_item_icon);
		mHolder.totalNums = (TextView) convertView.findViewById(R.id.wz_community_item_article_nums);
		mHolder.newArticleNums = (TextView) convertView.findViewById(R.id.wz_community_item_new_nums);
		mHolder.hotIndicate = (ImageView) convertView.findViewById(R.id.wz_community_item_hot_indicate);
		// The holder is stored as the tag so getView can reuse it for a recycled view.
		convertView.setTag(mHolder);
	}
	
	public DBoard getHeaderData(int index){
		return headers.get(index);
	}
	
	public void removeHeaderData(int index){
		headers.remove(index);
	}
	
	public void clearHeaderData(){
		headers.clear();
	}
	
	public static class ViewHolder {
		public ImageView itemIcon = null; //社区图标
		public TextView categoryTitle = null;  //社区标题
		public TextView categorySummary = null; //社区简介
		public TextView newArticleNums = null; //新增加帖子数量
		public TextView totalNums = null ; //社区总帖子数量
		public ImageView hotIndicate = null; // 最热标识 
	}

}
