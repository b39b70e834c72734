/*
 * Receives the ProbingResultCollector that it reports counter values to, besides its own sensor
 * result.
 */
package com.brireria.eNetworkManagementSystem.module;

import com.brireria.eNetworkManagementSystem.probing.ProbingResultCollector;

/**
 * A sensor that also gives counter values, which it hands to the collector itself.
 */
public interface PerformanceProbingModule {

	void setCollector(ProbingResultCollector collector);
}
