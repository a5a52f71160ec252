package com.dordania.proto;

import com.dordania.network.Future;
import com.dordania.network.ServiceInvoker;
import com.google.protobuf.ByteString;

/**
 * Hands each call to the invoker set last (HTTP or the socket, switched with the network).
 */
public class ServiceAdapter implements ServiceInvoker {

	private volatile ServiceInvoker serviceInvoker;

	public ServiceAdapter(ServiceInvoker serviceInvoker) {
		this.serviceInvoker = serviceInvoker;
	}

	public void setServiceInvoker(ServiceInvoker serviceInvoker) {
		this.serviceInvoker = serviceInvoker;
	}

	@Override
	public Future<ByteString> invoke(String serviceName, String functionName, ByteString requestBody, int priority) {
		return serviceInvoker.invoke(serviceName, functionName, requestBody, priority);
	}
}
