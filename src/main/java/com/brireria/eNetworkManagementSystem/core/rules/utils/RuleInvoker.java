/*
 * Binds one filter to its rule. getRuleClass loads the class, createRuleInstance builds an
 * instance by reflection with the merged parameters and keeps it, and executeRule runs it. Either
 * createRuleInstance or setRuleInstance must come before executeRule. reloadRule passes the
 * filter's current parameters to an existing stateful rule instead of building a new one.
 */
package com.brireria.eNetworkManagementSystem.core.rules.utils;

import com.brireria.eNetworkManagementSystem.core.dto.FilterDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ScriptParameterDTO;
import com.brireria.eNetworkManagementSystem.core.rules.BaseRule;
import com.brireria.eNetworkManagementSystem.core.rules.StatefulRule;
import com.brireria.eNetworkManagementSystem.core.utils.RemoteServiceManager;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs the rule of one filter: the rule class is the filter's scenario class, loaded through the
 * thread's context class loader (where the rule jars are); its parameters are the filter's
 * parameters by key, with the dispatcher's own parameters beside them.
 */
public class RuleInvoker {

	private final RemoteServiceManager serviceManager;
	private final EventWindow eventWindow;
	private final FilterDTO filter;
	private final Map<String, Object> externalParameters;
	/**
	 * Set by createRuleInstance or setRuleInstance; executeRule casts it to BaseRule.
	 */
	private Object ruleInstance;

	public RuleInvoker(RemoteServiceManager serviceManager, EventWindow eventWindow, FilterDTO filter,
			Map<String, Object> externalParameters) {
		this.serviceManager = serviceManager;
		this.eventWindow = eventWindow;
		this.filter = filter;
		this.externalParameters = externalParameters;
	}

	public RuleInvoker(RemoteServiceManager serviceManager, EventWindow eventWindow, FilterDTO filter) {
		this(serviceManager, eventWindow, filter, Collections.<String, Object> emptyMap());
	}

	public FilterDTO getFilter() {
		return filter;
	}

	public Class<?> getRuleClass() {
		try {
			// The class is initialised while loading, so its static initialisers run on first use.
			return Class.forName(filter.getScenario().getScenarioClassName(), true,
					Thread.currentThread().getContextClassLoader());
		} catch (ClassNotFoundException e) {
			// A missing class becomes an unchecked error that names the filter id.
			throw new IllegalStateException("Rule class of filter " + filter.getId() + " not found: " + e.getMessage(), e);
		}
	}

	/**
	 * The filter's parameter values by key, and the external parameters.
	 */
	private Map<String, Object> getParameters() {
		// External values go in first and filter values overwrite them. For example, external
		// {"timeout": 5} and filter {"timeout": "10"} give "10".
		Map<String, Object> parameters = new HashMap<String, Object>(externalParameters);
		if (filter.getParameters() != null) {
			for (ScriptParameterDTO parameter : filter.getParameters()) {
				// Keyed by the parameter definition's key, the same key EventCorrelationDispatcher
				// looks up.
				parameters.put(parameter.getDefinition().getKey(), parameter.getValue());
			}
		}
		return parameters;
	}

	public Object createRuleInstance() {
		return createRuleInstance(getParameters());
	}

	/**
	 * Creates the rule through its constructor taking the filter, the parameters, the service
	 * manager and the event window.
	 */
	public Object createRuleInstance(Map<String, Object> parameters) {
		try {
			// getConstructor finds only public constructors, and the four parameter types must
			// match exactly and in this order.
			ruleInstance = getRuleClass().getConstructor(FilterDTO.class, Map.class, RemoteServiceManager.class,
					RuleEventWindow.class).newInstance(filter, parameters, serviceManager, eventWindow);
			return ruleInstance;
		} catch (ReflectiveOperationException e) {
			// Covers a missing constructor and exceptions thrown inside the constructor, wrapped
			// with the filter id.
			throw new IllegalStateException("Cannot create the rule of filter " + filter.getId() + ": " + e, e);
		}
	}

	public void setRuleInstance(Object ruleInstance) {
		this.ruleInstance = ruleInstance;
	}

	/**
	 * Gives the rule the filter's current configuration.
	 */
	public void reloadRule(StatefulRule rule) {
		// The parameters are rebuilt on each call, so edits to the filter's parameters reach the
		// rule.
		rule.reload(filter, getParameters());
	}

	public void executeRule() {
		((BaseRule) ruleInstance).execute();
	}
}
