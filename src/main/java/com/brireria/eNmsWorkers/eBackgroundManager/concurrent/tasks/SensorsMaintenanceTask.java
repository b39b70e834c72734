/*
 * Runs maintenance on the four sensor data tables of the worker schema, OSS_SENSOR_DATA_1 to
 * OSS_SENSOR_DATA_4. initQueryList fills the inherited queries list by database type. For MySQL it
 * adds an analyze of each table followed by an optimize of each; for Oracle, a single procedure
 * call. execute passes the list to maintain and logs success or error from its boolean result.
 * When databaseSupported is false, execute logs and skips the run.
 */
package com.brireria.eNmsWorkers.eBackgroundManager.concurrent.tasks;

import com.brireria.eNetworkManagementSystem.db.utils.DBManager;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Maintains sensor tables.
 *
 */
public class SensorsMaintenanceTask extends AbstractMaintenanceTask {

    /*
     * Queries that perform maintenance.
     */
    protected final String analyzeLv1MySQL = "analyze table OSS_SENSOR_DATA_1";
    protected final String analyzeLv2MySQL = "analyze table OSS_SENSOR_DATA_2";
    protected final String analyzeLv3MySQL = "analyze table OSS_SENSOR_DATA_3";
    protected final String analyzeLv4MySQL = "analyze table OSS_SENSOR_DATA_4";
    protected final String optimizeLv1MySQL = "optimize table OSS_SENSOR_DATA_1";
    protected final String optimizeLv2MySQL = "optimize table OSS_SENSOR_DATA_2";
    protected final String optimizeLv3MySQL = "optimize table OSS_SENSOR_DATA_3";
    protected final String optimizeLv4MySQL = "optimize table OSS_SENSOR_DATA_4";
    protected final String optimizeMSSQL = "DBCC SHRINKDATABASE(%s, TRUNCATEONLY)";

    public SensorsMaintenanceTask(Long period) {
        super(period);
    }

    @Override
    public void initQueryList() throws SQLException {
        // Only an exact "MySQL" or "Oracle" adds queries. A type containing "SQL Server" adds
        // nothing and keeps databaseSupported unchanged. Any other type clears the flag and logs
        // an error.
        if (DBManager.getWorkerDatabaseType().equals("MySQL")) {
            // All four analyses go in before the optimizations, so maintain receives analyze 1 to
            // 4 and then optimize 1 to 4.
            queries.add(new MaintenanceQuery("Analyze lv 1", analyzeLv1MySQL));
            queries.add(new MaintenanceQuery("Analyze lv 2", analyzeLv2MySQL));
            queries.add(new MaintenanceQuery("Analyze lv 3", analyzeLv3MySQL));
            queries.add(new MaintenanceQuery("Analyze lv 4", analyzeLv4MySQL));
            queries.add(new MaintenanceQuery("Optimize lv 1", optimizeLv1MySQL));
            queries.add(new MaintenanceQuery("Optimize lv 2", optimizeLv2MySQL));
            queries.add(new MaintenanceQuery("Optimize lv 3", optimizeLv3MySQL));
            queries.add(new MaintenanceQuery("Optimize lv 4", optimizeLv4MySQL));
        } else if (DBManager.getWorkerDatabaseType().equals("Oracle")) {
            queries.add(new MaintenanceQuery("Maintenance sensors",
                    "call vx_nms_agg.sensor_maintenance()"));
        } else if (!DBManager.getWorkerDatabaseType().contains("SQL Server")) {
            databaseSupported = false;
            logger.error("Unsupported database type: " + DBManager.getWorkerDatabaseType());
        }
    }

    @Override
    public void execute() {
        try {
            logger.info("Sensor maintenance task started.");

            if (databaseSupported) {
                // A false result from maintain is logged as an error but raises nothing.
                if (maintain(queries)) {
                    logger.info("Sensor maintenance task finished normally.");
                } else {
                    logger.error("Sensor maintenance task finished with an error.");
                }
            } else {
                logger.error(String.format("Unsupported database type: %s. Task skipped.",
                        DBManager.getWorkerDatabaseType()));
            }
        } catch (Throwable t) {
            logger.error("Sensor maintenance task finished with an error.", t);
        }
    }

    @Override
    protected Connection getConnection() {
        return DBManager.getWorkerConnection();
    }
}
