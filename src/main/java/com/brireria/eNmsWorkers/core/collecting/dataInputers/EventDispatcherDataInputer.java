/*
 * Pushes events into an event buffer one at a time, removing each from the input list once the
 * buffer accepts it.
 */
package com.brireria.eNmsWorkers.core.collecting.dataInputers;

import com.brireria.eNetworkManagementSystem.core.dto.EventDTO;
import com.brireria.eNetworkManagementSystem.core.utils.EventBufferWrapper;

import java.util.Iterator;
import java.util.List;

/**
 * Wrapper for saving events into event buffer.
 */
public class EventDispatcherDataInputer implements DataInputer<EventDTO> {

	/**
	 * Reference to object for managing circular buffer of events.
	 */
	private final EventBufferWrapper eventBufferWrapper;

	public EventDispatcherDataInputer(EventBufferWrapper eventBufferWrapper) {
		if (eventBufferWrapper == null) {
			throw new IllegalArgumentException(
					"Event buffer wrapper must not be null.");
		}
		this.eventBufferWrapper = eventBufferWrapper;
	}

	@Override
	public boolean process(List<EventDTO> data) {
		boolean result = true;

		// A null or empty list counts as success.
		if (data == null || data.isEmpty()) {
			return result;
		}

		Iterator<EventDTO> eventIterator = data.iterator();
		while (eventIterator.hasNext()) {
			// Stops at the first rejected event and returns false; with 5 events and the third
			// rejected, two are removed and three stay in the list for a later call.
			if (!eventBufferWrapper.addToBuffer(eventIterator.next())) {
				result = false;
				break;
			}
			eventIterator.remove();
		}

		return result;
	}

	@Override
	public void close() {
		// Nothing to do here.
	}
}
