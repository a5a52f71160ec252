package com.dordania.views.roundedimageview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's avatar view: makeramen's RoundedImageView (its riv_* attributes set corners, oval and
 * border in layouts).
 */
public class RoundedImageView extends com.makeramen.roundedimageview.RoundedImageView {

	public RoundedImageView(Context context) {
		super(context);
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
