/*
 * Stateful rule that asks the managed object status service to set the configured aspects of each
 * event's managed object, then marks the event as processed. The base class fills its three fields
 * from the filter's parameters. It adds no event filters of its own, so every waiting event
 * reaches process. Any failure marks the event as not fitting instead of ending the run.
 */
package com.brireria.eNetworkManagementSystem.core.rules;

import com.brireria.eNetworkManagementSystem.core.dto.EventDTO;
import com.brireria.eNetworkManagementSystem.core.dto.FilterDTO;
import com.brireria.eNetworkManagementSystem.core.rules.filters.EventFilter;
import com.brireria.eNetworkManagementSystem.core.rules.utils.RuleEventWindow;
import com.brireria.eNetworkManagementSystem.core.service.ManagedObjectStatusService;
import com.brireria.eNetworkManagementSystem.core.utils.RemoteServiceManager;
import com.brireria.eNetworkManagementSystem.enums.Locales;
import com.brireria.eNetworkManagementSystem.enums.RuleParameterCategory;
import com.brireria.eNetworkManagementSystem.enums.RuleParameterTypes;
import com.brireria.eNetworkManagementSystem.utils.rules.RuleParameter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Internal rule of a generic rule: sets the status of the named aspects of the event's managed
 * object through the NMS. The generic rule's group filters the events; an event without a
 * managed object does not fit.
 */
public class AffectAspectsRule extends BaseStatefulRule {

	@RuleParameter(key = "aspect.status", name = "Status of aspect", description = "Status of aspect.", required = true,
			type = RuleParameterTypes.ASPECT_STATUS, category = RuleParameterCategory.CONFIGURATION)
	private Integer aspectStatus;

	@RuleParameter(key = "aspect.action", name = "Action", description = "Way of affecting aspect.", required = true,
			type = RuleParameterTypes.AFFECT_ACTION, category = RuleParameterCategory.CONFIGURATION)
	private Integer action;

	/**
	 * Filled from parameter text split on commas, semicolons or newlines, with blank items
	 * dropped; it is null when the text is empty.
	 */
	@RuleParameter(key = "aspects", name = "Aspects to affect", description = "Aspects to affect.", required = true,
			type = RuleParameterTypes.ASPECTS, category = RuleParameterCategory.CONFIGURATION)
	private Collection<String> aspects;

	public AffectAspectsRule(FilterDTO rule, Map<String, Object> ruleParameters, RemoteServiceManager serviceManager,
			RuleEventWindow eventWindow) {
		super(rule, ruleParameters, serviceManager, eventWindow);
	}

	@Override
	protected List<EventFilter> createEventFilters() {
		return new ArrayList<EventFilter>();
	}

	@Override
	public void process(EventDTO event) {
		try {
			if (event.getParentMO() == null) {
				// An event with no managed object gives the service nothing to affect, so it is
				// settled here without a call.
				eventWindow.markEvent(event, filter.getId(), RuleEventWindow.EventProcessingStatus.NOT_FIT);
				return;
			}
			getService(ManagedObjectStatusService.class).affectAspects(event.getParentMO(), aspects, aspectStatus, action);
			eventWindow.markEventAsProcessed(event, filter.getId());
		} catch (Throwable t) {
			logger.error(t, t);
			eventWindow.markEvent(event, filter.getId(), RuleEventWindow.EventProcessingStatus.NOT_FIT);
		}
	}

	@Override
	public Map<Locales, String> validateParameter(String parameterAnnotKey) {
		// Null means no messages, so configure never logs a warning for this rule's parameters.
		return null;
	}
}
