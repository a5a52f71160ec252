package com.dordania.views.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * Android 键盘的显示和隐藏切换
 */
public class InputEventCallbackLayout extends LinearLayout {

	public static final String TAG = "TAG";
	private InputHideShowCallback callback = null;

	public enum State {
		HIDE,SHOW
	} ;
	
	private boolean flag = false;
	private State curState = State.HIDE;

	public InputEventCallbackLayout(Context context) {
		super(context);
	}

	public InputEventCallbackLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public InputEventCallbackLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * 键盘的显示和隐藏切换
	 * @param w
	 * @param h
	 * @param oldw
	 * @param oldh
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// 把第一次获取的值作为基准，即不存在键盘的值
		if(!flag){
			flag = true;
			return;
		}
		// 当 h 小于 oldh 时表示 键盘被弹出
		// 当 h 大于 oldh 时表示 键盘被隐藏
		// h和oldh 相差300像素以上才认为是键盘有效关闭
		if (Math.abs(h - oldh) > 300) {
			// The state follows the direction of any change above 300 px: a shrink reports SHOW,
			// a growth reports HIDE. For example, a height going from 1800 to 1100 reports SHOW.
			if(h < oldh){
				curState = State.SHOW;
			}else{
				curState = State.HIDE;
			}
			
			if(null != callback){
				callback.onHideShowCallback(curState);
			}
		}
	}

	public void registInputHideShowCallback(InputHideShowCallback callback) {
		this.callback = callback;
	}

	public interface InputHideShowCallback {
		public void onHideShowCallback(State state);
	}

}
