/*
 * The two methods form a pair. checkConditions decides from a device whether this plug-in applies,
 * and detailsDiscover fills in a managed object using the SNMP credential data it is given.
 */
package com.brireria.eNetworkManagementSystem.module;

import com.brireria.eNetworkManagementSystem.core.discovery.engine.SNMPCredentialData;
import com.brireria.eNetworkManagementSystem.core.dto.DeviceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ManagedObjectDTO;

/**
 * A plug-in that completes a discovered managed object from its device.
 */
public interface DetailsDiscover {

	void detailsDiscover(ManagedObjectDTO managedObject, SNMPCredentialData credentialData);

	/**
	 * Whether the device is one this plug-in serves.
	 */
	boolean checkConditions(DeviceDTO device);
}
