/*
 * Tests an event's creation date against a fixed range given at construction.
 */
package com.brireria.eNetworkManagementSystem.core.rules.filters;

import com.brireria.eNetworkManagementSystem.core.dto.EventDTO;

import java.util.Date;

/**
 * Passes events dated from the start to the end, both included.
 */
public class CreationDateEventFilter extends EventFilter {

	private final Date start;
	private final Date end;

	public CreationDateEventFilter(String ruleLogHeader, Date start, Date end) {
		super(ruleLogHeader);
		this.start = start;
		this.end = end;
	}

	@Override
	public boolean filterEvent(EventDTO event) {
		// Both bounds must be non-null, since Date.before and after throw on null; with a start of
		// 10:00 and an end of 11:00, an event at 11:00 passes.
		return event.getDate() != null && !event.getDate().before(start) && !event.getDate().after(end);
	}
}
