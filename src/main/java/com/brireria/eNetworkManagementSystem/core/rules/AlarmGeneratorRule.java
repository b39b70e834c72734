/*
 * Turns each event that passes a configurable chain of filters into a persisted alarm.
 * createEventFilters builds one filter for each configured criterion and skips any left empty;
 * source groups, types and devices are first resolved to IP addresses through DeviceService.
 * process calls generateAlarm, which copies device, managed object, address, OID and additional
 * info from the event, saves the event in the shared event window, and persists the alarm through
 * AlarmService. Whether or not the save succeeds, process records the outcome for this filter id
 * in the event window.
 */
package com.brireria.eNetworkManagementSystem.core.rules;

import com.brireria.eNetworkManagementSystem.core.dto.AdditionalInfoDTO;
import com.brireria.eNetworkManagementSystem.core.dto.AlarmDTO;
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
import com.brireria.eNetworkManagementSystem.core.service.AlarmService;
import com.brireria.eNetworkManagementSystem.core.service.DeviceService;
import com.brireria.eNetworkManagementSystem.core.service.EventService;
import com.brireria.eNetworkManagementSystem.core.service.ManagedObjectService;
import com.brireria.eNetworkManagementSystem.core.utils.RemoteServiceManager;
import com.brireria.eNetworkManagementSystem.enums.Locales;
import com.brireria.eNetworkManagementSystem.enums.RuleParameterCategory;
import com.brireria.eNetworkManagementSystem.enums.RuleParameterTypes;
import com.brireria.eNetworkManagementSystem.utils.rules.Rule;
import com.brireria.eNetworkManagementSystem.utils.rules.RuleParameter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Alarm generating rule. Filters by selected source and events. Additional
 * filters by event description and variable bindings are also available.
 * Generates alarm from processed event.
 */
@Rule(name = "Alarm generating", description = "Generates alarm triggered by specified event(s).", priority = -100, multiconfigurable = true)
public class AlarmGeneratorRule extends BaseStatefulRule {

	// Source filtering:
	// GROUP OF DEVICES configurable parameter
	@RuleParameter(key = "device.group", category = RuleParameterCategory.FILTER_ON_SOURCE, name = "Device group", description = "Filter on source device groups. "
			+ "Leave empty to accept events from all groups.", required = false, type = RuleParameterTypes.DEVICE_GROUPS, value = "", multiconfigurable = true)
	private Collection<String> deviceGroups;

	// TYPE OF DEVICES configurable parameter
	@RuleParameter(key = "device.type", category = RuleParameterCategory.FILTER_ON_SOURCE, name = "Device type", description = "Filter on source device types. "
			+ "Leave empty to accept events from all types.", required = false, type = RuleParameterTypes.DEVICE_TYPES, value = "", multiconfigurable = true)
	private Collection<String> deviceTypes;

	// SUBNET configurable parameter
	@RuleParameter(key = "device.address", category = RuleParameterCategory.FILTER_ON_SOURCE, name = "Subnet", description = "Filter on source IP subnet. Specify IP subnet for allowed source devices.", required = false, type = RuleParameterTypes.IP_NETWORK, value = "")
	private Collection<String> ipAddresses;

	// SINGLE DEVICE configurable parameter
	@RuleParameter(key = "device.name", category = RuleParameterCategory.FILTER_ON_SOURCE, name = "Selected objects", description = "Filter on allowed source objects (e.g. device, monitor or managed object). "
			+ "Leave empty to accept events from all objects.", required = false, type = RuleParameterTypes.DEVICE_NAMES, value = "", multiconfigurable = true)
	private Collection<String> selectedDevices;

	// UMMANAGED OBJECTS configurable parameter
	@RuleParameter(key = "device.managed", category = RuleParameterCategory.FILTER_ON_SOURCE, name = "Ignore unmanaged objects", description = "Turns on/off event processing for unmanaged objects.", required = false, type = RuleParameterTypes.BOOLEAN, value = "", multiconfigurable = true)
	private Boolean filterUnmanagedOwner;

	// Event filtering:
	// OID filtering configurable parameter
	@RuleParameter(key = "event.oid", category = RuleParameterCategory.FILTER_ON_EVENT, name = "Event OID", description = "SNMP OID of triggering event(s). Leave empty to accept all OIDs.", required = false, type = RuleParameterTypes.EVENT_OIDS, value = "", multiconfigurable = true)
	private Collection<String> queryEvents;

	// Excluded OID configurable parameter
	@RuleParameter(key = "event.excluded.oid", category = RuleParameterCategory.FILTER_ON_EVENT, name = "Excluded event OID", description = "SNMP OID of excluded event(s). Leave empty to accept all OIDs.", required = false, type = RuleParameterTypes.EVENT_OIDS, value = "")
	private Collection<String> excludedEvents;

	// DESCRIPTION configurable parameter
	@RuleParameter(key = "event.description", category = RuleParameterCategory.FILTER_ON_EVENT, name = "Event description", description = "Regular expresion on 'Description' of incoming event. Leave empty to skip filtering.", required = false, type = RuleParameterTypes.STRING, value = "", multiconfigurable = true)
	private String queryEventsDescription;

	// VARIABLE BINDINGS configurable parameter
	@RuleParameter(key = "event.varBinds", category = RuleParameterCategory.FILTER_ON_EVENT, name = "Event variable bindings", description = "Regular expresion on 'Additional Info' of incoming event. This field is typically used to convey SNMP variable bindings. Leave empty to skip filtering.", required = false, type = RuleParameterTypes.VARIABLE_BINDING, value = "", multiconfigurable = true)
	private String queryEventsVarBinds;

	// SEVERITY configurable parameter
	@RuleParameter(key = "event.severity", category = RuleParameterCategory.FILTER_ON_EVENT, name = "Event severity", description = "The lowest severity of accepted events. Events of severity lower than this value will not be processed. Leave empty for all severities.", required = false, type = RuleParameterTypes.SEVERITY, value = "", multiconfigurable = true)
	private Integer queryEventsSeverity;

	// TYPES configurable parameter
	@RuleParameter(key = "event.type", category = RuleParameterCategory.FILTER_ON_EVENT, name = "Event type", description = "Type of accepted events. Events of type different than this value will not be processed.", required = false, type = RuleParameterTypes.EVENT_LISTENER_TYPE, value = "", multiconfigurable = true)
	private Integer queryEventsListenerType;

	// alarm TEXT configurable parameter
	@RuleParameter(key = "alarm.description", category = RuleParameterCategory.OUTPUT_ATTRIBUTE, name = "Alarm description", description = "Description of the generated alarm (available wildcards: %DATE%, %DESC%, %SOURCE%, %VARBIND%).", required = false, type = RuleParameterTypes.TEXT, value = "%DESC%")
	private String alarmMessage;

	// alarm SEVERITY configurable parameter
	@RuleParameter(key = "alarm.severity", category = RuleParameterCategory.OUTPUT_ATTRIBUTE, name = "Alarm severity", description = "Severity of the genarated alarm.", required = false, type = RuleParameterTypes.OUTPUT_SEVERITY, value = "")
	private Integer alarmSeverity;

	/**
	 * Passes everything to the stateful base; no parameter is read here.
	 */
	public AlarmGeneratorRule(final FilterDTO rule,
			final Map<String, Object> ruleParameters,
			final RemoteServiceManager serviceManager,
			final RuleEventWindow eventWindow) {
		super(rule, ruleParameters, serviceManager, eventWindow);
	}

	/**
	 * Supplies a default only when the alarm severity key is validated and no severity is set, so
	 * an unset value becomes 6. Any other key, or a severity already set, is left as it is. Always
	 * returns null, whatever the key.
	 */
	public Map<Locales, String> validateParameter(final String parameterKey) {
		if (parameterKey.equals("alarm.severity") && alarmSeverity == null) {
			alarmSeverity = 6;
		}
		return null;
	}

	protected List<EventFilter> createEventFilters() {
		// Collects resolved device addresses and shadows the field of the same name; that field
		// holds the configured subnets and is reached below as this.ipAddresses.
		final Collection<String> ipAddresses = new ArrayList<String>();
		// Filters are appended in this order: source device, source IP, subnet, OID, excluded OID,
		// description, variable bindings, severity, listener type, unmanaged owner.
		final List<EventFilter> eventFilters = new ArrayList<EventFilter>();
		// by source

		// source devices filtering
		final SourceEventFilter sourceEventFilter = new SourceEventFilter(
				this.getRuleLogHeader(), selectedDevices);

		// The source filter is built in every case because its selected device list feeds the
		// lookup below, but it joins the chain only when devices were selected.
		if (selectedDevices != null && !selectedDevices.isEmpty()) {
			eventFilters.add(sourceEventFilter);
		}

		// Lookup errors are logged and swallowed. With groups or types set, the source IP filter
		// below is still added, holding only the addresses found, so a group or type that
		// resolves to no device with an address matches no source.
		try {
			if (deviceGroups != null && deviceGroups.size() > 0
					|| deviceTypes != null && deviceTypes.size() > 0
					|| sourceEventFilter.getSelectedDevices() != null
					&& sourceEventFilter.getSelectedDevices().size() > 0) {
				final Collection<DeviceDTOLight> devices = ((DeviceService) serviceManager
						.get(DeviceService.class)).getLightDevicesByFilter(
								deviceTypes, deviceGroups, null,
								sourceEventFilter.getSelectedDevices());

				if (devices != null) {
					for (final DeviceDTOLight device : devices) {
						if (device.getAddress() != null) {
							ipAddresses.add(device.getAddress());
						}
					}
				}
			}
		}

		catch (final Throwable t) {
			logger.error(t, t);
		}

		// The list was created above, so the decision rests on whether addresses were found or
		// groups or types were set. Selected devices alone that resolve to no address add no IP
		// filter, which leaves only the source filter.
		if (ipAddresses != null && !ipAddresses.isEmpty()
				|| deviceGroups != null && deviceGroups.size() > 0
				|| deviceTypes != null && deviceTypes.size() > 0) {
			eventFilters.add(new SourceIpEventFilter(this.getRuleLogHeader(),
					ipAddresses));
		}

		// source devices subnet filtering
		if (this.ipAddresses != null && this.ipAddresses.size() > 0) {
			// Subnet filtering uses the configured subnets, not the addresses resolved above.
			eventFilters.add(new SubnetEventFilter(this.getRuleLogHeader(),
					this.ipAddresses));
		}

		// by event OID
		if (queryEvents != null && queryEvents.size() > 0) {
			eventFilters.add(new OidEventFilter(this.getRuleLogHeader(),
					queryEvents));
		}

		// by event excluded OID
		if (excludedEvents != null && excludedEvents.size() > 0) {
			// Excluded OIDs get their own OidEventFilter, wrapped in NegEventFilter rather than
			// added directly.
			eventFilters.add(new NegEventFilter(this.getRuleLogHeader(),
					new OidEventFilter(this.getRuleLogHeader(), excludedEvents)));
		}

		// by event description
		if (queryEventsDescription != null && !queryEventsDescription.isEmpty()) {
			// String criteria count as unset when null or empty, so an empty description or
			// variable binding pattern adds no filter.
			eventFilters.add(new DescriptionEventFilter(this
					.getRuleLogHeader(), queryEventsDescription));
		}

		// by event variable bindings
		if (queryEventsVarBinds != null && !queryEventsVarBinds.isEmpty()) {
			eventFilters.add(new VarBindsEventFilter(this.getRuleLogHeader(),
					queryEventsVarBinds));
		}

		// by event minimal severity
		if (queryEventsSeverity != null) {
			// Numeric criteria are checked only for null, so a value of 0 still adds a filter.
			eventFilters.add(new SeverityEventFilter(this.getRuleLogHeader(),
					queryEventsSeverity));
		}

		// by event listener type
		if (queryEventsListenerType != null) {
			eventFilters.add(new ListenerTypeEventFilter(this
					.getRuleLogHeader(), queryEventsListenerType));
		}

		// Null and false both mean no filter; only true adds it, and the filter is handed
		// ManagedObjectService.
		if (filterUnmanagedOwner != null && filterUnmanagedOwner) {
			eventFilters.add(new UnmanagedOwnerEventFilter(this
					.getRuleLogHeader(), (ManagedObjectService) serviceManager
					.get(ManagedObjectService.class)));
		}
		// Empty when no criterion is configured.
		return eventFilters;
	}

	/**
	 * Any failure inside the try, whether in building or saving the alarm or in marking the event
	 * processed, is logged, and the event is then marked NOT_FIT for this filter.
	 */
	@Override
	public void process(final EventDTO event) {
		try {
			// Generating alarm
			generateAlarm(event);

			// Runs only after generateAlarm returns, so an event is flagged processed only once
			// its alarm has been saved, directly or through the fallback save.
			eventWindow.markEventAsProcessed(event, filter.getId());
		} catch (final Throwable t) {
			logger.error(t, t);
			eventWindow.markEvent(event, filter.getId(),
					RuleEventWindow.EventProcessingStatus.NOT_FIT);
		}
	}

	/**
	 * Generates alarm for the given event.
	 * 
	 * @param event
	 *            generating event
	 * @return created and persisted alarm
	 */
	private AlarmDTO generateAlarm(final EventDTO event) {
		logger.debug(getRuleLogHeader() + "Creating new alarm.");
		AlarmDTO newAlarm = new AlarmDTO();

		// alarm description
		createAlarmDesc(newAlarm, event, null);

		// persist generated parentMO, parentDevice, source ip and generating
		// event Id

		// alarm severity
		newAlarm.setSeverity(alarmSeverity);

		// date created
		newAlarm.setDate(event.getDate() != null ? event.getDate() : new Date());

		// device ID
		if (event.getParentDevice() != null
				&& event.getParentDevice().getDeviceId() != 0) {
			// The parent device is copied only when present with a nonzero id; a zero id counts as
			// absent and the alarm gets no parent device.
			newAlarm.setParentDevice(event.getParentDevice());

			// getting name of source device
			if (newAlarm.getParentDevice().getName() == null
					|| newAlarm.getParentDevice().getName().isEmpty()) {
				// A null or empty device name is filled from the event's own device name.
				newAlarm.getParentDevice().setName(event.getDeviceName());
			}
		}

		// mo ID
		if (event.getParentMO() != null && event.getParentMO() != 0) {
			// A zero managed object id also counts as none.
			newAlarm.setParentMO(event.getParentMO());
		}

		// source IP
		if (event.getParentDevice() != null
				&& event.getParentDevice().getAddress() != null) {
			newAlarm.setSourceIP(event.getParentDevice().getAddress());
		} else {
			newAlarm.setSourceIP(event.getSourceIP());
		}

		// saving of source event in event window:
		eventWindow.saveEvent(event,
				(EventService) serviceManager.get(EventService.class));

		// set generating event's Id
		newAlarm.setEventIdGeneratedBy(event.getEventId());

		// save type of listener
		newAlarm.setListenerType(event.getListenerType());

		newAlarm.setEventOID(event.getOid());

		// set alarm status on "new"
		newAlarm.setStatus(0);

		// Starts empty; when the event has info, the block is built from the event's info text
		// instead. Either way the filterId entry below is added before the info is set on the
		// alarm.
		AdditionalInfoDTO addInfo = new AdditionalInfoDTO();

		// inherits old Additional Info
		if (event.getInfo() != null) {
			addInfo = new AdditionalInfoDTO(event.getInfoText());
		}

		// adds ID of filter, which generated the alarm.
		addInfo.addInfo("filterId", ".1.3.6.1.4.1.21340.1.2.1.3.0.24",
				"" + filter.getId());

		newAlarm.setAdditionalInfo(addInfo.getInfo());

		// save created alarm
		try {
			// The local variable is replaced by the instance AlarmService returns, and that
			// instance is what the log line reads and the method returns.
			newAlarm = ((AlarmService) getService(AlarmService.class))
					.save(newAlarm);
			logger.debug(getRuleLogHeader()
					+ "Creating new alarm finished. Alarm id = "
					+ newAlarm.getAlarmId());
		} catch (final Throwable t) {
			// The only recovery is for a parent device that no longer exists: if the device lookup
			// by id returns null, the alarm is saved again without it. Any other failure,
			// including one with no parent device, is wrapped in RuntimeException and reaches
			// process, which marks the event NOT_FIT. A failure of the device lookup or of the
			// second save also propagates.
			if (newAlarm.getParentDevice() != null
					&& ((DeviceService) serviceManager
							.get(DeviceService.class)).getDeviceById(
									newAlarm.getParentDevice().getDeviceId(),
									false) == null) {
				logger.warn(String
						.format("Device with id: %d not found. Saving alarm without parent device.",
								newAlarm.getParentDevice().getDeviceId()));
				newAlarm.setParentDevice(null);
				newAlarm = ((AlarmService) getService(AlarmService.class))
						.save(newAlarm);
			} else {
				throw new RuntimeException(t);
			}
		}

		return newAlarm;
	}

	/**
	 * Creates condition description for alarm.
	 * 
	 * @param alarm
	 *            alarm to describe
	 * @param event
	 *            source event used for wildcard substitution
	 * @param ifaceIndex
	 *            optional interface index appended to the description
	 */
	private void createAlarmDesc(final AlarmDTO alarm, final EventDTO event,
			final String ifaceIndex) {
		// A null alarm or a null description template leaves the description unset.
		if (alarm != null) {
			String message = alarmMessage;

			if (message != null) {
				// substituteWildcards is not defined in this class; it fills the template from the
				// event before any suffix is added.
				message = substituteWildcards(event, message);

				// The suffix needs a non-empty index and a non-null event description.
				// generateAlarm passes null, so its alarms get the substituted text alone. For
				// example, index 3 would turn "Link down" into "Link down  for interface 3 ", with
				// the double space and the trailing space.
				if (event.getDescription() != null && ifaceIndex != null
						&& ifaceIndex.length() > 0) {
					message = message + "  for interface " + ifaceIndex + " ";
				}

				alarm.setDescription(message);
			}
		}
	}
}
