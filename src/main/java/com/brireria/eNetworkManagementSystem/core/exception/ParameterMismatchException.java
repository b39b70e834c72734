/*
 * Checked exception with only the default constructor, so it carries no message or cause.
 */
package com.brireria.eNetworkManagementSystem.core.exception;

/**
 * A probe was given parameters that do not fit together.
 */
public class ParameterMismatchException extends Exception {

	private static final long serialVersionUID = 1L;
}
