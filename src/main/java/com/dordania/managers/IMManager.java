/*
 * Sends chat messages of five kinds (text, voice, user card, discover item, image) to an official
 * account, a group or a single user, and resends messages already stored. Each public send method
 * fills a local record with state -1 and stores it with toDB(). It then builds the matching
 * protobuf message with sequence and time 0 and passes it to a private sender for that target
 * kind. The private sender issues the request through ProtocolManager and returns the record as a
 * DChatMsg at once. When the response arrives, a callback stores the server sequence and time and
 * sets state 0 on success, and every outcome is reported by a local broadcast whose requestCode is
 * 0 for success and 1 for failure. Images are first uploaded on a new thread, so their request is
 * sent from that thread after the public method has already returned.
 */
package com.dordania.managers;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.protobuf.ByteString;
import com.dordania.DordaNiaApplication;
import com.dordania.database.models.MGroupChatMsg;
import com.dordania.database.models.MOfficialMsg;
import com.dordania.database.models.MP2PChatMsg;
import com.dordania.database.operates.DBOperateManager;
import com.dordania.database.operates.DeleteFakeMsg;
import com.dordania.database.tables.GroupChatMsgTable;
import com.dordania.database.tables.OfficialMsgTable;
import com.dordania.database.tables.P2PChatMsgTable;
import com.dordania.models.DChatMsg;
import com.dordania.network.Callback;
import com.dordania.proto.IMProtos;
import com.dordania.proto.IMProtos.InstantMessage;
import com.dordania.proto.IMProtos.SendGroupMessageRequest;
import com.dordania.proto.IMProtos.SendGroupMessageResponse;
import com.dordania.proto.IMProtos.SendP2PMessageRequest;
import com.dordania.proto.IMProtos.SendP2PMessageResponse;
import com.dordania.proto.OfficialProtos.OfficialMessage;
import com.dordania.proto.OfficialProtos.SendOfficialMessageRequest;
import com.dordania.proto.OfficialProtos.SendOfficialMessageResponse;
import com.dordania.protocols.ProtocolManager;
import com.dordania.utils.ImageFetcher;
import com.dordania.utils.ImageThread;
import com.dordania.utils.UtilsFile;
import com.dordania.utils.WZLog;

import java.util.ArrayList;
import java.util.List;

public class IMManager extends BaseManager {

	/**
	 * Application object; it supplies the user id written into group and P2P records and the
	 * context that LocalBroadcastManager needs for every broadcast.
	 */
	private DordaNiaApplication app;
	public IMManager(DordaNiaApplication app) {
		this.app = app;
	}
	

	/**
	 * 重新发送OfficialMessage
	 * @param msg
	 */
	public void resendOfficialMessage(DChatMsg msg) {
		// Every field read below, including msgFakeId, comes from this record built from msg. The
		// failure broadcasts and DeleteFakeMsg use msgFakeId to identify the row.
		final MOfficialMsg  chatMsg = new MOfficialMsg(msg);
		chatMsg.toDB();
		// The record is written again before any branch runs. A msgType with no branch here is
		// stored but not sent. Branches: 0 text, 1 voice, 2 user card, 7 discover item, 3 image.
		if (chatMsg.msgType == 0) {
			// Sequence and time go out as 0 in every message built in this class; the real values
			// come back in the response and are copied onto the record by the private sender's
			// success callback.
			OfficialMessage iMessage = OfficialMessage.newBuilder()
					.setMsgSeq(0).setMsgTime(0).setIsFromUser(true)
					.setText(OfficialMessage.Text.newBuilder().setContent(chatMsg.msgContent).build())
					.build();
			sendOfficialMessage(chatMsg.officialId, iMessage, chatMsg);
		} else	if (chatMsg.msgType == 1) {
			// The record keeps only the path of the voice file, so the bytes are read back from
			// disk before they can be sent again.
			String voicePath = chatMsg.msgVoice;
			byte[] voice = UtilsFile.readFile(voicePath);
			// A null read means the file is gone or unreadable; the row is then handed to
			// DBOperateManager for deletion by its fake id, and no broadcast is sent.
			if (voice != null) {
				ByteString voiceContent = ByteString.copyFrom(voice);
				OfficialMessage.Voice.Builder builder = OfficialMessage.Voice.newBuilder();
				builder.setData(voiceContent);
				builder.setDuration(chatMsg.msgVoiceDuration);
				OfficialMessage iMessage = OfficialMessage.newBuilder().setMsgSeq(0).setMsgTime(0).setIsFromUser(true).setVoice(builder.build()).build();
				sendOfficialMessage(chatMsg.officialId, iMessage, chatMsg);
			}else {
				DeleteFakeMsg deleteFakeMsg = new DeleteFakeMsg(OfficialMsgTable.class, chatMsg.msgFakeId);
				DBOperateManager.getInstance().addOperator(deleteFakeMsg);
			}

		} else	if (chatMsg.msgType == 2) {
			OfficialMessage iMessage = OfficialMessage.newBuilder()
					.setMsgSeq(0).setMsgTime(0).setIsFromUser(true)
					.setUser(OfficialMessage.User.newBuilder().setUserId(chatMsg.msgCardId).build())
					.build();
			sendOfficialMessage(chatMsg.officialId, iMessage, chatMsg);
		}else	if (chatMsg.msgType == 7) {
			OfficialMessage iMessage = OfficialMessage.newBuilder()
					.setMsgSeq(0).setMsgTime(0).setIsFromUser(true)
					.setDiscoverItem(OfficialMessage.DiscoverItem.newBuilder().setItemId(chatMsg.discoverItemId).build())
					.build();
			sendOfficialMessage(chatMsg.officialId, iMessage, chatMsg);
		}else if (chatMsg.msgType == 3) {
			// Decoding the local file and uploading it both finish inside run() before the request
			// is built, so this work is moved to a new thread and resendOfficialMessage returns
			// before any of it happens.
			new Thread() {
				@Override
				public void run() {
					// The stored local path is reloaded here, with 1080 passed to
					// fetcherLocalImage as given. A null bitmap leads to deleting the row instead
					// of reporting a failure.
					Bitmap image = ImageFetcher.fetcherLocalImage(chatMsg.msgImageLocalPath, 1080);
					if(image != null) {
						String imageURL = ImageThread.uploadImage(image);
						// A null or empty URL counts as a failed upload and is broadcast with
						// requestCode 1 and a fixed failure text. The row stays stored with state
						// -1 so it can be resent.
						if (!TextUtils.isEmpty(imageURL)) {
							// The URL is set on the same object that the success callback later
							// puts into the broadcast, so receivers get it together with the
							// server sequence.
							chatMsg.msgImageUrl = imageURL;
							OfficialMessage iMessage = OfficialMessage.newBuilder().setMsgSeq(0)
									.setMsgTime(0).setIsFromUser(true)
									.setImage(OfficialMessage.Image
											.newBuilder().setName(imageURL).build())
									.build();
							sendOfficialMessage(chatMsg.officialId, iMessage, chatMsg);
						}else{
							Intent intent = new Intent();
							intent.setAction("local_broadcast_sendOfficialMsg");
							intent.putExtra("requestCode", 1);
							intent.putExtra("msgFakeId", chatMsg.msgFakeId);
							intent.putExtra("failMsg","图片上传失败");
							LocalBroadcastManager.getInstance(app.getApplicationContext()).sendBroadcast(intent);
						}
					}else {
						DeleteFakeMsg deleteFakeMsg = new DeleteFakeMsg(OfficialMsgTable.class, chatMsg.msgFakeId);
						DBOperateManager.getInstance().addOperator(deleteFakeMsg);
					}
				};
			}.start();
			
		}
	}
	
	/**
	 * 发送企业号发现频道转发
	 * @param officialId
	 * @param itemId
	 * @return
	 */
	public DChatMsg sendOfficialMessageShare(final long officialId,final long itemId) {
		// Creates a discover-item record (type 7) flagged as from the user and stores it before
		// the request is made. The same itemId goes into the record and into the OfficialMessage.
		final MOfficialMsg chatMsg = new MOfficialMsg();
		chatMsg.discoverItemId = itemId;
		chatMsg.msgType = 7;
		chatMsg.officialId = officialId;
		// -1 marks the message as pending. Only a SUCC response changes it, to 0; failure paths in
		// this class leave it at -1.
		chatMsg.msgState = -1;
		chatMsg.isFromUser = true;
		chatMsg.toDB();
		OfficialMessage.Builder builder = OfficialMessage.newBuilder();
		builder.setMsgSeq(0);
		builder.setMsgTime(0);
		builder.setIsFromUser(true);
		builder.setDiscoverItem(OfficialMessage.DiscoverItem.newBuilder().setItemId(itemId).build());
		return sendOfficialMessage(officialId,builder.build(),chatMsg);
	}
	/**
	 * 发送好友卡片
	 * @param officialId
	 * @param cardId
	 * @return
	 */
	public DChatMsg sendOfficialMessage(final long officialId, final long cardId) {
		// Same flow as the share method but for a user card (type 2): cardId is stored as
		// msgCardId and sent as User.userId.
		final MOfficialMsg chatMsg = new MOfficialMsg();
		chatMsg.msgCardId = cardId;
		chatMsg.msgType = 2;
		chatMsg.officialId = officialId;
		chatMsg.msgState = -1;
		chatMsg.isFromUser = true;
		chatMsg.toDB();
		OfficialMessage iMessage = OfficialMessage.newBuilder()
									.setMsgSeq(0).setMsgTime(0).setIsFromUser(true)
									.setUser(OfficialMessage.User.newBuilder().setUserId(cardId).build())
									.build();
		return sendOfficialMessage(officialId,iMessage,chatMsg);
	}
	
	
	
	/**
	 * 发送图片给企业号
	 * @param officialId
	 * @param image
	 * @param imageLocalPath
	 */
	public  DChatMsg   sendOfficialMessage(final long officialId, final Bitmap image, final String imageLocalPath) {
		// Stores a type 3 record holding only the local path, then uploads the caller's bitmap on
		// a new thread. The DChatMsg is built right after start(), so it may not carry the image
		// URL yet.
		final MOfficialMsg chatMsg = new MOfficialMsg();
		chatMsg.msgType = 3;
		chatMsg.msgImageLocalPath = imageLocalPath;
		chatMsg.officialId = officialId;
		chatMsg.msgState = -1;
		chatMsg.isFromUser = true;
		chatMsg.toDB();
		new Thread() {
			@Override
			public void run() {
				// The caller's bitmap is uploaded directly; only the resend path reloads the image
				// from imageLocalPath.
				String imageURL = ImageThread.uploadImage(image);
				if (!TextUtils.isEmpty(imageURL)) {
					chatMsg.msgImageUrl = imageURL;
					OfficialMessage iMessage = OfficialMessage.newBuilder()
							.setMsgSeq(0)
							.setMsgTime(0)
							.setIsFromUser(true)
							.setImage(
									OfficialMessage.Image.newBuilder().setName(imageURL).build())
							.build();
					sendOfficialMessage(officialId, iMessage, chatMsg);
				}else {
					Intent intent = new Intent();
					intent.setAction("local_broadcast_sendOfficialMsg");
					intent.putExtra("requestCode", 1);
					intent.putExtra("msgFakeId", chatMsg.msgFakeId);
					intent.putExtra("failMsg","图片上传失败");
					LocalBroadcastManager.getInstance(app.getApplicationContext()).sendBroadcast(intent);
				}
			}
		}.start();
		
		DChatMsg dChatMsg = chatMsg.toDChatMsg();
		return dChatMsg;
	}
	
	/**
	 * 发送语音给企业号
	 * @param officialId
	 * @param voiceData
	 * @param duration
	 */
	public DChatMsg sendOfficialMessage(final long officialId, final byte[] voiceData, final int duration) {
		final MOfficialMsg chatMsg = new MOfficialMsg();
		// The voice bytes are saved through FileSystemManager. The returned path is what
		// resendOfficialMessage later reads back, so it must be set before toDB().
		String voicePath = FileSystemManager.saveVoiceFile(voiceData);
		chatMsg.msgVoice = voicePath;
		chatMsg.msgType = 1;
		chatMsg.officialId = officialId;
		chatMsg.msgState = -1;
		chatMsg.isFromUser = true;
		chatMsg.msgVoiceDuration = duration;
		chatMsg.toDB();
		// The temporary audio file is deleted only after the record is stored. The bytes still
		// held in voiceData are what get sent.
		FileSystemManager.getTempAudioFile().delete();
		// ByteString.copyFrom copies the array, so later changes to voiceData do not affect the
		// built message.
		ByteString voiceContent = ByteString.copyFrom(voiceData);
		OfficialMessage.Voice.Builder builder = OfficialMessage.Voice.newBuilder();
		builder.setData(voiceContent);
		builder.setDuration(duration);
		OfficialMessage iMessage = OfficialMessage.newBuilder()
				.setMsgSeq(0).setMsgTime(0).setIsFromUser(true)
				.setVoice(builder.build()).build();
		return sendOfficialMessage(officialId, iMessage, chatMsg);
	}
	
	/**
	 * 发送企业号文本消息
	 * @param officialId
	 * @param content
	 * @return
	 */
	public DChatMsg sendOfficialMessage(final long officialId, final String content) {
		// Text is the simplest case: msgContent and the Text content carry the same string, stored
		// first and then sent.
		final MOfficialMsg chatMsg = new MOfficialMsg();
		chatMsg.msgContent = content;
		chatMsg.msgType = 0;
		chatMsg.officialId = officialId;
		chatMsg.msgState = -1;
		chatMsg.isFromUser = true;
		chatMsg.toDB();
		OfficialMessage iMessage = OfficialMessage.newBuilder()
				.setMsgSeq(0).setMsgTime(0).setIsFromUser(true)
				.setText(OfficialMessage.Text.newBuilder().setContent(content).build())
				.build();
		return sendOfficialMessage(officialId, iMessage, chatMsg);
	}
	
	/**
	 * 发送企业号消息
	 * @param officialId
	 * @param iMessage
	 * @return
	 */
	private DChatMsg sendOfficialMessage(final long officialId,OfficialMessage iMessage,final MOfficialMsg officialMsg) {
		// Shared by all official sends and resends. The request carries the target id and the
		// built message, and the returned DChatMsg reflects the record when this method returns,
		// while the callback later changes that same object.
		SendOfficialMessageRequest.Builder builder = SendOfficialMessageRequest.newBuilder();
		builder.setOfficialId(officialId);
		builder.setMsg(iMessage);
		ProtocolManager.getInstance().sendOfficialMessage(builder.build()).addCallback(new Callback<SendOfficialMessageResponse>(){
			@Override
			public void onSucc(SendOfficialMessageResponse result) {
				Intent intent = new Intent();
				intent.setAction("local_broadcast_sendOfficialMsg");
				// Only Result.SUCC counts as success. Any other result is broadcast with
				// requestCode 1 and the fake id, but without failMsg and without notifying handle.
				if (result.getResult() == SendOfficialMessageResponse.Result.SUCC) {
					WZLog.d(TAG + "send official msg", "succ");
					// State moves from -1 to 0, and the server's sequence and time replace the
					// zeros that were sent.
					officialMsg.msgState = 0;
					officialMsg.msgSeq = result.getMsgSeq();
					officialMsg.msgTime = result.getMsgTime();
					// The conversation entry derived from the message is stored first, then
					// updateFakeMsg() is called on the record that still carries its fake id.
					officialMsg.toMConversation().toDB();
					officialMsg.updateFakeMsg();
					
					// The response may carry reply messages from the official account. Each one is
					// built with officialId, stored, and converted for the broadcast; an empty
					// list is still put into the intent.
					ArrayList<DChatMsg> responseMsgList = new ArrayList<DChatMsg>();
					List<OfficialMessage> officialMessageList = result.getResponseMsgList();
					for (OfficialMessage officialMessage : officialMessageList) {
						MOfficialMsg mOfficialMsg = new MOfficialMsg(officialId, officialMessage);
						mOfficialMsg.toDB();
						responseMsgList.add(mOfficialMsg.toDChatMsg());
					}
					// Receivers of "local_broadcast_sendOfficialMsg" read requestCode, officialMsg
					// and responseMsgList on success, and msgFakeId (plus failMsg when present) on
					// failure.
					intent.putExtra("requestCode", 0);
					intent.putExtra("officialMsg", officialMsg);
					intent.putParcelableArrayListExtra("responseMsgList", responseMsgList);
				} else {
					WZLog.d(TAG + "send official msg", "failed" + result.getFailText());
					intent.putExtra("requestCode", 1);
					intent.putExtra("msgFakeId",officialMsg.msgFakeId);
				}
				LocalBroadcastManager.getInstance(app.getApplicationContext()).sendBroadcast(intent);
			}
			@Override
			public void onFail(Throwable t) {
				// A request that fails outright reports the throwable's message as failMsg, using
				// the same action and keys as a refused send.
				Intent intent = new Intent();
				intent.setAction("local_broadcast_sendOfficialMsg");
				intent.putExtra("requestCode", 1);
				intent.putExtra("msgFakeId",officialMsg.msgFakeId);
				intent.putExtra("failMsg",t.getMessage());
				LocalBroadcastManager.getInstance(app.getApplicationContext()).sendBroadcast(intent);
				// The broadcast goes out before the failure is passed to the inherited handle.
				handle.onHandleFail(t);
			}
			// Cancellation sends no broadcast and changes nothing, so the record keeps state -1.
			@Override
			public void onCancel() {
			}
		});
		DChatMsg dChatMsg = officialMsg.toDChatMsg();
		return dChatMsg;
	}
	
	/**
	 * 重新发送群聊天消息 
	 * @param msg - 消息
	 */
	public void resendGroupChatMessage(DChatMsg msg) {
		// Group version of resend. It uses GroupChatMsgTable, the action
		// "local_broadcast_sendGroupMsg" and the extra key groupMsgFakeId; a type outside 0, 1, 2,
		// 3 and 7 is written again but never sent.
		final MGroupChatMsg chatMsg = new MGroupChatMsg(msg);
		chatMsg.toDB();
		if (chatMsg.msgType == 0) {
			// The outgoing message always carries fromUserId 0, whatever the record stores.
			InstantMessage iMessage = InstantMessage.newBuilder()
					.setMsgSeq(0).setMsgTime(0).setFromUserId(0)
					.setText(InstantMessage.Text.newBuilder().setContent(chatMsg.msgContent).build())
					.build();
			sendGroupChatMessage(chatMsg.groupChatId, iMessage, chatMsg);
		} else	if (chatMsg.msgType== 1) {
			// As for official messages, the voice bytes are read back from the saved path; a null
			// read deletes the row through DBOperateManager.
			String voicePath = chatMsg.msgVoice;
			byte[] voice = UtilsFile.readFile(voicePath);
			if (voice != null) {
				ByteString voiceContent = ByteString.copyFrom(voice);
				InstantMessage.Voice.Builder builder = InstantMessage.Voice.newBuilder();
				builder.setData(voiceContent);
				builder.setDuration(chatMsg.msgVoiceDuration);
				InstantMessage iMessage = InstantMessage.newBuilder().setMsgSeq(0)
						.setMsgTime(0).setFromUserId(0).setVoice(builder.build()).build();
				sendGroupChatMessage(chatMsg.groupChatId, iMessage, chatMsg);
			}else {
				DeleteFakeMsg deleteFakeMsg = new DeleteFakeMsg(GroupChatMsgTable.class, chatMsg.msgFakeId);
				DBOperateManager.getInstance().addOperator(deleteFakeMsg);
			}

		} else	if (chatMsg.msgType== 2) {
			InstantMessage iMessage = InstantMessage.newBuilder()
					.setMsgSeq(0).setMsgTime(0).setFromUserId(0)
					.setUser(InstantMessage.User.newBuilder().setUserId(chatMsg.msgCardId).build())
					.build();
			sendGroupChatMessage(chatMsg.groupChatId, iMessage, chatMsg);
		}else	if (chatMsg.msgType== 7) {
			// Group and P2P records keep the item in msgDiscoverItemId, while official records use
			// discoverItemId.
			InstantMessage iMessage = InstantMessage.newBuilder()
					.setMsgSeq(0).setMsgTime(0).setFromUserId(0)
					.setDiscoverItem(InstantMessage.DiscoverItem.newBuilder().setItemId(chatMsg.msgDiscoverItemId).build())
					.build();
			sendGroupChatMessage(chatMsg.groupChatId, iMessage, chatMsg);
		}else if (chatMsg.msgType == 3) {
			// The group image resend follows the official one: it reloads the local file, uploads
			// it, then sends. A failed load deletes the row, and a failed upload broadcasts
			// requestCode 1.
			new Thread() {
				@Override
				public void run() {
					Bitmap image = ImageFetcher.fetcherLocalImage(chatMsg.msgImageLocalPath, 1080);
					if(image != null) {
						String imageURL = ImageThread.uploadImage(image);
						if (!TextUtils.isEmpty(imageURL)) {
							chatMsg.msgImageUrl = imageURL;
							InstantMessage iMessage = InstantMessage.newBuilder().setMsgSeq(0)
									.setMsgTime(0).setFromUserId(0)
									.setImage(InstantMessage.Image
											.newBuilder().setName(imageURL).build())
									.build();
							sendGroupChatMessage(chatMsg.groupChatId, iMessage, chatMsg);
						}else{
							Intent intent = new Intent();
							intent.setAction("local_broadcast_sendGroupMsg");
							intent.putExtra("requestCode", 1);
							// Group broadcasts name the fake id groupMsgFakeId, not msgFakeId, so
							// group receivers must read that key.
							intent.putExtra("groupMsgFakeId", chatMsg.msgFakeId);
							intent.putExtra("failMsg","图片上传失败");
							LocalBroadcastManager.getInstance(app.getApplicationContext()).sendBroadcast(intent);
						}
					}else {
						DeleteFakeMsg deleteFakeMsg = new DeleteFakeMsg(GroupChatMsgTable.class, chatMsg.msgFakeId);
						DBOperateManager.getInstance().addOperator(deleteFakeMsg);
					}
				};
			}.start();
			
		}
	}

	/**
	 * 发送群聊天转发
	 * @param groupId
	 * @param itemId
	 * @return
	 */
	public DChatMsg sendGroupMessageShare(final long groupId,final long itemId) {
		// The record's fromUserId comes from app.getUserId_2(), while the message sent carries 0
		// in that field.
		final MGroupChatMsg chatMsg = new MGroupChatMsg();
		chatMsg.msgDiscoverItemId = itemId;
		chatMsg.msgType = 7;
		chatMsg.groupChatId = groupId;
		chatMsg.msgState = -1;
		chatMsg.fromUserId = app.getUserId_2();
		chatMsg.toDB();
		InstantMessage.Builder builder = InstantMessage.newBuilder();
		builder.setMsgSeq(0);
		builder.setMsgTime(0);
		builder.setFromUserId(0);
		builder.setDiscoverItem(InstantMessage.DiscoverItem.newBuilder().setItemId(itemId).build());
		return sendGroupChatMessage(groupId, builder.build(), chatMsg);
	}
	
	/**
	 * 发送语音给指定的群
	 * @param groupChatId - 群的id
	 * @param voiceData - 语音数据
	 * @param duration - 语音长度
	 */
	public DChatMsg sendGroupChatMessage(final long groupChatId, final byte[] voiceData, final int duration) {
		final MGroupChatMsg chatMsg = new MGroupChatMsg();
		// Same order as the official voice send: save the file, store the record with its path,
		// delete the temporary audio file, then send the bytes.
		String voicePath = FileSystemManager.saveVoiceFile(voiceData);
		chatMsg.msgVoice = voicePath;
		chatMsg.msgType = 1;
		chatMsg.groupChatId = groupChatId;
		chatMsg.msgState = -1;
		chatMsg.fromUserId = app.getUserId_2();
		chatMsg.msgVoiceDuration = duration;
		chatMsg.toDB();
		FileSystemManager.getTempAudioFile().delete();
		ByteString voiceContent = ByteString.copyFrom(voiceData);
		InstantMessage.Voice.Builder builder = InstantMessage.Voice.newBuilder();
		builder.setData(voiceContent);
		builder.setDuration(duration);
		InstantMessage iMessage = InstantMessage.newBuilder().setMsgSeq(0)
				.setMsgTime(0).setFromUserId(0).setVoice(builder.build()).build();
		return sendGroupChatMessage(groupChatId, iMessage, chatMsg);
	}
	
	/**
	 * 发送图片给指定的群
	 * @param groupChatId - 群的id
	 * @param image - 图片
	 * @param imageLocalPath - 图片的本地路径
	 */
	public DChatMsg sendGroupChatMessage(final long groupChatId, final Bitmap image, final String imageLocalPath) {
		// Stores the record, uploads the given bitmap on a new thread and returns before the
		// upload ends. The group send happens from that thread only when a URL comes back.
		final MGroupChatMsg chatMsg = new MGroupChatMsg();
		chatMsg.msgType = 3;
		chatMsg.msgImageLocalPath = imageLocalPath;
		chatMsg.groupChatId = groupChatId;
		chatMsg.msgState = -1;
		chatMsg.fromUserId = app.getUserId_2();
		chatMsg.toDB();
		new Thread() {
			@Override
			public void run() {
				String imageURL = ImageThread.uploadImage(image);
				if (!TextUtils.isEmpty(imageURL)) {
					chatMsg.msgImageUrl = imageURL;
					InstantMessage iMessage = InstantMessage.newBuilder()
							.setMsgSeq(0)
							.setMsgTime(0)
							.setFromUserId(0)
							.setImage(
									InstantMessage.Image.newBuilder().setName(imageURL).build())
							.build();
					sendGroupChatMessage(groupChatId, iMessage, chatMsg);
				}else {
					Intent intent = new Intent();
					intent.setAction("local_broadcast_sendGroupMsg");
					intent.putExtra("requestCode", 1);
					intent.putExtra("groupMsgFakeId", chatMsg.msgFakeId);
					intent.putExtra("failMsg","图片上传失败");
					LocalBroadcastManager.getInstance(app.getApplicationContext()).sendBroadcast(intent);
				}
			}
		}.start();
		// Built right after the thread starts, so msgImageUrl may still be unset in the returned
		// value.
		DChatMsg dChatMsg = chatMsg.toDChatMsg();
		return dChatMsg;
	}

	
	
	/**
	 * 发送用户名片给指定的群
	 * @param groupChatId - 群的id
	 * @param cardId - 发送名片的好友的UserId
	 */
	public DChatMsg sendGroupChatMessage(final long groupChatId, final long cardId) {
		// cardId is both the stored msgCardId and the User.userId in the message.
		final MGroupChatMsg chatMsg = new MGroupChatMsg();
		chatMsg.msgCardId = cardId;
		chatMsg.msgType = 2;
		chatMsg.groupChatId = groupChatId;
		chatMsg.msgState = -1;
		chatMsg.fromUserId = app.getUserId_2();
		chatMsg.toDB();
		InstantMessage iMessage = InstantMessage.newBuilder()
				.setMsgSeq(0).setMsgTime(0).setFromUserId(0)
				.setUser(InstantMessage.User.newBuilder().setUserId(cardId).build())
				.build();
		return sendGroupChatMessage(groupChatId, iMessage, chatMsg);
	}
	
	/**
	 * 发送文本给指定的群
	 * @param groupChatId - 群的id
	 * @param content - 文本
	 */
	public DChatMsg sendGroupChatMessage(final long groupChatId, final String content) {
		// This record is not declared final because no anonymous class captures it; it goes
		// straight to the private sender.
		MGroupChatMsg groupChatMsg = new MGroupChatMsg();
		groupChatMsg.groupChatId = groupChatId;
		groupChatMsg.fromUserId = app.getUserId_2();
		groupChatMsg.msgState = -1;
		groupChatMsg.msgContent = content;
		groupChatMsg.msgType = 0;
		groupChatMsg.toDB();
		InstantMessage iMessage = InstantMessage.newBuilder().setMsgSeq(0)
				.setMsgTime(0).setFromUserId(0)
				.setText(InstantMessage.Text.newBuilder().setContent(content).build()).build();
		
		return	sendGroupChatMessage(groupChatId, iMessage, groupChatMsg);
	}

	
	/**
	 * 发送群聊天消息, ***返回结果的回调***
	 * @param groupChatId - 群的id
	 * @param iMessage - 内容
	 * @return DChatMsg
	 */
	private DChatMsg sendGroupChatMessage(final long groupChatId, InstantMessage iMessage, final MGroupChatMsg groupChatMsg) {
		// Shared by every group send and resend. Unlike the official sender, it reads no reply
		// messages from the response.
		final SendGroupMessageRequest request = SendGroupMessageRequest.newBuilder().setGroupId(groupChatId).setMsg(iMessage).build();
		ProtocolManager.getInstance().sendGroupMessage(request).addCallback(new Callback<IMProtos.SendGroupMessageResponse>() {
			@Override
			public void onSucc(SendGroupMessageResponse result) {
				Intent intent = new Intent();
				intent.setAction("local_broadcast_sendGroupMsg");	
				if (result.getResult() == SendGroupMessageResponse.Result.SUCC) {
					WZLog.d(TAG + "send msg", "succ");
					// On SUCC the record gets state 0 and the server sequence and time, and the
					// conversation is stored before updateFakeMsg() runs.
					groupChatMsg.msgState = 0;
					groupChatMsg.msgSeq = result.getMsgSeq();
					groupChatMsg.msgTime = result.getMsgTime();
					groupChatMsg.toMConversation().toDB();
					groupChatMsg.updateFakeMsg();
					intent.putExtra("requestCode", 0);
					// Success receivers read the whole record under groupMsg.
					intent.putExtra("groupMsg", groupChatMsg);
				} else {
					// A refused group send broadcasts only requestCode 1 and groupMsgFakeId,
					// without the server's fail text.
					WZLog.d(TAG + "send msg", "failed" + result.getFailText());
					intent.putExtra("requestCode", 1);
					intent.putExtra("groupMsgFakeId", groupChatMsg.msgFakeId);
				}
				LocalBroadcastManager.getInstance(app.getApplicationContext()).sendBroadcast(intent);
			}
			@Override
			public void onFail(Throwable t) {
				// A failed request is logged, broadcast with failMsg set to the throwable's
				// message, then passed to the inherited handle.
				WZLog.d(TAG + "send msg", "failed");
				Intent intent = new Intent();
				intent.setAction("local_broadcast_sendGroupMsg");	
				intent.putExtra("requestCode", 1);
				intent.putExtra("groupMsgFakeId", groupChatMsg.msgFakeId);
				intent.putExtra("failMsg",t.getMessage());
				LocalBroadcastManager.getInstance(app.getApplicationContext()).sendBroadcast(intent);
				handle.onHandleFail(t);
			}
			// Cancellation is ignored, leaving the record pending with state -1.
			@Override
			public void onCancel() {
			}
		});
		
		DChatMsg dChatMsg = groupChatMsg.toDChatMsg();
		return dChatMsg;
	}
	

	
	
	/**
	 *  重新发送好友Message
	 * @param msg
	 */
	public void resendP2PMessage(DChatMsg msg) {
		// P2P version of resend. It targets targetUserId and uses P2PChatMsgTable and the action
		// "local_broadcast_sendP2PMsg", with fake ids under msgFakeId.
		final MP2PChatMsg  chatMsg = new MP2PChatMsg(msg);
		chatMsg.toDB();
		if (chatMsg.msgType == 0) {
			InstantMessage iMessage = InstantMessage.newBuilder()
				.setMsgSeq(0).setMsgTime(0).setFromUserId(0)
				.setText(InstantMessage.Text.newBuilder().setContent(chatMsg.msgContent).build())
				.build();
			sendP2PMessage(chatMsg.targetUserId, iMessage,chatMsg);
		} else	if (chatMsg.msgType == 1) {
			String voicePath = chatMsg.msgVoice;
			// Voice bytes come from the stored path; a null read queues a DeleteFakeMsg for the
			// P2P table instead of sending.
			byte[] voice = UtilsFile.readFile(voicePath);
			if (voice != null) {
				ByteString voiceContent = ByteString.copyFrom(voice);
				InstantMessage.Voice.Builder builder = InstantMessage.Voice.newBuilder();
				builder.setData(voiceContent);
				builder.setDuration(chatMsg.msgVoiceDuration);
				InstantMessage iMessage = InstantMessage.newBuilder().setMsgSeq(0)
						.setMsgTime(0).setFromUserId(0).setVoice(builder.build()).build();
				sendP2PMessage(chatMsg.targetUserId, iMessage, chatMsg);
			}else {
				DeleteFakeMsg deleteFakeMsg = new DeleteFakeMsg(P2PChatMsgTable.class, chatMsg.msgFakeId);
				DBOperateManager.getInstance().addOperator(deleteFakeMsg);
			}

		} else	if (chatMsg.msgType == 2) {
			InstantMessage iMessage = InstantMessage.newBuilder()
					.setMsgSeq(0).setMsgTime(0).setFromUserId(0)
					.setUser(InstantMessage.User.newBuilder().setUserId(chatMsg.msgCardId).build())
					.build();
			sendP2PMessage(chatMsg.targetUserId, iMessage, chatMsg);
		}else	if (chatMsg.msgType == 7) {
			InstantMessage iMessage = InstantMessage.newBuilder()
					.setMsgSeq(0).setMsgTime(0).setFromUserId(0)
					.setDiscoverItem(InstantMessage.DiscoverItem.newBuilder().setItemId(chatMsg.msgDiscoverItemId).build())
					.build();
			sendP2PMessage(chatMsg.targetUserId, iMessage, chatMsg);
		}else if (chatMsg.msgType == 3) {
			// The image is reloaded from the local path and uploaded on a new thread. A failed
			// load deletes the row, and a failed upload broadcasts requestCode 1 with msgFakeId.
			new Thread() {
				@Override
				public void run() {
					Bitmap image = ImageFetcher.fetcherLocalImage(chatMsg.msgImageLocalPath, 1080);
					if(image != null) {
						String imageURL = ImageThread.uploadImage(image);
						if (!TextUtils.isEmpty(imageURL)) {
							chatMsg.msgImageUrl = imageURL;
							InstantMessage iMessage = InstantMessage.newBuilder()
									.setMsgSeq(0)
									.setMsgTime(0)
									.setFromUserId(0)
									.setImage(
											InstantMessage.Image.newBuilder().setName(imageURL).build())
									.build();
							sendP2PMessage(chatMsg.targetUserId, iMessage, chatMsg);
						}else{
							Intent intent = new Intent();
							intent.setAction("local_broadcast_sendP2PMsg");
							intent.putExtra("requestCode", 1);
							intent.putExtra("msgFakeId", chatMsg.msgFakeId);
							intent.putExtra("failMsg","图片上传失败");
							LocalBroadcastManager.getInstance(app.getApplicationContext()).sendBroadcast(intent);
						}
					}else {
						DeleteFakeMsg deleteFakeMsg = new DeleteFakeMsg(P2PChatMsgTable.class, chatMsg.msgFakeId);
						DBOperateManager.getInstance().addOperator(deleteFakeMsg);
					}
				};
			}.start();
		}
	}
	
	/**
	 * 发送转发好友信息
	 * @param targetUserId
	 * @param itemId
	 */
	public DChatMsg sendP2PMessageShare(final long targetUserId, final long itemId) {
		// A discover-item share to one user is stored as type 7 with the item in
		// msgDiscoverItemId, then sent with fromUserId 0.
		MP2PChatMsg chatMsg = new MP2PChatMsg();
		chatMsg.targetUserId = targetUserId;
		chatMsg.fromUserId = app.getUserId_2();
		chatMsg.msgState = -1;
		chatMsg.msgDiscoverItemId = itemId;
		chatMsg.msgType = 7;
		chatMsg.toDB();
		InstantMessage.Builder builder = InstantMessage.newBuilder();
		builder.setMsgSeq(0);
		builder.setMsgTime(0);
		builder.setFromUserId(0);
		builder.setDiscoverItem(InstantMessage.DiscoverItem.newBuilder().setItemId(itemId).build());
		return sendP2PMessage(targetUserId, builder.build(), chatMsg);
	}
	
	/**
	 * 发送文本信息给指定的好友
	 * @param targetUserId - 好友的UserId
	 * @param content - 信息内容
	 */
	public DChatMsg sendP2PMessage(final long targetUserId, final String content) {
		// The text is stored in the record before sending, so it exists locally with state -1 even
		// if the request later fails.
		MP2PChatMsg chatMsg = new MP2PChatMsg();
		chatMsg.targetUserId = targetUserId;
		chatMsg.fromUserId = app.getUserId_2();
		chatMsg.msgState = -1;
		chatMsg.msgContent = content;
		chatMsg.msgType = 0;
		chatMsg.toDB();
		InstantMessage iMessage = InstantMessage.newBuilder()
				.setMsgSeq(0).setMsgTime(0).setFromUserId(0)
				.setText(InstantMessage.Text.newBuilder().setContent(content).build())
				.build();
		return sendP2PMessage(targetUserId, iMessage, chatMsg);
	}
	

	/**
	 * 发送语音信息给指定的好友
	 * @param targetUserId - 好友的UserId
	 * @param voiceData - 语音内容
	 * @param duration - 语音长度
	 */
	public DChatMsg sendP2PMessage(final long targetUserId, final byte[] voiceData, final int duration) {
		// The voice file is saved before the record exists; its path is stored in msgVoice so a
		// resend can read the bytes again.
		String voicePath = FileSystemManager.saveVoiceFile(voiceData);
		MP2PChatMsg chatMsg = new MP2PChatMsg();
		chatMsg.targetUserId = targetUserId;
		chatMsg.msgState = -1;
		chatMsg.fromUserId = app.getUserId_2();
		chatMsg.msgVoice = voicePath;
		chatMsg.msgType = 1;
		chatMsg.msgVoiceDuration = duration;
		chatMsg.toDB();
		// The temporary audio file is deleted once the record is written; voiceData is still used
		// below to build the message.
		FileSystemManager.getTempAudioFile().delete();
		ByteString voiceContent = ByteString.copyFrom(voiceData);
		InstantMessage.Voice.Builder builder = InstantMessage.Voice.newBuilder();
		builder.setData(voiceContent);
		builder.setDuration(duration);
		InstantMessage iMessage = InstantMessage.newBuilder().setMsgSeq(0)
				.setMsgTime(0).setFromUserId(0).setVoice(builder.build()).build();
		
		return sendP2PMessage(targetUserId, iMessage,chatMsg);
	}

	/**
	 * 发送好友卡片
	 * @param targetUserId
	 * @param cardId
	 */
	public  DChatMsg sendP2PMessage(final long targetUserId, final long cardId) {
		// Stores a type 2 record with the card's user id and sends that id as User.userId.
		MP2PChatMsg chatMsg = new MP2PChatMsg();
		chatMsg.targetUserId = targetUserId;
		chatMsg.fromUserId = app.getUserId_2();
		chatMsg.msgState = -1;
		chatMsg.msgCardId = cardId;
		chatMsg.msgType = 2;
		chatMsg.toDB();
		InstantMessage iMessage = InstantMessage.newBuilder()
				.setMsgSeq(0).setMsgTime(0).setFromUserId(0)
				.setUser(InstantMessage.User.newBuilder().setUserId(cardId).build())
				.build();
		return sendP2PMessage(targetUserId, iMessage, chatMsg);
	}


	/**
	 * 发送图片给指定的好友
	 * @param targetUserId - 好友的UserId
	 * @param image - 图片
	 * @param imageLocalPath - 图片的本地路径
	 */
	public DChatMsg sendP2PMessage(final long targetUserId, final Bitmap image, final String imageLocalPath) {
		// The caller's bitmap is uploaded on a new thread and the record returns at once, possibly
		// before msgImageUrl is set.
		final MP2PChatMsg chatMsg = new MP2PChatMsg();
		chatMsg.msgType = 3;
		chatMsg.msgImageLocalPath = imageLocalPath;
		chatMsg.targetUserId = targetUserId;
		chatMsg.msgState = -1;
		chatMsg.fromUserId = app.getUserId_2();
		chatMsg.toDB();
		new Thread() {
			@Override
			public void run() {
				String imageURL = ImageThread.uploadImage(image);
				if (!TextUtils.isEmpty(imageURL)) {
					chatMsg.msgImageUrl = imageURL;
					InstantMessage iMessage = InstantMessage.newBuilder().setMsgSeq(0)
							.setMsgTime(0).setFromUserId(0)
							.setImage(InstantMessage.Image.newBuilder().setName(imageURL).build())
							.build();
					sendP2PMessage(targetUserId, iMessage, chatMsg);
				}else {
					Intent intent = new Intent();
					intent.setAction("local_broadcast_sendP2PMsg");
					intent.putExtra("requestCode", 1);
					intent.putExtra("msgFakeId", chatMsg.msgFakeId);
					intent.putExtra("failMsg","图片上传失败");
					LocalBroadcastManager.getInstance(app.getApplicationContext()).sendBroadcast(intent);
				}
			}
		}.start();
		DChatMsg dChatMsg = chatMsg.toDChatMsg();
		return dChatMsg;
	}
	

	/**
	 * 发送信息, ***返回结果的回调***
	 * @param userId - 用户ID
	 * @param iMessage - 消息的内容
	 */

	private DChatMsg sendP2PMessage(final long userId, InstantMessage iMessage,	final  MP2PChatMsg chatMsg) {
		// Shared by every P2P send and resend. The request names the target user and carries the
		// built message; the callback updates the same record object that this method returns as a
		// DChatMsg.
		final SendP2PMessageRequest request = SendP2PMessageRequest.newBuilder().setToUserId(userId).setMsg(iMessage).build();
		ProtocolManager.getInstance().sendP2PMessage(request).addCallback(new Callback<IMProtos.SendP2PMessageResponse>() {
			@Override
			public void onSucc(SendP2PMessageResponse result) {
				Intent intent = new Intent();
				intent.setAction("local_broadcast_sendP2PMsg");	
				if (result.getResult() == SendP2PMessageResponse.Result.SUCC) {
					WZLog.d(TAG + "send msg", "succ");
					// On SUCC the pending state -1 becomes 0 and the server sequence and time are
					// stored with the conversation.
					chatMsg.msgState = 0;
					chatMsg.msgSeq = result.getMsgSeq();
					chatMsg.msgTime = result.getMsgTime();
					chatMsg.toMConversation().toDB();
					chatMsg.updateFakeMsg();
					intent.putExtra("requestCode", 0);
					// Success receivers read the record under p2pChatMsg.
					intent.putExtra("p2pChatMsg", chatMsg);
				} else {
					WZLog.d(TAG + "send msg", "failed" + result.getFailText());
					intent.putExtra("requestCode", 1);
					intent.putExtra("msgFakeId", chatMsg.msgFakeId);
					// Only this sender adds the server's fail text as failMsg when the result is
					// not SUCC.
					intent.putExtra("failMsg",result.getFailText());
				}
				LocalBroadcastManager.getInstance(app.getApplicationContext()).sendBroadcast(intent);
			}
			@Override
			public void onFail(Throwable t) {
				// Request failures are logged, broadcast with failMsg from the throwable, then
				// passed to the inherited handle.
				WZLog.d(TAG + "send msg", "failed");
				Intent intent = new Intent();
				intent.setAction("local_broadcast_sendP2PMsg");	
				intent.putExtra("requestCode", 1);
				intent.putExtra("msgFakeId", chatMsg.msgFakeId);
				intent.putExtra("failMsg",t.getMessage());
				LocalBroadcastManager.getInstance(app.getApplicationContext()).sendBroadcast(intent);
				handle.onHandleFail(t);
			}
			// Cancellation sends no broadcast, so listeners see no change and the record keeps
			// state -1.
			@Override
			public void onCancel() {
			}
		});
		
		DChatMsg dChatMsg = chatMsg.toDChatMsg();
		return dChatMsg;
	}


	
}
