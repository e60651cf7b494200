// Stand-in for the host client's error display (the maker's, not served): writes the message to the log.
package com.ez.internal.utils;

import org.eclipse.core.runtime.IStatus;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogUtil {

	private static final Logger L = LoggerFactory.getLogger(LogUtil.class);

	public static void displayErrorMessage(IStatus status, boolean showDialog) {
		L.error("{}{}", status.getMessage(), showDialog ? " (shown in a dialog)" : "");
	}
}
