package com.fenberen.eBatchRunner;

import java.io.Serializable;
import java.util.Map;

/**
 * Stand-in for the batch runner's command interface (the batch runner is another program that
 * loads such commands; it is not part of this project). Only the members the project's
 * JRubyBatchCommand implements.
 */
public interface BatchCommand {

	/**
	 * Runs the command; the answer is a JobExecutionData.
	 */
	Serializable execute();

	void setMax_proc_time(long maxProcessingTime);

	String getDescription();

	void init(String arguments);

	@SuppressWarnings("rawtypes")
	void setParameters(Map parameters);

	void terminate();
}
