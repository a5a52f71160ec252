/*
 * Opens a second push socket for a logged-in user beside the app's own socket, and records the
 * arguments of each onTestPush call through a PushListener built as a dynamic proxy. Each recorded
 * entry holds the push seq, the TestPush message and a boolean flag. The test pushes once while
 * connected, then disconnects and pushes twice more. It reconnects with the first seq as the last
 * one seen, and expects the two missed pushes replayed in order, with the flag true only on the
 * first.
 */
package com.dordania;

import static org.junit.Assert.assertEquals;

import com.dordania.network.PushListener;
import com.dordania.network.SocketConnection;
import com.dordania.proto.DordaniaProtos;
import com.dordania.utils.HexUtil;
import com.google.protobuf.ByteString;

import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import common.GlobalConfig;

/** The push socket under the service: pushes reach the listener with their seq, and a reconnect
 * with the last seq seen brings what was pushed meanwhile. */
public class NetworkTest extends AppTest {

	@Test
	public void pushesArriveWithTheirSeqAndTheBacklogAfterReconnect() {
		final long uid = logIn("13800000006");
		// The session key is stored as hex and decoded to bytes for the socket's handshake.
		ByteString key = ByteString.copyFrom(HexUtil.hex2bin(app.getUserInfoSharedPre().getString("user_info_session_key", "")));
		// Callbacks append to this list while waitFor polls it, so a synchronized list keeps those
		// accesses consistent.
		final List<Object[]> pushes = Collections.synchronizedList(new ArrayList<Object[]>());
		PushListener listener = (PushListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {PushListener.class}, (proxy, method, args) -> {
					if (method.getName().equals("onTestPush")) {
						pushes.add(args);
					}
					return null;
				});
		SocketConnection socket = new SocketConnection(listener, 3,
				DordaniaProtos.Dordania.getDefaultInstance(), DordaniaProtos.Android.getDefaultInstance());
		InetSocketAddress address = new InetSocketAddress(GlobalConfig.HOST_SOCKET_CONNECTION, GlobalConfig.SOCKET_CONNECTION_PORT);
		// the app's own socket is the first connection
		waitFor("the app's socket", () -> server.connections(uid) == 1);
		// Connecting with the current push head as the last seq seen means nothing earlier is
		// replayed.
		socket.connect(address, key, server.pushHead(uid));
		waitFor("a second socket", () -> server.connections(uid) == 2);

		long first = server.pushTest(uid, "one");
		waitFor("the push", () -> pushes.size() == 1);
		assertEquals(first, pushes.get(0)[0]);
		assertEquals("one", ((DordaniaProtos.TestPush) pushes.get(0)[1]).getMessage());
		// A live push arrives with the flag false.
		assertEquals(false, pushes.get(0)[2]);

		socket.disconnect();
		waitFor("the socket closed", () -> server.connections(uid) == 1);
		long second = server.pushTest(uid, "two");
		long third = server.pushTest(uid, "three");
		// Reconnects with first as the last seq seen, so the server sends second and third; only
		// second, the first of the backlog, carries the flag true.
		socket.connect(address, key, first);
		waitFor("the backlog", () -> pushes.size() == 3);
		assertEquals(second, pushes.get(1)[0]);
		assertEquals(true, pushes.get(1)[2]);
		assertEquals(third, pushes.get(2)[0]);
		assertEquals(false, pushes.get(2)[2]);
		socket.shutdown();
	}
}
