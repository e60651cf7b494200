// Stand-in for the host client's service lookup (the maker's, not served): the OSGi service registry.
package com.ez.internal.utils;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;

public class ServiceUtils {

	/** the registered service of the given type, or null when none */
	public static Object getService(Class<?> type) {
		Bundle bundle = FrameworkUtil.getBundle(ServiceUtils.class);
		BundleContext ctx = bundle == null ? null : bundle.getBundleContext();
		ServiceReference<?> ref = ctx == null ? null : ctx.getServiceReference(type.getName());
		return ref == null ? null : ctx.getService(ref);
	}
}
