package com.brireria.eNmsWorkers.core.collecting;

import com.brireria.eNetworkManagementSystem.utils.concurrent.CustomizableThreadFactory;
import com.brireria.eNmsWorkers.core.collecting.dataInputers.DataInputer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

/**
 * Collects data coming to {@link Collector}
 * 
 */
public class DataCollector<T> {

	private static final Logger logger = Logger
			.getLogger(DataCollector.class);

	/**
	 * Default input package size. Please consider field inputPackageSize.
	 */
	private static final int DEFAULT_INPUT_PACKAGE_SIZE = 1000;
	/**
	 * Default max queue size. Please consider field maxQueueSize.
	 */
	private static final int DEFAULT_MAX_QUEUE_SIZE = 500000;
	/**
	 * Default max wait time. Please consider field maxWaitTimeMillisec.
	 */
	private static final long DEFAULT_MAX_WAIT_TIME_MILLISEC = 10000;

	/**
	 * Each data input cycle waits until this amount of objects is put into
	 * in-queue or until max waiting time exceeds.
	 */
	private final int inputPackageSize;
	/**
	 * Maximum size of in-queue. When reached, further objects are rejected
	 * and warning message is sent.
	 */
	private final int maxQueueSize;
	/**
	 * Input cycle may end if this time is reached. Units: milliseconds
	 */
	private final long maxWaitTimeMillisec;

	/**
	 * In-queue for input objects.
	 */
	private final BlockingQueue<T> dataQueue;

	/**
	 * All kinds of input elements (both for files and databases).
	 */
	private final List<DataInputer<T>> dataInputers;

	/**
	 * One worker thread, so batches reach the inputers one at a time in drain order.
	 */
	private final ExecutorService executor = Executors.newFixedThreadPool(1,
			new CustomizableThreadFactory(getClass().getSimpleName(), false,
					getClass().getSimpleName(), Thread.NORM_PRIORITY));

	private final Future<?> dataCollectorFuture;

	private volatile boolean shutdown = false;

	public DataCollector(List<DataInputer<T>> inputers) {
		this(null, null, null, inputers);
	}

	public DataCollector(Integer inputPackageSize, Integer maxQueueSize,
			Long waitTimeMillisec, List<DataInputer<T>> inputers) {

		// Null, zero or negative arguments fall back to the defaults.
		this.inputPackageSize = (inputPackageSize == null
				|| inputPackageSize <= 0 ? DEFAULT_INPUT_PACKAGE_SIZE
				: inputPackageSize);
		this.maxQueueSize = (maxQueueSize == null || maxQueueSize <= 0 ? DEFAULT_MAX_QUEUE_SIZE
				: maxQueueSize);

		// The queue never holds more than maxQueueSize items, so a larger package size could never
		// trigger the early wake-up in offer.
		if (this.inputPackageSize > this.maxQueueSize)
			throw new IllegalArgumentException(
					"Input package size cannot be greater than max queue size.");

		// The queue is bounded, so offer fails at once when it is full instead of blocking.
		dataQueue = new LinkedBlockingQueue<T>(this.maxQueueSize);

		this.maxWaitTimeMillisec = (waitTimeMillisec == null
				|| waitTimeMillisec <= 0 ? DEFAULT_MAX_WAIT_TIME_MILLISEC
				: waitTimeMillisec);

		if (inputers == null || inputers.isEmpty())
			throw new IllegalArgumentException(
					"List of data inputers must be neither null nor empty.");

		dataInputers = inputers;


		dataCollectorFuture = executor
				.submit(new Runnable() {

					@Override
					public final void run() {

						while (!shutdown || !dataQueue.isEmpty()) {

							// objects taken from queue for saving
							List<T> resultsToSave = null;

							// Holding the queue lock pairs this wait with the notify in offer.
							// After a notify or a timeout, everything queued is drained, which may
							// be fewer or more items than the package size.
							synchronized (dataQueue) {
								// if not enough elements in queue then wait for
								// maxWaitTimeMillisec milisec.
								if (!shutdown && dataQueue.size() < DataCollector.this.inputPackageSize) {
									try {
										logger.debug(String.format(
												"Waiting %s milisec.",
												maxWaitTimeMillisec));
										dataQueue.wait(maxWaitTimeMillisec);
									} catch (InterruptedException e) {
										logger.info("DataInputer thread interrupted.");
										// An interrupt ends the loop. Items already queued are
										// still drained and processed before the loop ends.
										shutdown = true;
									}
								}

								// take elements from queue
								if (!dataQueue.isEmpty()) {
									resultsToSave = new ArrayList<T>();
									T head = null;

									while ((head = dataQueue.poll()) != null)
										resultsToSave.add(head);

									logger.debug(String.format(
											"Taken %d data objects from queue.",
											resultsToSave.size()));
								}
							}

							// try each inputer in turn until one processes the objects
							if (resultsToSave != null
									&& !resultsToSave.isEmpty() && dataInputers != null) {
								// The first inputer that returns true ends the loop. A throwing
								// inputer is logged and the next one is tried. If none succeeds,
								// the batch is not requeued.
								for (DataInputer<T> dataInputer : dataInputers) {
									try {
										if(dataInputer != null)
											if (dataInputer
													.process(resultsToSave) == true)
												break;
									} catch (Throwable t) {
										logger.error(t, t);
									}
								}
							}
						}
					}
				});

		logger.info(String.format("Data inputer created:%n%-20s = %s%n%-20s = %s%n%-20s = %s",
				"Input package size", this.inputPackageSize, "Max queue size",
				this.maxQueueSize, "Max wait time (millisec)",
				maxWaitTimeMillisec));
	}

	/**
	 * Inserts data into queue.
	 * 
	 * @return true if data has been inserted successfully.
	 */
	public final boolean offer(T data) {

		boolean result = false;

		if (data != null) {
			synchronized (dataQueue) {
				if (result = dataQueue.offer(data)) {
					logger.trace("Data inserted into queue.");

					// The queue is now full, so the next offer will be rejected.
					if (dataQueue.size() >= maxQueueSize) {
						logger.warn(String
								.format("Data queue reached max size: %d",
										maxQueueSize));
					}

					if (dataQueue.size() >= inputPackageSize) {
						logger.debug(String
								.format("Data queue reached package size: %d",
										inputPackageSize));
						dataQueue.notify();
					}
				} else {
					logger.warn(String
							.format("Cannot insert data into queue. Queue size: %d, max queue size: %d",
									dataQueue.size(), maxQueueSize));
					// Wakes the worker so a full queue is drained.
					dataQueue.notify();
				}
			}
		}

		return result;
	}

	/**
	 * Stops the collecting thread and closes all data inputers.
	 */
	public void close() {
		shutdown = true;
		// Wakes the worker if it is waiting; the worker drains what is queued and then ends.
		// The inputers are closed only after the worker has finished.
		synchronized (dataQueue) {
			dataQueue.notify();
		}
		try {
			dataCollectorFuture.get();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (ExecutionException e) {
			logger.error(e, e);
		}
		for (DataInputer<T> inputer : dataInputers)
			inputer.close();
	}

}
