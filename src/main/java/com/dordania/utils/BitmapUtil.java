package com.dordania.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Bitmap loading.
 */
public class BitmapUtil {

	/**
	 * Returns null for a null path, a missing file or one that doesn't decode.
	 */
	public static Bitmap loadBitmapFromFilePath(String path) {
		if (path == null) {
			return null;
		}
		return BitmapFactory.decodeFile(path);
	}
}
