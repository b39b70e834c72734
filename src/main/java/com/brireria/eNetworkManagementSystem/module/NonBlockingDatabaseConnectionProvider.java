package com.brireria.eNetworkManagementSystem.module;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.TimeUnit;

/**
 * Connections to the core and worker databases that the caller need not wait for longer than it
 * says.
 */
public interface NonBlockingDatabaseConnectionProvider {

	/**
	 * A connection, waited for at most the given time; with no time given (0) it waits until the
	 * database can be reached.
	 */
	Connection getCoreDatabaseConnection(long timeoutDuration, TimeUnit timeoutUnit) throws SQLException;

	/**
	 * A worker database connection, as {@link #getCoreDatabaseConnection(long, TimeUnit)}.
	 */
	Connection getWorkerDatabaseConnection(long timeoutDuration, TimeUnit timeoutUnit) throws SQLException;

	/**
	 * The product name of the core database; null when it cannot be reached.
	 */
	String getCoreDatabaseType();

	/**
	 * The product name of the worker database; null when it cannot be reached.
	 */
	String getWorkerDatabaseType();
}
