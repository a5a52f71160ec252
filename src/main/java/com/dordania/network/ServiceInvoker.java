package com.dordania.network;

import com.google.protobuf.ByteString;

/**
 * Carries one service call to the server: the request bytes out, the response bytes back.
 * Safe to call from any thread; it never blocks on the network.
 */
public interface ServiceInvoker {

	Future<ByteString> invoke(String serviceName, String functionName, ByteString requestBody, int priority);
}
