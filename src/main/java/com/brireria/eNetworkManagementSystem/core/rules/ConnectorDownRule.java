/*
 * Groups incoming events under one parent event when a connector on a configured path of managed
 * devices is found down at the event's time. The rule's parameters are held in annotated fields.
 * createEventFilters turns the filter parameters into a list of event filters, and initialize
 * turns the primaryDevicePath triples into PrimaryDevice entries in reverse order; initialize runs
 * again on every reload. For each event, process walks that path and checks first for a matching
 * alarm on the device's interface-status sensor, then the state of each of the two interfaces. At
 * the first match it finds a parent with getParent, or creates one, and correlates the event with
 * it; parents are written with the same OID, status and info entries that getParent queries by.
 */
package com.brireria.eNetworkManagementSystem.core.rules;

import com.brireria.core.dto.BaseFilterConditionDTO;
import com.brireria.core.dto.FilterSettingsDTO;
import com.brireria.eNetworkManagementSystem.core.dto.AdditionalInfoDTO;
import com.brireria.eNetworkManagementSystem.core.dto.AlarmDTO;
import com.brireria.eNetworkManagementSystem.core.dto.DeviceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.EventDTO;
import com.brireria.eNetworkManagementSystem.core.dto.FilterDTO;
import com.brireria.eNetworkManagementSystem.core.dto.IPInterfaceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.InterfaceStateDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ManagedDeviceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ManagedObjectDTO;
import com.brireria.eNetworkManagementSystem.core.dto.SensorDTO;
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
import com.brireria.eNetworkManagementSystem.core.service.SensorService;
import com.brireria.eNetworkManagementSystem.core.utils.RemoteServiceManager;
import com.brireria.eNetworkManagementSystem.enums.Locales;
import com.brireria.eNetworkManagementSystem.enums.RuleParameterCategory;
import com.brireria.eNetworkManagementSystem.enums.RuleParameterTypes;
import com.brireria.eNetworkManagementSystem.enums.SensorTypeEnum;
import com.brireria.eNetworkManagementSystem.utils.rules.Rule;
import com.brireria.eNetworkManagementSystem.utils.rules.RuleParameter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@Rule(name = "Connector down", description = "Allows to ignore all events coming from a subnet in case of its connectors unavailability.", priority = -100)
public class ConnectorDownRule extends BaseStatefulRule
{

    /**
     * OID given to each parent event that process creates, and one of the conditions getParent
     * uses to find an existing parent, so both places must keep the same value.
     */
    private final String CONNECTOR_DOWN_OID = ".1.3.6.1.4.1.21340.1.2.1.3.4.5.0.8";
    /**
     * Key shared by the primaryDevicePath parameter annotation and the check in validateParameter;
     * renaming it in one place alone would stop that validation from running.
     */
    private static final String primaryDevicePath_annotKey = "primaryDevicePath";
    private static final String primaryDevicePath_annotName = "Primary device path";


    /**
     * Groups and types are not matched against events directly: createEventFilters looks up
     * devices by them and filters on the looked-up addresses.
     */
    @RuleParameter(key = "device.group",
                   name = "Device group",
                   description = "Filter on source device groups. Leave empty to accept events from all groups.",
                   required = false,
                   type = RuleParameterTypes.DEVICE_GROUPS,
                   value = "",
                   category = RuleParameterCategory.FILTER_ON_SOURCE,
                   multiconfigurable = true)
    private Collection<String> deviceGroups;

    @RuleParameter(key = "device.type",
                   name = "Device type",
                   description = "Filter on source device types. Leave empty to accept events from all types.",
                   required = false,
                   type = RuleParameterTypes.DEVICE_TYPES,
                   value = "",
                   category = RuleParameterCategory.FILTER_ON_SOURCE,
                   multiconfigurable = true)
    private Collection<String> deviceTypes;

    /**
     * Read as this.ipAddresses in createEventFilters, where a local list of looked-up device
     * addresses has the same name.
     */
    @RuleParameter(key = "device.address",
                   name = "Subnet",
                   description = "Filter on source IP subnet. Specify IP subnet for allowed source devices.",
                   required = false,
                   type = RuleParameterTypes.IP_NETWORK,
                   value = "",
                   category = RuleParameterCategory.FILTER_ON_SOURCE)
    private Collection<String> ipAddresses;

    /**
     * Feeds both the SourceEventFilter and the device lookup in createEventFilters.
     */
    @RuleParameter(key = "device.name",
                   name = "Selected objects",
                   description = "Filter on allowed source objects (e.g. device, monitor or managed object). Leave empty to accept events from all objects.",
                   required = false,
                   type = RuleParameterTypes.DEVICE_NAMES,
                   value = "",
                   category = RuleParameterCategory.FILTER_ON_SOURCE,
                   multiconfigurable = true)
    private Collection<String> selectedDevices;

    /**
     * Only an explicit true adds the unmanaged-owner filter; null and false both leave it out.
     */
    @RuleParameter(key = "device.managed",
                   name = "Ignore unmanaged objects",
                   description = "Turns on/off event processing for unmanaged objects.",
                   required = false,
                   type = RuleParameterTypes.BOOLEAN,
                   value = "",
                   category = RuleParameterCategory.FILTER_ON_SOURCE,
                   multiconfigurable = true)
    private Boolean filterUnmanagedOwner;

    @RuleParameter(key = "event.oid",
                   name = "Event OID",
                   description = "SNMP OID of triggering event(s). Leave empty to accept all OIDs.",
                   required = false,
                   type = RuleParameterTypes.EVENT_OIDS,
                   value = "",
                   category = RuleParameterCategory.FILTER_ON_EVENT,
                   multiconfigurable = true)
    private Collection<String> queryEvents;

    @RuleParameter(key = "event.excluded.oid",
                   name = "Excluded event OID",
                   description = "SNMP OID of excluded event(s). Leave empty to accept all OIDs.",
                   required = false,
                   type = RuleParameterTypes.EVENT_OIDS,
                   value = "",
                   category = RuleParameterCategory.FILTER_ON_EVENT)
    private Collection<String> excludedEvents;

    @RuleParameter(key = "event.description",
                   name = "Event description",
                   description = "Regular expresion on 'Description' of incoming event. Leave empty to skip filtering.",
                   required = false,
                   type = RuleParameterTypes.STRING,
                   value = "",
                   category = RuleParameterCategory.FILTER_ON_EVENT,
                   multiconfigurable = true)
    private String queryEventsDescription;

    @RuleParameter(key = "event.varBinds",
                   name = "Event variable bindings",
                   description = "Regular expresion on 'Additional Info' of incoming event. This field is typically used to convey SNMP variable bindings. Leave empty to skip filtering.",
                   required = false,
                   type = RuleParameterTypes.VARIABLE_BINDING,
                   value = "",
                   category = RuleParameterCategory.FILTER_ON_EVENT,
                   multiconfigurable = true)
    private String queryEventsVarBinds;

    /**
     * Any non-null value adds a severity filter, 0 included; only null skips it.
     */
    @RuleParameter(key = "event.severity",
                   name = "Event severity",
                   description = "The lowest severity of accepted events. Events of severity lower than this value will not be processed. Leave empty for all severities.",
                   required = false,
                   type = RuleParameterTypes.SEVERITY,
                   value = "",
                   category = RuleParameterCategory.FILTER_ON_EVENT,
                   multiconfigurable = true)
    private Integer queryEventsSeverity;

    @RuleParameter(key = "event.type",
                   name = "Event type",
                   description = "Type of accepted events. Events of type different than this value will not be processed.",
                   required = false,
                   type = RuleParameterTypes.EVENT_LISTENER_TYPE,
                   value = "",
                   category = RuleParameterCategory.FILTER_ON_EVENT,
                   multiconfigurable = true)
    private Integer queryEventsListenerType;

    /**
     * Flat list read in groups of three (managed device id, first interface id, second interface
     * id). validateParameter rejects it when empty or when its size is not a multiple of three.
     */
    @RuleParameter(key = primaryDevicePath_annotKey,
                   name = primaryDevicePath_annotName,
                   description = "Path of subnet connectors.",
                   required = true,
                   type = RuleParameterTypes.PRIMARY_DEVICE_PATH,
                   value = "",
                   category = RuleParameterCategory.CONFIGURATION)
    private List<String> primaryDevicePath;
    /**
     * Built from primaryDevicePath by initialize, in the reverse of the configured order; process
     * walks it and stops at the first entry that yields an owner.
     */
    private List<PrimaryDevice> path;

    /**
     * Severity and description below are given to every parent event that process creates.
     */
    private Integer defaultSeverity = 0;
    private String defaultDescription = "Connector down.";    
    
    
    public ConnectorDownRule(FilterDTO filter, Map<String, Object> ruleParameters,
                             RemoteServiceManager serviceManager, RuleEventWindow eventWindow)
    {
        super(filter, ruleParameters, serviceManager, eventWindow);        
        // initialize reads primaryDevicePath, so it runs only after the super constructor has been
        // given the rule parameters.
        initialize();
    }

    @Override
    protected List<EventFilter> createEventFilters()
    {
        // Local list of addresses found by the device lookup; it hides the ipAddresses parameter
        // field, which is reached as this.ipAddresses further down.
        Collection<String> ipAddresses = new ArrayList<String>();
        List<EventFilter> eventFilters = new ArrayList<EventFilter>();
        
        // Built even when it is not added to the list, because its getSelectedDevices() is one of
        // the inputs to the device lookup below.
        SourceEventFilter sourceEventFilter = new SourceEventFilter(getRuleLogHeader(), selectedDevices);
        if (selectedDevices != null && !selectedDevices.isEmpty())
        {
            eventFilters.add(sourceEventFilter);
        }

        try
        {
            // The device service is called only when at least one group, type or selected device
            // is set; otherwise the local address list stays empty.
            if ((deviceGroups != null && deviceGroups.size() > 0)
                    || (deviceTypes != null && deviceTypes.size() > 0)
                    || (sourceEventFilter.getSelectedDevices() != null && sourceEventFilter
                            .getSelectedDevices().size() > 0))
            {

                // Collects the address of each returned device; a device with a null address adds
                // nothing, and a null result leaves the list empty.
                Collection<DeviceDTOLight> devices = serviceManager
                        .get(DeviceService.class).getLightDevicesByFilter(deviceTypes, deviceGroups, null,
                                sourceEventFilter.getSelectedDevices());
                if (devices != null)
                {
                    for (DeviceDTOLight device : devices)
                    {
                        if (device.getAddress() != null)
                        {
                            ipAddresses.add(device.getAddress());
                        }
                    }
                }
            }
        }
        catch (Throwable t)
        {
            // A failed device lookup is logged and filter building goes on; with groups or types
            // set, the source-IP filter holds only the addresses found before the failure.
            logger.error(t, t);
        }

        // The source-IP filter is added when the lookup returned a device with an address, or
        // when groups or types are set. If the groups or types match no device, or the lookup
        // fails, it matches no source.
        if ((ipAddresses != null && !ipAddresses.isEmpty())
                || (deviceGroups != null && deviceGroups.size() > 0)
                || (deviceTypes != null && deviceTypes.size() > 0))
        {
            eventFilters.add(new SourceIpEventFilter(getRuleLogHeader(), ipAddresses));
        }

        // The configured subnets become their own filter, independent of the looked-up device
        // addresses.
        if (this.ipAddresses != null && this.ipAddresses.size() > 0)
        {
            eventFilters.add(new SubnetEventFilter(getRuleLogHeader(), this.ipAddresses));
        }

        if (queryEvents != null && queryEvents.size() > 0)
        {
            eventFilters.add(new OidEventFilter(getRuleLogHeader(), queryEvents));
        }

        if (excludedEvents != null && excludedEvents.size() > 0)
        {
            // Excluded OIDs get their own OidEventFilter, which is passed wrapped in a
            // NegEventFilter rather than added directly.
            eventFilters.add(new NegEventFilter(getRuleLogHeader(), new OidEventFilter(getRuleLogHeader(),
                    excludedEvents)));
        }

        if (queryEventsDescription != null && !queryEventsDescription.isEmpty())
        {
            eventFilters.add(new DescriptionEventFilter(getRuleLogHeader(), queryEventsDescription));
        }

        if (queryEventsVarBinds != null && !queryEventsVarBinds.isEmpty())
        {
            eventFilters.add(new VarBindsEventFilter(getRuleLogHeader(), queryEventsVarBinds));
        }

        if (queryEventsSeverity != null)
        {
            eventFilters.add(new SeverityEventFilter(getRuleLogHeader(), queryEventsSeverity));
        }

        if (queryEventsListenerType != null)
        {
            eventFilters.add(new ListenerTypeEventFilter(getRuleLogHeader(), queryEventsListenerType));
        }

        if (filterUnmanagedOwner != null && filterUnmanagedOwner)
        {
            eventFilters.add(new UnmanagedOwnerEventFilter(getRuleLogHeader(),serviceManager.get(ManagedObjectService.class)));
        }
        
        // With no parameters set the list is empty.
        return eventFilters;
    }
    
    @Override
    public Map<Locales, String> validateParameter(String parameterAnnotKey)
    {
        // Only the primaryDevicePath key is checked; for any other key, and for a valid path, the
        // map comes back empty, otherwise it holds one English message.
        Map<Locales, String> result = new HashMap<Locales, String>();

        if (parameterAnnotKey.equals(primaryDevicePath_annotKey))
        {
            if (primaryDevicePath == null || primaryDevicePath.size() == 0)
            {
                result.put(Locales.EN_US, "Primary device path cannot be empty.");
            }
            else if ((primaryDevicePath.size() % 3) != 0)
            {
                result.put(Locales.EN_US, "Primary device path is incorrect.");
            }
        }

        return result;
    }

    // The path is stored as triples: managed device id, first interface id, second interface id.
    private void initialize()
    {
        // Rebuilt from scratch on every call, so a reload does not keep entries from the previous
        // configuration. Example: ["10","20","21","11","30","31"] gives devices 10 and 11, and
        // after the reverse below process checks device 11 first.
        path = new ArrayList<PrimaryDevice>();
        for (int i = 0; i < primaryDevicePath.size(); i += 3)
        {
            try
            {
                // The ids start as null, so a parse failure leaves the failing id and every later
                // id in the triple null; the lookups below still run.
                Long mdId = null;
                Long iface1Id = null;
                Long iface2Id = null;
                try
                {
                    mdId = Long.parseLong(primaryDevicePath.get(i));
                    iface1Id = Long.parseLong(primaryDevicePath.get(i + 1));
                    iface2Id = Long.parseLong(primaryDevicePath.get(i + 2));
                }
                catch (Throwable t)
                {
                    logger.error("Cannot parse id of primary device or its interface.", t);
                }

                ManagedDeviceDTO md = null;
                IPInterfaceDTO iface1 = null;
                IPInterfaceDTO iface2 = null;
                // The lookups run in order, so a failure in one leaves it and each later object
                // null.
                try
                {
                    md = serviceManager
                            .get(ManagedObjectService.class).getManagedDeviceById(mdId);
                    iface1 = serviceManager.get(DeviceService.class).getIpInterfaceById(iface1Id);
                    iface2 = serviceManager.get(DeviceService.class).getIpInterfaceById(iface2Id);
                }
                catch (Throwable t)
                {
                    logger.error("Cannot obtain managed object.", t);
                }
                // The PrimaryDevice constructor throws when the device or either interface is
                // null, and the outer catch then logs and drops the triple, so path can hold fewer
                // entries than a third of primaryDevicePath.
                path.add(new PrimaryDevice(md, iface1, iface2));
            }
            catch (Throwable t)
            {
                logger.error("Cannot add device to primary device path - device or one of its interface is null.");
            }
        }
        // After the reverse, the last configured triple is the first one process checks.
        Collections.reverse(path);
    }

    @Override
    public void reload(FilterDTO filter, Map<String, Object> ruleParameters)
    {
        super.reload(filter, ruleParameters);
        // Runs after super.reload so that the path is rebuilt from whatever primaryDevicePath
        // holds once the parent class has reloaded the parameters.
        initialize();
    }

    @Override
    public void process(EventDTO event)
    {
        try
        {
            // Entries are checked in path order, and the loop ends at the first one that yields an
            // owner; later entries are not checked for that event.
            for(PrimaryDevice pd : path)
            {
                // The first sensor of interface-status type on the device; without one, this entry
                // is skipped and the loop goes on to the next.
                SensorDTO interfaceMonitor = getInterfaceMonitor(pd);
                if (interfaceMonitor == null)
                {
                    logger.info("Primary device on path doesn't have interface monitor. "
                            + "Connector down rule cannot be executed on such nodes (node will be skipped).");
                    continue;
                }
                
                Date from = null;
                Date to = null;
                String ifaceIndex = null;
                
                Object owner = null;
                // A matching alarm on the device takes precedence over interface states, and then
                // ifaceIndex stays null, so the parent carries no interfaceId entry.
                AlarmDTO activeAlarm = getAlarm(pd.md, interfaceMonitor, event.getDate());
                if (activeAlarm != null)
                {
                    owner = pd.md;
                    from = activeAlarm.getDate();
                    // clearedOn can be null for an alarm that is still active; getParent then adds
                    // no upper date condition.
                    to = activeAlarm.getClearedOn();
                }
                else
                {
                    Collection<InterfaceStateDTO> istates = null;
                    InterfaceStateDTO firstState = null;
                    InterfaceStateDTO secondState = null;
                    
                    // Only the first two returned states are used: the first decides the owner,
                    // and the second, if present, gives the end of the window.
                    istates = getInterfaceState(event.getDate(), pd.iface1);
                    if(istates != null && !istates.isEmpty())
                    {
                        Iterator<InterfaceStateDTO> iterator = istates.iterator();
                        firstState = iterator.next();
                        if(iterator.hasNext())
                        {
                            secondState = iterator.next();
                        }
                    }
                    
                    // A first state with a status other than 1 makes iface1 the owner. The window
                    // runs from that state's start to the next state's start, or to the current
                    // time when there is no second state.
                    if (firstState != null && firstState.getStatus().intValue() != 1)
                    {
                        owner = pd.iface1;
                        from = firstState.getFromTime();
                        to = secondState != null ? secondState.getFromTime() : new Date();
                        // The interface index as a string is what goes into the parent's
                        // interfaceId info entry and the bc4 condition in getParent.
                        ifaceIndex = "" + pd.iface1.getIndex();
                    }
                    else
                    {
                        // Reset so that states read for iface1 cannot carry over into the iface2
                        // check.
                        firstState = null;
                        secondState = null;
                        istates = getInterfaceState(event.getDate(), pd.iface2);
                        if(istates != null && !istates.isEmpty())
                        {
                            Iterator<InterfaceStateDTO> iterator = istates.iterator();
                            firstState = iterator.next();
                            if(iterator.hasNext())
                            {
                                secondState = iterator.next();
                            }
                        }
                        if (firstState != null && firstState.getStatus().intValue() != 1)
                        {
                            owner = pd.iface2;
                            from = firstState.getFromTime();
                            to = secondState != null ? secondState.getFromTime() : new Date();
                            ifaceIndex = "" + pd.iface2.getIndex();
                        }
                    }
                }
                
                // No owner means neither the alarm nor either interface matched this entry, and
                // the loop goes on.
                if (owner != null)
                {
                    // Looks for an open parent for the same device address, filter, managed device
                    // and, in the interface case, the same interface index, within the from/to
                    // window.
                    EventDTO parentEvent = getParent(pd.md.getNmsDevice(), ifaceIndex, pd.md, from, to);
                    if (parentEvent == null)
                    {
                        AdditionalInfoDTO info = new AdditionalInfoDTO();
                        // These info entries must match what getParent searches for: filterId
                        // always, and interfaceId only when an interface and not an alarm was the
                        // owner.
                        info.addInfo("filterId", ".1.3.6.1.4.1.21340.1.2.1.3.0.24", "" + filter.getId());
                        if(ifaceIndex != null)
                            info.addInfo("interfaceId", ".1.3.6.1.4.1.21340.1.2.1.3.0.5", ifaceIndex);
                        parentEvent = createEvent(defaultDescription, info, CONNECTOR_DOWN_OID,
                                    pd.md.getNmsDevice(), pd.md.getId(), 0, defaultSeverity);
                        // Status 1 is also one of getParent's conditions, so a parent saved with
                        // another status would not be found again.
                        parentEvent.setStatus(1);
                        parentEvent.setDate(event.getDate());
                        parentEvent = serviceManager.get(EventService.class).save(parentEvent);
                    }
                    else if (event.getDate().before(parentEvent.getDate()))
                    {
                        // Moves the parent back to the earliest correlated event. Example: a
                        // parent dated 10:05 and an event at 10:02 leave the parent dated 10:02.
                        parentEvent.setDate(event.getDate());
                        parentEvent = serviceManager.get(EventService.class).save(parentEvent);
                    }
                    // The saved parent comes from the event service; a null result skips
                    // correlation but still ends the loop.
                    if (parentEvent != null)
                    {
                        correlateEvents(parentEvent, event);
                        eventWindow.markEventAsProcessed(event);
                    }
                    // Only one parent is used per event, the first owner found along the path.
                    break;
                }
            }
            // Reached for every event that finishes without an exception, whether or not it was
            // correlated.
            eventWindow.markEventAsProcessed(event, filter.getId());
        }
        catch (Throwable t)
        {
            logger.error(t, t);
            // Any failure while processing, including in the service calls, marks the event as
            // NOT_FIT for this filter instead of propagating.
            eventWindow.markEvent(event, filter.getId(), RuleEventWindow.EventProcessingStatus.NOT_FIT);
        }


    }
    /**
     * Returns null when the device, its NMS device or its sensor list is missing, or when no
     * sensor's type token equals the IF_STATUS token; otherwise it returns the first matching
     * sensor.
     */
    private SensorDTO getInterfaceMonitor(PrimaryDevice pd)
    {
        SensorDTO interfaceMonitor = null;
        if(    pd != null 
            && pd.md != null 
            && pd.md.getNmsDevice() != null 
            && pd.md.getNmsDevice().getSensors() != null)
        {
            for(SensorDTO sensor : pd.md.getNmsDevice().getSensors())
            {
                if(sensor.getSensorType().getSensorType().equals(SensorTypeEnum.IF_STATUS.getToken()))
                {
                    interfaceMonitor = sensor;
                    break;
                }
            }
        }
        return interfaceMonitor;
    }

    /**
     * Builds a one-result query for an existing parent event. The conditions mirror what process
     * writes into a new parent: device address, the connector-down OID, status 1, the filterId
     * entry and, for interface owners, the interfaceId entry.
     */
    private EventDTO getParent(DeviceDTO device, String ifaceIndex, ManagedObjectDTO parnetMO, Date from, Date to)
    {
        EventDTO result = null;
        
        BaseFilterConditionDTO bc1 = new BaseFilterConditionDTO();
        bc1.setDataField("sourceIP");
        bc1.setOperator(4);
        bc1.setValue(device.getAddress());
        
        BaseFilterConditionDTO bc2 = new BaseFilterConditionDTO();
        bc2.setDataField("oid");
        bc2.setOperator(4);
        bc2.setValue(CONNECTOR_DOWN_OID);
        
        BaseFilterConditionDTO bc3 = new BaseFilterConditionDTO();
        bc3.setDataField("status");
        bc3.setOperator(4);
        bc3.setValue(1);
        
        BaseFilterConditionDTO bc4 = new BaseFilterConditionDTO();
        bc4.setDataField("info");
        bc4.setOperator(8);
        // bc4 gets a value only for a non-empty index, and it is added below under the same test,
        // so alarm-owned parents are matched without the interfaceId entry.
        if(ifaceIndex != null && !ifaceIndex.isEmpty())
        {
            AdditionalInfoDTO info = new AdditionalInfoDTO();
            info.addInfo("interfaceId", ".1.3.6.1.4.1.21340.1.2.1.3.0.5", ifaceIndex);
            bc4.setValue("%" + info.toString() + "%");
        }
        
        BaseFilterConditionDTO bc5 = new BaseFilterConditionDTO();
        bc5.setDataField("info");
        bc5.setOperator(8);
        AdditionalInfoDTO info = new AdditionalInfoDTO();
        // The filterId entry keeps parents created by other filters with this rule from being
        // reused here.
        info.addInfo("filterId", ".1.3.6.1.4.1.21340.1.2.1.3.0.24", "" + filter.getId());
        bc5.setValue("%" + info.toString() + "%");
        
        BaseFilterConditionDTO bc6 = new BaseFilterConditionDTO();
        bc6.setDataField("parentMO");
        if(parnetMO != null)
        {
            bc6.setOperator(4);
        }
        else
        {
            bc6.setOperator(6);
        }
        bc6.setValue(parnetMO.getId());
        
        BaseFilterConditionDTO bc7 = new BaseFilterConditionDTO();
        bc7.setDataField("date");
        bc7.setOperator(2);
        bc7.setValue(from);

        BaseFilterConditionDTO bc8 = new BaseFilterConditionDTO();
        bc8.setDataField("date");
        bc8.setOperator(3);
        bc8.setValue(to);

        FilterSettingsDTO filterSettings = new FilterSettingsDTO();
        // Sorted by eventId descending with at most one result, so the matching parent with the
        // highest eventId is returned.
        filterSettings.setSortBy("eventId");
        filterSettings.setSortAsc(false);
        filterSettings.setFirstResult(0l);
        filterSettings.setMaxResults(1l);
        filterSettings.setFilterConditions(new ArrayList<BaseFilterConditionDTO>());
        filterSettings.getFilterConditions().add(bc1);
        filterSettings.getFilterConditions().add(bc2);
        filterSettings.getFilterConditions().add(bc3);
        if(ifaceIndex != null && !ifaceIndex.equals(""))
        {
            filterSettings.getFilterConditions().add(bc4);
        }
        filterSettings.getFilterConditions().add(bc5);
        if(bc6 != null)
        {
            filterSettings.getFilterConditions().add(bc6);
        }
        // The date bounds are added only when set; in the alarm case with an active alarm, to is
        // null and only the lower bound applies.
        if(from != null)
        {
            filterSettings.getFilterConditions().add(bc7);
        }
        if(to != null)
        {
            filterSettings.getFilterConditions().add(bc8);
        }
        
        Collection<EventDTO> res = getService(EventService.class).getFilteredWithoutContext(filterSettings);
        if (res != null && res.size() > 0)
        {
            // Returns null when the query finds nothing or returns null, and process then creates
            // a new parent.
            result = res.iterator().next();
        }
        
        return result;
    }
    
    /**
     * Thin wrapper over SensorService; the caller treats a null or empty result as no state for
     * the interface.
     */
    private Collection<InterfaceStateDTO> getInterfaceState(Date eventCreationTime, IPInterfaceDTO iface)
    {
        Collection<InterfaceStateDTO> result = null;

        result = serviceManager.get(
                SensorService.class).getInterfaceStateData(iface, eventCreationTime);

        return result;
    }
    
    /**
     * Returns null for a null device. Otherwise it finds the earliest-dated alarm for this device
     * address, managed device, alarm OID and sensor that satisfies the date conditions against the
     * event date, trying bc6 first and then bc7.
     */
    private AlarmDTO getAlarm(ManagedDeviceDTO md, SensorDTO sensor, Date eventDate)
    {
        AlarmDTO result = null;
        
        if (md != null)
        {
            BaseFilterConditionDTO bc1 = new BaseFilterConditionDTO();
            bc1.setDataField("sourceIP");
            bc1.setOperator(4);
            // md.getNmsDevice() is not checked for null here; process only reaches this method
            // after getInterfaceMonitor found a sensor on that device.
            bc1.setValue(md.getNmsDevice().getAddress());

            BaseFilterConditionDTO bc2 = new BaseFilterConditionDTO();
            bc2.setDataField("parentMO");
            bc2.setOperator(4);
            bc2.setValue(md.getId());

            BaseFilterConditionDTO bc3 = new BaseFilterConditionDTO();
            bc3.setDataField("eventOID");
            bc3.setOperator(4);
            bc3.setValue(".1.3.6.1.4.1.21340.1.2.1.3.2.1.0.3");

            BaseFilterConditionDTO bc4 = new BaseFilterConditionDTO();
            bc4.setDataField("additionalInfo");
            bc4.setOperator(8);
            AdditionalInfoDTO info = new AdditionalInfoDTO();
            // The sensorId entry ties the alarm to the interface-status sensor passed in, not to
            // any other sensor on the device.
            info.addInfo("sensorId", ".1.3.6.1.4.1.21340.1.2.1.3.0.1", "" + sensor.getSensorId());
            bc4.setValue("%" + info.toString() + "%");

            BaseFilterConditionDTO bc5 = new BaseFilterConditionDTO();
            bc5.setDataField("date");
            bc5.setOperator(3);
            bc5.setValue(eventDate);
            
            BaseFilterConditionDTO bc6 = new BaseFilterConditionDTO();
            bc6.setDataField("clearedOn");
            bc6.setOperator(2);
            bc6.setValue(eventDate);
            
            BaseFilterConditionDTO bc7 = new BaseFilterConditionDTO();
            bc7.setDataField("clearedOn");
            bc7.setOperator(6);
            bc7.setValue(null);
            
            FilterSettingsDTO filterSettings = new FilterSettingsDTO();
            filterSettings.setFilterConditions(new ArrayList<BaseFilterConditionDTO>());
            // Sorted by date ascending with at most one result, so the earliest matching alarm is
            // used.
            filterSettings.setSortBy("date");
            filterSettings.setSortAsc(true);
            filterSettings.setFirstResult(0l);
            filterSettings.setMaxResults(1l);
            filterSettings.getFilterConditions().add(bc1);
            filterSettings.getFilterConditions().add(bc2);
            filterSettings.getFilterConditions().add(bc3);
            filterSettings.getFilterConditions().add(bc4);
            filterSettings.getFilterConditions().add(bc5);
            filterSettings.getFilterConditions().add(bc6);

            
            Collection<AlarmDTO> alarms= getService(AlarmService.class).getFilteredWithoutContext(filterSettings);
            if(alarms != null && alarms.size() > 0)
            {
                result = alarms.iterator().next();
            }
            else
            {
                // No alarm cleared after the event; look for one that is still active.
                filterSettings.getFilterConditions().remove(bc6);
                // bc6 was removed from the same settings object just before this line, so the
                // second query applies bc7 alone and not both clearedOn conditions together.
                filterSettings.getFilterConditions().add(bc7);
                alarms= getService(AlarmService.class).getFilteredWithoutContext(filterSettings);
                if(alarms != null && alarms.size() > 0)
                {
                    result = alarms.iterator().next();
                }
            } 
        }
        
        return result;
    }

    /**
     * One connector on the path: a managed device with the two IP interfaces whose states process
     * checks. The constructor refuses incomplete entries, which is how initialize drops bad
     * triples.
     */
    private class PrimaryDevice
    {
        private ManagedDeviceDTO md;
        private IPInterfaceDTO iface1;
        private IPInterfaceDTO iface2;

        private PrimaryDevice(ManagedDeviceDTO md, IPInterfaceDTO iface1,
                IPInterfaceDTO iface2)
        {
            // Any null part throws a NullPointerException; initialize relies on this to leave
            // incomplete triples out of path, so process can use md, iface1 and iface2 without
            // null checks.
            if (md != null && iface1 != null
                    && iface2 != null)
            {
                this.md = md;
                this.iface1 = iface1;
                this.iface2 = iface2;
            }
            else
            {
                throw new NullPointerException("Incorrect primary device found.");
            }
        }
    }
}
