/*
 * Fetches discovery-screen data through ProtocolManager, turns the protobuf replies into D* model
 * objects and hands them to listeners. Home data is cached in three lists, and each successful
 * home reply clears and refills them before every listener registered on mDiscoveryCallbacks is
 * notified. Module item pages are not cached: each page is converted and broadcast with its paging
 * fields, tagged with the isFirstPage and categoryId it was requested with. Item-by-id lookups use
 * a new CallbackHelper per call instead of the shared one.
 */
package com.dordania.managers;

import com.google.protobuf.ByteString;
import com.dordania.DordaNiaApplication;
import com.dordania.callbacks.CallbackHelper;
import com.dordania.callbacks.DiscoverCallback;
import com.dordania.models.DBanner;
import com.dordania.models.DItem;
import com.dordania.models.DModule;
import com.dordania.models.DRecommendModule;
import com.dordania.network.Callback;
import com.dordania.proto.DiscoverProtos.Banner;
import com.dordania.proto.DiscoverProtos.GetDiscoverHomeResponse;
import com.dordania.proto.DiscoverProtos.GetItemByIdRequest;
import com.dordania.proto.DiscoverProtos.GetItemByIdResponse;
import com.dordania.proto.DiscoverProtos.GetModuleItemListRequest;
import com.dordania.proto.DiscoverProtos.GetModuleItemListResponse;
import com.dordania.proto.DiscoverProtos.Item;
import com.dordania.proto.DiscoverProtos.Module;
import com.dordania.proto.DiscoverProtos.RecommendModule;
import com.dordania.protocols.ProtocolManager;
import com.dordania.utils.WZLog;

import java.util.ArrayList;
import java.util.List;

public class DiscoveryManager extends BaseManager {
	
	/**
	 * The three lists below are the home cache, filled only by GetDiscoverHomeCallback.onSucc.
	 */
	private List<DRecommendModule> mRecommendModuleList;
	
	private List<DModule> mModuleList;

	private List<DBanner> mBannerList;

	/**
	 * Shared listener set for home and module-list results; getItem results do not go through it.
	 */
	private CallbackHelper<DiscoverCallback> mDiscoveryCallbacks;
	
	private DordaNiaApplication app;
	/**
	 * The lists are created empty here, so the getters never return null even before the first
	 * home reply.
	 */
	public DiscoveryManager(DordaNiaApplication app) {
		mRecommendModuleList = new ArrayList<DRecommendModule>();
		mModuleList = new ArrayList<DModule>();
		mBannerList = new ArrayList<DBanner>();
		this.app = app;
		
		mDiscoveryCallbacks = new CallbackHelper<DiscoverCallback>();
	}

	/**
	 * Returns the live cached list, not a copy, so its contents change when a later home reply
	 * arrives.
	 */
	public List<DRecommendModule> getRecommendModuleList(){
		return mRecommendModuleList;
	}
	
	public List<DModule> getModuleList(){
		return mModuleList;
	}
	
	public List<DBanner> getBannerList(){
		return mBannerList;
	}
	
	// 获取发现首页数据接口
	public void getDiscoverHome() {
		// The reply is handled asynchronously by GetDiscoverHomeCallback, which refreshes the
		// caches and notifies listeners.
		ProtocolManager.getInstance().getDiscoverHome().addCallback(new GetDiscoverHomeCallback());
	}
	
	// 获取模块内容列表接口
	public void getModuleItemList(boolean isFirstPage, int moduleId, int categoryId, ByteString listIndexBegin, ByteString listIndexEnd) {
		// Each page asks for a fixed size of 10 items.
		GetModuleItemListRequest.Builder builder = GetModuleItemListRequest.newBuilder()
				.setModuleId(moduleId)
				.setCategoryId(categoryId)
				.setItemSize(10);
		// The begin cursor is set only when given, so a caller can pass null and leave the field
		// unset in the request.
		if (listIndexBegin != null) {
			builder.setListIndexBegin(listIndexBegin);
		}
		// isFirstPage and categoryId are not sent; they are held in the callback so listeners can
		// match the reply to its request.
		ProtocolManager.getInstance().getModuleItemList(builder.build())
				.addCallback(new GetModuleItemListCallback(isFirstPage, categoryId));
	}

	// 根据id获取内容接口
	public CallbackHelper<DiscoverCallback> getItem(long... itemIds) {
		// A helper made per call: only callbacks registered on the returned object hear this
		// request's result, not those added through registerDiscoverCallback.
		final CallbackHelper<DiscoverCallback> callback = new CallbackHelper<DiscoverCallback>();
		
		GetItemByIdRequest.Builder requestBuilder = GetItemByIdRequest.newBuilder();
		
        // Ids are added in the order given; with no ids the request carries an empty id list.
        for(long id : itemIds){
			requestBuilder.addItemId(id);
		}
        
        // Declared final so the anonymous callback can capture and fill it.
        final List<DItem> resultList = new ArrayList<DItem>();
                
		ProtocolManager.getInstance().getItemById(requestBuilder.build())
				.addCallback(new Callback<GetItemByIdResponse>() {
					@Override
					public void onSucc(GetItemByIdResponse response) {
						
						List<Item> itemList = response.getItemList();
						for (Item item : itemList) {
							DItem dItem = new DItem(item);
							resultList.add(dItem);
						}
						
						// An empty reply still broadcasts success, with an empty list.
						callback.broadcast(new CallbackHelper.Caller<DiscoverCallback>() {

							@Override
							public void call(DiscoverCallback cb) {
								cb.getItemListSucc(resultList);
							}
						});
					}

					@Override
					public void onFail(final Throwable throwable) {
						callback.broadcast(new CallbackHelper.Caller<DiscoverCallback>() {

							@Override
							public void call(DiscoverCallback cb) {
								// Only the throwable's message string reaches listeners, unlike
								// the home and module failures, which pass the throwable.
								cb.getItemListFail(throwable.getMessage());
							}
						});
					}

					@Override
					public void onCancel() {
						
					}

				});
		
		return callback;
		
	}
	
	
	public void registerDiscoverCallback(DiscoverCallback callback) {
		mDiscoveryCallbacks.register(callback);
	}
	
	public void unregisterDiscoverCallback(DiscoverCallback callback) {
		mDiscoveryCallbacks.unregister(callback);
	}
	
	
	class GetDiscoverHomeCallback implements Callback<GetDiscoverHomeResponse> {
		
		@Override
		public void onSucc(GetDiscoverHomeResponse result) {
			WZLog.d(TAG, "GetDiscoverHomeResponse -> succ : module count = " + result.getModuleCount());
			List<Banner> bannerList = result.getBannerList();
			List<RecommendModule> recommendModuleList = result.getRecommendModuleList();
			List<Module> moduleList = result.getModuleList();
			
			// update mBannerList
			mBannerList.clear();
			// The cache is cleared before this check, so a reply with no banners leaves the list
			// empty instead of keeping old entries; the other two lists follow the same pattern.
			if (bannerList != null) {
				for (Banner banner : bannerList) {
					DBanner b = new DBanner(banner);
					mBannerList.add(b);
				}
			}
			
			// update mRecommendModuleList
			mRecommendModuleList.clear();
			if (recommendModuleList != null) {
				for (RecommendModule recommendModule : recommendModuleList) {
					DRecommendModule r = new DRecommendModule(recommendModule);
					mRecommendModuleList.add(r);
				}
			}
			
			// update mModuleList
			mModuleList.clear();
			if (moduleList != null) {
				for (Module module : moduleList) {
					DModule m = new DModule(module);
					mModuleList.add(m);
				}
			}
			
			// Listeners receive the cached list objects themselves, the same ones the getters
			// return.
			mDiscoveryCallbacks.broadcast(new CallbackHelper.Caller<DiscoverCallback>() {

				@Override
				public void call(DiscoverCallback cb) {
					cb.getDiscoverHomeSucc(mBannerList, mRecommendModuleList, mModuleList);
				}
			});
		}

		@Override
		public void onFail(final Throwable th) {
			WZLog.d(TAG, "GetDiscoverHomeResponse -> Fail : " + th);
			// On failure the caches are left unchanged, so the getters still return the last
			// successful data.
			mDiscoveryCallbacks.broadcast(new CallbackHelper.Caller<DiscoverCallback>() {

				@Override
				public void call(DiscoverCallback cb) {
					cb.getDiscoverHomeFail(th);
				}
			});
		}

		@Override
		public void onCancel() {
			WZLog.d(TAG, "GetDiscoverHomeResponse -> cancel");
			mDiscoveryCallbacks.broadcast(new CallbackHelper.Caller<DiscoverCallback>() {

				@Override
				public void call(DiscoverCallback cb) {
					cb.getDiscoverHomeCancel();
				}
			});
		}
	}
	
	
	class GetModuleItemListCallback implements Callback<GetModuleItemListResponse> {
		
		/**
		 * These defaults are always overwritten by the constructor.
		 */
		private int categoryId = -1;
		
		private boolean isFirstPage = false;
		
		public GetModuleItemListCallback(boolean isFirstPage, int categoryId) {
			this.isFirstPage = isFirstPage;
			this.categoryId = categoryId;
		}
		
		
		@Override
		public void onSucc(final GetModuleItemListResponse result) {
			WZLog.d(TAG, "GetModuleItemListResponse -> succ : item count = " + result.getItemCount());
			List<Item> itemList = result.getItemList();

			// A fresh list is built for each page; earlier pages are not kept here, and merging
			// them is left to listeners.
			final List<DItem> dItemList = new ArrayList<DItem>();
			if (itemList != null) {
				for (Item item : itemList) {
					DItem i = new DItem(item);
					dItemList.add(i);
				}
			}

			mDiscoveryCallbacks.broadcast(new CallbackHelper.Caller<DiscoverCallback>() {
				@Override
				public void call(DiscoverCallback cb) {
					// Defaults apply when the optional fields are absent. For example, a reply
					// that has only items gives hasMore true, clearOldList false and both cursors
					// null, so listeners are told more pages exist and not to clear their list.
					boolean hasMore = true;
					boolean clearOldList = false;
					ByteString listIndexBegin = null;
					ByteString listIndexEnd = null;
					if (result.hasHasMore()) {
						hasMore = result.getHasMore();
					}
					if (result.hasClearOldList()) {
						clearOldList = result.getClearOldList();
					}
					if (result.hasListIndexBegin()) {
						listIndexBegin = result.getListIndexBegin();
					}
					if (result.hasListIndexEnd()) {
						listIndexEnd = result.getListIndexEnd();
					}
					// Listeners are expected to feed listIndexBegin back into getModuleItemList to
					// fetch the next page.
					cb.getModuleItemListSucc(isFirstPage, categoryId, hasMore, clearOldList, listIndexBegin, listIndexEnd, dItemList);
				}
			});
		}

		@Override
		public void onFail(final Throwable th) {
			WZLog.d(TAG, "GetModuleItemListResponse -> Fail : " + th);
			mDiscoveryCallbacks.broadcast(new CallbackHelper.Caller<DiscoverCallback>() {

				@Override
				public void call(DiscoverCallback cb) {
					// The failure carries the same isFirstPage and categoryId so a listener can
					// tell which page request failed.
					cb.getModuleItemListFail(isFirstPage, categoryId, th);
				}
			});
		}

		@Override
		public void onCancel() {
			WZLog.d(TAG, "GetModuleItemListResponse -> cancel");
			mDiscoveryCallbacks.broadcast(new CallbackHelper.Caller<DiscoverCallback>() {

				@Override
				public void call(DiscoverCallback cb) {
					// Cancellation reports the same identifiers as success and failure.
					cb.getModuleItemListCancel(isFirstPage, categoryId);
				}
			});
		}
		
	}
	

}
