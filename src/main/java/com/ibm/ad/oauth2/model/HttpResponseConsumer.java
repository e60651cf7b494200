package com.ibm.ad.oauth2.model;

import java.util.function.Consumer;

/**
 * 
 * Consumer of a response content; receives the HTTP code before the content
 *
 */
public abstract class HttpResponseConsumer implements Consumer<String> {
	
	public static final String COPYRIGHT = "Licensed Materials - Property of Example Corp\n5737-B16\n© Copyright Example Corp. 2003, 2023.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Example Corp."; //$NON-NLS-1$
	
	private int httpCode;
	
	public void setHttpCode(int httpCode) {
		this.httpCode = httpCode;
	}
	
	public int getHttpCode() {
		return httpCode;
	}
}
