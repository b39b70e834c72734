/*
 * Times one run of a SchedulableTask. It is created when the run starts and expires once the
 * task's timeout has passed; TaskTimeoutWatcher then takes it from taskTimeoutHandlerQueue and
 * cancels the run's future. When the run finishes first, postExecutionRoutine removes it from the
 * queue or deactivates it, so a late cancel leaves the future alone.
 */
package com.brireria.eNmsWorkers.eBackgroundManager.concurrent.scheduler;

import java.util.Date;
import java.util.concurrent.Delayed;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Handler used to cancel a scheduled task when its timeout lapses.
 *
 */
public class TaskTimeoutHandler implements Delayed {

    private static final Logger logger = Logger
            .getLogger(TaskTimeoutHandler.class);

    private final Date creationTimestamp;

    private final SchedulableTask task;

    private final ScheduledFuture<?> future;

    private volatile boolean active = true;

    public TaskTimeoutHandler(SchedulableTask task, ScheduledFuture<?> future) {
        if (task == null) {
            throw new IllegalArgumentException("Task must not be null.");
        }
        // getTimeout returns null for a timeout of 0, so such a task cannot get a handler.
        if (task.getTimeout(TimeUnit.MILLISECONDS) == null) {
            throw new IllegalArgumentException("Task timeout must not be null.");
        }
        if (future == null) {
            throw new IllegalArgumentException("Future must not be null.");
        }
        this.task = task;
        this.future = future;
        // Start of the window that getDelay measures from.
        creationTimestamp = new Date();
        logger.info(String.format("Created %s with initial delay %s ms.",
                TaskTimeoutHandler.class.getSimpleName(),
                getDelay(TimeUnit.MILLISECONDS)));
    }

    @Override
    public int compareTo(Delayed o) {
        TimeUnit unit = TimeUnit.MILLISECONDS;
        Long myDelay = getDelay(unit);
        return myDelay.compareTo(o.getDelay(unit));
    }

    @Override
    public long getDelay(TimeUnit unit) {
        // With the default 300000 ms timeout, 100000 ms after creation the delay is 200000 ms;
        // DelayQueue hands the handler out once it reaches zero or less. The timeout is read again
        // on each call.
        return unit.convert(creationTimestamp.getTime()
                + task.getTimeout(TimeUnit.MILLISECONDS)
                - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
    }

    /**
     * Cancels a task.
     */
    public synchronized boolean cancel(boolean mayInterruptIfRunning) {
        // Returns true when deactivated, so the watcher counts it as handled. Being synchronized
        // with deactivate, once deactivate returns this handler cannot cancel the future.
        boolean result = true;
        if (active) {
            result = future.cancel(mayInterruptIfRunning);
        } else {
            logger.debug(TaskTimeoutHandler.class.getSimpleName()
                    + " for task " + task.getTaskName() + " is disactivated.");
        }
        return result;
    }

    public synchronized void deactivate() {
        logger.debug("Disactivating " + TaskTimeoutHandler.class.getSimpleName()
                + " for task " + task.getTaskName());
        this.active = false;
    }

    public SchedulableTask getTask() {
        return task;
    }
}
