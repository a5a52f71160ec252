/*
 * Turns a rightward fling on a view into a back navigation of the hosting activity, with a
 * slide-in-from-left animation. The constructor builds the touch listener and a gesture detector
 * that feeds this gesture listener. Callers fetch the touch listener and install it on a view, and
 * it hands each touch event to the detector. The fling handler casts the stored context to
 * Activity, so the context must be one.
 */
package com.dordania.views.components;

import android.app.Activity;
import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.dordania.R;

public class MyGestureControl {
	
	private String TAG = "MyGestureControl";
		
	private Context mContext;
	
	private GestureDetector mGestureDetector; // 手势监测器：检测手势变化，通知OnGestureListener
	
	private MyOnTouchListener myOnTouchListener; // 该监听器需要安装给需要手势功能的对象
	
	public MyOnTouchListener getMyOnTouchListener()
	{
		return myOnTouchListener;
	}
	
	public class MyOnTouchListener implements View.OnTouchListener{
		
		@Override
		public boolean onTouch(View v, MotionEvent event) 
		{
			mGestureDetector.onTouchEvent(event);
			// Returning false leaves the event unconsumed, so the view's own touch handling still
			// runs next to gesture detection.
			return false;
		}
	}
	
	public class MyOnGestureListener implements GestureDetector.OnGestureListener
	{
		@Override
		public boolean onDown(MotionEvent e) 
		{
			return false;
		}	
		
		public boolean onSingleTapUp(MotionEvent e)
		{
			return false;
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) 
		{
			// Stays false unless the back navigation runs. For example, a fling from x=10 to x=150
			// with 20 px of vertical drift goes back, while the same fling with 60 px of drift is
			// rejected.
			boolean isTest = false;
			
		    if (e1 != null && e2 != null) 
		    {
		    	if (Math.abs(e2.getY() - e1.getY()) > 50) // 纵向偏移过大时不视为向右滑动
		        {
		        	return false;
		        }
		    	
			    if (e2.getX() - e1.getX() > 100 && Math.abs(velocityX) > 0) // 向右滑动时执行返回
			    {
				 
				     ((Activity) mContext).onBackPressed();
				     ((Activity) mContext).overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
			      
				     // Both events of the fling are marked as cancelled once the activity has been
				     // asked to go back.
				     e1.setAction(MotionEvent.ACTION_CANCEL);
				     e2.setAction(MotionEvent.ACTION_CANCEL);
				     isTest = true;
			    }
		     }
		     return isTest;
		}
		
		@Override
		public void onLongPress(MotionEvent e) 
		{
		}
		
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) 
		{
			return false;
		}
		
		@Override
		public void onShowPress(MotionEvent e) 
		{
		}
	} 

	public MyGestureControl(Context context)
	{
		this.mContext = context;
		
		myOnTouchListener = new MyOnTouchListener();
		// Created after the touch listener, but that listener only reads the detector when a touch
		// arrives, so this order is harmless.
		mGestureDetector = new GestureDetector(new MyOnGestureListener());
	}
	
}
