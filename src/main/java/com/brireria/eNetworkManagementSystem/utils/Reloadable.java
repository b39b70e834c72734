package com.brireria.eNetworkManagementSystem.utils;

/**
 * A worker part that reloads its configuration from the NMS on request; exported over RMI.
 */
public interface Reloadable {

	/**
	 * Reloads at once, without waiting for the next scheduled check.
	 */
	void invokeReload();

	/**
	 * Puts the next reload off until the given time (milliseconds since the epoch).
	 */
	void delayReload(long upto);
}
