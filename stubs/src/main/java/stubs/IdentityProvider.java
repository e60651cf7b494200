// Stand-in for the OAuth 2.0 identity provider (a sign-in service): a small HTTP server on 127.0.0.1 with the
// discovery document, /authorize, /token and an echo resource (/open/... for anyone, /secure/... for its tokens).
// Arguments: port client-id client-secret.
package stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs a loopback HTTP server for the authorization-code flow: /authorize maps a random code to
 * its redirect_uri, /token trades that code once, given the client's Basic credentials, for a
 * random bearer token, and /secure/ echoes requests only for such tokens.
 */
public class IdentityProvider {

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2]);
		System.out.println("identity provider on http://127.0.0.1:" + server.getAddress().getPort());
	}

	public static HttpServer start(int port, String clientId, String secret) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		String basic = "Basic " + Base64.getEncoder().encodeToString((clientId + ":" + secret).getBytes(StandardCharsets.UTF_8));
		Map<String, String> codes = new ConcurrentHashMap<>();
		Set<String> tokens = ConcurrentHashMap.newKeySet();

		server.createContext("/.well-known/openid-configuration", ex -> reply(ex, 200, Map.of("authorization_endpoint", base + "/authorize", "token_endpoint", base + "/token")));
		server.createContext("/authorize", ex -> {
			Map<String, String> q = form(ex.getRequestURI().getRawQuery());
			if(!clientId.equals(q.get("client_id")) || q.get("redirect_uri") == null) {
				reply(ex, 400, Map.of("error", "unauthorized_client"));
				return;
			}
			String code = UUID.randomUUID().toString();
			codes.put(code, q.get("redirect_uri"));
			ex.getResponseHeaders().add("Location", q.get("redirect_uri") + "?code=" + code
					+ "&state=" + URLEncoder.encode(q.getOrDefault("state", ""), StandardCharsets.UTF_8));
			ex.sendResponseHeaders(302, -1);
			ex.close();
		});
		server.createContext("/token", ex -> {
			Map<String, String> f = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			if(!basic.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
				reply(ex, 401, Map.of("error", "invalid_client"));
			} else if(f.get("code") == null || !codes.remove(f.get("code"), f.get("redirect_uri"))) {
				reply(ex, 400, Map.of("error", "invalid_grant"));
			} else {
				String token = UUID.randomUUID().toString();
				tokens.add(token);
				// Tokens never expire here despite expires_in, and grant_type is never checked,
				// though OAuth 2.0 requires it to be authorization_code at this endpoint.
				reply(ex, 200, Map.of("access_token", token, "token_type", "Bearer", "expires_in", 3600));
			}
		});
		HttpHandler echo = ex -> reply(ex, 200, Map.of("method", ex.getRequestMethod(), "path", ex.getRequestURI().getPath(),
				"body", new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
		server.createContext("/open/", echo);
		server.createContext("/secure/", ex -> {
			if(tokens.contains(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Bearer ", "")))
				echo.handle(ex);
			else
				reply(ex, 401, Map.of("error", "invalid_token"));
		});
		server.start();
		return server;
	}

	private static Map<String, String> form(String raw) {
		Map<String, String> values = new HashMap<>();
		for(String pair: raw == null ? new String[0] : raw.split("&")) {
			int i = pair.indexOf('=');
			if(i > 0)
				values.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
		}
		return values;
	}

	private static void reply(HttpExchange ex, int code, Map<String, ?> json) throws IOException {
		byte[] body = new Gson().toJson(json).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().add("Content-Type", "application/json");
		ex.sendResponseHeaders(code, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}
}
