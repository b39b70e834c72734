/*
 * Keeps an event only when its listener type equals the type the filter was built with.
 */
package com.brireria.eNetworkManagementSystem.core.rules.filters;

import com.brireria.eNetworkManagementSystem.core.dto.EventDTO;

/**
 * Passes events of the given listener type (trap, syslog or internal).
 */
public class ListenerTypeEventFilter extends EventFilter {

	private final Integer listenerType;

	public ListenerTypeEventFilter(String ruleLogHeader, Integer listenerType) {
		super(ruleLogHeader);
		this.listenerType = listenerType;
	}

	@Override
	public boolean filterEvent(EventDTO event) {
		// Calls equals on the configured value, so an event whose listener type is null never
		// passes.
		return listenerType.equals(event.getListenerType());
	}
}
