/*
 * Shows toasts: two one-liners over Toast.makeText, and showToastIcon, which builds a rounded dark
 * panel in code with an icon above the text and shows it centred.
 */
package com.dordania.utils;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Toasts: plain (long or short) and one with an icon above the text, built in code.
 */
public class ToastUtils {

	public static void show(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}

	public static void showToastShort(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static void showToastIcon(Context context, String text, int drawableRes) {
		float density = context.getResources().getDisplayMetrics().density;
		// Padding is 16 dp in pixels: at density 2.0 it is 32 px, cast down from the float.
		int pad = (int) (16 * density);

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		layout.setPadding(pad, pad, pad, pad);
		GradientDrawable bg = new GradientDrawable();
		// Black with alpha 0xCC, so about 80 percent opaque, behind white text.
		bg.setColor(0xCC000000);
		bg.setCornerRadius(8 * density);
		layout.setBackgroundDrawable(bg);

		ImageView icon = new ImageView(context);
		icon.setImageResource(drawableRes);
		layout.addView(icon);

		TextView label = new TextView(context);
		label.setText(text);
		label.setTextColor(0xFFFFFFFF);
		// Half the padding separates the text from the icon, 16 px at density 2.0.
		label.setPadding(0, pad / 2, 0, 0);
		layout.addView(label);

		Toast toast = new Toast(context);
		toast.setView(layout);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.show();
	}
}
