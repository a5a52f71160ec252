/*
 * Lays out a fixed folder tree on external storage and saves voice, image and bitmap data into it.
 * A private base-directory getter roots every folder path, and most getters only build File
 * objects, so initialFileSys must run first to create the folders before the save methods write
 * into them. The byte-array savers return the built path in every case, while the bitmap saver
 * returns null when writing or compression fails. The constructor stores the application in a
 * static field shared by all instances.
 */
package com.dordania.managers;

import android.graphics.Bitmap;
import android.os.Environment;

import com.dordania.DordaNiaApplication;
import com.dordania.utils.UtilsMD5;
import com.dordania.utils.UtilsTime;
import com.dordania.utils.WZLog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 
 * 
 * The directory is used to save files created or downloaded
 *
 */
public class FileSystemManager extends BaseManager {
	
	/**
	 * Assigned by the constructor, so each new instance replaces the value seen by every other
	 * instance.
	 */
	private static DordaNiaApplication app;
	
	/**
	 * Resolved once when the class loads, so every path built here uses the storage root known at
	 * that moment.
	 */
	private static final File STORAGE_DIRECTORY = Environment.getExternalStorageDirectory();
	
	public FileSystemManager(DordaNiaApplication app) {
		FileSystemManager.app = app;
	}
	
	private static File getBaseDir() {
		// Every folder in this class sits under this one, so changing the name moves all stored
		// files.
		File BASE_DIR = new File(STORAGE_DIRECTORY, "YuanTong");
		return BASE_DIR;
	}
	
	/**
	 * 
	 * @return {@link File} audios directory
	 */
	public static File getVoiceDir() {
		File VOICE_DIR = new File(getBaseDir(), "voices");
		return VOICE_DIR;
	}

	/**
	 * Temp directory returned stores temp files 
	 * 
	 * @return {@link File}
	 */
	public static File getTempDir() {
		File TEMP_DIR = new File(getBaseDir(), "temps");
		return TEMP_DIR;
	}
	
	/**
	 * @return {@link File}
	 */
	public static File getImageDir() {
		File IMAGE_DIR = new File(getBaseDir(), "images");
		return IMAGE_DIR;
	}
	/**
	 * @return {@link File}
	 */
	public static File getUpdateDir() {
		File UPDATE_DIR = new File(getBaseDir(), "update");
		return UPDATE_DIR;
	}
	
	/**
	 * Only builds the path; the file is not created, and abandonAudioMsg deletes this same fixed
	 * name.
	 */
	public static File getTempAudioFile() { 
		File tempAudioFile = new File(getTempDir(), "tempAudio.amr");
	    return tempAudioFile;
	}
	public static File getUpdateFile() { 
		File tempAudioFile = new File(getUpdateDir(), "update.apk");
	    return tempAudioFile;
	}
	/**
	 * Unlike the other getters, this creates an empty file when none exists. If creation throws,
	 * for example because the temps folder is missing, the trace is printed and the File is still
	 * returned.
	 */
	public static File getTempImageFile() {
		File tempImageFile = new File(getTempDir(), "tempImage.jpg");
		try {
	        if(!tempImageFile.exists()) {
	            tempImageFile.createNewFile();
	        }
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
	    return tempImageFile;
	}

	public void initialFileSys() {
		
		try {
			// Each folder is made only if absent, so repeated calls create nothing new. The first
			// mkdirs failure throws and skips every later folder, and the catch below only prints
			// it. The videos, files and downloads folders have no getters in this class.
			File BASE_DIR = getBaseDir();
			if(!BASE_DIR.exists()) {
				if(!BASE_DIR.mkdirs()) {
					throw new IOException("database directory create fail! BASE");
				}else 
					WZLog.d(TAG, "Create Directory " + BASE_DIR.getAbsolutePath() + " succ!");
			}
			
			File IMAGE_DIR = new File(BASE_DIR, "images");
			if(!IMAGE_DIR.exists()) {
				if(!IMAGE_DIR.mkdirs()) {
					throw new IOException("database directory create fail! IMAGE");
				}else 
					WZLog.d(TAG, "Create Directory " + IMAGE_DIR.getAbsolutePath() + " succ!");
			}
			
			File VOICE_DIR = new File(BASE_DIR, "voices");
			if(!VOICE_DIR.exists()) {
				if(!VOICE_DIR.mkdirs()) {
					throw new IOException("database directory create fail! VOICE");
				}else 
					WZLog.d(TAG, "Create Directory " + VOICE_DIR.getAbsolutePath() + " succ!");
			}
			
			File VIDEO_DIR = new File(BASE_DIR, "videos");
			if(!VIDEO_DIR.exists()) {
				if(!VIDEO_DIR.mkdirs()) {
					throw new IOException("database directory create fail! VIDEO");
				}else 
					WZLog.d(TAG, "Create Directory " + VIDEO_DIR.getAbsolutePath() + " succ!");
			}
			
			File FILE_DIR = new File(BASE_DIR, "files");
			if(!FILE_DIR.exists()) {
				if(!FILE_DIR.mkdirs()) {
					throw new IOException("database directory create fail! FILE");
				}else 
					WZLog.d(TAG, "Create Directory " + FILE_DIR.getAbsolutePath() + " succ!");
			}
			
			File DOWNLOAD_DIR = new File(BASE_DIR, "downloads");
			if(!DOWNLOAD_DIR.exists()) {
				if(!DOWNLOAD_DIR.mkdirs()) {
					throw new IOException("database directory create fail! DOWNLOAD");
				}else 
					WZLog.d(TAG, "Create Directory " + DOWNLOAD_DIR.getAbsolutePath() + " succ!");
			}
			
			File TEMP_DIR = new File(BASE_DIR, "temps");
			if(!TEMP_DIR.exists()) {
				if(!TEMP_DIR.mkdirs()) {
					throw new IOException("database directory create fail! TEMP");
				}else 
					WZLog.d(TAG, "Create Directory " + TEMP_DIR.getAbsolutePath() + " succ!");
			}
			
			File UPDATE_DIR = new File(BASE_DIR, "update");
			if(!UPDATE_DIR.exists()) {
				if(!UPDATE_DIR.mkdirs()) {
					throw new IOException("database directory create fail! UPDATE");
				}else 
					WZLog.d(TAG, "Create Directory " + UPDATE_DIR.getAbsolutePath() + " succ!");
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	
	
	public static String saveVoiceFile(byte[] voice){
		StringBuilder filePath=new StringBuilder();
		filePath.append(getVoiceDir().getAbsolutePath());
		// The name comes from the content's MD5, so identical voice data maps to the same file and
		// overwrites it.
		String fileName=UtilsMD5.getMD5String(voice);
		filePath.append("/msg_").append(fileName).append(".amr");
		try {
			FileOutputStream fileOutputStream=new FileOutputStream(filePath.toString(), false);
			fileOutputStream.write(voice);
			fileOutputStream.flush();
			fileOutputStream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Returned even when the write above failed, because the catches only print the error.
		return filePath.toString();
	}
	
	public static String saveImageFile(byte[] imageContent){
		StringBuilder filePath=new StringBuilder();
		// Content images go to the temps folder, not the images folder, named by their MD5 like
		// voice files.
		filePath.append(getTempDir().getAbsolutePath());
		String fileName=UtilsMD5.getMD5String(imageContent);
		filePath.append("/").append(fileName).append(".jpg");
		try {
			FileOutputStream fileOutputStream=new FileOutputStream(filePath.toString(), false);
			fileOutputStream.write(imageContent);
			fileOutputStream.flush();
			fileOutputStream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return filePath.toString();

	}
	
	public static String saveImageFile(Bitmap bitmap){
		StringBuilder filePath=new StringBuilder();
		filePath.append(getImageDir().getAbsolutePath());
		// Names use the current time in seconds; a numeric suffix keeps bitmaps saved within the
		// same second on separate paths.
		String name = String.valueOf(UtilsTime.getCurrentTimeInSecond());
		int n = 0;
		while (new File(filePath + "/" + name + (n > 0 ? "_" + n : "") + ".jpg").exists()) n++;
		filePath.append("/").append(name).append(n > 0 ? "_" + n : "").append(".jpg");
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(filePath.toString(),false);
			BufferedOutputStream bos = new BufferedOutputStream(fos);  
			// JPEG at quality 100. compress returns false on failure; the stream is still flushed
			// and closed, the file stays on disk, and null is returned.
			boolean compressed = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);  
			bos.flush();  
			bos.close();  
			if (!compressed) return null;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} 
		return filePath.toString();
	}

	/**
	 * Removes the fixed temp audio file if present; the result of delete is not checked.
	 */
	public static void abandonAudioMsg() {
		File file = FileSystemManager.getTempAudioFile();
		if(file.exists()) file.delete();
	}
	
	
	
}
