/*
 * Downloads one HTTP URL into a file on a background thread, resuming from a byte offset with a
 * Range request and retrying failed attempts after a pause. start() spawns the worker, which
 * deletes an existing file when starting at offset zero, then loops over doDown() until it
 * succeeds, the retries run out or continueDown is cleared by cancel(), clear() or onSucc.
 * Progress lives in nStartPos, shared by the worker and callers, and is reported to every listener
 * in the list; clear() resets the shared state so the same task can be started again.
 */
package com.dordania.download;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

class DownloadTask{
	
	AtomicBoolean started =new AtomicBoolean();//标志是否已开始
	String httpUrl,host,get,savePath;
	int port;
	ArrayList<DownloadTaskListener> downloadTaskListeners=new ArrayList<DownloadTaskListener>();
	/**
	 * Bytes read between two onReceived reports; clear() restores this 10 KiB default.
	 */
	int notifySize=10*1024;
	/**
	 * -1 means the size is unknown, and checkFileLen then accepts any file length.
	 */
	long nFileLength=-1;
	AtomicLong 	nStartPos=new AtomicLong();
	AtomicBoolean continueDown=new AtomicBoolean(true);
	int tryNum=1;
	/**
	 * Milliseconds slept between attempts, passed straight to Thread.sleep.
	 */
	int tryIntervTime=30000;
	
	
	public DownloadTask(String httpUrl,String host,int port,String get,String savePath,long startPos,DownloadTaskListener downloadTaskListener,int tryNum,int tryIntervTime) {
		this.httpUrl=httpUrl;
		this.host=host;
		this.port=port;
		this.get=get;
		this.savePath=savePath;
		// A negative offset is treated as a fresh download from byte 0.
		this.nStartPos.set(startPos<=0?0:startPos);
		downloadTaskListeners.add(downloadTaskListener);
		// Non-positive values keep the defaults of one retry and 30 seconds; the short constructor
		// passes -1 for both.
		if(tryNum>0){//尝试次数
			this.tryNum=tryNum;
		}
		if(tryIntervTime>0){//重试间隔时间
			this.tryIntervTime=tryIntervTime;
		}
	}
	public DownloadTask(String httpUrl,String host,int port,String get,String savePath,long startPos,DownloadTaskListener downloadTaskListener) {
		this(httpUrl, host, port, get, savePath, startPos, downloadTaskListener,-1,-1);
	}
	
	public void cancel(){
		continueDown.set(false);
	}
	
	public void start() {
		// The flag is checked again inside the lock so two racing calls spawn only one worker;
		// onStarted below still fires on every call, even when a worker was already running.
		if(!started.get()){
			synchronized (this) {
				if(started.get())return;
				
				Thread t=new Thread() {
					boolean firstReq=true;
					int tryCount=0;
					@Override
					public void run() {					
						File f=new File(savePath);
						if(nStartPos.get()==0&&f.exists()){
							f.delete();//删除文件
						}
						// With tryNum 3, failures one to three each sleep and retry, and the
						// fourth failure reports onFail, so up to tryNum+1 attempts are made.
						while(continueDown.get()){
							if(!doDown()){
								tryCount++;
								if(tryCount<=tryNum){
									try {
										Thread.sleep(tryIntervTime);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
								else{
									onFail(httpUrl);
									break;
								}
							}
							else{
								break;
							}
						}
						// Resets the position and the started flag so this task object can be
						// started again.
						clear();
					}
					private boolean doDown() {
						DefaultHttpClient httpclient = HttpUtils.getHttpClient();
						boolean returnValue=false;
						try {
							HttpGet httpget = null;
							try {
								httpget = new HttpGet(httpUrl);
								// Asks the server to resume at the current offset, e.g. offset
								// 5000 gives "bytes=5000-".
								String sProperty= "bytes="+nStartPos.get()+"-";
								httpget.setHeader("RANGE", sProperty);
								
								URI requestURI = new URI(httpUrl);
								httpget.setURI(requestURI);
								HttpResponse response = httpclient.execute(httpget);
								Header[] heads=response.getAllHeaders();
								boolean resumingSupported=false;
								for(Header head:heads){
									if("Content-Range".equals(head.getName()))resumingSupported=true;
									// The total size is taken only from the first response of a
									// download starting at byte 0, since a ranged response's
									// Content-Length covers just the remaining bytes.
									if(firstReq&&nStartPos.get()==0&&"Content-Length".equals(head.getName())){
										nFileLength=Integer.parseInt(head.getValue());
										onGetFileSize(httpUrl, nFileLength);
									}   
								}
								firstReq=false;
								// A response without Content-Range is taken as the whole file, so
								// writing restarts at offset 0.
								if(!resumingSupported)nStartPos.set(0);//设置成从头开始下载
								FileAccessI fileAccessI =new FileAccessI(savePath, nStartPos.get());
								HttpEntity entity = response.getEntity();
								if (entity != null) {
									InputStream instream = entity.getContent();
									try {
										byte[] b = new byte[1024];
										int totalReader=0;
										while (true) {
											int nRead = instream.read(b, 0, 1024);
											if (nRead > 0) {
												// The position advances by the count that write
												// returns.
												nStartPos.addAndGet(fileAccessI.write(b, 0, nRead));
												totalReader+=nRead;
												if(totalReader>=notifySize){
													totalReader=0;
													onReceived(httpUrl, nStartPos.get());
												}
												// Once continueDown is cleared, the attempt counts
												// as done, which ends the worker loop without a
												// retry.
												if(continueDown.get())continue;
												returnValue=true;
											}
											// At end of stream, a known size that differs from the
											// file length leaves returnValue false, so the worker
											// retries from the current offset.
											if (checkFileLen()){
												onSucc(httpUrl);
												returnValue=true;
											}
											break;
										}
									}catch (Exception ex) {
										ex.printStackTrace();
										httpget.abort();
									} finally {
										try {
											instream.close();
											fileAccessI.close();
										} catch (IOException e) {
										}
									}
								}
								
							} catch (Exception ex) {
								ex.printStackTrace();
							}

						} finally {
							// Each attempt gets a client from HttpUtils and shuts its connection
							// manager down when the attempt ends.
							httpclient.getConnectionManager().shutdown();
						}
						return returnValue;
					}
				};
				t.setName(httpUrl+"_downer");
				continueDown.set(true);
				started.set(true);
				t.start();
				
			}
		}
		onStarted(httpUrl);
	}
	
	private boolean checkFileLen(){
		boolean returnValue=false;
		if(nFileLength==-1)//不存在filelength
		{
			returnValue= true;
		}
		else
		{
			File f=new File(savePath);
			if(f.exists())
			{
				if(f.length()==nFileLength)
				{
					returnValue = true;
				}
			}
		}
		return returnValue;
	}
	private void onGetFileSize(String httpUrl,long fileSize){
		for(DownloadTaskListener listener:downloadTaskListeners){
			listener.onGetFileSize(httpUrl, fileSize);
		}
	}
	private void onReceived(String httpUrl,long fileReceivedSize){
		for(DownloadTaskListener listener:downloadTaskListeners){
			listener.onReceived(httpUrl,fileReceivedSize);
		}
	}
	private void onSucc(String httpUrl){
		// clear() also sets continueDown false, which stops the worker loop after this attempt.
		clear();
		for(DownloadTaskListener listener:downloadTaskListeners){
			listener.onSucc(httpUrl);
		}
	}
	private void onFail(String httpUrl){
		for(DownloadTaskListener listener:downloadTaskListeners){
			listener.onFail(httpUrl);
		}
	}
	
	void clear() {
		continueDown.set(false);
		nStartPos.set(0);
		started.set(false);
		notifySize=10*1024;
	}
	void onCancel(String httpUrl) {
		clear();
		for(DownloadTaskListener listener:downloadTaskListeners){
			listener.onCancel(httpUrl);
		}
	}
	private void onStarted(String httpUrl){
		for(DownloadTaskListener listener:downloadTaskListeners){
			listener.onStarted(httpUrl);
		}
	}
}
