/*
 * Checked IOException subtype with a message, a cause or both, so code that already handles
 * IOException also catches it.
 */
package com.brireria.eNmsWorkers.core.exception;

import java.io.IOException;

public class UnableToPerformSystemOperationException extends IOException {

	private static final long serialVersionUID = 1L;

	public UnableToPerformSystemOperationException() {
		super();
	}

	public UnableToPerformSystemOperationException(final String message) {
		super(message);
	}

	public UnableToPerformSystemOperationException(final Throwable cause) {
		super(cause);
	}

	public UnableToPerformSystemOperationException(final String message, final Throwable cause) {
		super(message, cause);
	}
}
