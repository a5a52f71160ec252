/*
 * Shows a recommended module as a card with a title bar name, item title, description and picture,
 * and opens ModuleActivity when tapped. setData fills the texts and resets the picture to the
 * default drawable. The real picture is fetched when the view is attached to a window.
 * requestImage reads the stored module, so setData must be called before the view is attached.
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
import com.dordania.models.DRecommendModule;
import com.dordania.utils.ImageFetcher;

public class ModuleItemView extends LinearLayout{

	private DRecommendModule mData;

	private TextView mTitlebarTitleTxt;
	private TextView mBodyTitleTxt;
	private TextView mBodyIntoTxt;
	private ImageView mBodyPicImg;
	
	public ModuleItemView(Context context) {
		super(context);
		initView();
	}
	
	private void initView() {
		inflate(getContext(), R.layout.wz_module_item_view, this);
		
		this.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Intent intent = new Intent(getContext(), ModuleActivity.class);
				// Without data the activity still starts but gets no extra, so ModuleActivity
				// shows no module name or pages.
				if(mData!=null){
					// Uses the same key that ModuleActivity.initExtras reads with getParcelable.
					intent.putExtra(ModuleActivity.EXTRAS_MODULE_DATA, mData);
				}
				getContext().startActivity(intent);
			}
		});
		
		mTitlebarTitleTxt = (TextView) findViewById(R.id.titlebar_title_txt);
		mBodyTitleTxt = (TextView) findViewById(R.id.body_title_txt);
		mBodyIntoTxt = (TextView) findViewById(R.id.body_into_txt);
		mBodyPicImg = (ImageView) findViewById(R.id.body_pic_img);
	}
	
	public void setData(DRecommendModule data){
		mData = data;
		
		mTitlebarTitleTxt.setText(mData.moduleName);
		mBodyIntoTxt.setText(data.itemDesc);
		mBodyTitleTxt.setText(mData.itemName);
		// Resets a reused view to the placeholder so the previous module's picture is not shown
		// while the new one loads.
		mBodyPicImg.setImageResource(R.drawable.wz_default_pic);

	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		requestImage(mData);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	public void requestImage(DRecommendModule wrap) {

		// Loads only when an icon URL exists; otherwise the placeholder set in setData stays.
		if(!TextUtils.isEmpty(wrap.itemIconUrl)){
			ImageFetcher.loadWithThumb(wrap.itemIconUrl, mBodyPicImg, R.drawable.wz_default_pic);
		}
		

	}
}
