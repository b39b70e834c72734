package com.brireria.eNmsWorkers.core.model;

/**
 * Synchronizes entity data of the task
 */
public interface SynchronizableTask {
	
	/**
	 * Synchronizes entity data of the task
	 */
	public void synchronizeCache();
}
