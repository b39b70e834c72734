/*
 * Deletes all stored data of the counters listed under "COUNTER" in the removed entity registry,
 * then clears those ids from the registry. The constructor builds delete statements for the
 * database dialect, each removing at most PACKAGE_SIZE rows per call. clean opens one worker
 * connection. For Oracle it calls a stored procedure once per counter; otherwise it runs six
 * deletes per counter through removeData, which repeats each delete until a call removes fewer
 * rows than the package size. The statements live in fields so cancelExecutables can cancel
 * whichever one is running. Each database call gets a timeout taken from the time left in the run.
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
 * This task is removing counter data from tables. Records are removed only for counters that are listed in the
 * removed entity registry; after their data is removed they are cleared from the registry.
 *
 */
public class WarehouseCounterDataCleanerTask extends PeriodicalTask {

    // Number of records to be deleted in one query.
    private static final int PACKAGE_SIZE = 1000;

    /**
     * Built in the constructor with the row limit written into the SQL text, because the limit
     * syntax differs by dialect. The counter id is the only parameter.
     */
    private final String deleteDataLv1;
    private final String deleteDataLv2;
    private final String deleteDataLv3;
    private final String deleteDataLv4;
    private final String deleteFromAggDates = "DELETE FROM OSS_COUNTER_AGG_DATES WHERE COUNTER_FK = ?";
    private final String deleteFromAggProfileJoinTable = "DELETE FROM OSS_AGG_PROFILE2COUNTER WHERE COUNTER_FK = ?";
    private final String callCounterDataCleanerProcedure = "call vx_nms_agg.counter_data_cleaner(?)";

    /**
     * Kept as fields rather than locals so that cancelExecutables can reach the statements clean
     * is using.
     */
    private Connection workerConnection = null;
    private PreparedStatement deleteDataLv1PS = null;
    private PreparedStatement deleteDataLv2PS = null;
    private PreparedStatement deleteDataLv3PS = null;
    private PreparedStatement deleteDataLv4PS = null;
    private PreparedStatement deleteFromAggDatesPS = null;
    private PreparedStatement deleteFromAggProfileJoinTablePS = null;
    private CallableStatement counterDataCleanerProcedure = null;

    public WarehouseCounterDataCleanerTask(Long period) {
        super(period);
        // MySQL is matched exactly and Oracle by substring. Every other type, SQL Server included,
        // gets the SET ROWCOUNT form. That form caps the delete at 1000 rows and then sets the cap
        // back to 0, which means no limit for later statements on the connection.
        if (DBManager.getWorkerDatabaseType().equals("MySQL")) {
            deleteDataLv1 = "DELETE FROM OSS_COUNTER_DATA_1 WHERE COUNTER_FK = ? limit " + PACKAGE_SIZE ;
            deleteDataLv2 = "DELETE FROM OSS_COUNTER_DATA_2 WHERE COUNTER_FK = ? limit " + PACKAGE_SIZE ;
            deleteDataLv3 = "DELETE FROM OSS_COUNTER_DATA_3 WHERE COUNTER_FK = ? limit " + PACKAGE_SIZE ;
            deleteDataLv4 = "DELETE FROM OSS_COUNTER_DATA_4 WHERE COUNTER_FK = ? limit " + PACKAGE_SIZE ;
        } else if (DBManager.getWorkerDatabaseType().contains("Oracle")) {
            deleteDataLv1 = "DELETE FROM OSS_COUNTER_DATA_1 WHERE COUNTER_FK = ? AND ROWNUM <= " + PACKAGE_SIZE;
            deleteDataLv2 = "DELETE FROM OSS_COUNTER_DATA_2 WHERE COUNTER_FK = ? AND ROWNUM <= " + PACKAGE_SIZE;
            deleteDataLv3 = "DELETE FROM OSS_COUNTER_DATA_3 WHERE COUNTER_FK = ? AND ROWNUM <= " + PACKAGE_SIZE;
            deleteDataLv4 = "DELETE FROM OSS_COUNTER_DATA_4 WHERE COUNTER_FK = ? AND ROWNUM <= " + PACKAGE_SIZE;
        } else {
            deleteDataLv1 = "SET ROWCOUNT " + PACKAGE_SIZE + " DELETE FROM OSS_COUNTER_DATA_1 WHERE COUNTER_FK = ? SET ROWCOUNT 0";
            deleteDataLv2 = "SET ROWCOUNT " + PACKAGE_SIZE + " DELETE FROM OSS_COUNTER_DATA_2 WHERE COUNTER_FK = ? SET ROWCOUNT 0";
            deleteDataLv3 = "SET ROWCOUNT " + PACKAGE_SIZE + " DELETE FROM OSS_COUNTER_DATA_3 WHERE COUNTER_FK = ? SET ROWCOUNT 0";
            deleteDataLv4 = "SET ROWCOUNT " + PACKAGE_SIZE + " DELETE FROM OSS_COUNTER_DATA_4 WHERE COUNTER_FK = ? SET ROWCOUNT 0";
        }
    }

    @Override
    public void execute() {
        try {
            logger.info("Removing counters data.");

            clean();

            logger.info("Removing counters data finished normally.");
        } catch (Throwable t) {
            logger.error("Removing counters data finished with an error.", t);
        }
    }

    /**
     * Sends delete statements for all tables that hold counter data for counter id's that are in the removed entity registry.
     *
     * @throws SQLException
     * @throws TaskTimeoutException
     */
    private void clean() throws SQLException, TaskTimeoutException {
        // A null result means nothing to do. An empty collection only produces the debug line
        // reporting 0 counters.
        Collection<Long> entityIds = RemovedEntityRegistry.getRemovedEntityRegistryByType("COUNTER");

        if (entityIds != null) {
            if (logger.isDebugEnabled()) {
                logger.debug(String.format("Removing data for %d counters.", entityIds.size()));
            }

            if (!entityIds.isEmpty()) {
                // An id is added only after every delete, or the procedure call, for it has
                // succeeded. The finally block clears exactly these ids, so a counter cut off by
                // an error or timeout stays in the registry for a later run.
                Collection<Long> cleaningCompletedEntityIds = new ArrayList<Long>();

                try {
                    workerConnection = DBManager.getWorkerConnection();
                    if (workerConnection != null) {
                        if (DBManager.getWorkerDatabaseType().contains("Oracle")) {
                            // canceled is read once before the loop; a cancel that arrives during
                            // the loop is not seen by this check.
                            if (!canceled) {
                                counterDataCleanerProcedure = workerConnection.prepareCall(callCounterDataCleanerProcedure);

                                for(Long id : entityIds) {
                                    if (logger.isInfoEnabled()) {
                                        logger.info(String.format("Removing data for counter id: %d.", id));
                                    }

                                    counterDataCleanerProcedure.setLong(1, id);

                                    // A null time left means the run has no limit, so no timeout
                                    // is set. Otherwise the remaining seconds become the query
                                    // timeout: with 90 seconds left the call may run for 90
                                    // seconds. At 0 or below, the run stops with
                                    // TaskTimeoutException before the call is made.
                                    if (timeLeft(TimeUnit.SECONDS) != null) {
                                        int timeLeft = timeLeft(TimeUnit.SECONDS).intValue();
                                        if (timeLeft <= 0) {
                                            throw new TaskTimeoutException();
                                        } else {
                                            counterDataCleanerProcedure.setQueryTimeout(timeLeft);
                                        }
                                    }

                                    counterDataCleanerProcedure.execute();
                                    cleaningCompletedEntityIds.add(id);
                                }

                            } else {
                                logger.info("Task is canceled.");
                            }
                        } else {
                            // All six statements are prepared before the cancel check and the
                            // loop, so each is already assigned when the deletes start.
                            deleteDataLv1PS = workerConnection.prepareStatement(deleteDataLv1);
                            deleteDataLv2PS = workerConnection.prepareStatement(deleteDataLv2);
                            deleteDataLv3PS = workerConnection.prepareStatement(deleteDataLv3);
                            deleteDataLv4PS = workerConnection.prepareStatement(deleteDataLv4);
                            deleteFromAggDatesPS = workerConnection.prepareStatement(deleteFromAggDates);
                            deleteFromAggProfileJoinTablePS = workerConnection.prepareStatement(deleteFromAggProfileJoinTable);

                            if (!canceled) {
                                for(Long id : entityIds) {
                                    if (logger.isInfoEnabled()) {
                                        logger.info(String.format("Removing data for counter id: %d.", id));
                                    }

                                    // We remove data for each monitored item individually until all data for
                                    // one id is removed.

                                    logger.debug("Removing data from level 1.");
                                    // The four data levels are cleared first, then the aggregation
                                    // dates and the aggregation profile link for the same counter.
                                    // The id counts as done only after all six finish.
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
                    close(counterDataCleanerProcedure);
                    close(deleteDataLv1PS);
                    close(deleteDataLv2PS);
                    close(deleteDataLv3PS);
                    close(deleteDataLv4PS);
                    close(deleteFromAggDatesPS);
                    close(deleteFromAggProfileJoinTablePS);
                    close(workerConnection);

                    // Runs even while an exception is leaving clean, so counters fully cleaned
                    // before the failure are still cleared from the registry.
                    if (cleaningCompletedEntityIds != null && !cleaningCompletedEntityIds.isEmpty()) {
                        if (logger.isDebugEnabled()) {
                            logger.debug(String.format("Removing %d entries from removed entity registry.", cleaningCompletedEntityIds.size()));
                        }

                        RemovedEntityRegistry.clearRemovedEntityRegistries(cleaningCompletedEntityIds);
                    }
                }
            }
        }
    }

    /**
     * Removes records from a table using provided preparedStatement until there is no data left for given counterId.
     *
     * @param preparedStatement A statement that removes PACKAGE_SIZE of records from the table.
     * @param counterId ID for which we remove all data.
     * @throws SQLException
     * @throws TaskTimeoutException
     */
    private void removeData(PreparedStatement preparedStatement, Long counterId)
            throws SQLException, TaskTimeoutException {
        // Null arguments are rejected before anything is bound or executed.
        if (preparedStatement == null) {
            throw new IllegalArgumentException("Prepared statement must not be null.");
        }

        if (counterId == null) {
            throw new IllegalArgumentException("Counter id must not be null.");
        }

        // Bound once, outside the loop. A JDBC prepared statement keeps its parameter across
        // repeated executions, so every pass deletes rows for the same counter.
        preparedStatement.setLong(1, counterId);
        // Starting at PACKAGE_SIZE makes the loop run at least once, and it repeats only while a
        // pass removes exactly PACKAGE_SIZE rows. With 2500 matching rows the passes remove 1000,
        // 1000 and 500, then the loop stops. With exactly 2000 rows a third pass removes 0 before
        // it stops.
        int result = PACKAGE_SIZE;

        while (result == PACKAGE_SIZE) {
            // Recomputed before each pass, so the timeout shrinks as the run uses up its time. A
            // run already past its limit throws TaskTimeoutException instead of deleting another
            // package.
            if (timeLeft(TimeUnit.SECONDS) != null) {
                int timeLeft = timeLeft(TimeUnit.SECONDS).intValue();
                if (timeLeft <= 0) {
                    throw new TaskTimeoutException();
                } else {
                    preparedStatement.setQueryTimeout(timeLeft);
                }
            }

            result = preparedStatement.executeUpdate();

            if (logger.isDebugEnabled()) {
                logger.debug(String.format("Removed %d records.", result));
            }
        }
    }

    @Override
    public void cancelExecutables() {
        // Cancels the procedure call and all six delete statements, so it covers whichever path
        // clean took.
        cancel(counterDataCleanerProcedure);
        cancel(deleteDataLv1PS);
        cancel(deleteDataLv2PS);
        cancel(deleteDataLv3PS);
        cancel(deleteDataLv4PS);
        cancel(deleteFromAggDatesPS);
        cancel(deleteFromAggProfileJoinTablePS);
    }
}
