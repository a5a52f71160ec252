/*
 * A frameless dialog fragment whose content is supplied by its host Activity. onAttach keeps the
 * Activity only if it implements DialogCallback. onCreateView then asks that callback for a layout
 * id, inflates it, and hands the inflated view and this fragment back so the Activity can fill in
 * and wire up the controls.
 */
package com.dordania.views.dialogs;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.dordania.R;

public class BaseCommonDeleteDialog extends DialogFragment {

    private DialogCallback inflateCallback = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof DialogCallback) {
            inflateCallback = ((DialogCallback) activity);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Stays null when the host Activity does not implement the callback, so the dialog then
        // shows no content view.
        View rootView = null;
        if (inflateCallback != null) {
            int contentLayoutId = inflateCallback.onGetLayoutId();
            rootView = inflater.inflate(contentLayoutId, container, false);
            inflateCallback.onInitContentViews(rootView, this);
        }
        return rootView;
    }

    /**
     * 由Activity实现的回调，提供对话框的布局并初始化其中的控件和内容
     */
    public interface DialogCallback {
        int onGetLayoutId();

        void onInitContentViews(View rootView, DialogFragment dialogFragment);
    }
}
