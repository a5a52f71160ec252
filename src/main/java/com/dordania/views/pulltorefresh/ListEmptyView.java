/*
 * Placeholder for an empty list that shows a label and a progress bar for the states Loading,
 * Failed and NoData. Unlike the footer view, the label is never hidden; only its text and the
 * spinner change.
 */
package com.dordania.views.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dordania.R;

public class ListEmptyView extends LinearLayout {
	public enum LoadingState {
		Loading, Failed, NoData,
	}

	/**
	 * Defaults to Loading, but the views show the layout's defaults until setLoadingState is
	 * called.
	 */
	private LoadingState mState = LoadingState.Loading;

	private TextView mLabelTxt;
	private ProgressBar mProgressBar;

	public ListEmptyView(Context context) {
		super(context);
		initView();
	}

	public ListEmptyView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	private void initView() {
		inflate(getContext(), R.layout.wz_list_empty_view, this);

		mLabelTxt = (TextView) findViewById(R.id.list_empty_view_label_txt);
		mProgressBar = (ProgressBar) findViewById(R.id.list_empty_view_progress_bar);

	}

	public LoadingState getLoadingState() {
		return mState;
	}

	public void setLoadingState(LoadingState state) {
		mState = state;
		switch (mState) {
		case Loading:
			mLabelTxt.setText(R.string.wz_list_empty_view_label_loading);
			mProgressBar.setVisibility(View.VISIBLE);
			break;
		case Failed:
			mLabelTxt.setText(R.string.wz_list_empty_view_label_failed);
			mProgressBar.setVisibility(View.GONE);
			break;
		case NoData:
			mLabelTxt.setText(R.string.wz_list_empty_view_label_no_data);
			mProgressBar.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}
}
