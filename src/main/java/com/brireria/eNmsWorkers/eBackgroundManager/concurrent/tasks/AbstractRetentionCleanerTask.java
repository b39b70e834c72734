/*
 * Runs one or more statements in a single transaction, on a connection from the subclass, for
 * tasks that purge data by age. executeQueries turns auto-commit off if it was on, prepares each
 * query, lets the subclass bind parameters through initParameters, executes it, and commits once
 * after the last query. Any failure rolls back and is rethrown wrapped in a RuntimeException. The
 * running statement is held in a volatile field so cancelExecutables can reach it during
 * execution.
 */
package com.brireria.eNmsWorkers.eBackgroundManager.concurrent.tasks;

import com.brireria.eNmsWorkers.eBackgroundManager.concurrent.scheduler.PeriodicalTask;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Abstract retention cleaner task.
 *
 */
public abstract class AbstractRetentionCleanerTask extends PeriodicalTask {

	/**
	 * Retention period in days, 30 unless set through the setter.
	 */
	protected Integer retentionDays = 30;
	private volatile PreparedStatement preparedStatement;

	/**
	 * Task constructor
	 *
	 * @param period
	 *            task execution period - interval between executions, flat value
	 */
	public AbstractRetentionCleanerTask(Long period) {
		super(period);
	}

	protected abstract Connection getConnection();

	/**
	 * Initializes specific statement parameters.
	 *
	 * @param query Query of the statement
	 * @param statement Statement to initialize
	 * @throws SQLException
	 */
	protected abstract void initParameters(String query, PreparedStatement statement) throws SQLException;

	/**
	 * Executes queries in a single transaction.
	 */
	protected void executeQueries(String...queries) {
		Connection connection = null;
		// Non-null only when this method switched auto-commit off, and the finally block restores
		// it only in that case. Example: a connection that arrives with auto-commit true is set to
		// false, autoCommit stays TRUE, and true is restored afterwards. A connection that arrives
		// with false leaves autoCommit null, so nothing is changed.
		Boolean autoCommit = null;
		try {
			if (queries != null && queries.length > 0) {
				connection = getConnection();
				if (connection != null) {
					autoCommit = connection.getAutoCommit();
					if (autoCommit) {
						connection.setAutoCommit(false);
					} else {
						autoCommit = null;
					}

					// preparedStatement is reassigned for each query. A null entry is logged and
					// skipped, and the remaining queries are still committed.
					for (String query : queries) {
						if (query != null) {
							preparedStatement = connection.prepareStatement(query);
							initParameters(query, preparedStatement);
							executeStatement(preparedStatement);
						} else {
							logger.warn("Query must not be null.");
						}
					}
					// A single commit, so either the whole batch takes effect or the rollback
					// below undoes all of it.
					connection.commit();
				} else {
					logger.warn("Cannot acquire database connection. Skipping task execution.");
				}
			} else {
				logger.warn("Query must not be null.");
			}
		} catch (Throwable t) {
			logger.info("Transaction rollback.");
			try {
				connection.rollback();
			} catch (SQLException e) {
				logger.error("Cannot rollback transaction.", e);
			}
			throw new RuntimeException(t);
		} finally {
			// Auto-commit is restored before the connection is closed, so the connection goes back
			// with the mode it arrived with.
			if (autoCommit != null) {
				try {
					logger.trace(String.format("Setting autocommit to %s", autoCommit));
					connection.setAutoCommit(autoCommit);
				} catch (Throwable t) {
					logger.error("Cannot restore previous auto commit mode.");
				}
			}
			close(preparedStatement);
			close(connection);
			synchronized (this) {
				preparedStatement = null;
			}
		}
	}

	@Override
	protected void cancelExecutables() {
		cancel(preparedStatement);
	}

	public Integer getRetentionDays() {
		return retentionDays;
	}

	public void setRetentionDays(Integer retentionDays) {
		this.retentionDays = retentionDays;
	}
}
