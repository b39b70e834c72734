/*
 * Writes a package of records to the worker database in one transaction, running every SQL
 * statement in the query map once per record with parameters from that statement's factory. Each
 * call checks out its own connection and releases it at the end, restoring its auto-commit flag.
 * On success the package list is cleared and true returned; on an SQL failure the transaction is
 * rolled back, the list is left as it was, and false is returned.
 */
package com.brireria.eNmsWorkers.core.collecting.dataInputers;

import com.brireria.eNetworkManagementSystem.db.utils.DBManager;
import com.brireria.eNetworkManagementSystem.module.NonBlockingDatabaseConnectionProvider;
import com.brireria.eNmsWorkers.core.collecting.GenericDataFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Wrapper for saving data into database.
 *
 * @param <T> the type of elements in input list
 */
public class DatabaseDataInputer<T> implements DataInputer<T> {

	private static final Logger logger = Logger
			.getLogger(DatabaseDataInputer.class);

	/**
	 * Default size of input package.
	 */
	private static final int DEFAULT_INPUT_PACKAGE_SIZE = 1000;

	/**
	 * Default maximum number of milliseconds to wait for processing and saving
	 * data package.
	 */
	private static final long DEFAULT_MAX_WAIT_TIME_MILLISEC = 10000;

	/**
	 * Timeout for checking out database connection from connection pool.
	 */
	private static final long CONNECTION_CHECKOUT_TIMEOUT = 10;

	/**
	 * Time unit for {@link #CONNECTION_CHECKOUT_TIMEOUT}.
	 */
	private static final TimeUnit CONNECTION_CHECKOUT_TIME_UNIT = TimeUnit.SECONDS;

	/**
	 * Size of input package.
	 */
	private final int inputPackageSize;

	/**
	 * Maximum number of milliseconds to wait for processing and saving data
	 * package.
	 */
	private final long maxWaitTimeMillisec;

	/**
	 * Reference to core module library object.
	 */
	private final NonBlockingDatabaseConnectionProvider coreModule;

	/**
	 * Keyed by SQL text, each value turns a record into that statement's parameters in placeholder
	 * order. The map is kept by reference, so changes its owner makes show up in later calls.
	 */
	private final Map<String, GenericDataFactory<T>> queryToFactory;
	public DatabaseDataInputer(Integer inputPackageSize,
			Long maxWaitTimeMillisec, NonBlockingDatabaseConnectionProvider coreModule, Map<String, GenericDataFactory<T>> queryToFactory) {
		if (queryToFactory == null) {
			throw new IllegalArgumentException(
					"Map of SQL query to GenericDataFactory must not be null.");
		}
		this.queryToFactory = queryToFactory;

		// Null or non-positive values fall back to the defaults, for example 0 or -5 gives 1000,
		// and a null wait time gives 10000.
		this.inputPackageSize = (inputPackageSize != null && inputPackageSize > 0 ? inputPackageSize
				: DEFAULT_INPUT_PACKAGE_SIZE);
		this.maxWaitTimeMillisec = (maxWaitTimeMillisec != null && maxWaitTimeMillisec > 0 ? maxWaitTimeMillisec
				: DEFAULT_MAX_WAIT_TIME_MILLISEC);

		if (coreModule == null) {
			throw new IllegalArgumentException(
					"Core module must not be null.");
		}
		this.coreModule = coreModule;

		logger.info(String
				.format("Data inputer created:%n%-20s = %s%n%-20s = %s%n",
						"Input package size", this.inputPackageSize,
						"Max wait time (millisec)", this.maxWaitTimeMillisec));
	}

	@Override
	public boolean process(List<T> resultsToSave) {
		boolean result = false;

		// With no statements there is nothing to save, so the method returns false and leaves the
		// list untouched.
		if (queryToFactory.isEmpty()) {
			return result;
		}

		logger.debug(String.format("Inserting %d data objects into database.",
				resultsToSave.size()));

		Boolean commitMode = null;
		Connection connection = null;
		PreparedStatement statement = null;
		PreparedStatement insertAggDatesPreparedStatement = null;

		try {
			connection = coreModule.getWorkerDatabaseConnection(
					CONNECTION_CHECKOUT_TIMEOUT, CONNECTION_CHECKOUT_TIME_UNIT);
			// The original auto-commit setting is saved so the connection is handed back with the
			// setting it came with.
			commitMode = connection.getAutoCommit();
			connection.setAutoCommit(false);

			// Statements run in the map's key order, which for a HashMap is not insertion order,
			// and each query covers the whole package before the next starts. For example, 2
			// queries and 3 records give 6 updates in one transaction.
			for (String query : queryToFactory.keySet()) {
				if (query == null) {
					continue;
				}

				// Closes the previous query's statement before preparing the next; the last one is
				// closed in finally.
				DBManager.close(statement);
				statement = connection.prepareStatement(query);

				logger.trace(String.format(
						"Executing query %s %d times.", query,
						resultsToSave.size()));

				for (T probingResult : resultsToSave) {
					if (probingResult == null) {
						continue;
					}

					GenericDataFactory<T> factory = queryToFactory.get(query);
					// Without a factory the parameter array is null, and the statement runs with
					// no values bound.
					Object[] parameters = (factory != null ? factory.toObjectArray(probingResult) : null);

					initializePreparedStatement(statement, parameters);

					statement.executeUpdate();
				}
			}
			
			// Commit transaction.
			logger.debug("Transaction commit...");
			connection.commit();

			// The size is read before clearing; clearing empties the caller's own list to show the
			// package was consumed.
			int insertedCount = resultsToSave.size();

			// Cleanup processed package.
			resultsToSave.clear();

			result = true;

			logger.debug(String.format(
					"Successfully inserted %d data objects into database.",
					insertedCount));
		} catch (SQLException e) {
			// Rollback undoes every update made in this call, so a failed package leaves none of
			// its rows committed.
			try {
				if (connection != null) {
					connection.rollback();
				}
			} catch (SQLException e1) {
				logger.error(e1, e1);
			}
			logger.error(e, e);
		} catch (RuntimeException e) {
			// Runtime errors also roll back, but they propagate to the caller instead of returning
			// false.
			try {
				if (connection != null) {
					connection.rollback();
				}
			} catch (SQLException e1) {
				logger.error(e1, e1);
			}
			throw e;
		} finally {
			// Auto-commit is restored only if it was read, which means a connection was actually
			// obtained.
			if (connection != null && commitMode != null) {
				try {
					connection.setAutoCommit(commitMode);
				} catch (SQLException e) {
					logger.error(e, e);
				}
			}
			DBManager.close(insertAggDatesPreparedStatement);
			DBManager.close(statement);
			DBManager.close(connection);
		}

		return result;
	}

	private void initializePreparedStatement(PreparedStatement statement,
			Object[] parameters) throws SQLException {
		// Binds values by position starting at 1, so an array of 5 fills placeholders 1 to 5.
		if (statement != null && parameters != null) {
			for (int i = 0; i < parameters.length; i++) {
				statement.setObject(i + 1, parameters[i]);
			}
		}
	}

	@Override
	public void close() {
		// No special activities are needed for internal database connection go
		// get closed.
	}
}
