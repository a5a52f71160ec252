package com.dordania.download;

import java.util.concurrent.ConcurrentHashMap;

/**httpdownloadutil
 * 管理所有下载请求，以URL为键。
 */
public class HttpDownloadUtil {
	public static final String httpHead = "http://";

	/**
	 * There is one task per exact URL string; adding the same URL again reuses the existing task.
	 */
	static ConcurrentHashMap<String,DownloadTask> downloadTasks = new ConcurrentHashMap<String,DownloadTask>();
	public static void addDownloadTask(String httpUrl, String savePath, long startPos, DownloadTaskListener listener) {
		addDownloadTask(httpUrl, savePath, startPos, listener,-1,-1);
	}
	/**
	 * The entry stays in the map after cancel, so isHttpUrlExist still returns true.
	 */
	public static void cancleDownloadTask(String httpUrl){
		DownloadTask task = downloadTasks.get(httpUrl);
		if(task != null)
			task.onCancel(httpUrl);
	}
	
	/**
	 * This lasts only until the task clears, which restores 10240.
	 */
	public static void setNoifySize(String httpUrl,int size) {
		if(downloadTasks.containsKey(httpUrl))
			downloadTasks.get(httpUrl).notifySize = size;
	}
	
	public static boolean isHttpUrlExist(String Url) {
		return downloadTasks.containsKey(Url);
	}
	
	/** remove the task with the given Url, if it exists
	 * @param Url URL of the task
	 */
	public static void remove(String Url) {
		downloadTasks.remove(Url);
	}
	
	/** Add a new task
	 * @param httpUrl httpUrl path of the file downloaded
	 * @param savePath savePath fileSavePath
	 * @param startPos startPos begin position of the download task
	 * @param listener  listener DownloadTaskListener listener bind to this task
	 * @param tryNum  times of retry
	 * @param tryIntervTime  interval time between retry
	 * @throws RuntimeException
	 */
	public static void addDownloadTask(String httpUrl, String savePath, long startPos, DownloadTaskListener listener,int tryNum,int tryIntervTime) {
		if (!httpUrl.startsWith(httpHead)) {
			throw new RuntimeException("httpUrl must start with " + httpHead);
		}

		if (savePath.endsWith("/") || savePath.endsWith("\\")) {
			throw new RuntimeException("savePath must endWith fileName!");
		}

		int point = httpUrl.indexOf("/", httpHead.length());
		String host, get;
		int port = 80;
		get = "/";
		if (point > 0) {
			host = httpUrl.substring(httpHead.length(), point);
			get = httpUrl.substring(point);
			if (get.length() == 0)
				get = "/";
			//如果包含指定端口
			point = host.indexOf(":");
			if (point > 0) {
				port = Integer.parseInt(host.substring(point + 1));
				host = host.substring(0, point);
			} else {
				port = 80;
			}
		} else {
			host = httpUrl.substring(httpHead.length());
			point = host.indexOf(":");
			if (point > 0) {
				port = Integer.parseInt(host.substring(point + 1));
				host = host.substring(0, point);
			}
		}

		// An existing task keeps its original savePath, listener and retry settings.
		if (!downloadTasks.containsKey(httpUrl))
			downloadTasks.put(httpUrl,new DownloadTask(httpUrl, host, port, get, savePath, startPos, listener,tryNum,tryIntervTime));
		downloadTasks.get(httpUrl).start();
	}
}
