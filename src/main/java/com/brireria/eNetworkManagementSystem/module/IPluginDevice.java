/*
 * Device properties pass through as plain Objects. Plugin's methods of the same names return new
 * empty lists, so a plug-in must override them to show or store anything.
 */
package com.brireria.eNetworkManagementSystem.module;

import java.util.Collection;

/**
 * A device plug-in: what the NMS asks of it when it discovers a device and shows or saves its
 * properties.
 */
public interface IPluginDevice {

	/**
	 * A new instance of the plug-in for the device at the address.
	 */
	Plugin discoverDevice(String ipAddress);

	Collection<Object> loadDevicePropertiesData(Object device);

	Collection<Object> saveDevicePropertiesData(Object device, Collection<String> properties);
}
