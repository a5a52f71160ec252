/*
 * A frameless confirmation dialog for logging out of an account. It uses a general two-button
 * layout whose message is filled from a string resource, and forwards Cancel and OK to a
 * BtnClickListener.
 */
package com.dordania.views.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dordania.R;

public class DialogLogoutAccount extends DialogFragment implements View.OnClickListener {

	private TextView mBtnOK;
	private TextView mContent;
	private TextView mBtnCancel;
	
	private BtnClickListener listener;
	
	public interface BtnClickListener{
		void onCancel();
		void onOK();
	}
	
	public void setBtnClickListener(BtnClickListener listener){
		this.listener = listener;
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
		// The message is fixed here, unlike the other dialogs that share this layout and take
		// their text from setContent.
		mContent.setText(getActivity().getString(R.string.wz_logout_account));
		
		mBtnCancel = (TextView) rootView.findViewById(R.id.dialog_btn_cancel);
		mBtnCancel.setOnClickListener(this);

		mBtnOK = (TextView) rootView.findViewById(R.id.dialog_btn_ok);
		mBtnOK.setOnClickListener(this);

		return rootView;
	}

	/**
	 * Neither button dismisses the dialog, so the listener must close it; with no listener set,
	 * clicks do nothing.
	 */
	@Override
	public void onClick(View v) {
		if(listener != null){
			if(v == mBtnCancel){
				listener.onCancel();
			}else if(v == mBtnOK){
				listener.onOK();
			}
		}
	}
}
