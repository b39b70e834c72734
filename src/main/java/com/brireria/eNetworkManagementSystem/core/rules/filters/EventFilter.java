/*
 * Base of the event tests: a subclass supplies filterEvent and inherits filterEvents, which
 * applies it to a whole collection. It also gives each subclass a logger for its class and the
 * owning rule's log header.
 */
package com.brireria.eNetworkManagementSystem.core.rules.filters;

import com.brireria.eNetworkManagementSystem.core.dto.EventDTO;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.log4j.Logger;

/**
 * A test a rule puts events to.
 */
public abstract class EventFilter {

	protected final Logger logger = Logger.getLogger(getClass());
	protected final String ruleLogHeader;

	protected EventFilter(String ruleLogHeader) {
		this.ruleLogHeader = ruleLogHeader;
	}

	public abstract boolean filterEvent(EventDTO event);

	/**
	 * The events that pass, in their order.
	 */
	public Collection<EventDTO> filterEvents(Collection<EventDTO> events) {
		// Returns a new list and leaves the input collection unchanged.
		ArrayList<EventDTO> result = new ArrayList<EventDTO>();
		for (EventDTO event : events) {
			if (filterEvent(event)) {
				result.add(event);
			}
		}
		return result;
	}
}
