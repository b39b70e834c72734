/*
 * One address and mask of an interface. IPInterfaceDTO reads only the address when it reports its
 * own.
 */
package com.brireria.eNetworkManagementSystem.core.dto;

import java.io.Serializable;

/**
 * An IP address of an interface.
 */
public class IPInterfaceAddressDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;
	private String ipAddress;
	private String ipMask;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public void setIpMask(String ipMask) {
		this.ipMask = ipMask;
	}
}
