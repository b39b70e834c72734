/*
 * Checked exception with a fixed message for a task run past its timeout.
 */
package com.brireria.eNmsWorkers.eBackgroundManager.concurrent.scheduler;

public class TaskTimeoutException extends Exception {

    private static final long serialVersionUID = 1L;

    public TaskTimeoutException() {
        super("Task execution timeout");
    }
}
