/*
 * Integration tests that run the SSO service in a real OSGi framework started by Host. An SWT
 * Display loop runs on its own thread, a local identity provider stands in for sign-in, and
 * settings are written as two properties files in a temporary folder. The listener queues each
 * event's type, and the tests read types back in order. Static state is shared by all tests, and
 * reset restores the default settings before each one.
 */
package com.ibm.ad.oauth2;

import static org.junit.jupiter.api.Assertions.*;

import com.ez.eclient.configuration.bootstrap.Bootstrapper;
import com.ez.eclient.configuration.synchro.service.ConfigurationDescription;
import com.ez.eclient.configuration.synchro.service.ConfigurationEvent;
import com.ez.eclient.configuration.synchro.service.EventType;
import com.ez.internal.utils.ServiceUtils;
import com.ibm.ad.oauth2.configuration.SSOConfiguration;
import com.ibm.ad.oauth2.configuration.config.ConfigurationConfigurator;
import com.ibm.ad.oauth2.model.HttpResponseConsumer;
import com.ibm.ad.oauth2.service.HTTPErrorHandler;
import com.ibm.ad.oauth2.service.SSOService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.osgi.framework.FrameworkUtil;

import stubs.Host;
import stubs.IdentityProvider;

class SSOServiceTest {

	static File ccs;
	static String idp;
	/**
	 * A free port is found by opening and closing a ServerSocket on port 0; it is used as the
	 * redirect port.
	 */
	static int callbackPort;
	static Display display;
	static Bootstrapper bs;
	static SSOService sso;
	static final BlockingQueue<Integer> events = new LinkedBlockingQueue<>();

	/** starts what the host starts: a UI thread, the identity provider, the framework and the configurator */
	@BeforeAll
	static void host() throws Exception {
		ccs = Files.createTempDirectory("ccs").toFile();
		// Port 0 lets the system pick; the client ID and secret match the defaults written by
		// config.
		idp = "http://127.0.0.1:" + IdentityProvider.start(0, "viewer", "viewer-secret").getAddress().getPort();
		try(ServerSocket s = new ServerSocket(0)) {
			callbackPort = s.getLocalPort();
		}
		// The display is created on the UI thread before Host.start, so Display.getDefault() used
		// by the client code returns this display, whose loop then runs its syncExec calls.
		CountDownLatch ready = new CountDownLatch(1);
		Thread ui = new Thread(() -> {
			display = new Display();
			ready.countDown();
			while(!display.isDisposed())
				if(!display.readAndDispatch())
					display.sleep();
		});
		// Daemon, so the endless event loop does not keep the JVM alive after the tests.
		ui.setDaemon(true);
		ui.start();
		ready.await();
		bs = Host.start(ccs);
		sso = (SSOService) ServiceUtils.getService(SSOService.class);
		sso.addListener(e -> events.add(e.getType()));
	}

	/** default settings, a fresh client and no pending event */
	@BeforeEach
	void reset() throws Exception {
		// Writing the defaults and syncing gives each test a fresh client, and clearing the queue
		// drops the 3 and 4 events that sync produced.
		config();
		sync();
		events.clear();
	}

	/** writes the settings; each pair of arguments overrides one key, a null value removes it */
	static void config(String... overrides) throws IOException {
		// Map.of rejects null values, so overrides go in through put; the TreeMap writes keys
		// sorted. config("authclient.id", null), for example, leaves authclient.id out of the
		// client file.
		Map<String, String> v = new TreeMap<>(Map.of("authidentity.enabled", "true", "authidentity.host", idp,
				"authidentity.discovery", ".well-known/openid-configuration", "authclient.id", "viewer",
				"authclient.secret", "viewer-secret", "authclient.callback", "http://127.0.0.1:" + callbackPort + "/cb",
				"authclient.timeout", "30"));
		for(int i = 0; i < overrides.length; i += 2)
			v.put(overrides[i], overrides[i + 1]);
		StringBuilder server = new StringBuilder(), client = new StringBuilder();
		v.forEach((k, val) -> {
			if(val != null)
				(k.startsWith("authclient") ? client : server).append(k).append('=').append(val).append('\n');
		});
		Files.writeString(new File(ccs, "general.auth.metadata.properties").toPath(), server);
		Files.writeString(new File(ccs, "general.auth.client.viewer.metadata.properties").toPath(), client);
	}

	static void sync() {
		// Each fire sends one event per registered configuration, two here, so one sync yields two
		// events of each type.
		bs.fire(EventType.SyncAvailable);
		bs.fire(EventType.SyncApplied);
	}

	static int nextEvent() throws InterruptedException {
		// Forty seconds is longer than the 30 s login timeout written by config, so even a
		// timed-out login reports in time.
		Integer e = events.poll(40, TimeUnit.SECONDS);
		assertNotNull(e, "no event");
		return e;
	}

	static void login() throws InterruptedException {
		sso.login();
		assertEquals(0, nextEvent());
	}

	static class Response extends HttpResponseConsumer {
		String content;

		@Override
		public void accept(String content) {
			this.content = content;
		}
	}

	static class Errors implements HTTPErrorHandler {
		final List<Object> seen = new ArrayList<>();

		@Override
		public void execute(int code, InputStream errorStream) {
			try {
				seen.add(code + " " + new String(errorStream.readAllBytes()));
			} catch(IOException e) {
				seen.add(e);
			}
		}

		@Override
		public void treatException(Exception e) {
			seen.add(e);
		}
	}

	@Test
	void bootstrapRegistersConfigurationsListenerAndOneService() throws Exception {
		List<ConfigurationDescription> d = bs.getDescriptions();
		assertEquals(List.of("general.auth.metadata", "general.auth.client.viewer.metadata"), d.stream().map(ConfigurationDescription::getUniqueId).toList());
		assertEquals(List.of("Authentication", "Authentication"), d.stream().map(ConfigurationDescription::getCategoryName).toList());
		assertEquals(List.of("Identity server", "Viewer client"), d.stream().map(ConfigurationDescription::getName).toList());
		assertEquals(1, bs.getListeners().size());

		// Running the configurator again on a fresh bootstrapper must not register a second
		// service.
		new ConfigurationConfigurator().postConfigure(new Bootstrapper());
		assertEquals(1, FrameworkUtil.getBundle(SSOService.class).getBundleContext().getServiceReferences(SSOService.class, null).size());
	}

	@Test
	void syncDropsClientAndReportsState() throws Exception {
		login();
		// An event for an unrelated configuration must leave the sign-in in place.
		ConfigurationDescription other = new ConfigurationDescription("other", "common", null, null, null, false, "c", "n");
		bs.getListeners().get(0).notifyEvent(List.of(new ConfigurationEvent(other, EventType.SyncAvailable)));
		assertTrue(sso.isAuthenticated());

		bs.fire(EventType.SyncAvailable);
		assertEquals(3, nextEvent());
		assertFalse(sso.isAuthenticated());
		bs.fire(EventType.SyncApplied);
		// With two configurations, the second 3 is still queued when SyncApplied adds two 4s, and
		// nothing follows.
		assertEquals(List.of(3, 4, 4), List.of(nextEvent(), nextEvent(), nextEvent()));
		assertTrue(events.isEmpty());
	}

	@Test
	void loginAfterSyncUsesNewSecret() throws Exception {
		login();
		config("authclient.secret", "wrong");
		sync();
		events.clear();
		sso.login();
		// The token exchange now uses the wrong secret, so login reports 1, a failed sign-in.
		assertEquals(1, nextEvent());
		assertFalse(sso.isAuthenticated());
	}

	@Test
	void loginKeepsToken() throws Exception {
		login();
		assertTrue(sso.isAuthenticated());
	}

	@Test
	void loginWithMissingSettingFails() throws Exception {
		config("authclient.id", null);
		sync();
		events.clear();
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// System.err is swapped to capture the log; a missing client ID must log the failure and
		// send no event within one second.
		System.setErr(new PrintStream(log, true));
		try {
			sso.login();
		} finally {
			System.setErr(err);
		}
		assertTrue(log.toString().contains("Login failed"), log.toString());
		assertNull(events.poll(1, TimeUnit.SECONDS));
	}

	@Test
	void cancelEndsLogin() throws Exception {
		config("authclient.id", "unknown");
		sync();
		events.clear();
		// Waiting for no open shell first means the single shell counted next is the dialog that
		// this login opens.
		shells(0);
		// login returns before sign-in ends, so the test polls for the dialog and presses its
		// button, expecting event 1.
		sso.login();
		Shell dialog = shells(1)[0];
		display.syncExec(() -> button(dialog).notifyListeners(SWT.Selection, new Event()));
		assertEquals(1, nextEvent());
		assertFalse(sso.isAuthenticated());
	}

	/** waits until the UI shows the given number of shells */
	static Shell[] shells(int count) throws InterruptedException {
		Shell[][] shells = new Shell[1][];
		// Polls every 100 ms, up to 100 times, reading the shells on the UI thread; the count is
		// asserted after the last try.
		for(int i = 0; i < 100 && (shells[0] == null || shells[0].length != count); i++) {
			Thread.sleep(100);
			display.syncExec(() -> shells[0] = display.getShells());
		}
		assertEquals(count, shells[0].length);
		return shells[0];
	}

	static Button button(Control c) {
		// Depth-first search that returns the first Button found, or null when there is none.
		if(c instanceof Button b)
			return b;
		Button found = null;
		if(c instanceof Composite comp)
			for(Control child: comp.getChildren())
				found = found != null ? found : button(child);
		return found;
	}

	@Test
	void logoutForgetsToken() throws Exception {
		login();
		sso.logout();
		assertEquals(2, nextEvent());
		assertFalse(sso.isAuthenticated());
	}

	@Test
	void authEnabledSetting() throws Exception {
		config("authidentity.enabled", "false");
		assertFalse(sso.isAuthEnabled());
		bs.fire(EventType.SyncAvailable);
		assertTrue(sso.isAuthEnabled());
		bs.fire(EventType.SyncApplied);
		config("authidentity.enabled", null);
		assertEquals(SSOConfiguration.P_CONFIG_AUTH_ENABLED_DEFVAL, sso.isAuthEnabled());
	}

	@Test
	void requestThroughClientSendsToken() throws Exception {
		login();
		Response r = new Response();
		sso.request(new URL(idp + "/secure/items"), "POST", "{\"a\":1}", r, null);
		assertEquals(200, r.getHttpCode());
		// The provider echoes the POST body back inside a JSON string, hence the escaped quotes.
		assertTrue(r.content.contains("\"body\":\"{\\\"a\\\":1}\""), r.content);
	}

	@Test
	void requestWithoutClientGivesMinus401() throws Exception {
		Response r = new Response();
		sso.request(new URL(idp + "/secure/items"), r);
		// Without sign-in, the request gives code -401 and the consumer gets no content.
		assertEquals(-401, r.getHttpCode());
		assertNull(r.content);
	}

	@Test
	void directRequest() throws Exception {
		config("authidentity.enabled", "false");
		Response r = new Response();
		sso.request(new URL(idp + "/open/items"), r);
		assertEquals(200, r.getHttpCode());
		assertTrue(r.content.contains("\"path\":\"/open/items\""), r.content);

		Errors errors = new Errors();
		sso.request(new URL(idp + "/secure/items"), "GET", null, new Response(), errors);
		sso.request(new URL("http://127.0.0.1:" + callbackPort + "/"), "GET", null, new Response(), errors);
		// With authentication disabled, the 401 and its body reach execute, and the call to the
		// redirect port, where nothing listens, reaches treatException as an IOException.
		assertEquals("401 {\"error\":\"invalid_token\"}", errors.seen.get(0));
		assertInstanceOf(IOException.class, errors.seen.get(1));
	}
}
