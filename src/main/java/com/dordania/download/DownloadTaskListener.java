/*
 * Callbacks through which a DownloadTask reports size, start, progress and outcome for the URL it
 * downloads.
 */
package com.dordania.download;

/**listener
 * 需要注意，onGetFileSize、onReceived、onSucc、onFail 是在下载线程中被调用的。
 *
 */
public interface DownloadTaskListener {
	public void onGetFileSize(String httpUrl, long fileSize);
	public void onStarted(String httpUrl);
	public void onReceived(String httpUrl,long fileRecivedSize);
	public void onSucc(String httpUrl);
	public void onFail(String httpUrl);
	public void onCancel(String httpUrl);
}
