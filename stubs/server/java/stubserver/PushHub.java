/*
 * Stand-in for the app's server (stubs/server), written from the client's calls: the push socket.
 * Frames are a 4-byte big-endian length and one DordaniaProtos.SocketFrame. Each user has a push log
 * with its own increasing push seq; a handshake with a seq inside the log replays what came after it,
 * otherwise the client gets reset_push_seq with the head. The socket also carries RPCs.
 */
package stubserver;

import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.dordania.proto.DordaniaProtos.HttpApiResponse;
import com.dordania.proto.DordaniaProtos.Pong;
import com.dordania.proto.DordaniaProtos.SocketEstablishRequest;
import com.dordania.proto.DordaniaProtos.SocketEstablishResponse;
import com.dordania.proto.DordaniaProtos.SocketFrame;
import com.dordania.proto.DordaniaProtos.SocketPush;
import com.dordania.proto.DordaniaProtos.SocketRequest;
import com.dordania.proto.DordaniaProtos.SocketResetPushSeq;
import com.dordania.proto.DordaniaProtos.SocketResponse;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

class PushHub {
	private final Map<Long, List<SocketPush>> logs = new HashMap<Long, List<SocketPush>>();
	private final Map<Long, Set<Conn>> conns = new HashMap<Long, Set<Conn>>();

	/** Logs a push for the user and sends it to the user's live connections; returns its seq. */
	synchronized long push(long userId, Message body) {
		List<SocketPush> log = log(userId);
		SocketPush p = SocketPush.newBuilder().setPushSeq(log.size() + 1)
				.setPushName(body.getDescriptorForType().getName()).setPushBody(body.toByteString()).build();
		log.add(p);
		Set<Conn> set = conns.get(userId);
		if (set != null) {
			for (Conn c : set) c.send(SocketFrame.newBuilder().setPush(p.toBuilder().setHasMore(false)).build());
		}
		return p.getPushSeq();
	}

	private List<SocketPush> log(long userId) {
		List<SocketPush> log = logs.get(userId);
		if (log == null) logs.put(userId, log = new ArrayList<SocketPush>());
		return log;
	}

	/** After a good handshake: replay or reset, then live pushes. */
	private synchronized void attach(Conn c, long pushSeq) {
		List<SocketPush> log = log(c.userId);
		if (pushSeq > 0 && pushSeq <= log.size()) {
			for (int i = (int) pushSeq; i < log.size(); i++) {
				c.send(SocketFrame.newBuilder().setPush(log.get(i).toBuilder().setHasMore(i < log.size() - 1)).build());
			}
		} else {
			c.send(SocketFrame.newBuilder().setResetPushSeq(SocketResetPushSeq.newBuilder().setStartPushSeq(log.size())).build());
		}
		Set<Conn> set = conns.get(c.userId);
		if (set == null) conns.put(c.userId, set = new LinkedHashSet<Conn>());
		set.add(c);
	}

	private synchronized void detach(Conn c) {
		Set<Conn> set = conns.get(c.userId);
		if (set != null) set.remove(c);
	}

	synchronized long head(long userId) {
		List<SocketPush> log = logs.get(userId);
		return log == null ? 0 : log.size();
	}

	synchronized int connections(long userId) {
		Set<Conn> set = conns.get(userId);
		return set == null ? 0 : set.size();
	}

	synchronized void closeUser(long userId) {
		Set<Conn> set = conns.get(userId);
		if (set != null) {
			for (Conn c : new ArrayList<Conn>(set)) c.close();
		}
	}

	synchronized void closeSession(String hex) {
		for (Set<Conn> set : conns.values()) {
			for (Conn c : new ArrayList<Conn>(set)) {
				if (hex.equals(c.sessionHex)) c.close();
			}
		}
	}

	class SocketServer implements Runnable {
		private final StubServer server;
		private final ServerSocket ss;
		private final Set<Conn> all = new LinkedHashSet<Conn>();

		SocketServer(StubServer server, int port) throws IOException {
			this.server = server;
			ss = new ServerSocket();
			ss.setReuseAddress(true);
			ss.bind(new InetSocketAddress(StubServer.HOST, port));
			daemon(this, "stub-socket-accept");
		}

		public void run() {
			while (!ss.isClosed()) {
				try {
					Socket s = ss.accept();
					Conn c = new Conn(server, s);
					synchronized (all) {
						all.removeIf(o -> o.closed);
						all.add(c);
					}
				} catch (IOException e) {
					if (!ss.isClosed()) StubServer.log("socket accept: " + e);
				}
			}
		}

		void close() {
			try {
				ss.close();
			} catch (IOException ignored) {
			}
			synchronized (all) {
				for (Conn c : all) c.close();
			}
		}
	}

	private static final SocketFrame END = SocketFrame.getDefaultInstance();

	/** One client connection: a reader thread (handshake, RPCs, pings) and a writer thread. */
	class Conn {
		private final StubServer server;
		private final Socket socket;
		private final LinkedBlockingQueue<SocketFrame> out = new LinkedBlockingQueue<SocketFrame>();
		volatile long userId;
		volatile String sessionHex;
		private volatile boolean closed;

		Conn(StubServer server, Socket socket) {
			this.server = server;
			this.socket = socket;
			daemon(this::read, "stub-socket-read");
			daemon(this::write, "stub-socket-write");
		}

		void send(SocketFrame f) {
			if (!closed) out.add(f);
		}

		void close() {
			if (closed) return;
			closed = true;
			out.add(END); // the writer closes the socket once what is queued has gone out
			detach(this);
		}

		private void read() {
			try {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				SocketFrame first = next(in);
				if (first.getFrameCase() != SocketFrame.FrameCase.ESTABLISH_REQUEST) {
					refuse("先发送握手请求");
					return;
				}
				SocketEstablishRequest req = first.getEstablishRequest();
				String hex = Files.hex(req.getSessionKey().toByteArray());
				long uid = server.userOfSession(hex);
				if (uid == 0) {
					refuse("会话无效，请重新登录");
					return;
				}
				userId = uid;
				sessionHex = hex;
				send(SocketFrame.newBuilder().setEstablishResponse(
						SocketEstablishResponse.newBuilder().setResult(SocketEstablishResponse.Result.SUCC)).build());
				attach(this, req.getPushSeq());
				while (!closed) {
					SocketFrame f = next(in);
					if (f.getFrameCase() == SocketFrame.FrameCase.REQUEST) {
						SocketRequest r = f.getRequest();
						HttpApiResponse resp = server.invoke(r.getInvokeService(), r.getInvokeFunction(), r.getInvokeBody(),
								ByteString.copyFrom(Files.unhex(sessionHex)), req.getDordania());
						SocketResponse.Builder b = SocketResponse.newBuilder().setInvokeId(r.getInvokeId()).setResult(resp.getResult());
						if (resp.hasFailText()) b.setFailText(resp.getFailText());
						if (resp.hasResponseBody()) b.setResponseBody(resp.getResponseBody());
						send(SocketFrame.newBuilder().setResponse(b).build());
					} else if (f.getFrameCase() == SocketFrame.FrameCase.PING) {
						send(SocketFrame.newBuilder().setPong(Pong.getDefaultInstance()).build());
					}
				}
			} catch (IOException e) {
				// the client went away
			} finally {
				close();
			}
		}

		private void refuse(String text) {
			send(SocketFrame.newBuilder().setEstablishResponse(SocketEstablishResponse.newBuilder()
					.setResult(SocketEstablishResponse.Result.FAIL_SESSION_INVALID).setFailText(text)).build());
			close();
		}

		private SocketFrame next(DataInputStream in) throws IOException {
			int len = in.readInt();
			if (len < 0 || len > (64 << 20)) throw new IOException("bad frame length " + len);
			byte[] b = new byte[len];
			in.readFully(b);
			return SocketFrame.parseFrom(b);
		}

		private void write() {
			try {
				DataOutputStream os = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
				while (true) {
					SocketFrame f = out.take();
					if (f == END) break;
					byte[] b = f.toByteArray();
					os.writeInt(b.length);
					os.write(b);
					if (out.isEmpty()) os.flush();
				}
				os.flush();
			} catch (Exception e) {
				// the client went away
			} finally {
				closed = true;
				detach(this);
				try {
					socket.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	static void daemon(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}
}
