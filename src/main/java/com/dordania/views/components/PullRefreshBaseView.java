/*
 * Vertical container holding a header, a content view and a footer. The user can drag it past the
 * content's top or bottom edge, and it springs back on release. onInterceptTouchEvent takes a move
 * when the ListView, ScrollView or WebView content sits at the edge in the finger's direction and
 * that pull is enabled. onTouchEvent then moves through REST, PULLING and BACK, scrolling by
 * velocity-scaled steps. computeScroll animates the return, and a PullCallback hears each phase.
 */
package com.dordania.views.components;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateInterpolator;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Scroller;

public class PullRefreshBaseView extends LinearLayout {

	/**
	 * REST until a move past the touch slop starts a pull, PULLING while dragging, and BACK while
	 * the scroller returns the view.
	 */
	enum ScrollState {  
        PULLING, REST, BACK, REFRESHING  
    }  

    /**
     * DOWN means a positive y velocity, meaning the finger moves down and pulls the header into
     * view.
     */
    public enum Direction {  
        UP, DOWN  
    }  

    /**
     * Call order for one pull: onPullStart once, onPulling on each later step with the distance
     * before that step, onPullBack on release, then onPullCompleted when the spring-back ends.
     */
    public interface PullCallback {  
        void onPullStart(Direction direction);  

        void onPulling(Direction direction, int distance);  

        void onPullBack(Direction direction);  

        void onPullCompleted(Direction direction);  
    }  

    /**
     * Both pull directions start disabled, because the boolean fields default to false until the
     * setters are called.
     */
    public PullRefreshBaseView(Context context, AttributeSet attrs) {  
        super(context, attrs);  
        final ViewConfiguration configuration = ViewConfiguration.get(context);  
        touchSlop = configuration.getScaledTouchSlop();  
        // Cap in pixels per second applied to the velocity in onTouchEvent.
        maxVelocity = 6000;  
        mScroller = new Scroller(context, new AccelerateInterpolator());  
        velocityTracker = VelocityTracker.obtain();  
        curState = ScrollState.REST;  
        this.context = context;  
        setOrientation(VERTICAL);  
    }  

    private void initChild(Context context) {
        // The child order is fixed: index 0 is the header, 1 the content and 2 the footer.
        header = getChildAt(0);  
        content = getChildAt(1);
        footer = getChildAt(2);  
        if(content instanceof ListView){  
        	ListView list=((ListView)content);  
        	View list_footer=new View(context); 
        	AbsListView.LayoutParams params=new AbsListView.LayoutParams(AbsListView.LayoutParams.FILL_PARENT, 1);
        	list_footer.setLayoutParams(params);
        	list.addFooterView(list_footer);// 列表底部追加一个1像素高的空白footer
        }  
    }  

    @Override  
    protected void onFinishInflate() {  
        super.onFinishInflate();  
        initChild(context);  
    }  

    @Override  
    public void computeScroll() {  
        // Only BACK is animated. When the scroller finishes, the state returns to REST and the
        // callback gets the direction the pull started in.
        if (curState == ScrollState.BACK) {  
            if (mScroller.computeScrollOffset()) {  
                scrollTo(getScrollX(), mScroller.getCurrY());  
                invalidate();  
            } else {  
                curState = ScrollState.REST;  
                if (pullCallback != null) {  
                    pullCallback.onPullCompleted(initDir);  
                }  
            }  
        }  
    }  

    @Override  
    protected void onAttachedToWindow() {  
        super.onAttachedToWindow();  
        // Recreates the tracker that onDetachedFromWindow recycled, so a view that is detached and
        // attached again still tracks velocity.
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
    }  

    @Override
    protected void onDetachedFromWindow() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
        super.onDetachedFromWindow();
    }
    
    @Override
    protected void onDraw(Canvas canvas) { 
       // Runs on each draw, so the footer is hidden as soon as a ListView's adapter reports no
       // items.
       if(null!=content&&content instanceof ListView){
    	   ListView list=(ListView)content;  
           ListAdapter adapter=list.getAdapter();
           if(adapter!=null&&adapter.isEmpty())// 列表为空时隐藏底部区域
           hideFooter();
    	   }
    	super.onDraw(canvas);
    	
    }
    
    @Override  
    protected void onLayout(boolean change, int l, int t, int r, int b) {  
        // The pull limit is the header height plus 80 dp in pixels. For example, a 150 px header
        // at density 2 gives 150 + 160 = 310.
        maxDistance = getChildAt(0).getMeasuredHeight() + (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80,  
                getResources().getDisplayMetrics());  
        // Children are stacked from minus the header height, so the header sits just above the
        // visible area. With a 150 px header, it spans -150..0 and the content starts at 0.
        int top = -getChildAt(0).getMeasuredHeight();  
        final int childCount = getChildCount();
        for (int i = 0; i < childCount; ++i) {  
            final View view = getChildAt(i);  
            view.layout(0, top, view.getMeasuredWidth(), top + view.getMeasuredHeight());  
            top += view.getMeasuredHeight(); 
        } 
    }  

    @Override  
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	measureChildren(widthMeasureSpec, heightMeasureSpec);  
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);  
    }  

    @Override  
    public boolean onInterceptTouchEvent(MotionEvent event) {  
        boolean isIntercept = false;  
        // A down is recorded but never intercepted, so the child receives the gesture until a move
        // qualifies. lastDownPointY is shared with onTouchEvent.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {  
            lastDownPointY = event.getY();  
            velocityTracker.clear();  
            velocityTracker.addMovement(event);  
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {  
            // The tracker is cleared on down, so velocity covers this gesture. A positive y
            // means the finger moves down.
            velocityTracker.addMovement(event);  
            // Units of 1000 give velocity in pixels per second.
            velocityTracker.computeCurrentVelocity(1000);  
            final int yVelocity = (int) velocityTracker.getYVelocity();

            if(content instanceof ListView){
            	ListView list=(ListView)content;  
            	
            	ListAdapter adapter=list.getAdapter();
            	
            	View headChild=list.getChildAt(0);  
            	
            	int pos_first=list.getFirstVisiblePosition(); 
            	int pos_last=list.getLastVisiblePosition(); 
            	int count=adapter==null?0:adapter.getCount(); 
            	int last_pos=count-1;

            	// For a list, a pull down needs position 0 visible with its top not above the
            	// list's top. A pull up needs the last adapter position visible. Both need an
            	// adapter and at least one visible child.
            	if( adapter!=null && headChild!=null && ( (isPullDownEnable && yVelocity > 0 && (pos_first==0 && headChild.getTop() >= 0)) || 
            			(isPullUpEnable && yVelocity < 0 && pos_last == last_pos) ) ){
            		isIntercept = true;
            	 }
            }
            else if(content instanceof ScrollView){
            	ScrollView scrollView = (ScrollView)content;
            	if( (isPullDownEnable && yVelocity > 0 && scrollView.getScrollY() == 0) || 
            			(isPullUpEnable && yVelocity < 0 && scrollView.getChildCount() > 0 && scrollView.getScrollY() >= scrollView.getChildAt(0).getHeight() - (scrollView.getHeight() - scrollView.getPaddingTop() - scrollView.getPaddingBottom())) ){
            		isIntercept = true;
            	}
            }
            else if(content instanceof WebView){
            	WebView webView = (WebView) content;
            	if( (isPullDownEnable && yVelocity > 0 && webView.getScrollY() == 0) || 
            			(isPullUpEnable && yVelocity < 0 && webView.getScrollY() > webView.getContentHeight()) ){
            		isIntercept = true;
            	 }
            }   
        }  
        // Returning true sends the rest of the gesture to onTouchEvent.
        return isIntercept;  
    }  

    @Override  
    public boolean onTouchEvent(MotionEvent event) {
     
        boolean handled = false;  
        final int action = event.getAction();  
        if (action == MotionEvent.ACTION_DOWN) {  
            // Cleared here as well because a down can reach this method directly when no child
            // handles it.
            velocityTracker.clear();  
        }  
        velocityTracker.addMovement(event);  
        velocityTracker.computeCurrentVelocity(1000);  
        int yVelocity = (int) velocityTracker.getYVelocity();  
        final int absVelocity = java.lang.Math.abs(yVelocity);  
        // Keeps the sign and clamps the size. For example, -9000 gives -9000 / 9000 * 6000 =
        // -6000.
        if (absVelocity > maxVelocity) {  
            yVelocity = yVelocity / absVelocity * maxVelocity;  
        }  
        switch (action) {  
        case MotionEvent.ACTION_DOWN:  
            initialDownPointY = lastDownPointY = event.getY();  
            break;  
        case MotionEvent.ACTION_CANCEL:  
        case MotionEvent.ACTION_UP:  
            switch (curState) {  
            case PULLING:  
                // Each pulling step changed scrollY by the negative of what it added to
                // pullDistance, so scrolling by pullDistance over 150 ms undoes the whole pull.
                mScroller.startScroll(getScrollX(), getScrollY(), 0, pullDistance, 150);  
                pullDistance = 0;  
                curState = ScrollState.BACK;  
                if (pullCallback != null) {
                    pullCallback.onPullBack(initDir);  
                }  
                invalidate();  
                break;  
            }  
            break;  
        case MotionEvent.ACTION_MOVE:  
            // Measured from the last accepted point, not from the down point. Because
            // lastDownPointY only moves once the slop is passed, small moves add up until they
            // exceed it.
            final int deltaY = (int) java.lang.Math.abs((lastDownPointY - event.getY()));  
            // Moves are ignored while the spring-back runs.
            if (deltaY > touchSlop && curState != ScrollState.BACK) {  
                switch (curState) {  
                case PULLING:  
                    int absPullDistance = java.lang.Math.abs(pullDistance);  
                    Direction curDirection = yVelocity > 0 ? Direction.DOWN : Direction.UP;  
                    // The sign of pullDistance: 1 for a downward pull, -1 for upward, 0 when there
                    // is none. If the pull has crossed to the side opposite its start, the move is
                    // dropped.
                    int preDirection = absPullDistance == 0 ? 0 : pullDistance / absPullDistance;  
                    if ((initDir == Direction.DOWN && preDirection == -1)  
                            || (initDir == Direction.UP && preDirection == 1)) {  
                        return handled;  
                    }  
                    if (pullCallback != null) {  
                        pullCallback.onPulling(initDir, absPullDistance);  
                    }  
                    // Moving further in the start direction meets more resistance. With yVelocity
                    // 1500 and maxDistance 310, the step is 30 px below 206 px of pull, 16 px up
                    // to 310, and 5 px beyond.
                    if (initDir == curDirection) {  
                        if (absPullDistance >= maxDistance) {  
                            pullDistance += yVelocity / 300;  
                            scrollBy(0, -yVelocity / 300);  
                        } else if (absPullDistance > maxDistance * 2 / 3) {  
                            pullDistance += yVelocity / 90;  
                            scrollBy(0, -yVelocity / 90);  
                        } else {  
                            pullDistance += yVelocity / 50;  
                            scrollBy(0, -yVelocity / 50);  
                        }  
                    } else {  
                        // Moving back toward the start is fastest when far out. The divisor is 40
                        // past maxDistance, 90 past two thirds, and 200 near the start.
                        if (absPullDistance > maxDistance) {  
                            pullDistance += yVelocity / 40;  
                            scrollBy(0, -yVelocity / 40);  
                        } else if (absPullDistance > maxDistance * 2 / 3) {  
                            pullDistance += yVelocity / 90;  
                            scrollBy(0, -yVelocity / 90);  
                        } else {  
                            pullDistance += yVelocity / 200;  
                            scrollBy(0, -yVelocity / 200);  
                        }  
                    }  
                    invalidate();  
                    break;  
                case REST:  
                    // The first qualifying move only fixes the direction and enters PULLING, and
                    // nothing scrolls on this event. A velocity of zero counts as UP.
                    initDir = yVelocity > 0 ? Direction.DOWN : Direction.UP;  
                    curState = ScrollState.PULLING;  
                    if (pullCallback != null) {  
                        pullCallback.onPullStart(initDir);  
                    }  
                    break;  
                }  
                lastDownPointY = event.getY();  
            }  
            break;  
        }  
        // Always consumed, so the rest of the gesture keeps coming here.
        return true;  
    }  

    /**
     * Holds a single callback, replaced on each call. Null is allowed because every use checks for
     * it.
     */
    public void registePullCallback(PullCallback callback) {
        pullCallback = callback;  
    }  

    private Scroller mScroller;  
    private VelocityTracker velocityTracker;  
    private PullCallback pullCallback;  
    private Context context;  

    private View header;  
    private View content;  
    private FrameLayout wrapperView;
    private View footer;  

    private float initialDownPointY;  
    private float lastDownPointY;  
    private int touchSlop;  
    private int maxVelocity;  
    /**
     * Signed total of the pull, positive for a downward pull. It is reset to 0 on release.
     */
    private int pullDistance;  
    /**
     * Recomputed on each layout from the header height.
     */
    private int maxDistance;  

    private Direction initDir;  
    private ScrollState curState;  

    private boolean isPullDownEnable;  
    private boolean isPullUpEnable;  

    public View getHeader() {  
        return header;  
    }  

    public View getFooter() {  
        return footer;  
    }  

    public void setIsPullDownEnable(boolean isPullDownEnable) {  
            this.isPullDownEnable = isPullDownEnable;  
    }  

    public void setIsPullUpEnable(boolean isPullUpEnable) {  
        this.isPullUpEnable = isPullUpEnable;  
    }  

   /**
    * The footer comes from child index 2 in initChild, so inflation must have supplied a third
    * child.
    */
   public void hideFooter(){
	    footer.setVisibility(View.GONE);
	}
}
