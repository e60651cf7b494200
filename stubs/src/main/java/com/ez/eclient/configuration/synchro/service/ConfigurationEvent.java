// Stand-in for the configuration server's event (the maker's, not served).
package com.ez.eclient.configuration.synchro.service;

public class ConfigurationEvent {

	private final ConfigurationDescription description;
	private final EventType type;

	public ConfigurationEvent(ConfigurationDescription description, EventType type) {
		this.description = description;
		this.type = type;
	}

	public ConfigurationDescription getConfigurationDescription() {
		return description;
	}

	public EventType getType() {
		return type;
	}
}
