package com.brireria.eNmsWorkers.eBackgroundManager.concurrent.scheduler;

import com.brireria.eNetworkManagementSystem.core.utils.RemoteServiceManager;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Date;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Basic class with functionalities needed for task that will be executed
 * asynchronously from Task Scheduler.<br>
 * 
 * These tasks are event driven. Events are timestamps. Task will be executed as
 * soon as defined with set of date filters timestamp occurs.<br>
 * Timestamp filters are: {@link #scheduledYear}, {@link #scheduledMonth},
 * {@link #scheduledDay}, {@link #scheduledHour}, {@link #scheduledMinute},
 * {@link #scheduledSecond}.<br>
 * Task will be queued and sorted depending on {@link #getDelay(TimeUnit)}.<br>
 * Function {@link #execute()} implements what should be done on task execution.
 * This method must be overwritten in each task.
 *
 */
public abstract class SchedulableTask implements Delayed, Runnable {

    /**
     * Queue of timeout handlers; expired handlers are taken from the queue and
     * cancelled.
     */
    public static final BlockingQueue<TaskTimeoutHandler> taskTimeoutHandlerQueue = new DelayQueue<TaskTimeoutHandler>();

    /**
     * List of tasks that were executed and delays will be resychedled.
     */
    public static final BlockingQueue<SchedulableTask> taskToReschedule = new PriorityBlockingQueue<SchedulableTask>();

    /**
     * What is the default thread timeout for backgroung tasks.
     */
    private static final Long DEFAULT_TIMEOUT = TimeUnit.MINUTES.toMillis(5);

    /**
     * Represents date filter.
     */
    private Integer scheduledYear;

    /**
     * Represents date filter.
     */
    private Integer scheduledMonth;

    /**
     * Represents date filter.
     */
    private Integer scheduledDay;

    /**
     * Represents date filter.
     */
    private Integer scheduledHour;

    /**
     * Represents date filter.
     */
    private Integer scheduledMinute;

    /**
     * Represents date filter.
     */
    private Integer scheduledSecond;

    /**
     * Scheduled task will be executed exactly in this timestamp.
     */
    private Date scheduledDate;

    /**
     * Task will be canceled if not completed before this time lapses.
     */
    private Long timeout;

    /**
     * Time in milliseconds to ad ot scheduledate.
     */
    private Long shift;

    /**
     * Task scheduled with the lastexecution.
     */
    protected ScheduledFuture<?> currentFuture;

    /**
     * {@link TaskTimeoutHandler} for the {@link #currentFuture}.
     */
    protected TaskTimeoutHandler timeoutHandler;

    /**
     * List of tasks that cannot work in parallel mode with this task.
     */
    protected Set<SchedulableTask> exclusions;

    /**
     * Lock used to avoid parallel run of prohibited tasks.
     */
    protected ParallelExecutionLock executionLock;

    /**
     * False if task is not active and should not be executed, otherwise true.
     */
    protected boolean active = true;

    /**
     * Set to true after someone has cancelled the task.
     */
    protected volatile boolean canceled = false;

    /**
     * Remote services manager.
     */
    protected RemoteServiceManager serviceManager;

    /**
     * Contains name of the task for logging purposes.
     */
    private String taskName;


    /**
     * Contains the number of times the task execution was started.
     */
    protected long taskExecutionCounter = 0;

    /**
     * Contains a timestamp of a last execution of this task.
     */
    protected Date lastExecutionTimestamp;


    /**
     * Task logger.
     */
    protected final Logger logger;

    /**
     * The logger is named after the concrete subclass, so each task type logs under its own
     * category.
     */
    public SchedulableTask(){
        logger = Logger.getLogger(getClass());
    }

    /**
     * Synchronized, so one task instance never runs twice at once. Every Throwable is logged here,
     * so nothing propagates to the executor.
     */
    @Override
    public final synchronized void run() {
        try{
        if (isActive()) {
            try {
                // Acquiring inside the try means releaseLocks runs even when acquiring or the
                // pre-execution routine throws.
                acquireLocks();
                logger.debug("Executing task " + taskName);
                preExecutionRoutine();
                long start = System.currentTimeMillis();
                try {
                    // Failures of execute are caught so the post-execution routine still removes
                    // or deactivates the timeout handler.
                    execute();
                } catch (Throwable t) {
                    logger.error(t, t);
                }
                logger.info(String.format("Task %s executed(%d) in %d ms.",
                        taskName, taskExecutionCounter,
                        System.currentTimeMillis() - start));
                postExecutionRoutine();
            } finally {
                releaseLocks();
            }
        } else {
            // Task is deactivated, skip execution
            logger.info(String.format("Task %s is not active and will be skipped.",
                    getTaskName()));
        }
        }catch(Throwable t){
            logger.error(t,t);
        }
    }

    /**
     * Acquires locks to avoid parallel run of prohibited tasks.
     */
    private void acquireLocks() {
        logger.debug(String.format("Task %s acquires locks.", taskName));
        if (executionLock != null) {
            executionLock.acquireLocks(this);
        }
        logger.debug(String.format("Task %s acquired locks.", taskName));
    }

    /**
     * Releases acquired locks.
     */
    private void releaseLocks() {
        logger.debug(String.format("Task %s releases locks.", taskName));
        if (executionLock != null) {
            executionLock.releaseLocks(this);
        }
        logger.debug(String.format("Task %s released locks.", taskName));
    }

    /**
     * Method to execute before task execution.
     */
    protected void preExecutionRoutine() {
        // The counter is raised before execute, so schedule refuses this task afterwards even if
        // execute fails.
        ++taskExecutionCounter;
        lastExecutionTimestamp = new Date();
        if (getTimeout(TimeUnit.MILLISECONDS) != null) {
            // The handler needs currentFuture, so a task with a timeout must have been started
            // through schedule; with a null future the handler constructor throws.
            timeoutHandler = new TaskTimeoutHandler(this, currentFuture);
            taskTimeoutHandlerQueue.offer(timeoutHandler);
        } else {
            if (logger.isDebugEnabled()) {
                logger.debug(String.format(
                        "Task %s will be executed without timeout.", taskName));
            }
        }
    }

    /**
     * Method to execute after task execution.
     */
    protected void postExecutionRoutine() {
        if (timeoutHandler != null) {
            // A successful remove means the watcher has not taken the handler yet. A failed remove
            // means it already has; deactivating turns a cancel that has not run yet into a no-op,
            // and a cancelled future shows that the cancel did run.
            if (!taskTimeoutHandlerQueue.remove(timeoutHandler)) {
                timeoutHandler.deactivate();
                if (currentFuture.isCancelled()) {
                    logger.warn(String.format("Task %s was interrupted.",
                            getTaskName()));
                }
            }
            // Cleared so timeLeft returns null between executions.
            timeoutHandler = null;
        }
    }

    /**
     * Method that should contains task body executed in separate thread.
     */
    protected abstract void execute();

    /**
     * Called by cancel after the canceled flag is set; subclasses stop the work in progress here,
     * for example through cancel(Statement).
     */
    protected abstract void cancelExecutables();

    public void cancel() {
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("Canceling task: %s", getTaskName()));
        }
        // The flag is volatile, so execute, running on another thread, can poll it.
        canceled = true;
        cancelExecutables();
    }

    public Integer getScheduledYear() {
        return scheduledYear;
    }

    public void setScheduledYear(Integer scheduledYear) {
        this.scheduledYear = scheduledYear;
    }

    public Integer getScheduledMonth() {
        return scheduledMonth;
    }

    public void setScheduledMonth(Integer scheduledMonth) {
        this.scheduledMonth = scheduledMonth;
    }

    public Integer getScheduledDay() {
        return scheduledDay;
    }

    public void setScheduledDay(Integer scheduledDay) {
        this.scheduledDay = scheduledDay;
    }

    public Integer getScheduledHour() {
        return scheduledHour;
    }

    public void setScheduledHour(Integer scheduledHour) {
        this.scheduledHour = scheduledHour;
    }

    public Integer getScheduledMinute() {
        return scheduledMinute;
    }

    public void setScheduledMinute(Integer scheduledMinute) {
        this.scheduledMinute = scheduledMinute;
    }

    public Integer getScheduledSecond() {
        return scheduledSecond;
    }

    public void setScheduledSecond(Integer scheduledSecond) {
        this.scheduledSecond = scheduledSecond;
    }

    public long getTaskExecutionCounter() {
        return taskExecutionCounter;
    }

    /**
     * Orders by remaining delay in ms, so the reschedule queue hands out the earliest-due task
     * first.
     */
    @Override
    public int compareTo(Delayed o) {
        TimeUnit unit = TimeUnit.MILLISECONDS;
        Long myDelay = getDelay(unit);
        return myDelay.compareTo(o.getDelay(unit));
    }

    /**
     * Computed once and cached, so filter or shift changes after the first call, which getDelay
     * also triggers, have no effect. Filters are applied from second up to year on the current
     * time, and unset fields keep their current value. The field that is rolled forward is the
     * smallest unset field above the smallest set one.
     */
    protected final Date getScheduledDate() {
        if (scheduledDate == null) {
            Calendar calendar = Calendar.getInstance();
            boolean scheduled = false;
            Integer manipulationUnit = null;
            if (getScheduledSecond() != null) {
                calendar.set(Calendar.SECOND, getScheduledSecond());
                scheduled = true;
            } else {
                if (manipulationUnit == null && scheduled) {
                    manipulationUnit = Calendar.SECOND;
                }
            }
            if (getScheduledMinute() != null) {
                calendar.set(Calendar.MINUTE, getScheduledMinute());
                scheduled = true;
            } else {
                if (manipulationUnit == null && scheduled) {
                    manipulationUnit = Calendar.MINUTE;
                }
            }
            if (getScheduledHour() != null) {
                calendar.set(Calendar.HOUR_OF_DAY, getScheduledHour());
                scheduled = true;
            } else {
                if (manipulationUnit == null && scheduled) {
                    manipulationUnit = Calendar.HOUR_OF_DAY;
                }
            }
            if (getScheduledDay() != null) {
                calendar.set(Calendar.DAY_OF_MONTH, getScheduledDay());
                scheduled = true;
            } else {
                if (manipulationUnit == null && scheduled) {
                    manipulationUnit = Calendar.DAY_OF_MONTH;
                }
            }
            if (getScheduledMonth() != null) {
                // Calendar.MONTH is zero-based, so a scheduledMonth of 0 means January.
                calendar.set(Calendar.MONTH, getScheduledMonth());
                scheduled = true;
            } else {
                if (manipulationUnit == null && scheduled) {
                    manipulationUnit = Calendar.MONTH;
                }
            }
            if (getScheduledYear() != null) {
                calendar.set(Calendar.YEAR, getScheduledYear());
                // With a year set the date is absolute and is never rolled forward; a past date is
                // only logged.
                manipulationUnit = null;
                scheduled = true;
            } else {
                if (manipulationUnit == null && scheduled) {
                    manipulationUnit = Calendar.YEAR;
                }
            }
            // Move scheduled date to the future
            scheduledDate = calendar.getTime();
            // Example: at 10:45:12 with only minute=30 the calendar gives 10:30:12, which is in
            // the past, so the hour is rolled to 11:30:12. Calendar is lenient, so an hour of 24
            // becomes 0 on the next day.
            if (scheduled && manipulationUnit != null) {
                Calendar currentDate = Calendar.getInstance();
                while (calendar.before(currentDate)) {
                    calendar.set(manipulationUnit,
                            calendar.get(manipulationUnit) + 1);
                }
                scheduledDate = calendar.getTime();
            } else {
                // Reached with a year set or with no filter at all; with no filter the date is the
                // moment of the first call.
                if (scheduledDate.before(new Date())) {
                    logger.warn(String.format(
                            "Task %s has scheduled date from past.", taskName));
                }
            }
            // The shift is added after rolling forward, so a negative shift can still give a past
            // date.
            if (shift != null) {
                scheduledDate = new Date(scheduledDate.getTime() + shift);
            }
        }
        return scheduledDate;
    }

    /**
     * Negative once the date has passed; a ScheduledExecutorService runs a task with such a delay
     * at once.
     */
    @Override
    public long getDelay(TimeUnit unit) {
        long result = 0;
        result = getScheduledDate().getTime() - System.currentTimeMillis();
        return unit.convert(result, TimeUnit.MILLISECONDS);
    }

    /**
     * Schedules only an active task that has never run, and returns null otherwise. A task taken
     * from taskToReschedule after it has run is therefore not scheduled again.
     */
    public synchronized ScheduledFuture<?> schedule(
            ScheduledExecutorService executor) {
        ScheduledFuture<?> result = null;
        if (isActive()) {
            if (getTaskExecutionCounter() == 0L) {
                TimeUnit unit = TimeUnit.MILLISECONDS;
                currentFuture = executor.schedule(this, getDelay(unit), unit);
                result = currentFuture;
            } else {
                logger.info(String
                        .format("Task '%s' cannot be scheduled. It was already executed and it is not a periodical task.",
                                getTaskName()));
            }
        } else {
            logger.info(String
                    .format("Task '%s' is not active and will not be scheduled and executed.",
                            getTaskName()));
        }
        return result;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public String getTaskName() {
        return taskName;
    }

    public Date getLastExecutionTimestamp() {
        return lastExecutionTimestamp;
    }

    /**
     * A timeout above 0 is used as given, 0 means no timeout (null), and null or negative means
     * the 5-minute default. Conversion truncates, e.g. 1500 ms in SECONDS gives 1.
     */
    public Long getTimeout(TimeUnit unit) {
        Long result = null;
        if (timeout != null && timeout > 0) {
            result = unit.convert(timeout, TimeUnit.MILLISECONDS);
        } else {
            if (timeout != null && timeout == 0) {
                result = null;
            } else {
                result = unit.convert(DEFAULT_TIMEOUT, TimeUnit.MILLISECONDS);
            }
        }
        return result;
    }

    /**
     * Retuns time left for the thread strart period and the end of the timeout.
     */
    protected Long timeLeft(TimeUnit unit) {
        // Null when no handler exists, that is outside an execution or with the timeout disabled;
        // negative after the deadline.
        Long result = null;
        if (timeoutHandler != null) {
            result = timeoutHandler.getDelay(unit);
        }
        return result;
    }

    /**
     * Locks on the statement so cancel and close calls from different threads through these
     * helpers do not interleave. The statement is always closed afterwards, even if cancel fails.
     */
    protected void cancel(Statement statement) {
        if (statement != null) {
            synchronized (statement) {
                try {
                    if (statement.isClosed()) {
                        logger.debug("Statement is closed.");
                    } else {
                        logger.debug("Canceling statement.");
                        statement.cancel();
                    }
                } catch (Throwable e) {
                    logger.error(e, e);
                } finally {
                    close(statement);
                }
            }
        }
    }

    /**
     * Failures are logged as warnings and never thrown, so these helpers can be called from
     * finally blocks.
     */
    protected void close(Statement statement) {
        if (statement != null) {
            synchronized (statement) {
                try {
                    statement.close();
                } catch (Throwable t) {
                    logger.warn(t, t);
                }
            }
        }
    }

    protected void close(Connection connection) {
        if (connection != null) {
            synchronized (connection) {
                try {
                    connection.close();
                } catch (Throwable t) {
                    logger.warn(t, t);
                }
            }
        }
    }

    protected void close(ResultSet resultSet) {
        if (resultSet != null) {
            synchronized (resultSet) {
                try {
                    resultSet.close();
                } catch (Throwable t) {
                    logger.warn(t, t);
                }
            }
        }
    }

    public Long getTimeout() {
        return timeout;
    }

    public void setTimeout(Long timeout) {
        this.timeout = timeout;
    }

    public void setExclusions(Set<SchedulableTask> exclusions) {
        this.exclusions = exclusions;
    }

    public Set<SchedulableTask> getExclusions() {
        return exclusions;
    }

    public ParallelExecutionLock getExecutionLock() {
        return executionLock;
    }

    public void setExecutionLock(ParallelExecutionLock executionLock) {
        this.executionLock = executionLock;
    }

    public Boolean isActive() {
        return active;
    }

    public void setActive(Boolean active) {
        // A null argument leaves the current flag unchanged.
        if (active != null) {
            this.active = active;
        }
    }

    public Long getShift() {
        return shift;
    }

    public void setShift(Long shift) {
        this.shift = shift;
    }

    public RemoteServiceManager getServiceManager() {
        return serviceManager;
    }

    public void setServiceManager(RemoteServiceManager serviceManager) {
        this.serviceManager = serviceManager;
    }
}
