/*
 * Wraps one filter and inverts its answer for every event.
 */
package com.brireria.eNetworkManagementSystem.core.rules.filters.logic;

import com.brireria.eNetworkManagementSystem.core.dto.EventDTO;
import com.brireria.eNetworkManagementSystem.core.rules.filters.EventFilter;

/**
 * Passes the events its filter does not pass.
 */
public class NegEventFilter extends EventFilter {

	private final EventFilter filter;

	public NegEventFilter(String ruleLogHeader, EventFilter filter) {
		super(ruleLogHeader);
		this.filter = filter;
	}

	@Override
	public boolean filterEvent(EventDTO event) {
		// Whatever the wrapped filter rejects passes, including events it rejects for a missing
		// field such as a null OID.
		return !filter.filterEvent(event);
	}
}
