/*
 * Static helpers for local files and image bytes: checking that a file exists and its size,
 * deleting, creating a folder with or without a .nomedia marker, turning a Uri into a file path,
 * cutting extensions out of names, and guessing an image suffix from header bytes. The methods
 * share no state and can be called in any order. Most failures are logged through WZLog, or
 * printed, and turned into a default return value instead of being thrown.
 */
package com.dordania.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

public class FileUtil {
	private static final String TAG = "FileUtil";

	/**
	 * A null path makes the File constructor throw NullPointerException; the catch logs it and the
	 * method returns false.
	 */
	public static boolean isFileExists(String filePath) {
		boolean isFileExists = false;
		try {
			File file = new File(filePath);
			if (file.exists()) {
				file = new File(filePath);
				isFileExists = file.exists();
			}
		} catch (Exception e) {
			WZLog.e(TAG, "isFileExists()", e);

		}
		return isFileExists;
	}

	/**
	 * Three outcomes: 0 for a null or empty path, the byte length for an existing file, and -1
	 * when the file is missing or an error occurs. An existing empty file also returns 0.
	 */
	public static long getFileSize(String path) {
		if (TextUtils.isEmpty(path)) {
			return 0;
		}
		try {
			File file = new File(path);
			if (file.exists()) {
				return file.length();
			}
		} catch (Exception e) {
			WZLog.e(TAG, "getFileSize()", e);

		}
		return -1;

	}

	/**
	 * Null or empty paths are ignored. A missing file is only logged and never reported to the
	 * caller.
	 */
	public static void deleteFile(String path) {
		if (path == null || path.length() == 0) {
			return;
		}
		File file = new File(path);
		if (file.exists()) {
			file.delete();
			WZLog.d(TAG, "delete " + path + " success");
		} else {
			WZLog.d(TAG, "delete " + path + " not exist! ");
		}
	}

	/**
	 * Creates a .nomedia file in the folder so that media scanners skip it.
	 */
	private static void createNoMediaFile(File path) {
		// Any failure while creating the marker is logged and swallowed, so this step never throws
		// into makeFolder.
		try {
			File file = new File(path, ".nomedia");
			if (!file.exists()) {
				file.createNewFile();
			}
		} catch (Throwable t) {
			WZLog.e("UIUtil", "createNoMediatFile ", t);
		}
	}

	private static void removeNoMediaFile(File path) {
		File file = new File(path, ".nomedia");
		if (file.exists()) {
			file.delete();
		}
	}

	public static void makeFolder(File path) {
		makeFolder(path, true);
	}

	/**
	 * @param path
	 * @param isNoMedia whether the folder keeps a .nomedia file
	 */
	public static void makeFolder(File path, boolean isNoMedia) {
		path.mkdirs();
		if (isNoMedia) {
			createNoMediaFile(path);
		} else {
			// Passing false deletes an existing marker, so calling makeFolder again with the other
			// flag switches scanner visibility either way.
			removeNoMediaFile(path);
		}
	}

	public static String getPathFromUri(Uri selectedImage, Context context) {
		String filePath = null;
		if (selectedImage.toString().startsWith("file:///")) {
			try {
				File imagefile = new File(new URI(selectedImage.toString()));
				filePath = imagefile.getAbsolutePath();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		} else {
			String[] filePathColumn = { MediaStore.Images.Media.DATA };
			Cursor cursor = context.getContentResolver().query(selectedImage, filePathColumn, null, null, null);
			if (cursor != null) {
				try {
					if (cursor.moveToFirst()) {
						int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
						if (columnIndex >= 0) {
							filePath = cursor.getString(columnIndex);
						}
					}
				} finally {
					// Closing in finally releases the cursor even if reading the row throws.
					cursor.close();
				}
			}
		}

		return filePath;
	}

	/**
	 * Returns the extension without the dot, or the lower-cased name when there is none.
	 */
	public static String getExtensionName(String filename) {
		if (filename == null) {
			return null;
		}
		// Only the no-dot fallback uses the lowered copy, so a found extension keeps its case:
		// "Photo.JPG" gives "JPG" and "README" gives "readme". A trailing dot also falls back, so
		// "a." gives "a.".
		String tmp = filename.toLowerCase(Locale.US);// insensitive case
		if (filename.length() > 0) {
			int dot = filename.lastIndexOf('.');
			if ((dot >-1) && (dot < (filename.length() - 1))) {
				return filename.substring(dot + 1);
			}
		}
		return tmp;
	}

	/**
	* Returns the lower-cased suffix including the dot, or an empty string.
	*/
	public static String getSuffixNameOrEmpty(String filename) {
		String tmp = "";
		if (filename != null && filename.length() > 0) {
			int dot = filename.lastIndexOf('.');
			// The dot must not be the last character: "x.Tar.GZ" gives ".gz", "a." gives "", and
			// ".bashrc" gives ".bashrc" because a dot at index 0 still qualifies.
			if ((dot >-1) && (dot < (filename.length() - 1))) {
				tmp =  filename.substring(dot).toLowerCase(Locale.US);
			}
		}
		return tmp;
	}
	
	/**
	 * Returns the part after the last dot, or the lower-cased name when there is none.
	 */
	public static String getName(String filename) {
		String tmp = filename == null ? null : filename.toLowerCase(Locale.US);// insensitive case
		if (filename != null && filename.length() > 0) {
			int dot = filename.lastIndexOf('.');
			// Same rule as getExtensionName: "x.Y" gives "Y", and a name with no usable dot is
			// returned lower-cased.
			if ((dot >-1) && (dot < (filename.length() - 1))) {
				return filename.substring(dot + 1);
			}
		}
		return tmp;
	}
	
	/**
	 * Checks ASCII header bytes: a PNG signature has "PNG" at offsets 1–3, a GIF starts with
	 * "GIF", and a JFIF JPEG has "JFIF" at 6–9. Unmatched data defaults to ".jpg". When the first
	 * two checks fail, the array needs at least ten bytes, or indexing throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static String getImageFileSuffix(byte[] imageData) {
		String type = ".jpg";
		if (imageData[1] == 'P' && imageData[2] == 'N' && imageData[3] == 'G') {
			type = ".png";
		}
		else if (imageData[0] == 'G' && imageData[1] == 'I' && imageData[2] == 'F') {
			type = ".gif";
		}
		else if (imageData[6] == 'J' && imageData[7] == 'F' && imageData[8] == 'I' && imageData[9] == 'F') {
			type = ".jpg";
		}
		return type;
	}
}
