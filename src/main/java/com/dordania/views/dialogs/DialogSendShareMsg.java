/*
 * Shows a frameless confirmation dialog whose message is the wz_send_share string formatted with a
 * user name, and reports which of its two buttons was tapped. The name can be given through
 * setContent before or after the view exists, because it is kept in mUserName and applied again
 * when onCreateView builds the layout. Taps go to the BtnClickListener set with
 * setBtnClickListener, and the dialog never dismisses itself, so closing it is left to that
 * listener.
 */
package com.dordania.views.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dordania.R;

public class DialogSendShareMsg extends DialogFragment   implements  View.OnClickListener{
	
	private BtnClickListener listener;
	private TextView mContent;
	private TextView mBtnCancel;
	private TextView mBtnOK;
	private String mUserName="";
	
	public void setBtnClickListener(BtnClickListener listener){
		this.listener = listener;
	}
	
	public void setContent(String userName) {
		mUserName=userName;
		// Before onCreateView runs mContent is still null, so only the stored name changes and the
		// text is filled in once the view is built.
		if(mContent!=null)
			mContent.setText(getActivity().getString(R.string.wz_send_share,mUserName));
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Dialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.wz_dialog_normal, null);
		mContent=(TextView)rootView.findViewById(R.id.dialog_content_txt);
		mContent.setText(getActivity().getString(R.string.wz_send_share,mUserName));
		mBtnCancel=(TextView)rootView.findViewById(R.id.dialog_btn_cancel);
		mBtnCancel.setOnClickListener(this);
		mBtnOK=(TextView)rootView.findViewById(R.id.dialog_btn_ok);
		mBtnOK.setOnClickListener(this);
		return rootView;
	}

	@Override
	public void onClick(View v) {
		// With no listener registered every tap is ignored; otherwise the tapped view is matched
		// by identity against the two stored buttons to pick the callback.
		if(listener!=null){
			if(v==mBtnCancel){
				listener.onCancel();
			}else if(v==mBtnOK){
				listener.onOK();
			}
		}
		
	}

	/**
	 * Callback contract for the two buttons; onCancel maps to dialog_btn_cancel and onOK to
	 * dialog_btn_ok.
	 */
	public interface BtnClickListener{
		public void onCancel();
		public void onOK();

	}
		
}
