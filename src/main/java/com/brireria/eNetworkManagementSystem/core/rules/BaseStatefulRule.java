/*
 * Keeps a rule object alive across filter changes. reload swaps in the new filter and reruns
 * configure on the same object, keeping its service manager, event window and any other state.
 */
package com.brireria.eNetworkManagementSystem.core.rules;

import com.brireria.eNetworkManagementSystem.core.dto.FilterDTO;
import com.brireria.eNetworkManagementSystem.core.rules.utils.RuleEventWindow;
import com.brireria.eNetworkManagementSystem.core.utils.RemoteServiceManager;

import java.util.Map;

/**
 * A rule kept between runs, reconfigured in place when its filter changes.
 */
public abstract class BaseStatefulRule extends BaseRule implements StatefulRule {

	public BaseStatefulRule(FilterDTO filter, Map<String, Object> ruleParameters, RemoteServiceManager serviceManager,
			RuleEventWindow eventWindow) {
		super(filter, ruleParameters, serviceManager, eventWindow);
	}

	@Override
	public void reload(FilterDTO filter, Map<String, Object> ruleParameters) {
		// Set before configure so that log headers and lookups use the new filter.
		this.filter = filter;
		configure(ruleParameters);
	}
}
