/*
 * Unchecked subtype of VxGeneralException that carries an int error code alongside its message,
 * fixed at construction.
 */
package com.brireria.eNetworkManagementSystem.core.exception;

/**
 * An SNMP request failed. The error code tells how: -1 no answer in time, -2 and -3 an error
 * answer or no value, -4 any other failure.
 */
public class VxSNMPUncheckedException extends VxGeneralException {

	private static final long serialVersionUID = 1L;

	/**
	 * Any int is accepted here; nothing limits it to the codes listed above.
	 */
	private final int errorCode;

	public VxSNMPUncheckedException(String message, int errorCode) {
		super(message);
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
