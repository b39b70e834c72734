package com.brireria.eNmsWorkers.eBackgroundManager.concurrent.tasks;

import com.brireria.eNmsWorkers.eBackgroundManager.concurrent.scheduler.PeriodicalTask;
import com.brireria.eNmsWorkers.eBackgroundManager.concurrent.scheduler.TaskTimeoutException;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;

/**
 * Abstract aggregation task.
 *
 */
public abstract class AbstractAggregationTask extends PeriodicalTask {

	/**
	 * Kept in a field so cancelExecutables can reach the statement that is running. It is reset to
	 * null once aggregate ends. Volatile, as run() holds the task's lock for the whole execution.
	 */
	private volatile CallableStatement procedure;
	protected boolean databaseSupported = true;
	/**
	 * Task constructor
	 * 
	 * @param period
	 *            task execution period - interval between executions, flat value
	 */
	public AbstractAggregationTask(Long period) {
		super(period);
	}
		
	protected abstract Connection getConnection();

	/**
	 * A null query or a missing connection only logs a warning and returns normally. SQL errors
	 * propagate after the statement and connection are closed.
	 */
	protected void aggregate(String query) throws SQLException, TaskTimeoutException {
		Connection connection = null;
		try {
			if (query != null) {
				connection = getConnection();
				if (connection != null) {
					procedure = connection.prepareCall(query);
					executeStatement(procedure);
				} else {
					logger.warn("Cannot acquire database connection. Skipping task execution.");
				}
			} else {
				logger.warn("Query must not be null.");
			}
		} finally {
			close(procedure);
			close(connection);
			synchronized (this) {
				procedure = null;
			}
		}
	}

	@Override
	public void cancelExecutables() {
		cancel(procedure);
	}
}
