/*
 * Contract of a single reload call that takes the new filter and its parameter map keyed by
 * parameter key.
 */
package com.brireria.eNetworkManagementSystem.core.rules;

import com.brireria.eNetworkManagementSystem.core.dto.FilterDTO;

import java.util.Map;

/**
 * A rule the Event Dispatcher keeps between its runs, since it holds state; it is given its
 * filter's new configuration when the filters change.
 */
public interface StatefulRule {

	void reload(FilterDTO filter, Map<String, Object> ruleParameters);
}
