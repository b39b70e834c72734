/*
 * Combines the child filters held by LogicEventFilter with a logical and, checking them in list
 * order.
 */
package com.brireria.eNetworkManagementSystem.core.rules.filters.logic;

import com.brireria.eNetworkManagementSystem.core.dto.EventDTO;
import com.brireria.eNetworkManagementSystem.core.rules.filters.EventFilter;

/**
 * Passes events that pass all its filters (all events, without filters).
 */
public class AndEventFilter extends LogicEventFilter {

	public AndEventFilter(String ruleLogHeader) {
		super(ruleLogHeader);
	}

	@Override
	public boolean filterEvent(EventDTO event) {
		for (EventFilter filter : internalFilters) {
			// Stops at the first failing filter, so later filters are not called.
			if (!filter.filterEvent(event)) {
				return false;
			}
		}
		return true;
	}
}
