/*
 * Gives the time of the last counter change, letting a caller tell whether its copy is stale, and
 * every non-performance counter.
 */
package com.brireria.eNetworkManagementSystem.core.service;

import com.brireria.eNetworkManagementSystem.core.dto.CounterDTO;
import java.util.Collection;

/**
 * The NMS service that keeps counters.
 */
public interface CounterService {

	/**
	 * The time of the last change of any counter.
	 */
	long getCounterChangedTimeStamp();

	Collection<CounterDTO> getAllNonPerformanceCounters();
}
