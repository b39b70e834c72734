/*
 * Holds the in-flight events in arrival order, each with a status per active filter id, plus a set
 * of fingerprints that refuses duplicates. Rules read their WAITING events through
 * getAvailableEvents and mark them. saveAndRemoveProceededEvents then saves every event with no
 * WAITING status left, unless one of its statuses is DELETED, and removes it together with its
 * fingerprint. updateRules and addRule keep the per-event maps in line with the active filters,
 * and every method touching the maps locks on the window.
 */
package com.brireria.eNetworkManagementSystem.core.rules.utils;

import com.brireria.eNetworkManagementSystem.core.dto.EventDTO;
import com.brireria.eNetworkManagementSystem.core.dto.FilterDTO;
import com.brireria.eNetworkManagementSystem.core.service.EventService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * The events the Event Dispatcher is processing, each with its status for every active filter.
 * An event waits for each filter's rule until the rule marks it; once no rule waits for it, it is
 * saved through the NMS (unless a rule dropped it) and leaves the window.
 */
public class EventWindow implements RuleEventWindow {

	private static final Logger logger = Logger.getLogger(EventWindow.class);

	/**
	 * LinkedHashMap keeps arrival order, which getEvents, getAvailableEvents and saving all
	 * follow.
	 */
	private final Map<EventDTO, Map<Long, EventProcessingStatus>> events = new LinkedHashMap<EventDTO, Map<Long, EventProcessingStatus>>();
	/**
	 * Ids of the active filters; a new event gets a WAITING status for each.
	 */
	private final Set<Long> filterIds = new HashSet<Long>();
	/**
	 * Fingerprints of the events now held, freed when an event leaves the window or on clear.
	 */
	private final Set<String> fingerprints = new HashSet<String>();

	public synchronized boolean isEmpty() {
		return events.isEmpty();
	}

	public synchronized int size() {
		return events.size();
	}

	public synchronized Collection<EventDTO> getEvents() {
		return new ArrayList<EventDTO>(events.keySet());
	}

	/**
	 * Returns the window's own status map for the event, not a copy, or null when the event is not
	 * held.
	 */
	public synchronized Map<Long, EventProcessingStatus> getEventProcessingMapForEvent(EventDTO event) {
		return events.get(event);
	}

	/**
	 * The active filters become the ones each event waits for.
	 */
	public synchronized void updateRules(Collection<FilterDTO> filters) {
		// Rebuilds the active set from scratch; addRule gives existing events a WAITING status for
		// newly active filters.
		filterIds.clear();
		if (filters != null) {
			for (FilterDTO filter : filters) {
				addRule(filter);
			}
		}
		for (Map<Long, EventProcessingStatus> statuses : events.values()) {
			Iterator<Map.Entry<Long, EventProcessingStatus>> it = statuses.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<Long, EventProcessingStatus> status = it.next();
				// Drops the WAITING entries of filters that are no longer active, so events stop
				// waiting for them. Finished statuses stay, so a DELETED mark still prevents the
				// save.
				if (status.getValue() == EventProcessingStatus.WAITING && !filterIds.contains(status.getKey())) {
					it.remove();
				}
			}
		}
	}

	public synchronized void addRule(FilterDTO filter) {
		// Null or inactive filters are ignored. An event's existing status for the filter is kept
		// rather than reset.
		if (filter != null && filter.isActive()) {
			filterIds.add(filter.getId());
			for (Map<Long, EventProcessingStatus> statuses : events.values()) {
				if (!statuses.containsKey(filter.getId())) {
					statuses.put(filter.getId(), EventProcessingStatus.WAITING);
				}
			}
		}
	}

	@Override
	public synchronized boolean add(EventDTO event) {
		// An event whose fingerprint is already held is refused. The fingerprint is recorded
		// before the event goes in.
		if (event == null || !fingerprints.add(event.getFingerprint())) {
			return false;
		}
		Map<Long, EventProcessingStatus> statuses = new HashMap<Long, EventProcessingStatus>();
		// With no active filters the map stays empty, so the event is ready to save at once.
		for (Long filterId : filterIds) {
			statuses.put(filterId, EventProcessingStatus.WAITING);
		}
		events.put(event, statuses);
		return true;
	}

	public synchronized void addAll(Collection<EventDTO> events) {
		for (EventDTO event : events) {
			add(event);
		}
	}

	public synchronized void clear() {
		events.clear();
		fingerprints.clear();
	}

	@Override
	public synchronized Collection<EventDTO> getAvailableEvents(Long filterId) {
		Collection<EventDTO> result = new ArrayList<EventDTO>();
		for (Map.Entry<EventDTO, Map<Long, EventProcessingStatus>> entry : events.entrySet()) {
			if (entry.getValue().get(filterId) == EventProcessingStatus.WAITING) {
				result.add(entry.getKey());
			}
		}
		return result;
	}

	@Override
	public synchronized void markEvent(EventDTO event, Long filterId, EventProcessingStatus status) {
		Map<Long, EventProcessingStatus> statuses = events.get(event);
		if (statuses == null) {
			logger.warn("Event to mark is not in the window: " + event.getOid());
		} else if (status == EventProcessingStatus.DELETED) {
			markEventAsDeleted(event);
		} else {
			// The id need not belong to an active filter; the entry is stored anyway.
			statuses.put(filterId, status);
		}
	}

	@Override
	public void markEventAsProcessed(EventDTO event, Long filterId) {
		markEvent(event, filterId, EventProcessingStatus.PROCESSED);
	}

	@Override
	public synchronized void markEventAsProcessed(EventDTO event) {
		markAll(event, EventProcessingStatus.PROCESSED);
	}

	@Override
	public synchronized void markEventAsDeleted(EventDTO event) {
		markAll(event, EventProcessingStatus.DELETED);
	}

	private void markAll(EventDTO event, EventProcessingStatus status) {
		Map<Long, EventProcessingStatus> statuses = events.get(event);
		if (statuses != null) {
			// Only active filter ids are overwritten.
			for (Long filterId : filterIds) {
				statuses.put(filterId, status);
			}
			// an event with no filter to wait for still needs its status
			statuses.put(null, status);
		}
	}

	@Override
	public synchronized void markAllEventsAsNotFit(Long filterId) {
		for (Map<Long, EventProcessingStatus> statuses : events.values()) {
			// Only WAITING entries change; PROCESSED, NOT_FIT and DELETED marks are kept.
			if (statuses.get(filterId) == EventProcessingStatus.WAITING) {
				statuses.put(filterId, EventProcessingStatus.NOT_FIT);
			}
		}
	}

	@Override
	public EventDTO saveEvent(EventDTO event, EventService eventService) {
		EventDTO saved = eventService.save(event);
		// Copies the id back so the caller's instance carries it too.
		event.setEventId(saved.getEventId());
		return saved;
	}

	/**
	 * Saves the events no rule waits for any more, but for those a rule dropped, and takes them
	 * out of the window.
	 * 
	 * @return the events taken out
	 */
	public Collection<EventDTO> saveAndRemoveProceededEvents(EventService eventService) {
		Collection<EventDTO> proceeded = new ArrayList<EventDTO>();
		// Candidates are collected under the lock, but saving happens outside it; the lock is
		// taken again only to remove each event.
		synchronized (this) {
			for (Map.Entry<EventDTO, Map<Long, EventProcessingStatus>> entry : events.entrySet()) {
				if (!entry.getValue().containsValue(EventProcessingStatus.WAITING)) {
					proceeded.add(entry.getKey());
				}
			}
		}
		for (EventDTO event : proceeded) {
			// Example: statuses {1: PROCESSED, 2: DELETED} are removed without saving, while {1:
			// PROCESSED, 2: NOT_FIT} are saved.
			if (!getEventProcessingMapForEvent(event).containsValue(EventProcessingStatus.DELETED)) {
				saveEvent(event, eventService);
			}
			synchronized (this) {
				events.remove(event);
				// Freeing the fingerprint lets an event with the same fingerprint enter the window
				// again later.
				fingerprints.remove(event.getFingerprint());
			}
		}
		return proceeded;
	}
}
