/*
 * Stands for the app's backend ("<DOMAIN>/trans/app/..."): a small HTTP server on this machine,
 * built on the JDK's com.sun.net.httpserver, with in-memory state (BackendState). It replies as
 * net/VolleyNetworkHelper reads: {"CODE":..,"MSG":..,"RESULT":..}, CODE "0000" = success,
 * "0001"/"2101"/"1010" = logged out, anything else = error shown with MSG.
 * Point the app at it with -Donekiss.domain=http://127.0.0.1:PORT (ApplicationController reads it).
 */
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {

	public static final String PREFIX = "/trans/app/";

	/** One request as the stand-in saw it. path is the part after /trans/app/, e.g. "login". */
	public static class Request {
		public String path;
		public String method;
		public final Map<String, String> params = new LinkedHashMap<String, String>();
		public final Map<String, String> headers = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
		public final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
		/** Raw text body (form or JSON); null for multipart. */
		public String body;

		/** The first of the given param names that is present (e.g. "userId", "UserID"). */
		public String param(String... names) {
			for (String n : names) {
				String v = params.get(n);
				if (v != null) {
					return v;
				}
			}
			return null;
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder(path).append(' ').append(params);
			for (Map.Entry<String, byte[]> f : files.entrySet()) {
				sb.append(" file ").append(f.getKey()).append('(').append(f.getValue().length).append(" bytes)");
			}
			return sb.toString();
		}
	}

	/** CODE, MSG and RESULT of a reply. RESULT is a JSON value (object, array) or a String. */
	public static class Reply {
		public final String code;
		public final String msg;
		public final Object result;

		public Reply(String code, String msg, Object result) {
			this.code = code;
			this.msg = msg;
			this.result = result;
		}
	}

	public interface Handler {
		Reply handle(Request request) throws Exception;
	}

	public static Reply ok(Object result) {
		return new Reply("0000", "成功", result == null ? "" : result);
	}

	public static Reply ok() {
		return ok("");
	}

	public static Reply error(String code, String msg) {
		return new Reply(code, msg, "");
	}

	public static Reply loggedOut() {
		return new Reply("0001", "登录已失效，请重新登录", "");
	}

	private static final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());

	/** Every request received since the last start(), oldest first. */
	public static List<Request> requests() {
		synchronized (requests) {
			return new ArrayList<Request>(requests);
		}
	}

	/** The requests to one path (e.g. "login"), oldest first. */
	public static List<Request> requests(String path) {
		List<Request> list = new ArrayList<Request>();
		for (Request r : requests()) {
			if (r.path.equals(path)) {
				list.add(r);
			}
		}
		return list;
	}

	private final Map<String, Handler> handlers = new HashMap<String, Handler>();
	private HttpServer server;
	private int port;
	private int sessions;

	public BackendServer() {
		AccountApi.register(this);
		HomeApi.register(this);
		MessageApi.register(this);
		TicketApi.register(this);
		CardApi.register(this);
		UploadApi.register(this);
	}

	public void on(String path, Handler handler) {
		handlers.put(path, handler);
	}

	/** Starts on the port (0 = any free port) with freshly seeded state; returns the actual port. */
	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		this.port = server.getAddress().getPort();
		requests.clear();
		BackendState.reset(domain() + PREFIX);
		PaymentService.reset();
		server.createContext(PREFIX, new com.sun.net.httpserver.HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				serve(exchange);
			}
		});
		server.start();
		return this.port;
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	public int port() {
		return port;
	}

	/** The value for the onekiss.domain system property, e.g. http://127.0.0.1:8686. */
	public String domain() {
		return "http://127.0.0.1:" + port;
	}

	private void serve(HttpExchange ex) throws IOException {
		int status = 200;
		byte[] out;
		String type = "application/json;charset=UTF-8";
		try {
			Request r = parse(ex);
			requests.add(r);
			System.out.println("[backend] " + r);
			byte[] file = "GET".equals(r.method) ? BackendState.files.get(r.path) : null;
			if (file != null) {
				out = file;
				type = "application/octet-stream";
				Matcher range = Pattern.compile("bytes=(\\d+)-(\\d+)").matcher(String.valueOf(r.headers.get("Range")));
				if (range.matches()) { // segment of a resumable download (service apps' APKs)
					int from = Integer.parseInt(range.group(1)), to = Math.min(Integer.parseInt(range.group(2)), file.length - 1);
					out = java.util.Arrays.copyOfRange(file, from, to + 1);
					status = 206;
					ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + file.length);
				}
			} else {
				Handler h = handlers.get(r.path);
				Reply reply;
				if (h == null) {
					status = 404;
					reply = error("404", "接口不存在: " + r.path);
				} else {
					synchronized (BackendState.class) {
						reply = h.handle(r);
					}
				}
				JSONObject json = new JSONObject(true);
				json.put("CODE", reply.code);
				json.put("MSG", reply.msg);
				json.put("RESULT", reply.result);
				out = json.toJSONString().getBytes(StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		String cookie = ex.getRequestHeaders().getFirst("Cookie");
		Matcher m = cookie == null ? null : Pattern.compile("JSESSIONID=([^;\\s]+)").matcher(cookie);
		String session = m != null && m.find() ? m.group(1) : "S" + (++sessions) + Long.toHexString(System.nanoTime());
		ex.getResponseHeaders().set("Set-Cookie", "JSESSIONID=" + session + "; Path=/trans");
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	private static Request parse(HttpExchange ex) throws IOException {
		Request r = new Request();
		r.method = ex.getRequestMethod();
		r.path = ex.getRequestURI().getPath().substring(PREFIX.length());
		for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet()) {
			r.headers.put(h.getKey(), h.getValue().isEmpty() ? "" : h.getValue().get(0));
		}
		parseForm(ex.getRequestURI().getRawQuery(), r.params);
		byte[] body = readAll(ex.getRequestBody());
		String contentType = r.headers.containsKey("Content-Type") ? r.headers.get("Content-Type") : "";
		if (contentType.startsWith("multipart/form-data")) {
			parseMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9), r);
		} else if (body.length > 0) {
			r.body = new String(body, StandardCharsets.UTF_8);
			if (contentType.contains("json") || r.body.trim().startsWith("{")) {
				JSONObject json = JSON.parseObject(r.body);
				for (Map.Entry<String, Object> e : json.entrySet()) {
					Object v = e.getValue();
					r.params.put(e.getKey(), v == null ? null : v instanceof String ? (String) v : JSON.toJSONString(v));
				}
			} else {
				parseForm(r.body, r.params);
			}
		}
		return r;
	}

	private static void parseForm(String text, Map<String, String> params) throws IOException {
		if (text == null || text.isEmpty()) {
			return;
		}
		for (String pair : text.split("&")) {
			int i = pair.indexOf('=');
			String k = i < 0 ? pair : pair.substring(0, i);
			String v = i < 0 ? "" : pair.substring(i + 1);
			params.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
		}
	}

	private static void parseMultipart(byte[] body, String boundary, Request r) {
		if (boundary.startsWith("\"")) {
			boundary = boundary.substring(1, boundary.length() - 1);
		}
		// ISO-8859-1 maps bytes 1:1 to chars, so file parts keep their bytes.
		String all = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : all.split("--" + Pattern.quote(boundary))) {
			int headEnd = part.indexOf("\r\n\r\n");
			if (headEnd < 0) {
				continue;
			}
			String head = part.substring(0, headEnd);
			String content = part.substring(headEnd + 4);
			if (content.endsWith("\r\n")) {
				content = content.substring(0, content.length() - 2);
			}
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
			if (!name.find()) {
				continue;
			}
			byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
			if (head.contains("filename=")) {
				r.files.put(name.group(1), bytes);
			} else {
				r.params.put(name.group(1), new String(bytes, StandardCharsets.UTF_8));
			}
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		int n;
		while ((n = in.read(b)) > 0) {
			buf.write(b, 0, n);
		}
		return buf.toByteArray();
	}

	public static void main(String[] args) throws IOException {
		BackendServer s = new BackendServer();
		s.start(args.length > 0 ? Integer.parseInt(args[0]) : 8686);
		System.out.println("Backend stand-in at " + s.domain() + PREFIX + "  (run the app with -Donekiss.domain="
				+ s.domain() + "; seed user " + BackendState.DEMO_PHONE + " / " + BackendState.DEMO_PASSWORD + ")");
	}
}
