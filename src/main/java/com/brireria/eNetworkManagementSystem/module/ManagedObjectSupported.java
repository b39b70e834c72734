/*
 * Has the same signature as ICoreModule.getManagedObjectById, so one core module can satisfy both.
 */
package com.brireria.eNetworkManagementSystem.module;

import com.brireria.eNetworkManagementSystem.core.dto.ManagedObjectDTO;

/**
 * A core module that also finds managed objects.
 */
public interface ManagedObjectSupported {

	ManagedObjectDTO getManagedObjectById(Long managedObjectId);
}
