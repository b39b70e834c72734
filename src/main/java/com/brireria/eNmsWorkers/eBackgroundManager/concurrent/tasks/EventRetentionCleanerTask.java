/*
 * Deletes events whose EVENT_DATE is on or before a border, and deletes the rows in two link
 * tables that point at those events. The border is the current time minus retentionDays days,
 * computed at each run. execute stores the border in retentionBorder and then passes the four
 * delete statements to executeQueries. initParameters binds the border into each statement, so the
 * field must be set before the queries run. Work goes through the worker connection, and any
 * failure is caught and logged.
 */
package com.brireria.eNmsWorkers.eBackgroundManager.concurrent.tasks;

import com.brireria.eNetworkManagementSystem.db.utils.DBManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;

/**
 * This task removes events that are older than the retention period.
 *
 */
public class EventRetentionCleanerTask extends AbstractRetentionCleanerTask{

    private static final String deleteChildFromJoinTable = "delete from OSS_EVENT_PARENT where CHILD_EVENT_ID in " +
            "(select EVENT_ID from OSS_EVENT where EVENT_DATE <= ?)"; // Date
    private static final String deleteParentFromJoinTable = "delete from OSS_EVENT_PARENT where PARENT_EVENT_ID in " +
            "(select EVENT_ID from OSS_EVENT where EVENT_DATE <= ?)"; // Date
    private static final String deleteFromCorrelationGroups = "delete from OSS_CORR_GROUP_TO_EV where EVENT_ID in " +
            "(select EVENT_ID from OSS_EVENT where EVENT_DATE <= ?)"; // Date
    private static final String deleteEvents = "delete from OSS_EVENT where EVENT_DATE <= ?"; //Date

    /**
     * Set at the start of each run and read by initParameters when binding; it is null before the
     * first run.
     */
    private Date retentionBorder;

    /**
     * @return Returns {@link Connection} to worker schema
     */
    @Override
    protected Connection getConnection() {
        return DBManager.getWorkerConnection();
    }

    public EventRetentionCleanerTask(Long period) {
        super(period);
    }

    @Override
    protected void initParameters(String query, PreparedStatement ps) throws SQLException {
        // Each of the four queries has exactly one placeholder, the border date and time, so only
        // index 1 is bound.
        ps.setTimestamp(1, new java.sql.Timestamp(retentionBorder.getTime()));
    }

    @Override
    protected void execute() {
        try {
            logger.info("Event retention cleaner task started.");

            Calendar alarmCal = Calendar.getInstance();
            // Steps back by whole calendar days and keeps the time of day. With retentionDays 30
            // the border is exactly 30 days before now, and events at or before that moment match
            // "<= ?".
            alarmCal.add(Calendar.DAY_OF_MONTH, -retentionDays.intValue());
            retentionBorder = alarmCal.getTime();

            logger.debug(String.format("Removing events older than %s", retentionBorder));

            // The events delete is passed last because the other three statements select their ids
            // from OSS_EVENT. If events went first, the matching link and group rows would no
            // longer be found.
            executeQueries(deleteChildFromJoinTable, deleteParentFromJoinTable, deleteFromCorrelationGroups,
                    deleteEvents);

            logger.info("Event retention cleaner task finished normally.");
        } catch (Throwable t) {
            logger.error("Event retention cleaner task finished with an error.", t);
        }
    }
}
