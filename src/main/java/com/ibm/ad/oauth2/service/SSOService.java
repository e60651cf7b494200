/*
 * Defines what the SSO bundle offers callers: whether authentication is enabled, login and logout,
 * the authenticated state, requests to URLs, and listeners for authentication events.
 */
package com.ibm.ad.oauth2.service;

import com.ibm.ad.oauth2.AuthenticationStatusListener;
import com.ibm.ad.oauth2.model.HttpResponseConsumer;

import java.net.URL;

/**
 * 
 * SSO service: login, logout, authentication state and requests
 *
 */
public interface SSOService {
	
	public static final String COPYRIGHT = "Licensed Materials - Property of Example Corp\n5737-B16\n© Copyright Example Corp. 2003, 2023.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Example Corp."; //$NON-NLS-1$
	
	boolean isAuthEnabled();
	
	@Deprecated
	String getUser() throws Exception;
	
	void invalidateClient(boolean invalidate);
	
	boolean isAuthenticated();
	
	void logout();
	
	void login();
	
	void request(URL url, HttpResponseConsumer consumer) throws Exception;
	
	/**
	 * The test expects handler calls only for requests sent without sign-in: execute for an error
	 * status, treatException when the connection fails.
	 */
	void request(URL url, String method, String info, HttpResponseConsumer consumer, HTTPErrorHandler handler) throws Exception;
	
	void addListener(AuthenticationStatusListener listener);
}
