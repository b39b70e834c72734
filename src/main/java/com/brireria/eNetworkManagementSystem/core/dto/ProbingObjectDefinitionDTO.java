/*
 * Extends a named probing element with its type, the credential type it reads with, and its
 * parameter definitions.
 */
package com.brireria.eNetworkManagementSystem.core.dto;

import com.brireria.eNetworkManagementSystem.enums.CredentialType;
import java.util.Collection;

/**
 * The definition of a sensor or counter: its type, credential type and parameters.
 */
public class ProbingObjectDefinitionDTO extends ProbingConfigElementDTO {

	private static final long serialVersionUID = 1L;

	private String type;
	/**
	 * Matches the type DeviceDTO.getDefaultCredentialByType looks up when a device's credentials
	 * are needed.
	 */
	private CredentialType credentialType;
	/**
	 * May be null when the definition takes no parameters.
	 */
	private Collection<ProbingObjectParameterDefinitionDTO> parameters;

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public CredentialType getCredentialType() {
		return credentialType;
	}

	public void setCredentialType(CredentialType credentialType) {
		this.credentialType = credentialType;
	}

	public Collection<ProbingObjectParameterDefinitionDTO> getParameters() {
		return parameters;
	}

	public void setParameters(Collection<ProbingObjectParameterDefinitionDTO> parameters) {
		this.parameters = parameters;
	}
}
