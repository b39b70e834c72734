package com.brireria.eNetworkManagementSystem.core.service;

import java.util.Collection;

/**
 * The NMS service that keeps the statuses of managed objects.
 */
public interface ManagedObjectStatusService {

	/**
	 * Affects the named aspects of the managed object with the status, in the way the action
	 * gives.
	 */
	void affectAspects(Long managedObjectId, Collection<String> aspects, Integer aspectStatus, Integer action);
}
