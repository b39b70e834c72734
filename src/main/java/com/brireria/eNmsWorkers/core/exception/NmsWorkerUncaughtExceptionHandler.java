/*
 * Logs a thread's uncaught throwable through log4j and, depending on flags fixed at construction,
 * also prints its message to standard error and terminates the JVM with a chosen exit status.
 */
package com.brireria.eNmsWorkers.core.exception;

import org.apache.log4j.Logger;

/**
 * Exception handler to be used to log an error occurred in a thread.
 * 
 */
public class NmsWorkerUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

	private static final Logger LOGGER = Logger.getLogger(NmsWorkerUncaughtExceptionHandler.class);

	private boolean exitOnError = false;
	private boolean printOnErrorStream = false;
	/**
	 * Exit status passed to System.exit, used only when exitOnError is true; defaults to 1.
	 */
	private int errorCode = 1;

	public NmsWorkerUncaughtExceptionHandler() {
	};

	public NmsWorkerUncaughtExceptionHandler(final boolean printOnErrorStream) {
		this();
		this.printOnErrorStream = printOnErrorStream;
	}

	/**
	 * Chains through the one-flag constructor so the print flag is set before the exit settings.
	 */
	public NmsWorkerUncaughtExceptionHandler(final boolean printOnErrorStream, final boolean exitOnError, final int errorCode) {
		this(printOnErrorStream);
		this.exitOnError = exitOnError;
		this.errorCode = errorCode;
	}

	@Override
	public void uncaughtException(final Thread t, final Throwable e) {
		// Logging runs first, so the stack trace is recorded even when the JVM exits right after.
		LOGGER.error(e, e);
		if (printOnErrorStream)
			System.err.println(e.getMessage());
		if (exitOnError)
			System.exit(errorCode);
	}
}
