/*
 * Uploads a Bitmap to one of three server endpoints (chat image, avatar, community image) and
 * returns the `name` field of the server's JSON reply. Each method runs the same sequence on the
 * calling thread: compress to JPEG, write the bytes to a file through FileSystemManager, hash that
 * file, and POST a multipart form containing the hash and the file. The response body is read
 * (gunzipped if the server says so) and parsed with Gson into DUploadImageResult. A finally block
 * shuts the HTTP client down and deletes the temporary file on every path, so no state outlives a
 * call.
 */
package com.dordania.utils;

import android.content.SharedPreferences;
import android.graphics.Bitmap;

import com.google.gson.Gson;
import com.dordania.DordaNiaApplication;
import com.dordania.managers.FileSystemManager;
import com.dordania.models.DUploadImageResult;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Stateless holder of static upload methods; each call builds and discards its own
 * DefaultHttpClient.
 */
public class ImageThread {

	/**
	 * 发送聊天图片
	 * @param photo
	 * @return 图片地址
	 */
	public static String uploadImage(Bitmap photo) {
		// Stays "" unless a 200 reply parses to a non-null result, so callers get "" for non-200
		// replies, unparsable bodies and caught exceptions alike.
		String imageUrl = "";
		DefaultHttpClient httpclient = null;
		// Declared outside the try so the finally block can still delete the file when a later
		// step throws.
		File photoFile = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Quality 100 is the maximum JPEG setting, so the file is as large as JPEG produces
			// for this bitmap.
			photo.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			
			// The bytes go to disk first because both the MD5 helper and FileBody read from a File
			// rather than from memory.
			String fileSaveUri =  FileSystemManager.saveImageFile(baos.toByteArray());
			baos.close();
				 			
			photoFile = new File(fileSaveUri);
			// The file's MD5 is sent as the hash_md5 part next to the file itself.
			String md5String =  UtilsMD5.getFileMD5String(photoFile);
		    httpclient = new DefaultHttpClient();
	        HttpPost httppost = new HttpPost(common.GlobalConfig.HOST_UPLOAD_IM_IMAGE);
	        MultipartEntity multi = new MultipartEntity();
	        multi.addPart("hash_md5", new StringBody(md5String));
			FileBody fBody = new FileBody(photoFile);
			multi.addPart("upload_content", fBody);
			SharedPreferences sp = DordaNiaApplication.getSelf().getUserInfoSharedPre();
			// With no stored key the default "" is sent, so the request still goes out with an
			// empty session_key part.
			String sessionKey = sp.getString("user_info_session_key", "");
			multi.addPart("session_key", new StringBody(sessionKey));
			httppost.setEntity(multi);
	        HttpResponse httpResponse = httpclient.execute(httppost);
	        if(httpResponse != null){
		      // Only status 200 has its body read; any other status is just logged and leaves
		      // imageUrl as "".
		      if(httpResponse.getStatusLine().getStatusCode() == 200){
			       InputStream inputStream = httpResponse.getEntity().getContent();
			       byte[] tmp = new byte[1024];
						
		    		Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding");  
					// The header check is case-insensitive, so "GZIP" and "gzip" both select the
					// decompressing stream.
					if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {  
						inputStream = new GZIPInputStream(inputStream);
					}
					
					BufferedInputStream bufIn = new BufferedInputStream(inputStream);  //定义输入缓冲流

					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					// Copies the body in chunks of up to 1024 bytes; read returns -1 at end of
					// stream, which the `<= 0` test treats as done.
					while (true) {
						int numRead = bufIn.read(tmp);
						if (numRead <= 0) {
							break;
						}
						bos.write(tmp, 0, numRead);
					}
					
					// Decoded with the platform default charset, since no charset is passed.
					String result = new String(bos.toByteArray());
				    WZLog.d("ImageThread", "json content :"+result);
					bos.close();
					
					Gson gson = new Gson();
					// Gson returns null for an empty body, which skips the block below and keeps
					// the "" result.
					DUploadImageResult uploadResult = gson.fromJson(result, DUploadImageResult.class);
					if(uploadResult != null){
						WZLog.d("ImageThread", "result  :" + uploadResult.result);
						WZLog.d("ImageThread", "result fail_text :" + uploadResult.fail_text);
						WZLog.d("ImageThread", "result name :" + uploadResult.name);
					   
						WZLog.d("ImageThread", "上传图片成功" );
						// The server's `name` field is what the method returns as the image
						// address.
						imageUrl = uploadResult.name;
					}
					
					//删除聊天图片
					photoFile.delete();
					
				}else{
				   WZLog.d("ImageThread", "上传图片失败" );
			    }
	        }
		
		} catch (ClientProtocolException e1) {
			e1.printStackTrace();
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} finally {
			if (httpclient != null) {
				// Releases the client's connections whether the request succeeded, failed or
				// threw.
				httpclient.getConnectionManager().shutdown();
			}
			if (photoFile != null) {
				// Runs on every path, including exceptions thrown before the success-path delete;
				// after that earlier delete this call finds no file.
				photoFile.delete();
			}
		}
		
		return imageUrl;
		
	}

	/**
	 * 上传头像
	 * 
	 * @param photo
	 * @return 头像地址，出错时为null
	 */
	public static String uploadAvatar(Bitmap photo) {
        // Unlike the chat upload, this method sends no session_key part, and it returns null (not
        // "") when an exception is caught; a non-200 reply or an empty body still yields "".
        String avatarUrl = "";
		DefaultHttpClient httpclient = null;
		File photoFile = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			photo.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			
			String fileSaveUri =  FileSystemManager.saveImageFile(baos.toByteArray());
			baos.close();
				 			
			photoFile = new File(fileSaveUri);
			String md5String =  UtilsMD5.getFileMD5String(photoFile);
		    httpclient = new DefaultHttpClient();
	        // Same multipart layout as uploadImage, sent to the avatar endpoint.
	        HttpPost httppost = new HttpPost(common.GlobalConfig.HOST_UPLOAD_AVATAR);
	        MultipartEntity multi = new MultipartEntity();
	        multi.addPart("hash_md5", new StringBody(md5String));
			FileBody fBody = new FileBody(photoFile);
			multi.addPart("upload_content", fBody);
			httppost.setEntity(multi);
	        HttpResponse httpResponse = httpclient.execute(httppost);
	        if(httpResponse != null){
		      if(httpResponse.getStatusLine().getStatusCode() == 200){
			       InputStream inputStream = httpResponse.getEntity().getContent();
			       byte[] tmp = new byte[1024];
						
		    		Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding");  
					if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {  
						inputStream = new GZIPInputStream(inputStream);
					}
					
					BufferedInputStream bufIn = new BufferedInputStream(inputStream);  //定义输入缓冲流

					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					while (true) {
						int numRead = bufIn.read(tmp);
						if (numRead <= 0) {
							break;
						}
						bos.write(tmp, 0, numRead);
					}
					
					String result = new String(bos.toByteArray());
				    WZLog.d("ImageThread", "json content :"+result);
					bos.close();
					
					Gson gson = new Gson();
					DUploadImageResult uploadResult = gson.fromJson(result, DUploadImageResult.class);
					if(uploadResult != null){
						WZLog.d("ImageThread", "result  :" + uploadResult.result);
						WZLog.d("ImageThread", "result fail_text :" + uploadResult.fail_text);
						WZLog.d("ImageThread", "result name :" + uploadResult.name);
						WZLog.d("ImageThread", "发送图片成功" );

						avatarUrl = uploadResult.name;
					}
					
					//删除临时图片文件
					photoFile.delete();
					
				}else{
				   WZLog.d("ImageThread", "发送图片失败" );
			    }
	        }
		
		} catch (ClientProtocolException e1) {
			e1.printStackTrace();
			// null marks a protocol or I/O failure, letting callers tell it apart from the "" of a
			// non-200 reply.
			avatarUrl = null;
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			avatarUrl = null;
		} catch (IOException e1) {
			e1.printStackTrace();
			avatarUrl = null;
		} finally {
			if (httpclient != null) {
				httpclient.getConnectionManager().shutdown();
			}
			if (photoFile != null) {
				photoFile.delete();
			}
		}
		
		// Example: a 200 reply whose body parses with name "a.jpg" returns "a.jpg", and an
		// IOException while reading returns null.
		return avatarUrl;

	}
	  
	
	/**
	 * 上传社区图片
	 * 
	 * @param photo
	 * @return 图片地址
	 */
	public static String uploadCommunityImage(Bitmap photo) {
		// Same flow and session_key handling as uploadImage; only the endpoint and log text
		// differ, and failures return "".
		String imageUrl = "";
		DefaultHttpClient httpclient = null;
		File photoFile = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			photo.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			
			String fileSaveUri =  FileSystemManager.saveImageFile(baos.toByteArray());
			baos.close();
				 			
			photoFile = new File(fileSaveUri);
			String md5String =  UtilsMD5.getFileMD5String(photoFile);
		    httpclient = new DefaultHttpClient();
	        // Community uploads go to their own endpoint constant.
	        HttpPost httppost = new HttpPost(common.GlobalConfig.HOST_UPLOAD_COMMUNITY_IMAGE);
	        MultipartEntity multi = new MultipartEntity();
	        multi.addPart("hash_md5", new StringBody(md5String));
			FileBody fBody = new FileBody(photoFile);
			multi.addPart("upload_content", fBody);
			SharedPreferences sp = DordaNiaApplication.getSelf().getUserInfoSharedPre();
			String sessionKey = sp.getString("user_info_session_key", "");
			multi.addPart("session_key", new StringBody(sessionKey));
			httppost.setEntity(multi);
	        HttpResponse httpResponse = httpclient.execute(httppost);
	        if(httpResponse != null){
		      if(httpResponse.getStatusLine().getStatusCode() == 200){
			       InputStream inputStream = httpResponse.getEntity().getContent();
			       byte[] tmp = new byte[1024];
						
		    		Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding");  
					if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {  
						inputStream = new GZIPInputStream(inputStream);
					}
					
					BufferedInputStream bufIn = new BufferedInputStream(inputStream);  //定义输入缓冲流

					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					while (true) {
						int numRead = bufIn.read(tmp);
						if (numRead <= 0) {
							break;
						}
						bos.write(tmp, 0, numRead);
					}
					
					String result = new String(bos.toByteArray());
				    WZLog.d("ImageThread", "json content :"+result);
					bos.close();
					
					Gson gson = new Gson();
					DUploadImageResult uploadResult = gson.fromJson(result, DUploadImageResult.class);
					if(uploadResult != null){
						WZLog.d("ImageThread", "result  :" + uploadResult.result);
						WZLog.d("ImageThread", "result fail_text :" + uploadResult.fail_text);
						WZLog.d("ImageThread", "result name :" + uploadResult.name);
					   
						WZLog.d("ImageThread", "上传社区图片成功" );
						imageUrl = uploadResult.name;
					}
					
					//删除临时图片文件
					photoFile.delete();
					
				}else{
				   WZLog.d("ImageThread", "上传社区图片失败" );
			    }
	        }
		
		} catch (ClientProtocolException e1) {
			e1.printStackTrace();
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} finally {
			if (httpclient != null) {
				httpclient.getConnectionManager().shutdown();
			}
			if (photoFile != null) {
				photoFile.delete();
			}
		}
		
		// Returns the server's `name` value, or "" on any failure.
		return imageUrl;
		
	}
}
