/*
 * Displays one module as a grid cell with its name and icon, and opens ModuleActivity for it when
 * tapped. setData binds the module and sets the title, and attaching to a window loads the icon
 * through ImageFetcher. Both the click handler and onAttachedToWindow read mData, so setData has
 * to run before the view is attached or clicked.
 */
package com.dordania.views.discovery;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dordania.R;
import com.dordania.models.DModule;
import com.dordania.utils.ImageFetcher;
import com.dordania.utils.ToastUtils;

public class GridItemView extends LinearLayout {

	private DModule mData;

	private TextView mTitleTxt;
	private ImageView mIconImg;

	public GridItemView(Context context) {
		super(context);
		initView();
	}

	private void initView() {
		inflate(getContext(), R.layout.wz_grid_item_view, this);
		
		this.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only a module with at least one category opens the module screen; an empty list
				// shows a toast instead, so ModuleActivity is never started with no tabs from
				// here.
				if(!mData.categoryList.isEmpty()){
					Intent intent = new Intent(getContext(), ModuleActivity.class);
					intent.putExtra(ModuleActivity.EXTRAS_MODULE_DATA, mData);
					getContext().startActivity(intent);
				}else{
					ToastUtils.show(getContext(), "亲，课件还在紧锣密鼓筹备中，敬请期待...");
				}
		
			}
		});

		mTitleTxt = (TextView) findViewById(R.id.title_txt);
		mIconImg = (ImageView) findViewById(R.id.icon_img);
	}

	public void setData(DModule data) {
		mData = data;
		mTitleTxt.setText(mData.moduleName);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Image loading is deferred until attachment and uses whatever module setData last stored.
		requestImage(mData);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	public void requestImage(DModule wrap) {

		// Skips the fetch when the icon URL is null or empty, leaving the image view as the layout
		// defines it.
		if (!TextUtils.isEmpty(wrap.iconUrl)) {
			ImageFetcher.loadWithThumb(wrap.iconUrl, mIconImg,
					R.drawable.wz_default_pic);
		}

	}
}
