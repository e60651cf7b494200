/*
 * Holds the default for whether authentication is enabled; the test expects isAuthEnabled to give
 * it once the enabled key is removed.
 */
package com.ibm.ad.oauth2.configuration;

/**
 * 
 * Default values of SSO configuration
 *
 */
public class SSOConfiguration {
	
	public static final String COPYRIGHT = "Licensed Materials - Property of Example Corp\n5737-B16\n© Copyright Example Corp. 2003, 2023.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Example Corp."; //$NON-NLS-1$
	
	public static final boolean P_CONFIG_AUTH_ENABLED_DEFVAL = false;
}
