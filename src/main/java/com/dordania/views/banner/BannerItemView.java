/*
 * Shows one banner page: setData stores a DBanner and sets its caption, the image is fetched each
 * time the view is attached to a window, and a click opens ActivityWebPageView when the banner has
 * a jump URL. Because setData does not load the image, a banner's data should be set before the
 * view is attached, or requestImage should be called directly.
 */
package com.dordania.views.banner;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dordania.R;
import com.dordania.models.DBanner;
import com.dordania.models.DItem;
import com.dordania.utils.ImageFetcher;
import com.dordania.utils.WZLog;
import com.dordania.views.activitys.ActivityWebPageView;

public class BannerItemView extends LinearLayout {

	private ImageView mBannerImg;
	private TextView mIntroTxt;
	
	private View mBannerLayout;
	
	/**
	 * Starts as an empty DBanner, so attaching or clicking before setData reads the fields of a
	 * real object rather than null.
	 */
	private DBanner mData = new DBanner();
	
	private static String TAG = "BannerView";
	
	
	public BannerItemView(Context context) {
		super(context);
		
		initView();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Fetches on every attach, so a page that comes back into view reloads its image.
		requestImage(mData);
		WZLog.d(TAG,"onAttachedToWindow " +mData.bannerName);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		WZLog.d(TAG,"onDetachedFromWindow " +mData.bannerName);
	}
	
	public void setData(DBanner data) {
		mData = data;
		
		mIntroTxt.setText(mData.bannerName);
		
	}
	
	private void initView() {

		inflate(getContext(), R.layout.wz_discovery_banner_item, this);
		
		setOnClickListener(mBannerClickListener);
		
		mBannerImg = (ImageView) findViewById(R.id.banner_img);
		mIntroTxt = (TextView) findViewById(R.id.intro_txt);
		
	}

	/**
	 * As a field initializer, this runs before the constructor body, so it is already set when
	 * initView registers it.
	 */
	private OnClickListener mBannerClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			// Banners without a jump URL ignore clicks.
			if(!TextUtils.isEmpty(mData.jumpUrl)) {
				Intent it = new Intent(getContext(), ActivityWebPageView.class);
				it.putExtra("needAuth", true); 
				it.putExtra("dItem", new DItem(mData)); 
				getContext().startActivity(it);
			}
			
		}
	};
	
	public void requestImage(DBanner itemWrap) {
		if (!TextUtils.isEmpty(itemWrap.imgUrl)) {
			WZLog.d(TAG,"requestImage:" + itemWrap.imgUrl );
			// Only URLs containing "http:" or "https:" are loaded. Any other URL leaves the image
			// as it was.
			if(itemWrap.imgUrl.contains("http:") || itemWrap.imgUrl.contains("https:")) {
				mBannerImg.setScaleType(ImageView.ScaleType.FIT_XY);
				ImageFetcher.loadWithThumb(itemWrap.imgUrl, mBannerImg, R.drawable.wz_image_turn_laoding);
			}
		}
	}
}
