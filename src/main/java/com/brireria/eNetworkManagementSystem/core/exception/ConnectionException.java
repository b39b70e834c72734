/*
 * Checked exception with only the default constructor, so it carries no message.
 */
package com.brireria.eNetworkManagementSystem.core.exception;

/**
 * A probe could not connect to its device.
 */
public class ConnectionException extends Exception {

	private static final long serialVersionUID = 1L;
}
