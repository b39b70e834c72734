package com.brireria.eNetworkManagementSystem.core.service;

/**
 * The NMS service workers register the services they export over RMI with.
 */
public interface WorkerServiceRegistrator {

	/**
	 * Registers the service exported under the given name at the given RMI path (host:port/name).
	 */
	void registerService(String serviceName, String path, Class<?> serviceInterface);
}
