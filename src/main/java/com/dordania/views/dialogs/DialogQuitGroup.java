/*
 * A frameless confirmation dialog for leaving a group. The group name is formatted into a string
 * resource, both when the view is created and when setContent is called later. Cancel and OK go to
 * a BtnClickListener, and every click then closes the dialog.
 */
package com.dordania.views.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dordania.R;

public class DialogQuitGroup extends DialogFragment implements View.OnClickListener {
	private String mGroupName = "";

	private TextView mBtnOK;
	private TextView mContent;
	private TextView mBtnCancel;

	private BtnClickListener listener;

	public interface BtnClickListener {
		void onCancel();

		void onOK();
	}

	public void setBtnClickListener(BtnClickListener listener) {
		this.listener = listener;
	}

	/**
	 * Before onCreateView only the name is stored; once the view exists the message is reformatted
	 * immediately.
	 */
	public void setContent(String groupName) {
		mGroupName = groupName;
		if (mContent != null) {
			mContent.setText(getResources().getString(R.string.wz_quit_group, mGroupName));
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_FRAME, R.style.Dialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.wz_dialog_normal, null);

		mContent = (TextView) rootView.findViewById(R.id.dialog_content_txt);
		// Uses the name passed to any earlier setContent call, or the empty default if none was
		// made.
		mContent.setText(getActivity().getString(R.string.wz_quit_group, mGroupName));

		mBtnCancel = (TextView) rootView.findViewById(R.id.dialog_btn_cancel);
		mBtnCancel.setOnClickListener(this);

		mBtnOK = (TextView) rootView.findViewById(R.id.dialog_btn_ok);
		mBtnOK.setOnClickListener(this);

		return rootView;
	}

	/**
	 * The callback runs before dismiss, so the listener sees the dialog still attached; the dialog
	 * closes even when no listener is set.
	 */
	@Override
	public void onClick(View v) {
		if (listener != null) {
			if (v == mBtnCancel) {
				listener.onCancel();
			} else if (v == mBtnOK) {
				listener.onOK();
			}
		}
		dismiss();
	}
}
