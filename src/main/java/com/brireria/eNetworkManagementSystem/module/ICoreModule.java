/*
 * The lookups plug-ins make on the worker: devices by IP address, managed objects by id, and
 * counters by managed object id or device address, plus saving a sensor.
 */
package com.brireria.eNetworkManagementSystem.module;

import com.brireria.eNetworkManagementSystem.core.dto.CounterDTO;
import com.brireria.eNetworkManagementSystem.core.dto.DeviceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.IPDeviceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ManagedObjectDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ManagedObjectSpecificDataDTO;
import com.brireria.eNetworkManagementSystem.core.dto.SensorDTO;

import java.util.Collection;

/**
 * What the worker offers its plug-ins: the data of devices, managed objects, counters and
 * sensors.
 */
public interface ICoreModule {

	/**
	 * The specific data of a managed application, with passwords decrypted.
	 */
	Collection<ManagedObjectSpecificDataDTO> getManagedApplicationSpecificParameters(Long managedObjectId);

	/**
	 * getDeviceData and getIpDeviceData take the same address string and return two different
	 * views of the device.
	 */
	DeviceDTO getDeviceData(String ipAddress);

	IPDeviceDTO getIpDeviceData(String ipAddress);

	ManagedObjectDTO getManagedObjectById(Long managedObjectId);

	/**
	 * Counters can be fetched either through the managed object id here or through the device
	 * address in getDeviceCounters.
	 */
	Collection<CounterDTO> getManagedObjectCounters(Long managedObjectId);

	Collection<CounterDTO> getDeviceCounters(String address);

	/**
	 * Returns a SensorDTO rather than nothing, so the caller gets the saved sensor back.
	 */
	SensorDTO saveSensor(SensorDTO sensor);
}
