/*
 * A frameless confirmation dialog for deleting an ability tag. Both buttons route through onClick:
 * OK notifies the listener's onOK, and any click closes the dialog. The content TextView is looked
 * up but never written, so the text comes from the layout.
 */
package com.dordania.views.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dordania.R;

public class DialogDeleteAbilityTag extends DialogFragment implements View.OnClickListener {

    private TextView mBtnOK;
    private TextView mContent;
    private TextView mBtnCancel;

    private BtnClickListener listener;

    public interface BtnClickListener {
        void onOK();
    }

    public void setBtnClickListener(BtnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.wz_dialog_delete_abilitytag, null);
        mContent = (TextView) rootView.findViewById(R.id.dialog_content_txt);
        mBtnCancel = (TextView) rootView.findViewById(R.id.dialog_btn_cancel);
        mBtnCancel.setOnClickListener(this);
        mBtnOK = (TextView) rootView.findViewById(R.id.dialog_btn_ok);
        mBtnOK.setOnClickListener(this);
        return rootView;
    }

    /**
     * The final dismiss runs for every click, so either button closes the dialog even when no
     * listener is set; with a listener, OK calls onOK before closing.
     */
    @Override
    public void onClick(View v) {
        if (listener != null) {
            if (v == mBtnCancel) {
                dismiss();
            } else if (v == mBtnOK) {
                listener.onOK();
                dismiss();
            }
        }
        dismiss();
    }
}
