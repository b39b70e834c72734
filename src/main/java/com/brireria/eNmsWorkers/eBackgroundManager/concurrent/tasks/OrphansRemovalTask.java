/*
 * Deletes rows from six core-schema tables whose link column to a parent record is null.
 * deleteOrphans puts all six deletes into one batch on a single statement and sets its timeout. It
 * then runs the batch unless the task was canceled in the meantime. The statement is kept in a
 * field so that cancelExecutables can cancel it while the batch runs. execute wraps the work so
 * failures are only logged.
 */
package com.brireria.eNmsWorkers.eBackgroundManager.concurrent.tasks;

import com.brireria.eNetworkManagementSystem.db.utils.DBManager;
import com.brireria.eNmsWorkers.eBackgroundManager.concurrent.scheduler.PeriodicalTask;
import com.brireria.eNmsWorkers.eBackgroundManager.concurrent.scheduler.TaskTimeoutException;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * This task removes orphaned records from core schema to free up space.
 */
public class OrphansRemovalTask extends PeriodicalTask {
    /**
     * This field is shared with cancelExecutables(), which reads it without the lock on this, as
     * run() holds that lock for the whole execution. It is null outside a run.
     */
    private volatile Statement smt = null;

    public OrphansRemovalTask(Long period) {
        super(period);
    }

    @Override
    protected void execute() {
        try {
            logger.info("Orphans removal task started.");

            deleteOrphans();

            logger.info("Orphans removal task finished normally.");
        } catch (Throwable t) {
            logger.error("Orphans removal task finished with an error.", t);
        }
    }

    @Override
    protected void cancelExecutables() {
        cancel(smt);
    }

    /**
     * Goes through a set of tables in search for orphaned entities. All found records are then removed.
     *
     * @throws SQLException
     */
    private void deleteOrphans() throws SQLException, TaskTimeoutException {
        Connection c = null;

        try {
            // Unlike the other tasks, this one works on the core schema, so the connection comes
            // from getCoreConnection.
            c = DBManager.getCoreConnection();
            // Assigned before the batch is built, so cancelExecutables can reach the statement
            // from this point on.
            smt = c.createStatement();

            // Each delete removes every row of its table whose foreign key column is null, in one
            // pass with no row limit.
            String sql = "delete from OSS_MO_SPECIFIC_DATA where " +
                    "MO_SPECIFIC_DATA_MO_FK is null";

            smt.addBatch(sql);

            sql = "delete from OSS_COUNTER_TEMPLATE_PARAMETER where " +
                    "COUNTER_TEMPLATE_FK is null";

            smt.addBatch(sql);

            sql = "delete from OSS_CREDENTIAL_DATA where " +
                    "CREDENTIAL_DATA_CREDENTIAL_ID is null";

            smt.addBatch(sql);

            sql = "delete from OSS_DEVICE_CREDENTIAL where " +
                    "DEVICE_ID is null";

            smt.addBatch(sql);

            sql = "delete from OSS_SENSOR_SPECIFIC_DATA where " +
                    "SENSOR_SPECIFIC_DATA_SENSOR_FK is null";

            smt.addBatch(sql);

            sql = "delete from OSS_OID_MAPPING where " +
                    "OID_MAPPING_MODULE_FK is null";

            smt.addBatch(sql);

            updateQueryTimeout(smt);

            // Checked once, after setup. If canceled was set while the batch was being built,
            // nothing is deleted and only a message is logged.
            if (!canceled) {
                logger.debug("Executing batch statement.");
                int[] deleteCounts = smt.executeBatch();

                // The counts come back in addBatch order, so index 0 belongs to the first delete
                // added. Reordering the deletes above means relabelling these entries.
                logger.debug("Delete counts: " +
                        "OSS_MO_SPECIFIC_DATA- " + deleteCounts[0] + "; " +
                        "OSS_COUNTER_TEMPLATE_PARAMETER- " + deleteCounts[1] + "; " +
                        "OSS_CREDENTIAL_DATA- " + deleteCounts[2] + "; " +
                        "OSS_DEVICE_CREDENTIAL- " + deleteCounts[3] + "; " +
                        "OSS_SENSOR_SPECIFIC_DATA- " + deleteCounts[4] + "; " +
                        "OSS_OID_MAPPING- " + deleteCounts[5]);
            } else {
                logger.info("Task is canceled.");
            }
        } finally {
            // The statement is closed before its connection. The field is then reset to null under
            // this object's lock, so later calls to cancelExecutables pass null rather than a
            // closed statement.
            close(smt);
            close(c);
            synchronized (this) {
                smt = null;
            }
        }
    }
}
