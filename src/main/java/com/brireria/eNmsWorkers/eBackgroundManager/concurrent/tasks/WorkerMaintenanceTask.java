/*
 * Builds SQL Server index defragmentation and database shrink queries for the worker database and
 * runs them through the maintenance framework it extends. initQueryList decides the query list by
 * database type, and execute hands it to maintain only while the type is supported.
 */
package com.brireria.eNmsWorkers.eBackgroundManager.concurrent.tasks;

import com.brireria.eNetworkManagementSystem.db.utils.DBManager;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Task for rebulding indexes.
 */
public class WorkerMaintenanceTask extends AbstractMaintenanceTask {

	private final String fixIndexesMssql = "EXECUTE [sp_IndexDefrag]";
	private final String optimizeMSSQL = "DBCC SHRINKDATABASE(%s, TRUNCATEONLY)";

	public WorkerMaintenanceTask(Long period) {
		super(period);
	}

	@Override
	protected Connection getConnection() {
		return DBManager.getWorkerConnection();
	}
	
	@Override
	protected void initQueryList() throws SQLException {
		// MySQL and Oracle add no queries and leave databaseSupported unchanged.
		if (DBManager.getWorkerDatabaseType().equals("MySQL") || DBManager.getWorkerDatabaseType().equals("Oracle")) {
			// nothing to do
		} else if (DBManager.getWorkerDatabaseType().contains("SQL Server")) {
			queries.add(new MaintenanceQuery("Rebulding and reorganizing indexes on WORKER database.",
					fixIndexesMssql));
			
			// Opens a separate worker connection only to read its catalog name, and closes it in
			// finally even if getCatalog throws.
			String databaseName = null;
			Connection connection = null;
			try {
				connection = DBManager.getWorkerConnection();
				databaseName = connection.getCatalog();
			} finally {
				close(connection);
			}
			
			// A null or empty catalog drops the shrink and keeps only defragmentation. Otherwise
			// the name fills %s, so a catalog named WORKERDB gives DBCC SHRINKDATABASE(WORKERDB,
			// TRUNCATEONLY).
			if (databaseName != null && !databaseName.isEmpty()) {
				queries.add(new MaintenanceQuery("Shrink database", String.format(optimizeMSSQL, databaseName)));
			} else {
				logger.warn("Worker MSSQL database will not be shrunk. Database name not found.");
			}
		} else {
			databaseSupported = false;
			logger.error("Unsupported database type: " + DBManager.getWorkerDatabaseType());
		}
	}
	
	@Override
	protected void execute() {
		// Catches every Throwable so nothing leaves execute; a false result from maintain is
		// logged as an error too.
		try {
			logger.info("Worker maintenance task started.");
			if (databaseSupported) {
				if (maintain(queries)) {
					logger.info("Worker maintenance task finished normally.");
				} else {
					logger.error("Worker maintenance task finished with an error.");
				}
			} else {
				logger.error(String.format("Unsupported database type: %s. Task skipped.", DBManager
						.getWorkerDatabaseType()));
			}
		} catch (Throwable t) {
			logger.error("Worker maintenance task finished with an error.", t);
		}
	}

}
