/*
 * Unchecked exception, so methods can throw it without declaring it. It takes a message and,
 * optionally, the underlying cause.
 */
package com.brireria.eNetworkManagementSystem.core.exception;

/**
 * A failure of a probe or of a plug-in call.
 */
public class VxGeneralException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public VxGeneralException(String message) {
		super(message);
	}

	public VxGeneralException(String message, Throwable cause) {
		super(message, cause);
	}
}
