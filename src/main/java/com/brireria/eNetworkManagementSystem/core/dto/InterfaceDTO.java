/*
 * Adds an interface type name to the managed object fields.
 */
package com.brireria.eNetworkManagementSystem.core.dto;

/**
 * A network interface of a device.
 */
public class InterfaceDTO extends ManagedObjectDTO {

	private static final long serialVersionUID = 1L;

	private String type;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
