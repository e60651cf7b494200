// Stand-in for the host client's preferences service over the configuration server (the maker's, not served):
// reads <folder>/<configurationId>.properties at each call; the default when the file or the key is missing.
package com.ez.eclient.preferences.service;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

public class DynamicPreferencesService {

	private final File folder;

	public DynamicPreferencesService(File folder) {
		this.folder = folder;
	}

	private String get(String configurationId, String key) {
		Properties props = new Properties();
		try(Reader in = new FileReader(new File(folder, configurationId + ".properties"))) {
			props.load(in);
		} catch(IOException e) {
			return null;
		}
		return props.getProperty(key);
	}

	public String getString(String configurationId, String key, String def, String[] scopes) {
		String v = get(configurationId, key);
		return v == null ? def : v;
	}

	public Long getLong(String configurationId, String key, Long def, String[] scopes) {
		String v = get(configurationId, key);
		return v == null ? def : Long.valueOf(v.trim());
	}

	public boolean getBoolean(String configurationId, String key, boolean def, String[] scopes) {
		String v = get(configurationId, key);
		return v == null ? def : Boolean.parseBoolean(v.trim());
	}
}
