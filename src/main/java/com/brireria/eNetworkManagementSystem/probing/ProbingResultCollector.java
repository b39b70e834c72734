package com.brireria.eNetworkManagementSystem.probing;

/**
 * Takes probing results to store them.
 */
public interface ProbingResultCollector {

	/**
	 * @return whether the result was taken
	 */
	boolean offer(SensorProbingResult result);

	/**
	 * @return whether the result was taken
	 */
	boolean offer(CounterProbingResult result);
}
