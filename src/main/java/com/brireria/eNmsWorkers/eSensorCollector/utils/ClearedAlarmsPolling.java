/*
 * Supplies BasePolling with alarms that are not yet synchronized by passing the inherited
 * lastCacheItemIndex to AlarmService and returning what it yields.
 */
package com.brireria.eNmsWorkers.eSensorCollector.utils;

import com.brireria.eNetworkManagementSystem.core.dto.AlarmCacheItem;
import com.brireria.eNetworkManagementSystem.core.service.AlarmService;
import com.brireria.eNmsWorkers.core.utils.BasePolling;

import java.util.Collection;

import org.apache.log4j.Logger;

public class ClearedAlarmsPolling extends BasePolling<AlarmCacheItem> {

	private static final Logger logger = Logger.getLogger(ClearedAlarmsPolling.class);

	private AlarmService service;

	/**
	 * The cache goes to BasePolling, and service must not be null because every poll calls it.
	 */
	public ClearedAlarmsPolling(Collection<AlarmCacheItem> cache, AlarmService service) {
		super(cache);
		this.service = service;
	}

	@Override
	protected Collection<AlarmCacheItem> poll() {
		// Only alarms past lastCacheItemIndex are asked for.
		return service.getUnsynchronizedAlarms(lastCacheItemIndex);
	}

}
