/*
 * Runs a SensorCollectorRunnerTask as a thread and exposes the task's state code for thread-state
 * logging.
 */
package com.brireria.eNmsWorkers.eSensorCollector;

public class SensorCollectorRunnerThread extends Thread {

	private SensorCollectorRunnerTask scrTask = null;

	public SensorCollectorRunnerThread(SensorCollectorRunnerTask task) {
		super(task);
		scrTask = task;
	}
	
	public String getTaskState() {
		return "scrTask.state=" + scrTask.getState();
	}

}
