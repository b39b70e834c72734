/*
 * Maintains the four counter data tables on the worker database. For MySQL it queues eight
 * statements: analyze for levels 1 to 4, then optimize for the same tables. Oracle gets the shared
 * counter maintenance procedure, SQL Server gets none, and other types mark the task unsupported.
 * execute runs the list through maintain and logs whether every statement succeeded.
 */
package com.brireria.eNmsWorkers.eBackgroundManager.concurrent.tasks;

import com.brireria.eNetworkManagementSystem.db.utils.DBManager;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Maintenance task for counter tables
 * 
 *
 */
public class CountersMaintenanceTask extends AbstractMaintenanceTask {

	/**
	 * One table per level, 1 to 4. The analyze and optimize constants name the same four tables.
	 */
	protected final String analyzeLv1MySQL = "analyze table OSS_COUNTER_DATA_1";
	protected final String analyzeLv2MySQL = "analyze table OSS_COUNTER_DATA_2";
	protected final String analyzeLv3MySQL = "analyze table OSS_COUNTER_DATA_3";
	protected final String analyzeLv4MySQL = "analyze table OSS_COUNTER_DATA_4";

	protected final String optimizeLv1MySQL = "optimize table OSS_COUNTER_DATA_1";
	protected final String optimizeLv2MySQL = "optimize table OSS_COUNTER_DATA_2";
	protected final String optimizeLv3MySQL = "optimize table OSS_COUNTER_DATA_3";
	protected final String optimizeLv4MySQL = "optimize table OSS_COUNTER_DATA_4";

	/**
	 * Task constructor
	 * 
	 * @param period
	 *            task execution period - interval between executions, flat value
	 */
	public CountersMaintenanceTask(Long period) {
		super(period);
	}

	@Override
	public void initQueryList() throws SQLException {
		if (DBManager.getWorkerDatabaseType().equals("MySQL")) {
			queries.add(new MaintenanceQuery("Analyze lv 1", analyzeLv1MySQL));
			queries.add(new MaintenanceQuery("Analyze lv 2", analyzeLv2MySQL));
			queries.add(new MaintenanceQuery("Analyze lv 3", analyzeLv3MySQL));
			queries.add(new MaintenanceQuery("Analyze lv 4", analyzeLv4MySQL));

			// maintain runs entries in list order, so all four analyzes finish before any
			// optimize. A failing table does not stop the others.
			queries.add(new MaintenanceQuery("Optimize lv 1", optimizeLv1MySQL));
			queries.add(new MaintenanceQuery("Optimize lv 2", optimizeLv2MySQL));
			queries.add(new MaintenanceQuery("Optimize lv 3", optimizeLv3MySQL));
			queries.add(new MaintenanceQuery("Optimize lv 4", optimizeLv4MySQL));
		} else if (DBManager.getWorkerDatabaseType().equals("Oracle")) {
			queries.add(new MaintenanceQuery("Counters maintenance task", maintenanceCounter));
		} else if (DBManager.getWorkerDatabaseType().contains("SQL Server")) {
			// supported, no maintenance queries
		} else {
			databaseSupported = false;
			logger.error("Unsupported database type: " + DBManager.getWorkerDatabaseType());
		}
	}

	@Override
	public void execute() {
		// A false result from maintain, or any thrown error, is logged as an error and not
		// propagated.
		try {
			logger.info("Counter maintenance task started.");
			if (databaseSupported) {
				if (maintain(queries)) {
					logger.info("Counter maintenance task finished normally.");
				} else {
					logger.error("Counter maintenance task finished with an error.");
				}
			} else {
				logger.error(
						String.format("Unsupported database type: %s. Task skipped.", DBManager.getWorkerDatabaseType()));
			}
		} catch (Throwable t) {
			logger.error("Counter maintenance task finished with an error.", t);
		}
	}

	/**
	 * Both the query choice and the connection come from the worker database.
	 */
	@Override
	protected Connection getConnection() {
		return DBManager.getWorkerConnection();
	}
}
