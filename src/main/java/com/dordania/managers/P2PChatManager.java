/*
 * Fetches one-to-one chat history with a given user and sends each page to every registered
 * P2PChatCallback. fetcherP2PMessageList reads the local store first and answers from it only when
 * the stored sequence numbers have no gap. Otherwise it asks the server for up to 10 messages from
 * msgSeq, caches each one and broadcasts the page. Every result echoes msgSeq so that listeners
 * can match it to their request. Deletions are queued on the same database operator queue.
 */
package com.dordania.managers;

import com.dordania.DordaNiaApplication;
import com.dordania.callbacks.CallbackHelper;
import com.dordania.callbacks.P2PChatCallback;
import com.dordania.database.models.MP2PChatMsg;
import com.dordania.database.operates.DBOperateManager;
import com.dordania.database.operates.DeleteFakeMsg;
import com.dordania.database.operates.DeleteP2POperator;
import com.dordania.database.operates.QueryP2PMessageList;
import com.dordania.database.tables.P2PChatMsgTable;
import com.dordania.models.DChatMsg;
import com.dordania.network.Callback;
import com.dordania.proto.IMProtos;
import com.dordania.protocols.ProtocolManager;
import com.dordania.utils.WZLog;

import java.util.ArrayList;
import java.util.List;

public class P2PChatManager extends BaseManager {

	private DordaNiaApplication app;
    /**
     * One listener set is shared by all requests and all peers; listeners must filter by msgSeq
     * and content themselves.
     */
    private CallbackHelper<P2PChatCallback> mCallbacks = new CallbackHelper<P2PChatCallback>();
    
	public P2PChatManager(DordaNiaApplication app) {
		this.app = app;
	}
	
	public void registerChatCallback(P2PChatCallback cb) {
		this.mCallbacks.register(cb);
	}
	
	public void unregisterChatCallback(P2PChatCallback cb) {
		this.mCallbacks.unregister(cb);
	}
	
    private void requestP2PMessage(final long userId, final long msgSeq) {
        IMProtos.GetP2PMessageRequest.Builder requestBuilder = IMProtos.GetP2PMessageRequest.newBuilder();
        requestBuilder.setUserId(userId);
        // Each page holds at most 10 messages; a msgSeq of 0 or less leaves the start unset, and
        // the server then picks where to begin.
        requestBuilder.setMsgSize(10);
        if(msgSeq > 0){
        	requestBuilder.setMsgSeqBegin(msgSeq);
        }
    	ProtocolManager.getInstance().getP2PMessage(requestBuilder.build()).addCallback(new Callback<IMProtos.GetMessageResponse>() {
    		@Override
    		public void onSucc(IMProtos.GetMessageResponse response) { //返回请求到的单聊聊天记录，消息记录集合
    			List<IMProtos.InstantMessage> msgList = response.getMsgList();
    			final List<DChatMsg> chatMsgList = new ArrayList<DChatMsg>();
    			for(IMProtos.InstantMessage msg : msgList){
    				MP2PChatMsg pChatMsg = new MP2PChatMsg(userId, msg);
    				// Each message is cached before broadcasting, so a later fetcherP2PMessageList
    				// for the same range can be served locally.
    				pChatMsg.toDB();//缓存聊天记录
    				chatMsgList.add(pChatMsg.toDChatMsg());
    			}
    			P2PChatManager.this.mCallbacks.broadcast(new CallbackHelper.Caller<P2PChatCallback>() {
                    @Override
                    public void call(P2PChatCallback cb) {
                        cb.getP2PMessageSucc(msgSeq, chatMsgList, response.getHasMore());
                    }
                });
    		}

    		@Override
    		public void onFail(Throwable throwable) { //返回错误信息
    			P2PChatManager.this.mCallbacks.broadcast(new CallbackHelper.Caller<P2PChatCallback>() {
                    @Override
                    public void call(P2PChatCallback cb) {
                        // Throwable.getMessage() can be null, so listeners may receive a null
                        // description.
                        cb.getP2PMessageFail(msgSeq, throwable.getMessage());
                    }
                });
    			handle.onHandleFail(throwable);
    		}

			@Override
			public void onCancel() {
				
			}
    	});
    }
    
    public void fetcherP2PMessageList(final long userId, final long msgSeq){
    	QueryP2PMessageList query = new QueryP2PMessageList(userId, msgSeq);
    	query.setQueryListener(new QueryP2PMessageList.IQueryCallback(){
			
			@Override
			public void queryCallback(final List<DChatMsg> queryDataList) {
				// An empty local result falls back to the network with the same userId and msgSeq.
				if (queryDataList.isEmpty()) { //数据库查询没有结果，发起新的网络请求
					requestP2PMessage(userId, msgSeq);
				} else { //得到数据库查询结果
					if (hasMsgFault(queryDataList)) {//消息存在断层时发起网络请求，
						WZLog.d(TAG, "单聊消息存在断层,发起网络请求");
						requestP2PMessage(userId, msgSeq);
					} else { //数据正常，加入广播
						WZLog.d(TAG, "单聊消息正常");
						P2PChatManager.this.mCallbacks.broadcast(new CallbackHelper.Caller<P2PChatCallback>() {
							@Override
		                    public void call(P2PChatCallback cb) {
		                        // Cache hits always report hasMore as true, because the local
		                        // store cannot tell whether older messages exist.
		                        cb.getP2PMessageSucc(msgSeq, queryDataList, true);
		                    }
						});
					}
				}
			}
		});
		DBOperateManager.getInstance().addOperator(query);
    }
    
    public void deleteP2PChatMessage(final long targetUserId) {
    	DeleteP2POperator delete = new DeleteP2POperator(targetUserId);
    	DBOperateManager.getInstance().addOperator(delete);
	}
    
    public void deleteFakeMsg(int fakeId){
    	// A fakeId of 0 is ignored, so nothing is queued.
    	if(fakeId != 0){
    		DeleteFakeMsg delete = new DeleteFakeMsg(P2PChatMsgTable.class, fakeId);
        	DBOperateManager.getInstance().addOperator(delete);
    	}
    }
    
    /**
     * 判断此次查询到的结果是否断层 
     * @param dataList 
     * */
    private boolean hasMsgFault(List<DChatMsg> dataList){
    	// Finds the lowest and highest msgSeq and treats the list as gap-free only when max minus
    	// min plus one equals the count. Sequences 5,6,7 give 7-5+1=3, which equals the size, so
    	// there is no gap; 5,7,8 give 4 against 3, which is a gap. Duplicates also count as a gap:
    	// 5,5,6 give 2 against 3.
    	int size = dataList.size();
    	long begin = -1;
    	long end = -1;
    	for(DChatMsg msg : dataList){
    		if(begin < 0){
    			begin = msg.msgSeq;
    		}
    		if(msg.msgSeq < begin){
    			begin = msg.msgSeq;
    		}
    		if(end < 0){
    			end = msg.msgSeq;
    		}
    		if(msg.msgSeq > end){
    			end = msg.msgSeq;
    		}
    	}
    	return !((Math.abs(end - begin)+1) == size);
    }
}
