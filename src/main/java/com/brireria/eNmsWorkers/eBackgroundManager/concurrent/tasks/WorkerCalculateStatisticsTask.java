/*
 * Runs the worker database's statistics-refresh procedure through the maintenance framework it
 * extends. initQueryList fills queries according to database type, and execute passes them to
 * maintain only while the type is supported.
 */
package com.brireria.eNmsWorkers.eBackgroundManager.concurrent.tasks;

import com.brireria.eNetworkManagementSystem.db.utils.DBManager;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Task for refreshing db statistics.
 */
public class WorkerCalculateStatisticsTask extends AbstractMaintenanceTask {

	protected final String calculateStatistics = "call vx_nms_agg.calculate_statistics()";
	
	public WorkerCalculateStatisticsTask(Long period) {
		super(period);
	}

	@Override
	protected Connection getConnection() {
		return DBManager.getWorkerConnection();
	}
	
	@Override 
	protected void initQueryList() throws SQLException {
		// By type: MySQL adds nothing; exactly "Oracle" adds the procedure call; a type containing
		// "SQL Server" adds nothing; any other value, such as "Oracle Database", marks the
		// database unsupported.
		if (!DBManager.getWorkerDatabaseType().equals("MySQL")) {
			if (DBManager.getWorkerDatabaseType().equals("Oracle")) {
				queries.add(new MaintenanceQuery("Calculating statistics on WORKER database.", calculateStatistics));
			} else if (!DBManager.getWorkerDatabaseType().contains("SQL Server")) {
				databaseSupported = false;
				logger.error("Unsupported database type: " + DBManager.getWorkerDatabaseType());
			}
		}
	}
	
	@Override
	protected void execute() {
		// Catches every Throwable so nothing leaves execute; a false result from maintain is
		// logged with the same error message.
		try {
			logger.info("Calculate statistics (worker) task started.");
			if (databaseSupported) {
				if (maintain(queries)) {
					logger.info("Calculate statistics (worker) task finished normally.");
				} else {
					logger.error("Calculate statistics (worker) task finished with an error.");
				}
			} else {
				logger.error(String.format("Unsupported database type: %s. Task skipped.", DBManager
						.getWorkerDatabaseType()));
			}
		} catch (Throwable t) {
			logger.error("Calculate statistics (worker) task finished with an error.", t);
		}
	}

}
