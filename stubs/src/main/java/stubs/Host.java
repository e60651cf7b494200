// Stand-in for the host client (the maker's desktop client, not served), one short example: starts the OSGi
// framework with Atomos, registers the preferences service over a ccs folder (the argument), runs the Display
// loop on the main thread, calls the configurator, then reads commands from standard input:
// login, logout, status, get URL, send METHOD URL [BODY], sync, quit.
package stubs;

import com.ez.eclient.configuration.bootstrap.Bootstrapper;
import com.ez.eclient.configuration.synchro.service.EventType;
import com.ez.eclient.preferences.service.DynamicPreferencesService;
import com.ez.internal.utils.ServiceUtils;
import com.ibm.ad.oauth2.configuration.config.ConfigurationConfigurator;
import com.ibm.ad.oauth2.model.HttpResponseConsumer;
import com.ibm.ad.oauth2.service.HTTPErrorHandler;
import com.ibm.ad.oauth2.service.SSOService;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;

import org.apache.felix.atomos.Atomos;
import org.eclipse.swt.widgets.Display;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;

public class Host {

	/** what the host does at start-up; returns its bootstrapper */
	public static Bootstrapper start(File ccs) throws Exception {
		Framework framework = Atomos.newAtomos().newFramework(Map.of(Constants.FRAMEWORK_STORAGE,
				Files.createTempDirectory("osgi").toString()));
		framework.start();
		framework.getBundleContext().registerService(DynamicPreferencesService.class, new DynamicPreferencesService(ccs), null);
		Bootstrapper bs = new Bootstrapper();
		ConfigurationConfigurator configurator = new ConfigurationConfigurator();
		configurator.preConfigure(new Properties());
		configurator.postConfigure(bs);
		return bs;
	}

	public static void main(String[] args) throws Exception {
		Display display = Display.getDefault();
		Bootstrapper bs = start(new File(args[0]));
		SSOService sso = (SSOService) ServiceUtils.getService(SSOService.class);
		sso.addListener(e -> System.out.println("event " + e.getType()));
		new Thread(() -> {
			try {
				commands(sso, bs);
			} catch(Exception e) {
				e.printStackTrace();
			}
			display.asyncExec(display::dispose);
		}).start();
		while(!display.isDisposed())
			if(!display.readAndDispatch())
				display.sleep();
		System.exit(0);
	}

	private static void commands(SSOService sso, Bootstrapper bs) throws Exception {
		HTTPErrorHandler handler = new HTTPErrorHandler() {
			@Override
			public void execute(int code, InputStream errorStream) {
				try {
					System.out.println("error " + code + " " + (errorStream == null ? "" : new String(errorStream.readAllBytes())));
				} catch(IOException e) {
					treatException(e);
				}
			}

			@Override
			public void treatException(Exception e) {
				System.out.println("exception " + e);
			}
		};
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for(String line = in.readLine(); line != null && !line.equals("quit"); line = in.readLine()) {
			String[] w = line.trim().split(" ", 4);
			HttpResponseConsumer consumer = new HttpResponseConsumer() {
				@Override
				public void accept(String content) {
					System.out.println(content);
				}
			};
			switch(w[0]) {
				case "login" -> sso.login();
				case "logout" -> sso.logout();
				case "status" -> System.out.println("auth enabled " + sso.isAuthEnabled() + ", authenticated " + sso.isAuthenticated());
				case "sync" -> {
					bs.fire(EventType.SyncAvailable);
					bs.fire(EventType.SyncApplied);
				}
				case "get" -> sso.request(new URL(w[1]), consumer);
				case "send" -> sso.request(new URL(w[2]), w[1], w.length > 3 ? w[3] : null, consumer, handler);
				default -> System.out.println("commands: login, logout, status, get URL, send METHOD URL [BODY], sync, quit");
			}
			if(w[0].equals("get") || w[0].equals("send"))
				System.out.println("code " + consumer.getHttpCode());
		}
	}
}
