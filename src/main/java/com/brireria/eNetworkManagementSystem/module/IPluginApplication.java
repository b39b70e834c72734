/*
 * Discovery at an IP address returns a Plugin, the abstract base class. Properties come back as an
 * untyped collection.
 */
package com.brireria.eNetworkManagementSystem.module;

import com.brireria.eNetworkManagementSystem.core.dto.ManagedObjectDTO;

import java.util.Collection;

/**
 * An application plug-in: what the NMS asks of it when it discovers an application and shows its
 * properties.
 */
public interface IPluginApplication {

	Plugin discoverDevice(String ipAddress);

	Collection<Object> loadManagedObjectPropertiesData(ManagedObjectDTO managedObject);
}
