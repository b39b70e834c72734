/*
 * Describes a parameter as name, type, default and whether it is required, plus its renderer class
 * and extra properties. Only the default value and renderer can be changed after construction.
 */
package com.brireria.eNetworkManagementSystem.core.dto;

import java.io.Serializable;
import java.util.Collection;

/**
 * The definition of a sensor or counter parameter: its name, type, default value and whether it
 * is required, with the properties that tell the UI how to render it.
 */
public class ProbingObjectParameterDefinitionDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Public and not set by the constructor, so it is null until a caller assigns a collection.
	 */
	public Collection<ProbingObjectParameterAdditionalPropertyDTO> additionalProperties;

	private String name;
	private String type;
	private String defaultValue;
	private boolean required;
	private String rendererClass;

	/**
	 * Leaves rendererClass and additionalProperties null.
	 */
	public ProbingObjectParameterDefinitionDTO(String name, String type, String defaultValue, boolean required) {
		this.name = name;
		this.type = type;
		this.defaultValue = defaultValue;
		this.required = required;
	}

	public String getName() {
		return name;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public void setRendererClass(String rendererClass) {
		this.rendererClass = rendererClass;
	}
}
