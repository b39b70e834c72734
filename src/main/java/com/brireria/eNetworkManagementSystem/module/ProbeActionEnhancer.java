/*
 * Lets a plug-in act during a device probe: enhanceProbeAction gets the sensor module, a phase
 * name and a context map, and returns a map of what it changed.
 */
package com.brireria.eNetworkManagementSystem.module;

import com.brireria.eNetworkManagementSystem.probing.sensor.SensorProbingModule;

import java.util.Map;

/**
 * A plug-in that takes part in a probe of its devices: given the context ("device", "interfaces")
 * it answers the objects it changed ("modifiedObjects", "modifiedInterfaces").
 */
public interface ProbeActionEnhancer {

	Map<String, Object> enhanceProbeAction(SensorProbingModule probingModule, String phase,
			Map<String, Object> executionContext);
}
