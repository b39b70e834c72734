/*
 * A subclass with a fixed translation key; every instance carries "test.result.inactiveProfile".
 */
package com.brireria.commons.communication.exceptions;

/**
 * The communication profile asked for is not active.
 */
public class InactiveProfileException extends CommunicationServiceException {

	private static final long serialVersionUID = 1L;

	public InactiveProfileException() {
		super("test.result.inactiveProfile");
	}
}
