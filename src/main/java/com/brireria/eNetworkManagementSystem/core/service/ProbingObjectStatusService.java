package com.brireria.eNetworkManagementSystem.core.service;

/**
 * The NMS service that keeps the statuses of sensors and counters.
 */
public interface ProbingObjectStatusService {
}
