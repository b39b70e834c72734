/*
 * The returned data uses the same ManagedObjectSpecificDataDTO type that Plugin copies by code
 * into probing parameters.
 */
package com.brireria.eNetworkManagementSystem.module;

import com.brireria.eNetworkManagementSystem.core.dto.ManagedObjectSpecificDataDTO;

import java.util.Collection;

/**
 * A plug-in whose managed objects carry specific data, which it describes with defaults.
 */
public interface MoSpecificDataAware {

	Collection<ManagedObjectSpecificDataDTO> getMoSpecificData();
}
