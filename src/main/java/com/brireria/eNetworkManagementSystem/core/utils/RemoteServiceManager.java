package com.brireria.eNetworkManagementSystem.core.utils;

/**
 * Holds the proxies of the NMS remote services, one per service interface.
 */
public interface RemoteServiceManager {

	<T> T get(Class<T> serviceInterface);

	<T> void put(Class<T> serviceInterface, T service);

	/**
	 * In keep-trying mode a call that cannot reach the NMS is repeated until it gets through,
	 * as the workers need at start-up; otherwise its failure is thrown to the caller.
	 */
	void setKeepTryingMode(boolean keepTrying);
}
