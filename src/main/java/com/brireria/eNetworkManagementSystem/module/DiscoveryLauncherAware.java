/*
 * One call hands the module the sensor and its parameters, the core module, the counter, alarm,
 * event and managed object status services, and the device plug-in, so the module needs no other
 * lookups. timeout and firstLaunch are passed through for the module's own use.
 */
package com.brireria.eNetworkManagementSystem.module;

import com.brireria.eNetworkManagementSystem.core.dto.SensorDTO;
import com.brireria.eNetworkManagementSystem.core.service.AlarmService;
import com.brireria.eNetworkManagementSystem.core.service.CounterService;
import com.brireria.eNetworkManagementSystem.core.service.EventService;
import com.brireria.eNetworkManagementSystem.core.service.ManagedObjectStatusService;

import java.util.Map;

/**
 * A sensor module the NMS runs once when the sensor is created.
 */
public interface DiscoveryLauncherAware {

	void discoveryLaunch(SensorDTO sensor, Map<String, Object> params, ICoreModule coreReference,
			CounterService counterService, AlarmService alarmService, EventService eventService,
			ManagedObjectStatusService managedObjectStatusService, IPlugin deviceModule, int timeout,
			boolean firstLaunch);
}
