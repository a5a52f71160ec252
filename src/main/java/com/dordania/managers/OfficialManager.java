/*
 * Supplies public-account data and message history to the UI, combining the local database with
 * server requests. Request-style methods each create a fresh CallbackHelper and either queue a
 * database operator on DBOperateManager or send a protobuf request through ProtocolManager. They
 * return the helper at once, and results are broadcast on it later. Message history instead goes
 * to the long-lived listeners registered on mCallbacks. Server responses are saved with toDB
 * before being returned, and network failures are also passed to handle.
 */
package com.dordania.managers;

import com.dordania.DordaNiaApplication;
import com.dordania.callbacks.CallbackHelper;
import com.dordania.callbacks.OfficialCallback;
import com.dordania.database.models.MOfficial;
import com.dordania.database.operates.DBOperateManager;
import com.dordania.database.operates.DeleteFakeMsg;
import com.dordania.database.operates.QueryOfficial;
import com.dordania.database.operates.QueryOfficialMessageList;
import com.dordania.database.operates.QueryOperator;
import com.dordania.database.tables.OfficialMsgTable;
import com.dordania.database.tables.OfficialTable;
import com.dordania.models.DChatMsg;
import com.dordania.models.DOfficial;
import com.dordania.network.Callback;
import com.dordania.proto.OfficialProtos;
import com.dordania.protocols.ProtocolManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class OfficialManager extends BaseManager {

	DordaNiaApplication app;
	/**
	 * Long-lived listeners used only by getOfficialMessageList; the other methods report through
	 * the helper they return.
	 */
	private CallbackHelper<OfficialCallback> mCallbacks = new CallbackHelper<OfficialCallback>();

	public OfficialManager(DordaNiaApplication app) {
		this.app = app;
	}

	public void registerChatCallback(OfficialCallback callback) {
		this.mCallbacks.register(callback);
	}

	public void unregisterChatCallback(OfficialCallback callback) {
		this.mCallbacks.unregister(callback);
	}

	/*
	 * 公众号-查询DB
	 */
	public CallbackHelper<OfficialCallback> getOfficialSecretary() {

		final CallbackHelper<OfficialCallback> callback = new CallbackHelper<OfficialCallback>();

		final List<DOfficial> resultList = new ArrayList<DOfficial>();
		QueryOperator query = new QueryOperator(OfficialTable.class, null);
		// Rows that are not MOfficial are skipped; success is broadcast even when nothing matches,
		// and this query has no failure path.
		query.setQueryListener(new QueryOperator.IQueryCallback() {
			
			@Override
			public void queryCallback(List queryDataList) {
				for(Object data : queryDataList){
					if(data instanceof MOfficial){
						MOfficial mOfficial = (MOfficial) data;
						DOfficial dOfficial = mOfficial.toDOfficial();
						resultList.add(dOfficial);
					}
				}
				callback.broadcast(new CallbackHelper.Caller<OfficialCallback>(){
					
					@Override
					public void call(OfficialCallback cb) {
						cb.getOfficialSucc(resultList);
					}
				});
			}
		});
		DBOperateManager.getInstance().addOperator(query);
		return callback;
	}
	
	/*
	 * 公众号-获取全部公众号列表
	 */
	public CallbackHelper<OfficialCallback> requestAllOfficial(){
		
		final CallbackHelper<OfficialCallback> callback = new CallbackHelper<OfficialCallback>();
		
		final List<DOfficial> resultList = new ArrayList<DOfficial>();
		
		OfficialProtos.GetOfficialListRequest.Builder requestBuilder = OfficialProtos.GetOfficialListRequest.newBuilder();
		
		ProtocolManager.getInstance().getOfficialList(requestBuilder.build()).addCallback(new Callback<OfficialProtos.GetOfficialListResponse>(){
			
			@Override
			public void onSucc(OfficialProtos.GetOfficialListResponse response) {
				List<OfficialProtos.Official> officialList = response.getOfficialList();
				// Each server entry is saved with toDB before being converted, so the returned
				// list follows the response order.
				for(OfficialProtos.Official official : officialList){
					MOfficial mOfficial = new MOfficial(official);
					mOfficial.toDB();
					resultList.add(mOfficial.toDOfficial());
					// Id 1 is singled out; its name is written with commit, which blocks until the
					// preference is stored.
					if(mOfficial.officialId == 1L){
						// 设置智能助手名字
						app.getAppInfoSharedPre().edit().putString("assistantName", mOfficial.officialName).commit();
					}
				}
				callback.broadcast(new CallbackHelper.Caller<OfficialCallback>(){
					@Override
					public void call(OfficialCallback cb) {
						cb.getOfficialSucc(resultList);
					}
				});
			}

			@Override
			public void onFail(final Throwable throwable) {
				callback.broadcast(new CallbackHelper.Caller<OfficialCallback>(){
					@Override
					public void call(OfficialCallback cb) {
						cb.getOfficialFail(throwable.getMessage());
					}
				});
				handle.onHandleFail(throwable);
			}

			@Override
			public void onCancel() {
			}
			
		});
		return callback;
	}

	/*
	 * 公众号-查询公众号列表
	 */
	public CallbackHelper<OfficialCallback> fetcherOfficial( Long... officialIdList) {
		
		final CallbackHelper<OfficialCallback> callback = new CallbackHelper<OfficialCallback>();

		// requestIdList starts as every requested id and shrinks to those the database did not
		// return; resultList collects hits from both sources and is shared with requestOfficial.
		final List<Long> requestIdList = new ArrayList<Long>();
		final List<DOfficial> resultList = new ArrayList<DOfficial>();
		for (Long id : officialIdList) {
			requestIdList.add(id);
		}
		
		QueryOfficial query = new QueryOfficial(requestIdList);
		query.setQueryListener(new QueryOfficial.IQueryCallback<DOfficial>() {
			
			@Override
			public void queryCallback(List<DOfficial> queryDataList) {
				resultList.addAll(queryDataList);
				// Worked case: asking for 1, 2, 3 when the database holds 1 and 3 leaves only 2
				// here, so just id 2 goes to the server. Duplicate ids are each removed when a
				// match exists.
				Iterator<Long> iterator = requestIdList.iterator();
				while(iterator.hasNext()){
					long requestId = iterator.next();
					for(DOfficial official : resultList){
						if(official.officialId == requestId){
							iterator.remove();
							break;
						}
					}
				}
				// When nothing is left to fetch, which includes a call with no ids, the database
				// result is broadcast directly.
				if(requestIdList.isEmpty()){
					callback.broadcast(new CallbackHelper.Caller<OfficialCallback>(){
						@Override
						public void call(OfficialCallback cb) {
							cb.getOfficialSucc(resultList);
						}
					});
				}else{
					// The same helper is passed on, so the server step makes the broadcast the
					// caller is waiting for.
					requestOfficial(requestIdList, resultList,callback);
				}
			}
		});
		DBOperateManager.getInstance().addOperator(query);
		return callback;
	}


	/**
	 * 公众号-查询公众号
	 */
	private CallbackHelper<OfficialCallback> requestOfficial(final List<Long> officialIdList, final List<DOfficial> resultList,
			final CallbackHelper<OfficialCallback> callback) {
 
		// Only ids missing from the database are requested, and their results are appended after
		// the database hits.
		OfficialProtos.GetOfficialByIdRequest.Builder requestBuilder = OfficialProtos.GetOfficialByIdRequest.newBuilder();
		requestBuilder.addAllOfficialId(officialIdList);

		ProtocolManager.getInstance().getOfficialById(requestBuilder.build()).addCallback(new Callback<OfficialProtos.GetOfficialByIdResponse>(){
			public void onSucc(OfficialProtos.GetOfficialByIdResponse response) {
				List<OfficialProtos.Official> officialList = response.getOfficialList();
				for( OfficialProtos.Official official : officialList){
					MOfficial mOfficial = new MOfficial(official);
					mOfficial.toDB();
					resultList.add(mOfficial.toDOfficial());
				}			
				callback.broadcast(new CallbackHelper.Caller<OfficialCallback>(){
					@Override
					public void call(OfficialCallback cb) {
						cb.getOfficialSucc(resultList);
					}
				});
			}

			@Override
			public void onFail(final Throwable throwable) {
				// A failure still reports success when the database already supplied some entries,
				// so those partial results reach listeners; only an empty list becomes
				// getOfficialFail.
				if(resultList.isEmpty()){
					callback.broadcast(new CallbackHelper.Caller<OfficialCallback>(){
						@Override
						public void call(OfficialCallback cb) {
							cb.getOfficialFail(throwable.getMessage());
						}
					});
				}else{
					callback.broadcast(new CallbackHelper.Caller<OfficialCallback>(){
						@Override
						public void call(OfficialCallback cb) {
							cb.getOfficialSucc(resultList);
						}
					});
				}				
				handle.onHandleFail(throwable);
			}
			@Override
			public void onCancel() {
			}
			
		});		
		return callback;
	}

		/*
		 * 公众号-消息记录
		 */
		public void getOfficialMessageList(long officialId, final long msgSeq) {
			final QueryOfficialMessageList query = new QueryOfficialMessageList(officialId,msgSeq);
			query.setQueryListener(new QueryOfficialMessageList.IQueryCallback() {
				@Override
				public void queryCallback(final List<DChatMsg> queryDataList) {
					mCallbacks.broadcast(new CallbackHelper.Caller<OfficialCallback>() {
						public void call(OfficialCallback cb) {
							// The boolean is false exactly when the returned list is empty; msgSeq
							// is passed back unchanged with the rows.
							if(queryDataList.isEmpty()){
								cb.getOfficialMsgSucc(msgSeq, queryDataList, false);
							}else{
								cb.getOfficialMsgSucc(msgSeq, queryDataList, true);								
							}
						
						}
					});
				}
			});
			DBOperateManager.getInstance().addOperator(query);
	}

	public void deleteFakeMsg(int fakeId) {
		// A fakeId of 0 queues nothing; any other id queues a DeleteFakeMsg on OfficialMsgTable.
		if(fakeId == 0){
			return;
		}
		DeleteFakeMsg delete = new DeleteFakeMsg(OfficialMsgTable.class, fakeId);
		DBOperateManager.getInstance().addOperator(delete);
	}

}
