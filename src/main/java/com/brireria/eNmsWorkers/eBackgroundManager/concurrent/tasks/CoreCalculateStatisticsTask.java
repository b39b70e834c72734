/*
 * Runs a statistics procedure call for the core database through the shared maintain path. The
 * branch is chosen from DBManager's worker database type, and the statements run on the core
 * connection.
 */
package com.brireria.eNmsWorkers.eBackgroundManager.concurrent.tasks;

import com.brireria.eNetworkManagementSystem.db.utils.DBManager;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Task for calculating statistics in core database.
 * 
 *
 */
public class CoreCalculateStatisticsTask extends AbstractMaintenanceTask {

	protected final String calculateStatistics = "call vx_nms_core.calculate_statistics()";

	/**
	 * Task constructor
	 * 
	 * @param period
	 *            task execution period - interval between executions, flat value
	 */
	public CoreCalculateStatisticsTask(Long period) {
		super(period);
	}

	@Override
	protected Connection getConnection() {
		return DBManager.getCoreConnection();
	}

	@Override
	protected void initQueryList() throws SQLException {
		// Only the Oracle branch queues a statement. For MySQL and SQL Server the list stays
		// empty, so maintain logs that there is nothing to run and returns true, and the run is
		// reported as finished normally.
		if (DBManager.getWorkerDatabaseType().equals("MySQL")) {
			// supported, no queries
		} else if (DBManager.getWorkerDatabaseType().equals("Oracle")) {
			queries.add(new MaintenanceQuery("Calculating statistics on CORE database.", calculateStatistics));
		} else if (DBManager.getWorkerDatabaseType().contains("SQL Server")) {
			// supported, no queries
		} else {
			databaseSupported = false;
			logger.error("Unsupported database type: " + DBManager.getWorkerDatabaseType());
		}
	}

	@Override
	protected void execute() {
		try {
			logger.info("Calculate statistics (core) task started.");
			if (databaseSupported) {
				if (maintain(queries)) {
					logger.info("Calculate statistics (core) task finished normally.");
				} else {
					logger.error("Calculate statistics (core) task finished with an error.");
				}
			} else {
				logger.error(String.format("Unsupported database type: %s. Task skipped.",
						DBManager.getWorkerDatabaseType()));
			}
		} catch (Throwable t) {
			logger.error("Calculate statistics (core) task finished with an error.", t);
		}
	}
}
