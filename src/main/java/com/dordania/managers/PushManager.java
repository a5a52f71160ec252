/*
 * Applies server pushes for official-account messages, group chat state and one-to-one messages.
 * Each handler first stores pushSeq under "push_seq" in the user preferences. The official and
 * one-to-one handlers also save the message and its conversation. On the last push of a batch,
 * when notifications are allowed, the phone vibrates; if the app is not in front, the sender's or
 * group's name is looked up and a system notification is posted. Each handler then queues an
 * UpdateNewMsgCounter and broadcasts the returned unread count to the registered PushCallbacks.
 */
package com.dordania.managers;

import android.content.Context;
import android.os.Vibrator;

import com.dordania.DordaNiaApplication;
import com.dordania.callbacks.CallbackHelper;
import com.dordania.callbacks.GroupChatCallback;
import com.dordania.callbacks.OfficialCallback;
import com.dordania.callbacks.PushCallback;
import com.dordania.database.models.MOfficialMsg;
import com.dordania.database.models.MP2PChatMsg;
import com.dordania.database.operates.DBOperateManager;
import com.dordania.database.operates.UpdateNewMsgCounter;
import com.dordania.direwolf.DireWolf;
import com.dordania.direwolf.DirewolfForUser;
import com.dordania.models.DGroupChat;
import com.dordania.models.DOfficial;
import com.dordania.models.DUser;
import com.dordania.proto.IMProtos;
import com.dordania.proto.OfficialProtos;

import java.util.List;

public class PushManager extends BaseManager {
    /**
     * Listeners shared by all three push types; each type reaches them through its own
     * PushCallback method.
     */
    CallbackHelper<PushCallback> mCallbacks = new CallbackHelper<PushCallback>();
    DordaNiaApplication app;
    
    public PushManager(DordaNiaApplication app) {
    	this.app = app;
    }
    
    public void registerPushCallback(PushCallback cb) {
        mCallbacks.register(cb);
    }
    
    public void unregisterPushCallback(PushCallback cb) {
        mCallbacks.unregister(cb);
    }
    
    /**
     * 推送的消息数据通过这里存入数据库，并修改会话未读数，更新会话记录
     * @param pushSeq
     * @param officialId
     * @param officialMsg
     * @param hasMore
     */
    public void pushOfficialMessage(long pushSeq, long officialId, OfficialProtos.OfficialMessage officialMsg, boolean hasMore){
    	//更新返回序列号
    	app.getUserInfoSharedPre().edit()
    			.putLong("push_seq", pushSeq).commit();
    	
    	//保存推送消息数据至数据库
    	final MOfficialMsg msg = new MOfficialMsg(officialId,officialMsg);
    	// The conversation row is written before the message row, and both writes finish before
    	// any notification or counter work starts.
    	msg.toMConversation().toDB();
    	msg.toDB();

    	
		// Only the last push of a batch (hasMore false) vibrates or notifies, so a burst of pushes
		// produces one alert.
		if (!hasMore) {
			if (app.notifyAvailable()) {
				vibrate();
				// When the app is in front, no system notification is posted; listeners learn of
				// the message only through the broadcast below.
				if(!DordaNiaApplication.getSelf().isFront()){
					app.getOfficialManager().fetcherOfficial(officialId).register(new OfficialCallback.Stub(){
						@Override
						public void getOfficialSucc(List<DOfficial> officialList) {
							if (!officialList.isEmpty()) {
									DOfficial official = officialList.get(0);
									// The notification id is officialId cast to int, which
									// truncates ids outside the int range.
									NotificationsManager.createNotifyManager(DordaNiaApplication.getSelf().getApplicationContext(),
																				 official.officialName, "", msg.msgContent, (int)msg.officialId);
							}
						}

						@Override
						public void getOfficialFail(String failMsg) {
							
						}
					});
				}
			}
		}

    	//更新会话统计消息数，并推送广播
   		UpdateNewMsgCounter update = new UpdateNewMsgCounter(officialId, 1, 3);
    	// The third constructor argument differs by push type: 3 here, 1 for group state and 0 for
    	// one-to-one messages. The broadcast count comes from the database update once it has run.
    	update.setListener(new UpdateNewMsgCounter.callback(){
			@Override
			public void result(final int newMsgCount) {
				PushManager.this.mCallbacks.broadcast(new CallbackHelper.Caller<PushCallback>() {
                    @Override
                    public void call(PushCallback cb) {
                        cb.pushOfficialMsg(msg,newMsgCount);
                    }
                });
			}
		});
		DBOperateManager.getInstance().addOperator(update);
    }
    
    /**
     * 推送的群聊状态在这里处理：拉取最新群消息，并修改会话未读数
     * @param pushSeq
     * @param groupState
     * @param hasMore
     */
    public void pushGroupChatMessageState(long pushSeq, IMProtos.IMGroupStatePush groupState, boolean hasMore){
    	//更新返回序列号
    	app.getUserInfoSharedPre().edit()
    			.putLong("push_seq", pushSeq).commit();
    	
    	// A group push carries only the group id; the new messages are fetched through the group
    	// chat manager further down.
    	long groupId = groupState.getGroupId();

    	
    	// A final copy of the id for the counter listener to capture.
    	final long groupId_rec = groupId; 
    	if (!hasMore) {
			if (app.notifyAvailable()) {
				vibrate();
				if(!DordaNiaApplication.getSelf().isFront()){
					app.getGroupChatManager().requestGroupChat(groupId).register(new GroupChatCallback.Stub(){
						@Override
						public void getGroupChat(List<DGroupChat> groupChatList) {
							if (!groupChatList.isEmpty()) {
									DGroupChat groupChat = groupChatList.get(0);
									NotificationsManager.createNotifyManager(DordaNiaApplication.getSelf().getApplicationContext(),
																				 groupChat.groupName, "", "收到新消息", (int)groupChat.groupId);
							}
						}

						@Override
						public void onFail(String failDesc) {
							
						}
					});
				}
			}
		}

    	// The message fetch is requested whether or not notifications are posted, and before the
    	// unread counter is updated.
    	app.getGroupChatManager().requestGroupMessage(groupId, 0, 1);
    	
    	
    	//更新会话统计消息数，并推送广播
   		UpdateNewMsgCounter update = new UpdateNewMsgCounter(groupState.getGroupId(), 1, 1);
    	update.setListener(new UpdateNewMsgCounter.callback(){
			@Override
			public void result(final int newMsgCount) {
				PushManager.this.mCallbacks.broadcast(new CallbackHelper.Caller<PushCallback>() {
                    @Override
                    public void call(PushCallback cb) {
                        cb.pushGroupMsg(groupId_rec,newMsgCount);
                    }
                });
			}
		});
		DBOperateManager.getInstance().addOperator(update);
    }
    
    /**
     * 推送的消息数据通过这里存入数据库，并修改会话未读数，更新会话记录
     * @param pushSeq
     * @param userId
     * @param p2pMsg
     * @param hasMore
     */
    public void pushP2PMessage(long pushSeq, long userId, IMProtos.InstantMessage p2pMsg, boolean hasMore){
    	//更新返回序列号
    	app.getUserInfoSharedPre().edit()
    			.putLong("push_seq", pushSeq).commit();
    	
    	//保存推送消息数据至数据库
    	final MP2PChatMsg msg = new MP2PChatMsg(userId,p2pMsg);
    	msg.toMConversation().toDB();
    	msg.toDB();

    	if (!hasMore) {
			if (app.notifyAvailable()) {
				vibrate();
				if(!DordaNiaApplication.getSelf().isFront()){
					// The sender's name is resolved asynchronously by fromUserId; a null user
					// leaves the notification title empty.
					DireWolf.getInstance().addUserRequest(new DirewolfForUser(){
						@Override
						public void setUser(DUser user) {
							String userName = "";
							if(user != null){
								userName = user.userName;
							}
							String content = "";
							// Type 0 shows the message text and types 1 to 7 show a bracketed
							// label; any other type leaves the content empty.
							switch(msg.msgType){
							case 0:
								content = msg.msgContent;
								break;
							case 1:
								content = "[语音]";
								break;
							case 2:
								content = "[名片]";
								break;
							case 3:
								content = "[图片]";
								break;
							case 4:
								content = "[视频]";
								break;
							case 5:
								content = "[群操作]";
								break;
							case 6:
								content = "[文件]";
								break;
							case 7:
								content = "[分享消息]";
								break;
							}
							NotificationsManager.createNotifyManager(DordaNiaApplication.getSelf().getApplicationContext(),
									 									"", userName, content, (int)msg.fromUserId);
						}
						
					}, msg.fromUserId);
				}
			}
		}
    	//更新会话统计消息数，并推送广播
   		UpdateNewMsgCounter update = new UpdateNewMsgCounter(userId, 1, 0);
    	// The counter is keyed by the conversation's userId, while the notification above uses
    	// msg.fromUserId.
    	update.setListener(new UpdateNewMsgCounter.callback(){
			@Override
			public void result(final int newMsgCount) {
				PushManager.this.mCallbacks.broadcast(new CallbackHelper.Caller<PushCallback>() {
                    @Override
                    public void call(PushCallback cb) {
                        cb.pushP2PMsg(msg,newMsgCount);
                    }
                });
			}
		});
		DBOperateManager.getInstance().addOperator(update);
    }
    
    private void vibrate(){
    	 Vibrator vibrator = (Vibrator) app.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
         long[] pattern = new long[]{100,400,100,400};   // 停止 开启 停止 开启
         // The pattern alternates off and on in milliseconds (100 off, 400 on, 100 off, 400 on),
         // and a repeat index of -1 plays it once.
         vibrator.vibrate(pattern,-1);
    }

}
