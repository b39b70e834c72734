/*
 * Holds a task's interval and timeout in milliseconds and converts them to any TimeUnit on
 * request; subclasses supply call(), which produces the ProbingResult, and the remaining
 * CyclicTask members. The no-argument getters pass a null unit, which returns the raw millisecond
 * value unchanged.
 */
package com.brireria.eNmsWorkers.core.model;

import com.brireria.eNetworkManagementSystem.probing.ProbingResult;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Base class for a cyclic task producing a {@link ProbingResult},
 * with an interval and a timeout given in milliseconds.
 *
 */
public abstract class CollectorTask implements CyclicTask, Callable<ProbingResult> {
	
	private final Long timeoutMillisec;
	
	private final Long intervalMillisec;
	
	public CollectorTask(final Long interval, final Long timeout) {
		this.intervalMillisec = interval;
		this.timeoutMillisec = timeout;
	}
	
	/* (non-Javadoc)
	 * @see com.brireria.eNmsWorkers.core.model.CyclicTask#getTimeout(java.util.concurrent.TimeUnit)
	 */
	@Override
	public final Long getTimeout(final TimeUnit unit) {

		Long result = null;
		
		// A null, zero or negative timeout yields null; for example 0L gives null, while 1500
		// requested in SECONDS gives 1.
		if ((timeoutMillisec != null) && (timeoutMillisec > 0L)) {
			
			if (unit != null) {
				// TimeUnit.convert truncates toward zero, so 90000 ms in MINUTES becomes 1.
				result = unit.convert(this.timeoutMillisec, TimeUnit.MILLISECONDS);
			} else {
				result = this.timeoutMillisec;
			}
		}
		
		return result;
	}
	
	/* (non-Javadoc)
	 * @see com.brireria.eNmsWorkers.core.model.CyclicTask#getTimeout()
	 */
	@Override
	public Long getTimeout() {
		return this.getTimeout(null);
	}
	
	
	/* (non-Javadoc)
	 * @see com.brireria.eNmsWorkers.core.model.CyclicTask#getInterval(java.util.concurrent.TimeUnit)
	 */
	@Override
	public Long getInterval(TimeUnit unit) {
		
		Long result = null;
		
		// Unlike the timeout, any non-null interval is returned, including zero or negative
		// values.
		if (intervalMillisec != null) {
			
			if (unit != null) {
				result = unit.convert(intervalMillisec, TimeUnit.MILLISECONDS);
			} else {
				result = intervalMillisec;
			}
		}
		
		return result;
	}
	
	/* (non-Javadoc)
	 * @see com.brireria.eNmsWorkers.core.model.CyclicTask#getInterval()
	 */
	@Override
	public Long getInterval() {
		return this.getInterval(null);
	}
}
