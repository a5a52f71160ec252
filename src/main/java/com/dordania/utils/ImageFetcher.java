/*
 * Loads images through Picasso, always with the application context from DordaNiaApplication. The
 * view loaders first cancel any pending request on the view. They prefix relative paths with a
 * host from common.GlobalConfig, turn blank URLs into null with excludeEmptyUrl, and show a
 * placeholder drawable while loading and on error. The Bitmap helpers instead block, either
 * through Picasso's get(), which must not run on the main thread, or through BitmapFactory, and
 * return null on IOException.
 */
package com.dordania.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.dordania.R;
import com.dordania.DordaNiaApplication;

import java.io.IOException;

public class ImageFetcher {
	/**
	 * Width cap shared by both fetcherLocalImage variants: one derives a decode sample size from
	 * it, the other scales the target size down to it.
	 */
	public static final int IMAGE_MAX_WIDTH = 800;

	public static void loadImageCommunityImage(String url, ImageView imageView){
		if (imageView != null) {
			// Cancelling first drops any earlier request still bound to this view, so the image
			// for the new URL is the one that lands.
			cancelImageRequest(imageView);
		}
		
		if(url != null){			
			// The test is contains, not startsWith: "img/1.png" gets the host prepended, while an
			// https URL is left alone because it contains "http".
			if(!url.contains("http")){
				url = common.GlobalConfig.HOST_COMMUNITY_IMAGE + url;
			}				
		}
				
		// A null URL makes Picasso start no request and only show the placeholder.
		Picasso.with(DordaNiaApplication.getSelf().getApplicationContext()).load(excludeEmptyUrl(url))
			   .placeholder(R.drawable.wz_chosen_image_laoding)
			   .error(R.drawable.wz_chosen_image_laoding)
			   .into(imageView);
	}
	
	public static void loadImageFromLocal(String path, ImageView imageView){
		if (imageView != null) {
			cancelImageRequest(imageView);
		}
		
		// The file: prefix makes Picasso read the path as a local file. A 120x120 resize with
		// centerCrop fills a square thumbnail and crops the longer side.
		Picasso.with(DordaNiaApplication.getSelf())
	       .load("file:"+path)
	       .placeholder(R.drawable.wz_chosen_image_laoding)
	       .error(R.drawable.wz_chosen_image_laoding)
	       .resize(120, 120)
	       .centerCrop()
	       .into(imageView);
	}
	
	public static void loadAvatarImage(String url, ImageView avatar) {
		loadAvatarImage(url, avatar, R.drawable.wz_face_male);
	}
	
	public static void loadOfficialAvatarImage(String url, ImageView avatar) {
		loadAvatarImage(url, avatar, R.drawable.wz_default_assistant);
	}
	
	/**
	 * Translates the Const avatar codes 411, 412 and 413 into the male, female and default
	 * drawables. Any other value, such as a real R.drawable id, is passed on unchanged.
	 */
	public static void loadAvatar(String url, ImageView avatar, int defaultDrawableId) {
		if (defaultDrawableId == Const.DEFAULT_AVATAR_MALE) {
			loadAvatarImage(url, avatar, R.drawable.wz_face_male);
		} else if (defaultDrawableId == Const.DEFAULT_AVATAR_FEMALE) {
			loadAvatarImage(url, avatar, R.drawable.wz_face_female);
		} else if (defaultDrawableId == Const.DEFAULT_AVATAR_OTHER) {
			loadAvatarImage(url, avatar, R.drawable.wz_default_pic);
		} else {
			loadAvatarImage(url, avatar, defaultDrawableId);
		}
	}
	
	public static void loadAvatarImage(String url, ImageView imageView, int defaultDrawableId) {	
		if (imageView != null) {
			cancelImageRequest(imageView);
		}
		
		if(url != null){			
			if(!url.contains("http")){
				url = common.GlobalConfig.HOST_AVATAR + url;
			}				
		}
				
		Picasso.with(DordaNiaApplication.getSelf().getApplicationContext()).load(excludeEmptyUrl(url))
			   .placeholder(defaultDrawableId)
			   .error(defaultDrawableId)
			   .into(imageView);
	}
	
	public static void loadIMImage(String url, ImageView imageView) {
		if (imageView != null) {
			cancelImageRequest(imageView);
		}
		
		if(url != null){			
			if(!url.contains("http")){
				url = common.GlobalConfig.HOST_IM_IMAGE + url;
			}				
		}
		
		Picasso.with(DordaNiaApplication.getSelf().getApplicationContext()).load(excludeEmptyUrl(url))
			   .placeholder(R.drawable.wz_chosen_image_laoding)
			   .error(R.drawable.wz_chosen_image_laoding)
			   .into(imageView);
	}

	/**
	 * Picasso rejects an empty path but treats null as "placeholder only", so empty or
	 * whitespace-only strings become null. Null itself passes through.
	 */
	private static String excludeEmptyUrl(String url) {
		if(url != null && url.trim().length() == 0) {
			url = null;
		}
		return url;
	}
	
	/**
	 * No host prefix is added here, so the URL must already be loadable as given.
	 */
	public static void loadWithThumb(String url, ImageView imageView, int resourceId) {
		if (imageView != null) {
			cancelImageRequest(imageView);
		}
		
		Picasso.with(DordaNiaApplication.getSelf().getApplicationContext()).load(excludeEmptyUrl(url))
			   .placeholder(resourceId)
			   .error(resourceId)
			   .into(imageView);
	}
	
	/**
	 * Reads the EXIF orientation and decodes the file with BitmapFactory, then rotates by 90, 180
	 * or 270 degrees. Flipped or undefined orientations leave the bitmap unrotated. imageWidth
	 * comes from the caller and is not read from the file.
	 */
	public static Bitmap fetcherLocalImage(String imagePath, int imageWidth) {
		Bitmap bitmap = null;
		
		try {
			ExifInterface exifInterface = new ExifInterface(imagePath);
			int rotate = 0;
			int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				rotate = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				rotate = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				rotate = 270;
				break;
			default:
				break;
			}
			WZLog.d("ImageFetcher", "rotate = " + rotate);
			
			int inSampleSize = 1; 
			// Worked values: 1600 gives 2, which is even, so 4. 2400 gives 3, which is odd, so 4.
			// 1000 gives 1, so 2. 5600 gives 7, so 8. Widths of 800 or less keep 1. BitmapFactory
			// rounds a sample size down to a power of two, so 6 would decode as 4.
			if(imageWidth > IMAGE_MAX_WIDTH) {
				inSampleSize = imageWidth / IMAGE_MAX_WIDTH;
				if(inSampleSize % 2 == 0) {
					inSampleSize = inSampleSize + 2;
				}else {
					inSampleSize = inSampleSize + 1;
				}
			} 
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inScaled = true;
			options.inSampleSize = inSampleSize;
			bitmap = BitmapFactory.decodeFile(imagePath, options);
			
			if(bitmap != null && rotate > 0) {
				Matrix matrix = new Matrix();
				matrix.setRotate(rotate);
				// outWidth and outHeight hold the sampled decode size, so they match the bitmap's
				// own dimensions. The source bitmap is recycled only after a rotated copy exists.
				Bitmap rotateBitmap = Bitmap.createBitmap(bitmap, 0, 0, options.outWidth, options.outHeight, matrix, true);
				if(rotateBitmap != null) {
					bitmap.recycle();
					bitmap = rotateBitmap;
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return bitmap;
	}
	
	/**
	 * Dimensions that are zero or negative return null without loading. Wider images are scaled to
	 * 800 wide, with the height divided by the same ratio: 1600x1200 has scale 2 and becomes
	 * 800x600. Smaller images keep their size.
	 */
	public static Bitmap fetcherLocalImage(String imagePath, int imageWidth, int imageHeight) {
		Bitmap bitmap = null;
		if(imageHeight > 0 && imageWidth > 0) {
			float targetWidth = 0;
			float targetHeight = 0;
			if(imageWidth > IMAGE_MAX_WIDTH) {
				float scale = imageWidth / (IMAGE_MAX_WIDTH * 1f);		
				targetWidth = IMAGE_MAX_WIDTH;
				targetHeight = imageHeight / scale;
			} else {
				targetWidth = imageWidth;
				targetHeight = imageHeight;
			}
			
			try {
				bitmap = Picasso.with(DordaNiaApplication.getSelf()).load("file:"+imagePath)
						   .placeholder(R.drawable.wz_default_pic)
						   .error(R.drawable.wz_default_pic)
						   .resize((int) targetWidth, (int) targetHeight)
						   .get();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}
	
	/**
	 * Blocks until Picasso returns the rotated bitmap. Relative URLs are not prefixed here.
	 */
	public static Bitmap rotationBitmap(String url, float degrees){
		Bitmap bitmap = null;
		try {
			bitmap = Picasso.with(DordaNiaApplication.getSelf().getApplicationContext()).load(excludeEmptyUrl(url))
				   .rotate(degrees).get();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}
	
	public static Bitmap loadImageBitmap(String url){
		Bitmap bitmap = null;
		try {
			bitmap = Picasso.with(DordaNiaApplication.getSelf().getApplicationContext()).load(excludeEmptyUrl(url))
						.get();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}
	
	/**
	 * Other loaders call this before starting a new load, so a view that is reused receives only
	 * its latest request.
	 */
	public static void cancelImageRequest(ImageView imageView) {
		Picasso.with(DordaNiaApplication.getSelf().getApplicationContext()).cancelRequest(imageView);
	}

}
