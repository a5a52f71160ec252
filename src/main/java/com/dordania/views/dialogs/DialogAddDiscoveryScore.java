/*
 * A frameless dialog for entering a score from 0 to 100 that passes the trimmed text to a
 * caller-supplied listener on OK. Callers set the title, hint, initial text and listener before
 * the dialog resumes, because onResume copies them into the views. InputWatcher clamps typed
 * values and greys out or enables the OK button. A main-thread Handler raises the soft keyboard
 * shortly after resume, and onPause cancels that pending request.
 */
package com.dordania.views.dialogs;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dordania.R;
import com.dordania.utils.ToastUtils;

public class DialogAddDiscoveryScore extends DialogFragment {
    private String mTitleContent;
    private String mInputContent;
    private String mHintContent;
    private DiscoveryDialogBtnClick btnOKClickListener;

    private TextView mTitle;
    private EditText mInput;

    private TextView mBtnCancel;
    private TextView mBtnOK;
    private ImageView mBtnDel;
    /**
     * Set while the watcher rewrites the field itself, so that the afterTextChanged call caused by
     * its own setText returns without doing anything.
     */
    private boolean isEdit;
    /**
     * Created in onCreate on the main looper and used only for the delayed keyboard request posted
     * in onResume.
     */
    private Handler mHandler = null;

    public interface DiscoveryDialogBtnClick {
        void onClick(String content);
    }

    /**
     * Only stores the values; onResume applies them, and empty values leave the layout's own title
     * and hint in place.
     */
    public void setTitle(String titleContent, String hintContent) {
        mTitleContent = titleContent;
        mHintContent = hintContent;
    }

    public void setInputContent(String inputContent) {
        mInputContent = inputContent;
    }

    public void setBtnOKClickListener(DiscoveryDialogBtnClick btnOKClickListener) {
        this.btnOKClickListener = btnOKClickListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binding to the main looper makes the delayed Runnable run on the UI thread, where
        // touching views and the input method is allowed.
        mHandler = new Handler(Looper.getMainLooper());
        setStyle(STYLE_NO_FRAME, R.style.Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.wz_dialog_discovery_add_score, container, false);
        mTitle = (TextView) v.findViewById(R.id.dialog_title);
        mInput = (EditText) v.findViewById(R.id.dialog_input);
        mInput.addTextChangedListener(new InputWatcher());

        mBtnCancel = (TextView) v.findViewById(R.id.dialog_btn_cancel);
        mBtnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        mBtnOK = (TextView) v.findViewById(R.id.dialog_btn_ok);
        mBtnOK.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With no listener set, OK does nothing at all: there is no toast and no dismiss.
                if (btnOKClickListener != null) {
                    String content = mInput.getText().toString().trim();
                    if (!TextUtils.isEmpty(content)) {
                        mBtnOK.setBackgroundResource(R.drawable.wz_corner_bg_blue_0);
                        btnOKClickListener.onClick(content);
                        dismiss();
                    } else {
                        Toast.makeText(getActivity().getApplicationContext(), "请输入分值", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        mBtnDel = (ImageView) v.findViewById(R.id.dialog_del);
        mBtnDel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Clearing the text fires InputWatcher with an empty value, which greys out OK and
                // makes it unclickable.
                mInput.getText().delete(0, mInput.getText().length());
            }
        });
        return v;
    }

    // 输入数字的监听器
    private class InputWatcher implements TextWatcher {

        /**
         * Bounds of the accepted score; the clamping branches below rewrite anything outside them.
         */
        private int MIN_MARK = 0;
        private int MAX_MARK = 100;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Skips the re-entrant call that follows the watcher's own setText in the zero and
            // below-minimum branches.
            if (isEdit == false) {
                if (!TextUtils.isEmpty(s)) {
                    int markVal = 0;
                    // Text that does not parse, such as "abc" or a number too large for int,
                    // leaves markVal at 0, so it falls into the equals-MIN branch and the field is
                    // rewritten to "0".
                    try {
                        markVal = Integer.parseInt(s.toString());
                    } catch (NumberFormatException e) {
                    }
                    // No guard flag is set here, so setText re-enters the watcher. For example,
                    // "150" becomes "100", and the nested pass parses 100, reaches the final else
                    // and enables OK.
                    if (markVal > MAX_MARK) {
                        mBtnOK.setClickable(true);
                        mInput.setText(String.valueOf(MAX_MARK));
                        mInput.setSelection(String.valueOf(MAX_MARK).length());
                        mBtnOK.setBackgroundResource(R.drawable.wz_corner_bg_blue_0);
                        ToastUtils.show(getActivity(), "亲，只能在0 ~ 100之间哦！");
                    } else if (markVal < MIN_MARK) {
                        // For example, "-5" parses to -5 and is replaced by "0", with the cursor
                        // moved after the new digit.
                        isEdit = true;
                        mInput.setText(String.valueOf(MIN_MARK));
                        mInput.setSelection(String.valueOf(MIN_MARK).length());
                        isEdit = false;
                        mBtnOK.setClickable(true);
                        mBtnOK.setBackgroundResource(R.drawable.wz_corner_bg_blue_0);
                        ToastUtils.show(getActivity(), "亲，只能在0 ~ 100之间哦！");
                    } else if (markVal == MIN_MARK) {
                        isEdit = true;
                        mInput.setText("0");
                        isEdit = false;
                        mBtnOK.setBackgroundResource(R.drawable.wz_corner_bg_blue_0);
                        mBtnOK.setClickable(true);
                    } else {
                        mBtnOK.setBackgroundResource(R.drawable.wz_corner_bg_blue_0);
                        mBtnOK.setClickable(true);

                    }
                } else {
                    // Empty text is the only case that makes OK unclickable; every numeric branch
                    // re-enables it.
                    mBtnOK.setBackgroundResource(R.drawable.wz_corner_bg_gray_2);
                    mBtnOK.setClickable(false);
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!TextUtils.isEmpty(mTitleContent)) {
            mTitle.setText(mTitleContent);
        }
        if (!TextUtils.isEmpty(mHintContent)) {
            mInput.setHint(mHintContent);
        }
        // Runs on every resume, so returning to the dialog replaces whatever the user typed with
        // the stored initial text, or with an empty field.
        if (!TextUtils.isEmpty(mInputContent)) {
            mInput.setText(mInputContent);
            mInput.setSelection(mInputContent.length());
        } else {
            mInput.setText("");
        }
        // The 500 ms delay gives the dialog's window time to appear before the keyboard is forced
        // open for the input field.
        mHandler.postDelayed(new Runnable() {
            public void run() {
                InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(mInput, InputMethodManager.SHOW_FORCED);
            }
        }, 500);

    }

    @Override
    public void onPause() {
        // Removes every pending callback, so the keyboard Runnable cannot run once the dialog is
        // paused.
        mHandler.removeCallbacksAndMessages(null);
        super.onPause();
    }
}
