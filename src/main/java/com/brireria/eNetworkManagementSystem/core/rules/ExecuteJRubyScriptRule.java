/*
 * Runs a user-supplied JRuby script for each event that passes this rule's configured filters. The
 * constructor gets the JRuby engine through javax.script and fills one reusable Bindings object
 * with the rule parameters plus the reserved entries filter, eventWindow and serviceManager.
 * createEventFilters turns the annotated parameters into a filter list, resolving device groups,
 * types and selected objects into source IP addresses through DeviceService. process adds the
 * current event to the bindings and evaluates the script, and reload rebuilds the bindings after
 * the parameters change. validateParameter rejects parameter keys that would clash with the
 * reserved binding names.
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

@Rule(name = "Custom JRuby User Script", system = false, description = "")
public class ExecuteJRubyScriptRule extends BaseStatefulRule {

    private final static String filterKey = "filter";
    private final static String eventWindowKey = "eventWindow";
    private final static String processedEventKey = "processedEvent";
    private final static String serviceManagerKey = "serviceManager";

    /**
     * Names the script sees as built-in variables. filter, eventWindow and serviceManager are put
     * after the parameters are copied in, so they overwrite any parameter with the same key.
     * processedEvent is overwritten on every process call.
     */
    private final static String[] restirictedKeys = {filterKey, eventWindowKey, processedEventKey, serviceManagerKey};

    private final static String jRubyScript_annotKey = "script.content";
    private final static String jRubyScript_annotName = "JRuby script";
    private final static String jRubyScript_annotDesc = "JRuby script triggered by processed event.";

    @RuleParameter(key = "device.group", name = "Device group", description = "Filter on source device groups. Leave empty to accept events from all groups.",
            category = RuleParameterCategory.FILTER_ON_SOURCE, type = RuleParameterTypes.DEVICE_GROUPS, multiconfigurable = true,
            required = false, value = "")
    private Collection<String> deviceGroups;

    @RuleParameter(key = "device.type", name = "Device type", description = "Filter on source device types. Leave empty to accept events from all types.",
            category = RuleParameterCategory.FILTER_ON_SOURCE, type = RuleParameterTypes.DEVICE_TYPES, multiconfigurable = true,
            required = false, value = "")
    private Collection<String> deviceTypes;

    @RuleParameter(key = "device.address", name = "Subnet", description = "Filter on source IP subnet. Specify IP subnet for allowed source devices.",
            category = RuleParameterCategory.FILTER_ON_SOURCE, type = RuleParameterTypes.IP_NETWORK,
            required = false, value = "")
    private Collection<String> ipAddresses;

    @RuleParameter(key = "device.name", name = "Selected objects", description = "Filter on allowed source objects (e.g. device, monitor or managed object). Leave empty to accept events from all objects.",
            category = RuleParameterCategory.FILTER_ON_SOURCE, type = RuleParameterTypes.DEVICE_NAMES, multiconfigurable = true,
            required = false, value = "")
    private Collection<String> selectedDevices;

    @RuleParameter(key = "device.managed", name = "Ignore unmanaged objects", description = "Turns on/off event processing for unmanaged objects.",
            category = RuleParameterCategory.FILTER_ON_SOURCE, type = RuleParameterTypes.BOOLEAN, multiconfigurable = true,
            required = false, value = "")
    private java.lang.Boolean filterUnmanagedOwner;

    @RuleParameter(key = "event.oid", name = "Event OID", description = "SNMP OID of triggering event(s). Leave empty to accept all OIDs.",
            category = RuleParameterCategory.FILTER_ON_EVENT, type = RuleParameterTypes.EVENT_OIDS, multiconfigurable = true,
            required = false, value = "")
    private Collection<String> queryEvents;

    @RuleParameter(key = "event.excluded.oid", name = "Excluded event OID", description = "SNMP OID of excluded event(s). Leave empty to accept all OIDs.",
            category = RuleParameterCategory.FILTER_ON_EVENT, type = RuleParameterTypes.EVENT_OIDS,
            required = false, value = "")
    private Collection<String> excludedEvents;

    @RuleParameter(key = "event.description", name = "Event description", description = "Regular expresion on 'Description' of incoming event. Leave empty to skip filtering.",
            category = RuleParameterCategory.FILTER_ON_EVENT, type = RuleParameterTypes.STRING, multiconfigurable = true,
            required = false, value = "")
    private String queryEventsDescription;

    @RuleParameter(key = "event.varBinds", name = "Event variable bindings", description = "Regular expresion on 'Additional Info' of incoming event. This field is typically used to convey SNMP variable bindings. Leave empty to skip filtering.",
            category = RuleParameterCategory.FILTER_ON_EVENT, type = RuleParameterTypes.VARIABLE_BINDING, multiconfigurable = true,
            required = false, value = "")
    private String queryEventsVarBinds;

    @RuleParameter(key = "event.severity", name = "Event severity", description = "The lowest severity of accepted events. Events of severity lower than this value will not be processed. Leave empty for all severities.",
            category = RuleParameterCategory.FILTER_ON_EVENT, type = RuleParameterTypes.SEVERITY, multiconfigurable = true,
            required = false, value = "")
    private Integer queryEventsSeverity;

    @RuleParameter(key = "event.type", name = "Event type", description = "Type of accepted events. Events of type different than this value will not be processed.",
            category = RuleParameterCategory.FILTER_ON_EVENT, type = RuleParameterTypes.EVENT_LISTENER_TYPE, multiconfigurable = true,
            required = false, value = "")
    private Integer queryEventsListenerType;

    @RuleParameter(key = jRubyScript_annotKey, name = jRubyScript_annotName, description = jRubyScript_annotDesc,
            category = RuleParameterCategory.CONFIGURATION, type = RuleParameterTypes.JRUBY_SCRIPT,
            required = true, value = "")
    private String jRubyScript;

    /**
     * The engine and its one Bindings object are reused across every process call, so the bindings
     * keep the previous event until the next call replaces it.
     */
    private final ScriptEngine jRubyEngine;
    private final Bindings bindings;


    public ExecuteJRubyScriptRule(FilterDTO rule, Map<String, Object> ruleParameters, RemoteServiceManager serviceManager, RuleEventWindow eventWindow) {
        super(rule, ruleParameters, serviceManager, eventWindow);

        ScriptEngineManager scriptEngineManager = new ScriptEngineManager();
        // getEngineByName returns null when no engine is registered under "jruby". The check below
        // then fails construction instead of leaving a rule that cannot run its script.
        jRubyEngine = scriptEngineManager.getEngineByName("jruby");
        if (jRubyEngine == null) {
            String logMessage = getRuleLogHeader() + "Cannot create JRuby script engine.";
            logger.error(logMessage);
            throw new RuntimeException(logMessage);
        }

        bindings = jRubyEngine.createBindings();
        // A null parameter map is accepted; the bindings then hold only the reserved entries.
        if (ruleParameters != null) {
            bindings.putAll(ruleParameters);
        }
        bindings.put(filterKey, filter);
        bindings.put(eventWindowKey, eventWindow);
        bindings.put(serviceManagerKey, serviceManager);
    }

    /**
     * Adds filters only for the parameters that are set, so with nothing configured the returned
     * list is empty. The list order is the order of the checks below.
     */
    protected List<EventFilter> createEventFilters() {
        // This local list of resolved device addresses hides the subnet field of the same name,
        // which the code below reaches as this.ipAddresses.
        Collection<String> ipAddresses = new ArrayList<String>();
        List<EventFilter> eventFilters = new ArrayList<EventFilter>();
        // Device filters.
        SourceEventFilter sourceEventFilter = new SourceEventFilter(getRuleLogHeader(), selectedDevices);
        // The source filter is always built, because its getSelectedDevices result is reused for
        // the device lookup. It is added to the list only when objects were selected.
        if(selectedDevices != null && !selectedDevices.isEmpty())
            eventFilters.add(sourceEventFilter);
        try {
            // Queries DeviceService only when at least one of groups, types or selected devices is
            // non-empty, so a rule without source criteria makes no lookup.
            if ((deviceGroups != null && deviceGroups.size() > 0)
                    || (deviceTypes != null && deviceTypes.size() > 0)
                    || (sourceEventFilter.getSelectedDevices() != null && sourceEventFilter.getSelectedDevices().size() > 0)) {
                // The third criterion is passed as null, so devices are matched only on types,
                // groups and selected devices.
                Collection<DeviceDTOLight> devices = ((DeviceService) serviceManager.get(DeviceService.class)).
                        getLightDevicesByFilter(deviceTypes, deviceGroups, null, sourceEventFilter.getSelectedDevices());
                if (devices != null)
                    for (DeviceDTOLight device : devices) {
                        // Devices without an address are skipped, so they add nothing to the IP
                        // filter.
                        if (device.getAddress() != null)
                            ipAddresses.add(device.getAddress());
                    }
            }
        } catch (Throwable t) {
            // Any lookup failure is logged. With groups or types configured, the IP filter below
            // is still added, holding only the addresses found before the failure.
            logger.error(t, t);
        }
        // The IP filter is also added when groups or types are set but no address was found. For
        // example, a group that resolves to no devices still yields this filter, with an empty
        // address list. Selected devices alone that resolve to no addresses add only the source
        // filter above.
        if (!ipAddresses.isEmpty()
                || (deviceGroups != null && !deviceGroups.isEmpty())
                || (deviceTypes != null && !deviceTypes.isEmpty()))
            eventFilters.add(new SourceIpEventFilter(getRuleLogHeader(), ipAddresses));
        // The subnet parameter is checked separately from the resolved device addresses, so both
        // filters can be present together.
        if (this.ipAddresses != null && this.ipAddresses.size() > 0)
            eventFilters.add(new SubnetEventFilter(getRuleLogHeader(), this.ipAddresses));

        // Event filters
        if (queryEvents != null && queryEvents.size() > 0) {
            eventFilters.add(new OidEventFilter(getRuleLogHeader(), queryEvents));
        }
        if (this.excludedEvents != null && this.excludedEvents.size() > 0) {
            // Excluded OIDs reuse the plain OID filter, wrapped in NegEventFilter.
            eventFilters.add(new NegEventFilter(getRuleLogHeader(), new OidEventFilter(getRuleLogHeader(), this.excludedEvents)));
        }
        // An empty description or var-binds expression counts as unset, just like null.
        if (this.queryEventsDescription != null && !this.queryEventsDescription.isEmpty()) {
            eventFilters.add(new DescriptionEventFilter(getRuleLogHeader(), this.queryEventsDescription));
        }
        if (queryEventsVarBinds != null && !queryEventsVarBinds.isEmpty()) {
            eventFilters.add(new VarBindsEventFilter(getRuleLogHeader(), queryEventsVarBinds));
        }
        // Severity and listener type have no empty form; only null skips these filters.
        if (queryEventsSeverity != null) {
            eventFilters.add(new SeverityEventFilter(getRuleLogHeader(), queryEventsSeverity));
        }
        if (queryEventsListenerType != null) {
            eventFilters.add(new ListenerTypeEventFilter(getRuleLogHeader(), queryEventsListenerType));
        }
        // Both null and false leave unmanaged owners unfiltered.
        if (filterUnmanagedOwner != null && filterUnmanagedOwner) {
            // The ManagedObjectService is fetched once, when the filter list is built, and is
            // handed to the filter.
            eventFilters.add(new UnmanagedOwnerEventFilter(getRuleLogHeader(), (ManagedObjectService) serviceManager.get(ManagedObjectService.class)));
        }
        return eventFilters;
    }

    /**
     * Returns null when the key is null or allowed. For a reserved key it returns a map with one
     * EN_US message. For example, "eventWindow" is rejected. The match is case-sensitive, so
     * "EventWindow" passes.
     */
    public Map<Locales, String> validateParameter(String parameterAnnotKey) {
        Map<Locales, String> result = null;
        if (parameterAnnotKey != null) {
            for (String restrictedKey : restirictedKeys) {
                if (parameterAnnotKey.equals(restrictedKey)) {
                    result = new HashMap<Locales, String>();
                    result.put(Locales.EN_US, "Rule parameter key value: " + parameterAnnotKey + " is resticted and can't be used.");
                    return result;
                }
            }
        }
        return result;
    }

    @Override
    public void reload(FilterDTO filter, Map<String, Object> ruleParameters) {
        // The base reload runs first. The bindings below then use the eventWindow and
        // serviceManager fields, while filter comes from the argument.
        super.reload(filter, ruleParameters);
        // Clearing first drops parameters that no longer exist and the last processedEvent.
        // Without it, stale keys would stay visible to the script.
        bindings.clear();
        if (ruleParameters != null) {
            bindings.putAll(ruleParameters);
        }
        bindings.put(filterKey, filter);
        bindings.put(eventWindowKey, eventWindow);
        bindings.put(serviceManagerKey, serviceManager);
    }

    @Override
    public void process(EventDTO event) {
        try {
            // The event goes into the shared bindings right before evaluation, so the script reads
            // the event being processed.
            bindings.put(processedEventKey, event);
            // The script source is evaluated again on every event.
            jRubyEngine.eval(jRubyScript, bindings);
        } catch (Throwable t) {
            logger.error(t, t);
            eventWindow.markEvent(event, filter.getId(), RuleEventWindow.EventProcessingStatus.NOT_FIT);
        }
    }
}
