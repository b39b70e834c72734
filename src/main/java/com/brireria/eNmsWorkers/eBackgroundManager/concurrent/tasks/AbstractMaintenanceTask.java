/*
 * Runs a fixed list of maintenance SQL statements against a connection supplied by a subclass. A
 * subclass fills the shared queries list in initQueryList, which afterPropertiesSet calls during
 * bean initialization; that hook logs any failure instead of throwing it, and a subclass may clear
 * databaseSupported there. Each periodic run passes the list to maintain, which opens one
 * connection and one Statement, runs every entry in list order, and keeps going after a failing
 * entry. The statement and connection are closed whatever happens.
 */
package com.brireria.eNmsWorkers.eBackgroundManager.concurrent.tasks;

import com.brireria.eNmsWorkers.eBackgroundManager.concurrent.scheduler.PeriodicalTask;
import com.brireria.eNmsWorkers.eBackgroundManager.concurrent.scheduler.TaskTimeoutException;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.InitializingBean;

/**
 * Abstract maintenance task.
 * 
 *
 */
public abstract class AbstractMaintenanceTask extends PeriodicalTask implements InitializingBean {

	/**
	 * Stored-procedure calls that subclasses add to queries as the maintenance step for their
	 * table group.
	 */
	protected final String maintenanceCounter = "call vx_nms_agg.counter_maintenance()";
	protected final String maintenanceSensor = "call vx_nms_agg.sensor_maintenance()";
	protected final String maintenanceEvent = "call vx_nms_agg.event_maintenance()";
	protected final String maintenanceAlarm = "call vx_nms_core.alarm_maintenance()";

	
	/**
	 * Kept in a field so the finally block of maintain can close it; it is set back to null under
	 * the task's lock after each run.
	 */
	private Statement statement;
	protected boolean databaseSupported = true;
	/**
	 * Filled only by initQueryList and read by maintain. Entries are appended, so running
	 * initQueryList twice would queue every statement twice.
	 */
	protected final List<MaintenanceQuery> queries = new ArrayList<>();

	/**
	 * Task constructor
	 * 
	 * @param period
	 *            task execution period - interval between executions, flat value
	 */
	public AbstractMaintenanceTask(Long period) {
		super(period);
	}
	
	protected abstract Connection getConnection();
	
	/**
	 * Initializes list of maintenance queries.
	 * 
	 * @throws SQLException
	 *             -
	 */
	protected abstract void initQueryList() throws SQLException;

	@Override
	public void afterPropertiesSet() throws Exception {
		// Catching Throwable keeps a failed setup from aborting bean initialization. The task then
		// keeps whatever entries were added before the failure, and databaseSupported keeps its
		// current value.
		try {
			initQueryList();
		} catch (Throwable t) {
			logger.error(
					String.format("An exception was thrown during initialization of task '%s'. Exception message: %s",
							getTaskName(), t.getMessage()),
					t);
		}
	}

	/**
	 * Returns false only when at least one statement threw. Every skip path returns true:
	 * unsupported database, canceled task, null or empty list, or no connection. Example: with
	 * three queries where the second throws, all three are attempted and the result is false.
	 */
	protected boolean maintain(List<MaintenanceQuery> queriesToExecute) throws SQLException, TaskTimeoutException {
		Connection connection = null;
		boolean result = true;
		try {
			if (!databaseSupported) {
				logger.warn("Tasks skipped. Unsupported database type.");
			} else if (canceled) {
				logger.info("Task is canceled.");
			} else if (queriesToExecute == null || queriesToExecute.isEmpty()) {
				logger.info("No maintenance tasks to execute.");
			} else {
				connection = getConnection();
				if (connection != null) {
					statement = connection.createStatement();
					for (MaintenanceQuery query : queriesToExecute) {
						if (query != null) {
							logger.debug(query.name + " - started.");
							// The per-query catch is what lets the remaining statements still run
							// after one fails.
							try {
								executeStatement(statement, query.sql);
								logger.debug(query.name + " - finished.");
							} catch (Throwable t) {
								result = false;
								logger.error(query.name + " - failed: " + t.getMessage(), t);
							}
						} else {
							logger.warn("Query must not be null.");
						}
					}
				} else {
					logger.warn("Cannot acquire worker database connection. Skipping task execution.");
				}
			}
		} finally {
			close(statement);
			close(connection);
			synchronized (this) {
				statement = null;
			}
		}
		return result;
	}

	@Override
	public void cancelExecutables() {
	}

	/**
	 * Pairs the label used in log lines with the SQL text that is executed.
	 */
	protected class MaintenanceQuery {
		private String name;
		private String sql;
		
		/**
		 * Creates a maintenance query.
		 * 
		 * @param name - task name
		 * @param sql - sql query to execute
		 */
		public MaintenanceQuery(String name, String sql) {
			this.name = name;
			this.sql = sql;
		}
	}
}
