/*
 * Assigns a new severity to incoming events from configured lists of SNMP OIDs, with one list per
 * severity from emergency to debug. createEventFilters builds source filters from device groups,
 * types, selected objects, subnets and the unmanaged-owner switch. It then appends one OR filter
 * over the OID filters that fillQueryFiltersMap creates. That method also fills
 * oidEventFiltersMap, which process reads for each event, and process refills the map itself when
 * it is empty. The first OID filter that accepts an event supplies its key as the new severity,
 * and the event is then marked PROCESSED in the event window, while a thrown error marks it
 * NOT_FIT.
 */
package com.brireria.eNetworkManagementSystem.core.rules;

import com.brireria.eNetworkManagementSystem.core.dto.EventDTO;
import com.brireria.eNetworkManagementSystem.core.dto.FilterDTO;
import com.brireria.eNetworkManagementSystem.core.dto.light.DeviceDTOLight;
import com.brireria.eNetworkManagementSystem.core.rules.filters.EventFilter;
import com.brireria.eNetworkManagementSystem.core.rules.filters.OidEventFilter;
import com.brireria.eNetworkManagementSystem.core.rules.filters.SourceEventFilter;
import com.brireria.eNetworkManagementSystem.core.rules.filters.SourceIpEventFilter;
import com.brireria.eNetworkManagementSystem.core.rules.filters.SubnetEventFilter;
import com.brireria.eNetworkManagementSystem.core.rules.filters.UnmanagedOwnerEventFilter;
import com.brireria.eNetworkManagementSystem.core.rules.filters.logic.LogicEventFilter;
import com.brireria.eNetworkManagementSystem.core.rules.filters.logic.OrEventFilter;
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
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@Rule(
	name = "Severity assigning",
	description = "The rule assigns severity to events as per Event Filter.",
	priority = -100)
public class EventPreprocessingRule extends BaseStatefulRule {
	/**
	 * Each constant is also used as the parameter key of the matching OID assignment field below,
	 * so the annotation key and the constant always agree.
	 */
	public static final String queryEventsEmergency_annotKey = "event(emergency).oid";
	public static final String queryEventsAlert_annotKey = "event(alert).oid";
	public static final String queryEventsCritical_annotKey = "event(critical).oid";
	public static final String queryEventsError_annotKey = "event(error).oid";
	public static final String queryEventsWarning_annotKey = "event(warning).oid";
	public static final String queryEventsNotice_annotKey = "event(notice).oid";
	public static final String queryEventsInformational_annotKey = "event(informational).oid";
	public static final String queryEventsDebug_annotKey = "event(debug).oid";
	
	// Filter on source
	@RuleParameter(
			key = "device.group",
			name = "Device group",
			description = "Filter on source device groups. Leave empty to accept events from all groups.",
			required = false,
			type = RuleParameterTypes.DEVICE_GROUPS,
			value = "",
			category = RuleParameterCategory.FILTER_ON_SOURCE)
	private Collection<String> deviceGroups;
	/**
	 * Types and groups are passed together to the device lookup in createEventFilters, and the
	 * addresses it returns feed the source IP filter instead of a filter of their own.
	 */
	@RuleParameter(
			key = "device.type",
			name = "Device type",
			description = "Filter on source device types. Leave empty to accept events from all types.",
			required = false,
			type = RuleParameterTypes.DEVICE_TYPES,
			value = "",
			category = RuleParameterCategory.FILTER_ON_SOURCE)
	private Collection<String> deviceTypes;
	/**
	 * Read as this.ipAddresses by the subnet filter; it is a different list from the local
	 * variable of the same name that createEventFilters fills with device addresses.
	 */
	@RuleParameter(
			key = "device.address",
			name = "Subnet",
			description = "Filter on source IP subnet. Specify IP subnet for allowed source devices.",
			required = false,
			type = RuleParameterTypes.IP_NETWORK,
			value = "",
			category = RuleParameterCategory.FILTER_ON_SOURCE)
	private Collection<String> ipAddresses;
	/**
	 * A null or empty list adds no source filter and leaves the device lookup to groups and types
	 * alone.
	 */
	@RuleParameter(
			key = "device.name",
			name = "Selected objects",
			description = "Filter on allowed source objects (e.g. device, monitor or managed object). Leave empty to accept events from all objects.",
			required = false,
			type = RuleParameterTypes.DEVICE_NAMES,
			value = "",
			category = RuleParameterCategory.FILTER_ON_SOURCE)
	private Collection<String> selectedDevices;
	/**
	 * A Boolean, so null counts as off: the unmanaged-owner filter is added only when this is
	 * exactly true.
	 */
	@RuleParameter(
			key = "device.managed",
			name = "Ignore unmanaged objects",
			description = "Turns on/off event processing for unmanaged objects.",
			required = false,
			type = RuleParameterTypes.BOOLEAN,
			value = "",
			category = RuleParameterCategory.FILTER_ON_SOURCE,
			multiconfigurable = true)
	private Boolean filterUnmanagedOwner;

	// Query filters
	@RuleParameter(
			key = queryEventsEmergency_annotKey,
			name = "Emergency assignments",
			description = "SNMP OID of triggering event(s) which severity will be changed to emergency.",
			required = false,
			type = RuleParameterTypes.EVENT_OIDS,
			value = "",
			category = RuleParameterCategory.FILTER_ON_EVENT)
	private Collection<String> queryEventsEmergency;
	/**
	 * For every assignment list, a null or empty value adds no entry to oidEventFiltersMap for
	 * that severity.
	 */
	@RuleParameter(
			key = queryEventsAlert_annotKey,
			name = "Alert assignments",
			description = "SNMP OID of triggering event(s) which severity will be changed to alert.",
			required = false,
			type = RuleParameterTypes.EVENT_OIDS,
			value = "",
			category = RuleParameterCategory.FILTER_ON_EVENT)
	private Collection<String> queryEventsAlert;
	@RuleParameter(
			key = queryEventsCritical_annotKey,
			name = "Critical assignments",
			description = "SNMP OID of triggering event(s) which severity will be changed to critical.",
			required = false,
			type = RuleParameterTypes.EVENT_OIDS,
			value = "",
			category = RuleParameterCategory.FILTER_ON_EVENT)
	private Collection<String> queryEventsCritical;
	@RuleParameter(
			key = queryEventsError_annotKey,
			name = "Error assignments",
			description = "SNMP OID of triggering event(s) which severity will be changed to error.",
			required = false,
			type = RuleParameterTypes.EVENT_OIDS,
			value = "",
			category = RuleParameterCategory.FILTER_ON_EVENT)
	private Collection<String> queryEventsError;
	@RuleParameter(
			key = queryEventsWarning_annotKey,
			name = "Warning assignments",
			description = "SNMP OID of triggering event(s) which severity will be changed to warning.",
			required = false,
			type = RuleParameterTypes.EVENT_OIDS,
			value = "",
			category = RuleParameterCategory.FILTER_ON_EVENT)
	private Collection<String> queryEventsWarning;
	@RuleParameter(
			key = queryEventsNotice_annotKey,
			name = "Notice assignments",
			description = "SNMP OID of triggering event(s) which severity will be changed to notice.",
			required = false,
			type = RuleParameterTypes.EVENT_OIDS,
			value = "",
			category = RuleParameterCategory.FILTER_ON_EVENT)
	private Collection<String> queryEventsNotice;
	@RuleParameter(
			key = queryEventsInformational_annotKey,
			name = "Informational assignments",
			description = "SNMP OID of triggering event(s) which severity will be changed to informational.",
			required = false,
			type = RuleParameterTypes.EVENT_OIDS,
			value = "",
			category = RuleParameterCategory.FILTER_ON_EVENT)
	private Collection<String> queryEventsInformational;
	@RuleParameter(
			key = queryEventsDebug_annotKey,
			name = "Debug assignments",
			description = "SNMP OID of triggering event(s) which severity will be changed to debug.",
			required = false,
			type = RuleParameterTypes.EVENT_OIDS,
			value = "",
			category = RuleParameterCategory.FILTER_ON_EVENT)
	private Collection<String> queryEventsDebug;	
	
	/**
	 * Maps a severity number to its OID filter, 0 for emergency up to 7 for debug. A LinkedHashMap
	 * keeps insertion order, and a put on an existing key keeps its first position, so process
	 * always tests keys in ascending order.
	 */
	private LinkedHashMap<Integer,OidEventFilter> oidEventFiltersMap = new LinkedHashMap<Integer,OidEventFilter>();
	
	
	/**
	 * All setup is left to BaseStatefulRule.
	 */
	public EventPreprocessingRule(FilterDTO rule, Map<String, Object> ruleParameters, RemoteServiceManager serviceManager, RuleEventWindow eventWindow) {
		super(rule, ruleParameters, serviceManager, eventWindow);
	}

	protected List<EventFilter> createEventFilters() {
		// Collects addresses of devices found by the lookup; it shadows the subnet field, which is
		// why that field is read below through this.
		Collection<String> ipAddresses = new ArrayList<String>();
		List<EventFilter> eventFilters = new ArrayList<EventFilter>();
		
		// Source filters
		SourceEventFilter sourceEventFilter = new SourceEventFilter(getRuleLogHeader(), selectedDevices);
		// The source filter is built even when it is not added, because its selected-device list
		// is also passed to the device lookup below.
		if (selectedDevices != null && !selectedDevices.isEmpty())
			eventFilters.add(sourceEventFilter);
		// Get IP addresses source filter
		try {
			// The service is called only when groups, types or selected objects are set; with none
			// of them the address list stays empty.
			if ((deviceGroups != null && deviceGroups.size() > 0)
					|| (deviceTypes != null && deviceTypes.size() > 0)
					|| (sourceEventFilter.getSelectedDevices() != null && sourceEventFilter.getSelectedDevices().size() > 0)) {
				Collection<DeviceDTOLight> devices =
						((DeviceService) serviceManager.get(DeviceService.class)).getLightDevicesByFilter(
								deviceTypes, deviceGroups, null, sourceEventFilter.getSelectedDevices());
				if (devices != null) {
					for (DeviceDTOLight device : devices) {
						// Devices with no address are skipped, so their events cannot be matched
						// by address.
						if (device.getAddress() != null)
							ipAddresses.add(device.getAddress()); 
					}
				}
			}
		} catch (Throwable t) {
			// A failed lookup is only logged, and the remaining filters are still built. With
			// groups or types set, the IP filter holds only the addresses found.
			logger.error(t, t);
		}
		// Groups or types alone still add the IP filter, even when the lookup found nothing or
		// failed, and then the filter receives an empty list. With only selected objects set, the
		// filter is added only if some address was found.
		if ((ipAddresses != null && !ipAddresses.isEmpty())
				|| (deviceGroups != null && deviceGroups.size() > 0)
				|| (deviceTypes != null && deviceTypes.size() > 0))
			eventFilters.add(new SourceIpEventFilter(getRuleLogHeader(), ipAddresses));
		// Add subnet source filter
		if (this.ipAddresses != null && this.ipAddresses.size() > 0)
			eventFilters.add(new SubnetEventFilter(getRuleLogHeader(), this.ipAddresses));
		// UnmanagedOwner filtering
		if (filterUnmanagedOwner != null && filterUnmanagedOwner)
			eventFilters.add(new UnmanagedOwnerEventFilter(getRuleLogHeader(), (ManagedObjectService) serviceManager.get(ManagedObjectService.class)));
		
		// Filters on query
		eventFilters.add(fillQueryFiltersMap());
		
		// Order of the list: selected objects, source IP, subnet, unmanaged owner, then the OR
		// filter, which is always appended even when no severity list is set.
		return eventFilters;
	}
	
	// OID and Query filters
	private EventFilter fillQueryFiltersMap() {
		OrEventFilter filter = new OrEventFilter(getRuleLogHeader());
		List<EventFilter> orInternalFilters = new ArrayList<EventFilter>();
		
		// Guards the puts below against a null map.
		if (oidEventFiltersMap == null)
			oidEventFiltersMap = new LinkedHashMap<Integer,OidEventFilter>();
		
		// Emergency
		if (queryEventsEmergency != null && queryEventsEmergency.size() > 0) {
			OidEventFilter eventFilter = new OidEventFilter(getRuleLogHeader(), queryEventsEmergency);
			// The key is the exact severity written to the event, so an OID listed under emergency
			// gives severity 0.
			oidEventFiltersMap.put(new Integer(0), eventFilter);
			orInternalFilters.add(eventFilter);
		}
		// Alert
		if (queryEventsAlert != null && queryEventsAlert.size() > 0) {
			OidEventFilter eventFilter = new OidEventFilter(getRuleLogHeader(), queryEventsAlert);
			oidEventFiltersMap.put(new Integer(1), eventFilter);
			orInternalFilters.add(eventFilter);
		}
		// Critical
		if (queryEventsCritical != null && queryEventsCritical.size() > 0) {
			OidEventFilter eventFilter = new OidEventFilter(getRuleLogHeader(), queryEventsCritical);
			oidEventFiltersMap.put(new Integer(2), eventFilter);
			orInternalFilters.add(eventFilter);
		}
		// Error
		if (queryEventsError != null && queryEventsError.size() > 0) {
			OidEventFilter eventFilter = new OidEventFilter(getRuleLogHeader(), queryEventsError);
			oidEventFiltersMap.put(new Integer(3), eventFilter);
			orInternalFilters.add(eventFilter);
		}
		// Warning
		if (queryEventsWarning != null && queryEventsWarning.size() > 0) {
			OidEventFilter eventFilter = new OidEventFilter(getRuleLogHeader(), queryEventsWarning);
			oidEventFiltersMap.put(new Integer(4), eventFilter);
			orInternalFilters.add(eventFilter);
		}
		// Notice
		if (queryEventsNotice != null && queryEventsNotice.size() > 0) {
			OidEventFilter eventFilter = new OidEventFilter(getRuleLogHeader(), queryEventsNotice);
			oidEventFiltersMap.put(new Integer(5), eventFilter);
			orInternalFilters.add(eventFilter);
		}
		// Informational
		if (queryEventsInformational != null && queryEventsInformational.size() > 0) {
			OidEventFilter eventFilter = new OidEventFilter(getRuleLogHeader(), queryEventsInformational);
			oidEventFiltersMap.put(new Integer(6), eventFilter);
			orInternalFilters.add(eventFilter);
		}
		// Debug
		if (queryEventsDebug != null && queryEventsDebug.size() > 0) {
			OidEventFilter eventFilter = new OidEventFilter(getRuleLogHeader(), queryEventsDebug);
			// Debug has the highest key, 7, and is the last one tested in process.
			oidEventFiltersMap.put(new Integer(7), eventFilter);
			orInternalFilters.add(eventFilter);
		}
		
		((LogicEventFilter) filter).setInternalFilters(orInternalFilters);
		// The OR filter is returned even with no inner filters; process does not use it and reads
		// only the map filled above.
		return filter;
	}

	public Map<Locales, String> validateParameter(String parameterKey) {		
		// No per-parameter validation is done; every key gets null.
		return null;
	}

	@Override
	public void process(EventDTO event) {
		try {
			logger.info(getRuleLogHeader()+"Setting event severity");
			// Stays false when no filter matches, and the event is then left unmarked.
			boolean severityChanged = false;		
			// Go through the filter map
			if (oidEventFiltersMap == null || oidEventFiltersMap.isEmpty())
				this.fillQueryFiltersMap();
			
			// If the refill above found no severity list set, the map is still empty and the loop
			// does not run.
			Set<Map.Entry<Integer, OidEventFilter>> entrySet = this.oidEventFiltersMap.entrySet();
			Iterator<Map.Entry<Integer, OidEventFilter>> iterator = entrySet.iterator();
		    while (iterator.hasNext()) {
		        Map.Entry<Integer, OidEventFilter> entry = iterator.next();
		        Integer severity = entry.getKey();
		        OidEventFilter filter = entry.getValue();
		        
		        // The first match wins. For example, with an OID listed under both critical and
		        // debug, key 2 is reached before key 7, so the event gets 2.
		        if (filter.filterEvent(event)) {
		        	// Don't process further... set event severity and break
			        logSeverityChanged(event, severity);
			        // Logging happens before this line, so the message still shows the old
			        // severity.
			        event.setSeverity(severity);
			        severityChanged = true; break;
		        }
		    }

		    // this.filter is the rule's inherited filter and not the loop's OidEventFilter; its id
		    // tags the mark in the event window.
		    if (severityChanged)
		    	eventWindow.markEvent(event, this.filter.getId(), RuleEventWindow.EventProcessingStatus.PROCESSED);
			logger.debug(getRuleLogHeader()+"Setting event severity finished.");
		} catch (Throwable t) {
			logger.error(t, t);
			// Any failure, including one thrown after the severity was set, marks the event
			// NOT_FIT and is not rethrown.
			eventWindow.markEvent(event, this.filter.getId(), RuleEventWindow.EventProcessingStatus.NOT_FIT);
		}		
	}
	
	private void logSeverityChanged(EventDTO event, Integer severity) {
		// String concatenation writes null fields as the text null, so a missing IP or description
		// does not make the log call fail.
		String msg = "Event severity changed." 
				+  " Old severity: "       + event.getSeverity()
				+ ", new severity: "       + severity
				+ ", event id: "           + event.getEventId()
				+ ", source ip: "          + event.getSourceIP() 
				+ ", description: "        + event.getDescription();
        logger.info(msg);
	}	
}
