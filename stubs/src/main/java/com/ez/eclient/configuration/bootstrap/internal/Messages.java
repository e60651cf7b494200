// Stand-in for the host client's message lookup (the maker's, not served): the "messages" bundle of the class's package.
package com.ez.eclient.configuration.bootstrap.internal;

import java.util.ResourceBundle;

public class Messages {

	public static String getString(Class<?> cls, String key) {
		return ResourceBundle.getBundle(cls.getPackageName() + ".messages").getString(key);
	}
}
