/*
 * Groups the credential entries of one kind for a device: a CredentialType and its key and value
 * pairs. DeviceDTO searches these by type and key, and no code here stops a key from appearing
 * twice.
 */
package com.brireria.eNetworkManagementSystem.core.dto;

import com.brireria.eNetworkManagementSystem.enums.CredentialType;
import java.io.Serializable;
import java.util.Collection;

/**
 * A credential of a device, such as SNMP communities or a WMI login: its type and its key and value pairs.
 */
public class CredentialDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private CredentialType credentialType;
	/**
	 * May be null or empty. DeviceDTO treats both as having no values.
	 */
	private Collection<CredentialDataDTO> credentialData;

	public CredentialType getCredentialType() {
		return credentialType;
	}

	public void setCredentialType(CredentialType credentialType) {
		this.credentialType = credentialType;
	}

	public Collection<CredentialDataDTO> getCredentialData() {
		return credentialData;
	}

	public void setCredentialData(Collection<CredentialDataDTO> credentialData) {
		this.credentialData = credentialData;
	}
}
