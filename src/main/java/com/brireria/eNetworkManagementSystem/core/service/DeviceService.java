/*
 * Declares the device lookups offered by the NMS: a change time stamp, one device by id with or
 * without its credentials, devices selected by type, group, address and name as full or light
 * DTOs, a filter-settings query, and IP interfaces by id or by device.
 */
package com.brireria.eNetworkManagementSystem.core.service;

import com.brireria.eNetworkManagementSystem.core.dto.DeviceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.IPInterfaceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.light.DeviceDTOLight;
import com.brireria.core.dto.FilterSettingsDTO;
import java.util.Collection;

/**
 * The NMS service that keeps devices and their interfaces.
 */
public interface DeviceService {

	/**
	 * The time of the last change of any device.
	 */
	long getDeviceChangedTimeStamp();

	DeviceDTO getDeviceById(long deviceId, boolean withCredentials);

	/**
	 * The devices of the given types and groups, addresses and names; a null collection does not
	 * filter.
	 */
	Collection<DeviceDTO> getDevicesByFilter(Collection<String> types, Collection<String> groups,
			Collection<String> addresses, Collection<String> names);

	/**
	 * Takes the same filters as getDevicesByFilter but answers light DTOs.
	 */
	Collection<DeviceDTOLight> getLightDevicesByFilter(Collection<String> types, Collection<String> groups,
			Collection<String> addresses, Collection<String> names);

	Collection<DeviceDTO> getFilteredWithoutContext(FilterSettingsDTO filterSettings);

	IPInterfaceDTO getIpInterfaceById(Long interfaceId);

	Collection<IPInterfaceDTO> getInterfacesByDevice(DeviceDTO device);
}
