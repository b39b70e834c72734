/*
 * Deletes stored data of sensors listed as removed in the RemovedEntityRegistry, then clears those
 * sensors from the registry. execute wraps clean, which opens one worker connection and picks a
 * path by database type. On Oracle, one stored-procedure call per sensor does the work; elsewhere,
 * six prepared deletes run per sensor through removeData, and the row-limited ones repeat until a
 * batch comes back short. The task's remaining time is checked before each call or batch.
 * Statements are held in fields so cancelExecutables can cancel whichever one is running. Only
 * sensors whose work fully finished are cleared, in a finally block after everything is closed.
 */
package com.brireria.eNmsWorkers.eBackgroundManager.concurrent.tasks;

import com.brireria.eNetworkManagementSystem.db.utils.DBManager;
import com.brireria.eNetworkManagementSystem.db.utils.RemovedEntityRegistry;
import com.brireria.eNmsWorkers.eBackgroundManager.concurrent.scheduler.PeriodicalTask;
import com.brireria.eNmsWorkers.eBackgroundManager.concurrent.scheduler.TaskTimeoutException;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.concurrent.TimeUnit;

/**
 * Task for cleaning data of removed sensors.
 */
public class WarehouseSensorDataCleanerTask extends PeriodicalTask {
	/**
	 * Row cap for the four level deletes, and the count removeData compares each batch result
	 * against to decide whether to delete again.
	 */
	private static final int PACKAGE_SIZE = 1000;

	/**
	 * Per-level delete SQL, built in the constructor in the worker database's dialect; each
	 * execution removes at most PACKAGE_SIZE rows of one sensor.
	 */
	private final String deleteDataLv1;
	private final String deleteDataLv2;
	private final String deleteDataLv3;
	private final String deleteDataLv4;
	/**
	 * These deletes carry no row limit, so one execution removes all of a sensor's rows.
	 * removeData stops after that one call unless exactly PACKAGE_SIZE rows were deleted, in which
	 * case a second call removes 0.
	 */
	private final String deleteFromAggDates = "DELETE FROM OSS_SENSOR_AGG_DATES WHERE SENSOR_FK = ?";
	private final String deleteFromAggProfileJoinTable = "DELETE FROM OSS_AGG_PROFILE2SENSOR WHERE SENSOR_FK = ?";

	/**
	 * Runs only when the worker database type contains Oracle, and replaces all six deletes for
	 * each sensor.
	 */
	private final String callSensorDataCleanerProcedure = "call vx_nms_agg.sensor_data_cleaner(?)";

	private Connection workerConnection = null;

	/**
	 * Held in fields, not locals, so cancelExecutables can cancel the statement that clean is
	 * running at that moment.
	 */
	private PreparedStatement deleteDataLv1PS = null;
	private PreparedStatement deleteDataLv2PS = null;
	private PreparedStatement deleteDataLv3PS = null;
	private PreparedStatement deleteDataLv4PS = null;
	private PreparedStatement deleteFromAggDatesPS = null;
	private PreparedStatement deleteFromAggProfileJoinTablePS = null;
	private CallableStatement sensorDataCleanerProcedure = null;

	public WarehouseSensorDataCleanerTask(Long period) {
		super(period);

		// Chooses the row-limit syntax: LIMIT for MySQL, ROWNUM for any type containing Oracle,
		// and for every other type SET ROWCOUNT, reset to 0 after the delete.
		if (DBManager.getWorkerDatabaseType().equals("MySQL")) {
			deleteDataLv1 = new String("DELETE FROM OSS_SENSOR_DATA_1 WHERE SENSOR_DATA_SENSOR_FK = ? limit "
					+ PACKAGE_SIZE);
			deleteDataLv2 = new String("DELETE FROM OSS_SENSOR_DATA_2 WHERE SENSOR_DATA_SENSOR_FK = ? limit "
					+ PACKAGE_SIZE);
			deleteDataLv3 = new String("DELETE FROM OSS_SENSOR_DATA_3 WHERE SENSOR_DATA_SENSOR_FK = ? limit "
					+ PACKAGE_SIZE);
			deleteDataLv4 = new String("DELETE FROM OSS_SENSOR_DATA_4 WHERE SENSOR_DATA_SENSOR_FK = ? limit "
					+ PACKAGE_SIZE);
		} else if (DBManager.getWorkerDatabaseType().contains("Oracle")) {
			deleteDataLv1 = new String("DELETE FROM OSS_SENSOR_DATA_1 WHERE SENSOR_DATA_SENSOR_FK = ? AND ROWNUM <= "
					+ PACKAGE_SIZE);
			deleteDataLv2 = new String("DELETE FROM OSS_SENSOR_DATA_2 WHERE SENSOR_DATA_SENSOR_FK = ? AND ROWNUM <= "
					+ PACKAGE_SIZE);
			deleteDataLv3 = new String("DELETE FROM OSS_SENSOR_DATA_3 WHERE SENSOR_DATA_SENSOR_FK = ? AND ROWNUM <= "
					+ PACKAGE_SIZE);
			deleteDataLv4 = new String("DELETE FROM OSS_SENSOR_DATA_4 WHERE SENSOR_DATA_SENSOR_FK = ? AND ROWNUM <= "
					+ PACKAGE_SIZE);
		} else {
			deleteDataLv1 = new String("SET ROWCOUNT " + PACKAGE_SIZE
					+ " DELETE FROM OSS_SENSOR_DATA_1 WHERE SENSOR_DATA_SENSOR_FK = ? SET ROWCOUNT 0");
			deleteDataLv2 = new String("SET ROWCOUNT " + PACKAGE_SIZE
					+ " DELETE FROM OSS_SENSOR_DATA_2 WHERE SENSOR_DATA_SENSOR_FK = ? SET ROWCOUNT 0");
			deleteDataLv3 = new String("SET ROWCOUNT " + PACKAGE_SIZE
					+ " DELETE FROM OSS_SENSOR_DATA_3 WHERE SENSOR_DATA_SENSOR_FK = ? SET ROWCOUNT 0");
			deleteDataLv4 = new String("SET ROWCOUNT " + PACKAGE_SIZE
					+ " DELETE FROM OSS_SENSOR_DATA_4 WHERE SENSOR_DATA_SENSOR_FK = ? SET ROWCOUNT 0");
		}
	}

	@Override
	public void execute() {
		// Catches every Throwable, including TaskTimeoutException and SQLException from clean, so
		// a failed run is only logged.
		try {
			logger.info("Removing sensors data.");
			clean();
			logger.info("Removing senosrs data finished normally.");
		} catch (Throwable t) {
			logger.error("Removing senosrs data finished with an error.", t);
		}
	}

	private void clean() throws SQLException, TaskTimeoutException {
		Collection<Long> entityIds = RemovedEntityRegistry
				.getRemovedEntityRegistryByType("SENSOR");

		// A null or empty list from the registry means nothing to do: no connection is opened and
		// the registry is not touched.
		if (entityIds != null) {
			if (logger.isDebugEnabled()) {
				logger.debug(String.format("Removing data for %d sensors.", entityIds.size()));
			}

			if (!entityIds.isEmpty()) {
				// Receives only sensors whose cleanup fully completed; the finally block clears
				// just these from the registry.
				Collection<Long> cleaningCompletedEntityIds = new ArrayList<Long>();
				try {

					workerConnection = DBManager.getWorkerConnection();

					if (workerConnection != null) {
						// Uses the same contains("Oracle") test as the constructor. Oracle workers
						// hand each sensor to one procedure call, and the six delete statements
						// are prepared only on the other path.
						if (DBManager.getWorkerDatabaseType().contains("Oracle")) {
							if (!canceled) {
								// Prepared only after the canceled check passes, then reused for
								// every sensor with a new id bound each time.
								sensorDataCleanerProcedure = workerConnection.prepareCall(callSensorDataCleanerProcedure);
								for (Long id : entityIds) {
									if (logger.isInfoEnabled()) {
										logger.info(String.format("Removing data for sensor id: %d.", id));
									}

									sensorDataCleanerProcedure.setLong(1, id);
									// Same deadline rule as removeData: no timeout when the
									// remaining time is null, and a TaskTimeoutException at zero
									// or less, since a JDBC timeout of 0 would mean no limit.
									if (timeLeft(TimeUnit.SECONDS) != null) {
										int timeLeft = timeLeft(TimeUnit.SECONDS).intValue();
										if (timeLeft <= 0) {
											throw new TaskTimeoutException();
										}
										sensorDataCleanerProcedure.setQueryTimeout(timeLeft);
									}
									sensorDataCleanerProcedure.execute();

									// Added only after the procedure returned, so a timeout or SQL
									// error leaves this sensor and all later ones in the registry.
									cleaningCompletedEntityIds.add(id);
								}
							} else {
								logger.info("Task is canceled.");
							}
						} else {
							// All six statements are prepared before the loop and reused for every
							// sensor; only the bound id changes.
							deleteDataLv1PS = workerConnection.prepareStatement(deleteDataLv1);
							deleteDataLv2PS = workerConnection.prepareStatement(deleteDataLv2);
							deleteDataLv3PS = workerConnection.prepareStatement(deleteDataLv3);
							deleteDataLv4PS = workerConnection.prepareStatement(deleteDataLv4);
							deleteFromAggDatesPS = workerConnection.prepareStatement(deleteFromAggDates);
							deleteFromAggProfileJoinTablePS = workerConnection
									.prepareStatement(deleteFromAggProfileJoinTable);

							if (!canceled) {
								for (Long id : entityIds) {
									if (logger.isInfoEnabled()) {
										logger.info(String.format("Removing data for sensor id: %d.", id));
									}

									// Level tables are emptied first, then the aggregation dates
									// and profile join rows. A failure at any step skips the add
									// below, so the sensor stays registered and all six deletes
									// run for it again on a later run.
									logger.debug("Removing data from level 1.");
									removeData(deleteDataLv1PS, id);
									logger.debug("Removing data from level 2.");
									removeData(deleteDataLv2PS, id);
									logger.debug("Removing data from level 3.");
									removeData(deleteDataLv3PS, id);
									logger.debug("Removing data from level 4.");
									removeData(deleteDataLv4PS, id);
									logger.debug("Removing data from aggregation dates table.");
									removeData(deleteFromAggDatesPS, id);
									logger.debug("Removing data from aggregation profile join table.");
									removeData(deleteFromAggProfileJoinTablePS, id);

									cleaningCompletedEntityIds.add(id);
								}
							} else {
								logger.info("Task is canceled.");
							}
						}
					} else {
						logger.warn("Cannot acquire worker database connection. Skipping task execution.");
					}
				} finally {
					// Runs on success, timeout and failure alike, closing every statement of
					// either path and the connection before the finished sensors are cleared.
					close(sensorDataCleanerProcedure);
					close(deleteDataLv1PS);
					close(deleteDataLv2PS);
					close(deleteDataLv3PS);
					close(deleteDataLv4PS);
					close(deleteFromAggDatesPS);
					close(deleteFromAggProfileJoinTablePS);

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
	 * Deletes in batches until one returns fewer than PACKAGE_SIZE rows. For example, 1500 level
	 * rows take batches of 1000 and 500; exactly 1000 rows take 1000 and then 0.
	 */
	private void removeData(PreparedStatement preparedStatement, Long sensorId) throws SQLException,
			TaskTimeoutException {
		if (preparedStatement == null) {
			throw new IllegalArgumentException("Prepared statement must not be null.");
		}

		if (sensorId == null) {
			throw new IllegalArgumentException("Sensor id must not be null.");
		}

		preparedStatement.setLong(1, sensorId);

		int result = PACKAGE_SIZE;

		while (result == PACKAGE_SIZE) {
			// When the remaining time is null, no timeout is set. Otherwise the remaining seconds
			// limit each batch, and zero or less throws TaskTimeoutException out through clean.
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
		cancel(sensorDataCleanerProcedure);
		cancel(deleteDataLv1PS);
		cancel(deleteDataLv2PS);
		cancel(deleteDataLv3PS);
		cancel(deleteDataLv4PS);
		cancel(deleteFromAggDatesPS);
		cancel(deleteFromAggProfileJoinTablePS);
	}

}
