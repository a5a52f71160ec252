/*
 * Keeps one push socket to the server and carries service calls over it. connect starts a Worker
 * thread that loops: log in with the session key and stored push seq, read frames until the
 * session ends, then wait a backoff delay and try again. Calls made before login succeeds wait in
 * queued and are sent once it does; sent calls are matched to responses by invoke id. Every later
 * frame goes out through one writer thread, and the shared fields are guarded by this object's
 * monitor, which also serves for wait and notifyAll to wake the worker.
 */
package com.dordania.network;

import com.dordania.proto.DordaniaProtos;
import com.dordania.proto.IMProtos;
import com.dordania.proto.OfficialProtos;
import com.dordania.proto.SystemProtos;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The push socket: frames of a 4-byte big-endian length and one SocketFrame. It logs in with the
 * session key and push seq, hands each push to the listener on its own thread in seq order, and
 * carries service calls once working. It reconnects by itself; after retryTimes failed attempts in
 * a row the calls waiting for it fail.
 */
public class SocketConnection implements ServiceInvoker {

	private static final int CONNECT_TIMEOUT_MS = 10000;
	private static final int IDLE_MS = 30000; // ping after this long without reading
	private static final int DEAD_IDLES = 3; // reconnect after 90 s without reading
	/**
	 * The backoff 1000 << min(failures, 6) reaches 64000 at six failures, so this cap holds it at
	 * 60000.
	 */
	private static final int MAX_BACKOFF_MS = 60000;
	/**
	 * 16 << 20 is 16777216 bytes; readFrame rejects a longer length before allocating the buffer.
	 */
	private static final int MAX_FRAME = 16 << 20;

	/**
	 * Session outcomes: FAILED backs off and counts a failure, WORKED retries after 1 s with the
	 * count reset, REFUSED waits until woken.
	 */
	private static final int SESSION_FAILED = 0;
	private static final int SESSION_WORKED = 1;
	private static final int SESSION_REFUSED = 2;

	private final PushListener listener;
	private final int retryTimes;
	private final DordaniaProtos.Dordania dordania;
	private final DordaniaProtos.Android android;
	/**
	 * Gives each call a fresh id starting at 1; ids rise even for calls that are then failed or
	 * cancelled.
	 */
	private final AtomicLong invokeIds = new AtomicLong();
	/**
	 * A single thread runs every queued write in order, so frames from invoke, pings and flushed
	 * queued calls never interleave on the stream.
	 */
	private final ExecutorService writer = Executors.newSingleThreadExecutor(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "SocketConnection-writer");
			t.setDaemon(true);
			return t;
		}
	});

	// guarded by this
	private InetSocketAddress address;
	private ByteString sessionKey;
	/**
	 * Sent at each login; a live worker updates it on every push and reset frame, so a reconnect
	 * sends the last seq handled.
	 */
	private long pushSeq;
	private boolean enabled;
	private boolean shutdown;
	private Worker worker;
	/**
	 * Calls made while no session is working: sent at the next successful login, failed after a
	 * refusal or after retryTimes failures, cancelled by disconnect.
	 */
	private final List<Call> queued = new ArrayList<Call>();

	public SocketConnection(PushListener listener, int retryTimes, DordaniaProtos.Dordania dordania, DordaniaProtos.Android android) {
		this.listener = listener;
		this.retryTimes = retryTimes;
		this.dordania = dordania;
		this.android = android;
	}

	/** Connects, or keeps the connection when address and key are those already in use. */
	public synchronized void connect(InetSocketAddress address, ByteString sessionKey, long pushSeq) {
		if (shutdown) {
			return;
		}
		// Same address and key on a live worker: only wake it, so a worker in backoff retries now;
		// the pushSeq argument is then ignored.
		if (enabled && worker != null && address.equals(this.address) && sessionKey.equals(this.sessionKey)) {
			tryConnect();
			return;
		}
		// The old worker is stopped first so only one worker owns a socket; its in-flight calls
		// are cancelled as it exits.
		stopWorker();
		this.address = address;
		this.sessionKey = sessionKey;
		this.pushSeq = pushSeq;
		this.enabled = true;
		worker = new Worker(address, sessionKey);
		worker.start();
	}

	/** Reconnects now if connect was called and the socket is not working; otherwise does nothing. */
	public synchronized void tryConnect() {
		if (enabled && worker != null) {
			worker.wake = true;
			notifyAll();
		}
	}

	/** Closes the socket and stops reconnecting until the next connect. */
	public synchronized void disconnect() {
		// Queued calls are cancelled here; calls already sent are cancelled by the stopped worker
		// in its finally block.
		enabled = false;
		stopWorker();
		for (Call call : queued) {
			call.future.setCancel();
		}
		queued.clear();
	}

	public synchronized void shutdown() {
		shutdown = true;
		disconnect();
		// Writes not yet run are dropped; later sends are rejected and close their socket.
		writer.shutdownNow();
	}

	@Override
	public Future<ByteString> invoke(String serviceName, String functionName, ByteString requestBody, int priority) {
		Call call = new Call(DordaniaProtos.SocketRequest.newBuilder()
				.setInvokeId(invokeIds.incrementAndGet())
				.setInvokeService(serviceName)
				.setInvokeFunction(functionName)
				.setInvokeBody(requestBody)
				.build());
		synchronized (this) {
			// Cases in order: after shutdown cancel; without a worker fail with NETWORK_FAIL; when
			// working register in inflight, then queue the write, so a fast response finds its
			// call; after a refusal fail with its text; otherwise queue until login.
			if (shutdown) {
				call.future.setCancel();
			} else if (!enabled || worker == null) {
				call.future.setFail(new IOException(HttpApi.NETWORK_FAIL));
			} else if (worker.working) {
				worker.inflight.put(call.request.getInvokeId(), call);
				worker.send(DordaniaProtos.SocketFrame.newBuilder().setRequest(call.request).build());
			} else if (worker.refused) {
				call.future.setFail(new IOException(worker.refusedText));
			} else {
				queued.add(call);
			}
		}
		return call.future;
	}

	// caller holds this
	private void stopWorker() {
		if (worker != null) {
			worker.stopped = true;
			worker.close();
			worker = null;
		}
		// Wakes a worker waiting in pause so it sees stopped and exits.
		notifyAll();
	}

	/**
	 * Synchronized is reentrant, so the worker may call this while already holding the lock.
	 */
	private synchronized void failQueued(String failText) {
		for (Call call : queued) {
			call.future.setFail(new IOException(failText));
		}
		queued.clear();
	}

	/**
	 * Writes a 4-byte big-endian length, then the frame bytes, and flushes each frame because the
	 * stream is buffered.
	 */
	private static void writeFrame(DataOutputStream out, DordaniaProtos.SocketFrame frame) throws IOException {
		byte[] data = frame.toByteArray();
		out.writeInt(data.length);
		out.write(data);
		out.flush();
	}

	private static void closeQuietly(Socket socket) {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	private static class Call {

		final DordaniaProtos.SocketRequest request;
		final Future<ByteString> future = new Future<ByteString>();

		Call(DordaniaProtos.SocketRequest request) {
			this.request = request;
		}
	}

	/**
	 * One thread per connect call; each loop pass opens a new socket. inflight holds the calls
	 * sent on the current session, keyed by invoke id.
	 */
	private class Worker extends Thread {

		final InetSocketAddress address;
		final ByteString sessionKey;
		// guarded by SocketConnection.this
		final Map<Long, Call> inflight = new HashMap<Long, Call>();
		/**
		 * True from successful login until the session ends; only then does invoke send directly.
		 */
		boolean working;
		boolean stopped;
		boolean wake;
		/**
		 * Set after a refused login and cleared at the next attempt; meanwhile invoke fails calls
		 * with refusedText.
		 */
		boolean refused;
		Socket socket;
		DataOutputStream out;
		String refusedText;

		Worker(InetSocketAddress address, ByteString sessionKey) {
			super("SocketConnection");
			setDaemon(true);
			this.address = address;
			this.sessionKey = sessionKey;
		}

		@Override
		public void run() {
			// Failed attempts in a row; reset by any session that reached working.
			int failures = 0;
			while (true) {
				long seq;
				synchronized (SocketConnection.this) {
					if (stopped) {
						return;
					}
					// Cleared before the attempt, so only a tryConnect made during this session or
					// its pause cuts the next wait short.
					wake = false;
					refused = false;
					seq = pushSeq;
				}
				int result = session(seq);
				if (isStopped()) {
					return;
				}
				long delay;
				if (result == SESSION_WORKED) {
					failures = 0;
					delay = 1000;
				} else if (result == SESSION_REFUSED) {
					synchronized (SocketConnection.this) {
						refused = true;
						failQueued(refusedText);
					}
					delay = -1;
				} else {
					failures++;
					// With retryTimes 3, the third failure in a row and each one after it fail the
					// queued calls, but the worker keeps retrying.
					if (failures >= retryTimes) {
						failQueued(HttpApi.NETWORK_FAIL);
					}
					// Example: 1 failure waits 2000 ms, 3 wait 8000, 6 or more wait 64000 capped
					// to 60000.
					delay = Math.min(1000L << Math.min(failures, 6), MAX_BACKOFF_MS);
				}
				// pause returns false when stopped or interrupted, which ends the thread.
				if (!pause(delay)) {
					return;
				}
			}
		}

		// waits delay ms (forever if negative) or until woken; false when stopped
		private boolean pause(long delay) {
			synchronized (SocketConnection.this) {
				long end = System.currentTimeMillis() + delay;
				try {
					while (!stopped && !wake) {
						long left = end - System.currentTimeMillis();
						if (delay >= 0 && left <= 0) {
							break;
						}
						// wait releases the monitor; wait(0) for a negative delay waits until
						// notified, and end is only checked when delay is not negative.
						SocketConnection.this.wait(delay >= 0 ? left : 0);
					}
				} catch (InterruptedException e) {
					return false;
				}
				return !stopped;
			}
		}

		private int session(long seq) {
			listener.onEstablishing(address);
			Socket s = new Socket();
			boolean worked = false;
			try {
				synchronized (SocketConnection.this) {
					if (stopped) {
						return SESSION_FAILED;
					}
					// Published under the lock so stopWorker can close a socket that is still
					// connecting; if stopped was set first, this attempt ends without connecting.
					socket = s;
				}
				s.connect(address, CONNECT_TIMEOUT_MS);
				// Reads time out after IDLE_MS; readFrame turns that into a null idle tick rather
				// than an error.
				s.setSoTimeout(IDLE_MS);
				DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
				out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
				// Written directly on this thread, not through the writer, since nothing else
				// sends before working is set.
				write(DordaniaProtos.SocketFrame.newBuilder().setEstablishRequest(DordaniaProtos.SocketEstablishRequest.newBuilder()
						.setSessionKey(sessionKey)
						.setPushSeq(seq)
						.setDordania(dordania)
						.setAndroid(android)).build());
				DordaniaProtos.SocketFrame frame = readFrame(in);
				// A timeout while awaiting the establish response counts as a failed session.
				if (frame == null) {
					throw new SocketTimeoutException("no establish response");
				}
				if (!frame.hasEstablishResponse()) {
					throw new IOException("unexpected frame " + frame.getFrameCase());
				}
				DordaniaProtos.SocketEstablishResponse response = frame.getEstablishResponse();
				if (response.getResult() != DordaniaProtos.SocketEstablishResponse.Result.SUCC) {
					listener.onVerifyFail(address, response.getResult(), response.getFailText());
					// Calls failed after the refusal carry this text, with NETWORK_FAIL in place
					// of an empty one.
					refusedText = response.getFailText().isEmpty() ? HttpApi.NETWORK_FAIL : response.getFailText();
					return SESSION_REFUSED;
				}
				// Under the lock so no invoke can slip between flushing queued and setting
				// working; queued calls keep their order and go to the writer before any new call.
				synchronized (SocketConnection.this) {
					if (stopped) {
						return SESSION_FAILED;
					}
					working = true;
					for (Call call : queued) {
						inflight.put(call.request.getInvokeId(), call);
						send(DordaniaProtos.SocketFrame.newBuilder().setRequest(call.request).build());
					}
					queued.clear();
				}
				worked = true;
				listener.onWorking(address);
				// Read timeouts in a row: each sends a ping, the third (90 s of silence) ends the
				// session, and any frame resets the count.
				int idles = 0;
				while (true) {
					frame = readFrame(in);
					if (frame == null) {
						if (++idles >= DEAD_IDLES) {
							throw new SocketTimeoutException("no data from server");
						}
						send(DordaniaProtos.SocketFrame.newBuilder().setPing(DordaniaProtos.Ping.getDefaultInstance()).build());
						continue;
					}
					idles = 0;
					handle(frame);
				}
			} catch (IOException e) {
				// Errors from a socket closed by stopping are not reported.
				if (!isStopped()) {
					listener.onIOException(address, e);
				}
			} catch (RuntimeException e) {
				listener.onException(address, e);
			} finally {
				// Runs for every outcome, refusal included: close the socket, then fail the sent
				// calls with NETWORK_FAIL, or cancel them when stopped, settling the futures
				// outside the lock.
				close();
				List<Call> lost;
				boolean cancel;
				synchronized (SocketConnection.this) {
					working = false;
					cancel = stopped;
					lost = new ArrayList<Call>(inflight.values());
					inflight.clear();
				}
				for (Call call : lost) {
					if (cancel) {
						call.future.setCancel();
					} else {
						call.future.setFail(new IOException(HttpApi.NETWORK_FAIL));
					}
				}
				listener.onTerminate(address);
			}
			return worked ? SESSION_WORKED : SESSION_FAILED;
		}

		private boolean isStopped() {
			synchronized (SocketConnection.this) {
				return stopped;
			}
		}

		/**
		 * Runs on the worker thread for each frame: a response settles its call, a push is
		 * delivered and then stored as the push seq, and a reset replaces the seq.
		 */
		private void handle(DordaniaProtos.SocketFrame frame) {
			switch (frame.getFrameCase()) {
			case RESPONSE:
				DordaniaProtos.SocketResponse response = frame.getResponse();
				Call call;
				synchronized (SocketConnection.this) {
					// Removed, so a second response with the same id finds no call and is only
					// logged.
					call = inflight.remove(response.getInvokeId());
				}
				if (call == null) {
					listener.log(address, "response to unknown invoke " + response.getInvokeId(), null);
				} else if (response.getResult() == DordaniaProtos.HttpApiResponse.Result.SUCC) {
					call.future.setSucc(response.getResponseBody());
				} else {
					call.future.setFail(new HttpApiException(response.getResult(), response.getFailText()));
				}
				break;
			case PUSH:
				DordaniaProtos.SocketPush push = frame.getPush();
				try {
					// Parse and listener failures are reported and do not end the session.
					deliver(push.getPushSeq(), push.getPushName(), push.getPushBody(), push.getHasMore());
				} catch (InvalidProtocolBufferException e) {
					listener.onException(address, e);
				} catch (RuntimeException e) {
					listener.onException(address, e);
				}
				// The seq moves on even when delivery failed; the !stopped check keeps an old
				// worker from overwriting the seq a new connect has set.
				synchronized (SocketConnection.this) {
					if (!stopped) {
						pushSeq = push.getPushSeq();
					}
				}
				break;
			case RESET_PUSH_SEQ:
				long start = frame.getResetPushSeq().getStartPushSeq();
				synchronized (SocketConnection.this) {
					if (!stopped) {
						pushSeq = start;
					}
				}
				listener.onResetPushSeq(start);
				break;
			// Nothing to do: receiving any frame already reset the idle count.
			case PONG:
				break;
			default:
				listener.log(address, "unexpected frame " + frame.getFrameCase(), null);
			}
		}

		private void deliver(long seq, String name, ByteString body, boolean hasMore) throws InvalidProtocolBufferException {
			// The push name picks the message type; an unknown name is logged and skipped, but
			// handle still stores its seq.
			if ("TestPush".equals(name)) {
				listener.onTestPush(seq, DordaniaProtos.TestPush.parseFrom(body), hasMore);
			} else if ("IMP2PMessagePush".equals(name)) {
				listener.onIMP2PMessagePush(seq, IMProtos.IMP2PMessagePush.parseFrom(body), hasMore);
			} else if ("IMP2PStatePush".equals(name)) {
				listener.onIMP2PStatePush(seq, IMProtos.IMP2PStatePush.parseFrom(body), hasMore);
			} else if ("IMGroupStatePush".equals(name)) {
				listener.onIMGroupStatePush(seq, IMProtos.IMGroupStatePush.parseFrom(body), hasMore);
			} else if ("IMTeamStatePush".equals(name)) {
				listener.onIMTeamStatePush(seq, IMProtos.IMTeamStatePush.parseFrom(body), hasMore);
			} else if ("SystemConfigStatePush".equals(name)) {
				listener.onSystemConfigStatePush(seq, SystemProtos.SystemConfigStatePush.parseFrom(body), hasMore);
			} else if ("SystemNewVersionStatePush".equals(name)) {
				listener.onSystemNewVersionStatePush(seq, SystemProtos.SystemNewVersionStatePush.parseFrom(body), hasMore);
			} else if ("OfficialMessagePush".equals(name)) {
				listener.onOfficialMessagePush(seq, OfficialProtos.OfficialMessagePush.parseFrom(body), hasMore);
			} else {
				listener.log(address, "unknown push " + name, null);
			}
		}

		/**
		 * Only the first length byte treats a timeout as an idle tick; a timeout inside a frame
		 * propagates and ends the session.
		 */
		private DordaniaProtos.SocketFrame readFrame(DataInputStream in) throws IOException {
			int first;
			try {
				first = in.read();
			} catch (SocketTimeoutException e) {
				return null;
			}
			if (first < 0) {
				throw new EOFException("closed by server");
			}
			// Big-endian: bytes 00 00 01 00 give 256. A first byte of 0x80 or more gives a
			// negative length, which is rejected.
			int length = (first << 24) | (in.readUnsignedByte() << 16) | (in.readUnsignedByte() << 8) | in.readUnsignedByte();
			if (length < 0 || length > MAX_FRAME) {
				throw new IOException("bad frame length " + length);
			}
			byte[] data = new byte[length];
			in.readFully(data);
			return DordaniaProtos.SocketFrame.parseFrom(data);
		}

		private void write(DordaniaProtos.SocketFrame frame) throws IOException {
			writeFrame(out, frame);
		}

		// queues a frame for the writer thread, on the current socket; a failed write closes that socket
		void send(final DordaniaProtos.SocketFrame frame) {
			// Captures this session's stream and socket, so a write that fails closes only the
			// socket it was written to.
			final DataOutputStream o = out;
			final Socket s = socket;
			try {
				writer.execute(new Runnable() {
					@Override
					public void run() {
						try {
							writeFrame(o, frame);
						} catch (IOException e) {
							closeQuietly(s);
						}
					}
				});
			} catch (RejectedExecutionException e) {
				// Rejected once the writer is shut down; closing the socket ends the session.
				closeQuietly(s);
			}
		}

		/**
		 * Closing from another thread makes a blocked connect or read throw, which ends session.
		 */
		void close() {
			Socket s;
			synchronized (SocketConnection.this) {
				s = socket;
			}
			closeQuietly(s);
		}
	}
}
