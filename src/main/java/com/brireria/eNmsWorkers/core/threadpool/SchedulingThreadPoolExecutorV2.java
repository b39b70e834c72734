/*
 * Runs cyclic collector tasks on their intervals. A DelayQueue holds one wrapper per task, ordered
 * by its next due time. run() takes each due wrapper, moves its time to the next cycle, optionally
 * requeues it at once, and submits it to a completion service. Two internal daemon threads support
 * this: ResultUpdater takes finished futures, requeues in the after-probing mode and hands results
 * to the collector; TimeoutTaskKiller cancels probes whose timeout entries expire. reconfigure
 * swaps the task set under a write lock and interrupts the main loop, so run() must already be
 * running on its own thread before it is called.
 */
package com.brireria.eNmsWorkers.core.threadpool;

import com.brireria.eNetworkManagementSystem.module.ICoreModule;
import com.brireria.eNetworkManagementSystem.probing.CounterProbingResult;
import com.brireria.eNetworkManagementSystem.probing.ProbingResult;
import com.brireria.eNetworkManagementSystem.probing.SensorProbingResult;
import com.brireria.eNetworkManagementSystem.utils.RawSqlSupport;
import com.brireria.eNmsWorkers.core.collecting.Collector;
import com.brireria.eNmsWorkers.core.model.CollectorTask;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletionService;
import java.util.concurrent.DelayQueue;
import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.log4j.Logger;

@RawSqlSupport(MySQL = true, Oracle = true, MSSQL = true)
public class SchedulingThreadPoolExecutorV2 implements Runnable {

	private static final Logger logger = Logger
			.getLogger(SchedulingThreadPoolExecutorV2.class.getName());
	/**
	 * Also the modulus of the staggering counter, so start offsets on that path range from 0 to 59
	 * seconds.
	 */
	private static final int maxProbingOffset = 60; // seconds

	/**
	 * The current task set by id. A wrapper is requeued only while its id is present here, so
	 * dropping an id ends that task's cycle after its running probe.
	 */
	private final Map<Long, CollectorTask> taskRepository = Collections
			.synchronizedMap(new HashMap<Long, CollectorTask>());
	private final DelayQueue<TaskExecutionWrapper> delayExecutionQueue;
	/**
	 * Holds one entry per running probe that has a positive timeout; an entry surfaces only when
	 * its probe overruns.
	 */
	private final DelayQueue<TimeoutTask> timeoutTasksQueue = new DelayQueue<TimeoutTask>();

	/**
	 * reconfigure holds the write lock. Requeueing and the main loop's interrupt handler take the
	 * read lock, so both wait until a reconfiguration is complete.
	 */
	private final ReentrantReadWriteLock repositoryUpdateLock = new ReentrantReadWriteLock();
	private volatile boolean shutdown = false;
	private CompletionService<ProbingResult> compService;
	/**
	 * Read by ResultUpdater to find the wrapper for a finished future. Both maps are changed only
	 * while holding the monitor of futureToTaskExecutionWrapper, so the pair stays consistent.
	 */
	private Map<Future<ProbingResult>, TaskExecutionWrapper> futureToTaskExecutionWrapper = Collections
			.synchronizedMap(new HashMap<Future<ProbingResult>, TaskExecutionWrapper>()); // maintaining
																							// connection
																							// between
																							// task
																							// and
																							// its
																							// future
																							// object
	private Map<TaskExecutionWrapper, Future<ProbingResult>> executionWrapperToFutureMap = Collections
			.synchronizedMap(new HashMap<TaskExecutionWrapper, Future<ProbingResult>>()); // maintaining
																							// connection
																							// between
																							// task
																							// and
																							// its
																							// future
																							// object
	private ExecutorService executor = null;
	private boolean rescheduleTasks = true;
	private boolean scheduleBeforeProbing = true;

	private Thread poolExecutorThread;
	private boolean addRandomOffset;
	/**
	 * Static, so it is shared by every executor instance; it staggers wrappers that have no last
	 * execution date by one second each.
	 */
	private static long taskExecutionWrapperCounter = 0;

	private final Runnable resultUpdater;
	private final Runnable timeoutTaskKiller;
	private final ExecutorService internalTasksExecutor;

	public SchedulingThreadPoolExecutorV2(
			Collection<CollectorTask> tasks,
			Collector collector,
			ICoreModule coreModule,
			boolean rescheduleTasks,
			boolean saveResults,
			boolean scheduleBeforeProbing, boolean addRandomOffset) {		
		
		delayExecutionQueue = new DelayQueue<TaskExecutionWrapper>();

		// Each wrapper computes its first due time while it is constructed, before it is queued.
		for (CollectorTask task : tasks) {
			taskRepository.put(task.getId(), task);
			delayExecutionQueue.offer(new TaskExecutionWrapper(task));
		}		
		// An unbounded cached pool, so every due task can start at once unless the second
		// constructor replaces it.
		executor = Executors.newCachedThreadPool(new DaemonThreadFactory());
		compService = new ExecutorCompletionService<ProbingResult>(executor);
		this.rescheduleTasks = rescheduleTasks;
		this.scheduleBeforeProbing = scheduleBeforeProbing;
		this.addRandomOffset = addRandomOffset;
		logger.debug("Created new SimpleThreadPoolExecutor.");
		// Two threads: one for ResultUpdater and one for TimeoutTaskKiller, both started by run().
		internalTasksExecutor = Executors.newFixedThreadPool(2,new DaemonThreadFactory());
		resultUpdater = new ResultUpdater(saveResults, collector);
		timeoutTaskKiller = new TimeoutTaskKiller();
		
	}

	public SchedulingThreadPoolExecutorV2(
			Collection<CollectorTask> tasks,
			Collector collector,
			ICoreModule coreModule,
			boolean rescheduleTasks,
			boolean saveResults,
			boolean scheduleBeforeProbing, boolean addRandomOffset,
			int nThreads) {
		
		this(tasks, collector, coreModule, rescheduleTasks, saveResults, scheduleBeforeProbing,
				addRandomOffset);
		// A value of zero or less keeps the cached pool.
		if (nThreads > 0) {
			executor = Executors.newFixedThreadPool(nThreads,new DaemonThreadFactory());
			compService = new ExecutorCompletionService<ProbingResult>(executor);
		}
	}

	public void reconfigure(Collection<CollectorTask> tasks) {
		logger.info("reconfigure starting...");
		try {
			this.repositoryUpdateLock.writeLock().lock();
			// Wakes the main loop from take(); its interrupt handler then blocks on the read lock
			// until this method unlocks.
			poolExecutorThread.interrupt();
			// removing tasks that are no longer needed
			Iterator<TaskExecutionWrapper> it = delayExecutionQueue.iterator();
			// Drops queued wrappers whose id is not in the new set. Wrappers that are running
			// right now are not in the queue; they lapse later because the rebuilt repository no
			// longer holds their id.
			while (it.hasNext()) {
				TaskExecutionWrapper executionWrapper = it.next();
				boolean found = false;
				for (CollectorTask task : tasks) {
					if (executionWrapper.getCyclicTask().getId().equals(task.getId())) {
						found = true;
						break;
					}
				}
				if (!found)
					it.remove();
			}

			for (CollectorTask task : tasks) {
				// For an id that already exists, the queued wrapper is updated in place. A wrapper
				// that is executing picks up the new task object when it is requeued, through the
				// repository lookup.
				if (taskRepository.containsKey(task.getId())) {

					Iterator<TaskExecutionWrapper> it1 = delayExecutionQueue
							.iterator();
					while (it1.hasNext()) {
						TaskExecutionWrapper executionWrapper = it1.next();
						if (executionWrapper.getCyclicTask().getId()
								.equals(task.getId())) {
							logger.debug("Updated task from delay queue. Task id: "
									+ task.getId());
							executionWrapper.updateTask(task);
							break;
						}
					}
				} else {
					logger.debug("New task added to delay queue. Task id: "
							+ task.getId());
					offer(new TaskExecutionWrapper(task));
				}
			}
			delayExecutionQueue.peek();
			// The repository is rebuilt only after the queue changes, still under the write lock.
			taskRepository.clear();
			for (CollectorTask task : tasks) {
				taskRepository.put(task.getId(), task);
			}
		} finally {
			this.repositoryUpdateLock.writeLock().unlock();
		}
		logger.info("reconfigure done: lock released");
	}

	private void offer(TaskExecutionWrapper executionWrapper) {
		logger.trace("Offering task. Task id: "
				+ executionWrapper.getCyclicTask().getId());
		delayExecutionQueue.offer(executionWrapper);
	}

	public void run() {
		logger.debug("Started SimpleThreadPoolExecutor main loop.");
		// Stored so that reconfigure can interrupt this thread.
		poolExecutorThread = Thread.currentThread();
		poolExecutorThread.setName("DelaySchedulingThread");

		TaskExecutionWrapper nextTask = null;

		// The internal threads start only on the first run() call. shutdown() here only refuses
		// further submissions; both loops keep running.
		if(!internalTasksExecutor.isShutdown()) {
			internalTasksExecutor.execute(resultUpdater);
			internalTasksExecutor.execute(timeoutTaskKiller);
			internalTasksExecutor.shutdown();
		}
		
		while (!shutdown) {
			try {
				// Blocks until the head wrapper's delay reaches zero or less.
				nextTask = delayExecutionQueue.take();
				logger.debug("Task " + nextTask.getCyclicTask().getId()
						+ " taken from queue -  starting");
				Future<ProbingResult> futureResult = null;
				// adding task back to queue before probing is over
				// advancing the expected execution time to the next cycle in the future
				nextTask.advanceExpectedExecutionTime();
				// In this mode the next cycle is queued while the probe still runs, so a slow
				// probe can overlap its own next run. Otherwise ResultUpdater requeues the wrapper
				// after the probe completes.
				if (rescheduleTasks && scheduleBeforeProbing) {
					nextTask.addTaskToExecutionQueue();
				}
				// The completion service wraps call() in a new future, distinct from the wrapper
				// itself. That future is registered under the same monitor the other threads use,
				// so a probe that ends before these puts cannot be looked up prematurely; the
				// lookups wait here.
				synchronized (futureToTaskExecutionWrapper) {

					futureResult = compService.submit(nextTask);
					if (futureResult != null) {
						futureToTaskExecutionWrapper.put(futureResult,
								nextTask);
						executionWrapperToFutureMap.put(nextTask, futureResult);
					} else {
						logger.error("Task " + nextTask.getCyclicTask().getId() +": future result cannot be obtained from compService,"+
								"task will not return to the queue");
					}
				}

				Thread.yield();
			} catch (InterruptedException ie) {
				logger.debug("SchedulingThreadPool main thread interrupted. Possible reconfiguration or shutdown.");
				try {
					// Acquiring the read lock waits out a reconfiguration in progress.
					// Thread.interrupted() then clears any leftover interrupt flag before the next
					// take.
					this.repositoryUpdateLock.readLock().lock();
					Thread.interrupted();
				} finally {
					this.repositoryUpdateLock.readLock().unlock();
				}
			} catch (Throwable t) {
				// Any other failure is logged and the loop continues with the next due task.
				if (nextTask != null) {
					logger.error(
							"Cannot perform a task, id="
									+ nextTask.getCyclicTask().getId(), t);
				} else {
					logger.error(
							"Cannot perform a task, where task is null, reason: "
									+ t.getMessage(), t);
				}
			}
		}

		logger.debug("Finished SimpleThreadPoolExecutor main loop.");
		// Stops new submissions; probes already running are left to finish.
		executor.shutdown();
	}

	public void shutdown() {
		logger.info("shutdown called");

		// The loops read the flag only when they next come round, after their current blocking
		// take returns.
		shutdown = true;
		
	}

	/**
	 * Daemon threads do not keep the JVM alive.
	 */
	class DaemonThreadFactory implements ThreadFactory {
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r);
			thread.setDaemon(true);
			return thread;
		}
	}

	/**
	 * A task plus its next due time. Submitted as a Callable, it is ordered in the DelayQueue by
	 * getDelay.
	 */
	public class TaskExecutionWrapper extends FutureTask<ProbingResult>
			implements Delayed, Callable<ProbingResult> {

		private CollectorTask task;
		private Date nextExpectedExecutionTime = null;
		private ProbingResult executionResult = null;

		public TaskExecutionWrapper(CollectorTask task) {
			super(task);

			if (task == null) {
				throw new NullPointerException(
						"Trying to wrap null task.");
			}

			this.task = task;

			// This part sets the initial execution time in accordance with the
			// settings in database and system time. Last execution date is used
			// to determine the initial execution time.
			
			if (task.getLastExecutionDate() != null) {
				nextExpectedExecutionTime = new Date(task
						.getLastExecutionDate().getTime());
				while ((nextExpectedExecutionTime.getTime() - System
						.currentTimeMillis()) < 0 && task.getInterval() > 0) {
					nextExpectedExecutionTime = new Date(
							nextExpectedExecutionTime.getTime()
									+ task.getInterval());
				}
			} else {
				// Offset range: 0 up to min(interval, 60000) ms, inclusive, so a zero interval
				// gives a positive bound too and starts at once.
				if (addRandomOffset) {
					Random rand = new Random();
					// random offset of up to maxProbingOffset seconds, never longer than the interval
					nextExpectedExecutionTime = new Date(System
							.currentTimeMillis()
							+ rand.nextInt((int) Math.min(task.getInterval(),
									TimeUnit.MILLISECONDS.convert(
											maxProbingOffset, TimeUnit.SECONDS)) + 1));
				} else {
					// For example, counter value 6 with interval 5000 starts the task after 5000
					// ms, not 6000, because the interval caps the offset.
					taskExecutionWrapperCounter %= maxProbingOffset;
					nextExpectedExecutionTime = new Date(
							System.currentTimeMillis()
									+ Math.min(TimeUnit.MILLISECONDS.convert(
											taskExecutionWrapperCounter,
											TimeUnit.SECONDS), task.getInterval()));
					taskExecutionWrapperCounter++;
				}
			}
		}

		@Override
		public int compareTo(Delayed o) {
			TimeUnit unit = TimeUnit.MILLISECONDS;
			Long myDelay = getDelay(unit);
			return myDelay.compareTo(o.getDelay(unit));
		}

		@Override
		public long getDelay(TimeUnit unit) {

			long result = 0;

			if (nextExpectedExecutionTime != null) {
				result = nextExpectedExecutionTime.getTime()
						- System.currentTimeMillis();
			}

			return unit.convert(result, TimeUnit.MILLISECONDS);
		}

		/**
		 * Requeues only if the id is still in the repository, and swaps in the repository's
		 * current task object so reconfigured settings apply to the next cycle.
		 */
		public void addTaskToExecutionQueue() {

			try {
				repositoryUpdateLock.readLock().lock();

				CollectorTask tempTask = taskRepository.get(task.getId());

				if (tempTask != null) {
					task = tempTask;
					// Fires when the time advanced before probing is already near or past, meaning
					// the probe ran into its next slot. The wrapper is still queued and runs at
					// once.
					if (getDelay(TimeUnit.MILLISECONDS) <= 1000) {
						// past execution exceeded the cycle time of the task
						logger.warn("Delayed cyclic task found. Task id: "
								+ task.getId());
					}
					offer(this);
				}
			} finally {
				repositoryUpdateLock.readLock().unlock();
			}

		}

		/**
		 * Adds whole intervals until the time is not in the past, so missed cycles are skipped.
		 * For example, due at T, interval 60000, now T+150000: the time goes to T+60000, then
		 * T+120000, then T+180000. An interval of zero or less leaves the time unchanged.
		 */
		private void advanceExpectedExecutionTime() {
			while (task.getInterval() > 0) {
				nextExpectedExecutionTime = new Date(
						nextExpectedExecutionTime.getTime()
								+ task.getInterval());
				if ((nextExpectedExecutionTime.getTime() - System
						.currentTimeMillis()) >= 0) {
					break;
				}
			}
		}

		/**
		 * Runs the probe. The main loop has already moved the expected execution time forward.
		 */
		public ProbingResult call() throws Exception {
			// The pooled thread keeps this name after the probe, until another probe renames it.
			Thread.currentThread().setName("pool-id-" + task.getId());
			logger.debug("Thread name: "+Thread.currentThread().getName());
			TimeoutTask tt = new TimeoutTask(this);
			// Only tasks with a positive timeout are watched. Removing the entry after the probe
			// means the killer never sees it unless it expired first.
			if(tt.isTimeoutEnabled())timeoutTasksQueue.offer(tt);
			executionResult = null;
			try {
				// A probe exception is logged and yields a null result. The field keeps the value
				// so ResultUpdater can read it when the future was cancelled.
				executionResult = task.call();
			} catch (Throwable t) {
				logger.error(t, t);
			}
			timeoutTasksQueue.remove(tt);

			synchronized (futureToTaskExecutionWrapper) {
				executionWrapperToFutureMap.remove(this);
			}
			return executionResult;
		}

		public CollectorTask getCyclicTask() {
			return task;
		}

		public void updateTask(CollectorTask task) {
			if (task == null) {
				throw new NullPointerException(
						"Trying to wrap null task.");
			}
			// A changed interval resets the due time to now, so the task runs promptly and then
			// continues on the new interval.
			if (!Objects.equals(this.task.getInterval(), task.getInterval())) {
				this.nextExpectedExecutionTime = new Date();
			}
			this.task = task;
		}
		
		public CollectorTask getTask(){
			return task;
		}
	}

	/**
	 * Waits for timeout entries to expire, then cancels the matching probe with interruption.
	 * Removing the map entry ensures each future is handled once.
	 */
	class TimeoutTaskKiller implements Runnable{

		@Override
		public void run() {
			while (!shutdown) {
				TimeoutTask timeoutTask = null;
				try {
						timeoutTask = timeoutTasksQueue.take();
					 
					Future<ProbingResult> future = null;
					if (timeoutTask != null) {
						synchronized (futureToTaskExecutionWrapper) {
							future = executionWrapperToFutureMap.remove(timeoutTask
									.getTaskExecutionWrapper());
						}
					}

					if (future != null) {
						// Uses the same monitor ResultUpdater holds around future.get(), so
						// cancelling and reading one future never interleave.
						synchronized (future) {
							if (future.isDone() || future.isCancelled()) {
								continue;
							}

							logger.warn("Task timeout detected (elapsed time: "
									+ timeoutTask
											.getElapsedTime(TimeUnit.MILLISECONDS)
									+ " ms). Interrupting task with id: "
									+ timeoutTask.getTaskExecutionWrapper()
											.getTask().getId());
							// Returns false if the future completed or was cancelled in the
							// meantime.
							boolean interrupted = future.cancel(true);
							if (interrupted) {
								logger.debug("Timeout task interrupted.");
							} else {
								logger.info("Timeout task not interrupted.");
							}
						}

					}
				} catch (InterruptedException ie) {
					logger.info("Timeout task killer interrupted.");
					break;
				} catch (Throwable t) {
					logger.error(t, t);
				}
			}
		
		}
		
	}
	
	/**
	 * Consumes finished futures in completion order and forwards their results to the collector
	 * when saving is on.
	 */
	class ResultUpdater implements Runnable {

		protected final Collector collector;
		private boolean addResultToBuffer = true;

		public ResultUpdater(boolean addResultToBuffer, Collector collector) {
			this.addResultToBuffer = addResultToBuffer;
			this.collector = collector;
		}

		public void run() {
			logger.debug("Started worker result updater main loop.");

			while (!shutdown) {
				Future<ProbingResult> future = null;
				TaskExecutionWrapper finishedTask = null;
				try {


					// Blocks until any submitted probe completes, including cancelled ones.
					future = compService.take();

					ProbingResult result = null;
					synchronized (futureToTaskExecutionWrapper) {
						finishedTask = futureToTaskExecutionWrapper.remove(future);
					}
					if (finishedTask != null) {
						logger.trace("Item acquired from compService, getting future result.");
						synchronized (future) {
							
							try {
								result = future.get();
							} catch (CancellationException ce) {
								logger.error(
										"Task (id: "
												+ finishedTask.getTask()
														.getId()
												+ ") cancelled.", ce);
												// Falls back to whatever call() stored. After a
												// cancellation mid-probe, that value is usually
												// null.
												result = finishedTask.executionResult;
							} catch (ExecutionException e) {
								logger.error(
										"Task (id: "
												+ finishedTask.getTask()
														.getId() + ") execution error. "
												+ e.getCause(), e);
												result = finishedTask.executionResult;
							}							
							
						}
						logger.trace("Future result obtained.");
						// reinserting task to queue after processing is over is a different behavior
						if (rescheduleTasks && !scheduleBeforeProbing) {
							finishedTask.addTaskToExecutionQueue();
						}

						if (addResultToBuffer && finishedTask != null
								&& finishedTask.getCyclicTask() != null) {

							if (result != null) {
								logger.debug("Task "
										+ finishedTask.getCyclicTask().getId()
										+ " completed, future result retrieved");
								
								if (collector != null) {
									// Only sensor and counter results reach the collector; any
									// other type is logged and dropped.
									if(result instanceof SensorProbingResult)collector.offer((SensorProbingResult)result);
									else if(result instanceof CounterProbingResult)collector.offer((CounterProbingResult)result);
									else
										logger.error("Unsupproted result type: " + result.getClass().getName());
								}

							} else {
								logger.error(
										"Probing result is null.");
							}
						}
					} else {
						logger
								.error("Finished task execution wrapper not found using its future object.");
					}
				} catch (InterruptedException e) {
					logger.warn("Worker result updater interrupted.");
					break;
				} catch (Throwable t) {
					logger.error("Execution error.", t);
				} finally {
					if (finishedTask != null && finishedTask.getCyclicTask().getId() != null && !shutdown) {
						logger.debug("Task " + finishedTask.getCyclicTask().getId() + " is returning to the queue: EXECUTION COMPLETE");
					}
				}
				Thread.yield();
			}

			logger.info("Finished ResultUpdater main loop, thread will terminate");
		}
	}
	
	/**
	 * A timeout watch for one probe. It expires at its creation time plus the larger of the task's
	 * timeout and its interval, plus a 15-minute reserve.
	 */
	private class TimeoutTask implements Delayed {

		private final long STANDARD_TIMEOUT = TimeUnit.MINUTES.toMillis(15); //0 interval = 15 min
		private final long TIMEOUT_RESERVE = TimeUnit.MINUTES.toMillis(15);  // 15 min
		private final TaskExecutionWrapper taskExecutionWrapper;
		private final Date creationTimestamp;
		
		TimeoutTask(TaskExecutionWrapper taskExecutionWrapper) {
			this.taskExecutionWrapper = taskExecutionWrapper;
			creationTimestamp = new Date();
		}

		public boolean isTimeoutEnabled(){
			if(taskExecutionWrapper == null || taskExecutionWrapper.getTask() == null
					|| taskExecutionWrapper.getTask().getTimeout(TimeUnit.MILLISECONDS) == null 
					|| taskExecutionWrapper.getTask().getTimeout(TimeUnit.MILLISECONDS) <= 0)
				return false;
			else
				return true;
		}
		
		@Override
		public int compareTo(Delayed o) {
			TimeUnit unit = TimeUnit.MILLISECONDS;
			Long myDelay = getDelay(unit);
			return myDelay.compareTo(o.getDelay(unit));
		}

		@Override
		public long getDelay(TimeUnit unit) {

			long result = 0;
			if (taskExecutionWrapper.getTask() != null) {
				if(taskExecutionWrapper.getTask().getTimeout(TimeUnit.MILLISECONDS) != null){
					// For example, timeout 30000 and interval 300000 give 300000 + 900000 =
					// 1200000 ms after creation. The task is read from the wrapper at each call,
					// so a reconfigured task changes the deadline.
					result = Math.max(((taskExecutionWrapper.getTask().getTimeout(TimeUnit.MILLISECONDS) == null) 
							? 0 : taskExecutionWrapper.getTask().getTimeout(TimeUnit.MILLISECONDS)) , taskExecutionWrapper.getTask().getInterval()) + TIMEOUT_RESERVE;
				}else{
					if(taskExecutionWrapper.getTask().getInterval() > 0){
						result = taskExecutionWrapper.getTask().getInterval() + TIMEOUT_RESERVE;
					}else{
						// Used only when the task has no timeout and an interval of zero or less.
						result = STANDARD_TIMEOUT;
					}
				}
			} else {
				result = 0;
			}
			return (creationTimestamp.getTime() + result - System.currentTimeMillis());
		}

		public TaskExecutionWrapper getTaskExecutionWrapper() {
			return taskExecutionWrapper;
		}

		/**
		 * Used only in the timeout warning message.
		 */
		public long getElapsedTime(TimeUnit unit) {
			return unit.convert(System.currentTimeMillis() - creationTimestamp.getTime(), TimeUnit.MILLISECONDS);
		}
	}

}
