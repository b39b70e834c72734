/*
 * Forwards events that pass a configurable set of source and event filters to an
 * EventCorrelationDispatcher. The constructor takes the dispatcher and an optional parent
 * FilterDTO out of ruleParameters. createEventFilters builds the filter list from the annotated
 * fields the same way DropEventRule does. process hands each event to the dispatcher together with
 * the parent filter when one was given, or this rule's own filter otherwise. Device groups, types
 * and selected objects are resolved to source addresses through DeviceService each time the filter
 * list is built.
 */
package com.brireria.eNetworkManagementSystem.core.rules;

import com.brireria.eNetworkManagementSystem.core.dto.EventDTO;
import com.brireria.eNetworkManagementSystem.core.dto.FilterDTO;
import com.brireria.eNetworkManagementSystem.core.dto.light.DeviceDTOLight;
import com.brireria.eNetworkManagementSystem.core.rules.filters.DescriptionEventFilter;
import com.brireria.eNetworkManagementSystem.core.rules.filters.EventFilter;
import com.brireria.eNetworkManagementSystem.core.rules.filters.ListenerTypeEventFilter;
import com.brireria.eNetworkManagementSystem.core.rules.filters.OidEventFilter;
import com.brireria.eNetworkManagementSystem.core.rules.filters.SeverityEventFilter;
import com.brireria.eNetworkManagementSystem.core.rules.filters.SourceEventFilter;
import com.brireria.eNetworkManagementSystem.core.rules.filters.SourceIpEventFilter;
import com.brireria.eNetworkManagementSystem.core.rules.filters.SubnetEventFilter;
import com.brireria.eNetworkManagementSystem.core.rules.filters.UnmanagedOwnerEventFilter;
import com.brireria.eNetworkManagementSystem.core.rules.filters.VarBindsEventFilter;
import com.brireria.eNetworkManagementSystem.core.rules.filters.logic.NegEventFilter;
import com.brireria.eNetworkManagementSystem.core.rules.utils.EventCorrelationDispatcher;
import com.brireria.eNetworkManagementSystem.core.rules.utils.RuleEventWindow;
import com.brireria.eNetworkManagementSystem.core.service.DeviceService;
import com.brireria.eNetworkManagementSystem.core.service.ManagedObjectService;
import com.brireria.eNetworkManagementSystem.core.utils.RemoteServiceManager;
import com.brireria.eNetworkManagementSystem.enums.Locales;
import com.brireria.eNetworkManagementSystem.enums.RuleParameterCategory;
import com.brireria.eNetworkManagementSystem.enums.RuleParameterTypes;
import com.brireria.eNetworkManagementSystem.utils.rules.RuleParameter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class EventCorrelatorRule extends BaseStatefulRule {
	/** Device Group name. */
	@RuleParameter(key = "device.group",
			name = "Device group",
			description = "Filter on source device groups. Leave empty to accept events from all groups.",
			required = false, type = RuleParameterTypes.DEVICE_GROUPS, value = "",
			category = RuleParameterCategory.FILTER_ON_SOURCE, multiconfigurable = true)
	private Collection<String> deviceGroups;

	/** Device Type name. */
	@RuleParameter(key = "device.type",
			name = "Device type",
			description = "Filter on source device types. Leave empty to accept events from all types.",
			required = false, type = RuleParameterTypes.DEVICE_TYPES, value = "",
			category = RuleParameterCategory.FILTER_ON_SOURCE, multiconfigurable = true)
	private Collection<String> deviceTypes;

	/** IpAddress. */
	@RuleParameter(key = "device.address",
			name = "Subnet",
			description = "Filter on source IP subnet. Specify IP subnet for allowed source devices.",
			required = false, type = RuleParameterTypes.IP_NETWORK, value = "",
			category = RuleParameterCategory.FILTER_ON_SOURCE)
	private Collection<String> ipAddresses;

	/** selected devices or managed objects or monitors. */
	@RuleParameter(key = "device.name",
			name = "Selected objects",
			description = "Filter on allowed source objects (e.g. device, monitor or managed object). "
					+ "Leave empty to accept events from all objects.",
			required = false, type = RuleParameterTypes.DEVICE_NAMES, value = "",
			category = RuleParameterCategory.FILTER_ON_SOURCE, multiconfigurable = true)
	private Collection<String> selectedDevices;

	/** Whether events of unmanaged objects are ignored. */
	@RuleParameter(key = "device.managed",
			name = "Ignore unmanaged objects",
			description = "Turns on/off event processing for unmanaged objects.",
			required = false, type = RuleParameterTypes.BOOLEAN, value = "",
			category = RuleParameterCategory.FILTER_ON_SOURCE, multiconfigurable = true)
	private Boolean filterUnmanagedOwner;

	/** Filter: 'OIDs'. */
	@RuleParameter(
			key = "event.oid",
			name = "Event OID",
			description = "SNMP OID of triggering event(s). Leave empty to accept all OIDs.",
			required = false,
			type = RuleParameterTypes.EVENT_OIDS,
			value = "",
			category = RuleParameterCategory.FILTER_ON_EVENT,
			multiconfigurable = true
	)
	private Collection<String> queryEvents;

	/** Filter: 'Excluded OIDs'. */
	@RuleParameter(
			key = "event.excluded.oid",
			name = "Excluded event OID",
			description = "SNMP OID of excluded event(s). Leave empty to accept all OIDs.",
			required = false,
			type = RuleParameterTypes.EVENT_OIDS,
			value = "",
			category = RuleParameterCategory.FILTER_ON_EVENT
	)
	private Collection<String> excludedEvents;

	/** Filter: 'Description'. */
	@RuleParameter(
			key = "event.description",
			name = "Event description",
			description = "Regular expresion on 'Description' of incoming event. Leave empty to skip filtering.",
			required = false,
			type = RuleParameterTypes.STRING,
			value = "",
			category = RuleParameterCategory.FILTER_ON_EVENT,
			multiconfigurable = true
	)
	private String queryEventsDescription;

	/** Filter: 'varBind'. */
	@RuleParameter(
			key = "event.varBinds",
			name = "Event variable bindings",
			description = "Regular expresion on 'Additional Info' of incoming event. This field is typically "
					+ "used to convey SNMP variable bindings. Leave empty to skip filtering.",
			required = false,
			type = RuleParameterTypes.VARIABLE_BINDING,
			value = "",
			category = RuleParameterCategory.FILTER_ON_EVENT,
			multiconfigurable = true
	)
	private String queryEventsVarBinds;

	/** Filter: Severity. */
	@RuleParameter(
			key = "event.severity",
			name = "Event severity",
			description = "The lowest severity of accepted events. Events of severity lower than this "
			+ "value will not be processed. Leave empty for all severities.",
			required = false,
			type = RuleParameterTypes.SEVERITY,
			value = "",
			category = RuleParameterCategory.FILTER_ON_EVENT,
			multiconfigurable = true
	)
	private Integer queryEventsSeverity;

	/** Filter: Listener type. */
	@RuleParameter(
			key = "event.type",
			name = "Event type",
			description = "Type of accepted events. Events of type different than this "
			+ "value will not be processed.",
			required = false,
			type = RuleParameterTypes.EVENT_LISTENER_TYPE,
			value = "",
			category = RuleParameterCategory.FILTER_ON_EVENT,
			multiconfigurable = true
	)
	private Integer queryEventsListenerType;

	/**
	 * The only parameter declared required, and the only one without a value attribute.
	 */
	@RuleParameter(key = "rule.correlateEvent.eventCorrelationGroups",
			name = "Event correlation groups",
			description = "List of correlation groups to which the event belongs.",
			required = true, type = RuleParameterTypes.EVENT_CORRELATION_GROUP, category = RuleParameterCategory.CONFIGURATION)
	private Collection<String> eventCorrelationGroups;

	//receives the events processed by this rule
	private EventCorrelationDispatcher eventCorrelationDispatcher;

	//parent filter of this rule, if any
	private FilterDTO genericRule;

	/**
	 * ruleParameters also carries runtime objects: the dispatcher under the full class name of
	 * EventCorrelationDispatcher and the parent filter under PARENT_FILTER. A missing key leaves
	 * the field null; a value of another type fails its cast with ClassCastException here.
	 */
	public EventCorrelatorRule(FilterDTO rule, Map<String, Object> ruleParameters, RemoteServiceManager serviceManager,
			RuleEventWindow eventWindow) {
		super(rule, ruleParameters, serviceManager, eventWindow);
		this.eventCorrelationDispatcher = (EventCorrelationDispatcher) ruleParameters
				.get(EventCorrelationDispatcher.class.getName());
		genericRule = (FilterDTO) ruleParameters.get("PARENT_FILTER");
	}

	/**
	 * reload only delegates, so the dispatcher and parent filter read in the constructor keep
	 * their values even when the new ruleParameters hold different ones.
	 */
	@Override
	public void reload(FilterDTO filter, Map<String, Object> ruleParameters) {
		super.reload(filter, ruleParameters);
	}

	/**
	 * Same order and conditions as in DropEventRule: one filter per configured parameter, and an
	 * empty list when nothing is set. Example: device.group = [core] whose lookup returns no
	 * device with an address still yields a SourceIpEventFilter over an empty list.
	 */
	@Override
	protected List<EventFilter> createEventFilters() {
		// Local list of addresses resolved from the lookup; it shadows the ipAddresses field,
		// which holds the configured subnets.
		Collection<String> ipAddresses = new ArrayList<String>();
		List<EventFilter> eventFilters = new ArrayList<EventFilter>();
		// Built even with no selected objects, because getSelectedDevices drives the lookup
		// condition and query below; it joins the list only when selectedDevices has entries.
		SourceEventFilter sourceEventFilter = new SourceEventFilter(getRuleLogHeader(), this.selectedDevices);
		if (this.selectedDevices != null && !this.selectedDevices.isEmpty()) {
			eventFilters.add(sourceEventFilter);
		}
		try {
			// get devices IP addresses from chosen Device Types and Groups
			if (((this.deviceGroups != null) && (this.deviceGroups.size() > 0))
					|| ((this.deviceTypes != null) && (this.deviceTypes.size() > 0))
					|| ((sourceEventFilter.getSelectedDevices()) != null && sourceEventFilter.getSelectedDevices().size() > 0)) {
				// Groups, types and selected objects are resolved in one query. Devices without an
				// address are skipped.
				Collection<DeviceDTOLight> devices = serviceManager.get(DeviceService.class)
						.getLightDevicesByFilter(this.deviceTypes, this.deviceGroups, null, sourceEventFilter.getSelectedDevices());
				if (devices != null) {
					for (DeviceDTOLight device : devices) {
						if (device.getAddress() != null) {
							ipAddresses.add(device.getAddress());
						}
					}
				}
			}
		} catch (Throwable t) {
			// A failed device lookup is only logged. With groups or types set, the
			// SourceIpEventFilter below holds only the addresses found before the failure.
			logger.error(t, t);
		}
		// Selected objects alone add the address filter only if addresses were found; any
		// configured group or type adds it even when the list is empty.
		if ((ipAddresses != null && !ipAddresses.isEmpty())
				|| ((this.deviceGroups != null) && (this.deviceGroups.size() > 0))
				|| ((this.deviceTypes != null) && (this.deviceTypes.size() > 0))) {
			eventFilters.add(new SourceIpEventFilter(getRuleLogHeader(), ipAddresses));
		}
		//added source subnet filter
		if (this.ipAddresses != null && this.ipAddresses.size() > 0) {
			// The configured subnets go unchanged to SubnetEventFilter, independent of the device
			// lookup above.
			eventFilters.add(new SubnetEventFilter(getRuleLogHeader(), this.ipAddresses));
		}

		if (queryEvents != null && queryEvents.size() > 0) {
			eventFilters.add(
					new OidEventFilter(getRuleLogHeader(), queryEvents));
		}
		// The excluded OIDs reuse OidEventFilter, wrapped in NegEventFilter.
		if (excludedEvents != null && excludedEvents.size() > 0) {
			eventFilters.add(
					new NegEventFilter(getRuleLogHeader(),
							new OidEventFilter(getRuleLogHeader(), excludedEvents)
					));
		}
		// An empty string counts as unset for both regular-expression filters.
		if (queryEventsDescription != null && !queryEventsDescription.isEmpty()) {
			eventFilters.add(new DescriptionEventFilter(getRuleLogHeader(),queryEventsDescription));
		}
		if (queryEventsVarBinds != null && !queryEventsVarBinds.isEmpty()) {
			eventFilters.add(new VarBindsEventFilter(getRuleLogHeader(),queryEventsVarBinds));
		}
		// Any non-null Integer, including 0, adds the severity or listener-type filter.
		if (queryEventsSeverity != null) {
			eventFilters.add(new SeverityEventFilter(getRuleLogHeader(),queryEventsSeverity));
		}
		if (queryEventsListenerType != null) {
			eventFilters.add(new ListenerTypeEventFilter(getRuleLogHeader(), queryEventsListenerType));
		}

		// Null and false both leave unmanaged-owner filtering off; when on, ManagedObjectService
		// is fetched while the list is built.
		if (filterUnmanagedOwner != null && filterUnmanagedOwner)
		{
			eventFilters.add(new UnmanagedOwnerEventFilter(getRuleLogHeader(), serviceManager.get(ManagedObjectService.class)));
		}
		return eventFilters;
	}


	/**
	 * The dispatcher receives the parent filter when one was supplied, otherwise this rule's own
	 * filter from the base class. Without a dispatcher the event is only logged as an error, and
	 * nothing else is done with it here.
	 */
	@Override
	public void process(EventDTO event) {
		// A null dispatcher means the dispatcher key was absent from ruleParameters at
		// construction; reload does not fill it in later.
		if (this.eventCorrelationDispatcher != null) {
			//publishing this event to the group
			if (genericRule != null) {
				this.eventCorrelationDispatcher.onEventProcessing(this.genericRule, event);
			} else {
				this.eventCorrelationDispatcher.onEventProcessing(this.filter, event);
			}
		} else {
			logger.error("Event correlation dispatcher is null");
		}
	}

	/**
	 * No parameter is checked here; null is returned for every key.
	 */
	@Override
	public Map<Locales, String> validateParameter(String parameterAnnotKey) {
		return null;
	}
}
