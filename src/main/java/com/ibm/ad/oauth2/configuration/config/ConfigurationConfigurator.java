/*
 * Registers two properties-format configurations with the bootstrapper: the shared authentication
 * metadata and the viewer client metadata. It then adds a listener that turns sync events on those
 * two configurations into state changes on the SSO service, and finally puts an SSOServiceImpl
 * into the OSGi registry unless one is already there. The listener matches on the same unique IDs
 * passed to registerEclipseConfiguration, so renaming one set of IDs without the other stops
 * events from reaching the service.
 */
package com.ibm.ad.oauth2.configuration.config;

import com.ez.eclient.configuration.bootstrap.BootstrapParticipant;
import com.ez.eclient.configuration.bootstrap.Bootstrapper;
import com.ez.eclient.configuration.bootstrap.internal.Messages;
import com.ez.eclient.configuration.synchro.service.ConfigurationDescription;
import com.ez.eclient.configuration.synchro.service.ConfigurationEvent;
import com.ez.eclient.configuration.synchro.service.ConfigurationFormat;
import com.ez.eclient.configuration.synchro.service.ConfigurationListener;
import com.ez.eclient.configuration.synchro.service.EventType;
import com.ez.internal.utils.ServiceUtils;
import com.ibm.ad.oauth2.service.SSOService;
import com.ibm.ad.oauth2.service.impl.SSOServiceImpl;

import java.util.List;
import java.util.Properties;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Configurator for updates that should trigger events on MicroClient and SSO service
 * 
 */
public class ConfigurationConfigurator implements BootstrapParticipant {
	
	public static final String COPYRIGHT = "Licensed Materials - Property of Example Corp\n5737-B16\n© Copyright Example Corp. 2003, 2019.\nUS Government Users Restricted Rights - Use, duplication or disclosure\nrestricted by GSA ADP Schedule Contract with Example Corp."; //$NON-NLS-1$
	
	private static final Logger L = LoggerFactory.getLogger(ConfigurationConfigurator.class);
	
	public void preConfigure(Properties properties) {
		/* do nothing */
	}

	/**
	 * The listener is registered before the service. Events that arrive before registration find
	 * no service and only log a warning.
	 */
	public void postConfigure(Bootstrapper bs) {
		
		//Create and register configuration of authentication
		bs.registerEclipseConfiguration(new ConfigurationDescription(
				"general.auth.metadata", //$NON-NLS-1$
				"common", //$NON-NLS-1$
				null,
				null,
				ConfigurationFormat.Properties,
				false,
				Messages.getString(ConfigurationConfigurator.class, "configuration.categoryName.auth"),  //$NON-NLS-1$				
				Messages.getString(ConfigurationConfigurator.class, "configuration.name.server")), null); //$NON-NLS-1$
		
		//Create and register configuration of viewer client
		bs.registerEclipseConfiguration(new ConfigurationDescription(
				"general.auth.client.viewer.metadata", //$NON-NLS-1$
				"common", //$NON-NLS-1$
				null,
				null,
				ConfigurationFormat.Properties,
				false,
				Messages.getString(ConfigurationConfigurator.class, "configuration.categoryName.auth"),  //$NON-NLS-1$
				Messages.getString(ConfigurationConfigurator.class, "configuration.name.client")), null); //$NON-NLS-1$
		

		//Add listener for changes in configurations
		bs.registerListener(new ConfigurationListener() {			
			@Override
			public void notifyEvent(List<ConfigurationEvent> el) {
				// A batch may mix configurations. Events for other IDs are skipped, and each
				// matching event in the batch triggers its own invalidation call.
				for(ConfigurationEvent e: el) {
					String cfID = e.getConfigurationDescription().getUniqueId();
					if("general.auth.metadata".equals(cfID) || "general.auth.client.viewer.metadata".equals(cfID)) { //$NON-NLS-1$ //$NON-NLS-2$
						EventType evType = e.getType();
						L.debug("event {} happen on configID={}", evType, cfID); //$NON-NLS-1$
						
						// The service is looked up again on every event rather than captured once.
						// This lets the listener reach the implementation registered further down
						// in this method.
						SSOService srv = (SSOService)ServiceUtils.getService(SSOService.class);
						if(srv != null) {
							// SyncAvailable passes true, which marks the service inconsistent and
							// drops its client. SyncApplied passes false, which restores the
							// consistent state so the client is rebuilt lazily on next use.
							if(evType == EventType.SyncAvailable) {
								srv.invalidateClient(true);
							} else if(evType == EventType.SyncApplied) {
								srv.invalidateClient(false);
							} else {
								// Any other event type leaves the SSO state untouched.
								L.info("unknown event type: {}", evType); //$NON-NLS-1$
							}
						} else
							L.warn("cannot find SSO service"); //$NON-NLS-1$
					}
				}				
			}
		});	

		/* register service */
		BundleContext bundleContext = FrameworkUtil.getBundle(SSOService.class).getBundleContext();
		// OSGi returns a null context when the bundle is not starting, active or stopping. In that
		// case nothing is registered.
		if(bundleContext != null) {
			ServiceReference<SSOService> ss = bundleContext.getServiceReference(SSOService.class);
			// A new implementation is created only when none is registered, so an existing service
			// and its listeners keep working.
			if(ss == null) { /* not already registered */
				bundleContext.registerService(SSOService.class, new SSOServiceImpl(), null);
			} else
				L.debug("SSO service already registered"); //$NON-NLS-1$
		} else
			L.error("context is null! cannot registry SSO service in OSGI"); //$NON-NLS-1$
	}

}
