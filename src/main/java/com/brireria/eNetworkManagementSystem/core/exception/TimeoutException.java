/*
 * Checked exception carrying a message; it is a different class from
 * java.util.concurrent.TimeoutException.
 */
package com.brireria.eNetworkManagementSystem.core.exception;

/**
 * A probe got no answer in time.
 */
public class TimeoutException extends Exception {

	private static final long serialVersionUID = 1L;

	public TimeoutException(String message) {
		super(message);
	}
}
