/*
 * Holds the settings of one OAuth 2.0 client, filled through the nested Builder and read by
 * MicroClient for discovery, redirect, credentials and the login wait. No value is checked, and
 * any value never set stays null.
 */
package com.ibm.ad.oauth2.model;

/**
 * 
 * Values of an OAuth 2.0 client
 *
 */
public class OAuth2Data {
	
	public static final String COPYRIGHT = "Licensed Materials - Property of Example Corp\n5737-B16\n© Copyright Example Corp. 2003, 2023.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Example Corp."; //$NON-NLS-1$
	
	private String clientID;
	private String clientSecret;
	private String authIssuerURI;
	private String redirectURI;
	private String discoveryURI;
	private Long timeout;
	
	public String getClientID() {
		return clientID;
	}
	
	public String getClientSecret() {
		return clientSecret;
	}
	
	public String getRedirectURI() {
		return redirectURI;
	}
	
	public String getDiscoveryURI() {
		return discoveryURI;
	}
	
	/** timeout of login, in seconds */
	public Long getTimeout() {
		return timeout;
	}
	
	public static class Builder {
		
		/**
		 * The builder fills one instance and build returns that same object, so two builds give
		 * one object, and a with-call after build changes the object already handed out.
		 */
		private final OAuth2Data data = new OAuth2Data();
		
		public Builder withClientID(String clientID) {
			data.clientID = clientID;
			return this;
		}
		
		public Builder withClientSecret(String clientSecret) {
			data.clientSecret = clientSecret;
			return this;
		}
		
		public Builder withAuthIssuerURI(String authIssuerURI) {
			data.authIssuerURI = authIssuerURI;
			return this;
		}
		
		public Builder withRedirectURI(String redirectURI) {
			data.redirectURI = redirectURI;
			return this;
		}
		
		public Builder withDiscoveryURI(String discoveryURI) {
			data.discoveryURI = discoveryURI;
			return this;
		}
		
		public Builder withTimeout(Long timeout) {
			data.timeout = timeout;
			return this;
		}
		
		public OAuth2Data build() {
			return data;
		}
	}
}
