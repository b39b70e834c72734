/*
 * Clears open alarms that a matching event resolves, and records each event's outcome in the
 * shared rule event window under this rule's filter id. createEventFilters turns the configured
 * source and event parameters into a list of event filters, adding each filter only when its
 * parameter is set. For each event, process calls clearAlarm. clearAlarm looks up open alarms on
 * the event's most specific known owner: managed object first, then device, then source IP. It
 * keeps the alarms whose OID, and optionally additional info, match the alarm parameters, stamps
 * them as cleared by the event, and saves them in one batch. An event that has no id yet is saved
 * first, so every cleared alarm can point to it.
 */
package com.brireria.eNetworkManagementSystem.core.rules;

import com.brireria.core.dto.BaseFilterConditionDTO;
import com.brireria.core.dto.FilterSettingsDTO;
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
import com.brireria.eNetworkManagementSystem.core.rules.filters.logic.AndEventFilter;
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
 * Clears alarms raised on the same source as the event triggering the rule.
 */
@Rule(name = "Alarm clearing", description = "Clears alarm using specified event(s).", priority = -100, multiconfigurable = true)
public class ClearAlarmRule extends BaseStatefulRule {
    
    /**
     * Configuration key for {@link #alarmOids}.
     */
    public static final String alarmOids_annotKey = "clearAlarm.alarmOids";
    /**
     * Configuration name for {@link #alarmOids}.
     */
    public static final String alarmOids_annotName = "Alarm OID(s)";
    /**
     * Configuration description for {@link #alarmOids}.
     */
    public static final String alarmOids_annotDesc = "OID of alarms to be cleared by processed event.";
    
    /**
     * Configuration key for {@link #alarmVarBinds}.
     */
    public static final String alarmVarBinds_annotKey = "clearAlarm.varBinds";
    /**
     * Configuration name for {@link #alarmVarBinds}.
     */
    public static final String alarmVarBinds_annotName = "Alarm variable bindings.";
    /**
     * Configuration description for {@link #alarmVarBinds}.
     */
    public static final String alarmVarBinds_annotDesc = "Regular expresion on 'Additional Info' of alarms. This field is typically used to convey SNMP variable bindings. Leave empty to skip filtering.";

    /**
     * Device groups, device types and the selected objects are resolved together into device
     * addresses, which feed the source IP filter built in createEventFilters.
     */
    @RuleParameter(key = "device.group", name = "Device group", description = "Filter on source device groups. Leave empty to accept events from all groups.", required = false, type = RuleParameterTypes.DEVICE_GROUPS, value = "", category = RuleParameterCategory.FILTER_ON_SOURCE, multiconfigurable = true)
    private Collection<String> deviceGroups;
    @RuleParameter(key = "device.type", name = "Device type", description = "Filter on source device types. Leave empty to accept events from all types.", required = false, type = RuleParameterTypes.DEVICE_TYPES, value = "", category = RuleParameterCategory.FILTER_ON_SOURCE, multiconfigurable = true)
    private Collection<String> deviceTypes;
    /**
     * createEventFilters declares a local variable with this same name, so only this.ipAddresses
     * refers to this field; the field feeds the subnet filter.
     */
    @RuleParameter(key = "device.address", name = "Subnet", description = "Filter on source IP subnet. Specify IP subnet for allowed source devices.", required = false, type = RuleParameterTypes.IP_NETWORK, value = "", category = RuleParameterCategory.FILTER_ON_SOURCE)
    private Collection<String> ipAddresses;
    @RuleParameter(key = "device.name", name = "Selected objects", description = "Filter on allowed source objects (e.g. device, monitor or managed object). Leave empty to accept events from all objects.", required = false, type = RuleParameterTypes.DEVICE_NAMES, value = "", category = RuleParameterCategory.FILTER_ON_SOURCE, multiconfigurable = true)
    private Collection<String> selectedDevices;
    /**
     * Both null and false leave the unmanaged-owner filter out; only Boolean true adds it.
     */
    @RuleParameter(key = "device.managed", name = "Ignore unmanaged objects", description = "Turns on/off event processing for unmanaged objects.", required = false, type = RuleParameterTypes.BOOLEAN, value = "", category = RuleParameterCategory.FILTER_ON_SOURCE, multiconfigurable = true)
    private Boolean filterUnmanagedOwner;

    /**
     * Each OID here is accepted; the excluded OIDs below are wrapped in a negating filter, so both
     * lists can narrow the same event.
     */
    @RuleParameter(key = "event.oid", name = "Event OID", description = "SNMP OID of triggering event(s). Leave empty to accept all OIDs.", required = false, type = RuleParameterTypes.EVENT_OIDS, value = "", category = RuleParameterCategory.FILTER_ON_EVENT, multiconfigurable = true)
    private Collection<String> queryEvents;
    @RuleParameter(key = "event.excluded.oid", name = "Excluded event OID", description = "SNMP OID of excluded event(s). Leave empty to accept all OIDs.", required = false, type = RuleParameterTypes.EVENT_OIDS, value = "", category = RuleParameterCategory.FILTER_ON_EVENT)
    private Collection<String> excludedEvents;
    @RuleParameter(key = "event.description", name = "Event description", description = "Regular expresion on 'Description' of incoming event. Leave empty to skip filtering.", required = false, type = RuleParameterTypes.STRING, value = "", category = RuleParameterCategory.FILTER_ON_EVENT, multiconfigurable = true)
    private String queryEventsDescription;
    @RuleParameter(key = "event.varBinds", name = "Event variable bindings", description = "Regular expresion on 'Additional Info' of incoming event. This field is typically used to convey SNMP variable bindings. Leave empty to skip filtering.", required = false, type = RuleParameterTypes.VARIABLE_BINDING, value = "", category = RuleParameterCategory.FILTER_ON_EVENT, multiconfigurable = true)
    private String queryEventsVarBinds;
    /**
     * Any non-null value, including zero, adds a severity filter; only null skips it.
     */
    @RuleParameter(key = "event.severity", name = "Event severity", description = "The lowest severity of accepted events. Events of severity lower than this value will not be processed. Leave empty for all severities.", required = false, type = RuleParameterTypes.SEVERITY, value = "", category = RuleParameterCategory.FILTER_ON_EVENT, multiconfigurable = true)
    private Integer queryEventsSeverity;
    /**
     * As with severity, only null skips this filter; any configured integer adds one.
     */
    @RuleParameter(key = "event.type", name = "Event type", description = "Type of accepted events. Events of type different than this value will not be processed.", required = false, type = RuleParameterTypes.EVENT_LISTENER_TYPE, value = "", category = RuleParameterCategory.FILTER_ON_EVENT, multiconfigurable = true)
    private Integer queryEventsListenerType;
    
    /**
     * OIDs of alarms to clear.
     */
    @RuleParameter(key = alarmOids_annotKey, name = alarmOids_annotName, description = alarmOids_annotDesc, required = true, type = RuleParameterTypes.EVENT_OIDS, value = "", category = RuleParameterCategory.CONFIGURATION, multiconfigurable = true)
    private Collection<String> alarmOids;
    
    /**
     * Regex on alarm additional info.
     */
    @RuleParameter(key = alarmVarBinds_annotKey, name = alarmVarBinds_annotName, description = alarmVarBinds_annotDesc, required = false, type = RuleParameterTypes.VARIABLE_BINDING, value = "", category = RuleParameterCategory.CONFIGURATION, multiconfigurable = true)
    private String alarmVarBinds;

    /**
     * Constructor.
     *
     * @param rule
     * @param ruleParameters
     * @param serviceManager
     * @param eventWindow
     */
    public ClearAlarmRule(FilterDTO rule, Map<String, Object> ruleParameters, RemoteServiceManager serviceManager, RuleEventWindow eventWindow) {
        // Parameter fields are read only later, in createEventFilters and clearAlarm; the
        // constructor itself sets none of them.
        super(rule, ruleParameters, serviceManager, eventWindow);
    }

    /**
     * Creates list of events' filters.
     *
     * @return
     */
    protected List<EventFilter> createEventFilters() {
        // Holds the device addresses resolved from groups, types and selected objects, and is kept
        // apart from the subnet field of the same name.
        Collection<String> ipAddresses = new ArrayList<String>();
        List<EventFilter> eventFilters = new ArrayList<EventFilter>();
        // Built even when no objects are selected, because its getSelectedDevices result is also
        // passed to the device lookup below; it joins the list only when selectedDevices is
        // non-empty.
        SourceEventFilter sourceEventFilter = new SourceEventFilter(getRuleLogHeader(), this.selectedDevices);
        if (selectedDevices != null && !selectedDevices.isEmpty()) {
            eventFilters.add(sourceEventFilter);
        }
        // A failed device lookup is only logged. With groups or types set, the source IP filter
        // below still holds only the addresses found before the failure.
        try {
            //if query devices are specified  - return only events from the specified devices
            if ((deviceGroups != null && deviceGroups.size() > 0)
                    || (deviceTypes != null && deviceTypes.size() > 0) || (sourceEventFilter.getSelectedDevices() != null && sourceEventFilter.getSelectedDevices().size() > 0)) {
                // Types, groups and the selected objects go to a single lookup, with null as the
                // third argument.
                Collection<DeviceDTOLight> devices = serviceManager.get(DeviceService.class).getLightDevicesByFilter(deviceTypes, deviceGroups, null, sourceEventFilter.getSelectedDevices());
                if (devices != null) {
                    for (DeviceDTOLight device : devices) {
                        // Devices without an address are skipped, so they can never match the
                        // source IP filter.
                        if (device.getAddress() != null) {
                            ipAddresses.add(device.getAddress());
                        }
                    }
                }
            }
        } catch (Throwable t) {
            // Catching Throwable keeps a failing device service from stopping the rest of the
            // filter list from being built.
            logger.error(t, t);
        }
        // If groups or types were given but resolve to no device with an address, the source IP
        // filter is still added and matches no source. Selected objects alone narrow the source
        // through the selected-objects filter.
        if ((ipAddresses != null && !ipAddresses.isEmpty())
                || (deviceGroups != null && deviceGroups.size() > 0)
                || (deviceTypes != null && deviceTypes.size() > 0)) {
            // Example: groups holding two devices with addresses A and B give a source IP filter
            // over [A, B]. If the lookup finds no addressed device, the same filter is built over
            // an empty list.
            eventFilters.add(new SourceIpEventFilter(getRuleLogHeader(), ipAddresses));
        }
        if (this.ipAddresses != null && this.ipAddresses.size() > 0) {
            // Subnets come straight from the subnet parameter and are not resolved through the
            // device service.
            eventFilters.add(new SubnetEventFilter(getRuleLogHeader(), this.ipAddresses));
        }
        if (queryEvents != null && queryEvents.size() > 0) {
            eventFilters.add(new OidEventFilter(getRuleLogHeader(), queryEvents));
        }
        if (excludedEvents != null && excludedEvents.size() > 0) {
            // The excluded OIDs reuse the plain OID filter and negate its result, so an event
            // whose OID is in excludedEvents is rejected.
            eventFilters.add(new NegEventFilter(getRuleLogHeader(), new OidEventFilter(getRuleLogHeader(), excludedEvents)));
        }
        // An empty string counts as unset here, but whitespace is not trimmed, so a
        // blank-but-spaced value still adds a filter.
        if (queryEventsDescription != null && !queryEventsDescription.isEmpty()) {
            eventFilters.add(new DescriptionEventFilter(getRuleLogHeader(), queryEventsDescription));
        }
        if (queryEventsVarBinds != null && !queryEventsVarBinds.isEmpty()) {
            eventFilters.add(new VarBindsEventFilter(getRuleLogHeader(), queryEventsVarBinds));
        }
        if (queryEventsSeverity != null) {
            eventFilters.add(new SeverityEventFilter(getRuleLogHeader(), queryEventsSeverity));
        }
        if (queryEventsListenerType != null) {
            eventFilters.add(new ListenerTypeEventFilter(getRuleLogHeader(), queryEventsListenerType));
        }
        if (filterUnmanagedOwner != null && filterUnmanagedOwner) {
            eventFilters.add(new UnmanagedOwnerEventFilter(getRuleLogHeader(), serviceManager.get(ManagedObjectService.class)));
        }
        // Filters come back in the order they were added. When no parameter is set, the list is
        // empty.
        return eventFilters;
    }

    /**
     * Validates rule parameter.
     *
     * @param parameterAnnotKey
     * @return
     */
    public Map<Locales, String> validateParameter(String parameterAnnotKey) {
        return null;
    }

    /**
     * Processes event.
     *
     * @param event
     */
    @Override
    public void process(EventDTO event) {
        // Success is recorded even when clearAlarm finds nothing to clear or alarmOids is missing,
        // because both cases return normally; only a thrown failure marks the event NOT_FIT.
        try {
            clearAlarm(event);
            // The window is keyed by this rule's filter id, so the same event can carry a
            // different status for each rule.
            eventWindow.markEventAsProcessed(event, filter.getId());
        } catch (Throwable t) {
            logger.error(t, t);
            eventWindow.markEvent(event, filter.getId(), RuleEventWindow.EventProcessingStatus.NOT_FIT);
        }
    }

    /**
     * Clears the alarms of the event's source whose OID (and optionally additional info) match the rule.
     *
     * @param event
     */
    private void clearAlarm(EventDTO event) {
        // Without alarm OIDs nothing can be matched, so the method only logs a warning and process
        // still marks the event processed.
        if (alarmOids != null && !alarmOids.isEmpty()) {
            Collection<AlarmDTO> activeAlarms = null;
            FilterSettingsDTO filterSettings;

            // The owner checks run from most to least specific. Example: an event with parentMO 15
            // and device id 3 is matched only against alarms with parentMO 15. A parentMO of zero
            // or less falls through to the device check.
            if ((event.getParentMO() != null) && (event.getParentMO() > 0)) {
                logger.info("Event parentMO not null - looking for alarms with parentMO equal event.parentMO.");

                filterSettings = createFilterSettingsForParentMO(event.getParentMO());

                activeAlarms = serviceManager.get(AlarmService.class).getFiltered(filterSettings);
            } else if ((event.getParentDevice() != null) && (event.getParentDevice().getDeviceId() > 0)) {
                // Alarms on this device that also carry a parentMO are excluded by the query, so a
                // device-level event clears only device-level alarms.
                logger.info("Event parentMO is null, parentDevice not null - looking for alarms with parentDevice equal event.parentDevice with null parentMO.");

                filterSettings = createFilterSettingsForParentDevice(event.getParentDevice().getDeviceId());

                activeAlarms = serviceManager.get(AlarmService.class).getFiltered(filterSettings);
            } else if (event.getSourceIP() != null) {
                // The source IP query is used only when neither a positive parentMO nor a positive
                // device id is present, and it excludes alarms that have any owner.
                logger.info("Event parentMO is null, parentDevice null, sourceIP not null - looking for alarms with sourceIP equal event.sourceIP with null parentMO and parentDevice.");

                filterSettings = createFilterSettingsForSourceIP(event.getSourceIP());

                activeAlarms = serviceManager.get(AlarmService.class).getFiltered(filterSettings);
            } else {
                // activeAlarms stays null on this path, so the method ends in the no-alarms-found
                // branch below.
                logger.info("Event parentMO, parentDevice and sourceIP null - event is invalid.");
            }

            if (activeAlarms != null && !activeAlarms.isEmpty()) {
                logger.info("Some events found - filtering thise with oid as in the clearing rule.");

                // One composed filter is built per event and then applied to every alarm, each
                // alarm being wrapped as an event first.
                AndEventFilter andEventFilter = new AndEventFilter(getRuleLogHeader());
                OidEventFilter oidEventFilter = new OidEventFilter(getRuleLogHeader(), alarmOids);

                // Unlike the event parameters, this value is trimmed, so whitespace alone counts
                // as unset and only the OID check applies.
                if (alarmVarBinds != null && !alarmVarBinds.trim().isEmpty()) {
                    // This filter receives both the alarm regex and the triggering event's info,
                    // while the alarm's own additional info reaches it through tempEvent below.
                    VarBindsEventFilter varBindsEventFilter = new VarBindsEventFilter(getRuleLogHeader(), alarmVarBinds, event.getInfo());
                    andEventFilter.setInternalFilters(new EventFilter[]{oidEventFilter, varBindsEventFilter});
                } else {
                    andEventFilter.setInternalFilters(new EventFilter[]{oidEventFilter});
                }

                // A single scratch event is reused for all alarms; only its OID and info text are
                // set, and both are overwritten on each pass before filtering.
                EventDTO tempEvent = new EventDTO();
                Collection<AlarmDTO> alarmsToSave = null;

                for (AlarmDTO activeAlarm : activeAlarms) {
                    tempEvent.setOid(activeAlarm.getEventOID());
                    tempEvent.setInfoText(activeAlarm.getAdditionalInfo());
                    if (andEventFilter.filterEvent(tempEvent)) {
                        logger.trace("Alarm with OID " + activeAlarm.getEventOID() + "fits the rule - clearing.");

                        // An id of zero marks an unsaved event. The saved copy replaces event, so
                        // later matching alarms see a non-zero id and skip saving. Example: three
                        // matching alarms cause one save.
                        if (event.getEventId() == 0L) {
                            event = eventWindow.saveEvent(event, serviceManager.get(EventService.class));
                        }
                        activeAlarm.setEventIdClearedBy(event.getEventId());
                        // The clearing time is the event's own date when present, otherwise the
                        // current time.
                        activeAlarm.setClearedOn(event.getDate() != null ? event.getDate() : new Date());
                        // Status 2 is the same value that every alarm query in this class compares
                        // status against with operator 5.
                        activeAlarm.setStatus(2);

                        // The list is created only on the first match, so null here means no alarm
                        // matched.
                        if (alarmsToSave == null) {
                            alarmsToSave = new ArrayList<AlarmDTO>();
                        }
                        alarmsToSave.add(activeAlarm);
                    } else {
                        logger.trace("Alarm with OID " + activeAlarm.getEventOID() + "does not fit the rule - not clearing.");
                    }
                }
                if (alarmsToSave != null && !alarmsToSave.isEmpty()) {
                    logger.info("Saving cleared alarms.");

                    // All matched alarms go out in one call. If it throws, process marks the event
                    // NOT_FIT even though the event itself may already have been saved above.
                    serviceManager.get(AlarmService.class).saveAlarmList(alarmsToSave);
                } else {
                    logger.info("Couldn't find any alarms for specified event with OID as specified in the rule parameters.");
                }
            } else {
                logger.info("Couln't find any alarms for specified clearing event.");
            }
        } else {
            logger.warn("Required parameter is missing (alarm oids).");
        }
    }

    /**
     * Creates filter settings ready for use in filtering alarms based on parentMO.
     *
     * @param parentMO
     * @return filter settings ready to filter alarms based on parentMO
     */
    private FilterSettingsDTO createFilterSettingsForParentMO(Long parentMO) {
        // Two conditions are built: one ties the alarm to the managed object and one checks
        // status. Unlike the device and IP variants, no other owner field is constrained.
        logger.info("Creating alarm filter for specified parentMO.");

        // parentMO must equal event parentMO
        BaseFilterConditionDTO bc1 = new BaseFilterConditionDTO();
        bc1.setDataField("parentMO");
        bc1.setOperator(4);
        bc1.setValue(parentMO);

        // alarm must not be cleared yet
        BaseFilterConditionDTO bc2 = new BaseFilterConditionDTO();
        bc2.setDataField("status");
        bc2.setOperator(5);
        bc2.setValue(2);

        FilterSettingsDTO filterSettings = new FilterSettingsDTO();
        filterSettings.setFilterConditions(new ArrayList<BaseFilterConditionDTO>());
        filterSettings.getFilterConditions().add(bc1);
        filterSettings.getFilterConditions().add(bc2);

        return filterSettings;
    }

    /**
     * Creates filter settings ready for use in filtering alarms based on parentDevice.
     *
     * @param parentDevice
     * @return filter settings ready to filter alarms based on parentDevice
     */
    private FilterSettingsDTO createFilterSettingsForParentDevice(Long parentDevice) {
        logger.info("Creating alarm filter for specified parentDevice.");

        // parentDevice must equal event parentDevice
        BaseFilterConditionDTO bc1 = new BaseFilterConditionDTO();
        bc1.setDataField("parentDevice.deviceId");
        bc1.setOperator(4);
        // The parentDevice query compares the nested field parentDevice.deviceId, while the source
        // IP query tests the parentDevice field as a whole.
        bc1.setValue(parentDevice.longValue());

        // parentMO must be null
        BaseFilterConditionDTO bc2 = new BaseFilterConditionDTO();
        bc2.setDataField("parentMO");
        bc2.setOperator(6);
        // Operator 6 is paired with a null value here and in the source IP query, for each owner
        // field that must be absent.
        bc2.setValue(null);

        // alarm must not be cleared yet
        BaseFilterConditionDTO bc3 = new BaseFilterConditionDTO();
        bc3.setDataField("status");
        bc3.setOperator(5);
        bc3.setValue(2);

        FilterSettingsDTO filterSettings = new FilterSettingsDTO();
        filterSettings.setFilterConditions(new ArrayList<BaseFilterConditionDTO>());
        filterSettings.getFilterConditions().add(bc1);
        filterSettings.getFilterConditions().add(bc2);
        filterSettings.getFilterConditions().add(bc3);

        return filterSettings;
    }

    /**
     * Creates filter settings ready for use in filtering alarms based on sourceIP.
     *
     * @param sourceIP
     * @return filter settings ready to filter alarms based on sourceIP
     */
    private FilterSettingsDTO createFilterSettingsForSourceIP(String sourceIP) {
        // Four conditions are built, the most of the three queries, because an IP-only event must
        // not match alarms that are tied to a device or a managed object.
        logger.info("Creating alarm filter for specified sourceIP.");

        // sourceIP must equal event sourceIP
        BaseFilterConditionDTO bc1 = new BaseFilterConditionDTO();
        bc1.setDataField("sourceIP");
        bc1.setOperator(4);
        bc1.setValue(sourceIP);

        // parentDevice must be null
        BaseFilterConditionDTO bc2 = new BaseFilterConditionDTO();
        bc2.setDataField("parentDevice");
        bc2.setOperator(6);
        bc2.setValue(null);

        // parentMO must be null
        BaseFilterConditionDTO bc3 = new BaseFilterConditionDTO();
        bc3.setDataField("parentMO");
        bc3.setOperator(6);
        bc3.setValue(null);

        // alarm must not be cleared yet
        BaseFilterConditionDTO bc4 = new BaseFilterConditionDTO();
        bc4.setDataField("status");
        bc4.setOperator(5);
        bc4.setValue(2);

        FilterSettingsDTO filterSettings = new FilterSettingsDTO();
        filterSettings.setFilterConditions(new ArrayList<BaseFilterConditionDTO>());
        filterSettings.getFilterConditions().add(bc1);
        filterSettings.getFilterConditions().add(bc2);
        filterSettings.getFilterConditions().add(bc3);
        // The status condition is always added last, after the owner conditions, in each of the
        // three builders.
        filterSettings.getFilterConditions().add(bc4);

        return filterSettings;
    }

}
