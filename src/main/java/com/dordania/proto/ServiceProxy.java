/*
 * Builds a dynamic proxy for a service interface so each call becomes one invoke on the given
 * invoker. create finds every method's response parser up front; the handler then serializes the
 * request, invokes, and bridges the byte future to a new future that completes with the parsed
 * reply, the same failure or a cancel.
 */
package com.dordania.proto;

import com.dordania.network.Callback;
import com.dordania.network.Future;
import com.dordania.network.ServiceInvoker;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.Parser;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements a service interface: a call m(request, priority) goes to the invoker as service name
 * (the interface's simple name), function name (m) and request bytes; the reply bytes are parsed
 * into the type argument of m's Future.
 */
public class ServiceProxy {

	public static <T> T create(Class<T> serviceInterface, final ServiceInvoker invoker) {
		final String serviceName = serviceInterface.getSimpleName();
		final Map<Method, Parser<?>> parsers = new HashMap<Method, Parser<?>>();
		for (Method method : serviceInterface.getMethods()) {
			// Every method must return Future of a generated message class; that class's static
			// parser() is fetched once here, and create throws IllegalArgumentException when it is
			// missing.
			Class<?> responseType = (Class<?>) ((ParameterizedType) method.getGenericReturnType()).getActualTypeArguments()[0];
			try {
				parsers.put(method, (Parser<?>) responseType.getMethod("parser").invoke(null));
			} catch (Exception e) {
				throw new IllegalArgumentException("no parser for " + responseType, e);
			}
		}
		Object proxy = Proxy.newProxyInstance(serviceInterface.getClassLoader(), new Class<?>[] { serviceInterface }, new InvocationHandler() {
			@Override
			public Object invoke(Object self, Method method, Object[] args) throws Throwable {
				// Object methods are answered locally: equals by identity, hashCode by identity
				// hash, and toString as the service name plus Proxy.
				if (method.getDeclaringClass() == Object.class) {
					if ("equals".equals(method.getName())) {
						return self == args[0];
					}
					return "hashCode".equals(method.getName()) ? (Object) System.identityHashCode(self) : serviceName + "Proxy";
				}
				final Parser<?> parser = parsers.get(method);
				final Future<Object> future = new Future<Object>();
				// The first argument is the request message and the second the Integer priority.
				ByteString request = ((Message) args[0]).toByteString();
				invoker.invoke(serviceName, method.getName(), request, (Integer) args[1]).addCallback(new Callback<ByteString>() {
					@Override
					public void onSucc(ByteString result) {
						try {
							// A reply that does not parse fails the future instead of throwing
							// into the invoker's callback.
							future.setSucc(parser.parseFrom(result));
						} catch (InvalidProtocolBufferException e) {
							future.setFail(e);
						}
					}

					@Override
					public void onFail(Throwable throwable) {
						future.setFail(throwable);
					}

					@Override
					public void onCancel() {
						future.setCancel();
					}
				});
				return future;
			}
		});
		return serviceInterface.cast(proxy);
	}
}
