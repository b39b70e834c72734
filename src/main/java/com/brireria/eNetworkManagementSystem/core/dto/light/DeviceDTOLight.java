/*
 * Serializable holder of one device's address text alone, with no id or name, stored as set with
 * no checks.
 */
package com.brireria.eNetworkManagementSystem.core.dto.light;

import java.io.Serializable;

/**
 * A device with its address only, as device queries hand it out in bulk.
 */
public class DeviceDTOLight implements Serializable {

	private static final long serialVersionUID = 1L;

	private String address;

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}
}
