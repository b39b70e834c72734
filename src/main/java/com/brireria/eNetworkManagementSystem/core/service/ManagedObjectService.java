/*
 * Looks up managed objects by id, managed devices by id or by their NMS device, and saves a
 * managed object, answering the saved one.
 */
package com.brireria.eNetworkManagementSystem.core.service;

import com.brireria.eNetworkManagementSystem.core.dto.DeviceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ManagedDeviceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ManagedObjectDTO;

/**
 * The NMS service that keeps managed objects.
 */
public interface ManagedObjectService {

	ManagedObjectDTO getManagedObjectById(Long managedObjectId);

	ManagedDeviceDTO getManagedDeviceById(Long managedObjectId);

	ManagedDeviceDTO getManagedDeviceByNmsDevice(DeviceDTO device);

	ManagedObjectDTO saveManagedObject(ManagedObjectDTO managedObject);
}
