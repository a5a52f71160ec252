/*
 * Cuts an editable text back to a length limit and shows a toast each time it cuts. StringUtil
 * measures the length and returns the index where the allowed text ends, optionally weighting
 * Chinese and English characters alike. afterTextChanged then deletes from that index to the end.
 * changeParameters can later swap the limit, the message and the weighting without creating a new
 * watcher.
 */
package com.dordania.views.components;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Toast;

import com.dordania.utils.StringUtil;

public class MyMaxLengthTextWatcher implements TextWatcher{
	private int mMaxLength = 0;
	private String mToastText = "";
	private Context mContext;
	private Toast mToast;
	private boolean mNoDiff = false; // 计算长度时是否不区分中英文字符
	
	public MyMaxLengthTextWatcher(Context context, int maxLength, String toastText)
	{
		mContext = context;
		mMaxLength = maxLength;
		mToastText = toastText;
		// The toast is built once so that changeParameters can retarget its text and every
		// overflow shows the same instance.
		mToast = Toast.makeText(mContext, mToastText, Toast.LENGTH_SHORT);
	}
	
	public MyMaxLengthTextWatcher(Context context, int maxLength, String toastText, boolean noDiffBetweenEngAndChinese)
	{
		mContext = context;
		mMaxLength = maxLength;
		mToastText = toastText;
		mNoDiff = noDiffBetweenEngAndChinese;
		mToast = Toast.makeText(mContext, mToastText, Toast.LENGTH_SHORT);
	}
	
	public void changeParameters(int maxLength, String toastText, boolean noDiffBetweenEngAndChinese)
	{
		mMaxLength = maxLength;
		// Only the toast text changes here; mToastText keeps the constructor's value.
		mToast.setText(toastText);
		mNoDiff = noDiffBetweenEngAndChinese;
	}
	
	@Override
	public void afterTextChanged(Editable content) 
	{
		int redundantIndex = StringUtil.isEditableTextExceedsMax(content, mMaxLength, mNoDiff);
		// Only a positive index trims. Deleting inside afterTextChanged fires this watcher again
		// for the shortened text.
		if( redundantIndex > 0)
		{
			mToast.show();
			content.delete(redundantIndex, content.length());
		}
	}
	

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,	int after) 
	{
		
	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) 
	{
		
	}
}
