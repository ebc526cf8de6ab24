/*
 * Stand-in for the game's account server at battleants.example: a small HTTP server on
 * 127.0.0.1 with its accounts kept in memory, answering registerJson.php (new, login, update)
 * and googleplay_merchant_forwarded.php as the app reads them. start() points the JVM's proxy
 * settings at it, so the app's own URLs reach it unchanged; it reads the absolute URL of each.
 */
package example.battleants;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AccountServer implements HttpHandler {

	/** Accounts by id: id, username, email, password, key. */
	public final Map<String, Map<String, String>> accounts = new HashMap<>();
	/** Forwarded purchases by the id of the user who made them. */
	public final Map<String, List<Map<String, String>>> purchases = new HashMap<>();
	private final SecureRandom random = new SecureRandom();
	private HttpServer server;

	public AccountServer start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this);
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized Map<String, String> newAccount() {
		String id = String.valueOf(accounts.size() + 1);
		Map<String, String> account = new HashMap<>();
		account.put("id", id);
		account.put("username", "Ant" + id);
		account.put("email", "ant" + id + "@battleants.example");
		account.put("password", Long.toHexString(random.nextLong()));
		account.put("key", Long.toHexString(random.nextLong()));
		accounts.put(id, account);
		return account;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		String path = exchange.getRequestURI().getPath();
		Map<String, Object> answer;
		if (path.endsWith("/registerJson.php"))
			answer = register(query);
		else if (path.endsWith("/googleplay_merchant_forwarded.php"))
			answer = forward(query);
		else
			answer = refusal(404, "Not found");
		byte[] body = new JSONObject(answer).toString().getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	protected synchronized Map<String, Object> register(Map<String, String> query) {
		if (query.containsKey("new"))
			return ok(newAccount());
		if (query.containsKey("login")) {
			Map<String, String> account = byName(query.get("username"));
			if (account == null || !account.get("password").equals(query.get("password")))
				return refusal(401, "Wrong username or password");
			Map<String, Object> answer = ok(account);
			answer.remove("password");
			return answer;
		}
		if (query.containsKey("update")) {
			Map<String, String> account = accounts.get(query.get("id"));
			Map<String, String> holder = byName(query.get("username"));
			if (account == null)
				return refusal(404, "No such account");
			if (query.get("password") == null || !query.get("password").equals(query.get("password2")))
				return refusal(400, "The passwords do not match");
			if (holder != null && holder != account)
				return refusal(409, "That username is taken");
			account.put("username", query.get("username"));
			account.put("password", query.get("password"));
			account.put("email", query.get("email"));
			return ok(new HashMap<String, String>());
		}
		return refusal(400, "Unknown request");
	}

	private synchronized Map<String, Object> forward(Map<String, String> query) {
		if (!accounts.containsKey(query.get("iduser")))
			return refusal(404, "No such account");
		purchases.computeIfAbsent(query.get("iduser"), id -> new ArrayList<>()).add(query);
		return ok(new HashMap<String, String>());
	}

	private Map<String, String> byName(String username) {
		for (Map<String, String> account : accounts.values())
			if (account.get("username").equals(username))
				return account;
		return null;
	}

	private static Map<String, Object> ok(Map<String, String> fields) {
		Map<String, Object> answer = new HashMap<>(fields);
		answer.put("code", 200);
		return answer;
	}

	private static Map<String, Object> refusal(int code, String message) {
		Map<String, Object> answer = new HashMap<>();
		answer.put("code", code);
		answer.put("responseContent", message);
		return answer;
	}
}
