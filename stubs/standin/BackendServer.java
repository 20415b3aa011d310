/*
 * Stand-in for the app's back end, which can't be had here: the passport (sign-in), the message
 * server, the news server and the home config, with the static pages and pictures they link to.
 * It listens on 127.0.0.1 at the port the app's address strings name and works on the data it is
 * given: it keeps accounts, tickets, tokens, messages and news, filters and pages them as asked
 * and stores what the app sends. The passport part only accepts the accounts in its data.
 *
 * Data: tab-separated lines, the first field naming the record (see data.tsv beside this file):
 *   account  username password userId xm key ver
 *   message  msgId sys sysName senderId senderName receiverId receiverName content sendOn answerable
 *   news     id title url imgSrc displayOn pinned
 *   home     the home config JSON on one line
 * Static files (news pictures, home icons, help pages) are served from a folder under /static/.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackendServer implements HttpHandler {
	public static final int PORT = 18765;
	private static final String[] ACCOUNT = { "username", "password", "userId", "xm", "key", "ver" };
	private static final String[] MESSAGE = { "msgId", "sys", "sysName", "senderId", "senderName", "receiverId",
			"receiverName", "content", "sendOn", "answerable" };
	private static final String[] NEWS = { "id", "title", "url", "imgSrc", "displayOn", "pinned" };

	private final Map<String, Map<String, String>> accounts = new HashMap<String, Map<String, String>>();
	private final List<Map<String, String>> messages = new ArrayList<Map<String, String>>();
	private final List<Map<String, String>> news = new ArrayList<Map<String, String>>();
	private final Map<String, String> tickets = new HashMap<String, String>();
	private final Map<String, String> tokens = new HashMap<String, String>();
	private final Map<String, String> registrations = new HashMap<String, String>();
	private final File staticDir;
	private String home = "{}";
	private int nextMsgId = 1;
	private HttpServer server;

	public BackendServer(String data, File staticDir) {
		this.staticDir = staticDir;
		for (String line : data.split("\n")) {
			String[] f = line.split("\t");
			if (f[0].equals("account")) {
				Map<String, String> account = record(ACCOUNT, f);
				accounts.put(account.get("username"), account);
			} else if (f[0].equals("message")) {
				Map<String, String> msg = record(MESSAGE, f);
				msg.put("read", "false");
				messages.add(msg);
				nextMsgId = Math.max(nextMsgId, Integer.parseInt(msg.get("msgId")) + 1);
			} else if (f[0].equals("news")) {
				news.add(record(NEWS, f));
			} else if (f[0].equals("home")) {
				home = f[1];
			}
		}
	}

	private static Map<String, String> record(String[] names, String[] fields) {
		Map<String, String> record = new LinkedHashMap<String, String>();
		for (int i = 0; i < names.length; i++) {
			record.put(names[i], i + 1 < fields.length ? fields[i + 1] : "");
		}
		return record;
	}

	public synchronized BackendServer start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
		server.createContext("/", this);
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	/** The registration id bound to a user, or null. */
	public synchronized String registrationOf(String userId) {
		return registrations.get(userId);
	}

	/** The messages of a conversation between a user and a peer, oldest first. */
	public synchronized List<Map<String, String>> conversation(String userId, String peerId, String sys) {
		List<Map<String, String>> result = new ArrayList<Map<String, String>>();
		for (Map<String, String> msg : messages) {
			if (peerOf(msg, userId) != null && peerOf(msg, userId).equals(peerId) && msg.get("sys").equals(sys)) {
				result.add(msg);
			}
		}
		return result;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/static/")) {
				serveFile(ex, path.substring("/static/".length()));
				return;
			}
			Map<String, String> params = parse(ex.getRequestURI().getRawQuery());
			params.putAll(parse(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8)));
			synchronized (this) {
				if (path.startsWith("/passport/")) {
					passport(ex, path.substring("/passport/".length()), params);
				} else if (path.startsWith("/msg/")) {
					message(ex, path.substring("/msg/".length()), params);
				} else if (path.equals("/news/top")) {
					send(ex, 200, newsJson(true, null, null, Integer.MAX_VALUE));
				} else if (path.equals("/news/category")) {
					send(ex, 200, newsJson(false, params.get("on"), params.get("ope"), Integer.parseInt(params.get("size"))));
				} else if (path.equals("/home/config")) {
					send(ex, 200, home);
				} else {
					send(ex, 404, "");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "");
		}
	}

	private void passport(HttpExchange ex, String call, Map<String, String> params) throws Exception {
		String ticket = cookie(ex, "CASTGC");
		String userId = ticket == null ? null : tickets.get(ticket);
		if (call.equals("login")) {
			Map<String, String> account = accounts.get(params.get("username"));
			if (account == null || !account.get("password").equals(params.get("password"))) {
				send(ex, 200, failure("1", "用户名或密码错误"));
				return;
			}
			String newTicket = "TGT-" + UUID.randomUUID();
			tickets.put(newTicket, account.get("userId"));
			JSONObject json = new JSONObject();
			json.put("status", "SUCCESS");
			for (String name : new String[] { "userId", "username", "xm", "key", "ver" }) {
				json.put(name, account.get(name));
			}
			ex.getResponseHeaders().add("Set-Cookie", "CASTGC=" + newTicket + "; Path=/");
			send(ex, 200, json.toString());
		} else if (call.equals("chsiLogin")) {
			if (userId == null) {
				send(ex, 200, "{\"status\":\"FAILURE\"}");
				return;
			}
			String token = "JWC-" + UUID.randomUUID();
			tokens.put(token, ticket);
			ex.getResponseHeaders().add("Set-Cookie", "CASJWC=" + token + "; Path=/");
			send(ex, 200, "{\"status\":\"SUCCESS\"}");
		} else if (call.equals("wapclientlogout")) {
			String dead = params.get("ticket");
			tickets.remove(dead);
			tokens.values().removeAll(Collections.singleton(dead));
			send(ex, 200, "");
		} else if (call.equals("wapbindmsgid")) {
			if (userId == null || !userId.equals(params.get("accid"))) {
				send(ex, 200, failure("401", "401"));
				return;
			}
			registrations.put(userId, params.get("msgsrvid"));
			send(ex, 200, "{\"status\":\"SUCCESS\",\"messages\":[]}");
		} else {
			send(ex, 404, "");
		}
	}

	private static String failure(String code, String msg) throws Exception {
		JSONObject message = new JSONObject();
		message.put("code", code);
		message.put("msg", msg);
		JSONObject json = new JSONObject();
		json.put("status", "FAILURE");
		json.put("messages", new JSONArray().put(message));
		return json.toString();
	}

	private void message(HttpExchange ex, String call, Map<String, String> params) throws Exception {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		String ticket = auth == null ? null : tokens.get(auth.replace("ChsiLogin auth=", ""));
		String userId = ticket == null ? null : tickets.get(ticket);
		if (userId == null) {
			send(ex, 401, "");
			return;
		}
		String uid = call.equals("reply") ? params.get("sid") : params.get("uid");
		if (!userId.equals(uid)) {
			send(ex, 403, "");
			return;
		}
		if (call.equals("orgs")) {
			Map<String, Map<String, String>> newest = new LinkedHashMap<String, Map<String, String>>();
			for (Map<String, String> msg : messages) {
				String peer = peerOf(msg, userId);
				String key = peer + "\t" + msg.get("sys");
				if (peer != null && (!newest.containsKey(key) || newest.get(key).get("sendOn").compareTo(msg.get("sendOn")) <= 0)) {
					newest.put(key, msg);
				}
			}
			send(ex, 200, messagesJson(new ArrayList<Map<String, String>>(newest.values()), userId));
		} else if (call.equals("list")) {
			List<Map<String, String>> list = conversation(userId, params.get("sid"), params.get("sys"));
			List<Map<String, String>> result = new ArrayList<Map<String, String>>();
			if (params.containsKey("aft")) {
				for (Map<String, String> msg : list) {
					if (msg.get("sendOn").compareTo(params.get("aft")) >= 0) {
						result.add(msg);
					}
				}
			} else {
				for (Map<String, String> msg : list) {
					if (msg.get("sendOn").compareTo(params.get("bef")) < 0) {
						result.add(msg);
					}
				}
				sortBySendOn(result, true);
				result = result.subList(0, Math.min(result.size(), Integer.parseInt(params.get("size"))));
			}
			send(ex, 200, messagesJson(result, userId));
		} else if (call.equals("read")) {
			for (String id : params.get("ids").split(",")) {
				for (Map<String, String> msg : messages) {
					if (msg.get("msgId").equals(id) && msg.get("receiverId").equals(userId)) {
						msg.put("read", "true");
					}
				}
			}
			send(ex, 200, "{\"status\":\"SUCCESS\"}");
		} else if (call.equals("reply")) {
			List<Map<String, String>> list = conversation(userId, params.get("rid"), params.get("sys"));
			if (list.isEmpty() || !"true".equals(list.get(list.size() - 1).get("answerable"))) {
				send(ex, 403, "403");
				return;
			}
			Map<String, String> last = list.get(list.size() - 1);
			boolean lastFromUser = last.get("senderId").equals(userId);
			Map<String, String> msg = new LinkedHashMap<String, String>(last);
			msg.put("msgId", String.valueOf(nextMsgId++));
			msg.put("senderId", userId);
			msg.put("senderName", lastFromUser ? last.get("senderName") : last.get("receiverName"));
			msg.put("receiverId", params.get("rid"));
			msg.put("receiverName", lastFromUser ? last.get("receiverName") : last.get("senderName"));
			msg.put("content", params.get("content"));
			msg.put("sendOn", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
			msg.put("read", "false");
			messages.add(msg);
			send(ex, 200, "{\"msgId\":\"" + msg.get("msgId") + "\"}");
		} else {
			send(ex, 404, "");
		}
	}

	private static String peerOf(Map<String, String> msg, String userId) {
		if (msg.get("senderId").equals(userId)) {
			return msg.get("receiverId");
		}
		return msg.get("receiverId").equals(userId) ? msg.get("senderId") : null;
	}

	private static void sortBySendOn(List<Map<String, String>> list, final boolean newestFirst) {
		Collections.sort(list, new Comparator<Map<String, String>>() {
			@Override
			public int compare(Map<String, String> a, Map<String, String> b) {
				int order = a.get("sendOn").compareTo(b.get("sendOn"));
				return newestFirst ? -order : order;
			}
		});
	}

	private static String messagesJson(List<Map<String, String>> list, String userId) throws Exception {
		JSONArray array = new JSONArray();
		for (Map<String, String> msg : list) {
			JSONObject json = new JSONObject();
			json.put("type", "msg");
			json.put("userId", userId);
			for (String name : MESSAGE) {
				json.put(name, msg.get(name));
			}
			array.put(json);
		}
		return array.toString();
	}

	private String newsJson(boolean pinned, String on, String ope, int size) throws Exception {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (Map<String, String> item : news) {
			int order = on == null ? 0 : item.get("displayOn").compareTo(on);
			if (Boolean.parseBoolean(item.get("pinned")) == pinned
					&& (on == null || ("new".equals(ope) ? order > 0 : order < 0))) {
				list.add(item);
			}
		}
		Collections.sort(list, new Comparator<Map<String, String>>() {
			@Override
			public int compare(Map<String, String> a, Map<String, String> b) {
				return b.get("displayOn").compareTo(a.get("displayOn"));
			}
		});
		JSONArray array = new JSONArray();
		for (Map<String, String> item : list.subList(0, Math.min(size, list.size()))) {
			JSONObject json = new JSONObject();
			for (String name : new String[] { "id", "title", "url", "imgSrc", "displayOn" }) {
				json.put(name, item.get(name));
			}
			array.put(json);
		}
		return array.toString();
	}

	private void serveFile(HttpExchange ex, String name) throws IOException {
		File file = new File(staticDir, name);
		if (name.contains("..") || !file.isFile()) {
			send(ex, 404, "");
			return;
		}
		String type = name.endsWith(".png") ? "image/png" : name.endsWith(".html") ? "text/html; charset=utf-8"
				: "application/octet-stream";
		ex.getResponseHeaders().add("Content-Type", type);
		send(ex, 200, Files.readAllBytes(file.toPath()));
	}

	private static String cookie(HttpExchange ex, String name) {
		String header = ex.getRequestHeaders().getFirst("Cookie");
		if (header != null) {
			for (String part : header.split(";")) {
				String[] kv = part.trim().split("=", 2);
				if (kv[0].equals(name) && kv.length == 2) {
					return kv[1];
				}
			}
		}
		return null;
	}

	private static Map<String, String> parse(String query) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		if (query != null && !query.isEmpty()) {
			for (String pair : query.split("&")) {
				String[] kv = pair.split("=", 2);
				params.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length == 2 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		}
		return params;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void send(HttpExchange ex, int code, String body) throws IOException {
		ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
		send(ex, code, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
