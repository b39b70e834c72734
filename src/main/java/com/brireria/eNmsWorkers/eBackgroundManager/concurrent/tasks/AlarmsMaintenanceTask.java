/*
 * Maintains the alarm table on the core database, choosing statements by the core database type
 * that DBManager reports. For MySQL it queues analyze and then optimize, for Oracle the shared
 * alarm maintenance procedure, and for SQL Server nothing. Any other type marks the task
 * unsupported. execute runs the list through maintain and logs the outcome.
 */
package com.brireria.eNmsWorkers.eBackgroundManager.concurrent.tasks;

import com.brireria.eNetworkManagementSystem.db.utils.DBManager;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Maintenance task for alarm tables
 * 
 *
 */
public class AlarmsMaintenanceTask extends AbstractMaintenanceTask {

	protected final String analyzeMySQL = "analyze table OSS_ALARM";
	protected final String optimizeMySQL = "optimize table OSS_ALARM";

	/**
	 * Task constructor
	 * 
	 * @param period
	 *            task execution period - interval between executions, flat value
	 */
	public AlarmsMaintenanceTask(Long period) {
		super(period);
	}

	@Override
	protected void initQueryList() throws SQLException {
		// MySQL and Oracle must match exactly, while SQL Server is matched as a substring, so any
		// type string containing it is accepted.
		if (DBManager.getCoreDatabaseType().equals("MySQL")) {
			queries.add(new MaintenanceQuery("Analyze OSS_ALARM", analyzeMySQL));
			queries.add(new MaintenanceQuery("Optimize OSS_ALARM", optimizeMySQL));
		} else if (DBManager.getCoreDatabaseType().equals("Oracle")) {
			queries.add(new MaintenanceQuery("Maintenance Alarms", maintenanceAlarm));
		} else if (DBManager.getCoreDatabaseType().contains("SQL Server")) {
			// supported, no maintenance queries
		} else {
			// Cleared here so execute logs the skip instead of calling maintain.
			databaseSupported = false;
			logger.error("Unsupported database type: " + DBManager.getCoreDatabaseType());
		}
	}

	@Override
	protected void execute() {
		// Every error is caught and logged, so a failed run does not escape to the scheduler.
		try {
			logger.info("Alarms maintenance task started.");
			if (databaseSupported) {
				if (maintain(queries)) {
					logger.info("Alarms maintenance task finished normally.");
				} else {
					logger.error("Alarms maintenance task finished with an error.");
				}
			} else {
				logger.error(String.format("Unsupported database type: %s. Task skipped.",
						DBManager.getCoreDatabaseType()));
			}
		} catch (Throwable t) {
			logger.error("Alarms maintenance task finished with an error.", t);
		}
	}

	@Override
	protected Connection getConnection() {
		return DBManager.getCoreConnection();
	}
}
