/*
 * Builds one tab indicator in code and shows its state: a vertical icon and name centred in the
 * frame, a small red dot, and a red pill with the unread count. The dot and the pill start hidden;
 * showNewTip and setTxtNewMsgCount show or hide each one alone. The name's colour and the icon's
 * state list follow the selected state that the tab strip sets on this view.
 */
package com.dordania.views.components;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dordania.utils.UtilsString;

/**
 * Indicator of one main tab, built in code: an icon over a name, a red dot for news and a red
 * unread counter at the top right. The tab strip marks the current tab selected; the icon's
 * selector and the name's colour follow it.
 */
public class MainTabView extends FrameLayout {

	private ImageView mIcon;
	private TextView mName;
	private View mNewTip;
	private TextView mCounter;

	public MainTabView(Context context) {
		super(context);
		float density = getResources().getDisplayMetrics().density;

		LinearLayout content = new LinearLayout(context);
		content.setOrientation(LinearLayout.VERTICAL);
		content.setGravity(Gravity.CENTER);
		// Sizes are dp times density, cut to whole pixels.
		content.setPadding(0, (int) (4 * density), 0, (int) (4 * density));
		mIcon = new ImageView(context);
		content.addView(mIcon, new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		mName = new TextView(context);
		mName.setTextSize(12);
		// Blue while selected; grey in every other state.
		mName.setTextColor(new ColorStateList(
				new int[][] { { android.R.attr.state_selected }, {} },
				new int[] { 0xFF2E8AE6, 0xFF999999 }));
		content.addView(mName, new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		// The content fills the width so that the badges placed after it, centred horizontally,
		// sit over it.
		addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

		mNewTip = new View(context);
		GradientDrawable dot = new GradientDrawable();
		dot.setShape(GradientDrawable.OVAL);
		dot.setColor(0xFFE53935);
		mNewTip.setBackgroundDrawable(dot);
		mNewTip.setVisibility(GONE);
		// The dot is 8 dp square and starts at the top centre; the 16 dp left margin moves it
		// right of the centre toward the icon's corner.
		LayoutParams dotParams = new LayoutParams((int) (8 * density), (int) (8 * density),
				Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		dotParams.leftMargin = (int) (16 * density);
		dotParams.topMargin = (int) (4 * density);
		addView(mNewTip, dotParams);

		mCounter = new TextView(context);
		GradientDrawable badge = new GradientDrawable();
		badge.setColor(0xFFE53935);
		badge.setCornerRadius(9 * density);
		mCounter.setBackgroundDrawable(badge);
		mCounter.setTextColor(0xFFFFFFFF);
		mCounter.setTextSize(10);
		mCounter.setGravity(Gravity.CENTER);
		mCounter.setMinWidth((int) (18 * density));
		mCounter.setPadding((int) (4 * density), 0, (int) (4 * density), 0);
		mCounter.setVisibility(GONE);
		// The pill is 18 dp high with an 18 dp minimum width and 9 dp corners, so a one-digit
		// count shows as a circle and longer counts stretch it.
		LayoutParams counterParams = new LayoutParams(LayoutParams.WRAP_CONTENT, (int) (18 * density),
				Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		// Shifted 24 dp right of centre, further than the dot, because the pill can grow wider.
		counterParams.leftMargin = (int) (24 * density);
		addView(mCounter, counterParams);
	}

	public void setTabName(String name) {
		mName.setText(name);
	}

	/**
	 * A state-list drawable on state_selected shows which tab is current.
	 */
	public void setIcon(int drawableRes) {
		mIcon.setImageResource(drawableRes);
	}

	public void showNewTip(boolean show) {
		mNewTip.setVisibility(show ? VISIBLE : GONE);
	}

	/**
	 * Total unread messages; hidden at 0 or less, "99+" above 99.
	 */
	public void setTxtNewMsgCount(int count) {
		// The text comes from UtilsString.newMsgCount; the view only decides whether to show it.
		if (count > 0) {
			mCounter.setText(UtilsString.newMsgCount(count));
			mCounter.setVisibility(VISIBLE);
		} else {
			mCounter.setVisibility(GONE);
		}
	}
}
