/*
 * Title bar view that inflates a fixed layout holding a title, a back side and a "more" side. Each
 * side can show either an icon or a text. The title comes from the first PageTitleView styled
 * attribute or from setTitleName. The setters choose each side's icon or text by toggling
 * visibility. Clicks on either variant of a side go to one IClick per side, which is read at click
 * time and skipped while null.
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

public class PageTitleView extends RelativeLayout {
	private TextView mTitle;
	private ImageView mBackBtn;
	private TextView mBackTxt;
	private ImageView mMoreBtn;
	private TextView mMoreTxt;
	
	private String mTitleName;
	
	private IClick mBackListener;
	private IClick mMoreListener;
	
	public void setTitleName(String name)
	{
		mTitleName = name;
		mTitle.setText(mTitleName);
	}
	
	/**
	 * Hides both variants, so the more side shows nothing until a later setter makes one visible
	 * again.
	 */
	public void hideMoreBtn()
	{
		mMoreBtn.setVisibility(View.GONE);
		mMoreTxt.setVisibility(View.GONE);
	}
	
	/**
	 * Showing the text hides the icon, so after this or setMoreItem only one variant of the more
	 * side is visible.
	 */
	public void setMoreText(String text)
	{
		mMoreBtn.setVisibility(View.GONE);
		mMoreTxt.setVisibility(View.VISIBLE);
		mMoreTxt.setText(text);
	}
	
	/**
	 * This also forces the text variant visible, so calling it after setMoreItem replaces the icon
	 * with the text.
	 */
	public void setMoreTextColor(int color)
	{
		mMoreBtn.setVisibility(View.GONE);
		mMoreTxt.setVisibility(View.VISIBLE);
		mMoreTxt.setTextColor(color);
	}
	
	public void setMoreItem(int resId)
	{
		mMoreBtn.setVisibility(View.VISIBLE);
		mMoreTxt.setVisibility(View.GONE);
		mMoreBtn.setImageResource(resId);
	}
	
	
	/**
	 * A null or empty text changes nothing, so the back icon stays as it was.
	 */
	public void setBackText(String text)
	{
		if(!TextUtils.isEmpty(text))
		{
			mBackBtn.setVisibility(View.GONE);
			mBackTxt.setVisibility(View.VISIBLE);
			mBackTxt.setText(text);
		}
	}
	
	/**
	 * Unlike setMoreTextColor, this leaves visibility alone, so it can be called before or after
	 * setBackText.
	 */
	public void setBackTextColor(int color)
	{
		mBackTxt.setTextColor(color);
	}
	
	public void setBackListener(IClick listener)
	{
		mBackListener = listener;
	}
	
	public void setMoreListener(IClick listener)
	{
		mMoreListener = listener;
	}

	public PageTitleView(Context context) {
		super(context);
	}
	
	public PageTitleView(Context context, AttributeSet attrs) {
		// Delegates with defStyle 0, so only the XML attributes and the theme supply values.
		this(context, attrs, 0);
		
	}
	
	public PageTitleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// Index 0 is the first attribute of the PageTitleView styleable, read as the title. The
		// array is recycled right after being read.
		TypedArray mTypedArray = context.obtainStyledAttributes(attrs, R.styleable.PageTitleView, defStyle, 0);
		mTitleName = mTypedArray.getString(0);
		mTypedArray.recycle();
		
		// Inflation must come first because init sets the title and attaches listeners to the
		// child views found there.
		initView(context);
		init();
	}
	
	private void initView(Context context)
	{
		// Inflating with this as the attached parent makes the layout's views children of this
		// RelativeLayout.
		LayoutInflater.from(context).inflate(R.layout.wz_item_page_title, this);
		mTitle = (TextView) findViewById(R.id.page_title_content_txt);
		mBackBtn = (ImageView) findViewById(R.id.page_title_back_btn);
		mBackTxt = (TextView) findViewById(R.id.page_title_back_txt);
		mMoreBtn = (ImageView) findViewById(R.id.page_title_more_btn);
		mMoreTxt = (TextView) findViewById(R.id.page_title_more_txt);
	}
	
	private void init()
	{
		 // An absent or empty attribute keeps whatever text the inflated layout gives the title.
		 if(!TextUtils.isEmpty(mTitleName))
		 {
			 mTitle.setText(mTitleName);
		 }
		
		 // The listener field is read when the click happens, so setBackListener works whether it
		 // is called before or after construction.
		 mBackBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 if(mBackListener != null)
				 {
					 mBackListener.onClick();
				 }
			}
		});
		 
		 mBackTxt.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					 if(mBackListener != null)
					 {
						 mBackListener.onClick();
					 }
				}
			});
		 
		 mMoreBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					 if(mMoreListener != null)
					 {
						 mMoreListener.onClick();
					 }
				}
			});
		 
		 mMoreTxt.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					 if(mMoreListener != null)
					 {
						 mMoreListener.onClick();
					 }
				}
			});
	}
	
	
	/**
	 * Callback with no view argument; the icon and the text of the same side fire the same
	 * instance.
	 */
	public interface IClick
	{
		void onClick();
	}

}
