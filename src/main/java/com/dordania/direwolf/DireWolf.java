/*
 * Process-wide singleton that loads users for views. addUserRequest records which view waits for a
 * user id and queues a Request. The CacheDispatcher started by start() answers it from the cache
 * or through QueryUserById, and mDelivery passes the user to that view on the main thread.
 */
package com.dordania.direwolf;

import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import com.dordania.models.DUser;

import java.util.WeakHashMap;
import java.util.concurrent.PriorityBlockingQueue;

public class DireWolf {
	
	private static DireWolf instance;
	
	private final PriorityBlockingQueue<Request> mCacheQueue = new PriorityBlockingQueue<Request>();
	
	/**
	 * android.util.LruCache counts entries by default, so it keeps up to 200 users before evicting
	 * the least recently used one.
	 */
	private LruCache<Long, DUser> mCache = new LruCache<Long, DUser>(200);
	
	private Handler mMainHandler = new Handler(Looper.getMainLooper());
	
	private final ResponseDelivery mDelivery = new ResponseDelivery() {
		
		@Override
		public void postResponse(Request request, final DUser response) {
			// The lookup shares a lock with addUserRequest, which runs on other threads; setUser
			// itself runs on the main looper through mMainHandler.
			synchronized (userViewWeakHashMaps) {
				final DirewolfForUser userCardView = userViewWeakHashMaps.get(request.getKey());
				if (userCardView == null) {
					userViewWeakHashMaps.remove(request.getKey());
				} else {
					mMainHandler.post(new Runnable() {
						
						@Override
						public void run() {
							userCardView.setUser(response);
						}
					});
				}
			}
		}

		@Override
		public void postResponse(Request request, DUser response,
				Runnable runnable) {
			
		}

		@Override
		public void postError(Request request) {
			
		}
		
	};
	
	private WeakHashMap<Long, DirewolfForUser> userViewWeakHashMaps
		= new WeakHashMap<Long, DirewolfForUser>();
	
	private DireWolf() {
		
	}
	
	public static synchronized DireWolf getInstance() {
		if (instance == null) {
			instance = new DireWolf();
		}
		return instance; 
	}

	/**
	 * Queued requests wait in mCacheQueue until this starts the dispatcher.
	 */
	public void start() {
		CacheDispatcher mCacheDispatcher = new CacheDispatcher(mCache, mCacheQueue, mDelivery);
		mCacheDispatcher.start();
	}
	

	public void addUserRequest(DirewolfForUser direwolfForUser, long key) {
		// The entry lives while its request holds the same key object; a put over an equal key
		// would keep the old key object, so the old entry goes first.
		Long userId = key;
		// Registering a second view for the same id replaces the first, so only the latest view
		// receives that user.
		synchronized (userViewWeakHashMaps) {
			userViewWeakHashMaps.remove(userId);
			userViewWeakHashMaps.put(userId, direwolfForUser);
		}
		mCacheQueue.add(new Request(userId));
	}
}
