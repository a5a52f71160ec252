/*
 * Feedback page: the commit button sends the trimmed text from the input field through the system
 * config manager, shows a thank-you toast and closes the page.
 */
package com.dordania.views.activitys;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dordania.R;

/**
 * 意见反馈
 */
public class ActivityFeedback extends ActivityBase{
    private TextView mBtnCommit;
    private EditText mContentInput;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState, R.layout.wz_activity_feedback);
    }

    @Override
    protected void initTitle() {
        mPageTitle.setTitleName(this.getString(R.string.wz_setting_feedback));
        mPageTitle.hideMoreBtn();
    }

    @Override
    protected void initView() {
        mContentInput = (EditText) findViewById(R.id.feedback_content_input);
        mBtnCommit = (TextView) findViewById(R.id.feedback_commit_btn);
    }

    /**
     * Uses mBtnCommit, which initView sets, so initView must run before init.
     */
    @Override
    protected void init() {
        mBtnCommit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCommitFeedback();
            }
        });
    }

    /**
     * 提交意见反馈
     */
    private void onCommitFeedback() {
        // Trimming drops surrounding whitespace. Empty text is still sent, and the toast and
        // finish follow the call without checking any result.
        String content = mContentInput.getText().toString().trim();
        app.getSystemConfigManager().sendFeedback(content);
        Toast.makeText(getApplicationContext(), "感谢您的反馈和对我们的支持", Toast.LENGTH_SHORT).show();
        finish();
    }
}
