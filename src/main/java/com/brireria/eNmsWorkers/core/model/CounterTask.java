package com.brireria.eNmsWorkers.core.model;

/**
 * Marker interface for counter tasks.
 */
public interface CounterTask {
	
}
