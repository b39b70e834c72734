/*
 * Drops events that pass a configurable set of source and event filters. createEventFilters turns
 * the annotated parameter fields into a list of EventFilter objects, adding one only for each
 * parameter that is set. process then marks each event it receives as deleted in the shared
 * RuleEventWindow. Configured device groups, types and selected objects are resolved to device
 * addresses through DeviceService, and that remote lookup runs each time the filter list is built.
 * If marking the event as deleted fails, the event is marked NOT_FIT for this rule's filter id
 * instead.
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
import com.brireria.eNetworkManagementSystem.core.rules.utils.RuleEventWindow;
import com.brireria.eNetworkManagementSystem.core.service.DeviceService;
import com.brireria.eNetworkManagementSystem.core.service.ManagedObjectService;
import com.brireria.eNetworkManagementSystem.core.utils.RemoteServiceManager;
import com.brireria.eNetworkManagementSystem.enums.Locales;
import com.brireria.eNetworkManagementSystem.enums.RuleParameterCategory;
import com.brireria.eNetworkManagementSystem.enums.RuleParameterTypes;
import com.brireria.eNetworkManagementSystem.utils.rules.Rule;
import com.brireria.eNetworkManagementSystem.utils.rules.RuleParameter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * Removes specified event from processing queue.
 *
 */
@Rule(
	name = "Event dropping",
	description = "Removes specified event from processing queue.",
	priority = -100,
	multiconfigurable = true
)
public class DropEventRule extends BaseStatefulRule {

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

	/** Constructor. */
	public DropEventRule(FilterDTO rule, Map<String, Object> ruleParameters, RemoteServiceManager serviceManager,
			RuleEventWindow eventWindow) {
		// The constructor only forwards to BaseStatefulRule; nothing in this class assigns the
		// annotated parameter fields, so every method below must handle them being null.
		super(rule, ruleParameters, serviceManager, eventWindow);
	}

	/**
	 * Builds the filter list in a fixed order: selected objects, resolved source addresses,
	 * subnets, included OIDs, excluded OIDs, description, variable bindings, severity, listener
	 * type, then unmanaged owners. A filter is added only when its parameter is non-null and
	 * non-empty, or true for the boolean, so with nothing configured the list is empty. Example:
	 * only device.type = [router] and event.severity = 3 yields a SourceIpEventFilter over the
	 * routers' addresses followed by a SeverityEventFilter.
	 */
	@Override
	protected List<EventFilter> createEventFilters() {
		// Local list of addresses resolved from groups, types and selected objects. It shadows the
		// ipAddresses field, which holds the configured subnets and is read only by the
		// SubnetEventFilter below.
		Collection<String> ipAddresses = new ArrayList<String>();
		List<EventFilter> eventFilters = new ArrayList<EventFilter>();
		// The SourceEventFilter is built even when no objects are selected, because its
		// getSelectedDevices result feeds both the lookup condition and the device query below. It
		// joins the list only when selectedDevices has entries.
		SourceEventFilter sourceEventFilter = new SourceEventFilter(getRuleLogHeader(), this.selectedDevices);
		if (this.selectedDevices != null && !this.selectedDevices.isEmpty()) {
			eventFilters.add(sourceEventFilter);
		}
		// Any Throwable from the service lookup or the loop is caught, so building the list always
		// continues to the event filters.
		try {
			// get devices IP addresses from chosen Device Types and Groups
			if (((this.deviceGroups != null) && (this.deviceGroups.size() > 0))
					|| ((this.deviceTypes != null) && (this.deviceTypes.size() > 0))
					|| ((sourceEventFilter.getSelectedDevices()) != null && sourceEventFilter.getSelectedDevices().size() > 0)) {
				// Groups, types and selected objects are resolved in one query. If the result is
				// null or empty, or no device has an address, no address is collected; the IP filter
				// is still added when a group or type is configured, so it then matches no source.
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
			// A failed device lookup is only logged. The address list then stays empty, so a
			// configured group or type matches no source.
			logger.error(t, t);
		}
		// Selected objects alone add the address filter only when the lookup found addresses,
		// while any configured group or type adds it even with an empty list. Example: device.name
		// = [a] with no address found adds no SourceIpEventFilter, leaving only the
		// SourceEventFilter for the source.
		if (!ipAddresses.isEmpty()
				|| ((this.deviceGroups != null) && (this.deviceGroups.size() > 0))
				|| ((this.deviceTypes != null) && (this.deviceTypes.size() > 0))) {
			eventFilters.add(new SourceIpEventFilter(getRuleLogHeader(), ipAddresses));
		}
		//added source subnet filter
		if (this.ipAddresses != null && this.ipAddresses.size() > 0) {
			// The configured subnets go unchanged to SubnetEventFilter; they are independent of
			// the group, type and object lookup above.
			eventFilters.add(new SubnetEventFilter(getRuleLogHeader(), this.ipAddresses));
		}

		if (queryEvents != null && queryEvents.size() > 0) {
			eventFilters.add(
					new OidEventFilter(getRuleLogHeader(), queryEvents));
		}
		// The same OidEventFilter used for included OIDs is built over excludedEvents and wrapped
		// in NegEventFilter, so both OID lists can be set at once.
		if (excludedEvents != null && excludedEvents.size() > 0) {
			eventFilters.add(
					new NegEventFilter(getRuleLogHeader(),
							new OidEventFilter(getRuleLogHeader(), excludedEvents)
					));
		}
		// An empty string counts as unset for both regular-expression filters, so an empty pattern
		// never adds a filter.
		if (queryEventsDescription != null && !queryEventsDescription.isEmpty()) {
			eventFilters.add(new DescriptionEventFilter(getRuleLogHeader(),queryEventsDescription));
		}
		if (queryEventsVarBinds != null && !queryEventsVarBinds.isEmpty()) {
			eventFilters.add(new VarBindsEventFilter(getRuleLogHeader(),queryEventsVarBinds));
		}
		// Severity and listener type are Integers, so any non-null value, including 0, adds its
		// filter.
		if (queryEventsSeverity != null) {
			eventFilters.add(new SeverityEventFilter(getRuleLogHeader(),queryEventsSeverity));
		}
		if (queryEventsListenerType != null) {
			eventFilters.add(new ListenerTypeEventFilter(getRuleLogHeader(), queryEventsListenerType));
		}

		// Null and false both leave unmanaged-owner filtering off. When on, the
		// ManagedObjectService is fetched from serviceManager while the list is built.
		if (filterUnmanagedOwner != null && filterUnmanagedOwner)
		{
			eventFilters.add(new UnmanagedOwnerEventFilter(getRuleLogHeader(), serviceManager.get(ManagedObjectService.class)));
		}

		return eventFilters;

	}

	/**
	 * No parameter is checked here; null is returned for every key.
	 */
	@Override
	public Map<Locales, String> validateParameter(String parameterKey) {
		return null;
	}

	/**
	 * Drops the event by marking it deleted in eventWindow. Any Throwable from that call, errors
	 * included, is logged, and the event is then marked NOT_FIT under this rule's filter id.
	 */
	@Override
	public void process(EventDTO event) {
		try {
			logger.info(getRuleLogHeader() + "Removing event from event window.");
			eventWindow.markEventAsDeleted(event);
			logger.debug(getRuleLogHeader() + "Removing event from event window finished.");
		} catch (Throwable t) {
			logger.error(t, t);
			// The fallback gives the failed event a status for this rule's filter; if this call
			// throws as well, the exception leaves process.
			eventWindow.markEvent(event, filter.getId(), RuleEventWindow.EventProcessingStatus.NOT_FIT);
		}

	}

}
