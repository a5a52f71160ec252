/*
 * A frameless support-library dialog for entering an ability tag; it hands the trimmed, non-empty
 * text to a caller-supplied listener on OK and then dismisses itself. Callers set the title, hint,
 * initial text and listener before showing, because onResume copies them into the views. A text
 * watcher only recolours OK to show whether there is content, while the OK handler itself rejects
 * empty input with a toast.
 */
package com.dordania.views.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dordania.R;

public class DialogAddUserAbilityTag extends DialogFragment {
    private String mTitleContent;
    private String mInputContent;
    private String mHintContent;
    private IDialogBtnClick btnOKClickListener;

    private TextView mTitle;
    private EditText mInput;

    private TextView mBtnCancel;
    private TextView mBtnOK;
    private ImageView mBtnDel;

    public interface IDialogBtnClick {
        void onClick(String content);
    }

    /**
     * Only stores the strings; the views may not exist yet, so onResume is where they are applied.
     */
    public void setTitle(String titleContent,String hintContent) {
        mTitleContent = titleContent;
        mHintContent = hintContent;
    }

    public void setInputContent(String inputContent) {
        mInputContent = inputContent;
    }

    public void setBtnOKClickListener(IDialogBtnClick btnOKClickListener) {
        this.btnOKClickListener = btnOKClickListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.wz_dialog_modify, container, false);
        mTitle = (TextView) v.findViewById(R.id.dialog_title);
        mInput = (EditText) v.findViewById(R.id.dialog_input);
        mInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Whitespace-only input counts as empty here, matching the trimmed check the OK
                // button uses.
                String content = mInput.getText().toString().trim();
                if (!TextUtils.isEmpty(content)) {
                    // Only the background changes; OK stays clickable, so empty input is caught in
                    // the click handler instead.
                    mBtnOK.setBackgroundResource(R.drawable.wz_corner_bg_blue_0);
                } else {
                    mBtnOK.setBackgroundResource(R.drawable.wz_corner_bg_gray_2);
                }
            }
        });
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
                // Without a listener a click on OK is ignored and the dialog stays open.
                if (btnOKClickListener != null) {
                    String content = mInput.getText().toString().trim();
                    if (!TextUtils.isEmpty(content)) {
                        mBtnOK.setBackgroundResource(R.drawable.wz_corner_bg_blue_0);
                        btnOKClickListener.onClick(content);
                        dismiss();
                    } else {
                        // Shown instead of dismissing, so the user can type a tag and press OK
                        // again.
                        Toast.makeText(getActivity().getApplicationContext(), "请输入标签内容", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        mBtnDel = (ImageView) v.findViewById(R.id.dialog_del);
        mBtnDel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Deleting the whole Editable fires the text watcher, which turns OK grey.
                mInput.getText().delete(0, mInput.getText().length());
            }
        });
        return v;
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
        // Runs on every resume, so the field is reset to the stored initial text, or cleared, each
        // time the dialog comes back.
        if (!TextUtils.isEmpty(mInputContent)) {
            mInput.setText(mInputContent);
            mInput.setSelection(mInputContent.length());
        } else {
            mInput.setText("");
        }
    }
}
