/*
 * An optional extra interface that a core module may implement; plug-ins test for it to look up
 * devices by type name and to reach the managed object service.
 */
package com.brireria.eNetworkManagementSystem.module;

import com.brireria.eNetworkManagementSystem.core.dto.ManagedDeviceDTO;
import com.brireria.eNetworkManagementSystem.core.service.ManagedObjectService;

import java.util.Collection;

/**
 * A core module, as the NMS hands its plug-ins, that also finds devices by type and saves
 * managed objects.
 */
public interface CoreConnectionEnhancer {

	Collection<ManagedDeviceDTO> getDevicesByTypeName(String typeName);

	ManagedObjectService getManagedObjectService();
}
