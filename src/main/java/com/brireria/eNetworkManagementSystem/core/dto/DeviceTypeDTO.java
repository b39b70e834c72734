/*
 * Carries a device type's name as a serializable value that has one field, a getter and a setter.
 */
package com.brireria.eNetworkManagementSystem.core.dto;

import java.io.Serializable;

/**
 * The type of a device.
 */
public class DeviceTypeDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
