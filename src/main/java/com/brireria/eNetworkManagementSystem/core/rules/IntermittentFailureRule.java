/*
 * Raises and clears rate alarms per source IP. Each event handed to process is put on the inner
 * EventAxis, a window of recent events spanning the interval. When at least the configured rate
 * limit of those events share the current event's source IP, an up event and an alarm are saved.
 * When the count falls below the limit while that source's newest alarm from this filter is still
 * open, a down event is saved and the alarm is cleared. initialize rebuilds the window from stored
 * events on construction and on every reload, re-filtered through the rule's event filters.
 */
package com.brireria.eNetworkManagementSystem.core.rules;

import com.brireria.core.dto.BaseFilterConditionDTO;
import com.brireria.core.dto.FilterSettingsDTO;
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
import com.brireria.eNetworkManagementSystem.utils.Constants;
import com.brireria.eNetworkManagementSystem.utils.rules.Rule;
import com.brireria.eNetworkManagementSystem.utils.rules.RuleParameter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.TimeUnit;

/**
 * A new alarm for a source is created only when the newest alarm for that source and filter is
 * absent or has status 2, the status that clearAlarm writes, so an open alarm blocks a second one.
 */
@Rule(name = "Intermittent failure")
public class IntermittentFailureRule extends BaseStatefulRule {

	public static final String FREQUENCY_DOWN_EVENT_OID = ".1.3.6.1.4.1.21340.1.2.1.3.4.2.0.3";
	public static final String FREQUENCY_UP_EVENT_OID = ".1.3.6.1.4.1.21340.1.2.1.3.4.2.0.4";
	public static final int ONE_MILLISECOND = 1000;
	
	@RuleParameter(key = "device.group", value = "", name = "Device group", description = "Filter on source device groups. Leave empty to accept events from all groups.", required = false, type = RuleParameterTypes.DEVICE_GROUPS, category = RuleParameterCategory.FILTER_ON_SOURCE, multiconfigurable = true)
	private Collection<String> deviceGroups;

	@RuleParameter(key = "device.type", value = "", name = "Device type", description = "Filter on source device types. Leave empty to accept events from all types.", required = false, type = RuleParameterTypes.DEVICE_TYPES, category = RuleParameterCategory.FILTER_ON_SOURCE, multiconfigurable = true)
	private Collection<String> deviceTypes;

	@RuleParameter(key = "device.address", value = "", name = "Subnet", description = "Filter on source IP subnet. Specify IP subnet for allowed source devices.", required = false, type = RuleParameterTypes.IP_NETWORK, category = RuleParameterCategory.FILTER_ON_SOURCE)
	private Collection<String> ipAddresses;

	@RuleParameter(key = "device.name", value = "", name = "Selected objects", description = "Filter on allowed source objects (e.g. device, monitor or managed object). Leave empty to accept events from all objects.", required = false, type = RuleParameterTypes.DEVICE_NAMES, category = RuleParameterCategory.FILTER_ON_SOURCE, multiconfigurable = true)
	private Collection<String> selectedDevices;

	@RuleParameter(key = "device.managed", value = "", name = "Ignore unmanaged objects", description = "Turns on/off event processing for unmanaged objects.", required = false, type = RuleParameterTypes.BOOLEAN, category = RuleParameterCategory.FILTER_ON_SOURCE, multiconfigurable = true)
	private Boolean filterUnmanagedOwner;

	@RuleParameter(key = "event.oid", value = "", name = "Event OID", description = "SNMP OID of triggering event(s). Leave empty to accept all OIDs.", required = false, type = RuleParameterTypes.EVENT_OIDS, category = RuleParameterCategory.FILTER_ON_EVENT, multiconfigurable = true)
	private Collection<String> queryEvents;

	@RuleParameter(key = "event.excluded.oid", value = "", name = "Excluded event OID", description = "SNMP OID of excluded event(s). Leave empty to accept all OIDs.", required = false, type = RuleParameterTypes.EVENT_OIDS, category = RuleParameterCategory.FILTER_ON_EVENT)
	private Collection<String> excludedEvents;
	
	@RuleParameter(key = "event.description", value = "", name = "Event description", description = "Regular expresion on 'Description' of incoming event. Leave empty to skip filtering.", required = false, type = RuleParameterTypes.STRING, category = RuleParameterCategory.FILTER_ON_EVENT, multiconfigurable = true)
	private String queryEventsDescription;

	@RuleParameter(key = "event.varBinds", value = "", name = "Event variable bindings", description = "Regular expresion on 'Additional Info' of incoming event. This field is typically used to convey SNMP variable bindings. Leave empty to skip filtering.", required = false, type = RuleParameterTypes.VARIABLE_BINDING, category = RuleParameterCategory.FILTER_ON_EVENT, multiconfigurable = true)
	private String queryEventsVarBinds;

	@RuleParameter(key = "event.severity", value = "", name = "Event severity", description = "The lowest severity of accepted events. Events of severity lower than this value will not be processed. Leave empty for all severities.", required = false, type = RuleParameterTypes.SEVERITY, category = RuleParameterCategory.FILTER_ON_EVENT, multiconfigurable = true)
	private Integer queryEventsSeverity;

	@RuleParameter(key = "event.type", value = "", name = "Event type", description = "Type of accepted events. Events of type different than this value will not be processed.", required = false, type = RuleParameterTypes.EVENT_LISTENER_TYPE, category = RuleParameterCategory.FILTER_ON_EVENT, multiconfigurable = true)
	private Integer queryEventsListenerType;

	@RuleParameter(key = "alarm.description", value = "%DESC%", required = false, name = "Alarm description", description = "Description of the generated alarm (available wildcards: %DATE%, %DESC%, %SOURCE%, %VARBIND%).", type = RuleParameterTypes.TEXT, category = RuleParameterCategory.OUTPUT_ATTRIBUTE)
	private String alarmMessage;

	@RuleParameter(key = "alarm.severity", value = "", required = false, name = "Alarm severity", description = "Severity of the genarated alarm.", type = RuleParameterTypes.OUTPUT_SEVERITY, category = RuleParameterCategory.OUTPUT_ATTRIBUTE)
	private Integer alarmSeverity;
	
	/**
	 * The same constant serves as the annotation key and as the key tested in validateParameter,
	 * so that check follows the parameter.
	 */
	public static final String configRateLimit_annotKey = "configRateLimit";
	/**
	 * Compared with >= in EventAxis, so with the default 100 the hundredth event from one source
	 * inside the window triggers the alarm.
	 */
	@RuleParameter(key = configRateLimit_annotKey, value = "100", required = true, name = "Rate limit", description = "The lowest number of events appeared in selected interval to trigger an alarm.", type = RuleParameterTypes.INTEGER, category = RuleParameterCategory.CONFIGURATION)
	private Integer configRateLimit;

	public static final String interval_annotKey = "interval";
	/**
	 * Seconds: initialize and EventAxis convert it with TimeUnit.SECONDS.toMillis, so the default
	 * 3600 becomes 3,600,000 ms.
	 */
	@RuleParameter(key = interval_annotKey, value = "3600", required = true, name = "Interval", description = "Time interval.", type = RuleParameterTypes.INTERVAL, category = RuleParameterCategory.CONFIGURATION)
	private Long interval;
	
	/**
	 * Replaced by a new instance on each initialize, so counts gathered by process are dropped on
	 * reload and rebuilt from stored events.
	 */
	private EventAxis axis;
	
	/**
	 * Instantiates a new IntermittentFailureRule.
	 * 
	 * @param filter
	 *            the filter in which rule is hosted
	 * @param ruleParameters
	 *            the rule parameters map
	 * @param serviceManager
	 *            the service manager
	 * @param eventWindow
	 *            the event window
	 */
	public IntermittentFailureRule(FilterDTO filter,
			Map<String, Object> ruleParameters,
			RemoteServiceManager serviceManager, RuleEventWindow eventWindow) {
		// initialize reads interval and configRateLimit, and EventAxis throws NullPointerException
		// if either is still null when it runs.
		super(filter, ruleParameters, serviceManager, eventWindow);
		initialize();
	}

	/**
	 * Each filter is added only when its parameter is set, so with nothing configured the list is
	 * empty. Device types, groups and selected names are resolved through DeviceService into
	 * device addresses, and any failure there is logged and swallowed, keeping whatever addresses
	 * were collected before it.
	 */
	protected List<EventFilter> createEventFilters() {

		// Holds resolved device addresses and shadows the subnet field, which is why the subnet
		// field is reached below as this.ipAddresses.
		Collection<String> ipAddresses = new ArrayList<String>();

		List<EventFilter> eventFilters = new ArrayList<EventFilter>();

		// device selection filter
		SourceEventFilter sourceEventFilter = new SourceEventFilter(
				getRuleLogHeader(), selectedDevices);
		if (selectedDevices != null && !selectedDevices.isEmpty()) {
			eventFilters.add(sourceEventFilter);
		}

		// device types and groups
		try {
			// The selected names from sourceEventFilter feed the lookup even though that filter
			// object is kept only when the list is non-empty.
			if ((deviceGroups != null && deviceGroups.size() > 0)
					|| (deviceTypes != null && deviceTypes.size() > 0)
					|| (sourceEventFilter.getSelectedDevices() != null && sourceEventFilter
							.getSelectedDevices().size() > 0)) {
				DeviceService deviceService = (DeviceService) serviceManager
						.get(DeviceService.class);

				Collection<DeviceDTOLight> devices = deviceService
						.getLightDevicesByFilter(deviceTypes, deviceGroups,
								null, sourceEventFilter.getSelectedDevices());

				if (devices != null)
				{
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

		// With groups or types set, the source-IP filter is added even when the lookup found no
		// device or failed, so it then carries an empty address list.
		if ((ipAddresses != null && !ipAddresses.isEmpty())
				|| (deviceGroups != null && deviceGroups.size() > 0)
				|| (deviceTypes != null && deviceTypes.size() > 0)) {
			eventFilters.add(new SourceIpEventFilter(getRuleLogHeader(),
					ipAddresses));
		}
		
		if (this.ipAddresses != null && this.ipAddresses.size() > 0) {
			eventFilters.add(new SubnetEventFilter(getRuleLogHeader(),
					this.ipAddresses));
		}

		if (this.queryEvents != null && this.queryEvents.size() > 0) {
			eventFilters.add(new OidEventFilter(getRuleLogHeader(),
					this.queryEvents));
		}

		// The excluded OIDs get their own OidEventFilter, wrapped in a NegEventFilter.
		if (this.excludedEvents != null && this.excludedEvents.size() > 0) {
			eventFilters.add(new NegEventFilter(getRuleLogHeader(),
					new OidEventFilter(getRuleLogHeader(), this.excludedEvents)));
		}

		if (this.queryEventsDescription != null
				&& !this.queryEventsDescription.isEmpty()) {
			eventFilters.add(new DescriptionEventFilter(getRuleLogHeader(),
					this.queryEventsDescription));
		}

		if (this.queryEventsVarBinds != null
				&& !this.queryEventsVarBinds.isEmpty()) {
			eventFilters.add(new VarBindsEventFilter(getRuleLogHeader(),
					this.queryEventsVarBinds));
		}

		if (this.queryEventsSeverity != null) {
			eventFilters.add(new SeverityEventFilter(getRuleLogHeader(),
					this.queryEventsSeverity.intValue()));
		}

		if (this.queryEventsListenerType != null) {
			eventFilters.add(new ListenerTypeEventFilter(getRuleLogHeader(),
					this.queryEventsListenerType));
		}

		// A null Boolean counts as false, so no unmanaged-owner filter is added unless the flag is
		// explicitly true.
		if (filterUnmanagedOwner != null && filterUnmanagedOwner) {
			eventFilters.add(new UnmanagedOwnerEventFilter(getRuleLogHeader(),
					(ManagedObjectService) serviceManager
							.get(ManagedObjectService.class)));
		}

		return eventFilters;
	}

	/**
	 * Returns messages keyed by locale, and the map is empty when nothing applies. For
	 * alarm.severity a null value is defaulted to 6 as a side effect and no message is returned. A
	 * rate limit of 0 or below yields one English message.
	 */
	public Map<Locales, String> validateParameter(String parameterKey) {
		Map<Locales, String> result = new HashMap<Locales, String>();
		if (parameterKey.equals("alarm.severity")) {
			if (alarmSeverity == null) {
				alarmSeverity = 6;
			}
		}else if (parameterKey.equals(configRateLimit_annotKey) && configRateLimit <= 0) {
			result.put(Locales.EN_US, "Parameter '" + parameterKey
						+ "' empty. Please provide missing value in rule and try again.");
		}
		return result;
	}

	@Override
	public void reload(FilterDTO filter, Map<String, Object> ruleParametersMap) {
		// The base reload runs first so that initialize sees the new parameter values when it
		// rebuilds the axis.
		super.reload(filter, ruleParametersMap);
		initialize();
	}

	private void initialize() {
		axis = new EventAxis(interval, configRateLimit);
		EventDTO lastEvent = getLastEvent();
		if(lastEvent != null){
			// The window is anchored on the newest stored event, not on the current time. For
			// example, a newest event at 10,000,000 ms with interval 3600 gives since = 6,400,000
			// ms. If no event is stored, the axis starts empty.
			Date since = new Date(lastEvent.getDate().getTime() - TimeUnit.SECONDS.toMillis(interval));
			Collection<EventDTO> lastEvents = getLastEvents(since);
			if(lastEvents != null && lastEvents.size() > 0){
				LogicEventFilter eventFilters = new AndEventFilter(getRuleLogHeader());
				eventFilters.setInternalFilters(getEventFilters());
				// getLastEvents restricts only by status and date, so the stored events are
				// narrowed here by all of the rule's filters combined with AND before they are
				// counted.
				lastEvents = eventFilters.filterEvents(lastEvents);
				axis.addAll(lastEvents);
			}
		}
	}
	
	/**
	 * Returns a single newest event.
	 */
	private EventDTO getLastEvent() {
		// The status condition and the newest-first sort match getLastEvents, and one result is
		// kept.
		EventDTO result = null;
		BaseFilterConditionDTO bc1 = new BaseFilterConditionDTO();
		bc1.setDataField("status");
		bc1.setOperator(4);
		bc1.setValue(1);

		FilterSettingsDTO filterSettings = new FilterSettingsDTO();
		filterSettings.setSortBy("date");
		filterSettings.setSortAsc(false);
		filterSettings.setFirstResult(0l);
		filterSettings.setMaxResults(1l);
		filterSettings.setFilterConditions(new ArrayList<BaseFilterConditionDTO>());
		filterSettings.getFilterConditions().add(bc1);

		Collection<EventDTO> res = ((EventService) getService(EventService.class))
				.getFilteredWithoutContext(filterSettings);

		if (res != null && res.size() > 0) {
			result = res.iterator().next();
		}
		return result;
	}
	
	/**
	 * Returns events that have occurred since given date to today.
	 */
	private Collection<EventDTO> getLastEvents(Date since) {
		Collection<EventDTO> result = null;
		BaseFilterConditionDTO bc1 = new BaseFilterConditionDTO();
		bc1.setDataField("status");
		bc1.setOperator(4);
		bc1.setValue(1);

		BaseFilterConditionDTO bc2 = new BaseFilterConditionDTO();
		bc2.setDataField("date");
		// There is no maximum result count here, so every stored event matching both conditions is
		// fetched in one call.
		bc2.setOperator(2);
		bc2.setValue(since);
		
		FilterSettingsDTO filterSettings = new FilterSettingsDTO();
		filterSettings.setSortBy("date");
		filterSettings.setSortAsc(false);
		filterSettings.setFirstResult(0l);
		filterSettings.setFilterConditions(new ArrayList<BaseFilterConditionDTO>());
		filterSettings.getFilterConditions().add(bc1);
		filterSettings.getFilterConditions().add(bc2);

		result = ((EventService) getService(EventService.class))
				.getFilteredWithoutContext(filterSettings);
		return result;
	}

	@Override
	public void process(EventDTO event) {
		try {
			// The event is added before counting, so it counts toward its own limit. With limit 3
			// and two earlier events from the same source in the window, the count is 3 and an
			// alarm is raised.
			axis.add(event);
			AlarmDTO lastAlarm = getAlarm(event);
			if(axis.isLimitExceeded(event)){
				// An open alarm suppresses repeats, so further events over the limit create no new
				// parent event or alarm.
				if(lastAlarm == null || lastAlarm.getStatus() == 2){
					// event which exceeded limit
					EventDTO eventWhichExceededLimit = axis.getHead(event);
					// With limit 100, interval 3600 and description 'X', this gives "100
					// duplicates of: 'X' appeared in 3600 seconds."
					String desc = configRateLimit + " duplicates of: '" + event.getDescription() + "' appeared in " + interval + " seconds.";
					EventDTO parentEvent = createParentEvent(eventWhichExceededLimit, FREQUENCY_UP_EVENT_OID, desc);
					createAlarm(event, parentEvent);
				}
			}else if(lastAlarm != null && lastAlarm.getStatus() != 2){
				EventDTO eventUnderLimit = axis.getHead(event);
				String desc = "Event: '" + event.getDescription() + "' appeared below " + configRateLimit + " per " + interval + " seconds.";
				EventDTO parentEvent = createParentEvent(eventUnderLimit, FREQUENCY_DOWN_EVENT_OID, desc);
				clearAlarm(lastAlarm, parentEvent);
			}
			// Reached only when no Throwable was raised. Any failure, including from the service
			// calls, marks the event NOT_FIT instead.
			eventWindow.markEventAsProcessed(event, filter.getId());
		} catch (Throwable t) {
			logger.error(t, t);
			eventWindow.markEvent(event, filter.getId(),
					RuleEventWindow.EventProcessingStatus.NOT_FIT);
		}
	}
	
	/*
	 * Returns the newest alarm created by this rule for the source of given event
	 */
	private AlarmDTO getAlarm(EventDTO event){
		AlarmDTO result = null;
		if(event != null){
			BaseFilterConditionDTO bc1 = new BaseFilterConditionDTO();
			bc1.setDataField("sourceIP");
			bc1.setOperator(4);
			bc1.setValue(event.getSourceIP());

			BaseFilterConditionDTO bc2 = new BaseFilterConditionDTO();
			bc2.setDataField("additionalInfo");
			bc2.setOperator(8);
			AdditionalInfoDTO info = new AdditionalInfoDTO();
			// This is the same filterId entry that createParentEvent adds and createAlarm copies
			// onto the alarm. It limits the lookup to alarms made by this filter, wrapped in
			// percent signs around the info text.
			info.addInfo("filterId", ".1.3.6.1.4.1.21340.1.2.1.3.0.24", "" + filter.getId());
			bc2.setValue("%" + info.toString() + "%");
			
			FilterSettingsDTO filterSettings = new FilterSettingsDTO();
			filterSettings.setFilterConditions(new ArrayList<BaseFilterConditionDTO>());
			filterSettings.setSortBy("date");
			filterSettings.setSortAsc(false);
			filterSettings.setFirstResult(0l);
			filterSettings.setMaxResults(1l);
			filterSettings.getFilterConditions().add(bc1);
			filterSettings.getFilterConditions().add(bc2);

			Collection<AlarmDTO> alarms = ((AlarmService) getService(AlarmService.class)).getFilteredWithoutContext(filterSettings);
			if(alarms != null && alarms.size() > 0){
				result = alarms.iterator().next();
			}
		}
		return result;
	}
	
	/*
	 * Creates up or down event basing on another event.
	 * These events will be used as parents for created alarms.
	 */
	private EventDTO createParentEvent(EventDTO source, String oid, String description){
		EventDTO result = new EventDTO();
		// source is null when getHead found no event with that source IP on the axis. The saved
		// event then carries only OID, status and listener type, and createAlarm and clearAlarm
		// fall back to the current date.
		if(source != null){
			result.setDate(source.getDate());
			result.setInfo(source.getInfo());
			if(result.getInfo() == null){
				result.setInfo(new AdditionalInfoDTO());
			}
			// The source's info object is reused, not copied, so this filterId entry is added to
			// the source event's info as well.
			result.getInfo().addInfo("filterId", ".1.3.6.1.4.1.21340.1.2.1.3.0.24", "" + filter.getId());
			result.setDescription(description);
			result.setSourceIP(source.getSourceIP());
			result.setSourceDNS(source.getSourceDNS());
			result.setSeverity(source.getSeverity());
			result.setParentDevice(source.getParentDevice());
			result.setDeviceName(source.getDeviceName());
			result.setParentMO(source.getParentMO());
			result.setPhase(source.getPhase());
		}else{
			logger.warn(getRuleLogHeader() + "Creating parent basing on child event which is null.");
		}
		result.setOid(oid);
		result.setStatus(1);
		result.setListenerType(Constants.INTERNAL_LISTENER);
		// The instance returned by save replaces the local one, and its event id becomes
		// eventIdGeneratedBy or eventIdClearedBy.
		result = ((EventService) getService(EventService.class)).save(result);
		return result;
	}
	
	private AlarmDTO createAlarm(EventDTO event, EventDTO parent){
		AlarmDTO alarm = new AlarmDTO();
		alarm.setEventOID(event.getOid());
		alarm.setSeverity(alarmSeverity);
		// The description comes from substituteWildcards applied to the parent event, so the text
		// built in process is available to the alarm template.
		createAlarmDesc(alarm, parent);
		alarm.setDate(parent.getDate() != null ? parent.getDate() : new Date());
		alarm.setParentDevice(event.getParentDevice());
		alarm.setSourceIP(event.getSourceIP());
		alarm.setEventIdGeneratedBy(parent.getEventId());
		alarm.setListenerType(Constants.INTERNAL_LISTENER);
		// parent's info is non-null whenever createParentEvent had a source, because it creates
		// one when missing.
		alarm.setAdditionalInfo(parent.getInfo().getInfo());
		alarm.setEventOID(parent.getOid());
		
		alarm = ((AlarmService) getService(AlarmService.class)).save(alarm);
		return alarm;
	}
	
	private AlarmDTO clearAlarm(AlarmDTO alarm, EventDTO event){
		alarm.setEventIdClearedBy(event.getEventId());
		alarm.setClearedOn(event.getDate() != null ? event.getDate() : new Date());
		// Status 2 is the value process tests for when deciding whether an alarm is still open.
		alarm.setStatus(2);
		alarm = ((AlarmService) getService(AlarmService.class)).save(alarm);
		return alarm;
	}
	
	private void createAlarmDesc(AlarmDTO alarm, EventDTO event){
		if(alarm != null){
			// A null template becomes an empty string before substitution.
			alarm.setDescription(substituteWildcards(event,	alarmMessage==null?"":alarmMessage));
		}
	}
	
	/**
	 * Keeps events ordered by their date within the configured interval.
	 * The latest ones stay in front.
	 * 
	 */
	private class EventAxis{
		private final long interval;
		private final int limit;
		/**
		 * The comparator reverses date order, so peek returns the newest event. PriorityQueue
		 * iteration is not in priority order, so the loops below scan every element.
		 */
		private PriorityQueue<EventDTO> axis;
		private Comparator<EventDTO> eventComparator = new Comparator<EventDTO>() {
			@Override
			public int compare(EventDTO o1, EventDTO o2) {
				return o2.getDate().compareTo(o1.getDate());
			}
		};
		
		/**
		 * limit is also the queue's initial capacity, and PriorityQueue throws
		 * IllegalArgumentException for a capacity below 1.
		 */
		public EventAxis(Long interval, Integer limit){
			if(interval==null || limit==null){
				throw new NullPointerException();
			}
			this.interval = interval;
			this.limit = limit;
			axis = new PriorityQueue<EventDTO>(limit, eventComparator);
		}

		public void addAll(Collection<EventDTO> events){
			if(events != null){
				for(EventDTO event:events){
					add(event);
				}
			}
		}
		
		/**
		 * A newer event is kept and prunes the queue. An older or equal one is kept only within
		 * the interval of the head. With head at 5,000,000 ms and interval 3600, an event at
		 * 1,300,000 ms is 3,700,000 ms older and dropped, while one at 1,400,000 ms is exactly
		 * 3,600,000 ms older and kept.
		 */
		public void add(EventDTO event){
			if(event != null){
				if(axis.peek() == null){
					axis.offer(event);
				}else if(event.getDate().after(axis.peek().getDate())){
					axis.offer(event);
					// After offer, peek is the new event, and pruning is measured from it for
					// every source. An event from one source can therefore evict old events of
					// others, and stale events stay until a newer event arrives.
					removeToOld(axis.peek());
				}else if(!isToOld(axis.peek(), event)){
					axis.offer(event);	
				}
			}
		}
		
		/**
		 * Counts every held event whose source IP equals the event's, whatever its age relative to
		 * that source's own events.
		 */
		public boolean isLimitExceeded(EventDTO event){
			int counter = 0;
			Iterator<EventDTO> it = axis.iterator();
			while(it.hasNext()){
				if(it.next().getSourceIP().equals(event.getSourceIP())){
					counter++;
				}
			}
			return counter >= limit;
		}
		
		/*
		 * Returns given event if the axis holds an event from the same source,
		 * otherwise null.
		 */
		private EventDTO getHead(EventDTO event){
			EventDTO result = null;
			Iterator<EventDTO> it = axis.iterator();
			while(it.hasNext()){
				EventDTO axisEvent = it.next();
				if(axisEvent.getSourceIP().equals(event.getSourceIP())){
					result = event;
					break;
				}
			}
			return result;
		}
		
		private void removeToOld(EventDTO currentHead){
			Iterator<EventDTO> it = axis.iterator();
			while(it.hasNext()){
				if(isToOld(currentHead, it.next())){
					it.remove();
				}
			}
		}
		
		/**
		 * The comparison is strict, so an event exactly interval seconds older than the head is
		 * not too old.
		 */
		private boolean isToOld(EventDTO head, EventDTO event){
			boolean result = false;
			if(head.getDate().getTime() - event.getDate().getTime() 
					> TimeUnit.SECONDS.toMillis(interval)){
				result = true;
			}
			return result;
		}
	}
}
