/*
 * A loading dialog for delete operations, using the progress-dialog theme and its own layout. It
 * shows a message that setContent stores before the view exists and applies directly once the view
 * has been created.
 */
package com.dordania.views.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dordania.R;

public class DialogLoadingDelete extends DialogFragment {

    private String mContentStr = "";

    private TextView mContent;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.CustomProgressDialog);
    }

    /**
     * The stored string is reapplied in onCreateView, so a call made before showing still takes
     * effect.
     */
    public void setContent(String content) {
        mContentStr = content;
        if (mContent != null) {
            mContent.setText(mContentStr);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.wz_dialog_loading_delete, null);
        mContent = (TextView) rootView.findViewById(R.id.dialog_content_txt);

        mContent.setText(mContentStr);

        return rootView;
    }
}
