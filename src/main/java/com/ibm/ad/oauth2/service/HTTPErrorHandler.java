package com.ibm.ad.oauth2.service;

import java.io.InputStream;

/**
 * 
 * Handler of failed direct requests, given by the caller of request
 *
 */
public interface HTTPErrorHandler {
	
	public static final String COPYRIGHT = "Licensed Materials - Property of Example Corp\n5737-B16\n© Copyright Example Corp. 2003, 2023.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Example Corp."; //$NON-NLS-1$
	
	void execute(int code, InputStream errorStream);
	
	void treatException(Exception e);
}
