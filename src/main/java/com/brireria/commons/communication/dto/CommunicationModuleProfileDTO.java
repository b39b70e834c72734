/*
 * A serializable bean with a profile's active flag and its string parameters; the map is stored
 * and returned as the same reference, not a copy.
 */
package com.brireria.commons.communication.dto;

import java.io.Serializable;
import java.util.Map;

/**
 * A configuration profile of a communication module: whether it is active, and its parameters by
 * key.
 */
public class CommunicationModuleProfileDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean active;
	/**
	 * Null until setParameters is called, so readers must check it.
	 */
	private Map<String, String> parameters;

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public Map<String, String> getParameters() {
		return parameters;
	}

	public void setParameters(Map<String, String> parameters) {
		this.parameters = parameters;
	}
}
