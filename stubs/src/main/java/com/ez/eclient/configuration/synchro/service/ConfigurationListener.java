// Stand-in for the configuration server's listener (the maker's, not served).
package com.ez.eclient.configuration.synchro.service;

import java.util.List;

public interface ConfigurationListener {

	void notifyEvent(List<ConfigurationEvent> events);
}
