/*
 * Queues maintenance for a SQL Server core database: an index procedure, followed by a shrink of
 * the database named by the connection's catalog. MySQL and Oracle are accepted with no
 * statements, and other types mark the task unsupported. execute runs the list through maintain.
 */
package com.brireria.eNmsWorkers.eBackgroundManager.concurrent.tasks;

import com.brireria.eNetworkManagementSystem.db.utils.DBManager;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Core maintenance workTask
 * 
 *
 */
public class CoreMaintenanceTask extends AbstractMaintenanceTask {

	private final String fixIndexesMssql = "EXECUTE [sp_IndexDefrag]";
	/**
	 * The %s is filled with the catalog name in initQueryList.
	 */
	private final String optimizeMSSQL = "DBCC SHRINKDATABASE(%s, TRUNCATEONLY)";

	/**
	 * Task constructor
	 * 
	 * @param period
	 *            task period
	 */
	public CoreMaintenanceTask(Long period) {
		super(period);
	}

	@Override
	protected Connection getConnection() {
		return DBManager.getCoreConnection();
	}

	@Override
	protected void initQueryList() throws SQLException {
		if (DBManager.getCoreDatabaseType().equals("MySQL")) {
			// supported, no queries
		} else if (DBManager.getCoreDatabaseType().equals("Oracle")) {
			// supported, no queries
		} else if (DBManager.getCoreDatabaseType().contains("SQL Server")) {
			queries.add(new MaintenanceQuery("Rebulding and reorganizing indexes on CORE database.", fixIndexesMssql));

			// A separate connection is opened only to read the catalog name, and it is closed
			// before any task run. Example: catalog coredb gives DBCC SHRINKDATABASE(coredb,
			// TRUNCATEONLY).
			Connection coreConnection = null;
			try {
				coreConnection = DBManager.getCoreConnection();
				String databaseName = coreConnection.getCatalog();
				// With a null or empty name only the shrink is dropped, and the index step stays
				// queued. If getCatalog throws, afterPropertiesSet logs it and the index entry
				// already added remains.
				if (databaseName != null && !databaseName.isEmpty()) {
					queries.add(new MaintenanceQuery("Shrink database", String.format(optimizeMSSQL, databaseName)));
				} else {
					logger.warn("Core MSSQL database will not be shrunk. Database name not found.");
				}
			} finally {
				close(coreConnection);
			}

		} else {
			databaseSupported = false;
			logger.error("Unsupported database type: " + DBManager.getCoreDatabaseType());
		}
	}

	@Override
	protected void execute() {
		try {
			logger.info("Core maintenance task started.");
			if (databaseSupported) {
				if (maintain(queries)) {
					logger.info("Core maintenance task finished normally.");
				} else {
					logger.error("Core maintenance task finished with an error.");
				}
			} else {
				logger.error(String.format("Unsupported database type: %s. Task skipped.",
						DBManager.getCoreDatabaseType()));
			}
		} catch (Throwable t) {
			logger.error("Core maintenance task finished with an error.", t);
		}
	}
}
