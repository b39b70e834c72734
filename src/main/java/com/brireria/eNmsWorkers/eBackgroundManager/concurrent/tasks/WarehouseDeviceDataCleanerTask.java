/*
 * Deletes interface-state rows of devices listed as removed in the RemovedEntityRegistry, then
 * clears those devices from the registry. execute wraps clean, which opens one worker connection
 * and one prepared statement. Both are kept in fields so that cancelExecutables can cancel the
 * running delete. For each device id, removeData repeats a row-limited delete until a batch comes
 * back short, checking the task's remaining time before each batch. Only ids whose deletes all
 * finished are removed from the registry, in a finally block after the statement and connection
 * are closed.
 */
package com.brireria.eNmsWorkers.eBackgroundManager.concurrent.tasks;

import com.brireria.eNetworkManagementSystem.db.utils.DBManager;
import com.brireria.eNetworkManagementSystem.db.utils.RemovedEntityRegistry;
import com.brireria.eNmsWorkers.eBackgroundManager.concurrent.scheduler.PeriodicalTask;
import com.brireria.eNmsWorkers.eBackgroundManager.concurrent.scheduler.TaskTimeoutException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

/**
 * Task for cleaning data of removed devices.
 */
public class WarehouseDeviceDataCleanerTask extends PeriodicalTask {
	/**
	 * Row cap per delete execution, and also the test removeData uses to keep going: only a batch
	 * of exactly this many rows can mean more rows remain.
	 */
	private static final int PACKAGE_SIZE = 1000;

	private final String deleteFromInterfaceStates;

	private Connection workerConnection = null;
	private PreparedStatement deleteFromInterfaceStatesPS = null;

	public WarehouseDeviceDataCleanerTask(Long period) {
		super(period);
		// The delete removes at most PACKAGE_SIZE rows per execution, in the form of the worker
		// database's dialect, as in the sensor and counter cleaners.
		if (DBManager.getWorkerDatabaseType().equals("MySQL")) {
			deleteFromInterfaceStates = "DELETE FROM OSS_INTERFACE_STATES WHERE DEVICE_FK = ? limit " + PACKAGE_SIZE;
		} else if (DBManager.getWorkerDatabaseType().contains("Oracle")) {
			deleteFromInterfaceStates = "DELETE FROM OSS_INTERFACE_STATES WHERE DEVICE_FK = ? AND ROWNUM <= " + PACKAGE_SIZE;
		} else {
			// For any other database type, the T-SQL form caps the delete with SET ROWCOUNT and
			// then resets it to 0, so the limit does not stay on the session.
			deleteFromInterfaceStates = "SET ROWCOUNT " + PACKAGE_SIZE + " DELETE FROM OSS_INTERFACE_STATES WHERE DEVICE_FK = ? SET ROWCOUNT 0";
		}
	}

	@Override
	public void execute() {
		// Catches every Throwable, including TaskTimeoutException and SQLException from clean, so
		// no exception leaves execute and a failed run is only logged.
		try {
			logger.info("Removing data for deleted devices.");
			clean();
			logger.info("Removing device data finished normally.");
		} catch (Throwable t) {
			logger.error("Removing device data finished with an error.", t);
		}
	}

	private void clean() throws SQLException, TaskTimeoutException {
		Collection<Long> entityIds = RemovedEntityRegistry
				.getRemovedEntityRegistryByType("DEVICE");

		// A null or empty list from the registry means nothing to do: no connection is opened and
		// the registry is not touched.
		if (entityIds != null) {
			if (logger.isDebugEnabled()) {
				logger.debug(String.format("Removing data for %d devices.", entityIds.size()));
			}

			if (!entityIds.isEmpty()) {
				// Receives an id only after all its rows are gone. If removeData throws midway,
				// that id and the ones after it never get here and stay in the registry for a
				// later run.
				Collection<Long> cleaningCompletedEntityIds = new ArrayList<Long>();
				try {

					// Connection and statement go into fields rather than locals so that
					// cancelExecutables can reach the statement while clean is blocked in
					// executeUpdate.
					workerConnection = DBManager.getWorkerConnection();

					if (workerConnection != null) {
						deleteFromInterfaceStatesPS = workerConnection.prepareStatement(deleteFromInterfaceStates);

						// Canceled is read once, before the loop; the loop itself does not read it
						// again.
						if (!canceled) {
							for (Long id : entityIds) {
								if (logger.isInfoEnabled()) {
									logger.info(String.format("Removing data for device id: %d.", id));
								}

								logger.debug("Removing data from interface states table.");
								removeData(deleteFromInterfaceStatesPS, id);

								cleaningCompletedEntityIds.add(id);
							}
						} else {
							logger.info("Task is canceled.");
						}
					} else {
						logger.warn("Cannot acquire worker database connection. Skipping task execution.");
					}
				} finally {
					// Runs on success, timeout and failure alike, so the statement and connection
					// are closed and already finished ids are still cleared even when the loop
					// threw.
					close(deleteFromInterfaceStatesPS);

					close(workerConnection);

					if (cleaningCompletedEntityIds != null && !cleaningCompletedEntityIds.isEmpty()) {
						if (logger.isDebugEnabled()) {
							logger.debug(String.format("Removing %d entries from removed entity registry.",
									cleaningCompletedEntityIds.size()));
						}
						RemovedEntityRegistry.clearRemovedEntityRegistries(cleaningCompletedEntityIds);
					}
				}
			}
		}

	}

	/**
	 * Binds the device id once, then deletes in batches. For example, 2500 matching rows give
	 * batches of 1000, 1000 and 500, stopping at 500; exactly 2000 rows need a third batch that
	 * removes 0.
	 */
	private void removeData(PreparedStatement preparedStatement, Long id) throws SQLException, TaskTimeoutException {
		if (preparedStatement == null) {
			throw new IllegalArgumentException("Prepared statement must not be null.");
		}

		if (id == null) {
			throw new IllegalArgumentException("Id must not be null.");
		}

		preparedStatement.setLong(1, id);

		int result = PACKAGE_SIZE;

		while (result == PACKAGE_SIZE) {
			// When the remaining time is null, no query timeout is set. Otherwise the remaining
			// seconds become the statement timeout, and zero or less throws instead, because a
			// JDBC query timeout of 0 means no limit.
			if (timeLeft(TimeUnit.SECONDS) != null) {
				int timeLeft = timeLeft(TimeUnit.SECONDS).intValue();
				if (timeLeft <= 0) {
					throw new TaskTimeoutException();
				}
				preparedStatement.setQueryTimeout(timeLeft);
			}
			result = preparedStatement.executeUpdate();
			if (logger.isDebugEnabled()) {
				logger.debug(String.format("Removed %d records.", result));
			}
		}
	}

	@Override
	public void cancelExecutables() {
		cancel(deleteFromInterfaceStatesPS);
	}

}
