/*
 * Correlates pairs of events into one alarm: an event that passes the first filter set raises an
 * alarm, and an event from the same source IP that passes the second set clears it.
 * createEventFilters builds the source filters plus an OR of two AND filters, and keeps both AND
 * filters in fields so process can tell which side an event belongs to. State lives in stored
 * records, not in memory. Each side gets a saved parent event tagged with the rule's filter id and
 * interface index, and getParent and getAlarm query the event and alarm services to find it.
 * createEventFilters must run before process.
 */
package com.brireria.eNetworkManagementSystem.core.rules;

import com.brireria.core.dto.BaseFilterConditionDTO;
import com.brireria.core.dto.FilterSettingsDTO;
import com.brireria.eNetworkManagementSystem.core.dto.AdditionalInfoDTO;
import com.brireria.eNetworkManagementSystem.core.dto.AlarmDTO;
import com.brireria.eNetworkManagementSystem.core.dto.EventDTO;
import com.brireria.eNetworkManagementSystem.core.dto.FilterDTO;
import com.brireria.eNetworkManagementSystem.core.dto.IPInterfaceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.InterfaceDTO;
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
import com.brireria.eNetworkManagementSystem.core.rules.filters.logic.AndEventFilter;
import com.brireria.eNetworkManagementSystem.core.rules.filters.logic.LogicEventFilter;
import com.brireria.eNetworkManagementSystem.core.rules.filters.logic.NegEventFilter;
import com.brireria.eNetworkManagementSystem.core.rules.filters.logic.OrEventFilter;
import com.brireria.eNetworkManagementSystem.core.rules.utils.RuleEventWindow;
import com.brireria.eNetworkManagementSystem.core.service.AlarmService;
import com.brireria.eNetworkManagementSystem.core.service.DeviceService;
import com.brireria.eNetworkManagementSystem.core.service.EventService;
import com.brireria.eNetworkManagementSystem.core.service.ManagedObjectService;
import com.brireria.eNetworkManagementSystem.core.utils.RemoteServiceManager;
import com.brireria.eNetworkManagementSystem.enums.Locales;
import com.brireria.eNetworkManagementSystem.enums.RuleParameterCategory;
import com.brireria.eNetworkManagementSystem.enums.RuleParameterTypes;
import com.brireria.eNetworkManagementSystem.utils.Constants;
import com.brireria.eNetworkManagementSystem.utils.rules.Rule;
import com.brireria.eNetworkManagementSystem.utils.rules.RuleParameter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Rule(name = "Pairwise matching", description = "Pairwise matches of two complementary events. First event triggers an alarm. Second event clears generated alarm.")
public class PairWiseRule extends BaseStatefulRule {

	/**
	 * OID stamped on parent events created for the second (clearing) side. getAlarm uses it to
	 * search alarms by eventIdClearedBy.
	 */
	private final String SECOND_EVENT_PAIRED_OID = ".1.3.6.1.4.1.21340.1.2.1.3.4.0.0.0";
	/**
	 * OID stamped on parent events created for the first (raising) side. getAlarm uses it to
	 * search alarms by eventIdGeneratedBy, and getParent uses it to find the open first-side
	 * parent.
	 */
	private final String FIRST_EVENT_PAIRED_OID = ".1.3.6.1.4.1.21340.1.2.1.3.4.0.0.1";

	/**
	 * Parameter keys used in the annotations below. The two OID keys are public so other code can
	 * refer to this rule's event OID parameters by name.
	 */
	public static final String firstEventOid_annotKey = "event(first).oid";
	private static final String firstExcludedEvents_annotKey = "event(first).excluded.oid";
	private static final String firstEventVarbind_annotKey = "event(first).varBinds";
	private static final String firstEventsDescription_annotKey = "event(first).description";
	private static final String firstEventSeverity_annotKey = "event(first).severity";
	private static final String firstEventsListenerType_annotKey = "event(first).type";

	public static final String secondEventOid_annotKey = "event(second).oid";
	private static final String secondExcludedEvents_annotKey = "event(second).excluded.oid";
	private static final String secondEventVarbind_annotKey = "event(second).varBinds";
	private static final String secondEventsDescription_annotKey = "event(second).description";
	private static final String secondEventSeverity_annotKey = "event(second).severity";
	private static final String secondEventsListenerType_annotKey = "event(second).type";

	private static final String alarmMessage_annotKey = "alarm.description";
	private static final String alarmSeverity_annotKey = "alarm.severity";

	@RuleParameter(key = "device.group", name = "Device group", description = "Filter on source device groups. Leave empty to accept events from all groups.", required = false, type = RuleParameterTypes.DEVICE_GROUPS, value = "", category = RuleParameterCategory.FILTER_ON_SOURCE, multiconfigurable = true)
	private Collection<String> deviceGroups;

	@RuleParameter(key = "device.type", name = "Device type", description = "Filter on source device types. Leave empty to accept events from all types.", required = false, type = RuleParameterTypes.DEVICE_TYPES, value = "", category = RuleParameterCategory.FILTER_ON_SOURCE, multiconfigurable = true)
	private Collection<String> deviceTypes;

	@RuleParameter(key = "device.address", name = "Subnet", description = "Filter on source IP subnet. Specify IP subnet for allowed source devices.", required = false, type = RuleParameterTypes.IP_NETWORK, value = "", category = RuleParameterCategory.FILTER_ON_SOURCE)
	private Collection<String> ipAddresses;

	@RuleParameter(key = "device.name", name = "Selected objects", description = "Filter on allowed source objects (e.g. device, monitor or managed object). "
			+ "Leave empty to accept events from all objects.", required = false, type = RuleParameterTypes.DEVICE_NAMES, value = "", category = RuleParameterCategory.FILTER_ON_SOURCE, multiconfigurable = true)
	private Collection<String> selectedDevices;

	/**
	 * Only a non-null true adds the unmanaged-owner filter; null and false both leave it off.
	 */
	@RuleParameter(key = "device.managed", name = "Ignore unmanaged objects", description = "Turns on/off event processing for unmanaged objects.", required = false, type = RuleParameterTypes.BOOLEAN, value = "", category = RuleParameterCategory.FILTER_ON_SOURCE, multiconfigurable = true)
	private Boolean filterUnmanagedOwner;

	@RuleParameter(key = firstEventOid_annotKey, name = "Event OID (first)", description = "OID of first event in pair. Leave empty to accept all OIDs.", required = false, type = RuleParameterTypes.EVENT_OIDS, value = "", category = RuleParameterCategory.FILTER_ON_EVENT, multiconfigurable = true)
	private Collection<String> firstEventOid;

	@RuleParameter(key = firstExcludedEvents_annotKey, name = "Excluded event OID (first)", description = "Excluded OID for first event in pair. Leave empty to accept all OIDs.", required = false, type = RuleParameterTypes.EVENT_OIDS, value = "", category = RuleParameterCategory.FILTER_ON_EVENT)
	private Collection<String> firstExcludedEvents;

	@RuleParameter(key = firstEventVarbind_annotKey, name = "Event variable bindings (first)", description = "Regular expresion on 'Additional Info' of first "
			+ "in pair event. This field is typically used to convey SNMP variable bindings. Leave empty to skip filtering.", required = false, type = RuleParameterTypes.VARIABLE_BINDING, value = "", category = RuleParameterCategory.FILTER_ON_EVENT)
	private String firstEventVarbind;

	@RuleParameter(key = firstEventsDescription_annotKey, name = "Event description (first)", description = "Regular expression used to filter " + "description of incoming event. Leave empty to skip filtering.", required = false, type = RuleParameterTypes.STRING, value = "", category = RuleParameterCategory.FILTER_ON_EVENT)
	private String firstEventsDescription;

	@RuleParameter(key = firstEventSeverity_annotKey, name = "Event severity (first)", description = "The lowest severity of accepted firts"
			+ " in Pair events. Events of severity lower than this value will not be forwarded. Leave empty for all severities.", required = false, type = RuleParameterTypes.SEVERITY, value = "", category = RuleParameterCategory.FILTER_ON_EVENT)
	private Integer firstEventSeverity;

	@RuleParameter(key = firstEventsListenerType_annotKey, name = "Event type (first)", description = "Type of accepted events. "
			+ "Events of type different than this value will not be processed.", required = false, type = RuleParameterTypes.EVENT_LISTENER_TYPE, value = "", category = RuleParameterCategory.FILTER_ON_EVENT, multiconfigurable = true)
	private Integer firstEventListenerType;

	@RuleParameter(key = secondEventOid_annotKey, name = "Event OID (second)", description = "OID of second event in pair. Leave empty to accept all OIDs.", required = false, type = RuleParameterTypes.EVENT_OIDS, value = "", category = RuleParameterCategory.FILTER_ON_EVENT, multiconfigurable = true)
	private Collection<String> secondEventOid;

	@RuleParameter(key = secondExcludedEvents_annotKey, name = "Excluded event OID (second)", description = "Excluded OID for second event in pair. Leave empty to accept all OIDs.", required = false, type = RuleParameterTypes.EVENT_OIDS, value = "", category = RuleParameterCategory.FILTER_ON_EVENT)
	private Collection<String> secondExcludedEvents;

	@RuleParameter(key = secondEventVarbind_annotKey, name = "Event variable bindings (second)", description = "Regular expresion on 'Additional Info' of second "
			+ "in pair event. This field is typically used to convey SNMP variable bindings. Leave empty to skip filtering.", required = false, type = RuleParameterTypes.VARIABLE_BINDING, value = "", category = RuleParameterCategory.FILTER_ON_EVENT)
	private String secondEventVarbind;

	@RuleParameter(key = secondEventsDescription_annotKey, name = "Event description (second)", description = "Regular expression used to filter description of " + "incoming event. Leave empty to skip filtering.", required = false, type = RuleParameterTypes.STRING, value = "", category = RuleParameterCategory.FILTER_ON_EVENT)
	private String secondEventsDescription;

	@RuleParameter(key = secondEventSeverity_annotKey, name = "Event severity (second)", description = "The lowest severity of accepted second" + " in Pair events. Events of severity lower than this value will not be forwarded. Leave empty for all severities.", required = false, type = RuleParameterTypes.SEVERITY, value = "", category = RuleParameterCategory.FILTER_ON_EVENT)
	private Integer secondEventSeverity;

	@RuleParameter(key = secondEventsListenerType_annotKey, name = "Event type (second)", description = "Type of accepted events. Events of type "
			+ "different than this value will not be processed.", required = false, type = RuleParameterTypes.EVENT_LISTENER_TYPE, value = "", category = RuleParameterCategory.FILTER_ON_EVENT, multiconfigurable = true)
	private Integer secondEventListenerType;

	@RuleParameter(key = alarmMessage_annotKey, name = "Alarm description", description = "Description of resulting alarm. Available wildcards are: %DESC - event description, %DATE% - event creation date, %SOURCE% - "
			+ "event source IP address", required = false, type = RuleParameterTypes.TEXT, value = "", category = RuleParameterCategory.OUTPUT_ATTRIBUTE)
	private String alarmMessage;

	/**
	 * Left null by configuration, it is set to 6 by validateParameter when that key is validated;
	 * generateAlarm copies it onto every new alarm.
	 */
	@RuleParameter(key = alarmSeverity_annotKey, name = "Alarm severity", description = "Severity of resulting alarm.", required = false, type = RuleParameterTypes.OUTPUT_SEVERITY, value = "", category = RuleParameterCategory.OUTPUT_ATTRIBUTE)
	private Integer alarmSeverity;

	/**
	 * Assigned in createEventFilters and read by isFirstEvent and isSecondEvent; they stay null
	 * until createEventFilters has run.
	 */
	private LogicEventFilter firstEventFilter;
	private LogicEventFilter secondEventFilter;

	private static final int SINGLE_ELEM = 1;

	public PairWiseRule(FilterDTO rule, Map<String, Object> ruleParameters, RemoteServiceManager serviceManager, RuleEventWindow eventWindow) {
		super(rule, ruleParameters, serviceManager, eventWindow);
	}

	/**
	 * Builds the returned filter list in this order: selected objects, source IPs resolved from
	 * groups, types or objects, subnet, unmanaged owner, and finally the OR of the two pair-side
	 * AND filters.
	 */
	@Override
	protected List<EventFilter> createEventFilters() {
		// This local list shadows the ipAddresses field. It holds addresses looked up from
		// devices, while this.ipAddresses holds the configured subnets used further down.
		Collection<String> ipAddresses = new ArrayList<String>();
		List<EventFilter> eventFilters = new ArrayList<EventFilter>();
		SourceEventFilter sourceEventFilter = new SourceEventFilter(getRuleLogHeader(), selectedDevices);
		if (selectedDevices != null && !selectedDevices.isEmpty())
			eventFilters.add(sourceEventFilter);

		try {
			// The device service is queried only when groups, types or selected objects are set,
			// so an unfiltered rule makes no remote lookup.
			if ((deviceGroups != null && deviceGroups.size() > 0) || (deviceTypes != null && deviceTypes.size() > 0)
					|| (sourceEventFilter.getSelectedDevices() != null && sourceEventFilter.getSelectedDevices().size() > 0)) {
				Collection<DeviceDTOLight> devices = serviceManager.get(DeviceService.class).getLightDevicesByFilter(deviceTypes, deviceGroups, null,
						sourceEventFilter.getSelectedDevices());

				if (devices != null) {
					for (DeviceDTOLight device : devices) {
						// Devices without an address are skipped, so the resolved list can be
						// shorter than the device list.
						if (device.getAddress() != null)
							ipAddresses.add(device.getAddress());
					}
				}
			}
		} catch (Throwable t) {
			// A failed device lookup is logged and rethrown, so the rule is never built without
			// its source-IP filter.
			logger.error(t, t);
			throw new IllegalStateException(getRuleLogHeader() + "Device lookup for source filter failed.", t);
		}
		// The source-IP filter is added whenever groups or types are set, even if the lookup
		// returned no addresses, so that a group or type with no addressed devices still restricts
		// sources.
		if ((ipAddresses != null && !ipAddresses.isEmpty()) || (deviceGroups != null && deviceGroups.size() > 0)
				|| (deviceTypes != null && deviceTypes.size() > 0)) {
			eventFilters.add(new SourceIpEventFilter(getRuleLogHeader(), ipAddresses));
		}

		if (this.ipAddresses != null && this.ipAddresses.size() > 0) {
			eventFilters.add(new SubnetEventFilter(getRuleLogHeader(), this.ipAddresses));
		}

		if (filterUnmanagedOwner != null && filterUnmanagedOwner) {
			eventFilters.add(new UnmanagedOwnerEventFilter(getRuleLogHeader(), serviceManager.get(ManagedObjectService.class)));
		}

		OrEventFilter filter = new OrEventFilter(getRuleLogHeader());
		List<EventFilter> orInternalFilters = new ArrayList<EventFilter>();

		// Each side is an AND of whichever conditions are configured. A side with nothing
		// configured gets an empty internal list, whose result depends on AndEventFilter.
		firstEventFilter = new AndEventFilter(getRuleLogHeader());
		secondEventFilter = new AndEventFilter(getRuleLogHeader());

		List<EventFilter> andInternalFilters1 = new ArrayList<EventFilter>();
		if (firstEventOid != null && firstEventOid.size() > 0) {
			andInternalFilters1.add(new OidEventFilter(getRuleLogHeader(), firstEventOid));
		}

		if (firstExcludedEvents != null && firstExcludedEvents.size() > 0) {
			// Excluded OIDs are wrapped in NegEventFilter so that a match on an excluded OID
			// rejects the event for this side.
			andInternalFilters1.add(new NegEventFilter(getRuleLogHeader(), new OidEventFilter(getRuleLogHeader(), firstExcludedEvents)));
		}

		if (firstEventsDescription != null && !firstEventsDescription.isEmpty()) {
			andInternalFilters1.add(new DescriptionEventFilter(getRuleLogHeader(), firstEventsDescription));
		}

		if (firstEventVarbind != null && !firstEventVarbind.isEmpty()) {
			andInternalFilters1.add(new VarBindsEventFilter(getRuleLogHeader(), firstEventVarbind));
		}

		if (firstEventSeverity != null) {
			andInternalFilters1.add(new SeverityEventFilter(getRuleLogHeader(), firstEventSeverity));
		}

		if (firstEventListenerType != null) {
			andInternalFilters1.add(new ListenerTypeEventFilter(getRuleLogHeader(), firstEventListenerType));
		}

		firstEventFilter.setInternalFilters(andInternalFilters1);
		orInternalFilters.add(firstEventFilter);

		List<EventFilter> andInternalFilters2 = new ArrayList<EventFilter>();
		if (secondEventOid != null && secondEventOid.size() > 0) {
			andInternalFilters2.add(new OidEventFilter(getRuleLogHeader(), secondEventOid));
		}

		if (secondExcludedEvents != null && secondExcludedEvents.size() > 0) {
			andInternalFilters2.add(new NegEventFilter(getRuleLogHeader(), new OidEventFilter(getRuleLogHeader(), secondExcludedEvents)));
		}

		if (secondEventsDescription != null && !secondEventsDescription.isEmpty()) {
			andInternalFilters2.add(new DescriptionEventFilter(getRuleLogHeader(), secondEventsDescription));
		}

		if (secondEventVarbind != null && !secondEventVarbind.isEmpty()) {
			andInternalFilters2.add(new VarBindsEventFilter(getRuleLogHeader(), secondEventVarbind));
		}

		if (secondEventSeverity != null) {
			andInternalFilters2.add(new SeverityEventFilter(getRuleLogHeader(), secondEventSeverity));
		}

		if (secondEventListenerType != null) {
			andInternalFilters2.add(new ListenerTypeEventFilter(getRuleLogHeader(), secondEventListenerType));
		}

		secondEventFilter.setInternalFilters(andInternalFilters2);
		orInternalFilters.add(secondEventFilter);
		// Either side passing lets the event through the OR. process then re-tests each side on
		// its own to decide whether to raise or clear.
		filter.setInternalFilters(orInternalFilters);
		eventFilters.add(filter);
		return eventFilters;
	}

	@Override
	public Map<Locales, String> validateParameter(String parameterKey) {
		Map<Locales, String> result = new HashMap<Locales, String>();

		if (parameterKey.equals(alarmSeverity_annotKey) && alarmSeverity == null) {
			alarmSeverity = 6;
		}

		return result;
	}

	@Override
	public void process(EventDTO event) {

		try {
			EventDTO currentParent = null;
			Long ifaceIndexL = isEventForInterface(event);
			// The interface index becomes a string because getParent and createAlarmDesc match and
			// print it as text; null means the event is not for an interface.
			String ifaceIndex = ifaceIndexL == null ? null : ifaceIndexL + "";
			if (isFirstEvent(event)) {
				logger.debug(getRuleLogHeader() + "Processing first event from pair.");
				currentParent = getParent(event, ifaceIndex, FIRST_EVENT_PAIRED_OID);

				AlarmDTO lastAlarm = getAlarm(currentParent);
				// An open first-side parent whose alarm is not at status 2, the value clearAlarm
				// writes, absorbs the repeat event. A missing parent, a missing alarm or an
				// already-cleared alarm starts a new cycle through generateAlarm.
				if (currentParent != null && lastAlarm != null && lastAlarm.getStatus() != 2) {
					correlateEvents(currentParent, event);
				} else {
					generateAlarm(event, ifaceIndex);
				}
				eventWindow.markEventAsProcessed(event, filter.getId());
			} else if (isSecondEvent(event)) {
				logger.debug(getRuleLogHeader() + "Processing second event from pair.");
				currentParent = getParent(event, ifaceIndex, SECOND_EVENT_PAIRED_OID);
				// currentParent is the latest open second-side parent, or null. clearAlarm only
				// uses it when there is no uncleared alarm to clear.
				clearAlarm(event, currentParent, ifaceIndex);
				eventWindow.markEventAsProcessed(event, filter.getId());
			} else {
				logger.error(getRuleLogHeader() + "Event that doesn't match neither first nor second event from pair detected.");
				// Events passed by the OR filter normally match one side. This branch covers
				// events that reached process without matching either one.
				eventWindow.markEvent(event, filter.getId(), RuleEventWindow.EventProcessingStatus.NOT_FIT);
			}

		} catch (Throwable t) {
			logger.error(t, t);
			eventWindow.markEvent(event, filter.getId(), RuleEventWindow.EventProcessingStatus.NOT_FIT);
		}
	}

	/**
	 * Creates and saves a first-side parent before the alarm. The alarm stores that parent's id as
	 * eventIdGeneratedBy, which is the link getAlarm later follows from the parent back to this
	 * alarm.
	 */
	private void generateAlarm(EventDTO event, String ifaceIndex) {
		logger.debug(getRuleLogHeader() + "No event to correlate with or alarm already cleared. Creating new parent event...");
		EventDTO parent = createParent(event, FIRST_EVENT_PAIRED_OID);
		logger.trace(getRuleLogHeader() + "Creating parent event finished: Event id = " + parent.getEventId() + ", oid = " + event.getOid() + ", sourceIP = " + event.getSourceIP());
		logger.debug(getRuleLogHeader() + "Creating new alarm.");
		AlarmDTO newAlarm = new AlarmDTO();
		createAlarmDesc(newAlarm, event, ifaceIndex);
		newAlarm.setSeverity(alarmSeverity);
		// Falls back to the current time when the event has no date, so the alarm date is never
		// null.
		newAlarm.setDate(event.getDate() != null ? event.getDate() : new Date());
		// A parent device with id 0 is not attached to the alarm.
		if (event.getParentDevice() != null && event.getParentDevice().getDeviceId() != 0) {
			newAlarm.setParentDevice(event.getParentDevice());
		}
		// When the index resolves to one of the device's interfaces, its id becomes the alarm's
		// parentMO.
		InterfaceDTO i = getIfaceByIndex(ifaceIndex,
				serviceManager.get(DeviceService.class).getInterfacesByDevice(event.getParentDevice()));
		if (i != null) {
			newAlarm.setParentMO(i.getId());
		}
		if (event.getParentDevice() != null && event.getParentDevice().getAddress() != null) {
			newAlarm.setSourceIP(event.getParentDevice().getAddress());
		} else {
			newAlarm.setSourceIP(event.getSourceIP());
		}
		if (event.getInfo() != null)
			newAlarm.setAdditionalInfo(event.getInfo().getInfo());
		newAlarm.setEventIdGeneratedBy(parent.getEventId());
		newAlarm.setListenerType(Constants.INTERNAL_LISTENER);
		// The triggering event is correlated under the new parent before the alarm is saved.
		correlateEvents(parent, event);
		newAlarm = getService(AlarmService.class).save(newAlarm);
		logger.debug(getRuleLogHeader() + "Creating new alarm finished. Alarm id = " + newAlarm.getAlarmId());
	}

	/**
	 * Clears against the latest open first-side parent, not against parentEvent. parentEvent is
	 * only the fallback to correlate under when there is nothing left to clear.
	 */
	private void clearAlarm(EventDTO event, EventDTO parentEvent, String ifaceIndex) {
		logger.debug(getRuleLogHeader() + "Checking if first event from pair was received after historical 'second' event - new cycle.");
		EventDTO downParent = getParent(event, ifaceIndex, FIRST_EVENT_PAIRED_OID);
		logger.trace(getRuleLogHeader() + "Checking if first event from pair was received after historical 'second' event finished.");
		if (downParent != null) {
			logger.debug(getRuleLogHeader() + "Looking for alarm generated by first event from pair.");
			AlarmDTO alarm = getAlarm(downParent);
			logger.trace(getRuleLogHeader() + "Looking for alarm generated by first event from pair finished.");
			if (alarm != null && alarm.getStatus() != 2) {
				logger.debug(getRuleLogHeader() + "Alarm generated by first event from pair is not cleared. Creating new parent event for second event...");
				// Each clear creates its own second-side parent. Its id becomes eventIdClearedBy
				// on the alarm, and the clearing event is correlated under it.
				EventDTO newParent = createParent(event, SECOND_EVENT_PAIRED_OID);
				logger.trace(getRuleLogHeader() + "Creating parent event finished: Event id = " + newParent.getEventId() + ", oid = " + newParent.getOid() + ", sourceIP = "
						+ newParent.getSourceIP());
				clearAlarm(alarm, newParent);
				correlateEvents(newParent, event);
				// The alarm is saved only after clearAlarm has changed it in memory. Without this
				// save the clear would not reach the alarm service.
				alarm = getService(AlarmService.class).save(alarm);
				logger.trace(getRuleLogHeader() + "Alarm cleared. Alarm id = " + alarm.getAlarmId());
			} else {
				logger.debug(getRuleLogHeader() + "Alarm generated by first event from pair is already cleared.");
				if (parentEvent != null) {
					correlateEvents(parentEvent, event);
				}
			}
		} else { // first event not found
			logger.debug(getRuleLogHeader() + "First event from pair not found.");
			if (parentEvent != null) {
				correlateEvents(parentEvent, event);
			}
		}
	}

	/**
	 * Marks the alarm with status 2, the value the uncleared checks in process and clearAlarm test
	 * against, and records the clearing parent's date (or now) and id.
	 */
	private void clearAlarm(AlarmDTO alarm, EventDTO event) {
		logger.debug(getRuleLogHeader() + "Clearing alarm. Alarm id = " + alarm.getAlarmId());
		alarm.setClearedOn(event.getDate() != null ? event.getDate() : new Date());
		alarm.setStatus(2);
		alarm.setEventIdClearedBy(event.getEventId());
	}

	/**
	 * Returns the first interface whose index equals the parsed value, or null. A null or empty
	 * ifaceIndex parses to 0, which still passes the non-negative check, so the loop runs and can
	 * match an interface with index 0.
	 */
	private IPInterfaceDTO getIfaceByIndex(String ifaceIndex, Collection<IPInterfaceDTO> ifaces) {
		IPInterfaceDTO result = null;

		if (ifaces != null) {
			int index = -1;
			index = parseInt(ifaceIndex);

			if (index >= 0) {
				for (IPInterfaceDTO iface : ifaces) {
					if (iface.getIndex() == index) {
						result = iface;
						break;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Never throws. Null, empty or unparsable text gives 0; unparsable text is also logged, so
	 * "abc" yields 0 with an error entry.
	 */
	protected int parseInt(String value) {
		int result = 0;

		try {
			if (value != null && !value.equals(""))
				result = Integer.parseInt(value);
		} catch (Throwable t) {
			logger.error(t, t);
		}

		return result;
	}

	/**
	 * Builds and saves the synthetic parent that anchors one side of a cycle. It carries the two
	 * info entries and status 1 that getParent searches on, and the saved instance is returned so
	 * callers get its event id.
	 */
	private EventDTO createParent(EventDTO source, String oid) {
		EventDTO result = new EventDTO();

		if (source != null) {
			result.setDate(source.getDate());
			result.setInfo(source.getInfo());
			if (result.getInfo() == null) {
				result.setInfo(new AdditionalInfoDTO());
			}

			// The filter id entry scopes later parent lookups to this rule instance, so two
			// pairwise rules do not pick up each other's parents.
			result.getInfo().addInfo("filterId", ".1.3.6.1.4.1.21340.1.2.1.3.0.24", "" + filter.getId());
			Long ifaceIndex = isEventForInterface(source);
			if (ifaceIndex != null)
				result.getInfo().addInfo("interfaceId", ".1.3.6.1.4.1.21340.1.2.1.3.0.5", "" + ifaceIndex);
			result.setDescription(source.getDescription());
			result.setSourceIP(source.getSourceIP());
			result.setSourceDNS(source.getSourceDNS());
			result.setSeverity(source.getSeverity());
			result.setParentDevice(source.getParentDevice());
			result.setDeviceName(source.getDeviceName());
			result.setParentMO(source.getParentMO());
			result.setPhase(source.getPhase());
		} else {
			logger.warn(getRuleLogHeader() + "Creating parent basing on child event which is null.");
		}

		result.setOid(oid);
		// Status 1 is the value getParent requires, so a parent stays findable only while it keeps
		// this status.
		result.setStatus(1);
		result.setListenerType(Constants.INTERNAL_LISTENER);
		result = getService(EventService.class).save(result);

		return result;
	}

	/**
	 * No description is set when alarmMessage is null. The interface suffix is added only when the
	 * event has a description. For example, "Link: %DESC%" with description "down" and index "3"
	 * becomes "Link: down  for interface 3 " before substituteWildcards runs.
	 */
	private void createAlarmDesc(AlarmDTO alarm, EventDTO event, String ifaceIndex) {
		if (alarm != null) {
			String message = alarmMessage;

			if (message != null) {
				if (event.getDescription() != null) {
					message = message.replace("%DESC%", event.getDescription());

					if (ifaceIndex != null && ifaceIndex.length() > 0) {
						message = message + "  for interface " + ifaceIndex + " ";
					}
				}

				alarm.setDescription(substituteWildcards(event, message));
			}
		}
	}

	/**
	 * Returns the newest stored event that matches the source IP, paired OID, status 1, this
	 * rule's filter id tag, the interface tag when an index is given, and parentMO. It returns
	 * null when none matches.
	 */
	private EventDTO getParent(EventDTO event, String ifaceIndex, String oid) {
		EventDTO result = null;

		BaseFilterConditionDTO bc1 = new BaseFilterConditionDTO();
		bc1.setDataField("sourceIP");
		bc1.setOperator(4);
		bc1.setValue(event.getSourceIP());

		BaseFilterConditionDTO bc2 = new BaseFilterConditionDTO();
		bc2.setDataField("oid");
		bc2.setOperator(4);
		bc2.setValue(oid);

		BaseFilterConditionDTO bc3 = new BaseFilterConditionDTO();
		bc3.setDataField("status");
		bc3.setOperator(4);
		bc3.setValue(1);

		BaseFilterConditionDTO bc4 = new BaseFilterConditionDTO();
		bc4.setDataField("info");
		bc4.setOperator(8);
		// With no interface index, bc4 carries no value and is not added below, so the lookup is
		// then not narrowed by interface.
		if (ifaceIndex != null && !ifaceIndex.isEmpty()) {
			AdditionalInfoDTO info = new AdditionalInfoDTO();
			info.addInfo("interfaceId", ".1.3.6.1.4.1.21340.1.2.1.3.0.5", ifaceIndex);
			// The search value is the text form of an info object holding just the interface
			// entry, wrapped in percent signs.
			bc4.setValue("%" + info.toString() + "%");
		}

		BaseFilterConditionDTO bc5 = new BaseFilterConditionDTO();
		bc5.setDataField("info");
		bc5.setOperator(8);
		AdditionalInfoDTO info = new AdditionalInfoDTO();
		info.addInfo("filterId", ".1.3.6.1.4.1.21340.1.2.1.3.0.24", filter.getId() + "");
		bc5.setValue("%" + info.toString() + "%");

		BaseFilterConditionDTO bc6 = new BaseFilterConditionDTO();
		bc6.setDataField("parentMO");

		// The operator depends on whether the event has a parentMO, so events with and without one
		// are matched separately.
		if (event.getParentMO() != null) {
			bc6.setOperator(4);
		} else {
			bc6.setOperator(6);
		}

		bc6.setValue(event.getParentMO());

		FilterSettingsDTO filterSettings = new FilterSettingsDTO();
		// Sorting by eventId descending with one result returns only the most recently stored
		// parent.
		filterSettings.setSortBy("eventId");
		filterSettings.setSortAsc(false);
		filterSettings.setFirstResult(0L);
		filterSettings.setMaxResults(1L);
		filterSettings.setFilterConditions(new ArrayList<>());
		filterSettings.getFilterConditions().add(bc1);
		filterSettings.getFilterConditions().add(bc2);
		filterSettings.getFilterConditions().add(bc3);
		if (ifaceIndex != null && !ifaceIndex.equals(""))
			filterSettings.getFilterConditions().add(bc4);
		filterSettings.getFilterConditions().add(bc5);
		if (bc6 != null)
			filterSettings.getFilterConditions().add(bc6);
		Collection<EventDTO> res = getService(EventService.class).getFilteredWithoutContext(filterSettings);

		if (res != null && res.size() > 0) {
			result = res.iterator().next();
		}

		return result;
	}

	/**
	 * Finds the alarm linked to a parent by sourceIP and the parent's id. A first-side parent is
	 * matched on eventIdGeneratedBy and a second-side parent on eventIdClearedBy, and a null
	 * parent returns null.
	 */
	private AlarmDTO getAlarm(EventDTO event) {
		AlarmDTO result = null;

		if (event != null) {
			BaseFilterConditionDTO bc1 = new BaseFilterConditionDTO();
			bc1.setDataField("sourceIP");
			bc1.setOperator(4);
			bc1.setValue(event.getSourceIP());

			FilterSettingsDTO filterSettings = new FilterSettingsDTO();
			filterSettings.setFilterConditions(new ArrayList<>());

			BaseFilterConditionDTO bc2 = new BaseFilterConditionDTO();
			if (event.getOid().equals(FIRST_EVENT_PAIRED_OID)) {
				bc2.setDataField("eventIdGeneratedBy");
			} else if (event.getOid().equals(SECOND_EVENT_PAIRED_OID)) {
				bc2.setDataField("eventIdClearedBy");
			}

			bc2.setOperator(4);
			bc2.setValue(event.getEventId());

			filterSettings.setSortBy("date");
			filterSettings.setSortAsc(false);
			filterSettings.setFirstResult(0L);
			filterSettings.setMaxResults(0L);
			filterSettings.getFilterConditions().add(bc1);
			filterSettings.getFilterConditions().add(bc2);

			Collection<AlarmDTO> alarms = getService(AlarmService.class).getFilteredWithoutContext(filterSettings);

			// The newest alarm by date is used. Extra matches are only logged, so duplicates do
			// not stop processing.
			if (alarms != null && alarms.size() > 0) {
				result = alarms.iterator().next();

				if (alarms.size() > 1) {
					logger.error("Too many down alarms fitting to the down event: " + firstEventOid + " and device ip : " + event.getSourceIP());
				}
			}
		}
		return result;
	}

	Comparator<IPInterfaceDTO> compareIndexes = new Comparator<IPInterfaceDTO>() {
		@Override
		public int compare(IPInterfaceDTO ip1, IPInterfaceDTO ip2) {
			return Long.valueOf(ip1.getIndex()).compareTo(Long.valueOf(ip2.getIndex()));
		}
	};

	/**
	 * Tests only the first side's AND filter, without the source filters that createEventFilters
	 * puts ahead of it in the list.
	 */
	private boolean isFirstEvent(EventDTO event) {
		boolean result = firstEventFilter.filterEvent(event);
		if (result)
			logger.info(getRuleLogHeader() + "First event from pair detected.");

		return result;
	}

	/**
	 * Same as isFirstEvent, using the second side's AND filter.
	 */
	private boolean isSecondEvent(EventDTO event) {
		boolean result = secondEventFilter.filterEvent(event);
		if (result)
			logger.info(getRuleLogHeader() + "Second event from pair detected.");

		return result;
	}
}
