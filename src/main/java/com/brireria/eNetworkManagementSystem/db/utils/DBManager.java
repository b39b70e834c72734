/*
 * Runs SQL tasks against the core or worker database, taking connections from the core module
 * reference. That reference must be set first and must also be a
 * NonBlockingDatabaseConnectionProvider. Single tasks go through execute, which prepares, binds
 * and runs one statement. Task lists go through executeInTransaction, which commits all or rolls
 * back on an SQLException. Both close the statement and the connection they were given;
 * connections from getCoreConnection and getWorkerConnection are the caller's to close, e.g. with
 * close.
 */
package com.brireria.eNetworkManagementSystem.db.utils;

import com.brireria.eNetworkManagementSystem.module.ICoreModule;
import com.brireria.eNetworkManagementSystem.module.NonBlockingDatabaseConnectionProvider;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Runs SQL on the core and worker databases, with the connections of the core reference.
 */
public class DBManager {

	private static final Logger logger = Logger.getLogger(DBManager.class);

	private static ICoreModule coreReference;

	public static ICoreModule getCoreReference() {
		return coreReference;
	}

	public static void setCoreReference(ICoreModule coreReference) {
		DBManager.coreReference = coreReference;
	}

	private static NonBlockingDatabaseConnectionProvider getProvider() {
		// Throws ClassCastException when the reference is not a
		// NonBlockingDatabaseConnectionProvider; a reference never set yields null here and a
		// NullPointerException at the caller.
		return (NonBlockingDatabaseConnectionProvider) coreReference;
	}

	/**
	 * A core database connection; waits until the database can be reached, and answers null
	 * when it fails.
	 */
	public static Connection getCoreConnection() {
		try {
			return getProvider().getCoreDatabaseConnection(0, null);
		} catch (SQLException e) {
			logger.error("No core database connection: " + e.getMessage(), e);
			// Null instead of an exception; the task-list methods below turn a null connection
			// into an SQLException.
			return null;
		}
	}

	/**
	 * A worker database connection, as {@link #getCoreConnection()}.
	 */
	public static Connection getWorkerConnection() {
		try {
			return getProvider().getWorkerDatabaseConnection(0, null);
		} catch (SQLException e) {
			logger.error("No worker database connection: " + e.getMessage(), e);
			return null;
		}
	}

	/**
	 * The product name of the core database, e.g. "MySQL"; null when it cannot be reached.
	 */
	public static String getCoreDatabaseType() {
		return getProvider().getCoreDatabaseType();
	}

	/**
	 * The product name of the worker database, e.g. "MySQL"; null when it cannot be reached.
	 */
	public static String getWorkerDatabaseType() {
		return getProvider().getWorkerDatabaseType();
	}

	/**
	 * Runs the task on the core database.
	 * 
	 * @param connectionTimeout seconds to wait for a connection; 0 waits until there is one
	 * @param parser turns the result of a query into the answer; without one the answer is the
	 *            update count
	 */
	public static Object executeOnCore(DBTask task, int connectionTimeout, ResultSetParser parser) throws SQLException {
		// The connection obtained here is always closed by execute, whatever the outcome.
		return execute(getProvider().getCoreDatabaseConnection(connectionTimeout, TimeUnit.SECONDS), task, parser);
	}

	/**
	 * Runs the task on the worker database, as {@link #executeOnCore} does on the core one.
	 */
	public static Object executeOnWorker(DBTask task, int connectionTimeout, ResultSetParser parser) throws SQLException {
		return execute(getProvider().getWorkerDatabaseConnection(connectionTimeout, TimeUnit.SECONDS), task, parser);
	}

	/**
	 * Runs the tasks on the worker database in one transaction.
	 */
	public static void executeWorkerTaskList(List<DBTask> tasks) throws SQLException {
		executeInTransaction(getWorkerConnection(), tasks, false);
	}

	/**
	 * Runs the tasks on the core database in one transaction, following tasks of the same SQL as
	 * one batch.
	 */
	public static void executeCoreTaskListInBatchMode(List<DBTask> tasks) throws SQLException {
		executeInTransaction(getCoreConnection(), tasks, true);
	}

	private static Object execute(Connection connection, DBTask task, ResultSetParser parser) throws SQLException {
		PreparedStatement statement = null;
		try {
			statement = prepare(connection, task);
			boolean hasResultSet = statement.execute();
			if (parser != null) {
				return parser.parse(hasResultSet ? statement.getResultSet() : null);
			}
			// Without a parser, an UPDATE changing 3 rows answers Integer 3 and a SELECT answers
			// null; with a parser, an update passes null to it.
			return hasResultSet ? null : Integer.valueOf(statement.getUpdateCount());
		} finally {
			// The statement is closed before its connection, on success and on failure.
			close(statement);
			close(connection);
		}
	}

	private static void executeInTransaction(Connection connection, List<DBTask> tasks, boolean batchMode)
			throws SQLException {
		if (connection == null) {
			throw new SQLException("No database connection.");
		}
		PreparedStatement statement = null;
		try {
			// Auto-commit is off so all tasks form one transaction, committed only after the last
			// one.
			connection.setAutoCommit(false);
			for (int i = 0; i < tasks.size(); i++) {
				DBTask task = tasks.get(i);
				if (!batchMode) {
					statement = prepare(connection, task);
					statement.execute();
				} else {
					// Batch trace for tasks with SQL A, A, B: the first A prepares a statement and
					// adds a batch entry, and the second A reuses it and adds another. Because B
					// differs, both run as one batch, and B then gets its own statement. Only
					// neighbouring tasks with equal SQL are joined.
					if (statement == null) {
						statement = connection.prepareStatement(task.getSql());
					}
					bind(statement, task);
					statement.addBatch();
					if (i + 1 < tasks.size() && tasks.get(i + 1).getSql().equals(task.getSql())) {
						// Skips the close below so the same statement keeps collecting the batch.
						continue;
					}
					statement.executeBatch();
				}
				// Closed after each task or batch and nulled, so the finally block does not close
				// it twice and the next batch prepares afresh.
				close(statement);
				statement = null;
			}
			connection.commit();
		} catch (SQLException e) {
			logger.error("Rolling back: " + e.getMessage());
			// Undoes every task of the list, then rethrows the original exception.
			connection.rollback();
			throw e;
		} finally {
			close(statement);
			try {
				// Auto-commit is restored before closing; a failure here is only logged so it does
				// not replace the outcome.
				connection.setAutoCommit(true);
			} catch (SQLException e) {
				logger.debug(e.getMessage());
			}
			close(connection);
		}
	}

	private static PreparedStatement prepare(Connection connection, DBTask task) throws SQLException {
		if (connection == null) {
			throw new SQLException("No database connection.");
		}
		PreparedStatement statement = connection.prepareStatement(task.getSql());
		// A value of 0 or less keeps the driver's default timeout.
		if (task.getQueryTimeout() > 0) {
			statement.setQueryTimeout(task.getQueryTimeout());
		}
		if (task.getMaxRows() != null) {
			statement.setMaxRows(task.getMaxRows());
		}
		bind(statement, task);
		return statement;
	}

	private static void bind(PreparedStatement statement, DBTask task) throws SQLException {
		Object[] params = task.getParams();
		// Null params bind nothing; JDBC parameters are 1-based, hence i + 1.
		for (int i = 0; params != null && i < params.length; i++) {
			Object value = params[i];
			if (value == null) {
				// setNull needs a SQL type, taken from the matching class name in paramTypes, or
				// VARCHAR when there are no types.
				statement.setNull(i + 1, sqlType(task.getParamTypes() == null ? null : task.getParamTypes()[i]));
			} else if (value instanceof Date && !(value instanceof java.sql.Date) && !(value instanceof Timestamp)) {
				statement.setTimestamp(i + 1, new Timestamp(((Date) value).getTime()));
			} else {
				statement.setObject(i + 1, value);
			}
		}
	}

	/**
	 * A null or unlisted class name, e.g. "java.lang.String", gives VARCHAR.
	 */
	private static int sqlType(String className) {
		if (Long.class.getName().equals(className)) {
			return Types.BIGINT;
		} else if (Integer.class.getName().equals(className)) {
			return Types.INTEGER;
		} else if (Double.class.getName().equals(className)) {
			return Types.DOUBLE;
		} else if (Float.class.getName().equals(className)) {
			return Types.REAL;
		} else if (Boolean.class.getName().equals(className)) {
			return Types.BOOLEAN;
		} else if (Date.class.getName().equals(className) || Timestamp.class.getName().equals(className)) {
			return Types.TIMESTAMP;
		}
		return Types.VARCHAR;
	}

	/**
	 * Close errors are logged at debug level and swallowed, so cleanup never masks the caller's
	 * result.
	 */
	public static void close(Statement statement) {
		if (statement != null) {
			try {
				statement.close();
			} catch (SQLException e) {
				logger.debug(e.getMessage());
			}
		}
	}

	public static void close(Connection connection) {
		if (connection != null) {
			try {
				connection.close();
			} catch (SQLException e) {
				logger.debug(e.getMessage());
			}
		}
	}
}
