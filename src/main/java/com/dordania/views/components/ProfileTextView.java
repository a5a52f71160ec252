/*
 * Two-part row that inflates a layout with a title text and a content text. It styles both from
 * four ProfileTextView attributes: title, a shared pixel size, the title colours and the content
 * colours. Content comes from a single string or from a list joined by line breaks. Null or empty
 * content is replaced by a fixed placeholder string instead of being left blank.
 */
package com.dordania.views.components;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dordania.R;

import java.util.List;

public class ProfileTextView extends RelativeLayout {

	private TextView mTitle;
	private TextView mContent;
	
	private String mTitleName;
	private float mTextSize;
	private ColorStateList mTitleColor;
	private ColorStateList mContentColor;
	
	public void setTitle(String title)
	{
		// A null or empty title is ignored, and the previous title stays.
		if(!TextUtils.isEmpty(title))
		{
			mTitle.setText(title);	
		}
	}
	
	public void setContent(String content)
	{
		if(TextUtils.isEmpty(content))
		{
			mContent.setText("暂无");
		}
		else
		{
			mContent.setText(content);
		}
	}
	
	/**
	 * Items are joined with newlines and nothing follows the last one, so ["a","b"] shows "a\nb".
	 * [""] joins to "" and gets the placeholder, but ["",""] joins to "\n", which is not empty and
	 * is shown as is. A null item is appended as the text "null".
	 */
	public void setContentList(List<String> contentList)
	{
		if(contentList != null)
		{
			
			StringBuilder contentBuilder = new StringBuilder();
			int count = contentList.size();
			// Counting from 1 means the separator is skipped exactly on the last item, when index
			// equals count.
			int index = 1;
			for(String content : contentList)
			{
				contentBuilder.append(content);
				if(index < count)
				{
					contentBuilder.append("\n");
				}
				index++;
			}
			
			String content = contentBuilder.toString();
			if(TextUtils.isEmpty(content))
			{
				mContent.setText("暂无");
			}
			else
			{
				mContent.setText(content);
			}
		}
		else
		{
			mContent.setText("暂无");
		}
	}
	
	public ProfileTextView(Context context) {
		super(context);
		
	}

	public ProfileTextView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
		
	}
	
	public ProfileTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray mTypedArray = context.obtainStyledAttributes(attrs, R.styleable.ProfileTextView, defStyle, 0);
		mTitleName = mTypedArray.getString(0);
		// -1 marks that no size was given, and init checks for it before applying one. The pixel
		// int is stored in a float, and -1 still compares equal.
		mTextSize = mTypedArray.getDimensionPixelSize(1, -1);
		// getColorStateList returns null for an unset attribute, which is why init checks both
		// colours for null.
		mTitleColor = mTypedArray.getColorStateList(2);
		mContentColor = mTypedArray.getColorStateList(3);
		mTypedArray.recycle();
		
		initView(context);
		init();
	}
	
	private void initView(Context context)
	{
		LayoutInflater.from(context).inflate(R.layout.wz_item_profile_textview, this);
		
		mTitle = (TextView) findViewById(R.id.profile_textview_title);
		mContent = (TextView) findViewById(R.id.profile_textview_content);
	}
	
	private void init()
	{
		 if(!TextUtils.isEmpty(mTitleName))
		 {
			 mTitle.setText(mTitleName);
		 }
		 
		 if(mTextSize != -1)
		 {
			 // The size is already in pixels, so it is applied as COMPLEX_UNIT_PX to avoid scaling
			 // it a second time.
			 mTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
			 mContent.setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize);
		 }
		 
		 if(mTitleColor != null)
		 {
			 mTitle.setTextColor(mTitleColor);
		 }
		 
		 if(mContentColor != null)
		 {
			 mContent.setTextColor(mContentColor);
		 }
		 
	}

}
