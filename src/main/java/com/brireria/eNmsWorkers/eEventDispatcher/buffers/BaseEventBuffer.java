/*
 * Memory-bounded FIFO of events shared by a producer calling add and a consumer calling
 * getUnprocessedEvents, both synchronized on the buffer. In semi-blocking mode add notifies and
 * the consumer waits up to 60 seconds on an empty queue. A failed add closes the buffer, and later
 * adds reopen it once memory or queue size allow. A separate bounded queue of fingerprints,
 * guarded by its own monitor, records processed events for wereProcessed.
 */
package com.brireria.eNmsWorkers.eEventDispatcher.buffers;

import com.brireria.eNetworkManagementSystem.core.dto.EventDTO;
import com.brireria.eNetworkManagementSystem.utils.rules.EventBuffer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public abstract class BaseEventBuffer implements EventBuffer<EventDTO> {
	public Logger logger = Logger.getLogger(BaseEventBuffer.class);
	
	/**
	 * Neither this constant nor EVENT_PROCEEDED is read anywhere in this class.
	 */
	protected final int EVENT_UNPROCEEDED = 0;
	protected final int EVENT_PROCEEDED = 1;
	private volatile boolean closed = false;
	
	/**
	 * Used as it stands: add refuses an event when free memory is at or below this 25,000,000
	 * bytes and the queue already holds MAX_BUFFER_EVENT_SIZE events.
	 */
	protected final long HIGH_FREE_MEMORY_THRESHOLD = 25 * 1000 * 1000;
	/**
	 * A closed buffer reopens when free memory is above this 50,000,000 bytes, or when the queue
	 * holds fewer than MAX_BUFFER_EVENT_SIZE events.
	 */
	protected final long LOW_FREE_MEMORY_THRESHOLD = 50 * 1000 * 1000;
	protected final long MAX_BUFFER_EVENT_SIZE = 2000L; 
	/**
	 * 4000 fingerprints. Because the oldest is dropped only when the size exceeds this value, the
	 * history settles at 4001 entries.
	 */
	protected final long MAX_PROCESSED_EVENTS_HISTORY_SIZE = 2 * MAX_BUFFER_EVENT_SIZE;

	protected Queue<EventDTO> buffer = new LinkedList<>();
	protected int bufferPriority;
	
	private final boolean semiBlockingMode;
	
	/**
	 * Indicates first use of this buffer. In semi-blocking mode the first
	 * call never waits for events.
	 */
	private boolean firstRun = true;

	/**
	 * Queue holding fingerprints of processed events.
	 */
	protected final Queue<String> processedEventsUuid = new LinkedList<String>();
	
	protected BaseEventBuffer() {
		semiBlockingMode = false;
	}
	
	/**
	 * Creates buffer in semi blocking mode.
	 */
	protected BaseEventBuffer(boolean semiBlockingMode) {
		this.semiBlockingMode = semiBlockingMode;
	}
	

	/**
	 * Any failure, including the explicit rejections below, closes the buffer, is logged and is
	 * rethrown wrapped in a RuntimeException. A full queue therefore causes a rejection only when
	 * memory is also low.
	 */
	@Override
	public synchronized void add(EventDTO event) {		
		try {
			if (closed) {
				long maxFreeMemory = getMaxFreeMemory();
				if (maxFreeMemory > LOW_FREE_MEMORY_THRESHOLD) {
					logger.debug("Max free memory is below low threshold or buffer size is below maximum. Opening buffer.");
					open();
				}
				else if (buffer.size() < MAX_BUFFER_EVENT_SIZE) {
					logger.debug("Current buffer size: " + buffer.size() + " is less than MAX_BUFFER_EVENT_SIZE: " + MAX_BUFFER_EVENT_SIZE + " Opening buffer.");
					open();
				}
			}
			
			if (closed) {
				throw new RuntimeException("Cannot add event to buffer. Buffer is closed.");
			}
			// Check how much memory is left and throw an exception if we currently have too many events to process.
			if (getMaxFreeMemory() <= HIGH_FREE_MEMORY_THRESHOLD && (buffer.size() >= MAX_BUFFER_EVENT_SIZE)) { 
				throw new RuntimeException("Cannot add event to buffer. Event dispatecher memory usage is too high. Event dispatecher buffer size reached its maximum.");
			}
			if (!buffer.offer(event)) {
				throw new RuntimeException("Cannot add event to buffer. Internal error.");
			}
			if (semiBlockingMode) {
				// Wakes a consumer waiting in getUnprocessedEvents on this buffer's monitor.
				notify();
			}
		} catch (Throwable t) {
			close();
			logger.error(t, t);
			throw new RuntimeException(t);
		}
	}
	
	private long getMaxFreeMemory(){
		// Memory the JVM can still obtain: unallocated heap plus free allocated heap. For example,
		// max 512 MB, total 200 MB and free 50 MB gives 362 MB.
		return Runtime.getRuntime().maxMemory() - Runtime.getRuntime().totalMemory() + Runtime.getRuntime().freeMemory();
	}
	
	@Override
	public synchronized Collection<EventDTO> getUnprocessedEvents(long size) throws InterruptedException {
		Collection<EventDTO> result = null;
		
		if(buffer != null) {
			// The first call never waits, so startup drains whatever is already queued. Later
			// semi-blocking calls wait up to 60 s, or until add notifies.
			if (!firstRun) {
				if (semiBlockingMode && buffer.isEmpty()) {
					wait(TimeUnit.SECONDS.toMillis(60));
				}
			} else {
				firstRun = false;
			}
			
			if (!buffer.isEmpty()) {
				result = new ArrayList<EventDTO>();
				
				EventDTO item = null;
				Iterator<EventDTO> it = buffer.iterator();
				for (int i = 0; i < size && it.hasNext(); i++) {
					item = it.next();
					result.add(item);
					it.remove();
				}				
			}
		}
		return result;
	}
	
	@Override
	public void addToProcessedEvents(Collection<EventDTO> events) {
		if (events != null) {
			synchronized (processedEventsUuid) {
				for(EventDTO item : events) {
					if (item != null) {
						// keep the history bounded by dropping the oldest fingerprint
						if (processedEventsUuid.size() > MAX_PROCESSED_EVENTS_HISTORY_SIZE) {
							processedEventsUuid.poll();
						}
						processedEventsUuid.offer(item.getFingerprint());
					}
				}
			}
		}		
	}
	
	@Override
	public int compareTo(EventBuffer<EventDTO> arg) {
		return getBufferPriority() - arg.getBufferPriority();
	}
	
	@Override
	public int getBufferPriority() {
		return bufferPriority;
	}
	
	public void setBufferPriority(int priority) {
		this.bufferPriority = priority;
	}
	
	/**
	 * closed is volatile, so open and close work without the buffer monitor.
	 */
	public void open() {
		closed = false;
	}
	
	public void close() {
		closed = true;
	}
	
	public boolean isClosed() {
		return closed;
	}

	@Override
	public synchronized boolean wereProcessed(EventDTO... events) {
		boolean result = true;
		
		if (events != null && events.length > 0) {
			Collection<String> uuids = new ArrayList<String>();
			
			// Extract fingerprints of the given events
			for (EventDTO item : events) {
				if (item != null) {
					uuids.add(item.getFingerprint());
				}
			}
			
			// Check if all fingerprints are in the queue
			if ( ! uuids.isEmpty() ) {
				synchronized (processedEventsUuid) {
					result = processedEventsUuid.containsAll(uuids);
				}
			}
		}
		return result;
	}

}
