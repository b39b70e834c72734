package com.brireria.eNetworkManagementSystem.core.service;

/**
 * The NMS service that keeps the statuses of managed objects.
 */
public interface ManagedObjectStatusService {
}
