package com.dordania.network;

import com.dordania.proto.DordaniaProtos;
import com.google.protobuf.ByteString;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Service calls over HTTP: each call is one POST of an HttpApiRequest to the API url, answered by
 * an HttpApiResponse. A call that could not connect is tried again, up to retryTimes more times and
 * within maybeRetryPeriod seconds from its start; a call that reached the server is never repeated.
 */
public class HttpApi implements ServiceInvoker {

	/**
	 * With core and max both set to four, at most four calls post at once.
	 */
	private static final int THREADS = 4;
	private static final int RETRY_DELAY_MS = 1000;
	/**
	 * The user-facing message of every IOException a call fails with; the original exception stays
	 * as its cause.
	 */
	static final String NETWORK_FAIL = "网络异常，请稍后重试";

	private final HttpClient httpClient;
	private final int retryTimes;
	private final int maybeRetryPeriod;
	private final DordaniaProtos.Dordania dordania;
	private final DordaniaProtos.Android android;
	private final ThreadPoolExecutor executor;
	/**
	 * Shared by all calls to number them in creation order.
	 */
	private final AtomicLong order = new AtomicLong();

	private volatile String apiUrl;
	private volatile ByteString sessionKey;
	/**
	 * volatile so workers see shutdown at once when choosing between cancel and fail.
	 */
	private volatile boolean shutdown;

	public HttpApi(HttpClient httpClient, int retryTimes, int maybeRetryPeriod, DordaniaProtos.Dordania dordania, DordaniaProtos.Android android) {
		this.httpClient = httpClient;
		this.retryTimes = retryTimes;
		this.maybeRetryPeriod = maybeRetryPeriod;
		this.dordania = dordania;
		this.android = android;
		// With an unbounded PriorityBlockingQueue the pool never grows past four threads, and
		// waiting calls are taken in Call.compareTo order. This only works through execute: submit
		// would wrap each Call in a task the queue cannot compare.
		this.executor = new ThreadPoolExecutor(THREADS, THREADS, 60, TimeUnit.SECONDS, new PriorityBlockingQueue<Runnable>(), new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "HttpApi");
				t.setDaemon(true);
				return t;
			}
		});
		// Lets idle workers end after 60 seconds; daemon threads do not keep the process alive.
		this.executor.allowCoreThreadTimeOut(true);
	}

	public void setApiUrl(String url) {
		this.apiUrl = url;
	}

	public void setSessionKey(ByteString sessionKey) {
		this.sessionKey = sessionKey;
	}

	public void shutdown() {
		shutdown = true;
		// shutdownNow interrupts running workers and returns the calls that never started. The
		// cast holds because only Call objects are passed to execute.
		List<Runnable> queued = executor.shutdownNow();
		for (Runnable r : queued) {
			((Call) r).future.setCancel();
		}
		// Closing the connections makes a post still in flight throw, and run turns that into a
		// cancel because shutdown is already true.
		httpClient.getConnectionManager().shutdown();
	}

	@Override
	public Future<ByteString> invoke(String serviceName, String functionName, ByteString requestBody, int priority) {
		DordaniaProtos.HttpApiRequest.Builder request = DordaniaProtos.HttpApiRequest.newBuilder()
				.setInvokeService(serviceName)
				.setInvokeFunction(functionName)
				.setInvokeBody(requestBody)
				.setDordania(dordania)
				.setAndroid(android);
		// Read once into a local so the check and the set see the same key. A call made before any
		// key is set carries none.
		ByteString key = sessionKey;
		if (key != null) {
			request.setSessionKey(key);
		}
		Call call = new Call(request.build(), priority);
		// Checked after the request is built, so a call made after shutdown is cancelled at once
		// instead of being queued.
		if (shutdown) {
			call.future.setCancel();
		} else {
			executor.execute(call);
		}
		return call.future;
	}

	private DordaniaProtos.HttpApiResponse post(DordaniaProtos.HttpApiRequest request) throws IOException {
		// apiUrl is read here on the worker, so a url change reaches every call that starts
		// posting after it.
		HttpPost post = new HttpPost(apiUrl);
		HttpConnectionParams.setConnectionTimeout(post.getParams(), 10000);
		HttpConnectionParams.setSoTimeout(post.getParams(), 30000);
		ByteArrayEntity entity = new ByteArrayEntity(request.toByteArray());
		entity.setContentType("application/x-protobuf");
		post.setEntity(entity);
		HttpResponse response = httpClient.execute(post);
		int status = response.getStatusLine().getStatusCode();
		byte[] body = response.getEntity() != null ? EntityUtils.toByteArray(response.getEntity()) : new byte[0];
		// A non-200 status is not retried. It becomes a server-exception response with the status
		// code in its fail text, which run reports as an HttpApiException.
		if (status != 200) {
			return DordaniaProtos.HttpApiResponse.newBuilder()
					.setResult(DordaniaProtos.HttpApiResponse.Result.FAIL_SERVER_EXCEPTION)
					.setFailText("服务器异常(" + status + ")")
					.build();
		}
		// A 200 body that does not parse throws InvalidProtocolBufferException, an IOException
		// that notConnected rejects, so the call fails without a retry.
		return DordaniaProtos.HttpApiResponse.parseFrom(body);
	}

	/**
	 * These three mean the request never reached the server, so only they are sent again. A read
	 * timeout may come after the server already handled the request.
	 */
	private static boolean notConnected(IOException e) {
		return e instanceof ConnectException || e instanceof ConnectTimeoutException || e instanceof UnknownHostException;
	}

	private class Call implements Runnable, Comparable<Call> {

		final DordaniaProtos.HttpApiRequest request;
		final int priority;
		/**
		 * Taken from the outer counter when the call is created, so equal-priority calls run first
		 * in, first out.
		 */
		final long order = HttpApi.this.order.incrementAndGet();
		final Future<ByteString> future = new Future<ByteString>();

		Call(DordaniaProtos.HttpApiRequest request, int priority) {
			this.request = request;
			this.priority = priority;
		}

		@Override
		public int compareTo(Call other) {
			// A higher priority sorts first, e.g. 5 before 1. At equal priority the lower order
			// number, the earlier call, goes first.
			if (priority != other.priority) {
				return priority > other.priority ? -1 : 1;
			}
			return order < other.order ? -1 : (order == other.order ? 0 : 1);
		}

		@Override
		public void run() {
			long start = System.currentTimeMillis();
			// Example with retryTimes 2: posts happen at tries 0, 1 and 2, and after the third
			// connect failure tries is 2, so the call fails. That is 1 + retryTimes posts at most.
			for (int tries = 0; ; tries++) {
				try {
					DordaniaProtos.HttpApiResponse response = post(request);
					if (response.getResult() == DordaniaProtos.HttpApiResponse.Result.SUCC) {
						future.setSucc(response.getResponseBody());
					} else {
						future.setFail(new HttpApiException(response.getResult(), response.getFailText()));
					}
					return;
				} catch (IOException e) {
					// An IOException after shutdown ends the call as cancelled, not failed,
					// whatever its cause.
					if (shutdown) {
						future.setCancel();
						return;
					}
					// A retry is also refused when now plus the one-second sleep would pass the
					// period. Example: with maybeRetryPeriod 5, a failure 4.5 s after start gives
					// 5500 ms > 5000 ms, so the call fails.
					if (!notConnected(e) || tries >= retryTimes
							|| System.currentTimeMillis() + RETRY_DELAY_MS - start > maybeRetryPeriod * 1000L) {
						future.setFail(new IOException(NETWORK_FAIL, e));
						return;
					}
				} catch (RuntimeException e) {
					// Runtime errors are never retried and end as cancel or fail, depending on
					// shutdown.
					if (shutdown) {
						future.setCancel();
					} else {
						future.setFail(new IOException(NETWORK_FAIL, e));
					}
					return;
				}
				try {
					// The sleep spaces the retries. An interrupt, such as the one shutdownNow
					// sends, cancels the call.
					Thread.sleep(RETRY_DELAY_MS);
				} catch (InterruptedException e) {
					future.setCancel();
					return;
				}
			}
		}
	}
}
