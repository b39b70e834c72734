/*
 * A checked exception that carries only a message string.
 */
package com.brireria.commons.snmp;

/**
 * An SNMP response in an error state, or no response at all.
 */
public class PDUResponseErrorException extends Exception {

	private static final long serialVersionUID = 1L;

	public PDUResponseErrorException(String message) {
		super(message);
	}
}
