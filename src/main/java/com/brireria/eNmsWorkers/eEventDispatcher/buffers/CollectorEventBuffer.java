/*
 * Collector-side event buffer with priority 2 that can silently drop events with no known
 * originator before they reach the base queue. When the drop flag is set, an event with no parent
 * device, a parent MO that is null or 0, and a non-null listener type other than the internal
 * listener is logged and discarded without an exception. Every other event goes through the base
 * add with its memory and closed checks.
 */
package com.brireria.eNmsWorkers.eEventDispatcher.buffers;

import com.brireria.eNetworkManagementSystem.core.dto.EventDTO;
import com.brireria.eNetworkManagementSystem.utils.Constants;

import org.apache.log4j.Logger;

public class CollectorEventBuffer extends BaseEventBuffer {

	/**
	 * When false, every event is passed to the base add.
	 */
	private final boolean dropEventsFromUnknownSource;
	
	
	public CollectorEventBuffer() {
		this(false);
	}
	
	public CollectorEventBuffer(boolean semiBlockingMode) {
		this(semiBlockingMode, false);
	}
		
	public CollectorEventBuffer(boolean semiBlockingMode, boolean dropEventsFromUnknownSource) {
		super(semiBlockingMode);
		this.dropEventsFromUnknownSource = dropEventsFromUnknownSource;
		this.logger = Logger.getLogger(CollectorEventBuffer.class);
		this.bufferPriority = 2;
	}
	
	
	@Override
	public synchronized void add(EventDTO event) {
		// Internal-listener events and events with a null listener type are always kept, even
		// without a parent device or MO.
		if (dropEventsFromUnknownSource && 
				event.getParentDevice() == null && 
				(event.getParentMO() == null || event.getParentMO() == 0) &&
				event.getListenerType() != null &&
				event.getListenerType().intValue() != Constants.INTERNAL_LISTENER.intValue()) {
			logger.info(String.format("Event %s was rejected by collector buffer. Event originator is unknown.", event.getOid()));
		} else {
			super.add(event);
		}
	}
}
