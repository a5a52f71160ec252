/*
 * A small dialog styled with the progress-dialog theme that shows caller-supplied text and a
 * delete row. Tapping the row forwards to the WzClickListener. setContent can be called before or
 * after the view exists, because onCreateView also applies the stored string.
 */
package com.dordania.views.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dordania.R;

public class DialogDeleteItem extends DialogFragment implements View.OnClickListener {

    private String mContentStr = "";

    private WzClickListener listener;
    private LinearLayout deleteItem;
    private TextView mContent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.CustomProgressDialog);
    }

    /**
     * Stores the text for onCreateView and, once the view exists, updates it immediately.
     */
    public void setContent(String content) {
        mContentStr = content;
        if (mContent != null) {
            mContent.setText(mContentStr);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.wz_dialog_delete, null);
        mContent = (TextView) rootView.findViewById(R.id.dialog_content_txt);
        deleteItem = (LinearLayout) rootView.findViewById(R.id.delete_item_ll);
        mContent.setText(mContentStr);
        deleteItem.setOnClickListener(this);
        return rootView;
    }

    /**
     * Only the delete row reacts, and the dialog is not dismissed here, so the listener or caller
     * must close it.
     */
    @Override
    public void onClick(View v) {
        if (v == deleteItem) {
            if (listener != null) {
                listener.onClickListener();
            }
        }
    }


    /**
     * 点击的消息结果返回到主页面上
     */
    public interface WzClickListener {
        void onClickListener();

    }

    public void setWzClickListener(WzClickListener listener) {
        this.listener = listener;
    }
}
