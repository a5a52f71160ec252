package com.dordania.views.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Loading panel: a spinning indicator with "正在加载…" on a dimmed background that takes the
 * touches under it. Shown and hidden with setVisibility.
 */
public class LoadingPanelView extends LinearLayout {

	public LoadingPanelView(Context context) {
		this(context, null);
	}

	public LoadingPanelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		setBackgroundColor(0x66000000);
		setClickable(true);

		addView(new ProgressBar(context), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		TextView label = new TextView(context);
		label.setText("正在加载…");
		label.setTextColor(0xFFFFFFFF);
		label.setPadding(0, (int) (8 * getResources().getDisplayMetrics().density), 0, 0);
		addView(label, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}
}
