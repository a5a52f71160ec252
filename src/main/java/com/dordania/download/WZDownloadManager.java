/*
 * Bridges download tasks to registered DownloadCallback objects: download() starts a task with
 * this object as its listener, and each listener event is rebroadcast through a CallbackHelper.
 * mTotalSize carries the size from onGetFileSize into later onReceived reports and is shared by
 * every download this object runs.
 */
package com.dordania.download;

import com.dordania.callbacks.CallbackHelper;
import com.dordania.callbacks.DownloadCallback;

import java.io.File;

public class WZDownloadManager implements DownloadTaskListener {
	
	private CallbackHelper<DownloadCallback> callbacks = new CallbackHelper<DownloadCallback>();
	/**
	 * Size from the latest onGetFileSize; 0 until a size arrives and again after a success.
	 */
	private long mTotalSize = 0;
	
	public void registerCallback(DownloadCallback callback){
		callbacks.register(callback);
	}
	
	public void unregisterCallback(DownloadCallback callback){
		callbacks.unregister(callback);
	}
	
	/**
	 * Starts only when no task is registered for url; the old file is removed and the download
	 * begins at byte 0 with 3 retries spaced 5 seconds apart.
	 */
	public void download(String url, String dest){
		// 未在下载时，删除旧文件后重新下载
        if (!HttpDownloadUtil.isHttpUrlExist(url)){
        	File file = new File(dest);
    		if (file.exists()) {
    			file.delete();
    		}
            HttpDownloadUtil.addDownloadTask(url, dest, 0, this, 3, 5*1000);
        }
	}

	@Override
	public void onGetFileSize(final String url, final long size) {
		mTotalSize = size;
		callbacks.broadcast(new CallbackHelper.Caller<DownloadCallback>() {
			
			@Override
			public void call(DownloadCallback cb) {
				cb.onGetFileSize(url, size);
			}
		});
	}

	@Override
	public void onStarted(final String url) {
		callbacks.broadcast(new CallbackHelper.Caller<DownloadCallback>() {
			
			@Override
			public void call(DownloadCallback cb) {
				cb.onStarted(url);
			}
		});
	}

	@Override
	public void onReceived(final String url, final long size) {
		// taken now: the call runs later on the main thread, maybe after onSucc reset it
		final long totalSize = mTotalSize;
		callbacks.broadcast(new CallbackHelper.Caller<DownloadCallback>() {
			
			@Override
			public void call(DownloadCallback cb) {
				cb.onReceived(url, size, totalSize);
			}
		});
	}

	@Override
	public void onSucc(final String url) {
		// Removing the task from the map lets a later download() of the same url start afresh.
		HttpDownloadUtil.remove(url);
		mTotalSize = 0;
		callbacks.broadcast(new CallbackHelper.Caller<DownloadCallback>() {
			
			@Override
			public void call(DownloadCallback cb) {
				cb.onSucc(url);
			}
		});
	}

	@Override
	public void onFail(final String url) {
		HttpDownloadUtil.remove(url);
		callbacks.broadcast(new CallbackHelper.Caller<DownloadCallback>() {
			
			@Override
			public void call(DownloadCallback cb) {
				cb.onFail(url);
			}
		});
	}

	@Override
	public void onCancel(final String url) {
		// The task map entry is left in place here, unlike in onSucc and onFail.
		callbacks.broadcast(new CallbackHelper.Caller<DownloadCallback>() {
			
			@Override
			public void call(DownloadCallback cb) {
				cb.onCancel(url);
			}
		});
	}

}
