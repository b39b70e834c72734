/*
 * Extends a managed device with a host name and its IP interfaces. Each IPInterfaceDTO points back
 * to its device through its own parentDevice.
 */
package com.brireria.eNetworkManagementSystem.core.dto;

import java.util.Set;

/**
 * A managed device reached over IP, with its interfaces.
 */
public class IPDeviceDTO extends ManagedDeviceDTO {

	private static final long serialVersionUID = 1L;

	private String hostName;
	/**
	 * Neither this class nor its interfaces override equals or hashCode, so the set holds
	 * interfaces by object identity.
	 */
	private Set<IPInterfaceDTO> interfaces;

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public Set<IPInterfaceDTO> getInterfaces() {
		return interfaces;
	}

	public void setInterfaces(Set<IPInterfaceDTO> interfaces) {
		this.interfaces = interfaces;
	}
}
