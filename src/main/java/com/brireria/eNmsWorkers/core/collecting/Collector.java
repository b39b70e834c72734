package com.brireria.eNmsWorkers.core.collecting;

import com.brireria.eNetworkManagementSystem.module.NonBlockingDatabaseConnectionProvider;
import com.brireria.eNetworkManagementSystem.probing.CounterProbingResult;
import com.brireria.eNetworkManagementSystem.probing.ProbingResultCollector;
import com.brireria.eNetworkManagementSystem.probing.SensorProbingResult;

import org.apache.log4j.Logger;

/**
 * Receives results of probing.
 * 
 */
public class Collector implements ProbingResultCollector {

	private static final Logger logger = Logger.getLogger(Collector.class
			.getName());

	private DataCollector<SensorProbingResult> sensorDataCollector;
	private DataCollector<CounterProbingResult> counterDataCollector;

	/**
	 * @param rootPath
	 *            path where files will be placed in case of inability to
	 *            insert data into database.
	 */
	public Collector(final String rootPath,final NonBlockingDatabaseConnectionProvider coreModule) {

		sensorDataCollector = new DataCollector<SensorProbingResult>(
				new SensorDataInputersProvider(rootPath,coreModule).getDataInputers());
		
		counterDataCollector = new DataCollector<CounterProbingResult>(
				new CounterDataInputersProvider(rootPath,coreModule).getDataInputers());
	}

	/**
	 * Inserts data into queue of the given {@link DataCollector}. If inputer is
	 * null then change nothing and return false;
	 */
	private <T> boolean offer(T data, DataCollector<T> inputer) {

		// Returns false for null data without logging, and false with an error log when the
		// collector is null or its queue is full.
		boolean result = false;

		if (data != null) {
			if (inputer != null) {
				if (inputer.offer(data) == false)
					logger.error("Cannot add data to data inputer.");
				else
					result = true;
			}

			else
				logger.error("Trying to add data to unregistered data inputer.");

		}

		return result;
	}

	public boolean offer(SensorProbingResult data) {
		return offer(data, sensorDataCollector);
	}

	public boolean offer(CounterProbingResult data) {
		return offer(data, counterDataCollector);
	}

	/**
	 * Closes both data collectors.
	 */
	public void shutdown() {
		logger.info("shutting down");
		// Each close stops that collector's worker thread and closes its inputers; sensors are
		// closed before counters.
		sensorDataCollector.close();
		counterDataCollector.close();
	}

}
