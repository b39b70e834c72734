package com.brireria.eNmsWorkers.core.model;

/**
 * Marker interface for sensor tasks.
 */
public interface SensorTask {
	
}
