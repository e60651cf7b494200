/*
 * Signs a user in with the OAuth 2.0 authorization-code flow, then sends bearer-token requests.
 * start must run first: it keeps the OAuth2Data and reads the two endpoints that login needs from
 * the discovery document. login opens the browser through SWT and serves the redirect on a
 * short-lived local HttpServer. It waits on a future for the redirect's query, trades the code for
 * a token, and stores the token and its expiry. needAuth and request read that token, and stop
 * ends a waiting login by failing the future that login published in callback.
 */
package com.ibm.ad.oauth2;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ibm.ad.oauth2.model.HttpResponseConsumer;
import com.ibm.ad.oauth2.model.OAuth2Data;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.program.Program;
import org.eclipse.swt.widgets.Display;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * OAuth 2.0 authorization code client (RFC 6749 4.1) with a loopback redirect
 *
 */
public class MicroClient {
	
	public static final String COPYRIGHT = "Licensed Materials - Property of Example Corp\n5737-B16\n© Copyright Example Corp. 2003, 2023.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Example Corp."; //$NON-NLS-1$
	
	private static final Logger L = LoggerFactory.getLogger(MicroClient.class);
	
	private final HttpClient http = HttpClient.newHttpClient();
	
	private OAuth2Data data;
	private String authorizationEndpoint;
	private String tokenEndpoint;
	
	/**
	 * Volatile because login writes token and expiry on its own thread while needAuth and request
	 * may read them on others; expiry is in epoch milliseconds, and 0 counts as expired.
	 */
	private volatile String token = null;
	private volatile long expiry = 0;
	
	/** the answer of the running login, if any */
	private volatile CompletableFuture<Map<String, String>> callback = null;
	
	/**
	 * Reads the endpoints from the discovery document.
	 */
	public void start(OAuth2Data data) throws IOException, InterruptedException {
		this.data = data;
		// json throws an IOException on any status but 200; a document without either key makes
		// getAsString fail on the null member.
		JsonObject doc = json(HttpRequest.newBuilder(URI.create(data.getDiscoveryURI())).GET());
		authorizationEndpoint = doc.get("authorization_endpoint").getAsString(); //$NON-NLS-1$
		tokenEndpoint = doc.get("token_endpoint").getAsString(); //$NON-NLS-1$
	}
	
	/**
	 * Opens the authorization URL in the browser, waits for the code on the redirect URI and
	 * trades it for a token. The callback listener lives only while this method runs.
	 */
	public void login() throws Exception {
		URI redirect = URI.create(data.getRedirectURI());
		String state = UUID.randomUUID().toString();
		CompletableFuture<Map<String, String>> answer = new CompletableFuture<>();
		// Binds the host and port of the redirect URI, so that address must be free when login
		// starts.
		HttpServer server = HttpServer.create(new InetSocketAddress(redirect.getHost(), redirect.getPort()), 0);
		server.createContext(redirect.getPath(), ex -> {
			byte[] page = "<html><body>Sign-in finished; you can close this window.</body></html>".getBytes(StandardCharsets.UTF_8); //$NON-NLS-1$
			ex.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
			ex.sendResponseHeaders(200, page.length);
			ex.getResponseBody().write(page);
			ex.close();
			// The page is sent and the exchange closed before the future completes; a later
			// redirect, or one after stop, leaves the first outcome in place.
			answer.complete(query(ex.getRequestURI().getRawQuery()));
		});
		// Published before the browser opens, so stop can end the wait at any point of it.
		callback = answer;
		server.start();
		try {
			String url = authorizationEndpoint + "?response_type=code&client_id=" + encode(data.getClientID()) //$NON-NLS-1$
					+ "&redirect_uri=" + encode(data.getRedirectURI()) + "&state=" + state; //$NON-NLS-1$ //$NON-NLS-2$
			boolean[] launched = new boolean[1];
			// Program.launch runs on the UI thread; syncExec blocks until it returns, and the
			// array carries its result out of the lambda.
			Display.getDefault().syncExec(() -> launched[0] = Program.launch(url));
			if(!launched[0])
				throw new IOException("cannot open the browser"); //$NON-NLS-1$
			
			// Waits at most the timeout in seconds: no redirect gives a TimeoutException, and stop
			// gives an ExecutionException around its IOException.
			Map<String, String> params = answer.get(data.getTimeout(), TimeUnit.SECONDS);
			String code = params.get("code"); //$NON-NLS-1$
			// The state must echo the random UUID sent above, so a redirect carrying another state
			// is refused like one without a code.
			if(code == null || !state.equals(params.get("state"))) //$NON-NLS-1$
				throw new IOException("authorization refused: " + params.get("error")); //$NON-NLS-1$ //$NON-NLS-2$
			
			// Client ID and secret are sent as HTTP Basic credentials, the Base64 of "id:secret",
			// for example of "viewer:viewer-secret".
			String credentials = data.getClientID() + ":" + data.getClientSecret(); //$NON-NLS-1$
			JsonObject tok = json(HttpRequest.newBuilder(URI.create(tokenEndpoint))
					.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8))) //$NON-NLS-1$ //$NON-NLS-2$
					.header("Content-Type", "application/x-www-form-urlencoded") //$NON-NLS-1$ //$NON-NLS-2$
					.POST(BodyPublishers.ofString("grant_type=authorization_code&code=" + encode(code) //$NON-NLS-1$
							+ "&redirect_uri=" + encode(data.getRedirectURI())))); //$NON-NLS-1$
			// expires_in is in seconds and is 3600 when absent; for 3600 the expiry becomes now
			// plus 3,600,000 ms.
			long expiresIn = tok.has("expires_in") ? tok.get("expires_in").getAsLong() : 3600; //$NON-NLS-1$ //$NON-NLS-2$
			expiry = System.currentTimeMillis() + expiresIn * 1000;
			token = tok.get("access_token").getAsString(); //$NON-NLS-1$
		} finally {
			// Runs on every outcome, so the listener is gone and its port free for the next login.
			callback = null;
			server.stop(0);
		}
	}
	
	/** true while no unexpired token is held */
	public boolean needAuth() {
		// At the exact expiry millisecond the token already counts as expired.
		return token == null || System.currentTimeMillis() >= expiry;
	}
	
	public void logout() {
		token = null;
	}
	
	/** ends a waiting login */
	public void stop() {
		// Read once into a local, since login's finally may null the field meanwhile.
		CompletableFuture<Map<String, String>> answer = callback;
		if(answer != null)
			answer.completeExceptionally(new IOException("login stopped")); //$NON-NLS-1$
	}
	
	/**
	 * Sends a request with the bearer token; the consumer gets the code, then the content on 200.
	 */
	public void request(String url, String method, String info, HttpResponseConsumer consumer) throws IOException, InterruptedException {
		HttpRequest.Builder rb = HttpRequest.newBuilder(URI.create(url))
				.header("Accept", "application/json") //$NON-NLS-1$ //$NON-NLS-2$
				.header("Authorization", "Bearer " + token); //$NON-NLS-1$ //$NON-NLS-2$
		// A body goes only with a non-GET method and non-null info, sent as UTF-8 JSON, for
		// example POST with {"a":1}.
		if("GET".equalsIgnoreCase(method) || info == null) //$NON-NLS-1$
			rb.method(method, BodyPublishers.noBody());
		else
			rb.header("Content-Type", "application/json; charset=UTF-8").method(method, BodyPublishers.ofString(info)); //$NON-NLS-1$ //$NON-NLS-2$
		HttpResponse<String> resp = http.send(rb.build(), BodyHandlers.ofString());
		// Once send returns, the code reaches the consumer first; content follows only on 200,
		// otherwise the status is just logged.
		consumer.setHttpCode(resp.statusCode());
		if(resp.statusCode() == 200)
			consumer.accept(resp.body());
		else
			L.error("bad request {}; response={}", url, resp.statusCode()); //$NON-NLS-1$
	}
	
	private JsonObject json(HttpRequest.Builder rb) throws IOException, InterruptedException {
		HttpResponse<String> resp = http.send(rb.header("Accept", "application/json").build(), BodyHandlers.ofString()); //$NON-NLS-1$ //$NON-NLS-2$
		if(resp.statusCode() != 200)
			throw new IOException(resp.uri() + " answered " + resp.statusCode() + ": " + resp.body()); //$NON-NLS-1$ //$NON-NLS-2$
		return JsonParser.parseString(resp.body()).getAsJsonObject();
	}
	
	private static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
	
	/**
	 * Splits on & and each pair at its first =, decoding both sides; a key without = maps to "", a
	 * repeated key keeps its last value, and null gives an empty map, so login then finds no code.
	 */
	private static Map<String, String> query(String raw) {
		Map<String, String> params = new HashMap<>();
		if(raw != null) {
			for(String pair: raw.split("&")) { //$NON-NLS-1$
				String[] kv = pair.split("=", 2); //$NON-NLS-1$
				params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : ""); //$NON-NLS-1$
			}
		}
		return params;
	}
}
