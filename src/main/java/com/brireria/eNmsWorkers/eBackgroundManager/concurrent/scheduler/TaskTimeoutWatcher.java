/*
 * Runs in a loop on the scheduler's internal pool, taking each expired TaskTimeoutHandler from
 * SchedulableTask.taskTimeoutHandlerQueue and cancelling its task's future with interruption.
 */
package com.brireria.eNmsWorkers.eBackgroundManager.concurrent.scheduler;

import org.apache.log4j.Logger;

public class TaskTimeoutWatcher implements Runnable {

    private static final Logger logger = Logger
            .getLogger(TaskTimeoutWatcher.class);

    @Override
    public void run() {
        try {
            logger.info(TaskTimeoutWatcher.class.getSimpleName() + " started.");
            while (true) {
                try {
                    // Blocks until some handler's delay has reached zero.
                    TaskTimeoutHandler interruptableTaskWrapper = SchedulableTask.taskTimeoutHandlerQueue
                            .take();
                    if (interruptableTaskWrapper != null) {
                        logger.info(String.format(
                                "Task %s is going to be inrerrupted.",
                                interruptableTaskWrapper.getTask()
                                        .getTaskName()));
                        // true interrupts the thread running the task; false comes from the
                        // future's cancel, for example when that run has already completed.
                        boolean result = interruptableTaskWrapper.cancel(true);
                        if (result) {
                            logger.info("SchedulableTask interrupted correctly.");
                        } else {
                            logger.warn("Cannot interrupt scheduable task.");
                        }
                    }
                } catch (InterruptedException ie) {
                    logger.info(String.format("%s was interrupted.",
                            TaskTimeoutWatcher.class.getSimpleName()));
                    break;
                } catch(Throwable t){
                    logger.error(t,t);
                }
            }
        } catch(Throwable t){
            logger.error(t,t);
        }
    }
}
