package com.dordania.views.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One button of the chat operate panel: an icon over a label, taken from android:src and
 * android:text in the layout.
 */
public class ItemChatOperate extends LinearLayout {

	// Sorted by attribute id, as obtainStyledAttributes needs.
	private static final int[] ATTRS = { android.R.attr.src, android.R.attr.text };

	public ItemChatOperate(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		setClickable(true);

		TypedArray a = context.obtainStyledAttributes(attrs, ATTRS);
		Drawable icon = a.getDrawable(0);
		CharSequence label = a.getText(1);
		a.recycle();

		if (icon != null) {
			ImageView image = new ImageView(context);
			image.setImageDrawable(icon);
			addView(image);
		}
		if (label != null) {
			TextView text = new TextView(context);
			text.setText(label);
			text.setGravity(Gravity.CENTER);
			addView(text);
		}
	}
}
