// Stand-in for the host client's bootstrapper (the maker's, not served): keeps the registered
// configurations and listeners, and sends the listeners the configuration server's sync events.
package com.ez.eclient.configuration.bootstrap;

import com.ez.eclient.configuration.synchro.service.ConfigurationDescription;
import com.ez.eclient.configuration.synchro.service.ConfigurationEvent;
import com.ez.eclient.configuration.synchro.service.ConfigurationListener;
import com.ez.eclient.configuration.synchro.service.EventType;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class Bootstrapper {

	private final List<ConfigurationDescription> descriptions = new ArrayList<>();
	private final List<ConfigurationListener> listeners = new ArrayList<>();

	public void registerEclipseConfiguration(ConfigurationDescription description, Properties defaults) {
		descriptions.add(description);
	}

	public void registerListener(ConfigurationListener listener) {
		listeners.add(listener);
	}

	public List<ConfigurationDescription> getDescriptions() {
		return descriptions;
	}

	public List<ConfigurationListener> getListeners() {
		return listeners;
	}

	/** sends the listeners one event of the given type per registered configuration */
	public void fire(EventType type) {
		List<ConfigurationEvent> events = new ArrayList<>();
		for(ConfigurationDescription d: descriptions)
			events.add(new ConfigurationEvent(d, type));
		for(ConfigurationListener l: listeners)
			l.notifyEvent(events);
	}
}
