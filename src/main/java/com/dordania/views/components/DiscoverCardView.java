/*
 * Card that shows an item's icon, name and description from a DItem.
 */
package com.dordania.views.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordania.R;
import com.dordania.models.DItem;
import com.dordania.utils.ImageFetcher;

public class DiscoverCardView extends RelativeLayout {
	private ImageView mIcon ;
	private TextView  mName ;
	private TextView  mDes;
	/**
	 * This constructor inflates the layout and binds the child views.
	 */
	public DiscoverCardView(Context context) {
		super(context);
		initView(context);
	}
	public DiscoverCardView(Context context, AttributeSet attrs) {
		// Delegates, so both layout-based constructors inflate once through the three-argument
		// one.
		this(context, attrs, 0);
	}
	public DiscoverCardView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}
	private void initView(Context context){
		LayoutInflater.from(context).inflate(R.layout.wz_item_discover_card, this);
		mIcon = (ImageView)findViewById(R.id.item_discover_card_avatar);
		mName = (TextView)findViewById(R.id.item_discover_card_name);
		mDes = (TextView)findViewById(R.id.item_discover_card_des);
	}
	
	public void setData(DItem item){
		// A null item leaves the card's current content in place.
		if (item != null) {
			// wz_default_pic is passed to the image loader together with the icon URL.
			ImageFetcher.loadAvatarImage(item.iconUrl, mIcon, R.drawable.wz_default_pic);
			mName.setText(item.itemName);
			mDes.setText(item.itemDesc);
		}
	}

	
}
