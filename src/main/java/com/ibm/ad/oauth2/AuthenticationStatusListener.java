/*
 * Callback through which the SSO service reports authentication changes; onEvent gets an
 * AuthenticationEvent whose integer type names the change.
 */
package com.ibm.ad.oauth2;

/**
 * 
 * Listener of authentication events
 *
 */
public interface AuthenticationStatusListener {
	
	public static final String COPYRIGHT = "Licensed Materials - Property of Example Corp\n5737-B16\n© Copyright Example Corp. 2003, 2023.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Example Corp."; //$NON-NLS-1$
	
	void onEvent(AuthenticationEvent event);
}
