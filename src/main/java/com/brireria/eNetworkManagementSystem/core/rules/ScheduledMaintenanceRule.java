package com.brireria.eNetworkManagementSystem.core.rules;

import com.brireria.core.dto.BaseFilterConditionDTO;
import com.brireria.core.dto.FilterSettingsDTO;
import com.brireria.eNetworkManagementSystem.core.dto.AdditionalInfoDTO;
import com.brireria.eNetworkManagementSystem.core.dto.EventDTO;
import com.brireria.eNetworkManagementSystem.core.dto.FilterDTO;
import com.brireria.eNetworkManagementSystem.core.dto.light.DeviceDTOLight;
import com.brireria.eNetworkManagementSystem.core.rules.filters.CreationDateEventFilter;
import com.brireria.eNetworkManagementSystem.core.rules.filters.EventFilter;
import com.brireria.eNetworkManagementSystem.core.rules.filters.SourceEventFilter;
import com.brireria.eNetworkManagementSystem.core.rules.filters.SourceIpEventFilter;
import com.brireria.eNetworkManagementSystem.core.rules.filters.SubnetEventFilter;
import com.brireria.eNetworkManagementSystem.core.rules.filters.UnmanagedOwnerEventFilter;
import com.brireria.eNetworkManagementSystem.core.rules.utils.RuleEventWindow;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups events for objects which are in scheduled maintenance.<br/>
 * There can be set selected objects (where the maintenance occurs) which can be 
 * filtered by group and type. It is also possible to filter the source IP. 
 * An object can`t be in maintenance forever, so you have to set the timespan of it.<br/>
 * For each matching event the rule looks up an internal maintenance event for the
 * source device, marked with this rule's filter ID in its additional info. If none
 * exists, a new one is created and saved. The incoming event is then correlated with
 * that maintenance event as its child and marked as processed.<br/>
 * If processing fails, the event gets the NOT_FIT status.
 */
@Rule(name = "Schedule Maintenance")
public class ScheduledMaintenanceRule extends BaseStatefulRule {

	/**
	 * Marks this rule's parent maintenance events. createParent saves it and getParent searches
	 * for it, so both must use the same value.
	 */
	private final String SCHEDULED_MAINTENANCE_OID = ".1.3.6.1.4.1.21340.1.2.1.3.4.3.0.5";

	/**
	 * annotKey for output parameter {@link #maintenanceStart}.
	 */
	public static final String maintenanceStart_annotKey = "maintenance.start";
	/**
	 * annotKey for output parameter {@link #maintenanceEnd}.
	 */
	public static final String maintenanceEnd_annotKey = "maintenance.end";

	/**
	 * Filter devices by device group. Leave empty to accept all.
	 */
	@RuleParameter(key = "device.group", name = "Device group", description = "Filter on source device groups. Leave empty to accept events from all groups.", required = false, type = RuleParameterTypes.DEVICE_GROUPS, value = "", category = RuleParameterCategory.FILTER_ON_SOURCE, multiconfigurable = true)
	private Collection<String> deviceGroups;

	/**
	 * Filter source device types. Leave empty to accept all.
	 */
	@RuleParameter(key = "device.type", name = "Device type", description = "Filter on source device types. Leave empty to accept events from all types.", required = false, type = RuleParameterTypes.DEVICE_TYPES, value = "", category = RuleParameterCategory.FILTER_ON_SOURCE, multiconfigurable = true)
	private Collection<String> deviceTypes;

	/**
	 * Filter on source IP subnet. Specify IP subnet for allowed source devices.
	 */
	@RuleParameter(key = "device.address", name = "Subnet", description = "Filter on source IP subnet. Specify IP subnet for allowed source devices.", required = false, type = RuleParameterTypes.IP_NETWORK, value = "", category = RuleParameterCategory.FILTER_ON_SOURCE)
	private Collection<String> ipAddresses;

	/**
	 * Filter by source objects (devices, monitors etc.). Leave empty to accept all.
	 */
	@RuleParameter(key = "device.name", name = "Selected objects", description = "Filter on allowed source objects (e.g. device, monitor or managed object). Leave empty to accept events from all objects.", required = false, type = RuleParameterTypes.DEVICE_NAMES, value = "", category = RuleParameterCategory.FILTER_ON_SOURCE, multiconfigurable = true)
	private Collection<String> selectedDevices;

	/**
	 * Turns on/off event processing for unmanaged objects.
	 */
	@RuleParameter(key = "device.managed", name = "Ignore unmanaged objects", description = "Turns on/off event processing for unmanaged objects.", required = false, type = RuleParameterTypes.BOOLEAN, value = "", category = RuleParameterCategory.FILTER_ON_SOURCE, multiconfigurable = true)
	private Boolean filterUnmanagedOwner;
	
	/**
	 * Timestamp when maintenance starts.
	 */
	@RuleParameter(key = "maintenance.start"
		, name = "Maintenance start date"
		, description = "Timestamp when maintenance starts."
		, required = true
		, type = RuleParameterTypes.TIME
		, category = RuleParameterCategory.CONFIGURATION
	)
	private Date maintenanceStart;

	/**
	 * Timestamp when maintenance ends.
	 */
	@RuleParameter(key = "maintenance.end"
		, name = "Maintenance end date"
		, description = "Timestamp when maintenance ends."
		, required = true
		, type = RuleParameterTypes.TIME
		, category = RuleParameterCategory.CONFIGURATION
	)
	private Date maintenanceEnd;
	
	/**
	 * Used only to write the maintenance period bounds into the parent event's description.
	 */
	private SimpleDateFormat simpleDateFormatter = new SimpleDateFormat("dd:MM:yyyy HH:mm:ss");
	
	/**
	 * Status of the maintenance parent event; also used when looking it up.
	 */
	private static final int SINGLE_ELEM = 1;

	/**
	 * Creates a new rule which filters out events according to set criteria.
	 * @param filter {@link FilterDTO} with basic rule configuration.
	 * @param ruleParameters list of other optional rule parameters.
	 * @param serviceManager {@link RemoteServiceManager} for communication with the server.
	 * @param eventWindow {@link RuleEventWindow} that rule has access to.
	 */
	public ScheduledMaintenanceRule(FilterDTO filter,
			Map<String, Object> ruleParameters,
			RemoteServiceManager serviceManager, RuleEventWindow eventWindow) {
		super(filter, ruleParameters, serviceManager, eventWindow);

	}

	/**
	 * The local ipAddresses holds addresses resolved from devices. It is separate from the subnet
	 * parameter field of the same name.
	 */
	protected List<EventFilter> createEventFilters() {
		Collection<String> ipAddresses = new ArrayList<String>();
		List<EventFilter> eventFilters = new ArrayList<EventFilter>();
		
		// Built even when no objects are selected, because its getSelectedDevices() feeds the
		// device lookup below.
		SourceEventFilter sourceEventFilter = new SourceEventFilter(getRuleLogHeader(), selectedDevices);
		if(selectedDevices != null && !selectedDevices.isEmpty()) {
			eventFilters.add(sourceEventFilter);
		}

		// Group or type restrictions must narrow events even when no device address is resolved.
		boolean sourceRestricted = (deviceGroups != null && deviceGroups.size() > 0)
				|| (deviceTypes != null && deviceTypes.size() > 0);

		try {
			// Groups, types and selected objects are turned into device addresses, then enforced
			// through a single source IP filter.
			if ((deviceGroups != null && deviceGroups.size() > 0)
					|| (deviceTypes != null && deviceTypes.size() > 0)
					|| (sourceEventFilter.getSelectedDevices() != null && sourceEventFilter.getSelectedDevices().size() > 0)) {
				Collection<DeviceDTOLight> devices = ((DeviceService) serviceManager
						.get(DeviceService.class)).getLightDevicesByFilter(
								deviceTypes, deviceGroups, null, sourceEventFilter.getSelectedDevices());
				if (devices != null) {
					for (DeviceDTOLight device : devices) {
						if (device.getAddress() != null) {
							ipAddresses.add(device.getAddress());
						}
					}
				}
			}
		} catch (Throwable t) {
			// If the lookup fails, a group or type restriction still adds the source IP filter,
			// with no resolved addresses.
			logger.error(t, t);
		}

		if (sourceRestricted || (ipAddresses != null && !ipAddresses.isEmpty())) {
			eventFilters.add(new SourceIpEventFilter(getRuleLogHeader(),
					ipAddresses));
		}

		// Refers to the subnet parameter field, not the local list of resolved addresses.
		if (this.ipAddresses != null && this.ipAddresses.size() > 0) {
			eventFilters.add(new SubnetEventFilter(getRuleLogHeader(), this.ipAddresses));
		}
		
		// accept only events created within the maintenance period
		if (maintenanceStart != null && maintenanceEnd != null)
			eventFilters.add(new CreationDateEventFilter(getRuleLogHeader(), maintenanceStart, maintenanceEnd));
		
		// Filter events by their parent state (managed or unmanaged)
		if (filterUnmanagedOwner != null && filterUnmanagedOwner) {
			// Added only when the flag is explicitly true; null counts as off.
			eventFilters.add(new UnmanagedOwnerEventFilter(getRuleLogHeader(), (ManagedObjectService) this.serviceManager
					.get(ManagedObjectService.class)));
		}

		return eventFilters;
	}
	/**
	 * parameterKey must not be null, since equals is called on it. Only the two date keys are
	 * checked, and other keys give an empty map.
	 */
	public Map<Locales, String> validateParameter(String parameterKey) {
		Map<Locales, String> result = new HashMap<Locales, String>();
		if (parameterKey.equals(maintenanceStart_annotKey)) {
			if (maintenanceStart == null) {
				result.put(
						Locales.EN_US,
						"Parameter '"
								+ parameterKey
								+ "' is empty. Please provide missing value in rule and try again.");
			}
		} else if (parameterKey.equals(maintenanceEnd_annotKey)) {
			if (maintenanceEnd == null) {
				result.put(
						Locales.EN_US,
						"Parameter '"
								+ parameterKey
								+ "' is empty. Please provide missing value in rule and try again.");
			}
		}

		return result;
	}
	/**
	 * Tries to correlate the current event with an already existing parent event. 
	 * If this is not successful, create a new parent event and correlate the current event with this new parent event.
	 * @param event incoming {@link EventDTO} to process.
	 */
	@Override
	public void process(EventDTO event) {
		try {
			// Parents are looked up by the event's source IP, which createParent stores in them.
			EventDTO parent = getParent(event.getSourceIP());
			if (parent == null) {
				// A new parent is created and saved only when none is found, so later events from
				// the same address reuse it.
				parent = createParent(event);
			}

			correlateEvents(parent, event);
			eventWindow.markEventAsProcessed(event, filter.getId());
		} catch (Throwable t) {
			logger.error(t, t);
			eventWindow.markEvent(event, filter.getId(), RuleEventWindow.EventProcessingStatus.NOT_FIT);
		}
	}
	
	/**
	 * Creates and saves an {@link EventDTO } describing the parent event when a device goes into maintenance.
	 * @param event event when a device goes into maintenance
	 * @return {@link EventDTO} describing the parent event with a given filter id and an internal listener.
	 */
	private EventDTO createParent(EventDTO event) {		
		// A null event still yields a saved parent with only listener type, status and OID set.
		EventDTO result = new EventDTO();
		if (event != null) {
			result.setDate(event.getDate());
			result.setDescription("Scheduled maintenance for device " + event.getSourceIP() + " from " + simpleDateFormatter.format(maintenanceStart) + " to " + simpleDateFormatter.format(maintenanceEnd));
			result.setSourceIP(event.getSourceIP());
			result.setSourceDNS(event.getSourceDNS());
			result.setSeverity(event.getSeverity());
			result.setParentDevice(event.getParentDevice());
			result.setDeviceName(event.getDeviceName());
			result.setInfo(event.getInfo());

			if (result.getInfo() == null) {
				result.setInfo(new AdditionalInfoDTO());
			}
			// Tags the parent with this rule's filter id. getParent matches on the same text, so
			// each rule finds only its own parents.
			result.getInfo().addInfo("filterId",".1.3.6.1.4.1.21340.1.2.1.3.0.24",""+filter.getId());
		}
		result.setListenerType(Constants.INTERNAL_LISTENER);
		
		/**
		 * in order to make the parent event be selected by the sql-statement, the status has to be set to 1
		 * with this, it takes effect in the looked up BaseFilterConditionDTO with EQ and 1
		 */
		result.setStatus(SINGLE_ELEM);
		result.setOid(SCHEDULED_MAINTENANCE_OID);
		// The instance returned by save is used as the parent, not the one built above.
		result = ((EventService) this.serviceManager
				.get(EventService.class)).save(result);
		return result;
	}

	private EventDTO getParent(String sourceIp) {
		EventDTO parent = null;
		// newest maintenance event of this rule for the given source IP
		BaseFilterConditionDTO bc1 = new BaseFilterConditionDTO();
		bc1.setDataField("sourceIP");
		bc1.setOperator(4);
		bc1.setValue(sourceIp);
		BaseFilterConditionDTO bc2 = new BaseFilterConditionDTO();
		bc2.setDataField("oid");
		bc2.setOperator(4);
		bc2.setValue(SCHEDULED_MAINTENANCE_OID);
		BaseFilterConditionDTO bc3 = new BaseFilterConditionDTO();
		bc3.setDataField("status");
		bc3.setOperator(4);
		bc3.setValue(SINGLE_ELEM);	
		BaseFilterConditionDTO bc4 = new BaseFilterConditionDTO();
		bc4.setDataField("info");
		bc4.setOperator(8);		
		AdditionalInfoDTO info = new AdditionalInfoDTO();			
		info.addInfo("filterId",".1.3.6.1.4.1.21340.1.2.1.3.0.24", ""+filter.getId());
		// Must be built with the same key, OID and filter id as in createParent, or existing
		// parents will not be found and duplicates get created.
		bc4.setValue("%" + info.toString() + "%");
		FilterSettingsDTO filterSettings = new FilterSettingsDTO();
		filterSettings.setSortBy("date");
		filterSettings.setSortAsc(false);
		filterSettings.setFirstResult(0L);
		// Together with the descending date sort, only the single newest matching parent is
		// fetched.
		filterSettings.setMaxResults(1L);
		
		filterSettings.setFilterConditions(new ArrayList<>());
		filterSettings.getFilterConditions().add(bc1);
		filterSettings.getFilterConditions().add(bc2);
		filterSettings.getFilterConditions().add(bc3);
		filterSettings.getFilterConditions().add(bc4);
		
		Collection<EventDTO> evs = ((EventService) getService(EventService.class))
			.getFilteredWithoutContext(filterSettings);
		if (evs != null && evs.size() > 0) {
			if (evs.size() > 1) { 
				logger.error("Too many parents for: " + sourceIp);
			}
			parent = evs.iterator().next();
		}
		return parent;
	}
}
