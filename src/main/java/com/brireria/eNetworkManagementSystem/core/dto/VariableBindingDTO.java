/*
 * Immutable serializable pair of an OID and its value, both held as text. The constructor fixes
 * both, and neither has a setter.
 */
package com.brireria.eNetworkManagementSystem.core.dto;

import java.io.Serializable;

/**
 * An OID and its value, as an entry of the additional info.
 */
public class VariableBindingDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String oid;
	private final String value;

	public VariableBindingDTO(String oid, String value) {
		this.oid = oid;
		this.value = value;
	}

	public String getOid() {
		return oid;
	}

	public String getValue() {
		return value;
	}
}
