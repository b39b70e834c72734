/*
 * Describes a configured rule: its id, name, priority, whether it is active, the scenario that
 * implements it, and its parameter values. All fields are plain properties with no checks.
 */
package com.brireria.eNetworkManagementSystem.core.dto;

import java.io.Serializable;
import java.util.Collection;

/**
 * A configured rule: the rule class (scenario), its parameters and its priority.
 */
public class FilterDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private String name;
	/**
	 * Stored as given. No code here orders filters by it or limits its range.
	 */
	private int priority;
	private boolean active;
	private ScenarioDTO scenario;
	/**
	 * The values given to the scenario. May be null.
	 */
	private Collection<ScriptParameterDTO> parameters;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public ScenarioDTO getScenario() {
		return scenario;
	}

	public void setScenario(ScenarioDTO scenario) {
		this.scenario = scenario;
	}

	public Collection<ScriptParameterDTO> getParameters() {
		return parameters;
	}

	public void setParameters(Collection<ScriptParameterDTO> parameters) {
		this.parameters = parameters;
	}
}
