/*
 * Runs table maintenance on the worker schema's event tables, with statements chosen by database
 * type. initQueryList fills the inherited queries list: for MySQL, analyze and then optimize of
 * OSS_EVENT and OSS_EVENT_PARENT; for Oracle, a single stored procedure call. execute hands that
 * list to maintain and logs by its boolean result. When databaseSupported is false, execute only
 * logs and skips.
 */
package com.brireria.eNmsWorkers.eBackgroundManager.concurrent.tasks;

import com.brireria.eNetworkManagementSystem.db.utils.DBManager;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Maintains event tables.
 *
 */
public class EventsMaintenanceTask extends AbstractMaintenanceTask {
    /*
     * Queries that perform maintenance.
     */
    protected final String analyzeMySQL = "analyze table OSS_EVENT";
    protected final String analyzeJoinTableMySQL = "analyze table OSS_EVENT_PARENT";
    protected final String optimizeMySQL = "optimize table OSS_EVENT";
    protected final String optimizeJoinTableMySQL = "optimize table OSS_EVENT_PARENT";

    public EventsMaintenanceTask(Long period) {
        super(period);
    }

    @Override
    public void initQueryList() throws SQLException {
        // "MySQL" and "Oracle" must match exactly, while SQL Server is matched by substring. A SQL
        // Server type adds no query and leaves databaseSupported as it was; any other type clears
        // the flag and logs.
        if (DBManager.getWorkerDatabaseType().equals("MySQL")) {
            // Both analyses are added before both optimizations, so the list holds them in that
            // order.
            queries.add(new MaintenanceQuery("Analyze OSS_EVENT", analyzeMySQL));
            queries.add(new MaintenanceQuery("Analyze OSS_EVENT_PARENT", analyzeJoinTableMySQL));
            queries.add(new MaintenanceQuery("Optimize OSS_EVENT", optimizeMySQL));
            queries.add(new MaintenanceQuery("Optimize OSS_EVENT_PARENT", optimizeJoinTableMySQL));
        } else if (DBManager.getWorkerDatabaseType().equals("Oracle")) {
            queries.add(new MaintenanceQuery("Maintenance Events",
                    "call vx_nms_agg.event_maintenance()"));
        } else if (!DBManager.getWorkerDatabaseType().contains("SQL Server")) {
            databaseSupported = false;
            logger.error("Unsupported database type: " + DBManager.getWorkerDatabaseType());
        }
    }

    @Override
    protected void execute() {
        try {
            logger.info("Events maintenance task started.");

            if (databaseSupported) {
                if (maintain(queries)) {
                    logger.info("Events maintenance task finished normally.");
                } else {
                    logger.error("Events maintenance task finished with an error.");
                }
            } else {
                logger.error(String.format("Unsupported database type: %s. Task skipped.",
                        DBManager.getWorkerDatabaseType()));
            }
        } catch (Throwable t) {
            // Catching Throwable keeps every failure, not only SQL errors, inside this method,
            // where it is only logged.
            logger.error("Events maintenance task finished with an error.", t);
        }
    }

    @Override
    protected Connection getConnection() {
        return DBManager.getWorkerConnection();
    }
}
