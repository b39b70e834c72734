/*
 * Regex test on an event's description; a null description never passes.
 */
package com.brireria.eNetworkManagementSystem.core.rules.filters;

import com.brireria.eNetworkManagementSystem.core.dto.EventDTO;

import java.util.regex.Pattern;

/**
 * Passes events whose description the regular expression finds a match in.
 */
public class DescriptionEventFilter extends EventFilter {

	private final Pattern pattern;

	public DescriptionEventFilter(String ruleLogHeader, String regex) {
		super(ruleLogHeader);
		// Compiled once here, so a bad expression throws PatternSyntaxException at construction.
		pattern = Pattern.compile(regex);
	}

	@Override
	public boolean filterEvent(EventDTO event) {
		// find matches anywhere, so "down" passes "Link down"; anchor the expression with ^ and $
		// to require a whole match.
		return event.getDescription() != null && pattern.matcher(event.getDescription()).find();
	}
}
