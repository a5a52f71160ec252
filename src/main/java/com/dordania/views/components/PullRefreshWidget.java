/*
 * Implements a vertical pull-to-refresh container that stacks header, content and footer
 * FrameLayouts, with the header laid out just above the visible top. Dragging down on a list
 * scrolled to its top scrolls the whole widget to reveal the header, and moves a state machine
 * through PULL_TO_REFRESH and RELEASE_TO_REFRESH to REFRESHING, or to SEARCHING.
 * dispatchTouchEvent feeds a shared VelocityTracker, initPullToRefresh decides when a pull starts,
 * and onTouchEvent scrolls and switches state. setState starts Scroller animations that
 * computeScroll drives, and doCallback reports to listeners. The widget must be inflated, which
 * creates the wrappers, before any setter is called.
 */
package com.dordania.views.components;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Scroller;
import android.widget.TextView;


public class PullRefreshWidget extends LinearLayout implements View.OnTouchListener {

    /**
     * SEARCHING holds the scroll at the search tip distance; REFRESHING holds it at the refresh
     * tip distance until completedRefresh.
     */
    public enum State {
        IDLE,
        PULL_TO_REFRESH,
        RELEASE_TO_REFRESH,
        REFRESHING,
        SEARCHING;
    }

    /**
     * startDir is fixed when a pull begins and picks header or footer callbacks; pullDir follows
     * the finger during the pull.
     */
    public enum Direction {
        UP,
        DOWN,
        REST
    }

    /**
     * Drives every snap animation started in setState; computeScroll applies its position each
     * frame.
     */
    private Scroller mScroller = null;

    /**
     * One tracker for the widget's lifetime, cleared on each ACTION_DOWN so velocities reflect
     * only the current gesture.
     */
    private VelocityTracker velocity = null;

    private Context context = null;

    private FrameLayout headerWrapper = null;

    private FrameLayout contentWrapper = null;

    private FrameLayout footerWrapper = null;

    private LinearLayout defaultEmptyView = null;

    private View emptyAlertView = null;

    private View content = null;

    private View search = null;

    private View loadMore = null;

    /**
     * Pixel scroll distance a pull must pass to arm a refresh; recomputed in every onLayout, so it
     * is 0 before the first layout.
     */
    private float REFRESHABLE_TIP_DISTANCE = 0;

    /**
     * Stays 0 when no search view was found, so SEARCHING then animates back to scroll 0.
     */
    private float SEARCHABLE_TIP_DISTANCE = 0;
    
    /**
     * Only consulted when the adapter has items; a null or empty adapter allows pulling
     * regardless.
     */
    private boolean isPullDownEnable = false;
    
    /**
     * Set by the header setters; while false, isNeedToPull returns false and no pull can start.
     */
    private boolean isHasHeader = false;
    
    private boolean isPullSearchEnable = false;
    
    /**
     * Becomes true once a drag passes the touch slop downward, or in either direction while
     * SEARCHING; it makes onInterceptTouchEvent take the gesture from the content and lets
     * onTouchEvent scroll.
     */
    private boolean isBeginningToPull = false;

    /**
     * Written by the list scroll listener when the end of the list is visible, read when scrolling
     * settles.
     */
    private boolean isLoadMore = false;

    /**
     * Y of the last handled event; each MOVE scrolls by the difference from it.
     */
    private float lastPointY = 0;

    private int touchSlop = 0;

    private State mState = State.IDLE;

    private Direction startDir = Direction.REST;
    
    private Direction pullDir = Direction.REST;

    private IPullRefreshCallback refreshCallback = null;

    private IPullHeaderCallback headerCallback = null;

    private IPullFooterCallback footerCallback = null;

    private ILoadMoreCallback loadMoreCallback = null;

    /**
     * Only this AttributeSet constructor exists, and the wrappers are created in onFinishInflate,
     * so the widget has to come from XML inflation. Registering itself as touch listener lets
     * onTouch see events before onTouchEvent.
     */
    public PullRefreshWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration configuration = ViewConfiguration.get(context);
        touchSlop = configuration.getScaledTouchSlop();
        mScroller = new Scroller(context, new AccelerateInterpolator());
        velocity = VelocityTracker.obtain();
        this.context = context;
        setOrientation(VERTICAL);
        setOnTouchListener(this);
    }

    /**
     * Wrappers go in at indices 0 to 2, ahead of any XML children, so onLayout finds the header as
     * child 0.
     */
    private void initWrappers(Context context) {
        headerWrapper = new FrameLayout(context);
        contentWrapper = new FrameLayout(context);
        footerWrapper = new FrameLayout(context);
        contentWrapper.setBackgroundColor(0xffffffff);
        android.widget.FrameLayout.LayoutParams headerParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        android.widget.FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        android.widget.FrameLayout.LayoutParams footerParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        addView(headerWrapper, 0, headerParams);
        addView(contentWrapper, 1, contentParams);
        addView(footerWrapper, 2, footerParams);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initWrappers(context);
    }

    /**
     * While the scroller runs, its y is applied each frame. On the frame it finishes, the current
     * state is reported once with progress 0. This is the only place onRefreshing is delivered, after
     * the snap to the refresh position ends.
     */
    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            scrollTo(getScrollX(), mScroller.getCurrY());
            invalidate();
            if (mScroller.isFinished()) {
                // In REFRESHING this delivers onRefreshing and resets the directions; after a snap
                // to IDLE or SEARCHING doCallback reports nothing.
                doCallback(mState, 0);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // 1.2 times the header height, but at least 100dp; for a 150px header at density 2 it is
        // max(180, 200) = 200px.
        REFRESHABLE_TIP_DISTANCE = Math.max(headerWrapper.getMeasuredHeight() * 1.2f, TypedValue
                .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources()
                        .getDisplayMetrics()));
        // The larger of the search view's height and 50dp, so SEARCHING leaves at least that much
        // of the header showing.
        SEARCHABLE_TIP_DISTANCE = (search == null ? 0 : Math.max(search.getMeasuredHeight(),
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources()
                        .getDisplayMetrics())));

        // The header is laid out above the visible area; pulling scrolls it into view
        int top = -getChildAt(0).getMeasuredHeight();
        // Children are stacked from -headerHeight, so at scroll 0 the content starts at the top
        // edge and the footer sits below the content.
        for (int i = 0, count = getChildCount(); i < count; i++) {
            View child = getChildAt(i);
            child.layout(0, top, child.getMeasuredWidth(), (child.getMeasuredHeight() + top));
            top += child.getMeasuredHeight();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children are measured against the widget's own specs, so a MATCH_PARENT content wrapper
        // takes the full widget height.
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        // While refreshing every event is taken from the content, and onTouchEvent consumes it, so
        // the list can't scroll until completedRefresh.
        if (mState == State.REFRESHING) {
            return true;
        }

        switch (action) {
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            isBeginningToPull = false;
            break;
        case MotionEvent.ACTION_DOWN:
            // The start point is only recorded when a pull is possible; otherwise lastPointY keeps
            // its old value.
            if (isNeedToPull()) {
                lastPointY = ev.getY();
                isBeginningToPull = false;
            }
            break;
        case MotionEvent.ACTION_MOVE:
            initPullToRefresh(ev);
            break;
        }
        // Returning true on a MOVE hands the rest of the gesture to onTouchEvent, and the content
        // receives ACTION_CANCEL.
        return isBeginningToPull;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getAction();
        switch (action) {
        case MotionEvent.ACTION_MOVE:
            if (!isBeginningToPull) {
                initPullToRefresh(event);
            } else {
                // Positive Y velocity means the finger is moving down the screen.
                pullDir = (getTouchVelocity(event) > 0 ? Direction.DOWN : Direction.UP);
            }
            break;
        }
        // Returning false lets onTouchEvent still handle the same event.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (mState == State.REFRESHING) {
            return true;
        }

        switch (action) {
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (isBeginningToPull) {
                isBeginningToPull = false;
                // A release short of the threshold opens the search position if enabled, else
                // snaps back. A release past it starts a refresh, and releasing while SEARCHING
                // closes the search.
                if (mState == State.PULL_TO_REFRESH) {
                    if (isPullSearchEnable) {
                        setState(State.SEARCHING);
                    } else {
                        setState(State.IDLE);
                    }
                } else if (mState == State.RELEASE_TO_REFRESH) {
                    setState(State.REFRESHING);
                } else if (mState == State.SEARCHING || mState == State.REFRESHING) {
                    setState(State.IDLE);
                }
            }
            break;
        case MotionEvent.ACTION_DOWN:
            if (isNeedToPull()) {
                lastPointY = event.getY();
            }

            break;
        case MotionEvent.ACTION_MOVE:
            if (isBeginningToPull) {
                // Moves are applied only while the widget is at rest or showing header, never once
                // scrolled past 0 downward.
                if (getScrollY() <= 0) {
                    // A downward finger move gives a positive delta and scrollBy lowers scrollY;
                    // from 0, a 30px drag down leaves scrollY at -30, showing 30px of header.
                    int deltaY = Math.round(event.getY() - lastPointY);
                    lastPointY = event.getY();
                    scrollBy(0, -deltaY);
                    
                    float totalScroll = Math.abs(getScrollY());
                    // Percent of the refresh threshold, able to exceed 100; 100px scrolled against
                    // a 200px threshold gives 50.
                    int progress = Math.round((totalScroll / REFRESHABLE_TIP_DISTANCE) * 100f);
                    
                    doCallback(mState, progress);
                    
                    // Only pulls that began downward and moved at least 5px change state; a pull
                    // started upward in SEARCHING just scrolls.
                    if(startDir != Direction.DOWN || totalScroll < 5) {
                        break;
                    }
                    
                    // Going below the threshold from any other state, including
                    // RELEASE_TO_REFRESH, returns to PULL_TO_REFRESH. Only PULL_TO_REFRESH can arm
                    // RELEASE_TO_REFRESH.
                    if (mState != State.PULL_TO_REFRESH
                            && totalScroll < REFRESHABLE_TIP_DISTANCE) {
                        setState(State.PULL_TO_REFRESH);
                    } else if (mState == State.PULL_TO_REFRESH && totalScroll > REFRESHABLE_TIP_DISTANCE) {
                        setState(State.RELEASE_TO_REFRESH);
                    }
                }
            }
            break;
        }
        return true;
    }
    
    /**
     * The refresh callback hears every event; the header callback only pulls started downward and
     * the footer callback only pulls started upward.
     */
    private void doCallback(State state, int progress) {
        switch (state) {
        case PULL_TO_REFRESH:
        case RELEASE_TO_REFRESH:
            if (refreshCallback != null) {
                refreshCallback.onPulling(pullDir, progress);
            }
            if (headerCallback != null && startDir == Direction.DOWN) {
                headerCallback.onPulling(pullDir, progress);
            }
            if (footerCallback != null && startDir == Direction.UP) {
                footerCallback.onPulling(pullDir, progress);
            }
            break;
        case REFRESHING:
            if (refreshCallback != null) {
                refreshCallback.onRefreshing(this);
            }
            if (headerCallback != null && startDir == Direction.DOWN) {
                headerCallback.onRefreshing(this);
            }
            if (footerCallback != null && startDir == Direction.UP) {
                footerCallback.onRefreshing(this);
            }
            // Directions are cleared after onRefreshing so the next gesture starts from REST.
            startDir = Direction.REST;
            pullDir = Direction.REST;
            break;
        default:
            break;
        }
    }

    /**
     * PULL_TO_REFRESH and RELEASE_TO_REFRESH only record the state. REFRESHING and SEARCHING
     * animate to minus their tip distance, and IDLE animates back to scroll 0.
     */
    private void setState(State state) {
        switch (state) {
        case PULL_TO_REFRESH:
            mState = State.PULL_TO_REFRESH;
            break;
        case RELEASE_TO_REFRESH:
            mState = State.RELEASE_TO_REFRESH;
            break;
        case REFRESHING:
            mState = State.REFRESHING;
            // Released at scrollY -250 with a 200px threshold, deltaR is -50, the scroll moves by
            // +50 and ends at -200 over 200 ms.
            float deltaR = getScrollY() + REFRESHABLE_TIP_DISTANCE;
            mScroller.startScroll(getScrollX(), getScrollY(), 0, -Math.round(deltaR), 200);
            invalidate();
            break;
        case SEARCHING:
            mState = State.SEARCHING;
            float deltaS = getScrollY() + SEARCHABLE_TIP_DISTANCE;
            // No duration is given, so Scroller's default is used.
            mScroller.startScroll(getScrollX(), getScrollY(), 0, -Math.round(deltaS));
            invalidate();
            break;
        case IDLE:
            isBeginningToPull = false;
            pullDir = Direction.UP;
            // At scroll 0 no animation starts, so computeScroll reports nothing.
            if (getScrollY() != 0) {
                mScroller.startScroll(getScrollX(), getScrollY(), 0, -getScrollY(), 100);
                invalidate();
            }
            mState = State.IDLE;
            break;
        default:
            break;
        }
    }
    
    

    private float getTouchVelocity(MotionEvent event) {
        if (velocity == null) {
            velocity = VelocityTracker.obtain();
        }
        // Units are 1000, so the result is pixels per second from the movements that
        // dispatchTouchEvent recorded.
        velocity.computeCurrentVelocity(1000);
        return velocity.getYVelocity();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (velocity == null) {
            velocity = VelocityTracker.obtain();
        }
        // Clearing on DOWN keeps the previous gesture out of the velocity.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            velocity.clear();
        }
        velocity.addMovement(ev);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Both directions reset on every call; once the drag exceeds the touch slop, startDir follows
     * the velocity sign. lastPointY jumps to the current point so scrolling starts without a
     * slop-sized jump.
     */
    private void initPullToRefresh(MotionEvent event) {
        if (isNeedToPull()) {
            float curPointY = event.getY();
            float deltaY = curPointY - lastPointY;
            startDir = Direction.REST;
            pullDir = Direction.REST;

            if (Math.abs(deltaY) > touchSlop) {
                startDir = getTouchVelocity(event) > 0 ? Direction.DOWN : Direction.UP;
                if (startDir == Direction.DOWN || mState == State.SEARCHING) {
                    lastPointY = curPointY;
                    isBeginningToPull = true;
                }
            }
        }
    }
    
    /**
     * Allowed only with a header and AbsListView content, and then either when the adapter is null
     * or empty, or when pull-down is enabled and the first item is at position 0 with its top not
     * above the list's top.
     */
    private boolean isNeedToPull() {
        boolean isNeedToPull = false;
        if(isHasHeader && content instanceof AbsListView) {
            AbsListView absListView = (AbsListView) content; 
            // Null when the list has no laid-out children, which blocks the second branch.
            View firstItem = absListView.getChildAt(0);
            int firstVisible = absListView.getFirstVisiblePosition();
            Adapter adapter = absListView.getAdapter();
            if (adapter == null || adapter.isEmpty()){
                isNeedToPull = true;
            } else if (isPullDownEnable && firstItem !=null && firstVisible == 0 && firstItem.getTop() >= 0){
                isNeedToPull = true;
            }
        }
        return isNeedToPull;
        
    }

    /**
     * The tags "alert" and "icon" are how setDefaultEmptyContent finds these views again. Any
     * custom empty view is removed first, and content is cast to AbsListView, so content must be
     * one.
     */
    private void setDefaultEmptyView() {
        if (emptyAlertView != null) {
            contentWrapper.removeView(emptyAlertView);
            emptyAlertView = null;
        }
        defaultEmptyView = new LinearLayout(context);
        android.widget.FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        defaultEmptyView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        defaultEmptyView.setLayoutParams(params);
        defaultEmptyView.setOrientation(LinearLayout.VERTICAL);
        
        TextView alert = new TextView(context);
        alert.setGravity(Gravity.CENTER);
        alert.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        alert.setTag("alert");
        int marginAlert = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics()));
        LinearLayout.LayoutParams alertParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        alertParam.topMargin = marginAlert;
        alert.setLayoutParams(alertParam);
        
        ImageView icon = new ImageView(context);
        int marginIcon = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics()));
        LinearLayout.LayoutParams iconParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        iconParam.gravity = Gravity.CENTER;
        iconParam.topMargin = marginIcon;
        icon.setLayoutParams(iconParam);
        icon.setAdjustViewBounds(true);
        icon.setTag("icon");
        
        defaultEmptyView.addView(icon);
        defaultEmptyView.addView(alert);
        contentWrapper.addView(defaultEmptyView, LinearLayout.LayoutParams.MATCH_PARENT);
        ((AbsListView) content).setEmptyView(defaultEmptyView);
    }

    /**
     * The default empty view is built on first use; later calls just update its text and icon.
     */
    public PullRefreshWidget setDefaultEmptyContent(String alert, int iconResId) {
        if (defaultEmptyView == null) {
            setDefaultEmptyView();
        } 
        TextView alertTxt = (TextView)defaultEmptyView.findViewWithTag("alert");
        alertTxt.setText(alert);
        ImageView icon = (ImageView)defaultEmptyView.findViewWithTag("icon");
        icon.setImageResource(iconResId);
        return this;
    }

    /**
     * The view starts hidden; AbsListView.setEmptyView then toggles it with the adapter. Index 0
     * puts it beneath the content in the wrapper's drawing order. content must already be an
     * AbsListView.
     */
    public PullRefreshWidget setEmptyView(View emptyView) {
        if (emptyView == null) {
            throw new NullPointerException("setEmptyView 传入的参数值为空！  emptyView is null reference!");
        }

        emptyAlertView = emptyView;
        emptyView.setVisibility(View.GONE);
        ViewGroup.LayoutParams params = emptyView.getLayoutParams();
        if (params == null) {
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);
            emptyView.setLayoutParams(params);
        }
        if (defaultEmptyView != null) {
            contentWrapper.removeView(defaultEmptyView);
            defaultEmptyView = null;
        }
        contentWrapper.addView(emptyView, 0);
        ((AbsListView) content).setEmptyView(emptyView);
        return this;
    }

    public void setEmptyView(int layoutId) {
        // contentWrapper is passed only to build layout params; the view is not attached here.
        View emptyView = LayoutInflater.from(context).inflate(layoutId, contentWrapper, false);
        setEmptyView(emptyView);
    }

    public PullRefreshWidget setHeaderView(int layoutId) {
        return setSearchableHeader(layoutId, 0);
    }

    public PullRefreshWidget setHeaderView(ViewGroup headerView) {
        return setSearchableHeader(headerView, 0);
    }

    /**
     * If inflating detached throws InflateException, the layout is inflated straight into
     * headerWrapper and the search view is looked up there.
     */
    public PullRefreshWidget setSearchableHeader(int layoutId, int targetId) {
        try {
            ViewGroup parent = (ViewGroup) LayoutInflater.from(context).inflate(layoutId,
                    headerWrapper, false);
            setSearchableHeader(parent, targetId);
        } catch (InflateException e) {
            headerWrapper.removeAllViews();
            LayoutInflater.from(context).inflate(layoutId, headerWrapper, true);
            search = headerWrapper.findViewById(targetId);
            isHasHeader = true;
        }
        return this;
    }

    /**
     * Any previous header is replaced; the search view found by targetId sets
     * SEARCHABLE_TIP_DISTANCE on the next layout, and marking the header present enables pulling.
     */
    public PullRefreshWidget setSearchableHeader(ViewGroup headerView, int targetId) {
        headerWrapper.removeAllViews();
        android.widget.FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        headerWrapper.addView(headerView, ViewGroup.LayoutParams.MATCH_PARENT, params);
        search = headerWrapper.findViewById(targetId);
        isHasHeader = true;
        return this;
    }

    /**
     * Same fallback as the header: on InflateException the layout is inflated straight into
     * footerWrapper.
     */
    public PullRefreshWidget setFooterView(int layoutId) {
        try {
            View parent = LayoutInflater.from(context)
                    .inflate(layoutId, footerWrapper, false);
            setFooterView(parent);
        } catch (InflateException e) {
            LayoutInflater.from(context).inflate(layoutId, footerWrapper, true);
        }
        return this;
    }

    public PullRefreshWidget setFooterView(View footerView) {
        footerWrapper.removeAllViews();
        android.widget.FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        footerWrapper.addView(footerView, ViewGroup.LayoutParams.MATCH_PARENT, params);
        return this;
    }

    /**
     * -1 as load-more layout means no load-more footer is created.
     */
    public PullRefreshWidget setContentView(int layoutId, int targetId) {
        return setContentView(layoutId, targetId, -1);
    }

    /**
     * The load-more view is only inflated here; setAbsListViewAdapter attaches it as a ListView
     * footer, so this must run before that call. Inflating it casts content to ViewGroup.
     */
    public PullRefreshWidget setContentView(int layoutId, int targetId, int loadMoreLayoutId) {
        try {
            contentWrapper.removeAllViews();
            ViewGroup parent = (ViewGroup) LayoutInflater.from(context).inflate(layoutId,
                    contentWrapper, false);
            setContentView(parent, targetId);
        } catch (InflateException e) {
            ViewGroup parent = (ViewGroup) LayoutInflater.from(context).inflate(layoutId,
                    contentWrapper, true);
            content = parent.findViewById(targetId);
            setDefaultEmptyView();
        }
        if (loadMoreLayoutId > 0) {
            loadMore = LayoutInflater.from(context).inflate(loadMoreLayoutId, (ViewGroup)content, false);
        }
        return this;
    }

    /**
     * With children, the target is looked up inside contentView; a childless contentView is itself
     * the content. The default empty view is then built, which requires content to be an
     * AbsListView.
     */
    public PullRefreshWidget setContentView(ViewGroup contentView, int targetId) {
        contentWrapper.removeAllViews();
        if (contentView.getChildCount() > 0) {
            content = contentView.findViewById(targetId);
        } else {
            content = contentView;
        }
        android.widget.FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        contentWrapper.addView(contentView, 0, params);
        setDefaultEmptyView();

        return this;
    }

    /**
     * setContentView must have run, with an AbsListView target. For a ListView with a load-more
     * view, a 1dp non-selectable header and the load-more footer are added before setAdapter.
     */
    public PullRefreshWidget setAbsListViewAdapter(ListAdapter adapter) {
        if (content == null) {
            throw new RuntimeException("请检查是否调用过setContentView（...）方法，如果没有调用请现调用该方法设置内容View！！");
        } else if (!(content instanceof AbsListView)) {
            throw new RuntimeException("非AbsListView不能设置Adapter！！");
        }
        if(content instanceof ListView && loadMore != null) {
            ListView list = (ListView) content;
            int height = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));
            View header = new View(context);
            android.widget.AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, height);
            header.setLayoutParams(params);
            list.addHeaderView(header, null, false);
            list.addFooterView(loadMore, null, false);
        }
        ((AbsListView) content).setAdapter(adapter);
        ((AbsListView) content).setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // onLoadMore fires when scrolling comes to rest while the end of the list is in
                // view.
                if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && loadMoreCallback != null && isLoadMore) {
                    loadMoreCallback.onLoadMore(loadMore);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if(loadMoreCallback != null) {
                    // True when the visible range reaches the second-to-last item; with 20 items,
                    // first 15 and 4 visible, 19 >= 19 holds.
                    isLoadMore = totalItemCount > 0 && (firstVisibleItem + visibleItemCount >= totalItemCount - 1);
                }
            }
        });
        return this;
    }

    /**
     * Only REFRESHING is left; other states are ignored. The header snaps back over 100 ms.
     */
    public PullRefreshWidget completedRefresh() {
        if (mState == State.REFRESHING) {
            setState(State.IDLE);
        }
        return this;
    }
    
    public PullRefreshWidget setIsPullDownEnable(boolean isPullDownEnable) {
        this.isPullDownEnable = isPullDownEnable;
        return this;
    }
    
    public PullRefreshWidget setIsPullSearchEnable(boolean isPullSearchEnable) {
        this.isPullSearchEnable = isPullSearchEnable;
        return this;
    }
    
    

    public PullRefreshWidget setRefreshCallback(IPullRefreshCallback callback) {
        refreshCallback = callback;
        return this;
    }

    public PullRefreshWidget setHeaderCallback(IPullHeaderCallback callback) {
        headerCallback = callback;
        return this;
    }

    public PullRefreshWidget setFooterCallback(IPullFooterCallback callback) {
        footerCallback = callback;
        return this;
    }

    public PullRefreshWidget setLoadMoreCallback(ILoadMoreCallback callback) {
        loadMoreCallback = callback;
        return this;
    }

    public FrameLayout getHeaderWrapper() {
        return headerWrapper;
    }

    public FrameLayout getContentWrapper() {
        return contentWrapper;
    }

    public FrameLayout getFooterWrapper() {
        return footerWrapper;
    }

    /**
     * percentage is relative to the refresh threshold and can exceed 100, and the finished snap
     * reports 0. onRefreshing arrives after the snap to the refresh position ends.
     */
    public interface IPullBaseCallback {

        public void onPulling(Direction direction, int percentage);

        public void onRefreshing(PullRefreshWidget widget);
    }

    public interface IPullRefreshCallback extends IPullBaseCallback {
    }

    public interface IPullHeaderCallback extends IPullBaseCallback {
    }

    public interface IPullFooterCallback extends IPullBaseCallback {
    }

    public interface ILoadMoreCallback {
        public void onLoadMore(View loadMore);
    }

}
