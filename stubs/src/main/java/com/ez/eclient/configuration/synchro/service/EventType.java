// Stand-in for the configuration server's event types (the maker's, not served).
package com.ez.eclient.configuration.synchro.service;

public enum EventType {
	SyncAvailable, SyncApplied
}
