/*
 * Holds one result of ICredentialLessDiscover.credentialLessDiscover: the discovery status, a
 * suggested name and the application-specific parameters. Its status uses the same enum type that
 * CredentialLessDiscoveryUtils tests to decide whether probing is allowed. The setters store what
 * they are given, collections included, without copying or checking.
 */
package com.brireria.eNetworkManagementSystem.core.discovery2.dto;

import com.brireria.eNetworkManagementSystem.core.dto.ManagedObjectSpecificDataDTO;
import com.brireria.eNetworkManagementSystem.enums.CredentialLessDiscoveredStatus;
import java.io.Serializable;
import java.util.Collection;

/**
 * What a credential-less discovery found of an application on a host: whether it is there, its suggested name and specific parameters.
 */
public class CredentialLessDiscoveredResponseDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private CredentialLessDiscoveredStatus credentialLessDiscoveryStatus;
	private String suggestedObjectName;
	private Collection<ManagedObjectSpecificDataDTO> specificParameters;

	public CredentialLessDiscoveredStatus getCredentialLessDiscoveryStatus() {
		return credentialLessDiscoveryStatus;
	}

	public void setCredentialLessDiscoveryStatus(CredentialLessDiscoveredStatus credentialLessDiscoveryStatus) {
		this.credentialLessDiscoveryStatus = credentialLessDiscoveryStatus;
	}

	public String getSuggestedObjectName() {
		return suggestedObjectName;
	}

	public void setSuggestedObjectName(String suggestedObjectName) {
		this.suggestedObjectName = suggestedObjectName;
	}

	public Collection<ManagedObjectSpecificDataDTO> getSpecificParameters() {
		return specificParameters;
	}

	public void setSpecificParameters(Collection<ManagedObjectSpecificDataDTO> specificParameters) {
		this.specificParameters = specificParameters;
	}
}
