/*
 * Unchecked subtype of VxGeneralException that keeps the received value next to its message, both
 * fixed at construction.
 */
package com.brireria.eNetworkManagementSystem.core.exception;

/**
 * A probe got a value other than the one expected.
 */
public class VxUnexpectedValueException extends VxGeneralException {

	private static final long serialVersionUID = 1L;

	private final String value;

	public VxUnexpectedValueException(String message, String value) {
		super(message);
		this.value = value;
	}
}
