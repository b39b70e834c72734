/*
 * Keeps tasks from running alongside the tasks they exclude. Each registered task owns a
 * read-write lock. Before running, a task takes its own write lock plus the read lock of every
 * exclusion, and afterwards releases them. A write lock cannot be taken while any read lock on it
 * is held, and a read lock fails while another thread holds the write lock. So a task cannot start
 * while it is held as an exclusion, and it keeps out tasks needing its read lock. All acquiring
 * and releasing runs under acquireLock, and each public release signals waitingCondition so
 * blocked acquirers retry.
 */
package com.brireria.eNmsWorkers.eBackgroundManager.concurrent.scheduler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;

public class ParallelExecutionLock implements InitializingBean {
    private static final Logger logger = Logger.getLogger(ParallelExecutionLock.class);
    
    /**
     * Read only in afterPropertiesSet, so only tasks in this array at that moment get a lock.
     */
    private SchedulableTask[] staticTasks;
    
    /**
     * Keyed by the task objects, so lookups depend on SchedulableTask's equals and hashCode.
     */
    private Map<SchedulableTask, ReentrantReadWriteLock> taskToLockMap = Collections.synchronizedMap(new HashMap<SchedulableTask, ReentrantReadWriteLock>());
    /**
     * Serializes every acquire and release round; waitingCondition belongs to it, so waiters must
     * hold it.
     */
    private ReentrantLock acquireLock = new ReentrantLock();
    private Condition waitingCondition = acquireLock.newCondition();
    
    public void afterPropertiesSet() throws Exception {
        logger.info("Initializing parallel execution lock.");
        if (staticTasks != null) {
            for (SchedulableTask task : staticTasks) {
                // Null entries are skipped.
                if (task != null) {
                    taskToLockMap.put(task, new ReentrantReadWriteLock());
                }
            }
        }
        logger.info("Initialization of parallel execution lock is finished.");
    }

    // Blocks until the task holds its own write lock and the read locks of all its exclusions
    public void acquireLocks(SchedulableTask task) {
        if (task == null) {
            throw new IllegalArgumentException("Task must not be null.");
        }
        boolean allLocksAcquired = false;
        // Null exclusions count as none, so the task then needs only its own write lock.
        Set<SchedulableTask> exclusions = task.getExclusions();
        if (exclusions == null) {
            exclusions = new HashSet<SchedulableTask>();
        }
        try {
            acquireLock.lock();
            while (!allLocksAcquired) {
                allLocksAcquired = true;
                ReentrantReadWriteLock ownLock = taskToLockMap.get(task);
                // tryLock never blocks while acquireLock is held. A task with no registered lock
                // fails here on every round, so it keeps waiting and never gets through.
                if (ownLock == null || !ownLock.writeLock().tryLock()) {
                    if (logger.isInfoEnabled()) {
                        logger.info(String.format("Task %s cannot acquire private(write) lock.", task.getTaskName()));
                    }
                    allLocksAcquired = false;
                }
                else {
                    Collection<ReentrantReadWriteLock> acquiredReadLocks = new ArrayList<ReentrantReadWriteLock>();
                    for (SchedulableTask taskToLock : exclusions) {
                        ReentrantReadWriteLock lock = taskToLockMap.get(taskToLock);
                        // Exclusions without a registered lock are skipped and do not block the
                        // task.
                        if (lock != null) {
                            if (lock.readLock().tryLock()) {
                                acquiredReadLocks.add(lock);
                            }
                            else {
                                if (logger.isInfoEnabled()) {
                                    logger.info(String.format("Task %s cannot acquire public(read) lock which corresponds to task: %s", task.getTaskName(), taskToLock.getTaskName()));
                                }
                                allLocksAcquired = false;
                                if (logger.isDebugEnabled()) {
                                    logger.debug(String.format("Task %s is releasing its private(write) lock and all acquired public(read) locks.", task.getTaskName()));
                                }
                                // Everything taken this round is given back before waiting, so a
                                // half-locked task never holds locks others need. Example: A
                                // excludes B and C; it gets write A and read B but fails read C,
                                // so it releases write A and read B, then waits.
                                ownLock.writeLock().unlock();
                                for (ReentrantReadWriteLock readLock : acquiredReadLocks) {
                                    readLock.readLock().unlock();
                                }
                                break;
                            }
                        }
                    }
                }
                if (allLocksAcquired) {
                    return;
                }
                try {
                    // await frees acquireLock while waiting, so releaseLocks can take it and
                    // signal. The five-minute bound makes the loop retry even without a signal.
                    waitingCondition.await(5L, TimeUnit.MINUTES);
                }
                catch (InterruptedException e) {
                    // The interrupt is logged and the loop keeps trying; await has already cleared
                    // the thread's interrupt status.
                    logger.error("Thread was interrupted while waiting for condition. " + e.getMessage(), e);
                }
            }
        }
        finally {
            acquireLock.unlock();
        }
    }
    
    public void releaseLocks(SchedulableTask task) {
        // The public release always wakes waiting acquirers.
        releaseLocks(task, true);
    }

    private void releaseLocks(SchedulableTask task, boolean signal) {
        if (task == null) {
            throw new IllegalArgumentException("Task must not be null.");
        }
        Set<SchedulableTask> exclusions = task.getExclusions();
        if (exclusions == null) {
            exclusions = new HashSet<SchedulableTask>();
        }
        try {
            acquireLock.lock();
            ReentrantReadWriteLock ownLock = taskToLockMap.get(task);
            if (ownLock != null) {
                if (logger.isDebugEnabled()) {
                    logger.debug(String.format("Task %s is releasing its private(write) lock.", task.getTaskName()));
                }
                // Unlocking a lock the current thread does not hold throws
                // IllegalMonitorStateException, so release must run on the thread that acquired.
                ownLock.writeLock().unlock();
            }
            for (SchedulableTask taskToLock : exclusions) {
                ReentrantReadWriteLock lock = taskToLockMap.get(taskToLock);
                if (lock != null) {
                    if (logger.isDebugEnabled()) {
                        logger.debug(String.format("Task %s is releasing public(read) lock which corresponds to task: %s", task.getTaskName(), taskToLock.getTaskName()));
                    }
                    lock.readLock().unlock();
                }
            }
            if (signal) {
                // Every waiting acquirer wakes and retries its whole lock set from scratch.
                waitingCondition.signalAll();
            }
        }
        finally {
            acquireLock.unlock();
        }
    }

    public SchedulableTask[] getStaticTasks() {
        return staticTasks;
    }

    public void setStaticTasks(SchedulableTask[] staticTasks) {
        this.staticTasks = staticTasks;
    }
}
