/*
 * Holds one process-wide map from managed object id to its counters, reached through getInstance;
 * the concurrent map lets clearCounterCache run while other threads use it.
 */
package com.brireria.eNetworkManagementSystem.core.sensor;

import com.brireria.eNetworkManagementSystem.core.dto.CounterDTO;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache of each managed object's performance counters, kept for the performance sensors that
 * store values under them; the Sensor Collector clears it when the NMS's data changes.
 */
public class PerformanceCounterDelegate {

	/**
	 * Created eagerly when the class loads, so getInstance never returns null.
	 */
	private static final PerformanceCounterDelegate instance = new PerformanceCounterDelegate();

	private final Map<Long, Collection<CounterDTO>> counters = new ConcurrentHashMap<Long, Collection<CounterDTO>>();

	public static PerformanceCounterDelegate getInstance() {
		return instance;
	}

	public void clearCounterCache() {
		counters.clear();
	}
}
