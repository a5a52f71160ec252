package com.dordania.views.components;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.TextView;

import com.dordania.models.DUserAbilityTag;

/**
 * One ability tag: its name and count. Endorsed by the current user it shows blue; selected for
 * deletion it shows red.
 */
public class AbilityTagView extends TextView {

	private DUserAbilityTag mTagData;
	private boolean mModeSelected;

	public AbilityTagView(Context context) {
		super(context);
		initLook(this);
	}

	public DUserAbilityTag getTagData() {
		return mTagData;
	}

	public void setTagData(DUserAbilityTag tag) {
		mTagData = tag;
		setText(tag.tagCount > 0 ? tag.tagName + " " + tag.tagCount : tag.tagName);
		updateLook();
	}

	public void setModeSelected(boolean selected) {
		mModeSelected = selected;
		updateLook();
	}

	private void updateLook() {
		if (mModeSelected) {
			setColors(this, 0xFFE53935, Color.WHITE, 0);
		} else if (mTagData != null && mTagData.isTag) {
			setColors(this, 0xFFD6E9FA, 0xFF1E88E5, 0);
		} else {
			setColors(this, 0xFFEEEEEE, 0xFF333333, 0);
		}
	}

	/** Padding, size and gravity shared with AutoLastItemView. */
	static void initLook(TextView view) {
		float density = view.getResources().getDisplayMetrics().density;
		int h = Math.round(10 * density);
		int v = Math.round(4 * density);
		view.setPadding(h, v, h, v);
		view.setGravity(Gravity.CENTER);
		view.setTextSize(14);
		view.setSingleLine(true);
		setColors(view, 0xFFEEEEEE, 0xFF333333, 0);
	}

	/** A rounded background; a non-zero stroke colour draws a dashed border. */
	static void setColors(TextView view, int background, int text, int stroke) {
		float density = view.getResources().getDisplayMetrics().density;
		GradientDrawable bg = new GradientDrawable();
		bg.setCornerRadius(12 * density);
		bg.setColor(background);
		if (stroke != 0) {
			bg.setStroke(Math.round(density), stroke, 4 * density, 2 * density);
		}
		view.setBackgroundDrawable(bg);
		view.setTextColor(text);
	}
}
