package com.brireria.eNmsWorkers.core.model;

import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * The no-argument getters give milliseconds. In CollectorTask a null unit also gives milliseconds,
 * and a missing value gives null.
 */
public interface CyclicTask {
	
	/**
	 * Returns interval between execution of cyclic tasks.
	 * 
	 * @param unit The TimeUnit which is used to define interval value
	 * @return interval in specified TimeUnit.
	 */
	public Long getInterval(final TimeUnit unit);
	
	/**
	 * The same the getInterval(final TimeUnit unit) method but 
	 * returns default value in TimeUnit.MILLISECONDS. 
	 *   
	 * @return interval In TimeUnit.MILLISECONDS
	 */
	public Long getInterval();

	/**
	 * Returns timeout of a task's execution in {@link TimeUnit}.
	 * 
	 * @param unit
	 *            The TimeUnit which is used to define timeout value
	 * @return timeout in specified TimeUnit.
	 */
	public Long getTimeout(final TimeUnit unit);
	
	/**
	 * The same the getTimeout(final TimeUnit unit) method but
	 * returns default value in TimeUnit.MILLISECONDS.
	 *   
	 * @return timeout In TimeUnit.MILLISECONDS
	 */
	public Long getTimeout();
	
	/**
	 * Returns date when a task was executed last time.
	 */
	public Date getLastExecutionDate();
	
	
	/**
	 * Returns an id of a CyclicTask.
	 */
	public Long getId();

}
