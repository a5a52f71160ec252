/*
 * Shows a reminder dialog with a free-text message and buttons that report cancel or a request to
 * go score. It extends the framework android.app.DialogFragment rather than the support one used
 * by the sibling dialogs, so it must be shown through a framework FragmentManager. Text passed to
 * setContent is stored and written into the layout in onCreateView, or straight into the view if
 * it already exists. Taps are forwarded to a BtnClickListener and the dialog does not dismiss
 * itself.
 */
package com.dordania.views.dialogs;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dordania.R;

public class DialogShowReminder extends DialogFragment implements
		View.OnClickListener {

	private BtnClickListener listener;
	private TextView mContent;
	private TextView mBtnCancel;
	private TextView mBtnScore;
	private TextView mBtnComment;
	/**
	 * Stays null until setContent is called; onCreateView only overwrites the layout's own text
	 * when this is non-null.
	 */
	private String mContentText;
	public void setBtnClickListener(BtnClickListener listener) {
		this.listener = listener;
	}

	public void setContent(String userName) {
		mContentText = userName;
		if (mContent != null)
			mContent.setText(userName);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.wz_dialog_discovery_show_reminder, null);
		mContent = (TextView) rootView.findViewById(R.id.dialog_content_txt);
		// Keeps whatever text the layout defines when no content was supplied beforehand.
		if (mContentText != null)
			mContent.setText(mContentText);
		mBtnScore = (TextView) rootView.findViewById(R.id.dialog_discovery_btn_score);
		mBtnScore.setOnClickListener(this);
		mBtnCancel = (TextView) rootView.findViewById(R.id.dialog_discovery_btn_cancel);
		mBtnCancel.setOnClickListener(this);
		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Dialog);
	}

	@Override
	public void onClick(View v) {
		// Only the score and cancel views get this click listener, so these two branches cover
		// every tap that reaches here.
		if (listener != null) {
			if (v == mBtnCancel) {
				listener.onCancel();
			} else if (v == mBtnScore) {
				listener.onGoScore();
			} 
		}

	}

	public interface BtnClickListener {
		public void onCancel();

		public void onGoScore();
	}
}
