/*
 * Holds the child filters that the and/or filters iterate. The list starts empty until a setter
 * replaces it.
 */
package com.brireria.eNetworkManagementSystem.core.rules.filters.logic;

import com.brireria.eNetworkManagementSystem.core.rules.filters.EventFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A filter that joins other filters.
 */
public abstract class LogicEventFilter extends EventFilter {

	protected List<EventFilter> internalFilters = new ArrayList<EventFilter>();

	protected LogicEventFilter(String ruleLogHeader) {
		super(ruleLogHeader);
	}

	public void setInternalFilters(List<EventFilter> internalFilters) {
		// Copies the given list, so later changes to the caller's list or array do not reach this
		// filter.
		this.internalFilters = new ArrayList<EventFilter>(internalFilters);
	}

	public void setInternalFilters(EventFilter[] internalFilters) {
		setInternalFilters(Arrays.asList(internalFilters));
	}
}
