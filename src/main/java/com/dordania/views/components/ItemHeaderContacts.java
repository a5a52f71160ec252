/*
 * Header row for a contact list whose name, time and type come from XML attributes and can be
 * changed later through setters. The constructor reads the styled attributes, inflates the layout
 * and then applies the values. The item type picks the icon, and only the group type shows the
 * counter.
 */
package com.dordania.views.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordania.R;

public class ItemHeaderContacts extends RelativeLayout{
	
	private ImageView mImgItemIcon;
	private TextView mTxtItemName;
	private TextView mTxtItemTime;
	private TextView mTxtItemCounter;
	
	private String mContent = "";
	private String mTime = "";
	
	/**
	 * Values for the type attribute read at index 2; any other value keeps the layout's own icon.
	 */
	public static final int ITEM_CUSTOMER 		= 0x00;
	public static final int ITEM_GROUP 			= 0x01;
	public static final int ITEM_RSS    		= 0x02;
	private int mItemType = 0;

	
	public ItemHeaderContacts(Context context) {
		super(context);
	}
	
	public ItemHeaderContacts(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public ItemHeaderContacts(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray ta = context.obtainStyledAttributes(attrs,R.styleable.ItemHeaderContacts, defStyle, 0);
		mContent = ta.getString(0);
		mTime = ta.getString(1);
		mItemType = ta.getInt(2, 0);
		// Recycled right away, since only the copied strings and int are needed afterwards.
		ta.recycle();
		
		// Inflation must follow the attribute reads and come before init, which writes those
		// values into the child views.
		initView(context);
		init();
	}
	
	private void initView(Context context){
		LayoutInflater.from(context).inflate(R.layout.wz_item_header_contacts, this);
		mImgItemIcon = (ImageView)findViewById(R.id.header_contacts_list_icon);
		mTxtItemName = (TextView)findViewById(R.id.header_contacts_list_name);
		mTxtItemCounter = (TextView)findViewById(R.id.header_contacts_counter);
		mTxtItemTime = (TextView)findViewById(R.id.header_contacts_list_time);
	}
	
	private void init(){
		// An empty or missing name attribute leaves the layout's own text.
		if (!TextUtils.isEmpty(mContent)) {
			mTxtItemName.setText(mContent);
		}
		if (!TextUtils.isEmpty(mTime)) {
			mTxtItemTime.setText(mTime);
			mTxtItemTime.setVisibility(View.VISIBLE);
		}else {
			mTxtItemTime.setVisibility(View.GONE);
		}
		// Hidden for every type first, then shown again only for ITEM_GROUP.
		mTxtItemCounter.setVisibility(View.GONE);
		if (ITEM_CUSTOMER == mItemType) {
			mImgItemIcon.setImageResource(R.drawable.wz_icon_customer);
		}else if (ITEM_GROUP == mItemType) {
			mImgItemIcon.setImageResource(R.drawable.wz_icon_group);
			mTxtItemCounter.setVisibility(View.VISIBLE);
		}else if (ITEM_RSS == mItemType) {
			mImgItemIcon.setImageResource(R.drawable.wz_icon_rss);
		}
		
		
		// The counter starts formatted with 0 even when hidden, so a group header reads zero until
		// setCounter is called.
		mTxtItemCounter.setText(getContext().getString(R.string.wz_counter,0));
	}
	
	public void setContent(String content){
		mTxtItemName.setText(content);
	}
	
	public void setCounter(int counter){
		mTxtItemCounter.setText(getContext().getString(R.string.wz_counter,counter));
	}
	
	public void setTime(String time){
		// An empty or null time hides the time view instead of showing blank text.
		if (TextUtils.isEmpty(time)) {
			mTxtItemTime.setVisibility(View.GONE);
		}else {
			mTxtItemTime.setVisibility(View.VISIBLE);
			mTxtItemTime.setText(time);
		}
	}
	
}
