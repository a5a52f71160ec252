/*
 * Builds a cancelable or non-cancelable loading dialog whose layout, style and child views are
 * resolved by name at runtime through Resources.getIdentifier. createDialog is the expected entry
 * point: it inflates the content, centers the window and caches the message TextView and
 * ProgressBar. Later, gaining window focus starts the progress bar's background animation, and
 * setMessage updates the text. A dialog made with a plain constructor has none of these fields
 * set, so both methods do nothing for it.
 */
package com.dordania.views.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ProgressLoading extends Dialog  {

	/**
	 * Self-reference set only by createDialog; instance methods treat null here as a dialog that
	 * was not built by the factory and return early.
	 */
	private ProgressLoading customProgressDialog = null;
	private TextView tvMsg;
	private ProgressBar loading;

	public ProgressLoading(Context context) {
		super(context);
	}

	public ProgressLoading(Context context, int theme) {
		super(context, theme);
	}

	
	public static ProgressLoading createDialog(Context context,boolean isCancelable) {
		Resources resource = context.getResources();
		String pkgName = context.getPackageName();
		int viewId = resource.getIdentifier("wz_progress_loading", "layout",
				pkgName);
		int styleId = resource.getIdentifier("CustomProgressDialog", "style",
				pkgName);
		ProgressLoading customProgressDialog = new ProgressLoading(context, styleId);
		customProgressDialog.customProgressDialog = customProgressDialog;
		customProgressDialog.setContentView(viewId);
		// Changing the window attributes object directly centers the dialog on screen.
		customProgressDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		customProgressDialog
				.setCancelable(isCancelable);
		int loadingMsgId = resource.getIdentifier("id_tv_loadingmsg", "id",
				pkgName);
		// findViewById works at this point because setContentView was called just above.
		customProgressDialog.tvMsg = (TextView) customProgressDialog.findViewById(loadingMsgId);
		int loadingId = resource.getIdentifier("loading", "id", pkgName);
		customProgressDialog.loading = (ProgressBar) customProgressDialog.findViewById(loadingId);
		return customProgressDialog;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {

		// The animation is started on focus rather than at creation, since the loading view's
		// background animation is started once the window is focused.
		if (customProgressDialog == null || loading == null) {
			return;
		}
		// The cast requires the ProgressBar background in the layout to be an AnimationDrawable.
		AnimationDrawable animationDrawable = (AnimationDrawable) loading
				.getBackground();
		if (animationDrawable != null) {
			animationDrawable.start();
		}
	}

	/**
	 * [Summary] setTitile 标题
	 */
	public void setTitile(String strTitle) {

	}

	/**
	 * [Summary] setMessage 提示内容
	 */
	public void setMessage(String strMessage) {
		// Message updates are skipped for dialogs that did not come from createDialog or whose
		// layout has no message view.
		if (customProgressDialog == null || tvMsg == null) {
			return;
		}
		tvMsg.setText(strMessage);
	}

}
