/*
 * The result of naming an OID. object holds the name alone, and completeObject holds the name
 * followed by the rest of the OID.
 */
package com.brireria.eNetworkManagementSystem.core.dto;

import java.io.Serializable;

/**
 * An OID named through the loaded MIBs: the object name, and the name with the rest of the OID.
 */
public class OidConvertionDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String object;
	private String completeObject;

	public String getObject() {
		return object;
	}

	public void setObject(String object) {
		this.object = object;
	}

	public String getCompleteObject() {
		return completeObject;
	}

	public void setCompleteObject(String completeObject) {
		this.completeObject = completeObject;
	}
}
