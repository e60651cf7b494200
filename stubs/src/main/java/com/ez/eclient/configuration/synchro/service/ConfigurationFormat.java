// Stand-in for the configuration server's formats (the maker's, not served).
package com.ez.eclient.configuration.synchro.service;

public enum ConfigurationFormat {
	Properties
}
