/*
 * Declares how events are saved, fetched by id or by filter settings, and handed out in bounded,
 * oldest-first batches to the Event Dispatcher.
 */
package com.brireria.eNetworkManagementSystem.core.service;

import com.brireria.eNetworkManagementSystem.core.dto.EventDTO;
import com.brireria.core.dto.FilterSettingsDTO;
import java.util.Collection;
import java.util.List;

/**
 * The NMS service that keeps events.
 */
public interface EventService {

	/**
	 * Saves the event and answers it as saved, with its id.
	 */
	EventDTO save(EventDTO event);

	EventDTO getEventById(Long eventId);

	Collection<EventDTO> getFilteredWithoutContext(FilterSettingsDTO filterSettings);

	/**
	 * At most the given number of the events waiting for the Event Dispatcher, oldest first.
	 */
	List<EventDTO> getUnprocessedEvents(long maxCount);
}
