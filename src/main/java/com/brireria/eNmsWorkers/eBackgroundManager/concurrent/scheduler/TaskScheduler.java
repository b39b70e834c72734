/*
 * Starts and keeps feeding the task scheduler. On bean initialization it builds the task thread
 * pool, starts the timeout watcher and submits the configured static tasks; run() then blocks on
 * SchedulableTask.taskToReschedule and resubmits each task taken from it. Tasks run on
 * taskExecutor, while TaskTimeoutWatcher runs alone on internalTasksExecutor and cancels futures
 * whose timeout handlers expire. afterPropertiesSet must finish before run() resubmits anything,
 * because scheduleTask hands taskExecutor to the task. Interrupting the thread in run() stops both
 * pools and cancels every static task.
 */
package com.brireria.eNmsWorkers.eBackgroundManager.concurrent.scheduler;

import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;

/**
 * Schedules {@link SchedulableTask}s and reschedules tasks taken from
 * {@link SchedulableTask#taskToReschedule}.
 *
 */
public class TaskScheduler implements Runnable, InitializingBean {

    private static final Logger logger = Logger.getLogger(TaskScheduler.class);

    private static final String threadGroupName = "ScheduledTask";

    private static final String threadGroupNameInternalTasks = "SchedulerInternalTask";

    /**
     * Serves as the default threadPoolSize and as the fallback when a null or non-positive size is
     * set.
     */
    private static final int DEFAULT_THREAD_POOL_SIZE = 30;

    /**
     * Matches the single TaskTimeoutWatcher submitted to internalTasksExecutor.
     */
    private static final int NUMBER_OF_INTERNAL_TASKS = 1;

    private SchedulableTask[] staticTasks;

    /**
     * Volatile because shutdown() sets it from another thread while run() reads it.
     */
    private volatile boolean shutdown = false;

    private ScheduledExecutorService taskExecutor;

    private ExecutorService internalTasksExecutor = Executors
            .newFixedThreadPool(NUMBER_OF_INTERNAL_TASKS,
                    new DaemonThreadFactory(threadGroupNameInternalTasks));

    private Integer threadPoolSize = DEFAULT_THREAD_POOL_SIZE;

    /**
     * The pool is built before tasks are scheduled because each task is submitted to taskExecutor.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        logger.info("Task scheduler initialization.");
        initializeThreadPool();
        startInternalMaintenanceThreads();
        scheduleTasks();
        logger.info("Task scheduler initialization finished.");
    }

    private void initializeThreadPool() {
        logger.debug("Initializing thread executor.");
        // A null or non-positive size, e.g. 0, gives a pool of 30 threads.
        if (threadPoolSize != null && threadPoolSize > 0) {
            taskExecutor = Executors.newScheduledThreadPool(threadPoolSize,
                    new DaemonThreadFactory(threadGroupName));
            logger.debug("Thread pool size of task scheduler: " + threadPoolSize);
        } else {
            taskExecutor = Executors.newScheduledThreadPool(
                    DEFAULT_THREAD_POOL_SIZE, new DaemonThreadFactory(
                    threadGroupName));
            logger.debug("Thread pool size of task scheduler: "
                    + DEFAULT_THREAD_POOL_SIZE);
        }
        logger.debug("Initializing thread executor finished.");
    }

    private void startInternalMaintenanceThreads() {
        logger.debug("Staring internal maintenance threads of task scheduler.");
        internalTasksExecutor.execute(new TaskTimeoutWatcher());
        // shutdown() refuses new submissions but lets the already submitted watcher keep running;
        // finalizeExecution later interrupts it with shutdownNow.
        internalTasksExecutor.shutdown();
        logger.debug("Staring internal maintenance threads of task scheduler finished.");
    }

    private void scheduleTasks() {
        logger.info("Scheduling tasks.");
        if (staticTasks != null) {
            for (SchedulableTask task : staticTasks) {
                scheduleTask(task);
            }
        }
        logger.info("Scheduling tasks finished.");
    }

    public void scheduleTask(SchedulableTask task) {
        if (task != null) {
            // schedule returns null when the task is inactive or has already run once, and then
            // nothing is logged.
            ScheduledFuture<?> result = task.schedule(taskExecutor);
            if (result != null) {
                logger.info(String.format(
                        "Scheduling task %s, scheduling date: %s.",
                        task.getTaskName(), new Date(System
                                .currentTimeMillis()
                                + task.getDelay(TimeUnit.MILLISECONDS))));
            }
        }
    }

    @Override
    public void run() {
        try {
            logger.info("Task scheduler started.");
            while (!shutdown) {
                try {
                    // Blocks until a task is queued; the queue orders tasks by remaining delay.
                    // shutdown() only sets the flag, so a blocked take keeps waiting until a task
                    // arrives or the thread is interrupted.
                    SchedulableTask taskToReschedule = SchedulableTask.taskToReschedule
                            .take();
                    logger.info("Rescheduling task " + taskToReschedule.getTaskName());
                    scheduleTask(taskToReschedule);
                } catch (InterruptedException ie) {
                    finalizeExecution();
                    break;
                } catch(Throwable t){
                    logger.error(t,t);
                }
            }
        } catch(Throwable t){
            logger.error(t,t);
        } finally {
            if (shutdown) {
                logger.info("Task scheduler finished its execution. It was shutdown.");
            } else {
                logger.info("Task scheduler finished its execution. It was interrupted.");
            }
        }
    }

    private void finalizeExecution() {
        logger.info("Task scheduler was interrupted.");
        logger.info("Shutting down scheduled tasks executor.");
        // shutdownNow drops pending runs and interrupts running tasks; on the internal pool it
        // interrupts the watcher, ending its loop.
        taskExecutor.shutdownNow();
        logger.info("Shutting down internal tasks executor.");
        internalTasksExecutor.shutdownNow();
        if (staticTasks != null) {
            for (SchedulableTask task : staticTasks) {
                if (task != null) {
                    // Sets the task's canceled flag and calls its cancelExecutables.
                    task.cancel();
                }
            }
        }
    }

    public void setStaticTasks(SchedulableTask[] staticTasks) {
        this.staticTasks = staticTasks;
    }

    public SchedulableTask[] getStaticTasks() {
        return staticTasks;
    }

    public void shutdown() {
        logger.info("Shutdown called.");
        this.shutdown = true;
    }

    public void setThreadPoolSize(Integer threadPoolSize) {
        this.threadPoolSize = threadPoolSize;
    }

    public Integer getThreadPoolSize() {
        return threadPoolSize;
    }
}
