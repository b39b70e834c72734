/*
 * Serializable pair of a filter parameter's raw value and the definition that gives its key, name
 * and type.
 */
package com.brireria.eNetworkManagementSystem.core.dto;

import java.io.Serializable;

/**
 * A parameter value of a filter.
 */
public class ScriptParameterDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Held as text whatever type the definition gives; nothing here converts it.
	 */
	private String value;
	private ScriptParameterDefinitionDTO definition;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public ScriptParameterDefinitionDTO getDefinition() {
		return definition;
	}

	public void setDefinition(ScriptParameterDefinitionDTO definition) {
		this.definition = definition;
	}
}
