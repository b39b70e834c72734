package com.brireria.eNetworkManagementSystem.core.sensor;

import com.brireria.eNetworkManagementSystem.core.dto.CounterDTO;
import com.brireria.eNetworkManagementSystem.module.ICoreModule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The performance counters of each managed object, cached for the performance sensors that store
 * values under them; the Sensor Collector clears the cache when the NMS's data changes.
 */
public class PerformanceCounterDelegate {

	private static final PerformanceCounterDelegate instance = new PerformanceCounterDelegate();

	private final Map<Long, Collection<CounterDTO>> counters = new ConcurrentHashMap<Long, Collection<CounterDTO>>();

	public static PerformanceCounterDelegate getInstance() {
		return instance;
	}

	/**
	 * The managed object's performance counters, as the core module knows them.
	 */
	public Collection<CounterDTO> getPerformanceCounters(ICoreModule coreModule, Long managedObjectId) {
		Collection<CounterDTO> result = counters.get(managedObjectId);
		if (result == null) {
			result = new ArrayList<CounterDTO>();
			Collection<CounterDTO> all = coreModule.getManagedObjectCounters(managedObjectId);
			if (all != null) {
				for (CounterDTO counter : all) {
					if (counter.isPerformanceCounter()) {
						result.add(counter);
					}
				}
			}
			counters.put(managedObjectId, result);
		}
		return result;
	}

	public void clearCounterCache() {
		counters.clear();
	}
}
