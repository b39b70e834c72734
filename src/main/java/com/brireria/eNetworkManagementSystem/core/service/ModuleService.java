/*
 * Gives plug-ins access to NMS data: device data by IP address, counters by managed object id or
 * device address, saving a sensor, and the properties a device subtype's plug-in shows for a
 * managed object.
 */
package com.brireria.eNetworkManagementSystem.core.service;

import com.brireria.eNetworkManagementSystem.core.dto.CounterDTO;
import com.brireria.eNetworkManagementSystem.core.dto.DeviceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.IPDeviceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ManagedObjectDTO;
import com.brireria.eNetworkManagementSystem.core.dto.SensorDTO;
import java.util.Collection;

/**
 * The NMS service plug-ins reach devices, counters and sensors through.
 */
public interface ModuleService {

	DeviceDTO getDeviceData(String ipAddress);

	IPDeviceDTO getIpDeviceData(String ipAddress);

	Collection<CounterDTO> getManagedObjectCounters(Long managedObjectId);

	Collection<CounterDTO> getDeviceCounters(String address);

	SensorDTO saveSensor(SensorDTO sensor);

	/**
	 * The properties the plug-in of the given device subtype shows for the managed object.
	 */
	Collection<Object> loadManagedObjectPropertiesData(String deviceSubtype, ManagedObjectDTO managedObject);
}
