// Stand-in for the host client's bootstrap API (the maker's, not served): what the host calls at start-up.
package com.ez.eclient.configuration.bootstrap;

import java.util.Properties;

public interface BootstrapParticipant {

	void preConfigure(Properties properties);

	void postConfigure(Bootstrapper bs);
}
