/*
 * The map filled by setParamsForSensor or setParamsForCounter is the one that probeSensor or
 * probeStatistics hands to the module registered under the type token. getDeviceType is what
 * ModulesUtils matches against a managed object's sub-type to choose the plug-in. Both probe
 * methods declare Throwable, so callers must catch anything a module throws.
 */
package com.brireria.eNetworkManagementSystem.module;

import com.brireria.eNetworkManagementSystem.core.dto.CounterDTO;
import com.brireria.eNetworkManagementSystem.core.dto.DeviceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.SensorDTO;
import com.brireria.eNetworkManagementSystem.probing.sensor.SensorProbingModule;

import java.util.Map;

/**
 * A plug-in the collectors load from the jars the NMS hands out, and probe sensors and counters
 * through.
 */
public interface IPlugin {

	/**
	 * The sub-type of the devices or applications the plug-in serves.
	 */
	String getDeviceType();

	String getPluginName();

	SensorProbingModule getSensor(String type);

	Map<String, Object> setParamsForSensor(Map<String, Object> params, SensorDTO sensor);

	Map<String, Object> setParamsForCounter(Map<String, Object> params, CounterDTO counter, Object unused);

	/**
	 * Probes with the module registered for the sensor type.
	 */
	Float probeSensor(String type, DeviceDTO device, Long managedObjectId, Map<String, Object> params, int timeout,
			boolean discoveryLaunch) throws Throwable;

	/**
	 * Probes with the module registered for the counter's data input method.
	 */
	String probeStatistics(String dataInputMethod, DeviceDTO device, Long managedObjectId,
			Map<String, Object> params, Integer timeout) throws Throwable;
}
