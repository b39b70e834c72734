/*
 * Adds fixed-period scheduling to SchedulableTask. The positive period, in milliseconds, goes to a
 * ScheduledExecutorService at fixed rate or with fixed delay, as schedulingStrategy says. After
 * each run, postExecutionRoutine moves nextExpectedExecutionTimestamp forward one period,
 * optionally past any periods already missed. Once the task has run, getDelay reports the time
 * left until that timestamp. If the current future is cancelled, the task offers itself to
 * taskToReschedule; schedule then takes the next start delay from getDelay. The executeStatement
 * helpers set the JDBC query timeout from the time left and skip the SQL when the task is
 * canceled.
 */
package com.brireria.eNmsWorkers.eBackgroundManager.concurrent.scheduler;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public abstract class PeriodicalTask extends SchedulableTask {
    public static final String SCHEDULING_STRATEGY_FIXED_RATE = "fixedRate";
    public static final String SCHEDULING_STRATEGY_FIXED_DELAY = "fixedDelay";
    
    private boolean skipDelayedTaskExecutions = true;
    private Date nextExpectedExecutionTimestamp;
    private String schedulingStrategy = SCHEDULING_STRATEGY_FIXED_RATE;
    /**
     * Milliseconds; both getPeriod variants read it in that unit.
     */
    private Long period;

    public long getPeriod(TimeUnit unit) {
        // Conversion truncates: 90000 ms in SECONDS gives 90, and 1500 ms gives 1.
        return unit.convert(period, TimeUnit.MILLISECONDS);
    }
    
    public PeriodicalTask(Long period) {
        if (period == null) {
            throw new IllegalArgumentException("Task execution period must not be null.");
        }
        if (period <= 0) {
            throw new IllegalArgumentException("Task execution period must be greater than 0."); 
        }
        this.period = period;
    }

    @Override
    protected void preExecutionRoutine() {
        super.preExecutionRoutine();
    }
    
    @Override
    protected void postExecutionRoutine() {
        try {
            super.postExecutionRoutine();
            // First run: counts from lastExecutionTimestamp. Example: last run at 10:00:00 with
            // period 60000 gives 10:01:00.
            if (nextExpectedExecutionTimestamp == null) {
                nextExpectedExecutionTimestamp = new Date(lastExecutionTimestamp.getTime() + getPeriod(TimeUnit.MILLISECONDS));
            }
            else {
                // Later runs step from the previous expected time, not the actual end, so long
                // runs do not push the schedule back.
                nextExpectedExecutionTimestamp = new Date(nextExpectedExecutionTimestamp.getTime() + getPeriod(TimeUnit.MILLISECONDS));
            }
            
            // Move the expected time past now, skipping executions that were missed
            if (skipDelayedTaskExecutions) { 
                // Example: expected 10:01:00, period 60000, now 10:03:30 gives 10:02, 10:03 and
                // then 10:04:00, where the loop stops. Without skipping, the timestamp can stay in
                // the past and getDelay turns negative.
                while (nextExpectedExecutionTimestamp.getTime() < System.currentTimeMillis()) {
                    nextExpectedExecutionTimestamp = new Date(nextExpectedExecutionTimestamp.getTime() + getPeriod(TimeUnit.MILLISECONDS));
                }
            }
            logger.info(String.format("Task %s is expected to be executed again %s", getTaskName(), nextExpectedExecutionTimestamp));
        }
        finally {
            // In finally so the offer happens even if the bookkeeping above throws.
            if (currentFuture.isCancelled()) {
                logger.debug(String.format("Offering task %s to queue of objects which awaits rescheduling.", getTaskName()));
                taskToReschedule.offer(this);
            }
        }
    }
    
    @Override
    public long getDelay(TimeUnit unit) {
        long result = 0;
        // Before the first run, or while no expected timestamp exists, the superclass delay is
        // used.
        if (getTaskExecutionCounter() != 0 && nextExpectedExecutionTimestamp != null) {
            result = nextExpectedExecutionTimestamp.getTime() - System.currentTimeMillis(); 
        }
        else {
            result = super.getDelay(TimeUnit.MILLISECONDS);
        }
        return unit.convert(result, TimeUnit.MILLISECONDS);
    }
    
    public void setSkipDelayedTaskExecutions(boolean skipDelayedTaskExecutions) {
        this.skipDelayedTaskExecutions = skipDelayedTaskExecutions;
    }

    public boolean isSkipDelayedTaskExecutions() {
        return skipDelayedTaskExecutions;
    }
    
    public void setSchedulingStrategy(String schedulingStrategy) {
        this.schedulingStrategy = schedulingStrategy;
    }
    
    public String getSchedulingStrategy() {
        return schedulingStrategy;
    }

    @Override
    public final synchronized ScheduledFuture<?> schedule(ScheduledExecutorService executor) {
        ScheduledFuture<?> result = null;
        if (isActive()) {
            // A null strategy becomes fixed rate, and any string other than fixedDelay
            // (case-insensitive) also means fixed rate.
            if (getSchedulingStrategy() == null) {
                setSchedulingStrategy(SCHEDULING_STRATEGY_FIXED_RATE);
            }
            
            TimeUnit unit = TimeUnit.MILLISECONDS;

            if (getSchedulingStrategy().equalsIgnoreCase(SCHEDULING_STRATEGY_FIXED_DELAY)) {
                // The initial delay comes from getDelay, so a task scheduled again starts at its
                // next expected time.
                currentFuture = executor.scheduleWithFixedDelay(this, getDelay(unit), getPeriod(unit), unit);
            }
            else {
                currentFuture = executor.scheduleAtFixedRate(this, getDelay(unit), getPeriod(unit), unit);
            }
            result = currentFuture;
        }
        else {
            // An inactive task returns null and leaves currentFuture unchanged.
            logger.info(String.format("Task '%s' is not active and will not be scheduled and executed.", getTaskName()));
        }
        return result;
    }
    
    public long getPeriod() {
        return period;
    }
    
    public void setPeriod(long period) {
        this.period = period;
    }

    protected void executeStatement(Statement statement, String query) throws SQLException, TaskTimeoutException {
        // The timeout is checked before the canceled flag, so a task out of time throws
        // TaskTimeoutException even when canceled.
        updateQueryTimeout(statement);
        if (!canceled) {
            logger.debug(String.format("Executing statement: %s.", query));
            statement.execute(query);
        }
        else {
            logger.info("Task is canceled.");
        }
    }
    
    protected void executeStatement(PreparedStatement statement) throws SQLException, TaskTimeoutException {
        updateQueryTimeout(statement);
        if (!canceled) {
            logger.debug("Executing prepared statement.");
            statement.execute();
        }
        else {
            logger.info("Task is canceled.");
        }
    }

    protected void updateQueryTimeout(Statement statement) throws SQLException, TaskTimeoutException {
        // Null means no time budget, and the statement's timeout is left as it was.
        if (timeLeft(TimeUnit.SECONDS) != null) {
            int timeLeft = timeLeft(TimeUnit.SECONDS).intValue();
            // JDBC treats a query timeout of 0 as no limit, so a budget that truncates to 0 must
            // throw. Example: 0.8 s left gives 0 and the task times out.
            if (timeLeft <= 0) {
                throw new TaskTimeoutException();
            }
            statement.setQueryTimeout(timeLeft);
        }
    }
}
