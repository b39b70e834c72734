/*
 * Serializable id, name and value triple for one extra setting of a sensor; the value stays text
 * whatever it encodes.
 */
package com.brireria.eNetworkManagementSystem.core.dto;

import java.io.Serializable;

/**
 * A named parameter value of a sensor.
 */
public class SensorSpecificDataDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Boxed, so it stays null until an id is given.
	 */
	private Long id;
	private String name;
	private String value;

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

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
