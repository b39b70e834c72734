/*
 * Unchecked subtype of VxGeneralException whose only constructor requires both a message and a
 * cause.
 */
package com.brireria.eNetworkManagementSystem.core.exception;

/**
 * A probe could not be run as configured.
 */
public class VxProbingException extends VxGeneralException {

	private static final long serialVersionUID = 1L;

	public VxProbingException(String message, Throwable cause) {
		super(message, cause);
	}
}
