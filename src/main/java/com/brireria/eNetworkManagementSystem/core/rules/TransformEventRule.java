/*
 * Rewrites incoming events. createEventFilters turns the configured parameters into a list of
 * event filters, adding a filter only for parameters that are set. process then applies the
 * configured description, severity and OID to each event it is given. Source device groups, types
 * and selected objects are looked up through DeviceService and turned into device addresses for a
 * source IP filter. The subnet, OID, description, variable-binding, severity, listener-type and
 * unmanaged-owner parameters each map to their own filter. Each processed event is recorded in the
 * shared event window under the rule's filter id: processed on success, NOT_FIT if the
 * transformation throws.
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
 * Rule transforming event.
 */
@Rule(name = "Transform event", description = "Changes event properties", priority = 50, multiconfigurable = true)
public class TransformEventRule extends BaseStatefulRule {

	/**
	 * Groups and types are not matched directly. Together with selected objects, they drive the
	 * device lookup in createEventFilters, and the addresses found there become a source IP
	 * filter.
	 */
	@RuleParameter(key = "device.group", name = "Device group", description = "Filter on source device groups. Leave empty to accept events from all groups.", required = false, type = RuleParameterTypes.DEVICE_GROUPS, value = "", category = RuleParameterCategory.FILTER_ON_SOURCE, multiconfigurable = true)
	private Collection<String> deviceGroups;

	@RuleParameter(key = "device.type", name = "Device type", description = "Filter on source device types. Leave empty to accept events from all types.", required = false, type = RuleParameterTypes.DEVICE_TYPES, value = "", category = RuleParameterCategory.FILTER_ON_SOURCE, multiconfigurable = true)
	private Collection<String> deviceTypes;

	/**
	 * This subnet list is the field behind SubnetEventFilter. createEventFilters declares a local
	 * variable with the same name for looked-up device addresses, so the field must be read there
	 * as this.ipAddresses.
	 */
	@RuleParameter(key = "device.address", name = "Subnet", description = "Filter on source IP subnet. Specify IP subnet for allowed source devices.", required = false, type = RuleParameterTypes.IP_NETWORK, value = "", category = RuleParameterCategory.FILTER_ON_SOURCE)
	private Collection<String> ipAddresses;

	@RuleParameter(key = "device.name", name = "Selected objects", description = "Filter on allowed source objects (e.g. device, monitor or managed object). Leave empty to accept events from all objects.", required = false, type = RuleParameterTypes.DEVICE_NAMES, value = "", category = RuleParameterCategory.FILTER_ON_SOURCE, multiconfigurable = true)
	private Collection<String> selectedDevices;

	/**
	 * Both null and false leave out the unmanaged-owner filter; only true adds it.
	 */
	@RuleParameter(key = "device.managed", name = "Ignore unmanaged objects", description = "Turns on/off event processing for unmanaged objects.", required = false, type = RuleParameterTypes.BOOLEAN, value = "", category = RuleParameterCategory.FILTER_ON_SOURCE, multiconfigurable = true)
	private Boolean filterUnmanagedOwner;

	@RuleParameter(key = "event.oid", name = "Event OID", description = "SNMP OID of triggering event(s). Leave empty to accept all OIDs.", required = false, type = RuleParameterTypes.EVENT_OIDS, value = "", category = RuleParameterCategory.FILTER_ON_EVENT, multiconfigurable = true)
	private Collection<String> queryEvents;

	@RuleParameter(key = "event.excluded.oid", name = "Excluded event OID", description = "SNMP OID of excluded event(s). Leave empty to accept all OIDs.", required = false, type = RuleParameterTypes.EVENT_OIDS, value = "", category = RuleParameterCategory.FILTER_ON_EVENT)
	private Collection<String> excludedEvents;

	@RuleParameter(key = "event.description", name = "Event description", description = "Regular expresion on 'Description' of incoming event. Leave empty to skip filtering.", required = false, type = RuleParameterTypes.STRING, value = "", category = RuleParameterCategory.FILTER_ON_EVENT, multiconfigurable = true)
	private String queryEventsDescription;

	@RuleParameter(key = "event.varBinds", name = "Event variable bindings", description = "Regular expresion on 'Additional Info' of incoming event. This field is typically used to convey SNMP variable bindings. Leave empty to skip filtering.", required = false, type = RuleParameterTypes.VARIABLE_BINDING, value = "", category = RuleParameterCategory.FILTER_ON_EVENT, multiconfigurable = true)
	private String queryEventsVarBinds;

	/**
	 * When null, no severity filter is built. Any non-null value, including 0, adds one.
	 */
	@RuleParameter(key = "event.severity", name = "Event severity", description = "The lowest severity of accepted events. Events of severity lower than this value will not be processed. Leave empty for all severities.", required = false, type = RuleParameterTypes.SEVERITY, value = "", category = RuleParameterCategory.FILTER_ON_EVENT, multiconfigurable = true)
	private Integer queryEventsSeverity;

	@RuleParameter(key = "event.type", name = "Event type", description = "Type of accepted events. Events of type different than this value will not be processed.", required = false, type = RuleParameterTypes.EVENT_LISTENER_TYPE, value = "", category = RuleParameterCategory.FILTER_ON_EVENT, multiconfigurable = true)
	private Integer queryEventsListenerType;

	@RuleParameter(key = "rule.transformEvent.newEventDescription", name = "New event description", description = "New event description.", required = false, type = RuleParameterTypes.TEXT, value = "", category = RuleParameterCategory.OUTPUT_ATTRIBUTE, multiconfigurable = true)
	private String newEventDescription;

	@RuleParameter(key = "rule.transformEvent.newEventSeverity", name = "Severity value", description = "New severity value assigned to event.", required = false, type = RuleParameterTypes.OUTPUT_SEVERITY, category = RuleParameterCategory.OUTPUT_ATTRIBUTE, multiconfigurable = true)
	private Integer newEventSeverity;

	/**
	 * The default "%OID%" keeps the event's current OID, because transformEvent replaces the
	 * wildcard with that OID. An event without an OID ends up with an empty one.
	 */
	@RuleParameter(key = "rule.transformEvent.newEventOid", name = "New event OID", description = "New event OID (available wildcards: %OID%).", required = true, type = RuleParameterTypes.STRING, value = "%OID%", category = RuleParameterCategory.OUTPUT_ATTRIBUTE, multiconfigurable = true)
	private String newEventOid;

	public TransformEventRule(FilterDTO rule, Map<String, Object> ruleParameters, RemoteServiceManager serviceManager, RuleEventWindow eventWindow) {
		super(rule, ruleParameters, serviceManager, eventWindow);
	}

	public Map<Locales, String> validateParameter(String parameterKey) {
		return null;
	}

	/**
	 * Creates a list of event filters from the configured rule parameters.
	 * 
	 * @return list of {@link EventFilter EventFilters}
	 */
	protected List<EventFilter> createEventFilters() {
		// This local list shadows the subnet field of the same name. It collects addresses of
		// devices matched by group, type or selected object, and only this list feeds
		// SourceIpEventFilter.
		Collection<String> ipAddresses = new ArrayList<String>();

		List<EventFilter> eventFilters = new ArrayList<EventFilter>();
		// The filter is always built, because its getSelectedDevices result also feeds the device
		// lookup below. It is added to the list only when selected objects are configured.
		SourceEventFilter sourceEventFilter = new SourceEventFilter(getRuleLogHeader(), selectedDevices);

		if (selectedDevices != null && !selectedDevices.isEmpty()) {
			eventFilters.add(sourceEventFilter);
		}

		// Any failure in the lookup is logged and rethrown, so no filter list is built without
		// the source IP filter for groups, types or objects.
		try {
			// The lookup runs only if at least one of groups, types or selected objects is
			// non-empty. With none of them set, no service call is made and the address list stays
			// empty.
			if ((deviceGroups != null && deviceGroups.size() > 0) || (deviceTypes != null && deviceTypes.size() > 0)
					|| (sourceEventFilter.getSelectedDevices() != null && sourceEventFilter.getSelectedDevices().size() > 0)) {

				Collection<DeviceDTOLight> devices = ((DeviceService) serviceManager.get(DeviceService.class)).getLightDevicesByFilter(deviceTypes, deviceGroups, null,
						sourceEventFilter.getSelectedDevices());
				if (devices != null) {
					for (DeviceDTOLight device : devices) {
						// Devices without an address are skipped. If none of the matched devices
						// has an address, a source IP filter for groups or types matches no source.
						if (device.getAddress() != null) {
							ipAddresses.add(device.getAddress());
						}
					}
				}
			}
		} catch (Throwable t) {
			logger.error(t, t);
			throw new RuntimeException(t);
		}
		// If only selected objects are set and none of the matched devices has an address, no
		// source IP filter is added, leaving the source filter alone to match objects. With groups
		// or types set, the filter is added even when the address list is empty.
		if ((ipAddresses != null && !ipAddresses.isEmpty()) || (deviceGroups != null && deviceGroups.size() > 0)
				|| (deviceTypes != null && deviceTypes.size() > 0)) {
			eventFilters.add(new SourceIpEventFilter(getRuleLogHeader(), ipAddresses));
		}
		// This reads the subnet parameter field, not the local address list built above.
		if (this.ipAddresses != null && this.ipAddresses.size() > 0) {
			eventFilters.add(new SubnetEventFilter(getRuleLogHeader(), this.ipAddresses));
		}
		if (queryEvents != null && queryEvents.size() > 0) {
			eventFilters.add(new OidEventFilter(getRuleLogHeader(), queryEvents));
		}
		if (excludedEvents != null && excludedEvents.size() > 0) {
			// Excluded OIDs reuse OidEventFilter wrapped in NegEventFilter. For example, excluding
			// "1.3.6.1.6.3.1.1.5.3" keeps the filter's result for every event whose OID does not
			// match that entry.
			eventFilters.add(new NegEventFilter(getRuleLogHeader(), new OidEventFilter(getRuleLogHeader(), excludedEvents)));
		}
		if (queryEventsDescription != null && !queryEventsDescription.isEmpty()) {
			eventFilters.add(new DescriptionEventFilter(getRuleLogHeader(), queryEventsDescription));
		}
		if (queryEventsVarBinds != null && !queryEventsVarBinds.isEmpty()) {
			eventFilters.add(new VarBindsEventFilter(getRuleLogHeader(), queryEventsVarBinds));
		}
		// The configured value is the lowest accepted severity.
		if (queryEventsSeverity != null) {
			eventFilters.add(new SeverityEventFilter(getRuleLogHeader(), queryEventsSeverity.intValue()));
		}
		if (queryEventsListenerType != null) {
			eventFilters.add(new ListenerTypeEventFilter(getRuleLogHeader(), queryEventsListenerType));
		}
		// Unboxing happens only after the null check, so an unset Boolean cannot throw here.
		if (filterUnmanagedOwner != null && filterUnmanagedOwner) {
			eventFilters.add(new UnmanagedOwnerEventFilter(getRuleLogHeader(), (ManagedObjectService) serviceManager.get(ManagedObjectService.class)));
		}

		return eventFilters;
	}

	/**
	 * Process single event by running new event's attributes transformation.
	 */
	@Override
	public void process(EventDTO event) {
		try {
			// Changes are written onto the given event object itself; no copy is made here.
			transformEvent(event);

			// The event is marked processed only after transformEvent returns without throwing.
			eventWindow.markEventAsProcessed(event, Long.valueOf(filter.getId()));
		} catch (Throwable t) {
			logger.error(t, t);
			// Any Throwable, including one from substituteWildcards, is logged, and the event is
			// marked NOT_FIT instead of processed. Setters that ran before the throw are not
			// undone. For example, a new description stays on the event if setting the OID later
			// fails.
			eventWindow.markEvent(event, filter.getId(), RuleEventWindow.EventProcessingStatus.NOT_FIT);
		}
	}

	/**
	 * Transforms event as specified by configuration parameters, with
	 * wildcards substitution.
	 */
	private void transformEvent(EventDTO event) {
		// change description
		if (newEventDescription != null) {
			// Only null skips this step. An empty string still goes through substitution and
			// overwrites the existing description.
			event.setDescription(substituteWildcards(event, newEventDescription));
		}

		// set new severity
		if (newEventSeverity != null) {
			// The configured value replaces the event's severity outright, whatever it was.
			event.setSeverity(newEventSeverity);
		}

		// change OID
		if (newEventOid != null) {
			// A null OID becomes an empty replacement so that the replace call below does not
			// receive null.
			String replacement = event.getOid() != null ? event.getOid() : "";
			// Every "%OID%" occurrence is replaced, not only the first. For example, "%OID%.1" on
			// an event with OID "1.3.6.1.4" gives "1.3.6.1.4.1", and on an event without an OID it
			// gives ".1".
			event.setOid(newEventOid.replace("%OID%", replacement));
		}
	}

}
