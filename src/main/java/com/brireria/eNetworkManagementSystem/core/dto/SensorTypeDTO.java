/*
 * Serializable wrapper around a single text token for a sensor's type, stored as set.
 */
package com.brireria.eNetworkManagementSystem.core.dto;

import java.io.Serializable;

/**
 * The type of a sensor; its token names the probing module of a plug-in.
 */
public class SensorTypeDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Null until set; nothing here checks that it names a module.
	 */
	private String sensorType;

	public String getSensorType() {
		return sensorType;
	}

	public void setSensorType(String sensorType) {
		this.sensorType = sensorType;
	}
}
