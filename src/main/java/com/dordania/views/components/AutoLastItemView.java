package com.dordania.views.components;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

/**
 * The "add" item at the end of an AutoItemsLayoutView.
 */
public class AutoLastItemView extends TextView {

	public AutoLastItemView(Context context) {
		super(context);
		AbilityTagView.initLook(this);
		AbilityTagView.setColors(this, Color.WHITE, 0xFF888888, 0xFF888888);
		setText("+");
	}
}
