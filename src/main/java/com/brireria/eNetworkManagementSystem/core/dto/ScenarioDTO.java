/*
 * Serializable bean naming the rule class behind a filter, with an id, a display name and a
 * numeric type, each stored as set with no checks.
 */
package com.brireria.eNetworkManagementSystem.core.dto;

import java.io.Serializable;

/**
 * The rule class behind a filter; type 1 carries internal scripts.
 */
public class ScenarioDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;
	private String name;
	/**
	 * Primitive, so a type that was never set reads 0 rather than null.
	 */
	private int type;
	/**
	 * Held only as text; nothing here loads or checks the class it names.
	 */
	private String scenarioClassName;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getScenarioClassName() {
		return scenarioClassName;
	}

	public void setScenarioClassName(String scenarioClassName) {
		this.scenarioClassName = scenarioClassName;
	}
}
