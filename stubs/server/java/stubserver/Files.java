/*
 * Stand-in for the app's server (stubs/server), written from the client's calls: uploads (multipart,
 * answered with the JSON that DUploadImageResult reads) and a small HTTP/1.1 GET server for files and
 * images at the paths the client builds (avatar/, im/image/, community/image/, discover/image/), the new
 * version's file (with Content-Length and Content-Range as the downloader reads them, byte for byte) and
 * the discover item pages. Seed image names are served as solid-colour PNG placeholders.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

class Files {
	private final StubServer server;
	final Map<String, byte[]> uploaded = new ConcurrentHashMap<String, byte[]>();
	/** Paths of images that the seed names, e.g. "discover/image/banner1.png". */
	final Set<String> seedImages = ConcurrentHashMap.newKeySet();

	Files(StubServer server) {
		this.server = server;
	}

	/** Whether a name from a client refers to a file: uploaded, from the seed, or a full URL. */
	boolean exists(String dir, String name) {
		return !name.isEmpty() && (name.contains("http") || uploaded.containsKey(dir + name) || seedImages.contains(dir + name));
	}

	// ---- uploads ----

	void handleUpload(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			String dir = path.equals("/upload/avatar") ? "avatar" : path.equals("/upload/im/image") ? "im/image"
					: path.equals("/upload/community/image") ? "community/image" : null;
			String ct = ex.getRequestHeaders().getFirst("Content-Type");
			if (dir == null || !"POST".equals(ex.getRequestMethod()) || ct == null || !ct.contains("boundary=")) {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			Map<String, byte[]> parts = new HashMap<String, byte[]>();
			Map<String, String> fileNames = new HashMap<String, String>();
			multipart(StubServer.readAll(ex.getRequestBody()), ct, parts, fileNames);
			String name = "", failText = "";
			byte[] content = parts.get("upload_content");
			// the avatar upload carries no session key
			String key = parts.containsKey("session_key") ? new String(parts.get("session_key"), StandardCharsets.UTF_8).trim() : "";
			if (!dir.equals("avatar") && server.userOfSession(key) == 0) {
				failText = "会话无效，请重新登录";
			} else if (content == null || content.length == 0) {
				failText = "没有上传内容";
			} else {
				String md5 = md5(content);
				String given = parts.containsKey("hash_md5") ? new String(parts.get("hash_md5"), StandardCharsets.UTF_8).trim() : "";
				if (!given.isEmpty() && !given.equalsIgnoreCase(md5)) {
					failText = "文件校验失败";
				} else {
					String fn = fileNames.get("upload_content");
					String ext = fn != null && fn.lastIndexOf('.') > 0 ? fn.substring(fn.lastIndexOf('.')).toLowerCase() : ".jpg";
					name = md5 + ext;
					uploaded.put(dir + "/" + name, content);
				}
			}
			String json = "{\"result\":\"" + (failText.isEmpty() ? "SUCC" : "FAIL") + "\",\"fail_text\":\"" + failText + "\",\"name\":\"" + name + "\"}";
			byte[] out = json.getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			ex.sendResponseHeaders(200, out.length);
			OutputStream os = ex.getResponseBody();
			os.write(out);
			os.close();
		} finally {
			ex.close();
		}
	}

	/** Splits a multipart/form-data body into its named parts. */
	static void multipart(byte[] body, String contentType, Map<String, byte[]> parts, Map<String, String> fileNames) {
		String boundary = contentType.substring(contentType.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int next = indexOf(body, delim, start);
			if (headEnd < 0 || next < 0) break;
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			String name = param(head, "name");
			int end = next - 2; // the CRLF before the delimiter
			if (name != null && end >= headEnd + 4) {
				byte[] b = new byte[end - headEnd - 4];
				System.arraycopy(body, headEnd + 4, b, 0, b.length);
				parts.put(name, b);
				String fn = param(head, "filename");
				if (fn != null) fileNames.put(name, fn);
			}
			pos = next;
		}
	}

	private static String param(String head, String key) {
		for (String s : head.split("[;\r\n]")) {
			s = s.trim();
			if (s.startsWith(key + "=")) return s.substring(key.length() + 1).replace("\"", "");
		}
		return null;
	}

	private static int indexOf(byte[] b, byte[] p, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= b.length - p.length; i++) {
			for (int k = 0; k < p.length; k++) {
				if (b[i + k] != p[k]) continue outer;
			}
			return i;
		}
		return -1;
	}

	// ---- GET server ----

	class Raw implements Runnable {
		private final ServerSocket ss;
		private final ExecutorService pool;

		Raw(int port, ExecutorService pool) throws IOException {
			this.pool = pool;
			ss = new ServerSocket();
			ss.setReuseAddress(true);
			ss.bind(new InetSocketAddress(StubServer.HOST, port));
			PushHub.daemon(this, "stub-files-" + port);
		}

		public void run() {
			while (!ss.isClosed()) {
				try {
					final Socket s = ss.accept();
					pool.execute(() -> serve(s));
				} catch (Exception e) {
					if (!ss.isClosed()) StubServer.log("files accept: " + e);
				}
			}
		}

		void close() {
			try {
				ss.close();
			} catch (IOException ignored) {
			}
		}
	}

	private void serve(Socket s) {
		try {
			s.setSoTimeout(30000);
			InputStream in = new BufferedInputStream(s.getInputStream());
			String[] line = readLine(in).split(" ");
			Map<String, String> headers = new HashMap<String, String>();
			for (String h; !(h = readLine(in)).isEmpty(); ) {
				int c = h.indexOf(':');
				if (c > 0) headers.put(h.substring(0, c).trim().toLowerCase(), h.substring(c + 1).trim());
			}
			OutputStream os = s.getOutputStream();
			if (line.length < 2 || !(line[0].equals("GET") || line[0].equals("HEAD"))) {
				respond(os, "405 Method Not Allowed", "text/plain", null, new byte[0], true);
				return;
			}
			boolean head = line[0].equals("HEAD");
			String target = line[1], query = "";
			if (target.contains("?")) {
				query = target.substring(target.indexOf('?') + 1);
				target = target.substring(0, target.indexOf('?'));
			}
			String path = URLDecoder.decode(target, "UTF-8").replaceFirst("^/+", "");
			if (path.equals("mobile/discover/item_content")) {
				itemPage(os, query, headers.get("cookie"), head);
			} else if (path.startsWith("download/")) {
				download(os, path.substring(9), headers.get("range"), head);
			} else {
				byte[] data = uploaded.get(path);
				if (data == null && seedImages.contains(path)) data = placeholder(path);
				if (data == null) {
					respond(os, "404 Not Found", "text/plain", null, "not found".getBytes(StandardCharsets.UTF_8), head);
				} else {
					respond(os, "200 OK", path.endsWith(".png") ? "image/png" : "image/jpeg", null, data, head);
				}
			}
		} catch (IOException e) {
			// the client went away
		} finally {
			try {
				s.close();
			} catch (IOException ignored) {
			}
		}
	}

	private void itemPage(OutputStream os, String query, String cookie, boolean head) throws IOException {
		String key = "";
		if (cookie != null) {
			for (String c : cookie.split(";")) {
				c = c.trim();
				if (c.startsWith("x-session-key=")) key = c.substring(14);
			}
		}
		long itemId = 0;
		for (String q : query.split("&")) {
			if (q.startsWith("item_id=")) {
				try {
					itemId = Long.parseLong(q.substring(8));
				} catch (NumberFormatException ignored) {
				}
			}
		}
		if (server.userOfSession(key) == 0) {
			respond(os, "403 Forbidden", "text/html; charset=utf-8", null, html("请先登录", "<p>登录后才能查看此内容。</p>"), head);
			return;
		}
		String page;
		synchronized (server) {
			page = server.discover.itemPage(itemId);
		}
		if (page == null) {
			respond(os, "404 Not Found", "text/html; charset=utf-8", null, html("内容不存在", "<p>没有这个条目。</p>"), head);
		} else {
			respond(os, "200 OK", "text/html; charset=utf-8", null, page.getBytes(StandardCharsets.UTF_8), head);
		}
	}

	static byte[] html(String title, String body) {
		return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
				+ "<title>" + esc(title) + "</title></head><body><h2>" + esc(title) + "</h2>" + body + "</body></html>")
				.getBytes(StandardCharsets.UTF_8);
	}

	static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private void download(OutputStream os, String name, String range, boolean head) throws IOException {
		byte[] data;
		synchronized (server) {
			data = server.system.versionFile(name);
		}
		if (data == null) {
			respond(os, "404 Not Found", "text/plain", null, new byte[0], head);
			return;
		}
		long from = 0;
		if (range != null && range.startsWith("bytes=")) {
			try {
				from = Long.parseLong(range.substring(6, range.indexOf('-')).trim());
			} catch (RuntimeException ignored) {
			}
		}
		if (from >= data.length && data.length > 0) {
			respond(os, "416 Range Not Satisfiable", "text/plain", "bytes */" + data.length, new byte[0], head);
			return;
		}
		byte[] part = new byte[(int) (data.length - from)];
		System.arraycopy(data, (int) from, part, 0, part.length);
		respond(os, range == null ? "200 OK" : "206 Partial Content", "application/vnd.android.package-archive",
				range == null ? null : "bytes " + from + "-" + (data.length - 1) + "/" + data.length, part, head);
	}

	private static void respond(OutputStream os, String status, String type, String contentRange, byte[] body, boolean head)
			throws IOException {
		StringBuilder sb = new StringBuilder("HTTP/1.1 ").append(status).append("\r\n");
		sb.append("Content-Type: ").append(type).append("\r\n");
		sb.append("Content-Length: ").append(body.length).append("\r\n");
		if (contentRange != null) sb.append("Content-Range: ").append(contentRange).append("\r\n");
		sb.append("Accept-Ranges: bytes\r\nConnection: close\r\n\r\n");
		os.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
		if (!head) os.write(body);
		os.flush();
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int c; (c = in.read()) != '\n'; ) {
			if (c < 0) {
				if (sb.length() == 0) throw new IOException("closed");
				break;
			}
			if (c != '\r') sb.append((char) c);
		}
		return sb.toString();
	}

	/** A solid 96x96 PNG in a colour taken from the name. */
	static byte[] placeholder(String name) {
		int h = name.hashCode();
		int r = 60 + (h & 0x7f), g = 60 + ((h >> 8) & 0x7f), b = 60 + ((h >> 16) & 0x7f), w = 96;
		try {
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			DeflaterOutputStream z = new DeflaterOutputStream(raw);
			for (int y = 0; y < w; y++) {
				z.write(0);
				for (int x = 0; x < w; x++) {
					z.write(r);
					z.write(g);
					z.write(b);
				}
			}
			z.close();
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			png.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
			chunk(png, "IHDR", new byte[]{0, 0, 0, (byte) w, 0, 0, 0, (byte) w, 8, 2, 0, 0, 0});
			chunk(png, "IDAT", raw.toByteArray());
			chunk(png, "IEND", new byte[0]);
			return png.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void chunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
		byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
		png.write(int4(data.length));
		png.write(t);
		png.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		png.write(int4((int) crc.getValue()));
	}

	private static byte[] int4(int v) {
		return new byte[]{(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v};
	}

	static String md5(byte[] data) {
		try {
			return hex(MessageDigest.getInstance("MD5").digest(data));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b) sb.append(String.format("%02x", x & 0xff));
		return sb.toString();
	}

	static byte[] unhex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}
}
