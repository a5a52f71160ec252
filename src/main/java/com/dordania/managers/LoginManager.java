/*
 * Handles SMS-code login against the server: one call asks for a code to be sent to a phone
 * number, another exchanges the number and code for a session, and a third ends that session. Each
 * request method builds a protobuf request with a fixed company key and sends it through
 * ProtocolManager. It then returns a new CallbackHelper, through which LoginCallback listeners
 * later receive the outcome. A successful login stores the session key and user id in the user
 * preferences, gives the key to DordaniaProtocolService, opens the socket and writes the account,
 * levels and positions locally; a refused login clears those preferences.
 */
package com.dordania.managers;

import android.content.SharedPreferences;

import com.google.protobuf.ByteString;
import com.dordania.DordaNiaApplication;
import com.dordania.callbacks.CallbackHelper;
import com.dordania.callbacks.LoginCallback;
import com.dordania.database.models.MLevel;
import com.dordania.database.models.MPosition;
import com.dordania.network.Callback;
import com.dordania.network.SocketConnection;
import com.dordania.proto.LoginProtos;
import com.dordania.proto.UserProtos;
import com.dordania.protocols.ProtocolManager;
import com.dordania.services.DordaniaProtocolService;
import com.dordania.utils.HexUtil;
import com.dordania.utils.WZLog;

import java.net.InetSocketAddress;

public class LoginManager extends BaseManager {
	
	private DordaNiaApplication app;
	public LoginManager(DordaNiaApplication app){
		this.app = app;
	}
	
	/**
	* 登陆短信验证码请求
	* @param phoneNo
	*/
	public CallbackHelper<LoginCallback> loginRequestSmsCode(final String phoneNo) {
		final CallbackHelper<LoginCallback> callback = new CallbackHelper<LoginCallback>();
		
		LoginProtos.SendSmsCodeRequest request = LoginProtos.SendSmsCodeRequest.newBuilder()
			.setCompanyKey("yuantong").setMobileNo(phoneNo).build();
		ProtocolManager.getInstance().loginSendSmsCode(request).addCallback(new Callback<LoginProtos.SendSmsCodeResponse>(){
			public void onSucc(final LoginProtos.SendSmsCodeResponse result) {
				callback.broadcast(new CallbackHelper.Caller<LoginCallback>() {
					public void call(LoginCallback cb) {
						// Only SUCC counts as success; any other result passes the server's fail
						// text to sendSmsCodeFail.
						if(result.getResult() == LoginProtos.SendSmsCodeResponse.Result.SUCC) {
							cb.sendSmsCodeSucc();
						} else {
							cb.sendSmsCodeFail(result.getFailText());
						}
					}
				});
			}
			
			// Transport failures take the same sendSmsCodeFail path with the exception message,
			// and the throwable is also passed to handle.
			public void onFail(final Throwable throwable) {
				callback.broadcast(new CallbackHelper.Caller<LoginCallback>() {
					public void call(LoginCallback cb) {
						cb.sendSmsCodeFail(throwable.getMessage());
					}
				});
				handle.onHandleFail(throwable);
			}

			public void onCancel() {
				WZLog.d(TAG, "request sms verify code onCancel");
			}
		});
		
		return callback;
	}

	/**
	 * 登录请求
	 * @param phoneNo
	 * @param verifyCode
	 * 
	 */
	public CallbackHelper<LoginCallback> loginBySmsCode(final String phoneNo, final int verifyCode) {
		final CallbackHelper<LoginCallback> callback = new CallbackHelper<LoginCallback>();
		
		LoginProtos.LoginBySmsCodeRequest request = LoginProtos.LoginBySmsCodeRequest.newBuilder()
		.setCompanyKey("yuantong")
	    .setMobileNo(phoneNo)
		.setSmsCode(verifyCode).build();
		 
		ProtocolManager.getInstance().loginBySmsCode(request).addCallback(new Callback<LoginProtos.LoginBySmsCodeResponse>() {
			public void onSucc(final LoginProtos.LoginBySmsCodeResponse result){
				if(result.getResult() == LoginProtos.LoginBySmsCodeResponse.Result.SUCC){
					WZLog.d(TAG, "login sms verify code ok" + result.getResult());
					ByteString sessionKey = result.getSessionKey();
					// push_seq defaults to 0 when nothing has been stored; the same value goes to
					// both the service and the socket connect call below.
					long pushSeq = app.getUserInfoSharedPre().getLong("push_seq", 0L);
					DordaniaProtocolService.getSelf().setSessionKey(sessionKey, pushSeq);
					byte[] sessionBytes = sessionKey.toByteArray();
					// The key bytes are kept as a hex string under user_info_session_key next to
					// the user id; apply writes them asynchronously.
					String sessionKeyStr = HexUtil.bin2Hex(sessionBytes);
					long userId = result.getUser().getBase().getUserId();
					SharedPreferences.Editor editor = app.getUserInfoSharedPre().edit();
					editor.putString("user_info_session_key", sessionKeyStr);
					editor.putLong("user_info_user_id", userId);
					editor.apply();
					SocketConnection socketConnection = DordaniaProtocolService.getSelf().getSocketConnection();
					socketConnection.connect(new InetSocketAddress(common.GlobalConfig.HOST_SOCKET_CONNECTION, common.GlobalConfig.SOCKET_CONNECTION_PORT), sessionKey, pushSeq);
					// initDB is called with the user id before saveAccount and the toDB writes
					// that follow.
					app.initDB(userId);
					// 保存用户对象
					app.getAccountManager().saveAccount(result.getUser().getBase());
					// 存入等级和职位
					for(UserProtos.Level level : result.getRefLevelList()){
						MLevel mLevel = new MLevel(level);
						mLevel.toDB();
					}
					
					for(UserProtos.Position pos : result.getRefPositionList()){
						MPosition mPos = new MPosition(pos);
						mPos.toDB();
					}
					callback.broadcast(new CallbackHelper.Caller<LoginCallback>() {
						public void call(LoginCallback cb) {
							cb.loginSucc();
						}
					});
				}else{	
					// Any non-SUCC result wipes every entry in the user preferences, including a
					// stored session key, user id and push_seq, before listeners hear of the
					// failure.
					DordaNiaApplication.getSelf().getUserInfoSharedPre().edit().clear().apply();
					callback.broadcast(new CallbackHelper.Caller<LoginCallback>() {
						public void call(LoginCallback cb) {
							// The fail code is the result enum's wire number, so listeners can
							// tell it apart from the -1 used for transport failures.
							cb.loginFail(result.getResult().getNumber(), result.getFailText());
						}
					});
				}
			}
			public void onFail(final Throwable throwable) {
				callback.broadcast(new CallbackHelper.Caller<LoginCallback>() {
					public void call(LoginCallback cb) {
						// -1 marks a transport failure rather than a server result.
						cb.loginFail(-1, throwable.getMessage());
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
	
	/**
	 * Only the server session and the socket are ended; the session key and user id in the user
	 * preferences are left in place.
	 */
	public void logout(){
		// 告诉服务端注销Session
		ProtocolManager.getInstance().logout();
		// 直接socket关闭
		DordaniaProtocolService.getSelf().getSocketConnection().disconnect();
	}
	
}
