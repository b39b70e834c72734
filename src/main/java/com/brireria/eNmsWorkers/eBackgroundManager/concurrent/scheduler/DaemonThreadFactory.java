/*
 * Creates daemon threads for an executor. Given a non-empty group name, each thread joins a new
 * ThreadGroup of that name and is named name-0, name-1 and so on. Otherwise threads get the
 * default group and default names.
 */
package com.brireria.eNmsWorkers.eBackgroundManager.concurrent.scheduler;

import java.util.concurrent.ThreadFactory;

public class DaemonThreadFactory implements ThreadFactory {
    private final ThreadGroup threadGroup;
    private long threadCounter = 0;
    
    public DaemonThreadFactory() {
        this.threadGroup = null;
    }
    
    public DaemonThreadFactory(String threadGroupName) {
        // A null name and an empty name both mean no group.
        if (threadGroupName != null && !threadGroupName.isEmpty()) {
            this.threadGroup = new ThreadGroup(threadGroupName);
        }
        else {
            this.threadGroup = null;
        }
    }

    @Override
    public Thread newThread(Runnable target) {
        Thread thread = null;
        if (threadGroup != null) {
            thread = new Thread(threadGroup, target);
            thread.setName(threadGroup.getName() + "-" + threadCounter++);
        }
        else {
            thread = new Thread(target);
        }
        thread.setDaemon(true);
        return thread;
    }
}
