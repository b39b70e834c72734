/*
 * Database-backed event source with priority 1 that fetches unprocessed events from the
 * EventService instead of holding a queue. add is unsupported, and processed-event tracking is a
 * no-op that always reports false. With a positive delay and time unit, consecutive queries are
 * spaced at least that far apart. The spacing is skipped when the last query returned more events
 * than requested.
 */
package com.brireria.eNmsWorkers.eEventDispatcher.buffers;

import com.brireria.eNetworkManagementSystem.core.dto.EventDTO;
import com.brireria.eNetworkManagementSystem.core.service.EventService;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class DatabaseEventBuffer extends BaseEventBuffer {

	private EventService eventService;
	/**
	 * Time of the last query or failure in milliseconds. It is null before the first query and
	 * after an oversized result, which lets the next query run at once.
	 */
	private Long timestamp;
	private Long delay;
	private TimeUnit unit;
	/**
	 * Set only by the four-argument constructor when delay is positive and the unit is non-null.
	 * The blocking argument there is not stored.
	 */
	private boolean isDelayedDatabaseBuffer = false;

	public DatabaseEventBuffer(EventService eventService) {
		logger = Logger.getLogger(DatabaseEventBuffer.class);
		this.eventService = eventService;
		bufferPriority = 1;
	}
	
	public DatabaseEventBuffer(EventService eventService, Long delay, TimeUnit timeUnit, boolean blocking) {
		this(eventService);
		this.delay = delay;
		this.unit = timeUnit;

		if (delay != null && delay > 0 && timeUnit != null) {
			isDelayedDatabaseBuffer = true;
		}
	}
	
	@Override
	public void add(EventDTO event) {
		// currently events are fetched from database so this
		// method is not necessary
		throw new UnsupportedOperationException();
	}

	@Override
	public synchronized Collection<EventDTO> getUnprocessedEvents(long size) throws InterruptedException {
		List<EventDTO> result = null;
		try {
			boolean getEvents = false;
			if (isDelayedDatabaseBuffer && timestamp != null && timestamp + unit.toMillis(delay) >= System.currentTimeMillis()) {
				if (isDelayedDatabaseBuffer && timestamp != null) {
					// Prevent queries from being send before 'delay' elapses.
					TimeUnit.MILLISECONDS.sleep(timestamp + unit.toMillis(delay) - System.currentTimeMillis());
					getEvents = true;
				}
			}
			else {
				getEvents = true;
			}
			
			if (getEvents) {
				result =  eventService.getUnprocessedEvents(size);
				timestamp = System.currentTimeMillis();
				// More results than requested are trimmed to size, and the timestamp is cleared so
				// the next call fetches the rest without waiting.
				if (result != null && result.size() > size) {
					timestamp = null;
					result = result.subList(0, (int) size);
				}
			}
		} catch (InterruptedException e) {
			// Rethrown so a kill interrupting the sleep ends the consumer rather than being
			// swallowed below.
			throw e;
		} catch (Throwable t) {
			// Any other failure resets the timestamp, so a delayed buffer waits a full delay
			// before retrying, and null is returned.
			timestamp = System.currentTimeMillis();
			logger.error("Cannot obtain unprocessed events from database.", t);
		}
		return result;
	}

	@Override
	public void addToProcessedEvents(Collection<EventDTO> events) {
	}

	@Override
	public boolean wereProcessed(EventDTO... events) {
		return false;
	}

}
