/*
 * Wraps a refreshable view made by a subclass and adds a pull-down header whose height follows the
 * finger. Touch moves are taken from the child only when the subclass says it is at its top,
 * pulling is enabled and no refresh is running. Each move sets the header's height to half the
 * finger's travel and picks between pull and release states by comparing it to the header's
 * content height. Releasing in the release state, with a refresh listener set, holds the header
 * open and calls onRefresh until onRefreshComplete resets it. Every state change is also reported
 * to the pull event listener.
 */
package com.dordania.views.pulltorefresh;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Holds a refreshable view; pulling it down past its top shows a header, and releasing the header
 * once it is fully out starts a refresh until onRefreshComplete.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	/**
	 * DISABLED blocks every pull; PULL_FROM_START is the only pulling mode.
	 */
	public enum Mode {
		DISABLED, PULL_FROM_START,
	}

	/**
	 * RESET hides the header; PULL_TO_REFRESH and RELEASE_TO_REFRESH follow a drag; REFRESHING
	 * lasts until onRefreshComplete.
	 */
	public enum State {
		RESET, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING,
	}

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	/**
	 * Called on each state change with the new state and the current mode, before the header is
	 * updated.
	 */
	public interface OnPullEventListener<V extends View> {
		void onPullEvent(PullToRefreshBase<V> refreshView, State state, Mode direction);
	}

	public interface OnLastItemVisibleListener {
		void onLastItemVisible();
	}

	/** The header grows by half the finger's travel. */
	private static final float FRICTION = 2.0f;

	private final T mRefreshableView;
	private final LoadingLayout mHeaderLayout;

	private Mode mMode = Mode.PULL_FROM_START;
	private State mState = State.RESET;

	private OnRefreshListener<T> mOnRefreshListener;
	private OnPullEventListener<T> mOnPullEventListener;

	private final int mTouchSlop;
	private float mInitialY;
	private float mLastX;
	private float mLastY;
	private boolean mIsBeingDragged;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		// Called from this constructor, so implementations run before their own class's field
		// initialisers and must not depend on them.
		mRefreshableView = createRefreshableView(context, attrs);
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		mHeaderLayout = new LoadingLayout(context);
		// The header starts at zero height once it has layout params, as setHeight then shrinks it
		// on the first reset.
		addHeaderLayout(mRefreshableView, mHeaderLayout);
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** Puts the header where it shows above the first item; its height is changed later. */
	protected abstract void addHeaderLayout(T refreshableView, View header);

	/** True when the refreshable view is scrolled to its very top. */
	protected abstract boolean isReadyForPull();

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	/**
	 * Lets callers set the header's labels, typeface and icon without access to the LoadingLayout
	 * type.
	 */
	public ILoadingLayout getLoadingLayoutProxy() {
		return mHeaderLayout;
	}

	public final Mode getMode() {
		return mMode;
	}

	/**
	 * A mode change takes effect at the next drag check; a running refresh is not stopped.
	 */
	public final void setMode(Mode mode) {
		mMode = mode;
	}

	public final State getState() {
		return mState;
	}

	public final boolean isRefreshing() {
		return mState == State.REFRESHING;
	}

	/**
	 * Does nothing outside a refresh, so an extra call is harmless.
	 */
	public final void onRefreshComplete() {
		if (isRefreshing()) {
			setState(State.RESET);
		}
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		mOnRefreshListener = listener;
	}

	public void setOnPullEventListener(OnPullEventListener<T> listener) {
		mOnPullEventListener = listener;
	}

	/**
	 * Checked only before a drag begins; once dragging, the drag goes on until the finger lifts.
	 */
	private boolean canPull() {
		return isEnabled() && mMode != Mode.DISABLED && !isRefreshing() && isReadyForPull();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// A new gesture clears any drag left from before.
			mIsBeingDragged = false;
			mLastX = ev.getX();
			mLastY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mIsBeingDragged && canPull()) {
				float dy = ev.getY() - mLastY;
				// The move must pass the slop downward and be more vertical than horizontal.
				// Example: slop 16, a move of 20 down and 5 across starts a drag, while 20 down
				// and 30 across does not.
				if (dy > mTouchSlop && dy > Math.abs(ev.getX() - mLastX)) {
					mIsBeingDragged = true;
					// Counting from the capture point rather than the down point keeps the header
					// from jumping by the slop distance.
					mInitialY = ev.getY();
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mIsBeingDragged = false;
			break;
		}
		// Returning true takes the rest of the gesture away from the refreshable view.
		return mIsBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Keeps the down event only when a pull is possible, so that the moves that follow
			// also arrive here.
			if (canPull()) {
				mLastX = ev.getX();
				mLastY = ev.getY();
				return true;
			}
			return false;
		case MotionEvent.ACTION_MOVE:
			if (!mIsBeingDragged) {
				// Runs the same slop test when the moves reach this view directly rather than
				// through interception.
				return onInterceptTouchEvent(ev);
			}
			// Example: at density 2 the content is 120 px, so the finger must travel 240 px below
			// the capture point before release refreshes.
			int pull = Math.round(Math.max(0f, ev.getY() - mInitialY) / FRICTION);
			mHeaderLayout.setHeight(pull);
			State state = pull >= mHeaderLayout.getContentSize() ? State.RELEASE_TO_REFRESH : State.PULL_TO_REFRESH;
			if (state != mState) {
				setState(state);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (!mIsBeingDragged) {
				return false;
			}
			mIsBeingDragged = false;
			// With no refresh listener, a full pull still only resets the header.
			if (mState == State.RELEASE_TO_REFRESH && mOnRefreshListener != null) {
				setState(State.REFRESHING);
			} else {
				setState(State.RESET);
			}
			return true;
		}
		return false;
	}

	private void setState(State state) {
		// The state is stored before listeners run, so getState and isRefreshing already report it
		// inside them.
		mState = state;
		if (mOnPullEventListener != null) {
			mOnPullEventListener.onPullEvent(this, state, mMode);
		}
		switch (state) {
		case RESET:
			mHeaderLayout.reset();
			mHeaderLayout.setHeight(0);
			break;
		case PULL_TO_REFRESH:
			mHeaderLayout.show(mHeaderLayout.mPullLabel, false);
			break;
		case RELEASE_TO_REFRESH:
			mHeaderLayout.show(mHeaderLayout.mReleaseLabel, false);
			break;
		case REFRESHING:
			mHeaderLayout.show(mHeaderLayout.mRefreshingLabel, true);
			// Holds the header open at its full content height while the refresh runs.
			mHeaderLayout.setHeight(mHeaderLayout.getContentSize());
			if (mOnRefreshListener != null) {
				mOnRefreshListener.onRefresh(this);
			}
			break;
		}
	}

	/**
	 * The pull header: a row of icon, spinner and labels kept at the bottom of a box whose height
	 * follows the pull.
	 */
	static class LoadingLayout extends FrameLayout implements ILoadingLayout {

		/**
		 * Height of the label row, 60 dp; a pull must reach it to arm the refresh.
		 */
		private final int mContentSize;
		private final ImageView mImage;
		private final ProgressBar mProgress;
		private final TextView mLabel;
		private final TextView mSubLabel;

		/**
		 * Default labels; the setters change what the next state change shows, not the label
		 * already on screen.
		 */
		CharSequence mPullLabel = "下拉刷新";
		CharSequence mReleaseLabel = "松开立即刷新";
		CharSequence mRefreshingLabel = "正在刷新…";

		LoadingLayout(Context context) {
			super(context);
			mContentSize = Math.round(60 * getResources().getDisplayMetrics().density);

			LinearLayout row = new LinearLayout(context);
			row.setGravity(Gravity.CENTER);
			mImage = new ImageView(context);
			mImage.setVisibility(GONE);
			row.addView(mImage);
			mProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
			mProgress.setVisibility(GONE);
			row.addView(mProgress);

			LinearLayout texts = new LinearLayout(context);
			texts.setOrientation(VERTICAL);
			texts.setGravity(Gravity.CENTER_HORIZONTAL);
			texts.setPadding(mContentSize / 5, 0, 0, 0);
			mLabel = new TextView(context);
			texts.addView(mLabel);
			mSubLabel = new TextView(context);
			mSubLabel.setVisibility(GONE);
			texts.addView(mSubLabel);
			row.addView(texts);

			// Pinned to the bottom, so a short header reveals the row from its bottom edge up as
			// the pull grows.
			addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, mContentSize, Gravity.BOTTOM));
			reset();
		}

		int getContentSize() {
			return mContentSize;
		}

		/**
		 * Before the header is added it has no layout params and nothing changes; an unchanged
		 * height skips a relayout.
		 */
		void setHeight(int height) {
			if (getLayoutParams() != null && getLayoutParams().height != height) {
				getLayoutParams().height = height;
				requestLayout();
			}
		}

		void reset() {
			show(mPullLabel, false);
		}

		void show(CharSequence label, boolean refreshing) {
			mLabel.setText(label);
			mProgress.setVisibility(refreshing ? VISIBLE : GONE);
			// The icon shows only when not refreshing and a drawable is set, so the spinner takes
			// its place during a refresh.
			mImage.setVisibility(!refreshing && mImage.getDrawable() != null ? VISIBLE : GONE);
		}

		@Override
		public void setTextTypeface(Typeface tf) {
			mLabel.setTypeface(tf);
			mSubLabel.setTypeface(tf);
		}

		@Override
		public void setPullLabel(CharSequence pullLabel) {
			mPullLabel = pullLabel;
		}

		@Override
		public void setRefreshingLabel(CharSequence refreshingLabel) {
			mRefreshingLabel = refreshingLabel;
		}

		@Override
		public void setReleaseLabel(CharSequence releaseLabel) {
			mReleaseLabel = releaseLabel;
		}

		@Override
		public void setLastUpdatedLabel(CharSequence label) {
			mSubLabel.setText(label);
			// An empty or null label hides the second line so that it takes no room.
			mSubLabel.setVisibility(TextUtils.isEmpty(label) ? GONE : VISIBLE);
		}

		@Override
		public void setLoadingDrawable(Drawable imageDrawable) {
			mImage.setImageDrawable(imageDrawable);
			// Mirrors show: a new icon stays hidden while the spinner is visible.
			mImage.setVisibility(imageDrawable != null && mProgress.getVisibility() != VISIBLE ? VISIBLE : GONE);
		}
	}
}
