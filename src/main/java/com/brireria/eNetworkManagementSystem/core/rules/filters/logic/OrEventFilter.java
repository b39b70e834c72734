/*
 * Combines the child filters held by LogicEventFilter with a logical or, checking them in list
 * order.
 */
package com.brireria.eNetworkManagementSystem.core.rules.filters.logic;

import com.brireria.eNetworkManagementSystem.core.dto.EventDTO;
import com.brireria.eNetworkManagementSystem.core.rules.filters.EventFilter;

/**
 * Passes events that pass one of its filters (none, without filters).
 */
public class OrEventFilter extends LogicEventFilter {

	public OrEventFilter(String ruleLogHeader) {
		super(ruleLogHeader);
	}

	@Override
	public boolean filterEvent(EventDTO event) {
		for (EventFilter filter : internalFilters) {
			// Returns at the first passing filter, so later filters are not called.
			if (filter.filterEvent(event)) {
				return true;
			}
		}
		return false;
	}
}
