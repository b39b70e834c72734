/*
 * Runs one stored procedure that aggregates sensor data in the worker schema. The constructor
 * picks the call for the worker database type once. execute runs that call through aggregate on
 * each run, or only logs when no call was picked.
 */
package com.brireria.eNmsWorkers.eBackgroundManager.concurrent.tasks;

import com.brireria.eNetworkManagementSystem.db.utils.DBManager;

import java.sql.Connection;

/**
 * This task aggregates data between different sensor registries.
 * It executes a provided query depending of database type.
 * Queries supported:
 * <ul>
 * <li>MySQL: call aggregate_sensors()</li>
 * <li>Oracle: call vx_nms_agg.aggregate_sensors()</li>
 * <li>SQL Server: EXECUTE [sp_AggregateSensors]</li>
 * </ul>
 *
 */
public class SensorsAggregationTask extends AbstractAggregationTask {

    private final String executeProcedureMysql = "call aggregate_sensors()";

    private final String executeProcedureOracle = "call vx_nms_agg.aggregate_sensors()";

    private final String executeProcedureMssql = "EXECUTE [sp_AggregateSensors]";

    private String query;

    public SensorsAggregationTask(Long period) {
        super(period);
        // "MySQL" and "Oracle" must match exactly, while any type containing "SQL Server" matches.
        // For other types, query stays null and databaseSupported is cleared, so execute never
        // passes a null query to aggregate.
        if (DBManager.getWorkerDatabaseType().equals("MySQL")) {
            query = executeProcedureMysql;
        } else if (DBManager.getWorkerDatabaseType().equals("Oracle")) {
            query = executeProcedureOracle;
        } else if (DBManager.getWorkerDatabaseType().contains("SQL Server")) {
            query = executeProcedureMssql;
        } else {
            databaseSupported = false;
            logger.error("Unsupported database type: " + DBManager.getWorkerDatabaseType());
        }
    }

    @Override
    public void execute() {
        try {
            logger.info("Sensor aggregation task started.");

            if (databaseSupported) {
                aggregate(query);

                logger.info("Sensor aggregation task finished normally.");
            } else {
                logger.error(String.format("Unsupported database type: %s. Task skipped.",
                        DBManager.getWorkerDatabaseType()));
            }
        } catch (Throwable t) {
            logger.error("Sensor aggregation task finished with an error.", t);
        }
    }

    @Override
    protected Connection getConnection() {
        return DBManager.getWorkerConnection();
    }
}
