/*
 * Passes an event when its source address string is in the given collection, compared as text with
 * no address parsing.
 */
package com.brireria.eNetworkManagementSystem.core.rules.filters;

import com.brireria.eNetworkManagementSystem.core.dto.EventDTO;

import java.util.Collection;

/**
 * Passes events from the given addresses.
 */
public class SourceIpEventFilter extends EventFilter {

	private final Collection<String> addresses;

	public SourceIpEventFilter(String ruleLogHeader, Collection<String> addresses) {
		super(ruleLogHeader);
		this.addresses = addresses;
	}

	@Override
	public boolean filterEvent(EventDTO event) {
		// The comparison is on text, so the same address written another way does not match.
		return addresses.contains(event.getSourceIP());
	}
}
