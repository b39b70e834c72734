package com.brireria.eNmsWorkers.core.model;

/**
 * Tells about the state of the task
 */
public interface StatefulTask {
	
	/**
	 * The meaning of the returned int is left to each implementation.
	 */
	public int getState();
}
