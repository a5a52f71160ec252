/*
 * Square panel that places up to five round avatars in fixed arrangements chosen by how many URLs
 * it holds. setDatas copies the URLs and requests layout; onMeasure makes the panel as tall as it
 * is wide and, while needInit is set, rebuilds the child views and starts their image loads.
 * onLayout then places each child at the bounds stored in its Position. needInit keeps later
 * measure passes from rebuilding the children until new data arrives.
 */
package com.dordania.views.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.dordania.R;
import com.dordania.utils.ImageFetcher;
import com.dordania.utils.WZLog;
import com.dordania.views.roundedimageview.RoundedImageView;

import java.util.ArrayList;
import java.util.List;

public class AvatarPanelView extends RelativeLayout{
	
	private final String TAG = "AvatarPanelView";
	/**
	 * URLs are copied here, so later changes to the caller's list have no effect.
	 */
	private ArrayList<String> mAvatarUrls = new ArrayList<String>();
	private ArrayList<Position> mAvatarsViews = new ArrayList<Position>();
	private boolean needInit = true;

	/**
	 * 删除所有头像，数据丢失
	 */
	public void recycle(){
		mAvatarUrls.clear();
		mAvatarsViews.clear();
		mAvatarsViews = null;
	}
	
	public void setDatas(List<String> avatarUrls){
		if (avatarUrls != null) {
			needInit = true;
			mAvatarUrls.clear();
			mAvatarUrls.addAll(avatarUrls);
			// onMeasure rebuilds the views; a panel already laid out runs it again only after a
			// layout request.
			this.requestLayout();
			this.postInvalidate();
		}
	}
	
	public AvatarPanelView(Context context) {
		this(context,null);
	}

	public AvatarPanelView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AvatarPanelView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
		setMeasuredDimension(parentWidth, parentWidth);
		// The panel width drives every avatar size and offset computed here.
		getSubWidth(parentWidth, mAvatarUrls.size());
	}

	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		View child;
		// Children are placed only from mAvatarsViews, and the parent bounds passed in are not
		// used.
		for (Position pos : mAvatarsViews) {
			child = pos.view;
			child.layout(pos.left, pos.top , pos.right, pos.bottom );
		}
	}
	/**
	 * 按头像数量排布子控件并加载头像
	 * @param parentWidth
	 * @param subCount
	 */
	private void getSubWidth(int parentWidth, int subCount) {
		if (!needInit) {
			WZLog.i(TAG, "do not need init view");
			return;
		}
		// Old avatars are removed before any new arrangement, so an empty URL list leaves the
		// panel blank.
		removeAllViews();
		mAvatarsViews.clear();
		// 偏移量均为相对父控件宽度的比例
		switch (subCount) {
		case 1:
			float w = parentWidth*0.5f ;
			addAvatarV(parentWidth, w, 0.0f, 0.0f);
			break;
		case 2:
			w = parentWidth*0.25f;
			addAvatarV(parentWidth, w, 0.07322331f, 0.07322331f);
			addAvatarV(parentWidth, w, 0.42677668f, 0.42677668f);
			break;
		case 3:
			w = parentWidth*0.2320508f;
			addAvatarV(parentWidth, w, 2.7755576e-17f, 0.2679492f);
			addAvatarV(parentWidth, w, 0.40192378f, 0.5f);
			addAvatarV(parentWidth, w, 0.40192378f, 0.035898384f);
			break;
		case 4:
			w = parentWidth*0.20710678f;
			addAvatarV(parentWidth, w, 0.08578644f, 0.08578644f);
			addAvatarV(parentWidth, w, 0.5f, 0.08578644f);
			addAvatarV(parentWidth, w, 0.08578644f, 0.5f);
			addAvatarV(parentWidth, w, 0.5f, 0.5f);
			break;
		case 0:
			// Returns before needInit is cleared, so the next measure pass runs this again.
			return;
		default:
			// Five or more URLs share this one arrangement, and only the first five are shown.
			w = parentWidth * 0.18509595f;
			addAvatarV(parentWidth, w, 0.0f, 0.31490403f);
			addAvatarV(parentWidth, w, 0.21759334f, 0.6143956f);
			addAvatarV(parentWidth, w, 0.56966674f, 0.5f);
			addAvatarV(parentWidth, w, 0.56966674f, 0.1298081f);
			addAvatarV(parentWidth, w, 0.21759334f, 0.015412501f);
		}
		if (mAvatarsViews.size() != 0) {
			int i = 0;
			for (Position pos : mAvatarsViews) {
				// Views were added in the same order as the URLs, so the i-th URL goes to the i-th
				// position.
				ImageFetcher.loadAvatarImage(mAvatarUrls.get(i), pos.view);
				i++;
			}
			// Cleared only after views were built and their loads started.
			needInit = false;
		}
	}
	private void addAvatarV(float parentWidth, float itemWidth, float top, float left) {
		Position position = new Position();
		position.view = getView();
		position.view.setImageResource(R.drawable.wz_face_male);
		position.top = (int) (top*parentWidth);
		// Sizes use twice itemWidth: with one URL in a 400 px panel, w is 200, so the avatar spans
		// 0 to 400 both ways and fills the panel.
		position.bottom = (int) (top*parentWidth + itemWidth*2);
		position.left = (int) (left*parentWidth);
		position.right = (int) (left*parentWidth + itemWidth*2);
		mAvatarsViews.add(position);
		addView(position.view);
	}
	private RoundedImageView getView(){
		RoundedImageView view = (RoundedImageView)LayoutInflater.from(getContext()).inflate(R.layout.wz_item_avatar, null);
		return view;
	}
	private class Position{
		RoundedImageView view;
		int top;
		int left;
		int bottom;
		int right;
	}
}
