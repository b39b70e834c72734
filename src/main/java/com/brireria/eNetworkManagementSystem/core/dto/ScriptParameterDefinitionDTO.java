/*
 * Serializable description of one filter parameter, with every field stored and returned as given.
 */
package com.brireria.eNetworkManagementSystem.core.dto;

import com.brireria.eNetworkManagementSystem.enums.RuleParameterTypes;
import java.io.Serializable;

/**
 * The definition of a filter parameter: the key of the rule parameter it sets, its name and type.
 */
public class ScriptParameterDefinitionDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Plain text with no checks on its form.
	 */
	private String key;
	private String name;
	/**
	 * An enum, so Java serialization writes it by constant name rather than by ordinal.
	 */
	private RuleParameterTypes type;

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public RuleParameterTypes getType() {
		return type;
	}

	public void setType(RuleParameterTypes type) {
		this.type = type;
	}
}
