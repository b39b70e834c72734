/*
 * Reads sensors, either plain or with their devices, parents and specific data, gives the time of
 * the last sensor change, and returns an IP interface's recorded states from a given time on.
 */
package com.brireria.eNetworkManagementSystem.core.service;

import com.brireria.eNetworkManagementSystem.core.dto.IPInterfaceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.InterfaceStateDTO;
import com.brireria.eNetworkManagementSystem.core.dto.SensorDTO;
import java.util.Collection;
import java.util.Date;

/**
 * The NMS service that keeps sensors.
 */
public interface SensorService {

	/**
	 * The time of the last change of any sensor.
	 */
	long getSensorChangedTimeStamp();

	Collection<SensorDTO> getAll();

	/**
	 * All sensors with their devices, parents and specific data.
	 */
	Collection<SensorDTO> getAllWithData();

	/**
	 * The states of the interface from the given time on.
	 */
	Collection<InterfaceStateDTO> getInterfaceStateData(IPInterfaceDTO ipInterface, Date from);
}
