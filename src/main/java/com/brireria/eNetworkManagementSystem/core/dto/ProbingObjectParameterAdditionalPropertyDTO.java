/*
 * A name and value pair fixed by the constructor. The value is an Object, so it can hold numbers,
 * strings or any other type.
 */
package com.brireria.eNetworkManagementSystem.core.dto;

import java.io.Serializable;

/**
 * A named property of a parameter definition, such as its minimum value or its renderer.
 */
public class ProbingObjectParameterAdditionalPropertyDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private Object value;

	public ProbingObjectParameterAdditionalPropertyDTO(String name, Object value) {
		this.name = name;
		this.value = value;
	}
}
