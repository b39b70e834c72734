/*
 * Keeps a map from filter id to correlation group names. updateEventCorrelationConfiguration
 * rebuilds it from the filters' parameters, and onEventProcessing reads it. For each event passed
 * to onEventProcessing, the event gets one correlationGroup info entry per group and is marked
 * processed for that filter in the shared EventWindow. When the filter names no group, the event
 * is marked NOT_FIT instead. Until the configuration has been loaded, every event ends up NOT_FIT.
 */
package com.brireria.eNetworkManagementSystem.core.rules.utils;

import com.brireria.eNetworkManagementSystem.core.dto.AdditionalInfoDTO;
import com.brireria.eNetworkManagementSystem.core.dto.EventDTO;
import com.brireria.eNetworkManagementSystem.core.dto.FilterDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ScriptParameterDTO;
import com.brireria.eNetworkManagementSystem.core.service.EventService;
import com.brireria.eNetworkManagementSystem.core.service.FilterService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Puts events into the correlation groups their filters name: an event published by a filter
 * gets, for each of the filter's groups, an additional info entry "correlationGroup" naming the
 * group, so the saved event carries its groups, and counts as processed by the filter.
 */
public class EventCorrelationDispatcher {

	private static final Logger logger = Logger.getLogger(EventCorrelationDispatcher.class);
	private static final String GROUPS_KEY = "rule.correlateEvent.eventCorrelationGroups";
	private static final String GROUP_INFO_NAME = "correlationGroup";

	private final EventWindow eventWindow;
	/**
	 * Replaced as a whole and never changed in place; being volatile, a reader sees either the old
	 * or the new complete map.
	 */
	private volatile Map<Long, List<String>> groupsByFilter = new HashMap<Long, List<String>>();

	public EventCorrelationDispatcher(EventWindow eventWindow, EventService eventService) {
		this.eventWindow = eventWindow;
	}

	/**
	 * Reads from the filters which correlation groups each publishes to.
	 */
	public void updateEventCorrelationConfiguration(FilterService filterService) {
		Map<Long, List<String>> groups = new HashMap<Long, List<String>>();
		Collection<FilterDTO> filters = filterService.getAllFilters();
		if (filters != null) {
			for (FilterDTO filter : filters) {
				if (filter.getParameters() != null) {
					for (ScriptParameterDTO parameter : filter.getParameters()) {
						if (GROUPS_KEY.equals(parameter.getDefinition().getKey()) && parameter.getValue() != null) {
							List<String> names = new ArrayList<String>();
							// Names may be separated by commas, semicolons or newlines. For
							// example, "a, b;;c" gives [a, b, c], and empty pieces are dropped.
							for (String name : parameter.getValue().split("[,;\\n]")) {
								if (!name.trim().isEmpty()) {
									names.add(name.trim());
								}
							}
							// If a filter has two such parameters, the later one's names are kept.
							groups.put(filter.getId(), names);
						}
					}
				}
			}
		}
		groupsByFilter = groups;
		logger.info("Correlation groups by filter: " + groups);
	}

	/**
	 * Publishes the event to the correlation groups of the filter.
	 */
	public void onEventProcessing(FilterDTO filter, EventDTO event) {
		List<String> groups = groupsByFilter.get(filter.getId());
		// Covers filters missing from the map and filters whose value held only separators.
		if (groups == null || groups.isEmpty()) {
			logger.warn(String.format("Filter %d names no correlation group.", filter.getId()));
			eventWindow.markEvent(event, filter.getId(), RuleEventWindow.EventProcessingStatus.NOT_FIT);
			return;
		}
		if (event.getInfo() == null) {
			// Creates the info container so the group entries have somewhere to go.
			event.setInfo(new AdditionalInfoDTO());
		}
		for (String group : groups) {
			event.getInfo().addInfo(GROUP_INFO_NAME, "", group);
		}
		eventWindow.markEventAsProcessed(event, filter.getId());
	}
}
