/*
 * Holds one group of rule settings as annotated fields and turns them into the pieces a rule
 * needs. getEventFilter combines the source and event filter fields into one AndEventFilter,
 * resolving device groups, types and selected objects to source IP addresses through
 * DeviceService. getActiveInternalRules reads the on/off flags and returns the rule classes they
 * select. getInternalRuleParameters builds the key/value map for one class: shared filter entries
 * plus the entries of the branch that class matches. No method changes a field, so they can be
 * called in any order and repeated.
 */
package com.brireria.eNetworkManagementSystem.core.rules.embeddedParameters;

import com.brireria.eNetworkManagementSystem.core.dto.light.DeviceDTOLight;
import com.brireria.eNetworkManagementSystem.core.rules.AffectAspectsRule;
import com.brireria.eNetworkManagementSystem.core.rules.AlarmGeneratorRule;
import com.brireria.eNetworkManagementSystem.core.rules.BaseStatefulRule;
import com.brireria.eNetworkManagementSystem.core.rules.ClearAlarmRule;
import com.brireria.eNetworkManagementSystem.core.rules.DropEventRule;
import com.brireria.eNetworkManagementSystem.core.rules.EventCorrelatorRule;
import com.brireria.eNetworkManagementSystem.core.rules.ExecuteCommandRule;
import com.brireria.eNetworkManagementSystem.core.rules.RaiseTicketRule;
import com.brireria.eNetworkManagementSystem.core.rules.ResolveTicketRule;
import com.brireria.eNetworkManagementSystem.core.rules.TransformEventRule;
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
import com.brireria.eNetworkManagementSystem.core.service.DeviceService;
import com.brireria.eNetworkManagementSystem.core.service.ManagedObjectService;
import com.brireria.eNetworkManagementSystem.core.utils.RemoteServiceManager;
import com.brireria.eNetworkManagementSystem.enums.RuleParameterCategory;
import com.brireria.eNetworkManagementSystem.enums.RuleParameterTypes;
import com.brireria.eNetworkManagementSystem.utils.rules.EmbeddableRuleParameter;
import com.brireria.eNetworkManagementSystem.utils.rules.EmbeddedRuleParameterId;
import com.brireria.eNetworkManagementSystem.utils.rules.RuleParameter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Each field carries a RuleParameter annotation giving its key, label, type, category and default
 * text, while the methods below read only the field values. Apart from the map built by
 * getInternalRuleParameters, only three getters expose fields directly.
 */
@SuppressWarnings("UnusedDeclaration")
@EmbeddableRuleParameter
public class GenericRuleParameter {

	/**
	 * Marked with EmbeddedRuleParameterId and exposed through getParameterGroupId; no method in
	 * this class assigns it.
	 */
	@EmbeddedRuleParameterId
	private Integer parameterGroupId;

	/**
	 * The only required filter field. getEventFilter adds an OidEventFilter for it only when it is
	 * non-empty. getInternalRuleParameters wraps it in a one-element list under "event.oid", so a
	 * null value still yields a list holding one null.
	 */
	@RuleParameter(key = "event.oid", name = "Event OID", description = "SNMP OID of triggering event(s).", required = true, type = RuleParameterTypes.STRING, category = RuleParameterCategory.FILTER_ON_EVENT)
	private String queryEvent;

	/**
	 * Together with deviceTypes, a non-empty value makes getEventFilter look up matching devices
	 * and add a SourceIpEventFilter, even when the lookup yields no addresses.
	 */
	@RuleParameter(key = "device.group", name = "Device group", description = "Filter on source device groups. Leave empty to accept events from all groups.", required = false, type = RuleParameterTypes.DEVICE_GROUPS, value = "",
			category = RuleParameterCategory.FILTER_ON_SOURCE, multiconfigurable = true)
	private Collection<String> deviceGroups;

    /**
     * Subnet list for SubnetEventFilter. getEventFilter declares a local list with the same name
     * for resolved device addresses, so there this field is reached only as this.ipAddresses.
     */
    @RuleParameter(key = "device.address", name = "Subnet", description = "Filter on source IP subnet. Specify IP subnet for allowed source devices.", type = RuleParameterTypes.IP_NETWORK, category = RuleParameterCategory.FILTER_ON_SOURCE, multiconfigurable = true)
    private Collection<String> ipAddresses;

	/**
	 * Passed with deviceGroups to getLightDevicesByFilter; either one being non-empty sets
	 * deviceGroupOrTypeSet.
	 */
	@RuleParameter(key = "device.type", name = "Device type", description = "Filter on source device types. Leave empty to accept events from all types.", type = RuleParameterTypes.DEVICE_TYPES, category = RuleParameterCategory.FILTER_ON_SOURCE, multiconfigurable = true)
	private Collection<String> deviceTypes;

    /**
     * Wrapped in a SourceEventFilter, which joins the filter list only when this collection is
     * non-empty; the filter's selected devices also feed the device address lookup.
     */
    @RuleParameter(key = "device.name", name = "Selected objects", description = "Filter on allowed source objects (e.g. device, monitor or managed object). Leave empty to accept events from all objects.", type = RuleParameterTypes.DEVICE_NAMES, category = RuleParameterCategory.FILTER_ON_SOURCE, multiconfigurable = true)
    private Collection<String> selectedDevices;

	/**
	 * Only Boolean.TRUE adds an UnmanagedOwnerEventFilter; null and false both add nothing.
	 */
	@RuleParameter(key = "device.managed", name = "Ignore unmanaged objects", description = "Turns on/off event processing for unmanaged objects.", required = false, type = RuleParameterTypes.BOOLEAN, value = "", category = RuleParameterCategory.FILTER_ON_SOURCE, multiconfigurable = true)
	private Boolean filterUnmanagedOwner;

    /**
     * A non-empty list becomes a single OidEventFilter over all its OIDs, wrapped in a
     * NegEventFilter, rather than one filter per OID.
     */
    @RuleParameter(key = "event.excluded.oid", name = "Excluded event OID", description = "SNMP OID of excluded event(s). Leave empty to accept all OIDs.", required = false, type = RuleParameterTypes.EVENT_OIDS, value = "", category = RuleParameterCategory.FILTER_ON_EVENT)
    private Collection<String> excludedEvents;

	/**
	 * Null or empty skips the DescriptionEventFilter; otherwise the text is passed on unchanged as
	 * the pattern.
	 */
	@RuleParameter(key = "event.description", name = "Event description", description = "Regular expresion on 'Description' of incoming event. Leave empty to skip filtering.", required = false, type = RuleParameterTypes.STRING, value = "", category = RuleParameterCategory.FILTER_ON_EVENT, multiconfigurable = true)
	private String queryEventsDescription; /*event description regular expression*/

	/**
	 * Follows the same null-or-empty rule as the description pattern, feeding a
	 * VarBindsEventFilter.
	 */
	@RuleParameter(key = "event.varBinds", name = "Event variable bindings", description = "Regular expresion on 'Additional Info' of incoming event. This field is typically used to convey SNMP variable bindings. Leave empty to skip filtering.", type = RuleParameterTypes.VARIABLE_BINDING, category = RuleParameterCategory.FILTER_ON_EVENT, multiconfigurable = true)
	private String queryEventsVarBinds; /*event additional information regular expression*/

    /**
     * Any non-null value, including 0, adds a SeverityEventFilter; the value is unboxed with
     * intValue before being passed.
     */
    @RuleParameter(key = "event.severity", name = "Event severity", description = "The lowest severity of accepted events. Events of severity lower than this value will not be processed. Leave empty for all severities.", required = false, type = RuleParameterTypes.SEVERITY, value = "", category = RuleParameterCategory.FILTER_ON_EVENT, multiconfigurable = true)
    private Integer queryEventsSeverity; /*event severity*/

    /**
     * Any non-null value adds a ListenerTypeEventFilter, passed as the boxed Integer.
     */
    @RuleParameter(key = "event.type", name = "Event type", description = "Type of accepted events. Events of type different than this value will not be processed.", required = false, type = RuleParameterTypes.EVENT_LISTENER_TYPE, value = "", category = RuleParameterCategory.FILTER_ON_EVENT, multiconfigurable = true)
    private Integer queryEventsListenerType; /*event type*/

    /**
     * Each flag from here down switches one rule class on in getActiveInternalRules, and a null
     * flag counts as off. This one selects AlarmGeneratorRule, whose map gets alarmMessage and
     * alarmSeverity.
     */
    @RuleParameter(key = "rule.generateAlarm", name = "Generate alarm", description = "Generates an alarm correlated with processed event.", type = RuleParameterTypes.BOOLEAN, value = "false", category = RuleParameterCategory.CONFIGURATION, multiconfigurable = true)
    private Boolean generateAlarm;
    /**
     * Sent as "alarm.description" only for AlarmGeneratorRule; RaiseTicketRule gets the same key
     * from ticketAlarmMessage.
     */
    @RuleParameter(key = "alarm.description", name = "Alarm description", description = "Description of the generated alarm (available wildcards: %DATE%, %DESC%, %SOURCE%, %VARBIND%).", type = RuleParameterTypes.TEXT, value = "%DESC%", category = RuleParameterCategory.CONFIGURATION, multiconfigurable = true)
    private String alarmMessage; /*message for alarms*/
    /**
     * Sent as "alarm.severity" only when the map is built for AlarmGeneratorRule.
     */
    @RuleParameter(key = "alarm.severity", name = "Alarm severity", required = true, description = "Severity of the genarated alarm.", type = RuleParameterTypes.OUTPUT_SEVERITY, value = "3", category = RuleParameterCategory.CONFIGURATION, multiconfigurable = true)
    private Integer alarmSeverity; /*value of alarm's severity*/
    /**
     * Selects ClearAlarmRule, which receives alarmOids and alarmVarBinds.
     */
    @RuleParameter(key = "rule.clearAlarm", name = "Clear alarm", description = "Clears an alarm using processed event.", type = RuleParameterTypes.BOOLEAN, value = "false", category = RuleParameterCategory.CONFIGURATION, multiconfigurable = true)
    private Boolean clearAlarm;
    /**
     * Mapped to "clearAlarm.alarmOids", the same key ResolveTicketRule fills from ticketAlarmOids.
     */
    @RuleParameter(key = "rule.clearAlarm.alarmOids", name = "Alarm OID(s)", description = "OID of alarms to be cleared by processed event.", required = true, type = RuleParameterTypes.EVENT_OIDS, value = "", category = RuleParameterCategory.CONFIGURATION, multiconfigurable = true)
    private Collection<String> alarmOids;
    /**
     * Mapped to "clearAlarm.varBinds" for ClearAlarmRule.
     */
    @RuleParameter(key = "rule.clearAlarm.alarmVarBinds", name = "Alarm variable bindings.", description = "Regular expresion on 'Additional Info' of alarms. This field is typically used to convey SNMP variable bindings. Leave empty to skip filtering.", required = false, type = RuleParameterTypes.VARIABLE_BINDING, value = "", category = RuleParameterCategory.CONFIGURATION, multiconfigurable = true)
    private String alarmVarBinds; /*alarm variable bindings regular expression*/
    /**
     * Selects ExecuteCommandRule, whose only extra entry is toExecute.
     */
    @RuleParameter(key = "rule.executeCommand", name = "Execute command", description = "Executes command or script.", type = RuleParameterTypes.BOOLEAN, value = "false", category = RuleParameterCategory.CONFIGURATION, multiconfigurable = true)
    private Boolean executeCommand;
    /**
     * Sent under the key "command", not under its annotation key.
     */
    @RuleParameter(key = "rule.executeCommand.command", name = "Command to execute", description = "Command or script to execute.", required = true, type = RuleParameterTypes.STRING, category = RuleParameterCategory.CONFIGURATION, multiconfigurable = true)
    private String toExecute; /*command to be executed*/
    /**
     * Selects RaiseTicketRule, whose map carries the ticket fields below plus the ticket alarm
     * text and severity.
     */
    @RuleParameter(key = "rule.raiseTicket", name = "Raise ticket", description = "Raises ticket in TT.", type = RuleParameterTypes.BOOLEAN, value = "false", category = RuleParameterCategory.CONFIGURATION, multiconfigurable = true)
    private Boolean raiseTicket;
    /**
     * Goes to RaiseTicketRule as "alarm.description", sharing that key with alarmMessage; which
     * field fills it depends on the class passed to getInternalRuleParameters.
     */
    @RuleParameter(key = "rule.raiseTicket.alarmMessage", name = "Alarm description", description = "Description of the generated alarm (available wildcards: %DATE%, %DESC%, %SOURCE%, %VARBIND%).", type = RuleParameterTypes.TEXT, value = "%DESC%", category = RuleParameterCategory.CONFIGURATION, multiconfigurable = true)
    private String ticketAlarmMessage; /*message for alarms*/
    /**
     * Goes to RaiseTicketRule as "alarm.severity", the key AlarmGeneratorRule gets from
     * alarmSeverity.
     */
    @RuleParameter(key = "rule.raiseTicket.alarmSeverity", name = "Alarm severity", required = true, description = "Severity of the genarated alarm.", type = RuleParameterTypes.OUTPUT_SEVERITY, value = "", category = RuleParameterCategory.CONFIGURATION, multiconfigurable = true)
    private Integer ticketAlarmSeverity; /*value of alarm's severity*/
    /**
     * This and the ticket fields down to ticketAssigneeGroup reach RaiseTicketRule under short
     * "ticket." keys that differ from their annotation keys. For example, ticketMessage becomes
     * "ticket.description".
     */
    @RuleParameter(key = "rule.raiseTicket.ticketSubject", name = "Ticket subject", required = true, description = "Subject of raised ticket.", type = RuleParameterTypes.TEXT, value = "", category = RuleParameterCategory.OUTPUT_ATTRIBUTE, multiconfigurable = true)
    private String ticketSubject;
    @RuleParameter(key = "rule.raiseTicket.ticketCategory", name = "Ticket category", description = "Category of raised ticket.", required = true, type = RuleParameterTypes.TICKET_CATEGORY, category = RuleParameterCategory.CONFIGURATION, multiconfigurable = true)
    private String ticketCategory;
    @RuleParameter(key = "rule.raiseTicket.ticketDescription", name = "Ticket message", description = "Message added to raised ticket.", required = false, type = RuleParameterTypes.TEXT, value = "", category = RuleParameterCategory.OUTPUT_ATTRIBUTE, multiconfigurable = true)
    private String ticketMessage;
    /**
     * Urgency and priority are held as Long and put into the map boxed, so an unset value stays
     * null there.
     */
    @RuleParameter(key = "rule.raiseTicket.ticketUrgency", name = "Ticket urgency", description = "Urgency of raised ticket.", required = false, type = RuleParameterTypes.TICKET_URGENCY, value = "", category = RuleParameterCategory.OUTPUT_ATTRIBUTE, multiconfigurable = true)
    private Long ticketUrgency;
    @RuleParameter(key = "rule.raiseTicket.ticketPriority", name = "Ticket priority", description = "Priority of raised ticket.", required = false, type = RuleParameterTypes.TICKET_PRIORITY, value = "", category = RuleParameterCategory.OUTPUT_ATTRIBUTE, multiconfigurable = true)
    private Long ticketPriority;
    @RuleParameter(key = "rule.raiseTicket.ticketAssignee", name = "Ticket assignee", description = "Ticket assignee.", required = false, type = RuleParameterTypes.AC_USER, value = "", category = RuleParameterCategory.OUTPUT_ATTRIBUTE, multiconfigurable = true)
    private String ticketAssignee;
    @RuleParameter(key = "rule.raiseTicket.ticketAssigneeGroup", name = "Ticket assignee group", description = "Ticket assignee group.", required = false, type = RuleParameterTypes.AC_USER_GROUP, value = "", category = RuleParameterCategory.OUTPUT_ATTRIBUTE, multiconfigurable = true)
    private String ticketAssigneeGroup;
    /**
     * Sent as "ticket.startInProgress", a name unlike its annotation key.
     */
    @RuleParameter(key = "rule.raiseTicket.inProgress", name = "Change ticket status to IN PROGRESS", description = "Change ticket status to IN PROGRESS.", required = false, type = RuleParameterTypes.BOOLEAN, value = "", category = RuleParameterCategory.OUTPUT_ATTRIBUTE, multiconfigurable = true)
    private Boolean ticketInProgress;
    /**
     * Selects ResolveTicketRule, which receives ticketAlarmOids, ticketAlarmVarBinds,
     * ticketResolution and ticketClose.
     */
    @RuleParameter(key = "rule.resolveTicket", name = "Resolve ticket", description = "Resolves ticket in TT.", type = RuleParameterTypes.BOOLEAN, value = "false", category = RuleParameterCategory.CONFIGURATION, multiconfigurable = true)
    private Boolean resolveTicket;
    /**
     * Shares the "clearAlarm.alarmOids" key with alarmOids but is sent only for ResolveTicketRule.
     */
    @RuleParameter(key = "rule.resolveTicket.alarmOids", name = "Alarm OID(s)", description = "OID of alarms to be cleared by processed event.", required = true, type = RuleParameterTypes.EVENT_OIDS, value = "", category = RuleParameterCategory.CONFIGURATION, multiconfigurable = true)
    private Collection<String> ticketAlarmOids;
    /**
     * Sent as "clearAlarm.varBinds" for ResolveTicketRule.
     */
    @RuleParameter(key = "rule.resolveTicket.alarmVarBinds", name = "Alarm variable bindings.", description = "Regular expresion on 'Additional Info' of alarms. This field is typically used to convey SNMP variable bindings. Leave empty to skip filtering.", required = false, type = RuleParameterTypes.VARIABLE_BINDING, value = "", category = RuleParameterCategory.CONFIGURATION, multiconfigurable = true)
    private String ticketAlarmVarBinds; /*alarm variable bindings regular expression*/
    /**
     * Sent as "ticket.resolution"; ticketClose below goes as "ticket.close".
     */
    @RuleParameter(key = "rule.resolveTicket.ticketResolution", name = "Resolution", description = "Ticket resolution.", required = true, type = RuleParameterTypes.TICKET_RESOLUTION, value = "", category = RuleParameterCategory.OUTPUT_ATTRIBUTE, multiconfigurable = true)
    private Long ticketResolution;
    @RuleParameter(key = "rule.resolveTicket.close", name = "Close ticket", description = "Change ticket status to closed.", required = false, type = RuleParameterTypes.BOOLEAN, value = "", category = RuleParameterCategory.OUTPUT_ATTRIBUTE, multiconfigurable = true)
    private Boolean ticketClose;
    /**
     * Selects DropEventRule, whose map holds only the shared filter entries.
     */
    @RuleParameter(key = "rule.dropEvent", name = "Drop event", description = "Drops processed event.", type = RuleParameterTypes.BOOLEAN, value = "false", category = RuleParameterCategory.CONFIGURATION, multiconfigurable = true)
    private Boolean dropEvent; /*should event be dropped*/
    /**
     * Selects AffectAspectsRule.
     */
    @RuleParameter(key = "rule.affectAspect", name = "Affect aspect", description = "Affects aspect status.", type = RuleParameterTypes.BOOLEAN, value = "false", category = RuleParameterCategory.CONFIGURATION, multiconfigurable = true)
    private Boolean affectAspect; /*should rule try affecting aspect*/
    /**
     * action, aspects and aspectStatus go to AffectAspectsRule as "aspect.action", "aspects" and
     * "aspect.status".
     */
    @RuleParameter(key = "rule.affectAspect.action", name = "Action", description = "Way of affecting aspect.", type = RuleParameterTypes.AFFECT_ACTION, category = RuleParameterCategory.CONFIGURATION, required = true, multiconfigurable = true)
    private Integer action; /*way of affecting aspect*/
    @RuleParameter(key = "rule.affectAspect.aspects", name = "Aspects to affect.", description = "Aspects to affect.", type = RuleParameterTypes.ASPECTS, category = RuleParameterCategory.CONFIGURATION, required = true, multiconfigurable = true)
    private Collection<String> aspects; /*list of aspects to affect*/
    @RuleParameter(key = "rule.affectAspect.aspectStatus", name = "Status of aspect.", description = "Status of aspect.", type = RuleParameterTypes.ASPECT_STATUS, category = RuleParameterCategory.CONFIGURATION, required = true, multiconfigurable = true)
    private Integer aspectStatus; /*status of aspect*/
    /**
     * Selects TransformEventRule, which receives the three new-event fields below.
     */
    @RuleParameter(key = "rule.transformEvent", name = "Transform event", description = "Changes event properties.", type = RuleParameterTypes.BOOLEAN, value = "false", category = RuleParameterCategory.CONFIGURATION, multiconfigurable = true)
    private Boolean transformEvent; /*should event be transformed*/
    /**
     * Sent under its own annotation key, like the other transform and correlation fields.
     */
    @RuleParameter(key = "rule.transformEvent.newEventDescription", name = "New event description", description = "New event description.", type = RuleParameterTypes.TEXT, value = "", category = RuleParameterCategory.CONFIGURATION, multiconfigurable = true)
    private String newEventDescription; /*new description assigned to event*/
    /**
     * Passed to the map as stored; this class does not expand the %OID% wildcard.
     */
    @RuleParameter(key = "rule.transformEvent.newEventOid", name = "New event OID", description = "New event OID (available wildcards: %OID%).", required = true, type = RuleParameterTypes.STRING, value = "%OID%", category = RuleParameterCategory.CONFIGURATION, multiconfigurable = true)
    private String newEventOid; /*new OID assigned to event*/
    /**
     * A null severity is put into the map as null.
     */
    @RuleParameter(key = "rule.transformEvent.newEventSeverity", name = "Severity value", description = "New severity value assigned to event.", required = false, type = RuleParameterTypes.OUTPUT_SEVERITY, category = RuleParameterCategory.CONFIGURATION, multiconfigurable = true)
    private Integer newEventSeverity; /*value of event's severity*/
    /**
     * Selects EventCorrelatorRule, the last class in the order getActiveInternalRules returns.
     */
    @RuleParameter(key = "rule.correlateEvent", name = "Correlate event", description = "Correlates event with other events using correlation group mechanism.", type = RuleParameterTypes.BOOLEAN, value = "false", category = RuleParameterCategory.CONFIGURATION, multiconfigurable = true)
    private Boolean correlateEvent; /*should event be correlated*/
    /**
     * Its annotation sets no multiconfigurable flag, unlike every other field in the CONFIGURATION
     * category. Besides the map entry for EventCorrelatorRule, it is exposed through
     * getEventCorrelationGroups.
     */
    @RuleParameter(key = "rule.correlateEvent.eventCorrelationGroups", name = "Event correlation groups", description = "List of correlation groups to which the event belongs.", required = false, type = RuleParameterTypes.EVENT_CORRELATION_GROUP, category = RuleParameterCategory.CONFIGURATION)
    private Collection<String> eventCorrelationGroups;

    /**
     * No field has an initializer, so a new instance starts with every field null; this class does
     * not apply the annotation value defaults.
     */
    public GenericRuleParameter() {
    }

    /**
     * Builds one AndEventFilter whose internal list holds a sub-filter per set criterion, in this
     * fixed order: selected objects, resolved source IPs, subnets, OID, excluded OIDs,
     * description, variable bindings, severity, listener type, unmanaged owner. Unset criteria add
     * nothing. rsm supplies DeviceService for the address lookup and ManagedObjectService for the
     * unmanaged-owner filter, and is queried only when the criteria needing them are set.
     */
    public EventFilter getEventFilter(RemoteServiceManager rsm) {
        String ruleLogHeader = "";
        AndEventFilter result = new AndEventFilter(ruleLogHeader);

        // Local address list for the SourceIpEventFilter, filled by the device lookup; it starts
        // empty and is not the ipAddresses field.
        Collection<String> ipAddresses = new ArrayList<String>();
        List<EventFilter> eventFilters = new ArrayList<EventFilter>();


        // Built before the check because the lookup below reads its selected devices even when
        // this filter itself is not added.
        SourceEventFilter sourceEventFilter = new SourceEventFilter(ruleLogHeader, selectedDevices);
        if (selectedDevices != null && !selectedDevices.isEmpty()) {
            eventFilters.add(sourceEventFilter);
        }
        // Example: deviceTypes holds one type and the lookup returns two devices, one with a null
        // address. The list ends with one address, this flag is true, and a SourceIpEventFilter
        // over that single address is added.
        boolean deviceGroupOrTypeSet = deviceGroups != null && deviceGroups.size() > 0 || deviceTypes != null && deviceTypes.size() > 0;

        // Any Throwable from the service lookup or the loop is caught and dropped. Addresses added
        // before it are kept, and building continues with the remaining filters.
        try {
            if (deviceGroups != null && deviceGroups.size() > 0 || deviceTypes != null && deviceTypes.size() > 0 || sourceEventFilter.getSelectedDevices() != null && sourceEventFilter.getSelectedDevices().size() > 0) {
                // Types, groups and selected devices go in as arguments one, two and four, with
                // null as the third. Only each device's address is used, and devices without one
                // are skipped.
                Collection<DeviceDTOLight> devices = ((DeviceService) rsm.get(DeviceService.class)).getLightDevicesByFilter(deviceTypes, deviceGroups, null, sourceEventFilter.getSelectedDevices());
                if (devices != null) {
                    for (DeviceDTOLight device : devices) {
                        if (device.getAddress() != null) {
                            ipAddresses.add(device.getAddress());
                        }
                    }
                }
            }
        } catch (Throwable t) {
        }


        // When device groups or types are set the source IP filter is always added, even with no
        // resolved addresses, for example when the lookup finds no devices or throws. Otherwise it
        // is added only when addresses were resolved.
        if (deviceGroupOrTypeSet || ipAddresses != null && !ipAddresses.isEmpty()) {
            eventFilters.add(new SourceIpEventFilter(ruleLogHeader, ipAddresses));
        }
        
        // Subnets are checked apart from the resolved addresses, so a SourceIpEventFilter and a
        // SubnetEventFilter can both be present, side by side in the AND.
        if (this.ipAddresses != null && this.ipAddresses.size() > 0) {
            eventFilters.add(new SubnetEventFilter(ruleLogHeader, this.ipAddresses));
        }

        if (queryEvent != null && !queryEvent.isEmpty()) {
            eventFilters.add(new OidEventFilter(ruleLogHeader, queryEvent));
        }

        if (excludedEvents != null && excludedEvents.size() > 0) {
            eventFilters.add(new NegEventFilter(ruleLogHeader, new OidEventFilter(ruleLogHeader, excludedEvents)));
        }

        if (queryEventsDescription != null && !queryEventsDescription.isEmpty()) {
            eventFilters.add(new DescriptionEventFilter(ruleLogHeader, queryEventsDescription));
        }

        if (queryEventsVarBinds != null && !queryEventsVarBinds.isEmpty()) {
            eventFilters.add(new VarBindsEventFilter(ruleLogHeader, queryEventsVarBinds));
        }

        if (queryEventsSeverity != null) {
            eventFilters.add(new SeverityEventFilter(ruleLogHeader, queryEventsSeverity.intValue()));
        }

        if (queryEventsListenerType != null) {
            eventFilters.add(new ListenerTypeEventFilter(ruleLogHeader, queryEventsListenerType));
        }

        if (filterUnmanagedOwner != null && filterUnmanagedOwner) {
            eventFilters.add(new UnmanagedOwnerEventFilter(ruleLogHeader, (ManagedObjectService) rsm.get(ManagedObjectService.class)));
        }


        // The list is attached once all checks are done; an instance with no criteria set yields
        // an AND filter with an empty list.
        result.setInternalFilters(eventFilters);

        return result;
    }

    /**
     * Returns classes, not instances, in a fixed order: alarm generation, clear alarm, raise
     * ticket, execute command, drop event, affect aspects, resolve ticket, transform, correlate.
     * Example: generateAlarm and dropEvent true with the rest null gives [AlarmGeneratorRule,
     * DropEventRule]; all flags null gives an empty list.
     */
    public List<Class<? extends BaseStatefulRule>> getActiveInternalRules() {
        List<Class<? extends BaseStatefulRule>> result = new ArrayList<Class<? extends BaseStatefulRule>>();
        if (generateAlarm != null && generateAlarm) {
            result.add(AlarmGeneratorRule.class);
        }
        if (clearAlarm != null && clearAlarm) {
            result.add(ClearAlarmRule.class);
        }
        if (raiseTicket != null && raiseTicket) {
            result.add(RaiseTicketRule.class);
        }
        if (executeCommand != null && executeCommand) {
            result.add(ExecuteCommandRule.class);
        }
        if (dropEvent != null && dropEvent) {
            result.add(DropEventRule.class);
        }
        if (affectAspect != null && affectAspect) {
            result.add(AffectAspectsRule.class);
        }
        if (resolveTicket != null && resolveTicket) {
            result.add(ResolveTicketRule.class);
        }
        if (transformEvent != null && transformEvent) {
            result.add(TransformEventRule.class);
        }
        if (correlateEvent != null && correlateEvent) {
            result.add(EventCorrelatorRule.class);
        }
        return result;
    }

    /**
     * Returns a new map on each call. The eleven filter entries are added for every class, then
     * the first else-if branch whose test passes adds that class's own entries. Each test is
     * clazz.isAssignableFrom(X), true when clazz is X or a supertype of X. So passing
     * BaseStatefulRule.class takes the AlarmGeneratorRule branch, and a class matching no branch
     * gets only the shared entries.
     */
    public Map<String, Object> getInternalRuleParameters(Class<?> clazz) {
        Map<String, Object> result = new HashMap<String, Object>();

        result.put("device.group", deviceGroups);
        result.put("device.type", deviceTypes);
        result.put("device.address", ipAddresses);
        result.put("device.name", selectedDevices);
        result.put("device.managed", filterUnmanagedOwner);

        // Wrapped so that "event.oid" holds a collection like "event.excluded.oid", though the
        // field is a single string.
        Collection<String> queryEvents = new ArrayList<String>();
        queryEvents.add(queryEvent);
        result.put("event.oid", queryEvents);
        result.put("event.excluded.oid", excludedEvents);

        result.put("event.description", queryEventsDescription);
        result.put("event.varBinds", queryEventsVarBinds);
        result.put("event.severity", queryEventsSeverity);
        result.put("event.type", queryEventsListenerType);

        if (clazz.isAssignableFrom(AlarmGeneratorRule.class)) {
            result.put("alarm.description", alarmMessage);
            result.put("alarm.severity", alarmSeverity);
        } else if (clazz.isAssignableFrom(ExecuteCommandRule.class)) {
            result.put("command", toExecute);
        } else if (clazz.isAssignableFrom(DropEventRule.class)) {
            // dropping an event needs no extra parameters
        } else if (clazz.isAssignableFrom(ClearAlarmRule.class)) {
            result.put("clearAlarm.alarmOids", alarmOids);
            result.put("clearAlarm.varBinds", alarmVarBinds);
        } else if (clazz.isAssignableFrom(RaiseTicketRule.class)) {
            result.put("ticket.subject", ticketSubject);
            result.put("ticket.category", ticketCategory);
            result.put("ticket.description", ticketMessage);
            result.put("ticket.urgency", ticketUrgency);
            result.put("ticket.priority", ticketPriority);
            result.put("ticket.assignee", ticketAssignee);
            result.put("ticket.assigneeGroup", ticketAssigneeGroup);
            result.put("ticket.startInProgress", ticketInProgress);
            result.put("alarm.description", ticketAlarmMessage);
            result.put("alarm.severity", ticketAlarmSeverity);
        } else if (clazz.isAssignableFrom(AffectAspectsRule.class)) {
            result.put("aspect.status", aspectStatus);
            result.put("aspect.action", action);
            result.put("aspects", aspects);
        } else if (clazz.isAssignableFrom(ResolveTicketRule.class)) {
            // ResolveTicketRule reuses the clear-alarm key names for its own alarm OIDs and
            // pattern, so a consumer reads both rules' alarm criteria the same way.
            result.put("clearAlarm.alarmOids", ticketAlarmOids);
            result.put("ticket.resolution", ticketResolution);
            result.put("ticket.close", ticketClose);
            result.put("clearAlarm.varBinds", ticketAlarmVarBinds);
        } else if (clazz.isAssignableFrom(TransformEventRule.class)) {
            result.put("rule.transformEvent.newEventDescription", newEventDescription);
            result.put("rule.transformEvent.newEventSeverity", newEventSeverity);
            result.put("rule.transformEvent.newEventOid", newEventOid);
        } else if (clazz.isAssignableFrom(EventCorrelatorRule.class)) {
            result.put("rule.correlateEvent.eventCorrelationGroups", eventCorrelationGroups);
        }

        return result;
    }

	/**
	 * Returns the stored id as is, possibly null.
	 */
	public Integer getParameterGroupId() {
		return parameterGroupId;
	}

    /**
     * Returns the field itself, not a copy, and may return null.
     */
    public Collection<String> getEventCorrelationGroups() {
        return eventCorrelationGroups;
    }

    /**
     * Returns the raw flag; unlike the check in getActiveInternalRules, it can return null.
     */
    public Boolean getCorrelateEvent() {
        return correlateEvent;
    }
}
