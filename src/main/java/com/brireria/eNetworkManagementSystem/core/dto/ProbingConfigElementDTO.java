/*
 * Base of the probing definitions; it carries only a name, which subclasses extend.
 */
package com.brireria.eNetworkManagementSystem.core.dto;

import java.io.Serializable;

/**
 * A configurable probing element of a plug-in.
 */
public class ProbingConfigElementDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
