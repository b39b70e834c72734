/*
 * Lets through events whose numeric severity is at or below a threshold, since lower numbers are
 * more severe.
 */
package com.brireria.eNetworkManagementSystem.core.rules.filters;

import com.brireria.eNetworkManagementSystem.core.dto.EventDTO;

/**
 * Passes events at least as severe as the given severity (0, emergency, is the most severe).
 */
public class SeverityEventFilter extends EventFilter {

	private final int severity;

	public SeverityEventFilter(String ruleLogHeader, int severity) {
		super(ruleLogHeader);
		this.severity = severity;
	}

	@Override
	public boolean filterEvent(EventDTO event) {
		// Threshold 3 passes severities 0 to 3 and rejects 4. An event with no severity never
		// passes.
		return event.getSeverity() != null && event.getSeverity() <= severity;
	}
}
