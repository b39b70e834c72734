/*
 * Contract of an event buffer. Producers add events, and the dispatcher takes batches of waiting
 * events. It then marks them processed and can ask later whether given events were. Comparable
 * lets several buffers be sorted by priority.
 */
package com.brireria.eNetworkManagementSystem.utils.rules;

import java.util.Collection;

/**
 * A buffer of events waiting for the Event Dispatcher's rules. The collectors' buffer is exported
 * over RMI as "CollectorEventsBuffer"; buffers are taken in the order of their priority.
 */
public interface EventBuffer<T> extends Comparable<EventBuffer<T>> {

	void add(T event);

	/**
	 * Takes at most the given number of waiting events out of the buffer; null when none wait.
	 */
	Collection<T> getUnprocessedEvents(long size) throws InterruptedException;

	/**
	 * Remembers the events as processed.
	 */
	void addToProcessedEvents(Collection<T> events);

	/**
	 * Whether all the given events were processed.
	 */
	boolean wereProcessed(T... events);

	int getBufferPriority();
}
