/*
 * Footer row for a list that turns a loading state into label text and progress-bar visibility.
 * setLoadingState stores the state and updates both views, and getLoadingState returns the last
 * stored value.
 */
package com.dordania.views.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dordania.R;

public class FooterLoadingView extends LinearLayout {
	public enum LoadingState {
		Loading, Failed, Idle, NoMore,
	}

	/**
	 * Starts as Idle, but the views are not updated until setLoadingState is first called, so the
	 * layout's own defaults show until then.
	 */
	private LoadingState mState = LoadingState.Idle;

	private TextView mLabelTxt;
	private ProgressBar mProgressBar;

	public FooterLoadingView(Context context) {
		super(context);
		initView();
	}

	public FooterLoadingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	private void initView() {
		// Inflates into this layout itself, so the findViewById calls below find the inflated
		// children.
		inflate(getContext(), R.layout.wz_list_footer_loading_view, this);
		mLabelTxt = (TextView) findViewById(R.id.list_footer_loading_label_txt);
		mProgressBar = (ProgressBar) findViewById(R.id.list_footer_loading_progress_bar);
	}

	public LoadingState getLoadingState() {
		return mState;
	}

	public void setLoadingState(LoadingState state) {
		mState = state;
		switch (mState) {
		case Loading:
			mLabelTxt.setVisibility(View.VISIBLE);
			mLabelTxt.setText(R.string.wz_footer_loading_view_label_loading);
			mProgressBar.setVisibility(View.VISIBLE);
			break;
		// Idle hides both views, so the footer shows nothing.
		case Idle:
			mLabelTxt.setVisibility(View.GONE);
			mProgressBar.setVisibility(View.GONE);
			break;
		case Failed:
			mLabelTxt.setVisibility(View.VISIBLE);
			mLabelTxt.setText(R.string.wz_footer_loading_view_label_failed);
			mProgressBar.setVisibility(View.GONE);
			break;
		case NoMore:
			mLabelTxt.setVisibility(View.VISIBLE);
			mLabelTxt.setText(R.string.wz_footer_loading_view_label_last);
			mProgressBar.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}
}
