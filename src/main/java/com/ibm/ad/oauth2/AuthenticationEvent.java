package com.ibm.ad.oauth2;

/**
 * 
 * Authentication event: 0 login ok, 1 login failed or cancelled, 2 logged out,
 * 3 state not consistent (sync available), 4 state consistent again (sync applied)
 *
 */
public class AuthenticationEvent {
	
	public static final String COPYRIGHT = "Licensed Materials - Property of Example Corp\n5737-B16\n© Copyright Example Corp. 2003, 2023.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Example Corp."; //$NON-NLS-1$
	
	private final int type;
	
	public AuthenticationEvent(int type) {
		this.type = type;
	}
	
	public int getType() {
		return type;
	}
}
