/*
 * Declares what a rule may do with the event window: fetch the events still waiting for its
 * filter, mark them, add new events and save events. EventWindow implements it, and RuleInvoker
 * hands that window to each rule it constructs.
 */
package com.brireria.eNetworkManagementSystem.core.rules.utils;

import com.brireria.eNetworkManagementSystem.core.dto.EventDTO;
import com.brireria.eNetworkManagementSystem.core.service.EventService;

import java.util.Collection;

/**
 * The events a rule sees, and the marks it puts on them: each event has a processing status per
 * filter.
 */
public interface RuleEventWindow {

	/**
	 * How an event stands for one filter.
	 */
	enum EventProcessingStatus {
		/** The filter's rule has not yet looked at the event. */
		WAITING,
		/** The rule processed the event. */
		PROCESSED,
		/** The event does not fit the rule. */
		NOT_FIT,
		/** The rule dropped the event: it is not saved, and no later rule sees it. */
		DELETED
	}

	/**
	 * The events still waiting for the filter's rule.
	 */
	Collection<EventDTO> getAvailableEvents(Long filterId);

	/**
	 * In EventWindow, this sets one filter's status. DELETED drops the event for all filters, and
	 * an event that is not held is only logged.
	 */
	void markEvent(EventDTO event, Long filterId, EventProcessingStatus status);

	/**
	 * Same as markEvent with PROCESSED.
	 */
	void markEventAsProcessed(EventDTO event, Long filterId);

	/**
	 * Marks the event processed for every filter, as an event absorbed into another one.
	 */
	void markEventAsProcessed(EventDTO event);

	/**
	 * Drops the event for every filter.
	 */
	void markEventAsDeleted(EventDTO event);

	/**
	 * Marks every event still waiting for the filter's rule as not fitting it.
	 */
	void markAllEventsAsNotFit(Long filterId);

	/**
	 * Adds an event for the rules to see.
	 * 
	 * @return false when the window already holds it
	 */
	boolean add(EventDTO event);

	/**
	 * Saves the event through the service and gives the passed event the id it was saved under.
	 */
	EventDTO saveEvent(EventDTO event, EventService eventService);
}
