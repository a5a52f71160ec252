/*
 * Receives the push socket's connection events and its decoded pushes; SocketConnection calls
 * every method from its worker thread. Connection events carry the server address, and push
 * methods get the push seq, the body parsed by push name, and the frame's hasMore flag. Push
 * methods run one at a time in the order the frames arrive.
 */
package com.dordania.network;

import com.dordania.proto.DordaniaProtos;
import com.dordania.proto.IMProtos;
import com.dordania.proto.OfficialProtos;
import com.dordania.proto.SystemProtos;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * Events of the push socket, all called on its own thread; pushes in push_seq order.
 */
public interface PushListener {

	void log(InetSocketAddress remoteAddress, String msg, Throwable cause);

	void onEstablishing(InetSocketAddress remoteAddress);

	void onWorking(InetSocketAddress remoteAddress);

	void onTerminate(InetSocketAddress remoteAddress);

	/**
	 * Called with the establish response's result and text when login is refused; that worker then
	 * waits until tryConnect, connect or disconnect.
	 */
	void onVerifyFail(InetSocketAddress remoteAddress, DordaniaProtos.SocketEstablishResponse.Result failResult, String failText);

	void onException(InetSocketAddress remoteAddress, Throwable cause);

	void onIOException(InetSocketAddress remoteAddress, IOException cause);

	/**
	 * Called after the stored push seq is already set to startPushSeq, so the next login sends
	 * that value.
	 */
	void onResetPushSeq(long startPushSeq);

	void onTestPush(long pushSeq, DordaniaProtos.TestPush push, boolean hasMore);

	void onIMP2PMessagePush(long pushSeq, IMProtos.IMP2PMessagePush p2pMsg, boolean hasMore);

	void onIMP2PStatePush(long pushSeq, IMProtos.IMP2PStatePush p2pState, boolean hasMore);

	void onIMGroupStatePush(long pushSeq, IMProtos.IMGroupStatePush groupState, boolean hasMore);

	void onIMTeamStatePush(long pushSeq, IMProtos.IMTeamStatePush teamState, boolean hasMore);

	void onSystemConfigStatePush(long pushSeq, SystemProtos.SystemConfigStatePush configState, boolean hasMore);

	void onSystemNewVersionStatePush(long pushSeq, SystemProtos.SystemNewVersionStatePush newVersionState, boolean hasMore);

	void onOfficialMessagePush(long pushSeq, OfficialProtos.OfficialMessagePush messagePush, boolean hasMore);
}
