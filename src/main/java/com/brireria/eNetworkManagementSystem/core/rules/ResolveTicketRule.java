/*
 * Clears matching active alarms when an accepted event arrives, and moves the service-desk tickets
 * attached to those alarms to a resolved (and optionally closed) status. process calls
 * resolveTicket, which finds the active alarms of the event's managed object, matches them by
 * alarm OID and an optional varbind regex, and marks them cleared by the event. It then hands each
 * attached ticket to resolve and saves the alarms in one batch. Tickets that fail, or whose ticket
 * does not exist yet, go into a bounded static queue shared by all instances. A single daemon
 * thread, started by the first instance constructed, walks that queue every five minutes and
 * retries each entry, while every new instance also refills the queue from stored alarms found by
 * a status and ticket-id search.
 */
package com.brireria.eNetworkManagementSystem.core.rules;

import com.brireria.commons.communication.serviceDesk.service.ServiceDeskCommunicationService;
import com.brireria.core.dto.BaseFilterConditionDTO;
import com.brireria.core.dto.FilterSettingsDTO;
import com.brireria.eNetworkManagementSystem.core.dto.AlarmDTO;
import com.brireria.eNetworkManagementSystem.core.dto.EventDTO;
import com.brireria.eNetworkManagementSystem.core.dto.FilterDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ManagedObjectDTO;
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

@Rule(name="Resolve ticket", description="Clears alarm and resolves connected ticket.", 
		multiconfigurable=true)
public class ResolveTicketRule extends AbstractTicketRule {

	/**
	 * Used twice: as the capacity of the shared unresolved-tickets queue, and as the maximum
	 * number of alarms fetched by initializeCache, so a startup search can never return more
	 * entries than the queue can hold.
	 */
	private static final int MAX_NUMBER_OF_ALARMS_IN_CACHE = 1000;
	/**
	 * Status names are turned into service-desk status ids once per instance by
	 * getResolvedStatusId and getClosedStatusId.
	 */
	private static final String STATUS_RESOLVED_NAME = "RESOLVED";
	private static final String STATUS_CLOSED_NAME = "CLOSED";
	/**
	 * An entry is dropped once its attempt counter reaches this value, but only when an attempt
	 * throws; an entry whose resolve returns false is retried without limit.
	 */
	private static final int TICKET_RESOLUTION_ATTEMPTS = 3;

	/**
	 * Key of setting "Alarm's event OID".
	 */
	public static final String alarmOids_annotKey = "clearAlarm.alarmOids";

	/**
	 * Key of setting "Ticket status".
	 */
	public static final String ticketStatus_annotKey = "ticket.status";

	/**
	 * Key of setting "Resolution".
	 */
	public static final String ticketResolution_annotKey = "ticket.resolution";

	/**
	 * Key of setting "Close".
	 */
	public static final String ticketClose_annotKey = "ticket.close";

	/**
	 * Name of setting "Alarm's event OID".
	 */
	public static final String alarmOids_annotName = "Alarm OID(s)";
	public static final String ticketStatus_annotName = "Ticket status";
	public static final String ticketResolution_annotName = "Resolution";
	public static final String ticketClose_annotName = "Close ticket";

	/**
	 * Description of setting "Alarm's event OID".
	 */
	public static final String alarmOids_annotDesc = "OID of alarms to be cleared by processed event.";
	public static final String ticketStatus_annotDesc = "Ticket status.";
	public static final String ticketResolution_annotDesc = "Ticket resolution.";
	public static final String ticketClose_annotDesc = "Close ticket.";

	/**
	 * Key of setting "Alarm event variable bindings".
	 */
	public static final String alarmVarBinds_annotKey = "clearAlarm.varBinds";

	/**
	 * Name of setting "Alarm event variable bindings".
	 */
	public static final String alarmVarBinds_annotName = "Alarm variable bindings.";

	/**
	 * Description of setting "Alarm event variable bindings".
	 */
	public static final String alarmVarBinds_annotDesc = "Regular expresion on 'Additional Info' of alarms. "
		+ "This field is typically used to convey SNMP variable bindings. "
		+ "Leave empty to skip filtering.";

	/**
	 * Groups of devices affected by the rule.
	 */
	@RuleParameter(
			key="device.group", 
			name="Device group", 
			description="Filter on source device groups. Leave empty to accept "
				+ "events from all groups.",
			required=false,
			type=RuleParameterTypes.DEVICE_GROUPS, 
			value="", multiconfigurable=true,
			category=RuleParameterCategory.FILTER_ON_SOURCE)
	private Collection<String> deviceGroups;

	/**
	 * Types of devices affected by the rule.
	 */
	@RuleParameter(
			key="device.type", 
			name="Device type", description="Filter on source device types. Leave empty to accept "
				+ "events from all types.",
			required=false,
			type=RuleParameterTypes.DEVICE_TYPES, 
			value="", multiconfigurable=true, 
			category=RuleParameterCategory.FILTER_ON_SOURCE)
	private Collection<String> deviceTypes;

	/**
	 * Collection of IPs of addresses of devices affected by the rule.
	 */
	@RuleParameter(
			key="device.address", 
			name="Subnet", 
			description="Filter on source IP subnet. Specify IP subnet for allowed source devices.",
			required=false,
			type=RuleParameterTypes.IP_NETWORK, 
			value="",
			category=RuleParameterCategory.FILTER_ON_SOURCE)
	private Collection<String> ipAddresses;
	
	/**
	 * List of devices affected by the rule.
	 */
	@RuleParameter(
			key="device.name", 
			name="Selected objects", 
			description="Filter on allowed source objects (e.g. device, monitor or managed object)."
				+ " Leave empty to accept events from all objects.",
			required=false,
			type=RuleParameterTypes.DEVICE_NAMES, 
			value="", multiconfigurable=true,
			category=RuleParameterCategory.FILTER_ON_SOURCE)
	private Collection<String> selectedDevices;
	
	/**
	 * Filter unmanaged devices or don't.
	 */
	@RuleParameter(
			key="device.managed", 
			name="Ignore unmanaged objects", 
			description="Turns on/off event processing for unmanaged objects.",
			required=false,
			type=RuleParameterTypes.BOOLEAN, 
			value="", multiconfigurable=true,
			category=RuleParameterCategory.FILTER_ON_SOURCE)
	private Boolean filterUnmanagedOwner;

	/**
	 * Collection of Event OIDs which are allowed to pass rule's filtering.
	 */
	@RuleParameter(
			key="event.oid", 
			name="Event OID", 
			description="SNMP OID of triggering event(s). "
				+ "Leave empty to accept all OIDs.", 
			required=false, 
			type=RuleParameterTypes.EVENT_OIDS, 
			value="", multiconfigurable=true,
			category=RuleParameterCategory.FILTER_ON_EVENT)
	private Collection<String> queryEvents;
	
	/**
	 * Events whose OID is in this collection are rejected: createEventFilters wraps an
	 * OidEventFilter over these OIDs in a NegEventFilter.
	 */
	@RuleParameter(
			key="event.excluded.oid", 
			name="Excluded event OID", 
			description="SNMP OID of excluded event(s). "
					+ "Leave empty to accept all OIDs.", 
			required=false, 
			type=RuleParameterTypes.EVENT_OIDS, 
			value="",
			category=RuleParameterCategory.FILTER_ON_EVENT)
	private Collection<String> excludedEvents;

	/**
	 * Regular expresion expected to be used for filtering event's description.
	 */
	@RuleParameter(
			key="event.description", 
			name="Event description", 
			description="Regular expresion on 'Description' of incoming event. "
				+ "Leave empty to skip filtering.",
			required=false, 
			type=RuleParameterTypes.STRING, 
			value="", multiconfigurable=true,
			category=RuleParameterCategory.FILTER_ON_EVENT)
	private String queryEventsDescription;

	/**
	 * Regular expresion expected to be used for filtering event's variable bindings.
	 */
	@RuleParameter(
			key="event.varBinds",
			name="Event variable bindings", 
			description="Regular expresion on 'Additional Info' of incoming event. "
				+ "This field is typically used to convey SNMP variable bindings. "
				+ "Leave empty to skip filtering.",
			required=false, 
			type=RuleParameterTypes.VARIABLE_BINDING,
			value="", multiconfigurable=true,
			category=RuleParameterCategory.FILTER_ON_EVENT)
	private String queryEventsVarBinds;
	
	/**
	 * The lowest severity of accepted events.
	 */
	@RuleParameter(
			key="event.severity", 
			name="Event severity", 
			description="The lowest severity of accepted events. Events of severity "
				+ "lower than this value will not be processed. Leave empty for all severities.",
			required=false, type=RuleParameterTypes.SEVERITY,
			value="",
			multiconfigurable=true,
			category=RuleParameterCategory.FILTER_ON_EVENT)
	private Integer queryEventsSeverity;

	/**
	 * Type of accepted events.
	 */
	@RuleParameter(
			key="event.type",
			name="Event type",
			description="Type of accepted events. Events of type different than "
				+ "this value will not be processed.",
			required=false, 
			type=RuleParameterTypes.EVENT_LISTENER_TYPE,
			value="", 
			multiconfigurable=true,
			category=RuleParameterCategory.FILTER_ON_EVENT)
	private Integer queryEventsListenerType;

	/**
	 * OID of alarms to be cleared by processed event.
	 */
	@RuleParameter(
			key=alarmOids_annotKey, 
			name=alarmOids_annotName, 
			description=alarmOids_annotDesc, 
			required=true, 
			type=RuleParameterTypes.EVENT_OIDS, 
			value="", multiconfigurable=true,
			category=RuleParameterCategory.CONFIGURATION)
	private Collection<String> alarmOids;

	/**
	 * Ticket resolution.
	 */
	@RuleParameter(
			key=ticketResolution_annotKey, 
			name=ticketResolution_annotName, 
			description=ticketResolution_annotDesc, 
			required=false,
			type=RuleParameterTypes.TICKET_RESOLUTION, 
			value="", multiconfigurable=true,
			category=RuleParameterCategory.OUTPUT_ATTRIBUTE)
	private Long resolutionId;

	/**
	 * Close ticket.
	 */
	@RuleParameter(
			key=ticketClose_annotKey, 
			name=ticketClose_annotName, 
			description=ticketClose_annotDesc, 
			required=false,
			type=RuleParameterTypes.BOOLEAN, 
			value="true", multiconfigurable=true,
			category=RuleParameterCategory.OUTPUT_ATTRIBUTE)
	private Boolean close;

	/**
	 * Regular expresion expected to be used for filtering alarm's variable bindings.
	 * This filter is usually needed to specify which alarm should be cleared (when more than on
	 * occurrence of event OID is possible).
	 */
	@RuleParameter(
			key=alarmVarBinds_annotKey,
			name=alarmVarBinds_annotName, 
			description=alarmVarBinds_annotDesc,
			required=false, 
			type=RuleParameterTypes.VARIABLE_BINDING,
			value="", multiconfigurable=true,
			category=RuleParameterCategory.CONFIGURATION)
	private String alarmVarBinds;

	/**
	 * Queue of tickets waiting for resolution by the resolver thread.
	 */
	public final static BlockingQueue<TicketResolutionData> unresolvedTicketsQueue = 
			new LinkedBlockingQueue<TicketResolutionData>(MAX_NUMBER_OF_ALARMS_IN_CACHE);
	/**
	 * Guards the one-time start of the resolver thread across all instances; it is taken only when
	 * the unlocked check of initialized fails.
	 */
	private static final ReentrantLock startupInitializationLock = new ReentrantLock();

	/**
	 * Volatile, so the unlocked first check in the constructor sees the true value written under
	 * the lock by another thread.
	 */
	private volatile static boolean initialized = false;
	/**
	 * Created once by the rule instance that started it; each queued entry is resolved through the
	 * rule instance that queued it, with that instance's ticket service, resolution id and close flag.
	 */
	private static TicketResolver ticketResolver;

	public ResolveTicketRule(FilterDTO rule, Map<String, Object> ruleParameters, 
			RemoteServiceManager serviceManager, RuleEventWindow eventWindow) {
		// The superclass constructor runs first, so serviceManager and the injected settings such
		// as alarmOids and resolutionId are available to initializeCache below.
		super(rule, ruleParameters, serviceManager, eventWindow);
		
		if (!initialized) {
			try {
				startupInitializationLock.lock();
				logger.trace("Static initialization lock acquired");
				// Double-checked locking: the second (inside lock) validation.
				if (!initialized) {
					logger.debug("Starting TicketResolverThread.");
					// If starting the thread throws, initialized stays false and the exception is
					// rethrown as a RuntimeException, so the next constructed instance tries
					// again.
					startTicketResolverThread();
					initialized = true;
					logger.debug("Static initialization finished correctly.");
				} else {
					logger.debug("Static initialization is already done.");
				}
			} catch (Throwable t) {
				logger.error("Startup initialization failure: " + t.getMessage(), t);
				throw new RuntimeException(t);
			} finally {
				startupInitializationLock.unlock();
				logger.trace("Static initialization lock released.");
			}
		} else {
			logger.debug("Static initialization is already done.");
		}
		// Runs for every instance, after the resolver thread is already running. Several instances
		// can therefore queue the same alarm, because offer does not look for an existing entry
		// with that alarm id.
		initializeCache();
	}

	private void startTicketResolverThread() {
		ticketResolver = new TicketResolver(serviceManager);
		// A single-thread executor whose only thread is a daemon, so the endless resolver loop
		// does not keep the JVM alive on shutdown.
		Executor ticketResolverExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r);
				t.setDaemon(true);
				t.setName("TicketResolverThread");

				return t;
			}
		});
		// run never returns, so this executor's one thread stays occupied by the resolver for its
		// whole life.
		ticketResolverExecutor.execute(ticketResolver);
	}

	/**
	 * Initializes cache by adding all unresolved tickets. Runs when the rule is made, so that
	 * tickets left pending by an earlier run are queued again.
	 */
	private void initializeCache() {
		try {
			Collection<AlarmDTO> alarms = null;
			FilterSettingsDTO filterSettings = new FilterSettingsDTO();
			// The status value 2 is the one resolveTicket writes when it clears an alarm. The
			// other numeric arguments are operator codes of the filter DTO and are passed on as
			// they are.
			BaseFilterConditionDTO statusCondition = new 
					BaseFilterConditionDTO("status", 4, 2);
			BaseFilterConditionDTO ticketIdCondition = new
					BaseFilterConditionDTO("ticketId", 7, null);

			filterSettings.setFilterConditions(new ArrayList<BaseFilterConditionDTO>());
			filterSettings.getFilterConditions().add(statusCondition);
			filterSettings.getFilterConditions().add(ticketIdCondition);
			// Newest alarms come first (date, descending), so when more than 1000 alarms match,
			// the oldest are the ones left out.
			filterSettings.setMaxResults((long) MAX_NUMBER_OF_ALARMS_IN_CACHE);
			filterSettings.setSortBy("date");
			filterSettings.setSortAsc(false);
			
			logger.debug("Searching cleared alarms with unresolved tickets...");

			alarms = serviceManager.get(AlarmService.class).getFiltered(filterSettings);

			if (alarms != null && !alarms.isEmpty()) {
				if (logger.isDebugEnabled())
					logger.debug(String.format("Found %d alarm(s) with unresolved ticket(s).", alarms.size()));

				// Same alarm matching as in resolveTicket (OID set plus an optional varbind
				// regex), except that the varbind filter gets no incoming event info, because
				// there is no triggering event here.
				AndEventFilter andEventFilter = new AndEventFilter(this.getRuleLogHeader());
				OidEventFilter oidEventFilter = new OidEventFilter(this.getRuleLogHeader(), alarmOids);

				if (alarmVarBinds != null && !alarmVarBinds.trim().isEmpty()) {
					VarBindsEventFilter varBindsEventFilter = 
							new VarBindsEventFilter(this.getRuleLogHeader(), alarmVarBinds);
					
					andEventFilter.setInternalFilters(new EventFilter[] {oidEventFilter, varBindsEventFilter});
				} else {
					andEventFilter.setInternalFilters(new EventFilter[] {oidEventFilter});
				}

				// One scratch EventDTO is reused for every alarm: the alarm's OID and additional
				// info are copied in so that event filters can test alarms.
				EventDTO tempEvent = new EventDTO();
				
				for (AlarmDTO alarm : alarms) {
					tempEvent.setOid(alarm.getEventOID());
					tempEvent.setInfoText(alarm.getAdditionalInfo());
					if (andEventFilter.filterEvent(tempEvent)) {
						logger.debug("Alarm OID does match specified alarm OID filter and varbinds filter.");
						if (alarm.getEventIdClearedBy() != null) {
							EventDTO clearedByEvent = serviceManager.get(EventService.class).
									getEventById(alarm.getEventIdClearedBy());
							if (clearedByEvent != null) {
								// The event that cleared the alarm is re-checked against this
								// rule's own source and event filters, so an instance only
								// re-queues alarms it would itself have cleared. With no filters
								// at all, every matching alarm is queued.
								if (this.getEventFilters() != null) {
									LogicEventFilter filters = new AndEventFilter(this.getRuleLogHeader());
									filters.setInternalFilters(this.getEventFilters());

									if (filters.filterEvent(clearedByEvent)) {
										addToUnresolvedTicketsQueue(alarm);
									} else {
										logger.debug("Event which cleared an alarm was filtered by rule filters.");
									}
								} else {
									logger.debug("Rule event filters not found.");
									addToUnresolvedTicketsQueue(alarm);
								}
							} else {
								logger.debug(String.format("Event with id: %d not found.", alarm.getEventIdClearedBy()));
							}
						} else {
							logger.debug(String.format("ID of event which cleared alarm with id: %d not found.", alarm.getAlarmId()));
						}
					} else {
						logger.debug("Alarm OID doesn't match specified alarm OID filter or varbinds filter.");
					}
				}
			} else {
				logger.debug("Cleared alarms with unresolved tickets not found.");
			}
		} catch (Throwable t) {
			// Any failure, for example a service lookup error, is only logged, so construction
			// still completes with a partially filled or empty queue.
			logger.error(t, t);
		}
	}

	/**
	 * Queues the alarm with this instance's resolutionId and a null status id. The ticket id may
	 * be -1 when the ticket does not exist yet; the resolver then keeps the entry until the
	 * alarm's stored ticket id changes.
	 */
	private void addToUnresolvedTicketsQueue(AlarmDTO alarm) {
		logger.debug(String.format("Adding new entry to unresolved tickets queue. Alarm id: %d, ticket id: %s",
				alarm.getAlarmId(), 
				alarm.getTicketId() != -1 ? alarm.getTicketId() : "(ticket not created yet)"));

		// synchronized with the resolver thread, which iterates over the queue
		synchronized(unresolvedTicketsQueue) {
			// offer does not block: when the queue already holds 1000 entries it returns false and
			// the alarm is only logged as not cached.
			if (unresolvedTicketsQueue.offer(new TicketResolutionData(
					alarm.getTicketId(), alarm.getAlarmId(), null, resolutionId))) {
				logger.debug("New entry added to unresolved tickets queue.");
			} else {
				logger.warn(getRuleLogHeader() + "Ticket with id: " + (alarm.getTicketId() != -1 ? alarm.getTicketId() : "(ticket not created yet)") 
						+ " could not be added to cache. " +
						(unresolvedTicketsQueue.size() == MAX_NUMBER_OF_ALARMS_IN_CACHE ? "Cache is full." : "Operation failure reason remains unknown."));
			}
		}
	}

	@Override
	protected List<EventFilter> createEventFilters() {
		// Holds the device addresses found for the configured groups, types and names. It shadows
		// the field of the same name, which holds the subnet setting used further down.
		Collection<String> ipAddresses = new ArrayList<>();
		List<EventFilter> eventFilters = new ArrayList<>();
		
		// Built unconditionally because its getSelectedDevices result feeds the device lookup
		// below, but it is added as a filter only when names were selected.
		SourceEventFilter sourceEventFilter = new SourceEventFilter(getRuleLogHeader(), this.selectedDevices);
		if (this.selectedDevices != null && !this.selectedDevices.isEmpty()) {
			eventFilters.add(sourceEventFilter);
		}
		
		try {
			if ((this.deviceGroups != null && this.deviceGroups.size() > 0) || 
					(this.deviceTypes != null && this.deviceTypes.size() > 0) ||
					(sourceEventFilter.getSelectedDevices() != null && sourceEventFilter.getSelectedDevices().size() > 0)) {
			
				// Groups, types and selected names are turned into device addresses and matched by
				// source IP. If the lookup throws, the error is only logged and the IP filter
				// holds only the addresses found, so group and type settings still restrict.
				Collection<DeviceDTOLight> devices = serviceManager.get(DeviceService.class).
						getLightDevicesByFilter(this.deviceTypes, this.deviceGroups, null,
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
		
		// Example: with a device group set but no device in it having an address, an IP filter
		// with an empty address list is still added. With only selected names and no addresses
		// found, matching is left to the SourceEventFilter alone.
		if ((ipAddresses != null && !ipAddresses.isEmpty()) ||
				(this.deviceGroups != null && this.deviceGroups.size() > 0) ||
				(this.deviceTypes != null && this.deviceTypes.size() > 0)) {
			eventFilters.add(new SourceIpEventFilter(getRuleLogHeader(), ipAddresses));
		}
		
		if (this.ipAddresses != null && this.ipAddresses.size() > 0) {
			eventFilters.add(new SubnetEventFilter(getRuleLogHeader(), this.ipAddresses));
		}
		
		if (queryEvents != null && queryEvents.size() > 0) {
			eventFilters.add(new OidEventFilter(getRuleLogHeader(), queryEvents));
		}
		
		if (excludedEvents != null && excludedEvents.size() > 0) {
			eventFilters.add(new NegEventFilter(getRuleLogHeader(), new OidEventFilter(getRuleLogHeader(), excludedEvents)));
		}

		// The description and varbind settings are skipped only when empty. A value of only spaces
		// is still compiled into a filter, unlike alarmVarBinds, which is trimmed before the
		// check.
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
		
		// Only an explicit true adds the filter; null and false both leave unmanaged owners
		// unfiltered.
		if (filterUnmanagedOwner != null && filterUnmanagedOwner) {
			eventFilters.add(new UnmanagedOwnerEventFilter(getRuleLogHeader(), 
					(ManagedObjectService) serviceManager.get(ManagedObjectService.class)));
		}
		
		return eventFilters;
	}

	@Override
	public Map<Locales, String> validateParameter(String parameterAnnotKey) {
		// Only the alarm OID setting is checked. A null return means the parameter is valid;
		// otherwise a map with an EN_US message is returned.
		if (parameterAnnotKey != null && parameterAnnotKey.equals(alarmOids_annotKey)) {
			// validating "Alarm OID(s)" - collection must not be null or empty
			if (alarmOids == null || alarmOids.isEmpty()) {
				logger.warn("Collection of alarm OIDs is null or empty.");
				Map<Locales, String> result = new HashMap<Locales, String>();
				result.put(Locales.EN_US, "Alarm OID filter was not specified.");
				return result;
			}
		}

		return null;
	}

	@Override
	public void process(EventDTO event) {
		try {
			resolveTicket(event);
			
			// Reached only when resolveTicket did not throw, including its early returns for a
			// missing service or an unknown managed object, which also mark the event processed.
			eventWindow.markEventAsProcessed(event, filter.getId());
		} catch (Throwable t) {
			logger.error(t, t);
			// Null events, events without a parent MO, an empty alarm OID setting, and any error
			// from saving alarms all end here.
			eventWindow.markEvent(event, filter.getId(), RuleEventWindow.EventProcessingStatus.NOT_FIT);
		}
	}

	/**
	 * Searches for all non-cleared alarms of the event's managed object matching specified alarm OID
	 * and clears (updates) these alarms. Then tries to resolve tickets related to these alarms.
	 */
	private void resolveTicket(EventDTO event) {
		if (event == null)
			throw new IllegalArgumentException("Event must not be null.");

		if (event.getParentMO() == null)
			throw new IllegalArgumentException("Event parent MO must not be null.");

		if (alarmOids == null || alarmOids.isEmpty())
			throw new RuntimeException("Alarm OIDs must not be null or empty.");

		ManagedObjectService moService = (ManagedObjectService) serviceManager.get(ManagedObjectService.class);
		AlarmService alarmService = (AlarmService) serviceManager.get(AlarmService.class);
		EventService eventService = (EventService) serviceManager.get(EventService.class);

		if (moService == null) {
			logger.error("Managed object service not found in rule service manager. Event processing skipped.");
			return;
		}

		if (alarmService == null) {
			logger.error("Alarm service not found in rule service manager. Event processing skipped.");
			return;
		}

		if (eventService == null) {
			logger.error("Event service not found in rule service manager. Event processing skipped.");
			return;
		}

		ManagedObjectDTO mo = moService.getManagedObjectById(event.getParentMO());
		if (mo != null) {
			Collection<ManagedObjectDTO> mos = new ArrayList<ManagedObjectDTO>();
			mos.add(mo);

			// Every non-cleared alarm of the event's single managed object is fetched, and then
			// narrowed by the alarm filter below.
			Collection<AlarmDTO> activeAlarms = (serviceManager.get(AlarmService.class)).getActiveAlarmsForManagedObjects(mos);
			if (activeAlarms != null && !activeAlarms.isEmpty()) {
				logger.debug(String.format("%s active alarm(s) found", activeAlarms.size()));

				AndEventFilter andEventFilter = new AndEventFilter(this.getRuleLogHeader());
				OidEventFilter oidEventFilter = new OidEventFilter(this.getRuleLogHeader(), alarmOids);

				if (alarmVarBinds != null && !alarmVarBinds.trim().isEmpty()) {
					VarBindsEventFilter varBindsEventFilter = 
							new VarBindsEventFilter(this.getRuleLogHeader(), alarmVarBinds, event.getInfo());
					
					andEventFilter.setInternalFilters(new EventFilter[] {oidEventFilter, varBindsEventFilter});
				} else {
					andEventFilter.setInternalFilters(new EventFilter[] {oidEventFilter});
				}

				EventDTO tempEvent = new EventDTO();
				Collection<AlarmDTO> alarmsToUpdate = new ArrayList<>();
				for (AlarmDTO activeAlarm : activeAlarms) {
					tempEvent.setOid(activeAlarm.getEventOID());
					tempEvent.setInfoText(activeAlarm.getAdditionalInfo());
					
					if (andEventFilter.filterEvent(tempEvent)) {
						logger.debug("Alarm OID does match specified alarm OID filter and varbinds filter.");
						// The incoming event is saved only when the first alarm matches and it has
						// no id yet. The returned copy replaces event, so later alarms in the loop
						// reuse the same saved id.
						if (event.getEventId() == 0) {
							logger.debug("Saving event.");
							event = eventWindow.saveEvent(event, serviceManager.get(EventService.class));
						} else {
							logger.debug("Event already saved.");
						}

						logger.debug(getRuleLogHeader() + "Clearing alarm with id: " + activeAlarm.getAlarmId());
						activeAlarm.setEventIdClearedBy(event.getEventId());
						activeAlarm.setClearedOn(event.getDate() != null ? event.getDate() : new Date());
						// Status 2 marks the alarm as cleared, and is the value initializeCache
						// searches for. clearedOn falls back to the current time when the event
						// has no date.
						activeAlarm.setStatus(2);
						alarmsToUpdate.add(activeAlarm);

						// Ticket id null means no ticket and nothing to do, -1 means a ticket is
						// expected but not created yet (queued for the resolver thread), and any
						// other value is resolved immediately.
						if (activeAlarm.getTicketId() == null) {
							logger.debug(String.format("Alarm with id: %d is not and shouldn't be assigned to " +
									"any ticket. It might haven been already cleared and resolved by rule with" +
									" higher priority.", activeAlarm.getAlarmId()));
						} else if (activeAlarm.getTicketId() == -1) {
							logger.debug(String.format("Alarm with id: %d is not but should be assigned to " +
									"ticket.", activeAlarm.getAlarmId()));
							addToUnresolvedTicketsQueue(activeAlarm);
						} else {
							logger.debug(String.format("Alarm with id: %d is assigned to ticket with id: %d.", 
									activeAlarm.getAlarmId(), activeAlarm.getTicketId()));
							try {
								// resolve must run before saveAlarmList below. On success it sets
								// the alarm's ticket id to null, and that change is stored by the
								// batch save.
								resolve(activeAlarm);
							} catch (Throwable t) {
								logger.error(t, t);
								// The failed alarm is still cleared by the batch save, but keeps
								// its ticket id so that the resolver thread can retry.
								addToUnresolvedTicketsQueue(activeAlarm);
							}
						}
					} else {
						logger.debug("Alarm OID doesn't match specified alarm OID filter or varbinds filter.");
					}
				}
				if (alarmsToUpdate != null && !alarmsToUpdate.isEmpty()) {
					logger.debug(String.format("Updating (clearing) %d alarm(s).", alarmsToUpdate.size()));
					// One save for all matched alarms, after the loop. If a matching alarm is
					// found but an earlier resolve call hangs or the save throws, none of the
					// clearings are stored.
					alarmService.saveAlarmList(alarmsToUpdate);
				} else {
					logger.debug("No alarms to update.");
				}
			} else {
				logger.debug(String.format("Active (not cleared) alarms not found for MO with id: %d", mo.getId()));
			}
		} else {
			logger.warn(String.format("Managed object with id: %d not found", event.getParentMO()));
		}
	}

	/**
	 * Per-instance caches of the service-desk status ids. They stay null, and are looked up again
	 * on the next call, while no ticket service is available.
	 */
	private Long resolvedStatusId = null;
	private Long closedStatusId = null;

	private Long getResolvedStatusId() throws Exception {
		if (resolvedStatusId == null) {
			ServiceDeskCommunicationService ticketService = getTicketService();
			if (ticketService != null) {
				resolvedStatusId = ticketService.getStatusId(null, STATUS_RESOLVED_NAME);
			}
		}

		return resolvedStatusId;
	}

	private Long getClosedStatusId() throws Exception {
		if (closedStatusId == null) {
			ServiceDeskCommunicationService ticketService = getTicketService();
			if (ticketService != null) {
				closedStatusId = ticketService.getStatusId(null, STATUS_CLOSED_NAME);
			}
		}

		return closedStatusId;
	}

	/**
	 * This function tries to resolve ticket assigned to the given alarm and then sets alarm's ticket id to null.
	 * @param alarmWithTicketToResolve Alarm to resolve ticket of. Can be null (in this case 'true' is returned).
	 * @return Function returns 'true' only when ticket was resolved or its status is already RESOLVED or CLOSED.
	 * 'False' is returned if alarm is assigned to ticket but ticket was not created yet.
	 * @throws Exception Unresolved ticket-service exceptions. 
	 * Exceptions thrown by this function should be handled in caller function.
	 */
	private boolean resolve(AlarmDTO alarmWithTicketToResolve) throws Exception {
		boolean resolved = false;

		if (alarmWithTicketToResolve == null) {
			resolved = true;
		} else if (alarmWithTicketToResolve.getTicketId() == null) {
			logger.debug(String.format("Alarm with id: %d is not assigned to any ticket (probably ticket was already resolved).", alarmWithTicketToResolve.getAlarmId()));
			resolved = true;
		} else if (alarmWithTicketToResolve.getTicketId() == -1) {
			logger.debug("Ticket was not created yet for alarm with id: " + alarmWithTicketToResolve.getAlarmId());
		} else {
			logger.debug(String.format("Alarm with id: %d is assigned to ticket with id: %d", alarmWithTicketToResolve.getAlarmId(), alarmWithTicketToResolve.getTicketId()));

			ServiceDeskCommunicationService ticketService = getTicketService();
			if (ticketService != null) {
				// When no resolution is configured, the ticket's current resolution is read and
				// passed back, so the resolve calls below keep it unchanged.
				long ticketStatusId = ticketService.getTicketStatus(null, alarmWithTicketToResolve.getTicketId());
				// An unset resolution keeps the ticket's own.
				long resolutionId = this.resolutionId != null ? this.resolutionId : ticketService.getTicketResolution(null, alarmWithTicketToResolve.getTicketId());
				logger.debug(String.format("Ticket with id: %d has status with id: %d", alarmWithTicketToResolve.getTicketId(), ticketStatusId));

				// Example: an open ticket with close=true gets two calls, first RESOLVED then
				// CLOSED; a ticket already RESOLVED gets only the CLOSED call; a CLOSED ticket
				// gets none. In every case the ticket is then detached and unregistered.
				if (ticketStatusId != this.getResolvedStatusId() && ticketStatusId != this.getClosedStatusId()) {
					logger.debug(String.format("Setting RESOLVED status for ticket with id: %d", alarmWithTicketToResolve.getTicketId()));
					ticketService.resolveTicket(null, alarmWithTicketToResolve.getTicketId(), this.getResolvedStatusId(), 
							resolutionId, false);

					if (this.close != null && this.close.booleanValue()) {
						logger.debug(String.format("Setting CLOSED status for ticket with id: %d", alarmWithTicketToResolve.getTicketId()));
						ticketService.resolveTicket(null, alarmWithTicketToResolve.getTicketId(), this.getClosedStatusId(), 
								resolutionId, false);
					} else {
						logger.debug("Close flag is not set.");
					}
				} else {
					if (ticketStatusId == this.getResolvedStatusId()) {
						if (this.close != null && this.close.booleanValue()) {
							logger.debug(String.format("Setting CLOSED status for ticket with id: %d", alarmWithTicketToResolve.getTicketId()));
							ticketService.resolveTicket(null, alarmWithTicketToResolve.getTicketId(), this.getClosedStatusId(), 
									resolutionId, false);
						} else {
							logger.debug("Close flag is not set.");
						}
					}
				}

				// The id is copied before being cleared on the alarm, because unregisterTicket
				// still needs it. The alarm change itself is persisted by the caller.
				Long ticketId = alarmWithTicketToResolve.getTicketId();
				
				// Taking ticket of the list of assigned tickets
				alarmWithTicketToResolve.setTicketId(null);
				
				// now it's possible to unregister ticket
				if (ticketId != null) {
					try {
						// A failed unregistration is only logged; the ticket still counts as
						// resolved and the alarm stays detached.
						ticketService.unregisterTicket(null, ticketId);
					} catch (Throwable t) {
						logger.error(t, t);
					}
				}
				resolved = true;
			} else {
				// Thrown so that callers treat a missing ticket service as a failure.
				// resolveTicket queues the alarm, and the resolver thread counts it as one failed
				// attempt.
				throw new Exception("Cannot connect to ticket service.");
			}
		}

		return resolved;
	}

	/**
	 * One queued retry. As an inner class it keeps a reference to the rule instance that created
	 * it, whose resolve method and settings are used when the thread processes it.
	 */
	public class TicketResolutionData {
		private final Long ticketId;
		private final Long alarmId;
		private final Long statusId;
		private final Long resolutionId;

		/**
		 * Number of resolution attempts made so far.
		 */
		private int attempt = 0;

		public TicketResolutionData(Long ticketId, Long alarmId, Long statusId, Long resolutionId) {
			this.ticketId = ticketId;
			this.alarmId = alarmId;
			this.statusId = statusId;
			this.resolutionId = resolutionId;
		}

		public Long getTicketId() { return this.ticketId; }
		public Long getStatusId() { return this.statusId; }
		public Long getResolutionId() { return this.resolutionId; }
		public Long getAlarmId() { return this.alarmId; }

		private boolean resolveWithOwnSettings(AlarmDTO alarm) throws Exception {
			// Calls resolve on the creating rule instance, so the retry uses that instance's
			// ticket service, resolutionId, close flag and cached status ids.
			return resolve(alarm);
		}
	}

	private class TicketResolver implements Runnable {

		private final Logger logger = Logger.getLogger(TicketResolver.class);
		private RemoteServiceManager remoteServiceManager;

		private TicketResolver(RemoteServiceManager rms) {
			this.remoteServiceManager = rms;
		}

		@Override
		public void run() {
			// Each pass holds the queue's monitor for the whole walk, including remote calls.
			// Because addToUnresolvedTicketsQueue locks the same monitor, rule processing that
			// queues a ticket waits until the pass ends.
			while (true) {
				try
				{
					logger.info("Resolving tickets started.");
					
					// using 'synchronized' here because of the iterator used in the loop
					synchronized (unresolvedTicketsQueue) {
						Iterator<TicketResolutionData> it = unresolvedTicketsQueue.iterator();
						while (it.hasNext()) {
							TicketResolutionData trd = it.next();
							AlarmDTO alarm = null;
							try {
								// we will try to resolve ticket one more time
								trd.attempt++;
								// The alarm is read fresh on every attempt, so the retry sees its
								// current ticket id. A null alarm makes resolve return true, and
								// the entry is dropped after logging.
								alarm = ((AlarmService) remoteServiceManager.get(AlarmService.class)).
										getAlarmById(trd.getAlarmId());
								boolean resolved = trd.resolveWithOwnSettings(alarm);
								// removing the entry after successful resolution (same as in case when ticket resolution is repeatedly impossible)
								if (resolved) {
									// we have to be sure that alarm exists
									if (alarm != null) {
										(remoteServiceManager.get(AlarmService.class)).save(alarm);
									} else {
										logger.debug(String.format("Alarm with id %d not found.", trd.getAlarmId()));
									}
									// Removal goes through the iterator, which is allowed during
									// the walk. Entries for which resolve returned false (ticket
									// id -1) stay for the next pass.
									it.remove();
								}
							} catch (Throwable t) {
								logger.error(t, t);
								// Example: an entry that throws on its first, second and third
								// pass reaches attempt 3 and is dropped. Its alarm, if found, gets
								// a note appended to its description and is saved.
								if (trd.attempt >= TICKET_RESOLUTION_ATTEMPTS) {
									if (alarm != null) {
										logger.debug("Updating alarm description.");
										alarm.setDescription((alarm.getDescription() != null ? alarm.getDescription() : "") + " [Cannot resolve ticket assigned to this alarm.]");
										(remoteServiceManager.get(AlarmService.class)).save(alarm);
									}
									logger.warn(String.format("Cannot resolve ticket (id: %d) or unregister its resolution handler for alarm id: %d.", trd.getTicketId(), trd.getAlarmId()));
									it.remove();
								}
							}
						}
					}
				}
				catch (Throwable t) {
					logger.error(t, t);
				} finally {
					try { 
						// Sleeping in finally gives a five-minute pause after every pass,
						// including a failed one. The first pass runs as soon as the thread
						// starts.
						TimeUnit.MINUTES.sleep(5); 
					} catch (InterruptedException e) { 
						// An interrupt only shortens the current pause. The loop continues, and
						// the interrupt status is cleared once InterruptedException is thrown.
						logger.info("TicketResolverThread sleeping interrupted.");
					}
				}
			}
		}

	}
}
