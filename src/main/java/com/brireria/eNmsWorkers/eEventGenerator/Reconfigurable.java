/*
 * Declares a single callback that hands an implementer fresh maps of managed devices and IP
 * interfaces, each keyed by a string.
 */
package com.brireria.eNmsWorkers.eEventGenerator;

import com.brireria.eNetworkManagementSystem.core.dto.IPInterfaceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ManagedDeviceDTO;

import java.util.Map;

public interface Reconfigurable {
	public void reconfigure(Map<String, ManagedDeviceDTO> managedDevices, Map<String, IPInterfaceDTO> interfaces);
}
