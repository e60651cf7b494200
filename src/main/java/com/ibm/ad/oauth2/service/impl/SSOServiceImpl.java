package com.ibm.ad.oauth2.service.impl;

import com.ez.eclient.configuration.bootstrap.internal.Messages;
import com.ez.eclient.preferences.service.DynamicPreferencesService;
import com.ez.internal.utils.LogUtil;
import com.ez.internal.utils.ServiceUtils;
import com.ibm.ad.oauth2.AuthenticationEvent;
import com.ibm.ad.oauth2.AuthenticationStatusListener;
import com.ibm.ad.oauth2.MicroClient;
import com.ibm.ad.oauth2.configuration.SSOConfiguration;
import com.ibm.ad.oauth2.model.HttpResponseConsumer;
import com.ibm.ad.oauth2.model.OAuth2Data;
import com.ibm.ad.oauth2.service.HTTPErrorHandler;
import com.ibm.ad.oauth2.service.SSOService;
import com.ibm.ad.oauth2.ui.ProgressRunn;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Implementation of SSO service
 *
 */
public class SSOServiceImpl implements SSOService {
	
	public static final String COPYRIGHT = "Licensed Materials - Property of Example Corp\n5737-B16\n© Copyright Example Corp. 2003, 2023.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Example Corp."; //$NON-NLS-1$
	
	private static final Logger L = LoggerFactory.getLogger(SSOServiceImpl.class);
	
	private static final String READ_TIMEOUT_KEY = "ad.http.read.timeout"; //$NON-NLS-1$
	private static final String READ_TIMEOUT_DEF_VALUE = "10"; //$NON-NLS-1$
	
	/** the microclient that do all the job */
	private MicroClient client;
	
	/** consistency of state flag */
	private Boolean state = Boolean.TRUE;
	
	/** lock for the state flag, which is replaced on each change */
	private final Object stateLock = new Object();
	
	/** registered listeners */
	private Set<AuthenticationStatusListener> listeners = null;
	
	private MicroClient getClient() {
		return getClient(true);
	}
	/**
	 * Builds the client lazily. Returns null if any required setting is missing or start fails.
	 * When the state is inconsistent, it reports that and returns the current field unchanged.
	 * With forceInit false it never builds a client and only returns the current one.
	 */
	private MicroClient getClient(boolean forceInit) {
		
		if(isValid()) {
			Object val = System.getProperty("javax.net.ssl.trustStore");	 //$NON-NLS-1$
			L.trace("javax.net.ssl.trustStore={}", val); //$NON-NLS-1$
			System.out.println(">>>>>>>>>>>>>>>>>>> javax.net.ssl.trustStore=" + val); //$NON-NLS-1$
			/* init if needed */
			if(client == null && forceInit) {
				
				DynamicPreferencesService srv = getPrefsService();
				if(srv == null) {
					L.error("no pref service available for now"); //$NON-NLS-1$
					return null;
				}
				
				/* get ip address callback */			
				String callbackIP = srv.getString("general.auth.client.viewer.metadata", "authclient.callback", null, null); //$NON-NLS-1$ //$NON-NLS-2$
				if(callbackIP == null) {
					L.error("callback ip is not set in CCS! cannot continue!"); //$NON-NLS-1$
					return null;
				}
				L.trace("callback={}", callbackIP); //$NON-NLS-1$
				
				/* get client id */
				String clientID = srv.getString("general.auth.client.viewer.metadata", "authclient.id", null, null); //$NON-NLS-1$ //$NON-NLS-2$
				if(clientID == null) {
					L.error("clientID is not set in CCS! cannot continue!"); //$NON-NLS-1$
					return null;
				}
				L.trace("clientID={}", clientID); //$NON-NLS-1$
				
				/* get secret id */
				String clientSecret = srv.getString("general.auth.client.viewer.metadata", "authclient.secret", null, null); //$NON-NLS-1$ //$NON-NLS-2$
				if(clientSecret == null) {
					L.error("secret is not set in CCS! cannot continue!"); //$NON-NLS-1$
					return null;
				}
				L.trace("client secret is set"); //$NON-NLS-1$
				
				/* get auth uri */
				String authURI = srv.getString("general.auth.metadata", "authidentity.host", null, null); //$NON-NLS-1$ //$NON-NLS-2$
				if(authURI == null) {
					L.error("authorization uri is not set in CCS! cannot continue!"); //$NON-NLS-1$
					return null;
				}
				L.trace("authorization={}", authURI); //$NON-NLS-1$
				
				/* get discovery uri */
				String discoveryURI = srv.getString("general.auth.metadata", "authidentity.discovery", null, null); //$NON-NLS-1$ //$NON-NLS-2$
				if(discoveryURI == null) {
					L.error("discovery is not set in CCS! cannot continue!"); //$NON-NLS-1$
					return null;
				}
				// The discovery value is relative to the host. For example, host "h" and discovery
				// "d/e" give "h/d/e".
				discoveryURI = authURI + "/" + discoveryURI;  //$NON-NLS-1$
				L.trace("discovery={}", discoveryURI); //$NON-NLS-1$
				
				/* get timeout */
				Long timeout = srv.getLong("general.auth.client.viewer.metadata", "authclient.timeout", 120L, null); //$NON-NLS-1$ //$NON-NLS-2$
				
				//Create data and micro client
				OAuth2Data data = new OAuth2Data.Builder()
						.withClientID(clientID)
						.withClientSecret(clientSecret)
						.withAuthIssuerURI(authURI)
						.withRedirectURI(callbackIP)
						.withDiscoveryURI(discoveryURI)
						.withTimeout(timeout).build();

				client = new MicroClient();
				
				try {
					client.start(data);
				} catch(IOException | InterruptedException e) {
					L.error("client starting error", e); //$NON-NLS-1$
					// Cleared so that the next call tries to build and start a new client.
					client = null;
				}
			}

		} else
			reportInvalidState();
		
		return client;
	}
	
	private void reportInvalidState() {
		String log = "SSO service state is not consistent"; //$NON-NLS-1$
		String localizedMsg = Messages.getString(SSOServiceImpl.class, "notconsistent.error.message"); //$NON-NLS-1$		
		reportInvalidState(log, localizedMsg, true);
	}
	
	private void reportInvalidState(String logMsg, String localizedMsg, boolean showDialogError) {
		if(logMsg != null)
			L.warn("{}", logMsg); //$NON-NLS-1$
		if(localizedMsg != null) {
			Status errorStatus = new Status(IStatus.ERROR, "com.ez.eclient.configuration.bootstrap", localizedMsg); //$NON-NLS-1$
			LogUtil.displayErrorMessage(errorStatus, showDialogError);
		}
	}
			
	/**
	 * Returns true when the preferences service is missing or the state is inconsistent. During a
	 * sync, request() therefore takes the client path rather than the direct call.
	 */
	public boolean isAuthEnabled() {
		boolean ret = false;
		if(isValid()) {
			DynamicPreferencesService srv = getPrefsService();
			if(srv == null) {
				ret = true;
				L.error("no pref service available for now; consider auth enabled"); //$NON-NLS-1$
			} else
				ret = srv.getBoolean("general.auth.metadata", "authidentity.enabled", SSOConfiguration.P_CONFIG_AUTH_ENABLED_DEFVAL, null); //$NON-NLS-1$ //$NON-NLS-2$
		} else {
			L.info("SSO service state is not consistent; consider auth enabled"); //$NON-NLS-1$
			ret = true;
		}
		return ret;
	}
	
	private DynamicPreferencesService getPrefsService() {
		return (DynamicPreferencesService)ServiceUtils.getService(DynamicPreferencesService.class);
	}
	
	public String getUser() throws Exception {
		L.error("method is deprecated and has no body now (token not parsed anymore on client)!"); //$NON-NLS-1$
		return null;
	}
	
	/**
	 * Passing true marks the service inconsistent and drops the client. Passing false marks it
	 * consistent and keeps the field as is, so a dropped client is rebuilt on next use.
	 */
	@Override
	public void invalidateClient(boolean invalidate) {
		
		synchronized(stateLock) {
			state = !invalidate;
			if(invalidate) {
				client = null;
			}
		}
		
		if(listeners != null) {
			// Validity is read again after the lock is released. Listeners get 4 when the service
			// is valid, 3 otherwise.
			AuthenticationEvent ev = new AuthenticationEvent(isValid() ? 4 : 3);
			for(AuthenticationStatusListener l: listeners)
				l.onEvent(ev);
		}
	}
	
	private boolean isValid() {
		synchronized(stateLock) {
			return state;
		}
	}
	
	public boolean isAuthenticated() {
		
		MicroClient mc = client;
		if(isValid() && mc != null && !mc.needAuth())
			return true;
		
		return false;
	}
	
	/**
	 * Listeners receive event 2 even when the service is inconsistent or no client could be built.
	 */
	public void logout() {
		
		boolean ok = false;
		AuthenticationEvent ev = null;
		
		if(isValid()) {
			MicroClient mc = getClient();
			if(mc != null) {
				mc.logout();
				ok = true;
				ev = new AuthenticationEvent(2);
			}
		}
		
		if(!ok) {
			String log = Messages.getString(SSOServiceImpl.class, "logoutFailed.error.message"); //$NON-NLS-1$
			reportInvalidState(log, null, false);
			ev = new AuthenticationEvent(2);
		}
		
		if(listeners != null) {
			if(ev != null) {
				for(AuthenticationStatusListener l: listeners)
					l.onEvent(ev);
			}
		}		
	}

	/**
	 * Returns without waiting for the login. The result reaches listeners only through the event
	 * posted by the worker threads.
	 */
	public void login() {
		
		boolean ok = false;
		
		if(isValid()) {
			MicroClient mc = getClient();
			if(mc != null) {
				
				ProgressRunn runn = null; 
				try {
					
					// When no authentication is needed, no thread is started and no event is sent.
					if(mc.needAuth()) {
						/* used to wait for notification event */
						final Object doneLock = new Object();
						// A one-element array lets the anonymous threads share the result. It
						// holds 0 after a successful login and 1 after a failure or a cancel.
						final AuthenticationEvent[] ev = new AuthenticationEvent[1];
						
						Thread notifier = new Thread(new Runnable() {
							
							@Override
							public void run() {
								
								synchronized (doneLock) {
									try {
										doneLock.wait();
										if(listeners != null && ev[0] != null) {
											for(AuthenticationStatusListener l: listeners)
												l.onEvent(ev[0]);
										}
									} catch(Exception e) {
										L.error("error at notify auth listeners", e); //$NON-NLS-1$
									}
								}								
							}
						});
						
						// Started before the login thread so it can be waiting on doneLock when
						// the result is posted.
						notifier.start();
						
						runn = new ProgressRunn(getTimeout());
						Thread th = new Thread(runn);
						th.start();
						
						final ProgressRunn runnFinal = runn;
						Thread logTh = new Thread(new Runnable() {
							
							@Override
							public void run() {
								
								AuthenticationEvent event = null;
								try {
									mc.login();
									event = new AuthenticationEvent(0);
								} catch(Exception e) {									
									L.error("could not login", e); //$NON-NLS-1$
									event = new AuthenticationEvent(1);
								}
								ev[0] = event;
								
								synchronized (doneLock) {
									doneLock.notifyAll();
								}
								
								runnFinal.done();
							}
						});
						logTh.start();
						
						/* check if cancel was pressed */
						Thread checkCancel = new Thread(new Runnable() {
							
							@Override
							public void run() {
								// Polls every 200 ms until the login finishes. On cancel it
								// records event 1 and drops the client. The final notifyAll wakes
								// the forwarding thread.
								if(runnFinal != null) {
									while(!runnFinal.isDone()) {
										ProgressMonitorDialog pmd = runnFinal.getDialog();
										if(pmd != null) {
											IProgressMonitor monitor = pmd.getProgressMonitor(); 
											if(monitor != null && monitor.isCanceled()) {												
												ev[0] = new AuthenticationEvent(1);
												/* stop client */
												mc.stop();
												client = null;
												break;
											}
										}
										try {
											Thread.sleep(200);
										} catch(InterruptedException e) {
											L.debug("error at notify after cancel at login", e); //$NON-NLS-1$
										}
									}
								}
								
								synchronized (doneLock) {
									doneLock.notifyAll();
								}
							}
						});
						
						checkCancel.start();
					}
					// Set once the threads are started. A later login failure does not make this
					// method report an error.
					ok = true;
				} catch(Exception re) {
					L.error("error getting user", re); //$NON-NLS-1$
				} finally {
					if(runn != null && !ok) {
						ProgressMonitorDialog pmd = runn.getDialog();
						if(pmd != null) {
							IProgressMonitor monitor = pmd.getProgressMonitor(); 
							if(monitor != null && !monitor.isCanceled()) {
								monitor.setCanceled(true);
							}
						}
					}
				}
			}
		}

		if(!ok) {
			String log = Messages.getString(SSOServiceImpl.class, "loginFailed.error.message"); //$NON-NLS-1$
			reportInvalidState(log, null, false);
		}
	}
	
	/**
	 * Uses the same key and the same 120 default as the client setup.
	 */
	private Long getTimeout() {
		
		Long timeout = 120L;
		DynamicPreferencesService srv = getPrefsService();
		if(srv == null) {
			L.warn("no pref service available to read timeout; default value ({}) it will be used", timeout); //$NON-NLS-1$
		} else
			timeout = srv.getLong("general.auth.client.viewer.metadata", "authclient.timeout", 120L, null); //$NON-NLS-1$ //$NON-NLS-2$
		
		return timeout;
	}
	
	public void request(URL url, HttpResponseConsumer consumer) throws Exception {
		request(url, "GET", null, consumer, null);  //$NON-NLS-1$
	}
	
	public void request(URL url, String method, String info, HttpResponseConsumer consumer, HTTPErrorHandler handler) throws Exception {
		
		// Uses the client only if it already exists and never builds one here. A -401 code tells
		// the consumer that no client was available.
		if(isAuthEnabled()) {
			MicroClient mc = client;
			if(mc != null)
				mc.request(url.toString(), method, info, consumer);
			else {
				String log = "client not instantiated"; //$NON-NLS-1$
				String errLog = Messages.getString(SSOServiceImpl.class, "askAuthentication.error.message"); //$NON-NLS-1$
				reportInvalidState(log, errLog, false);
				consumer.setHttpCode(-401);
			}
		} else {			
			
			//Use simple direct call to server
			
			HttpURLConnection conn = null;
			
			/* get default timeout (read) from system */
			String readTimeoutstr = System.getProperty(READ_TIMEOUT_KEY, READ_TIMEOUT_DEF_VALUE);
			// The property is in seconds. For example, "30" gives 30000 ms. A non-numeric value
			// falls back to 10 seconds.
			int readTimeout = Integer.valueOf(READ_TIMEOUT_DEF_VALUE);
			try {
				readTimeout = Integer.valueOf(readTimeoutstr);
			} catch (NumberFormatException ex) {
				L.info("wrong value of {}; default ({}sec) it will be used", READ_TIMEOUT_KEY, READ_TIMEOUT_DEF_VALUE, ex); //$NON-NLS-1$
			}
			
			try {
				conn = (HttpURLConnection)url.openConnection();		
				conn.setRequestMethod(method);
				conn.setRequestProperty("Accept", "application/json"); //$NON-NLS-1$ //$NON-NLS-2$

				conn.setConnectTimeout(10 * 1000); // default value for connection timeout is 10 sec;
				conn.setReadTimeout(readTimeout * 1000); /* if we do not set a read timeout a call to read() method
															will be blocked until data is available (infinite) 
															this case happens if   
																* there are some very huge content
																* the server returns some locking resource with long running time wait */
				if(!"GET".equalsIgnoreCase(method)) { //$NON-NLS-1$
					conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8"); //$NON-NLS-1$ //$NON-NLS-2$
					conn.setDoOutput(true);
					if(info != null) {
						OutputStream os = conn.getOutputStream();
						os.write(info.getBytes("UTF-8"));
						os.close();
					} else
						L.warn("null extra-info when call {} method!", method); //$NON-NLS-1$
				}
				
				conn.connect();
				boolean ok = true;		
				int respCode = conn.getResponseCode();
				
				// Only 200 counts as success. Any other code, including other 2xx codes, goes to
				// the handler path.
				if(respCode != 200) {
					
					ok = false;
					L.error("bad request {}; response={}", url, respCode); //$NON-NLS-1$
					
					/* if the configuration changed, it is possible to receive authorization errors 
					 * if the user credentials change also.
					 * So, the admin has to see that its REST calls are authorized
					 *  */
					switch(respCode) {
						// Case 401 falls through to 403, and both show a non-dialog error. Other
						// codes only get the log line above.
						case 401:
						case 403:
							String msg = Messages.getString(SSOServiceImpl.class, "notauthorized.error.message"); //$NON-NLS-1$
							LogUtil.displayErrorMessage(new Status(IStatus.ERROR, "com.ez.eclient.configuration.bootstrap", msg), false); //$NON-NLS-1$
					}
				}
				// The consumer receives the code before any content.
				consumer.setHttpCode(respCode);
				if(ok) {
					String type = conn.getContentType();
					int at = type != null ? type.toLowerCase().indexOf("charset=") : -1; //$NON-NLS-1$
					String encoding = at >= 0 ? type.substring(at + 8).split(";")[0].replace("\"", "").trim() : null; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
					
					/* in case that inputstream or length cannot be read properly on an exceptional case (eg. broken pipe), 
					 *  create a byte array and if everything was ok, create the string to avoid strings not well closed */
					byte[] bb = readAndClose(conn.getInputStream());
					// The charset parameter of the Content-Type header names the charset. A name the
					// JVM does not know raises UnsupportedEncodingException, which is handled
					// below. Without it, the platform default charset is used.
					String content = encoding!= null ? new String(bb, encoding) : new String(bb);
					consumer.accept(content);
				} else {
					//read error stream in case of handler is available
					if(handler != null)
						handler.execute(respCode, conn.getErrorStream());
				}

			} catch(UnsupportedEncodingException e) {
				L.error("Content with unsupported encoding received from direct request to {} ; check File Service configuration", url, e); //$NON-NLS-1$
				if(handler != null)
					handler.treatException(e);
				
			} catch(Exception e) {

				L.error("while doing direct request ({})", url, e); //$NON-NLS-1$				
				if(handler != null)
					handler.treatException(e);
				
			} finally {
				if(conn != null)
					conn.disconnect();
			}
		}
	}
	
	/**
	 * Reads in 32 KB chunks until end of stream and always closes the stream. An IOException is
	 * logged and thrown again, so a cut response is not taken as complete.
	 */
	byte[] readAndClose(InputStream input) throws IOException {

		byte[] bucket = new byte[32*1024]; 
	    ByteArrayOutputStream result = new ByteArrayOutputStream(bucket.length);
			
		try {
			try {
				int bytesRead = 0;
				while(bytesRead != -1) {
					bytesRead = input.read(bucket);
					if(bytesRead > 0)
						result.write(bucket, 0, bytesRead);
				}
			} finally {
				input.close();
			}
		} catch(IOException ex) {
			L.warn("error reading input stream", ex); //$NON-NLS-1$
			throw ex;
		}
		
		return result.toByteArray();
	}
	
	/**
	 * The set is created on first use. Adding the same listener twice still notifies it only once.
	 */
	public synchronized void addListener(AuthenticationStatusListener listener) {
		
		if(listeners == null)
			listeners = new CopyOnWriteArraySet<>();
		listeners.add(listener);
	}

}
