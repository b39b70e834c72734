/*
 * Looks up the event's owning managed object through the service. The event is rejected only when
 * that object is explicitly marked unmanaged.
 */
package com.brireria.eNetworkManagementSystem.core.rules.filters;

import com.brireria.eNetworkManagementSystem.core.dto.EventDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ManagedObjectDTO;
import com.brireria.eNetworkManagementSystem.core.service.ManagedObjectService;

/**
 * Passes events whose owner managed object is managed, and events without one.
 */
public class UnmanagedOwnerEventFilter extends EventFilter {

	private final ManagedObjectService managedObjectService;

	public UnmanagedOwnerEventFilter(String ruleLogHeader, ManagedObjectService managedObjectService) {
		super(ruleLogHeader);
		this.managedObjectService = managedObjectService;
	}

	@Override
	public boolean filterEvent(EventDTO event) {
		// A missing owner id, or id 0, means no owner, so the event passes without a service call.
		if (event.getParentMO() == null || event.getParentMO() == 0) {
			return true;
		}
		ManagedObjectDTO owner = managedObjectService.getManagedObjectById(event.getParentMO());
		// Passes when the object is not found or its managed flag is null or true. Only
		// Boolean.FALSE rejects the event.
		return owner == null || !Boolean.FALSE.equals(owner.getManaged());
	}
}
