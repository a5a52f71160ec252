/*
 * Watches swipes on a chat input box and, on a rightward fling, changes the hint text according to
 * the privacy flag given at construction. The caller attaches the listener from
 * getMyOnTouchListener to the EditText. That listener feeds every touch event to a GestureDetector
 * whose listener acts only in onFling.
 */
package com.dordania.views.components;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

/**
 *手势事件控制
 */
public class EditTextGestureControl {

	private String TAG = "MyGestureControl";
	private EditText mSendEditText;
	private MyOnTouchListener myOnTouchListener;
	private GestureDetector mGestureDetector;
	private Boolean myPrivacy;	//聊天对象私密状态

	/**
	 *手势事件控制
	 *
	 * @param v 输入框
	 * @param isPrivacy 聊天对象私密状态
	 */
	public EditTextGestureControl(View v, Boolean isPrivacy) {
		myPrivacy = isPrivacy;
		mSendEditText = (EditText) v;
		myOnTouchListener = new MyOnTouchListener();
		mGestureDetector = new GestureDetector(new MyOnGestureListener());
	}

	/**
	 * 监听
	 * @return
     */
	public MyOnTouchListener getMyOnTouchListener() {
		return myOnTouchListener;
	}

	public class MyOnTouchListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			mGestureDetector.onTouchEvent(event);
			// Returning false leaves the EditText to handle every touch itself, so typing and
			// cursor taps still work.
			return false;
		}
	}

	public class MyOnGestureListener implements GestureDetector.OnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			return false;//此时还不能判定是否是滑动手势，故默认返回false
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// Counts as a swipe only when vertical travel is at most 50 px, rightward travel
			// exceeds 10 px and velocityX is nonzero. A move from (100,200) to (180,230) passes
			// the distance checks, while a move to (180,260) fails on its 60 px of vertical
			// travel.
			if (e1 != null && e2 != null && !(Math.abs(e2.getY() - e1.getY()) > 50)) {
				if (e2.getX() - e1.getX() > 10 && Math.abs(velocityX) > 0) {
					// The flag is fixed at construction, so every qualifying fling sets the same
					// hint.
					if (myPrivacy) {
						mSendEditText.setHint("切换到隐私模式");
					} else {
						mSendEditText.setHint("切换到正常模式");
					}
					e1.setAction(MotionEvent.ACTION_CANCEL);
					e2.setAction(MotionEvent.ACTION_CANCEL);
					return true;//给个true,消掉e1，e2,消息不再传递
				} else {
					return false;
				}
			} else {
				return false;
			}
		}
	}
}
