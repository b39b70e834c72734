/*
 * Turns each matching network event into a service-desk ticket plus a locally saved alarm, and
 * clears that alarm again when the ticket is resolved. When a rule instance handles an event, it
 * creates the ticket first, then saves an alarm that carries the ticket id, and then registers an
 * RMI callback so that the alarm id comes back when the ticket is resolved. Any step that fails is
 * queued in a static, bounded queue. A single daemon thread drains that queue every five minutes
 * and gives up on an entry after three attempts. The RMI export, the handler re-registration for
 * alarms already saved and the retry thread are static state, set up once by whichever instance is
 * constructed first under a lock.
 */
package com.brireria.eNetworkManagementSystem.core.rules;

import com.brireria.commons.communication.serviceDesk.service.ServiceDeskCommunicationService;
import com.brireria.commons.communication.serviceDesk.service.TicketResolutionHandler;
import com.brireria.commons.communication.serviceDesk.service.TicketResolutionHandlerRmiProxy;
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
import com.brireria.eNetworkManagementSystem.core.rules.filters.logic.LogicEventFilter;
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

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;
import org.springframework.remoting.rmi.RmiServiceExporter;

/**
 * Each event passed to process yields one ticket attempt and one saved alarm. The static queue,
 * RMI endpoint and retry thread are shared by every instance of this multiconfigurable rule.
 */
@Rule(name = "Raise ticket", description = "Creates new ticket in Fenberen Trouble Ticketing system.", multiconfigurable = true)
public class RaiseTicketRule extends AbstractTicketRule {

    /**
     * Sentinel ticket id. It is stored on alarms whose ticket could not be created, and it marks
     * queue entries that still need a ticket rather than only a handler registration.
     */
    public static final long MISSING_TICKET_ID = -1l;

    /**
     * Used when the ed.rmiRegistryPort parameter is absent, both for the proxy handed to the
     * service desk and for the local exporter.
     */
    private static final int DEFAULT_RMI_REGISTRY_PORT = 1099;
    /**
     * Caps the retry queue capacity and also the maximum results of the startup alarm queries, so
     * a full query result fits the queue exactly.
     */
    private static final int MAX_NUMBER_OF_ALARMS_IN_CACHE = 1000;
    /**
     * Status name resolved to an id through getStatusId when a new ticket must start in progress.
     */
    private static final String STATUS_IN_PROGRESS_NAME = "IN PROGRESS";
    /**
     * Number of retry passes an entry gets; on the fourth pass the alarm description is annotated
     * and the entry is dropped.
     */
    private static final int TICKET_CREATION_ATTEMPTS = 3;
    /**
     * Service name used both by the exporter and by the proxy given to the service desk; the two
     * must match for callbacks to reach this handler.
     */
    private static final String TICKET_RESOLUTION_HANDLER_RMI_ID = "TicketResolutionHandler";

    /**
     * These keys equal the RuleParameter keys declared below; validateParameter compares its
     * argument against them.
     */
    public static final String ticketCategory_annotKey = "ticket.category";
    public static final String ticketSubject_annotKey = "ticket.subject";
    public static final String ticketMessage_annotKey = "ticket.description";
    public static final String ticketAssignee_annotKey = "ticket.assignee";
    public static final String ticketAssigneeGroup_annotKey = "ticket.assigneeGroup";
    public static final String ticketUrgency_annotKey = "ticket.urgency";
    public static final String ticketPriority_annotKey = "ticket.priority";
    public static final String ticketInProgress_annotKey = "ticket.startInProgress";

    /**
     * Display names and descriptions mirror the name and description attributes of the matching
     * RuleParameter annotations.
     */
    public static final String ticketCategory_annotName = "Ticket category";
    public static final String ticketSubject_annotName = "Ticket subject";
    public static final String ticketMessage_annotName = "Ticket message";
    public static final String ticketAssignee_annotName = "Ticket assignee";
    public static final String ticketAssigneeGroup_annotName = "Ticket assignee group";
    public static final String ticketUrgency_annotName = "Ticket urgency";
    public static final String ticketPriority_annotName = "Ticket priority";
    public static final String ticketInProgress_annotName = "Start in progress";

    public static final String ticketCategory_annotDesc = "Category of raised ticket.";
    public static final String ticketSubject_annotDesc = "Subject of raised ticket.";
    public static final String ticketMessage_annotDesc = "Message added to ticket.";
    public static final String ticketAssignee_annotDesc = "Ticket assignee";
    public static final String ticketAssigneeGroup_annotDesc = "Ticket assignee group";
    public static final String ticketUrgency_annotDesc = "Ticket urgency";
    public static final String ticketPriority_annotDesc = "Ticket priority";
    public static final String ticketInProgress_annotDesc = "Change ticket status to IN PROGRESS.";

    /**
     * Device groups, types and selected devices are resolved by createEventFilters into a list of
     * source IP addresses.
     */
    @RuleParameter(key = "device.group", name = "Device group", description = "Filter on source device groups. Leave empty to accept events from all groups.", required = false, type = RuleParameterTypes.DEVICE_GROUPS, value = "", category = RuleParameterCategory.FILTER_ON_SOURCE, multiconfigurable = true)
    private Collection<String> deviceGroups;
    @RuleParameter(key = "device.type", name = "Device type", description = "Filter on source device types. Leave empty to accept events from all types.", required = false, type = RuleParameterTypes.DEVICE_TYPES, value = "", category = RuleParameterCategory.FILTER_ON_SOURCE, multiconfigurable = true)
    private Collection<String> deviceTypes;
    /**
     * Subnet list for SubnetEventFilter; createEventFilters declares a local list with the same
     * name that holds resolved device addresses instead.
     */
    @RuleParameter(key = "device.address", name = "Subnet", description = "Filter on source IP subnet. Specify IP subnet for allowed source devices.", required = false, type = RuleParameterTypes.IP_NETWORK, value = "", category = RuleParameterCategory.FILTER_ON_SOURCE)
    private Collection<String> ipAddresses;
    @RuleParameter(key = "device.name", name = "Selected objects", description = "Filter on allowed source objects (e.g. device, monitor or managed object). Leave empty to accept events from all objects.", required = false, type = RuleParameterTypes.DEVICE_NAMES, value = "", category = RuleParameterCategory.FILTER_ON_SOURCE, multiconfigurable = true)
    private Collection<String> selectedDevices;
    /**
     * Only an explicit true adds UnmanagedOwnerEventFilter; null and false both leave unmanaged
     * owners unfiltered.
     */
    @RuleParameter(key = "device.managed", name = "Ignore unmanaged objects", description = "Turns on/off event processing for unmanaged objects.", required = false, type = RuleParameterTypes.BOOLEAN, value = "", category = RuleParameterCategory.FILTER_ON_SOURCE, multiconfigurable = true)
    private Boolean filterUnmanagedOwner;
    /**
     * Accepted OIDs feed OidEventFilter, while the excluded OIDs below are wrapped in
     * NegEventFilter.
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
     * Null skips the severity filter entirely; the same holds for the listener type below.
     */
    @RuleParameter(key = "event.severity", name = "Event severity", description = "The lowest severity of accepted events. Events of severity lower than this value will not be processed. Leave empty for all severities.", required = false, type = RuleParameterTypes.SEVERITY, value = "", category = RuleParameterCategory.FILTER_ON_EVENT, multiconfigurable = true)
    private Integer queryEventsSeverity;
    @RuleParameter(key = "event.type", name = "Event type", description = "Type of accepted events. Events of type different than this value will not be processed.", required = false, type = RuleParameterTypes.EVENT_LISTENER_TYPE, value = "", category = RuleParameterCategory.FILTER_ON_EVENT, multiconfigurable = true)
    private Integer queryEventsListenerType;
    /**
     * Required; validateParameter reports an empty or null subject. Wildcards are substituted per
     * event before the ticket is created.
     */
    @RuleParameter(key = "ticket.subject", name = "Ticket subject", description = "Subject of raised ticket.", required = true, type = RuleParameterTypes.TEXT, value = "", category = RuleParameterCategory.OUTPUT_ATTRIBUTE, multiconfigurable = true)
    private String ticketSubject;
    @RuleParameter(key = "ticket.category", name = "Ticket category", description = "Category of raised ticket.", required = true, type = RuleParameterTypes.TICKET_CATEGORY, value = "", category = RuleParameterCategory.OUTPUT_ATTRIBUTE, multiconfigurable = true)
    private String ticketCategory;
    @RuleParameter(key = "ticket.description", name = "Ticket message", description = "Message added to ticket.", required = false, type = RuleParameterTypes.TEXT, value = "", category = RuleParameterCategory.OUTPUT_ATTRIBUTE, multiconfigurable = true)
    private String ticketDescription;
    /**
     * Assignee, group, urgency and priority are copied unchanged into every TicketCreationData and
     * then passed straight to createTicket.
     */
    @RuleParameter(key = "ticket.assignee", name = "Ticket assignee", description = "Ticket assignee", required = false, type = RuleParameterTypes.AC_USER, value = "", category = RuleParameterCategory.OUTPUT_ATTRIBUTE, multiconfigurable = true)
    private String assignee;
    @RuleParameter(key = "ticket.assigneeGroup", name = "Ticket assignee group", description = "Ticket assignee group", required = false, type = RuleParameterTypes.AC_USER_GROUP, value = "", category = RuleParameterCategory.OUTPUT_ATTRIBUTE, multiconfigurable = true)
    private String assigneeGroup;
    @RuleParameter(key = "ticket.urgency", name = "Ticket urgency", description = "Ticket urgency", required = false, type = RuleParameterTypes.TICKET_URGENCY, value = "", category = RuleParameterCategory.OUTPUT_ATTRIBUTE, multiconfigurable = true)
    private Long urgencyId;
    @RuleParameter(key = "ticket.priority", name = "Ticket priority", description = "Ticket priority", required = false, type = RuleParameterTypes.TICKET_PRIORITY, value = "", category = RuleParameterCategory.OUTPUT_ATTRIBUTE, multiconfigurable = true)
    private Long priorityId;
    /**
     * The default value keeps the event description; wildcards are replaced from the triggering
     * event in createAlarm.
     */
    @RuleParameter(key = "alarm.description", name = "Alarm description", description = "Description of the generated alarm (available wildcards: %DATE%, %DESC%, %SOURCE%, %VARBIND%).", required = false, type = RuleParameterTypes.TEXT, value = "%DESC%", category = RuleParameterCategory.OUTPUT_ATTRIBUTE)
    private String alarmMessage;
    /**
     * validateParameter fills in a default when it is asked about alarm.severity and this is still
     * null.
     */
    @RuleParameter(key = "alarm.severity", name = "Alarm severity", description = "Severity of the genarated alarm.", required = false, type = RuleParameterTypes.OUTPUT_SEVERITY, value = "", category = RuleParameterCategory.OUTPUT_ATTRIBUTE)
    private Integer alarmSeverity;
    /**
     * Defaults to true; when set, raiseTicket moves each new ticket to the in-progress status
     * after creating it.
     */
    @RuleParameter(key = "ticket.startInProgress", name = "Start in progress", description = "Change ticket status to IN PROGRESS.", required = false, type = RuleParameterTypes.BOOLEAN, value = "true", category = RuleParameterCategory.OUTPUT_ATTRIBUTE, multiconfigurable = true)
    private Boolean startInProgress;

    /**
     * Entries wait here for a ticket or a handler registration. Producers and
     * MissingTicketsCreator both synchronize on this object, so an add blocks while a retry pass,
     * including its remote calls, is running. offer fails once 1000 entries are held.
     */
    public static final BlockingQueue<TicketCreationData> alarmsWithoutTicketQueue =
            new LinkedBlockingQueue<TicketCreationData>(MAX_NUMBER_OF_ALARMS_IN_CACHE);

    /**
     * Guards the one-time static setup below; together with the volatile flag it forms a
     * double-checked initialization.
     */
    private static final ReentrantLock startupInitializationLock = new ReentrantLock();
    /**
     * Volatile so the unlocked first check sees a value written by another constructing thread.
     */
    private static volatile boolean initialized = false;

    /**
     * Inner instance bound to the instance that first ran setup, so retries use that instance's
     * ticket service and log header.
     */
    private static MissingTicketsCreator missingTicketsCreator;
    /**
     * Proxy handed to the service desk with every registration; it addresses the handler exported
     * under TICKET_RESOLUTION_HANDLER_RMI_ID.
     */
    private static TicketResolutionHandlerRmiProxy remoteEndpoint;

    /**
     * Runs the base setup, then performs the shared static initialization exactly once across all
     * instances.
     */
    public RaiseTicketRule(FilterDTO rule,
            Map<String, Object> ruleParameters,
            RemoteServiceManager remoteServiceManager,
            RuleEventWindow eventWindow) {

        super(rule, ruleParameters, remoteServiceManager, eventWindow);

        // Fast path: once initialized is true, later instances skip the lock completely.
        if (!initialized) {
            try {
                startupInitializationLock.lock();
                logger.trace("Static initialization lock acquired");

                // Rechecked under the lock because another thread may have finished setup while
                // this one waited.
                if (!initialized) {
                    logger.debug(getRuleLogHeader() + "Exposing ticket resolution handler.");
                    // Runs before the flag is set. If the export throws, initialized stays false
                    // and the next constructed instance tries the whole setup again.
                    exposeTicketResolutionHandler(ruleParameters);
                    
                    // Set before re-registration and thread start; those steps log their own
                    // failures and never throw, so setup counts as done even when they partly
                    // fail.
                    initialized = true;
                    logger.debug(getRuleLogHeader() + "Registering ticket resolution handlers.");
                    // Must come before the retry thread starts so that failed re-registrations are
                    // already queued when the first pass runs.
                    registerResolutionHandlers();
                    logger.debug(getRuleLogHeader() + "Starting MissingTicketsCreator thread.");
                    startMissingTicketsCreatorThread();
                    logger.debug("Static initialization finished correctly.");
                } else {
                    logger.debug("Static initialization is already done.");
                }
            } catch (Throwable t) {
                // Any failure, such as a missing ed.address or a non-numeric port, aborts
                // construction of this rule with an unchecked exception.
                logger.error("Startup initialization failure: " + t.getMessage(), t);
                throw new RuntimeException(t);
            } finally {
                // Always releases the lock, so a failed setup does not block later instances from
                // retrying.
                startupInitializationLock.unlock();
                logger.trace("Static initialization lock released.");
            }
        } else {
            logger.debug("Static initialization is already done.");
        }
    }

    /**
     * Exports a resolution handler over RMI and builds the matching proxy that the service desk
     * will call back. Reads ed.address (required) and ed.rmiRegistryPort (optional, a numeric
     * string) from the rule parameters.
     */
    private void exposeTicketResolutionHandler(Map<String, Object> ruleParameters) {
        String address = null;
        Integer rmiRegistryPort = null;

        // A missing address is fatal because the proxy could not point anywhere; the exception
        // propagates to the constructor, which rethrows it.
        if (ruleParameters.get("ed.address") == null) {
            String logMessage = "Cannot obtain Event Dispatcher address from configuration file.";
            logger.error(getRuleLogHeader() + logMessage);
            throw new IllegalArgumentException(logMessage);
        } else {
            address = (String)ruleParameters.get("ed.address");
        }
        if (ruleParameters.get("ed.rmiRegistryPort") == null) {
            logger.warn(getRuleLogHeader() + "RMI registry port of Event Dispatcher not specified in configuration file. Default one will be used.");
            rmiRegistryPort = DEFAULT_RMI_REGISTRY_PORT;
        } else {
            // The value is expected as a String; a non-numeric value throws NumberFormatException,
            // which the constructor wraps.
            rmiRegistryPort = Integer.parseInt((String)ruleParameters.get("ed.rmiRegistryPort"));
        }

        String serviceId = TICKET_RESOLUTION_HANDLER_RMI_ID;

        logger.debug(String.format("Creating ticket resolution handler %s:%s (%s)", address, rmiRegistryPort, serviceId));

        // Stored statically before the export, so it is set even if afterPropertiesSet fails
        // below.
        remoteEndpoint = new TicketResolutionHandlerRmiProxy(address, rmiRegistryPort.toString(), serviceId);

        // Spring's RmiServiceExporter binds the handler under serviceId in the registry on this
        // port; afterPropertiesSet performs the actual export.
        RmiServiceExporter exporter = new RmiServiceExporter();
        exporter.setRegistryPort(rmiRegistryPort);
        exporter.setServiceName(serviceId);
        exporter.setService(new RaiseTicketRuleResolutionHandler(serviceManager));
        exporter.setServiceInterface(TicketResolutionHandler.class);

        try {
            // A RemoteException from the export is logged and rethrown unchecked, which fails the
            // constructor.
            exporter.afterPropertiesSet();
            logger.debug(getRuleLogHeader() + "TicketResolutionHandler remote endpoint exposed under following identifier: " + serviceId);
        } catch (RemoteException e) {
            logger.error(e, e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Re-registers the resolution callback for up to 1000 stored alarms, newest first. Any alarm
     * whose registration fails is queued for the retry thread. All errors are logged and
     * swallowed.
     */
    private void registerResolutionHandlers() {
        try {
            logger.debug(getRuleLogHeader() + "Registering ticketResolutionHandlers for already saved alarms.");

            Collection<AlarmDTO> alarms = null;
            FilterSettingsDTO fs = new FilterSettingsDTO();
            // Three conditions, on ticketId and status, whose operator codes are interpreted by
            // the alarm service's filter handling.
            BaseFilterConditionDTO bfc1 = new BaseFilterConditionDTO("ticketId", 7, null);
            BaseFilterConditionDTO bfc2 = new BaseFilterConditionDTO("ticketId", 0, new Long(0L));
            BaseFilterConditionDTO bfc3 = new BaseFilterConditionDTO("status", 5, Integer.valueOf(2));
            
            fs.setFilterConditions(new ArrayList<BaseFilterConditionDTO>());
            fs.getFilterConditions().add(bfc1);
            fs.getFilterConditions().add(bfc2);
            fs.getFilterConditions().add(bfc3);

            // Limits the result to the queue capacity and sorts by date descending, so the newest
            // alarms are kept when more exist.
            fs.setMaxResults((long) MAX_NUMBER_OF_ALARMS_IN_CACHE);
            fs.setSortBy("date");
            fs.setSortAsc(false);

            alarms = ((AlarmService)serviceManager.get(AlarmService.class)).getFiltered(fs);

            if (alarms != null) {
                for (AlarmDTO alarm : alarms) {
                    try {
                        // A false return means the service was unreachable or registerTicket
                        // threw; the alarm keeps its ticket id and only the callback is missing.
                        if (!registerTicketResolutionHandler(alarm.getAlarmId(), alarm.getTicketId())) {
                            // Only the ids are filled in. Because the ticket id is neither null
                            // nor MISSING_TICKET_ID, the retry thread only re-registers and never
                            // reads the empty ticket fields.
                            TicketCreationData tcd = new TicketCreationData(alarm.getAlarmId(), null, null, null, null, null, null, null, null);
                            tcd.setTicketId(alarm.getTicketId());
                            addToMissingTicketsQueue(tcd);
                        }
                    } catch (Throwable t) {
                        // do nothing as registerTicketResolutionHandler already logged exception
                    }
                }
            }

            logger.debug(getRuleLogHeader() + "Missing resolution handlers registration finished.");
        } catch (Throwable t) {
            logger.error(t, t);
        }
    }

    /**
     * Starts MissingTicketsCreator on its own single-thread executor. The loop inside never
     * returns, so this thread is dedicated to it.
     */
    private void startMissingTicketsCreatorThread() {
        missingTicketsCreator = new MissingTicketsCreator(serviceManager);
        // Daemon thread, so the endless retry loop does not keep the JVM alive on shutdown; the
        // name helps identify it in thread dumps.
        Executor ticketCreatorExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r);
                t.setDaemon(true);
                t.setName("MissingTicketsCreatorThread");
                return t;
            }
        });
        ticketCreatorExecutor.execute(missingTicketsCreator);
    }

    /**
     * Queues stored alarms that carry MISSING_TICKET_ID for ticket creation, rebuilding the ticket
     * fields from the event that generated each alarm. Errors are logged, not thrown.
     */
    private void initializeCache() {
        try {
            Collection<AlarmDTO> alarms = null;
            FilterSettingsDTO fs = new FilterSettingsDTO();
            // Selects alarms by ticketId against the sentinel and by status, with operator codes
            // defined by the alarm filter condition class, capped at the queue size, newest first.
            BaseFilterConditionDTO bfc1 = new BaseFilterConditionDTO("ticketId", 4, new Long(MISSING_TICKET_ID));
            BaseFilterConditionDTO bfc2 = new BaseFilterConditionDTO("status", 5, Integer.valueOf(2));

            fs.setFilterConditions(new ArrayList<BaseFilterConditionDTO>());
            fs.getFilterConditions().add(bfc1);
            fs.getFilterConditions().add(bfc2);
            fs.setMaxResults((long) MAX_NUMBER_OF_ALARMS_IN_CACHE);
            fs.setSortBy("date");
            fs.setSortAsc(false);

            logger.debug("Searching active alarms with missing tickets...");
            alarms = ((AlarmService)serviceManager.get(AlarmService.class)).getFiltered(fs);
            if (alarms == null || alarms.isEmpty()) {
                logger.debug("Active alarms with missing tickets not found.");
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug(String.format("Found %d active alarm(s) with missing ticket(s).", alarms.size()));
                }
                for (AlarmDTO alarm : alarms) {
                    // An alarm without a generating event id cannot have its subject or
                    // description rebuilt, so it is skipped with an info log.
                    if (alarm.getEventIdGeneratedBy() != null) {
                        EventDTO createdByEvent = ((EventService)serviceManager.get(EventService.class)).getEventById(alarm.getEventIdGeneratedBy());
                        if (createdByEvent == null) {
                            logger.debug(String.format("Event with id: %d not found.", alarm.getEventIdGeneratedBy()));
                            continue;
                        } else {
                            // Subject and description are substituted from the original event, so
                            // a recreated ticket reads as it would have at first.
                            String subject = substituteWildcards(createdByEvent, this.ticketSubject);
                            String category = this.ticketCategory;
                            String description = substituteWildcards(createdByEvent, this.ticketDescription);

                            TicketCreationData tcd = null;
                            // The rule's filters are ANDed and re-applied, so only alarms whose
                            // event this rule would still accept are queued.
                            if (getEventFilters() != null) {
                                LogicEventFilter filters = new AndEventFilter(getRuleLogHeader());
                                filters.setInternalFilters(getEventFilters());
                                if (filters.filterEvent(createdByEvent)) {
                                    tcd = new TicketCreationData(alarm.getAlarmId(), subject, category, description, assignee, assigneeGroup, urgencyId, priorityId, startInProgress);
                                }
                            } else {
                                tcd = new TicketCreationData(alarm.getAlarmId(), subject, category, description, assignee, assigneeGroup, urgencyId, priorityId, startInProgress);
                            }
                            if (tcd != null) {
                                // Marks the entry as needing a ticket, which sends it down the
                                // creation branch of the retry loop.
                                tcd.setTicketId(MISSING_TICKET_ID);
                                addToMissingTicketsQueue(tcd);
                            }
                        }
                    } else {
                        logger.info(String.format("ID of event which generated alarm with id: %d not found.", alarm.getAlarmId()));
                    }
                }
            }
            logger.debug(getRuleLogHeader() + "Missing tickets cache initialization finished.");
        } catch (Throwable t) {
            logger.error(t, t);
        }
    }

    /**
     * Adds an entry without blocking; if the queue is full the entry is dropped with a warning.
     * For example, with 1000 entries already held, offer returns false and the log reports that
     * the cache is full.
     */
    private void addToMissingTicketsQueue(TicketCreationData tcd) {
        logger.debug("Adding new entry to missing tickets queue.");
        // Holding the queue monitor keeps this add from interleaving with a retry pass, which
        // iterates and removes under the same lock.
        synchronized (alarmsWithoutTicketQueue) {
            if (alarmsWithoutTicketQueue.offer(tcd)) {
                logger.debug(getRuleLogHeader() + "New entry added to queue.");
            } else {
                // A full queue is reported as the cause; any other rejection is logged without a
                // reason.
                logger.warn(getRuleLogHeader() + "Alarm with id: " + tcd.getAlarmId() +
                        " could not be added to cache. " +
                        (alarmsWithoutTicketQueue.size() ==
                            MAX_NUMBER_OF_ALARMS_IN_CACHE ?
                                "Cache is full." :
                                    "Operation failure reason remains unknown."));
            }
        }
    }

    /**
     * Registers remoteEndpoint with the service desk for this ticket and passes the alarm id as
     * callback data. Returns true on success; every failure, including an unavailable service, is
     * logged and turned into false rather than thrown.
     */
    private boolean registerTicketResolutionHandler(Long alarmId, Long ticketId) throws Throwable {
        try {
            ServiceDeskCommunicationService ticketService = getTicketService();
            if (ticketService == null) {
                throw new Exception("Cannot connect to ticket service.");
            }

            logger.debug(getRuleLogHeader() + "Registering resolution handler for alarmId: " + alarmId + " and ticketId: " + ticketId);
            // The alarm id given here is the data object that handleTicketResolved later receives
            // and casts back to Long.
            ticketService.registerTicket(null, ticketId, remoteEndpoint, new Long(alarmId));
        } catch (Throwable t) {
            logger.warn(String.format("Unable to register ticket resolution hander for alarm id: %d and ticket id %d. Error msg: %s", alarmId, ticketId, t.getMessage()));
            return false;
        }

        return true;
    }

    /**
     * Builds the event filters for this rule from its parameters; each filter is added only when
     * its parameter is set. initializeCache combines the list with AND.
     */
    protected List<EventFilter> createEventFilters() {
        // Holds IP addresses of resolved devices; it shadows the subnet field of the same name,
        // which is read through this.ipAddresses below.
        Collection<String> ipAddresses = new ArrayList<String>();
        List<EventFilter> eventFilters = new ArrayList<EventFilter>();
        // Created even when no devices are selected, because its getSelectedDevices result is also
        // used for the device lookup below.
        SourceEventFilter sourceEventFilter = new SourceEventFilter(getRuleLogHeader(), selectedDevices);
        if (selectedDevices != null && !selectedDevices.isEmpty())
            eventFilters.add(sourceEventFilter);

        try {
            // The device service is queried only when groups, types or selected devices are set;
            // otherwise no source IP filter arises from devices.
            if ((this.deviceGroups != null && this.deviceGroups.size() > 0) ||
                    (this.deviceTypes != null && this.deviceTypes.size() > 0) ||
                    (sourceEventFilter.getSelectedDevices() != null && sourceEventFilter.getSelectedDevices().size() > 0)) {

                // Devices matching the types, groups and selected names are resolved to addresses;
                // a lookup failure is logged and leaves the list empty.
                Collection<DeviceDTOLight> devices =
                        ((DeviceService)serviceManager.get(DeviceService.class)).getLightDevicesByFilter(
                                this.deviceTypes,
                                this.deviceGroups,
                                null,
                                sourceEventFilter.getSelectedDevices());

                if (devices != null) {
                    for (DeviceDTOLight device : devices) {
                        if (device.getAddress() != null) {
                            ipAddresses.add(device.getAddress());
                        }
                    }
                }
            }
        } catch (Throwable t) {
            logger.error(t, t);
        }
        // When groups or types are set, the IP filter is added even if no device addresses were
        // found, so the filter then receives an empty list.
        if ((ipAddresses != null && !ipAddresses.isEmpty()) ||
                (this.deviceGroups != null && this.deviceGroups.size() > 0) ||
                (this.deviceTypes != null && this.deviceTypes.size() > 0))
            eventFilters.add(new SourceIpEventFilter(getRuleLogHeader(), ipAddresses));

        if (this.ipAddresses != null && this.ipAddresses.size() > 0)
            eventFilters.add(new SubnetEventFilter(getRuleLogHeader(), this.ipAddresses));

        if (queryEvents != null && queryEvents.size() > 0)
            eventFilters.add(new OidEventFilter(getRuleLogHeader(), queryEvents));
        // Excluded OIDs use the same OID filter with its result negated.
        if (excludedEvents != null && excludedEvents.size() > 0)
            eventFilters.add(new NegEventFilter(getRuleLogHeader(), new OidEventFilter(getRuleLogHeader(), excludedEvents)));
        if (queryEventsDescription != null && !queryEventsDescription.isEmpty())
            eventFilters.add(new DescriptionEventFilter(getRuleLogHeader(), queryEventsDescription));
        if (queryEventsVarBinds != null && !queryEventsVarBinds.isEmpty())
            eventFilters.add(new VarBindsEventFilter(getRuleLogHeader(), queryEventsVarBinds));
        if (queryEventsSeverity != null)
            eventFilters.add(new SeverityEventFilter(getRuleLogHeader(), queryEventsSeverity));
        if (queryEventsListenerType != null)
            eventFilters.add(new ListenerTypeEventFilter(getRuleLogHeader(), queryEventsListenerType));
        // Comparing the Boolean with == true unboxes it; the null check before it prevents a
        // NullPointerException.
        if (filterUnmanagedOwner != null && filterUnmanagedOwner == true)
            eventFilters.add(new UnmanagedOwnerEventFilter(getRuleLogHeader(), (ManagedObjectService)serviceManager.get(ManagedObjectService.class)));

        return eventFilters;
    }

    /**
     * Returns null when the parameter is valid or not checked here, otherwise a map holding an
     * English error message. Subject and category must be non-empty; alarm.severity is never
     * rejected.
     */
    public Map<Locales, String> validateParameter(String parameterAnnotKey) {
        Map<Locales, String> result = null;

        if (parameterAnnotKey.equals(ticketSubject_annotKey)) {
            if (ticketSubject == null || ticketSubject.isEmpty()) {
                if (result == null) {
                    result = new HashMap<Locales, String>();
                }
                result.put(Locales.EN_US, "Ticket subject can't be empty.");
            }
        } else if (parameterAnnotKey.equals(ticketCategory_annotKey)) {
            if (ticketCategory == null || ticketCategory.isEmpty()) {
                if (result == null) {
                    result = new HashMap<Locales, String>();
                }
                result.put(Locales.EN_US, "Ticket category can't be empty.");
            }
        } else if (parameterAnnotKey.equals("alarm.severity")) {
            // Side effect: validation assigns the default severity when none was configured.
            if (alarmSeverity == null) {
                alarmSeverity = 6;
            }
        }

        return result;
    }

    /**
     * Any exception that escapes raiseTicket marks the event as not fitting this rule instead of
     * processed.
     */
    @Override
    public void process(final EventDTO event) {
        try {
            raiseTicket(event);
            // Reached even when ticket creation failed inside raiseTicket, because that failure is
            // caught there and queued for retry.
            eventWindow.markEventAsProcessed(event, filter.getId());
        } catch (Throwable t) {
            logger.error(t, t);
            // Exceptions reaching here come from a null event or from saving the alarm, since
            // ticket and registration errors are handled inside raiseTicket.
            eventWindow.markEvent(event, filter.getId(), RuleEventWindow.EventProcessingStatus.NOT_FIT);
        }
    }

    /**
     * Creates the ticket first, then the alarm that stores its id, then the resolution callback.
     * Any ticket or callback failure is queued for retry instead of being thrown.
     */
    private void raiseTicket(final EventDTO event) throws RemoteException {
        if (event == null) {
            throw new IllegalArgumentException("Event must not be null.");
        }
        // Stays -1, equal to MISSING_TICKET_ID, whenever ticket creation throws, so the alarm is
        // saved with the sentinel.
        long ticketId = -1;

        String subject = substituteWildcards(event, this.ticketSubject);
        String category = this.ticketCategory;
        String description = substituteWildcards(event, this.ticketDescription);

        logger.info(getRuleLogHeader() + "Raising ticket.");
        TicketCreationData tcd = new TicketCreationData(null, subject, category, description, assignee, assigneeGroup, urgencyId, priorityId, startInProgress);
        try {
            // Auto-unboxed from Long. A creation failure is only logged, so the alarm is saved and
            // the event processed regardless.
            ticketId = raiseTicket(tcd);
        } catch (Throwable t) {
            logger.error(t, t);
        }
        tcd.setTicketId(ticketId);

        // The alarm is saved even without a ticket, so the event is never lost; its saved id is
        // then copied into the queue entry so retries can update it.
        AlarmDTO alarm = createAlarm(event, ticketId);
        tcd.setAlarmId(alarm.getAlarmId());

        // No ticket: the queued entry holds the ticket fields, so the retry thread creates the
        // ticket and writes its id onto the alarm.
        if (ticketId == MISSING_TICKET_ID) {
            logger.debug(getRuleLogHeader() + "Ticket was not created. Saving alarm with ticketId = " + MISSING_TICKET_ID);
            addToMissingTicketsQueue(tcd);
        } else {
            try {
                // Ticket exists: if the callback cannot be registered, the same entry is queued
                // and the retry thread only re-registers.
                if (!registerTicketResolutionHandler(alarm.getAlarmId(), alarm.getTicketId())) {
                    addToMissingTicketsQueue(tcd);
                }
            } catch (Throwable t) {
                addToMissingTicketsQueue(tcd);
            }
        }
    }

    /**
     * Creates a ticket from the entry's fields and returns its id. A null entry returns
     * MISSING_TICKET_ID, and an unavailable service throws. Both the event path and the retry
     * thread use this method.
     */
    private Long raiseTicket(TicketCreationData tcd) throws Exception {
        // Returned unchanged when tcd is null, which callers treat as a missing ticket.
        Long ticketId = MISSING_TICKET_ID;
        if (tcd != null) {
            ServiceDeskCommunicationService ticketService = getTicketService();
            if (ticketService == null) {
                throw new Exception("Cannot connect to ticket service");
            } else {
                if (tcd.getAlarmId() != null) {
                    logger.debug(getRuleLogHeader() + "Creating missing ticket for alarm id: " + tcd.getAlarmId());
                } else {
                    logger.debug(getRuleLogHeader() + "Creating new ticket.");
                }
                ticketId = ticketService.createTicket(null,
                        tcd.getSubject(),
                        tcd.getDescription(),
                        tcd.getCategory(),
                        tcd.getUrgencyId(),
                        tcd.getPriorityId(),
                        null,
                        null,
                        tcd.getAssignee(),
                        tcd.getAssigneeGroup());
                // A failure while moving the ticket to in progress is only logged; the ticket id
                // is still returned, so the ticket remains in its initial status.
                if (tcd.getStartInProgress() != null && tcd.getStartInProgress()) {
                    logger.debug(getRuleLogHeader() + String.format("Changing ticket (id: %d) status to IN PROGRESS.", ticketId));
                    try {
                        // The current resolution id is read first because resolveTicket takes it
                        // together with the new status id.
                        long ticketResolutionId = ticketService.getTicketResolution(null, ticketId);
                        ticketService.resolveTicket(null, ticketId, getInProgressStatusId(), ticketResolutionId, false);
                    } catch (Throwable t) {
                        logger.error(t, t);
                    }
                }
                logger.info(getRuleLogHeader() + "Created ticket with id: " + ticketId);
            }
        }
        return ticketId;
    }

    private Long inProgressStatusId = null;
    /**
     * Looks up the id of the in-progress status once per rule instance and caches it. If the
     * service is unavailable the cache stays null and the next call looks it up again.
     */
    private Long getInProgressStatusId() throws Exception {
        if (inProgressStatusId == null) {
            ServiceDeskCommunicationService ticketService = getTicketService();
            if (ticketService != null) {
                inProgressStatusId = ticketService.getStatusId(null, STATUS_IN_PROGRESS_NAME);
            }
        }
        return inProgressStatusId;
    }

    /**
     * Builds the alarm from the event and saves it through the alarm service; the DTO returned by
     * save, which carries the alarm id, is what is returned.
     */
    private AlarmDTO createAlarm(EventDTO event, Long ticketId) {
        logger.debug(getRuleLogHeader() + "Creating new alarm.");
        AlarmDTO newAlarm = new AlarmDTO();

        newAlarm.setDescription(substituteWildcards(event, alarmMessage));
        newAlarm.setSeverity(alarmSeverity);
        // Falls back to the current time when the event has no date.
        newAlarm.setDate(event.getDate() != null ? event.getDate() : new Date());
        // A parent device with id 0 is not attached. When attached without a name, the event's
        // device name is filled in.
        if (event.getParentDevice() != null && event.getParentDevice().getDeviceId() != 0L) {
            newAlarm.setParentDevice(event.getParentDevice());
            if (newAlarm.getParentDevice().getName() == null || newAlarm.getParentDevice().getName().isEmpty()) {
                newAlarm.getParentDevice().setName(event.getDeviceName());
            }
        }
        if (event.getParentMO() != null && event.getParentMO() != 0L) {
            newAlarm.setParentMO(event.getParentMO());
        }
        // The parent device address is preferred over the event's source IP.
        if (event.getParentDevice() != null && event.getParentDevice().getAddress() != null) {
            newAlarm.setSourceIP(event.getParentDevice().getAddress());
        } else {
            newAlarm.setSourceIP(event.getSourceIP());
        }
        // An event id of 0 is treated as not yet stored; the event is saved through the window
        // before its id is read for the alarm.
        if (event.getEventId() == 0) {
            eventWindow.saveEvent(event, (EventService) serviceManager.get(EventService.class));
        }
        newAlarm.setEventIdGeneratedBy(event.getEventId());
        newAlarm.setListenerType(event.getListenerType());
        newAlarm.setEventOID(event.getOid());
        // New alarms start with status 0; the resolution handler later sets 2 and records the time
        // it was cleared.
        newAlarm.setStatus(0);
        if (event.getInfo() != null) {
            newAlarm.setAdditionalInfo(event.getInfo().getInfo());
        }
        // May be MISSING_TICKET_ID, which is how stored alarms without a ticket are recognised at
        // startup.
        newAlarm.setTicketId(ticketId);
        newAlarm = ((AlarmService)this.getService(AlarmService.class)).save(newAlarm);
        logger.debug(getRuleLogHeader() + "Creating new alarm finished. Alarm id = " + newAlarm.getAlarmId());
        return newAlarm;
    }

    /**
     * Exported over RMI. The service desk calls it when a registered ticket is resolved, passing
     * back the alarm id given at registration.
     */
    private class RaiseTicketRuleResolutionHandler implements TicketResolutionHandler {
        private RemoteServiceManager remoteServiceManager;

        public RaiseTicketRuleResolutionHandler(RemoteServiceManager remoteServiceManager) {
            this.remoteServiceManager = remoteServiceManager;
        }

        /**
         * Clears the alarm whose id arrives as data. Non-Long data is logged as invalid, a missing
         * alarm is only logged, and every exception is logged, never thrown back to the caller.
         */
        public void handleTicketResolved(Long ticketId, Object data) {
            try {
                // instanceof is already false for null, so any Long other than an alarm id would
                // still be treated as one.
                if (data != null && data instanceof Long) {
                    Long alarmId = (Long)data;
                    if (alarmId != null) {
                        AlarmDTO alarm =((AlarmService)remoteServiceManager.get(AlarmService.class)).getAlarmById(alarmId);
                        if (alarm != null) {
                            logger.info(String.format("Ticket resolution handler is clearing alarm with id: %d for resolved ticket id: %d",
                                    alarmId, ticketId));
                            // An alarm already in status 2 is left unchanged, so repeated
                            // callbacks for the same ticket are harmless.
                            if (alarm.getStatus() != 2) {
                                alarm.setStatus(2);
                                alarm.setClearedOn(new Date());
                                // The ticket id is removed from the cleared alarm.
                                alarm.setTicketId(null);
                                ((AlarmService)remoteServiceManager.get(AlarmService.class)).save(alarm);
                            } else {
                                logger.debug(String.format("Alarm with id: %d is already cleared.", alarmId));
                            }
                        } else {
                            logger.debug(String.format("Alarm with id: %d not found.", alarmId));
                        }
                    }
                } else {
                    RaiseTicketRule.this.logger.warn("Ticket resolution data is invalid.");
                }
            } catch (Throwable t) {
                logger.error(t, t);
            }
        }
    }

    /**
     * One pending ticket or registration. The ticket fields are fixed at creation, while alarmId
     * and ticketId are filled in as the ticket and the alarm come into being.
     */
    public class TicketCreationData {
        private Long alarmId;
        private Long ticketId;
        private final String subject;
        private final String category;
        private final String description;
        private final String assignee;
        private final String assigneeGroup;
        private final Long urgencyId;
        private final Long priorityId;
        private final Boolean startInProgress;
        /**
         * Retry counter, incremented only by MissingTicketsCreator while it holds the queue lock.
         */
        private int attempt = 0;
        private TicketCreationData(Long alarmId,
                String subject,
                String category,
                String description,
                String assignee,
                String assigneeGroup,
                Long urgencyId,
                Long priorityId,
                Boolean startInProgress) {
            this.alarmId = alarmId;
            this.subject = subject;
            this.category = category;
            this.description = description;
            this.assignee = assignee;
            this.assigneeGroup = assigneeGroup;
            this.urgencyId = urgencyId;
            this.priorityId = priorityId;
            this.startInProgress = startInProgress;
        }
        public String getSubject() {
            return subject;
        }
        public String getCategory() {
            return category;
        }
        public String getDescription() {
            return description;
        }
        public String getAssignee() {
            return assignee;
        }
        public String getAssigneeGroup() {
            return assigneeGroup;
        }
        public Long getUrgencyId() {
            return urgencyId;
        }
        public Long getPriorityId() {
            return priorityId;
        }
        public Boolean getStartInProgress() {
            return startInProgress;
        }
        public Long getAlarmId() {
            return alarmId;
        }
        public void setAlarmId(Long alarmId) {
            this.alarmId = alarmId;
        }
        public Long getTicketId() {
            return ticketId;
        }
        public void setTicketId(Long ticketId) {
            this.ticketId = ticketId;
        }
    }

    /**
     * Retry loop over the shared queue. Each pass either creates a missing ticket and writes it
     * onto the alarm, or re-registers the callback. Entries are removed on success or after three
     * failed attempts. Passes are five minutes apart, and the first runs as soon as the thread
     * starts.
     */
    private class MissingTicketsCreator implements Runnable {

        /**
         * Its own logger, which shadows the outer rule's logger inside this class.
         */
        private final Logger logger = Logger.getLogger(MissingTicketsCreator.class);
        private RemoteServiceManager remoteServiceManager;

        private MissingTicketsCreator(RemoteServiceManager remoteServiceManager) {
            this.remoteServiceManager = remoteServiceManager;
        }

        @Override
        public void run() {
            // Never exits: every exception is logged and the sleep in finally runs after each
            // pass, failed or not.
            while (true) {
                try {
                    logger.info("Creating missing tickets started.");
                    // The whole pass runs under the queue lock, so addToMissingTicketsQueue calls
                    // wait until it ends.
                    synchronized(alarmsWithoutTicketQueue) {
                        Iterator<TicketCreationData> iterator = alarmsWithoutTicketQueue.iterator();
                        while (iterator.hasNext()) {
                            TicketCreationData tcd = iterator.next();
                            try {
                                // Counted before the work, so the fourth visit takes the give-up
                                // branch. For example, attempts 1, 2 and 3 retry, then on attempt
                                // 4 the alarm is annotated and the entry removed, about fifteen
                                // minutes after the first pass.
                                tcd.attempt++;
                                if (tcd.attempt > TICKET_CREATION_ATTEMPTS) {
                                    logger.debug("Updating alarm description.");

                                    // A real ticket id means only the callback was missing, so the
                                    // appended note reflects that; otherwise the note says no
                                    // ticket was created.
                                    if (tcd.getTicketId() != null && tcd.getTicketId() != MISSING_TICKET_ID) {
                                        try {
                                            logger.debug("Updating alarm description.");
                                            AlarmDTO alarm = ((AlarmService)remoteServiceManager.get(AlarmService.class)).getAlarmById(tcd.getAlarmId());
                                            alarm.setDescription((alarm.getDescription() != null ? alarm.getDescription() : "") +
                                                    " [Cannot register resolution handler for a ticket assigned to this alarm.]");
                                            alarm = ((AlarmService)remoteServiceManager.get(AlarmService.class)).save(alarm);
                                        } catch (Throwable tt) {
                                            logger.error(tt, tt);
                                        }
                                    } else {
                                        try {
                                            AlarmDTO alarm = ((AlarmService)remoteServiceManager.get(AlarmService.class)).getAlarmById(tcd.getAlarmId());
                                            alarm.setDescription((alarm.getDescription() != null ? alarm.getDescription() : "") +
                                                    " [Cannot create a ticket for this alarm.]");
                                            alarm = ((AlarmService)remoteServiceManager.get(AlarmService.class)).save(alarm);
                                        } catch (Throwable tt) {
                                            logger.error(tt, tt);
                                        }
                                    }
                                    logger.warn(String.format("Cannot create ticket or register its resolution handler for alarm id: %d.", tcd.getAlarmId()));
                                    // Removed whether or not the alarm update succeeded, so a
                                    // failed entry is never retried beyond the limit.
                                    iterator.remove();
                                } else {
                                    // Now, ticket is missing or registration of resolution handler is missing
                                    if (tcd.getTicketId() == null || tcd.getTicketId() == MISSING_TICKET_ID) {
                                        // Ticket is missing
                                        Long ticketId = RaiseTicketRule.this.raiseTicket(tcd);
                                        // Kept on the entry so a later pass sees a real id and
                                        // only retries registration; if raiseTicket threw, the
                                        // catch below leaves the entry as it was.
                                        tcd.setTicketId(ticketId);

                                        // Saving ticketId with an alarm
                                        // Test if alarm exists
                                        logger.debug(String.format("Assigning ticket id: %d to alarm with id: %d.", ticketId, tcd.getAlarmId()));
                                        // The alarm is reloaded to store the new ticket id; if it
                                        // no longer exists the ticket stays created but unlinked,
                                        // and the entry is removed.
                                        AlarmDTO alarm = ((AlarmService)remoteServiceManager.get(AlarmService.class)).getAlarmById(tcd.getAlarmId());
                                        if (alarm != null) {
                                            alarm.setTicketId(ticketId);
                                            alarm = ((AlarmService)remoteServiceManager.get(AlarmService.class)).save(alarm);

                                            // continue skips the removal below, so the entry stays
                                            // queued with its ticket id and the next pass only
                                            // re-registers.
                                            if (!RaiseTicketRule.this.registerTicketResolutionHandler(tcd.getAlarmId(), tcd.getTicketId())) {
                                                continue;        // try again in next cycle
                                            }
                                        } else {
                                            // Alarm does not exist
                                            logger.debug(String.format("Alarm with id: %d not found.", tcd.getAlarmId()));
                                        }
                                    } else {
                                        // Ticket is OK, only registration of resolution handler is missing
                                        if (!RaiseTicketRule.this.registerTicketResolutionHandler(tcd.getAlarmId(), tcd.getTicketId())) {
                                            continue;        // try again in next cycle
                                        }
                                    }
                                    // Reached after success, or after a missing alarm; either way
                                    // the entry needs no further work.
                                    iterator.remove();
                                }
                            } catch (Throwable t) {
                                logger.error(t, t);
                            }
                        }
                    }
                } catch (Throwable t) {
                    logger.error(t, t);
                } finally {
                    try {
                        // Also runs after a failed pass. An interrupt only cuts the wait short and
                        // is logged; the loop goes on.
                        TimeUnit.MINUTES.sleep(5);
                    } catch (InterruptedException e) {
                        logger.info("MissingTicketsCreator sleeping interrupted.");
                    }
                }
            }
        }

    }
}
