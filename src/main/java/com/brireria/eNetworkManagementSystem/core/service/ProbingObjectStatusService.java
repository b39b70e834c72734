package com.brireria.eNetworkManagementSystem.core.service;

import com.brireria.eNetworkManagementSystem.core.dto.ProbingObjectStatusDTO;

/**
 * The NMS service that keeps the statuses of sensors and counters.
 */
public interface ProbingObjectStatusService {

	/**
	 * Keeps the new status of a sensor or counter.
	 */
	void updateStatus(ProbingObjectStatusDTO status);

	/**
	 * The primary status the NMS holds for a sensor or counter, or null.
	 */
	Integer getPrimaryStatus(Long probingObjectId);
}
