/*
 * Periodically calls the counter aggregation procedure on the worker database through the base
 * class aggregate. The procedure text is chosen once in the constructor from the worker database
 * type. MySQL and SQL Server (matched as a substring) get their own forms, and every other type
 * falls back to the Oracle form, so databaseSupported is never cleared here.
 */
package com.brireria.eNmsWorkers.eBackgroundManager.concurrent.tasks;

import com.brireria.eNetworkManagementSystem.db.utils.DBManager;

import java.sql.Connection;

/**
 * Counter aggregation task.
 * 
 *
 */
public class CountersAggregationTask extends AbstractAggregationTask {

	private final String executeProcedureMysql = "call aggregate_counters()";
	private final String executeProcedureOracle = "call vx_nms_agg.aggregate_counters()";
	private final String executeProcedureMssql = "EXECUTE [sp_AggregateCounters]";

	private String query;

	/**
	 * Task constructor
	 * 
	 * @param period
	 *            task execution period - interval between executions, flat value
	 */
	public CountersAggregationTask(Long period) {
		// The choice is fixed at construction, so DBManager must already report the worker
		// database type when this bean is created.
		super(period);

		if (DBManager.getWorkerDatabaseType().equals("MySQL")) {
			query = executeProcedureMysql;
		} else if (DBManager.getWorkerDatabaseType().contains("SQL Server")) {
			query = executeProcedureMssql;
		} else {
			query = executeProcedureOracle;
		}
	}

	@Override
	public void execute() {
		try {
			logger.info("Counter aggregation task started.");
			if (databaseSupported) {
				// Completing without an exception is logged as normal, including when aggregate
				// only warned about a missing connection.
				aggregate(query);
				logger.info("Counter aggregation task finished normally.");
			} else {
				logger.error(
						String.format("Unsupported database type: %s. Task skipped.", DBManager.getWorkerDatabaseType()));
			}
		} catch (Throwable t) {
			logger.error("Counter aggregation task finished with an error.", t);
		}
	}

	@Override
	protected Connection getConnection() {
		return DBManager.getWorkerConnection();
	}
}
