/*
 * Background thread that answers queued user requests from the shared LRU cache. On a hit it
 * delivers the user at once through the ResponseDelivery. On a miss it hands a QueryUserById
 * operator to DBOperateManager, which fills the cache and delivers the user later.
 */
package com.dordania.direwolf;

import android.os.Process;
import android.util.LruCache;

import com.dordania.database.operates.DBOperateManager;
import com.dordania.models.DUser;

import java.util.concurrent.BlockingQueue;

public class CacheDispatcher extends Thread {
	
	private LruCache<Long, DUser> mCache;
	
	private final BlockingQueue<Request> mCacheQueue;
	
	private final ResponseDelivery mDelivery;
	
	private volatile boolean mQuit = false;
	
	public CacheDispatcher(LruCache<Long, DUser> cache,
			BlockingQueue<Request> cacheQueue, ResponseDelivery delivery) {
		mCache = cache;
		mCacheQueue = cacheQueue;
		mDelivery = delivery;
	}
	
	/**
	 * The flag is set before the interrupt, so the InterruptedException thrown out of take() finds
	 * it set and run() returns.
	 */
	public void quit() {
		mQuit = true;
		interrupt();
	}

	@Override
	public void run() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
		
		while (true) {
			try {
				final Request request  = mCacheQueue.take();
				
				if (request.isCanceled()) {
					continue;
				}
				
				DUser user = mCache.get(request.getKey());
				
				if (user == null) {
					// Cache miss: load the user from the database (or the network) instead
					DBOperateManager.getInstance().addOperator(new QueryUserById(request, mCache, mDelivery));
				} else {
					mDelivery.postResponse(request, user);
				}
				
			} catch (InterruptedException e) {
				// An interrupt without quit() is ignored, and the loop goes back to waiting for
				// the next request.
				if (mQuit) {
					return;
				}
			}
			
		}
		
	}

}
