// Stand-in for the configuration server's description of a configuration (the maker's, not served).
package com.ez.eclient.configuration.synchro.service;

public class ConfigurationDescription {

	private final String uniqueId;
	private final String categoryName;
	private final String name;

	public ConfigurationDescription(String uniqueId, String scope, String path, String version,
			ConfigurationFormat format, boolean optional, String categoryName, String name) {
		this.uniqueId = uniqueId;
		this.categoryName = categoryName;
		this.name = name;
	}

	public String getUniqueId() {
		return uniqueId;
	}

	public String getCategoryName() {
		return categoryName;
	}

	public String getName() {
		return name;
	}
}
