/*
 * Groups incoming events that pass the configured filters under a shared parent event. Each event
 * is attached to the newest open parent that has this rule's parent OID, the same source IP and
 * this rule's filter id in its info; when no such parent exists, a new one is created. Parameter
 * fields are filled through their @RuleParameter keys, and validateParameter both checks values
 * and builds parentOID, which later steps need. process runs getParent (a service query plus a
 * time-window check), then processEventForParent, which correlates the two events and records them
 * in the shared event window. Matching works only because createParent writes the same status,
 * OID, source IP and filterId entry that createFilterSettings searches for.
 */
package com.brireria.eNetworkManagementSystem.core.rules;

import com.brireria.core.dto.BaseFilterConditionDTO;
import com.brireria.core.dto.FilterSettingsDTO;
import com.brireria.eNetworkManagementSystem.core.dto.AdditionalInfoDTO;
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
import com.brireria.eNetworkManagementSystem.core.service.EventService;
import com.brireria.eNetworkManagementSystem.core.service.ManagedObjectService;
import com.brireria.eNetworkManagementSystem.core.utils.RemoteServiceManager;
import com.brireria.eNetworkManagementSystem.enums.Locales;
import com.brireria.eNetworkManagementSystem.enums.RuleParameterCategory;
import com.brireria.eNetworkManagementSystem.enums.RuleParameterTypes;
import com.brireria.eNetworkManagementSystem.utils.Constants;
import com.brireria.eNetworkManagementSystem.utils.RawSqlSupport;
import com.brireria.eNetworkManagementSystem.utils.rules.Rule;
import com.brireria.eNetworkManagementSystem.utils.rules.RuleParameter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@Rule(name = "De-duplicating")
@RawSqlSupport
public class DeDuplicationRule extends BaseStatefulRule {

	/**
	 * Passes every argument to BaseStatefulRule unchanged. The filter, serviceManager, eventWindow
	 * and logger used below are not declared in this class, so they come from that superclass.
	 */
	public DeDuplicationRule(FilterDTO rule,
			Map<String, Object> ruleParameters,
			RemoteServiceManager serviceManager, RuleEventWindow eventWindow) {
		super(rule, ruleParameters, serviceManager, eventWindow);
	}
	
	public static final String 
	minNoOfEvents_annotKey = "minNoOfEvents",
	maxPeriod_annotKey = "maxPeriod",
	oidIndex_annotKey = "oidIndex";

	@RuleParameter(key = "device.group", name = "Device group", description = "Filter on source device groups. Leave empty to accept events from all groups.", required = false, type = RuleParameterTypes.DEVICE_GROUPS, value ="", category = RuleParameterCategory.FILTER_ON_SOURCE, multiconfigurable = true)
	private Collection<String> deviceGroups;	

	@RuleParameter(key = "device.type", name = "Device type", description = "Filter on source device types. Leave empty to accept events from all types.", required = false, type = RuleParameterTypes.DEVICE_TYPES, value ="", category = RuleParameterCategory.FILTER_ON_SOURCE, multiconfigurable = true)
	private Collection<String> deviceTypes;	

	@RuleParameter(key = "device.address", name = "Subnet", description = "Filter on source IP subnet. Specify IP subnet for allowed source devices.", required = false, type = RuleParameterTypes.IP_NETWORK, value ="", category = RuleParameterCategory.FILTER_ON_SOURCE)
	private Collection<String> ipAddresses;	

	@RuleParameter(key = "device.name", name = "Selected objects", description = "Filter on allowed source objects (e.g. device, monitor or managed object). Leave empty to accept events from all objects.", required = false, type = RuleParameterTypes.DEVICE_NAMES, value ="", category = RuleParameterCategory.FILTER_ON_SOURCE, multiconfigurable = true)
	private Collection<String> selectedDevices;	

	@RuleParameter(key = "device.managed", name = "Ignore unmanaged objects", description = "Turns on/off event processing for unmanaged objects.", required = false, type = RuleParameterTypes.BOOLEAN, value ="", category = RuleParameterCategory.FILTER_ON_SOURCE, multiconfigurable = true)
	private Boolean filterUnmanagedOwner;	

	@RuleParameter(key = "event.oid", name = "Event OID", description = "SNMP OID of triggering event(s). Leave empty to accept all OIDs.", required = false, type = RuleParameterTypes.EVENT_OIDS, value ="", category = RuleParameterCategory.FILTER_ON_EVENT, multiconfigurable = true)
	private Collection<String> queryEvents;	

	@RuleParameter(key = "event.excluded.oid", name = "Excluded event OID", description = "SNMP OID of excluded event(s). Leave empty to accept all OIDs.", required = false, type = RuleParameterTypes.EVENT_OIDS, value ="", category = RuleParameterCategory.FILTER_ON_EVENT)
	private Collection<String> excludedEvents;	

	@RuleParameter(key = "event.description", name = "Event description", description = "Regular expresion on 'Description' of incoming event. Leave empty to skip filtering.", required = false, type = RuleParameterTypes.STRING, value ="", category = RuleParameterCategory.FILTER_ON_EVENT, multiconfigurable = true)
	private String queryEventsDescription;

	@RuleParameter(key = "event.varBinds", name = "Event variable bindings", description = "Regular expresion on 'Additional Info' of incoming event. This field is typically used to convey SNMP variable bindings. Leave empty to skip filtering.", required = false, type = RuleParameterTypes.VARIABLE_BINDING, value ="", category = RuleParameterCategory.FILTER_ON_EVENT, multiconfigurable = true)
	private String queryEventsVarBinds;

	@RuleParameter(key = "event.severity", name = "Event severity", description = "The lowest severity of accepted events. Events of severity lower than this value will not be processed. Leave empty for all severities.", required = false, type = RuleParameterTypes.SEVERITY, value ="", category = RuleParameterCategory.FILTER_ON_EVENT, multiconfigurable = true)
	private Integer queryEventsSeverity;

	@RuleParameter(key = "event.type", name = "Event type", description = "Type of accepted events. Events of type different than this value will not be processed.", required = false, type = RuleParameterTypes.EVENT_LISTENER_TYPE, value ="", category = RuleParameterCategory.FILTER_ON_EVENT, multiconfigurable = true)
	private Integer queryEventsListenerType;

	/**
	 * Despite the name, this value is used as an upper bound on children per parent in the SQL
	 * restriction built by createFilterSettings. The default is 1000.
	 */
	@RuleParameter(key = minNoOfEvents_annotKey, name = "Number of events", description = "Maximal number of events to de-duplicate. The first event exceeding this number will start new de-duplication. ", required = false, type = RuleParameterTypes.INTEGER, value ="1000", category = RuleParameterCategory.CONFIGURATION)
	private Integer minNoOfEvents;	

	/**
	 * Given in seconds. checkMaxPeriodConstraint converts it to milliseconds before comparing
	 * event dates.
	 */
	@RuleParameter(key = maxPeriod_annotKey, name = "Time period", description = "Maximal time period (in seconds) closing current de-duplication since first event arrival. Events coming after this period will start new de-duplication.", required = false, type = RuleParameterTypes.LONG, value ="3600", category = RuleParameterCategory.CONFIGURATION)
	private Long maxPeriod;	

	/**
	 * Appended as a final segment to the base parent OID in validateParameter. Leading dots and
	 * surrounding spaces are removed first.
	 */
	@RuleParameter(key = oidIndex_annotKey, name = "OID index", description = "Index of FENBEREN-NMS-AGENT-MIB::ruleDDEventsCorrelated (.1.3.6.1.4.1.21340.1.2.1.3.4.1.0.2.index)", required = false, type = RuleParameterTypes.STRING, value ="", category = RuleParameterCategory.CONFIGURATION)
	private String oidIndex;	

	/**
	 * Assigned only in validateParameter when it is called with oidIndex_annotKey. Until then it
	 * is null, yet both the parent search and createParent use it, so that validation call has to
	 * happen before events are processed.
	 */
	private String parentOID;
      
	/**
	 * Checks only the parameter whose key is passed and returns an empty map when that value is
	 * acceptable. A null value passes every check.
	 */
	public Map<Locales, String> validateParameter(String parameterAnnotKey) {
		Map<Locales, String> result = new HashMap<Locales, String>();
		// For example, 1 is rejected and 2 is accepted. The default of 1000 passes.
		if(parameterAnnotKey.equals(minNoOfEvents_annotKey) && minNoOfEvents!=null && minNoOfEvents<=1){
			result.put(Locales.EN_US, "Parameter '" + parameterAnnotKey + "' must be > 1.");
		}
		if(parameterAnnotKey.equals(maxPeriod_annotKey) && maxPeriod!=null && maxPeriod<=0){
			result.put(Locales.EN_US, "Parameter '" + parameterAnnotKey + "' must be > 0.");
		}
		if(parameterAnnotKey.equals(oidIndex_annotKey)){
			// Resetting to the base value on each call keeps repeated validation from appending
			// the index twice.
			parentOID = ".1.3.6.1.4.1.21340.1.2.1.3.4.1.0.2";
			if(oidIndex!=null){
				oidIndex = oidIndex.trim();
				// For example, " ..5 " becomes "5", and the parent OID gains ".5" at the end. An
				// index made only of dots or spaces leaves the base OID unchanged.
				while(oidIndex.startsWith(".")){
					oidIndex = oidIndex.substring(1);
				}
				if(!oidIndex.isEmpty()){
					parentOID += "." + oidIndex;
				}
			}
		}
		return result;
	}
		
	protected List<EventFilter> createEventFilters() {
    	// This local list shadows the ipAddresses field. It holds device addresses resolved below,
    	// while the field (subnets) is read as this.ipAddresses further down.
    	Collection<String> ipAddresses = new ArrayList<String>();
		List<EventFilter> eventFilters = new ArrayList<EventFilter>();
		// Built even when it is not added to the list, because its selected devices also feed the
		// device lookup below.
		SourceEventFilter sourceEventFilter = new SourceEventFilter(getRuleLogHeader(), selectedDevices);
		if(selectedDevices!=null && !selectedDevices.isEmpty()){
			eventFilters.add(sourceEventFilter);
		}
		try {
			// The device service is queried only when a group, type or device selection is
			// configured.
			if ((deviceGroups != null && deviceGroups.size() > 0) || (deviceTypes != null && deviceTypes.size() > 0) || (sourceEventFilter.getSelectedDevices() != null && sourceEventFilter.getSelectedDevices().size() > 0)) {
	            Collection<DeviceDTOLight> devices = ((DeviceService) serviceManager.get(DeviceService.class)).getLightDevicesByFilter(deviceTypes, deviceGroups, null, sourceEventFilter.getSelectedDevices());
	            if (devices != null) {
	                for (DeviceDTOLight device : devices) {
	                    if (device.getAddress() != null) {
	                        ipAddresses.add(device.getAddress());
	                    }
	                }
	            }
        	} 
	        
        } catch (Throwable t) {
        	// Any failure during the lookup is logged and ignored. Building the filters then
        	// continues with whatever addresses were collected before the failure.
        	logger.error(t, t);
        }
		// When groups or types are set, this filter is added even if the lookup resolved no
		// addresses.
		if(!ipAddresses.isEmpty() || (deviceGroups != null && deviceGroups.size() > 0) || (deviceTypes != null && deviceTypes.size() > 0)){
			eventFilters.add(new SourceIpEventFilter(getRuleLogHeader(), ipAddresses));
		}
		// Uses the subnet parameter field, not the resolved address list above.
		if(this.ipAddresses!=null && this.ipAddresses.size() > 0){
			eventFilters.add(new SubnetEventFilter(getRuleLogHeader(), this.ipAddresses));
		}
		if(queryEvents!=null && queryEvents.size() > 0){
			eventFilters.add(new OidEventFilter(getRuleLogHeader(), queryEvents));
		}
		if(excludedEvents!=null && excludedEvents.size() > 0){
			// Excluded OIDs reuse the OID filter, wrapped in a negation, so a matching OID rejects
			// the event.
			eventFilters.add(new NegEventFilter(getRuleLogHeader(), new OidEventFilter(getRuleLogHeader(), excludedEvents)));
		}
		if(queryEventsDescription!=null && !queryEventsDescription.isEmpty()){
			eventFilters.add(new DescriptionEventFilter(getRuleLogHeader(), queryEventsDescription));
		}
		if(queryEventsVarBinds!=null && !queryEventsVarBinds.isEmpty()){
			eventFilters.add(new VarBindsEventFilter(getRuleLogHeader(), queryEventsVarBinds));
		}
		if(queryEventsSeverity!=null){
			eventFilters.add(new SeverityEventFilter(getRuleLogHeader(), queryEventsSeverity));
		}
		if(queryEventsListenerType!=null){
			eventFilters.add(new ListenerTypeEventFilter(getRuleLogHeader(), queryEventsListenerType));
		}
		if(filterUnmanagedOwner!=null && filterUnmanagedOwner)
			eventFilters.add(new UnmanagedOwnerEventFilter(getRuleLogHeader(), (ManagedObjectService)serviceManager.get(ManagedObjectService.class)));
		return eventFilters;
	}

    @Override
    public void process(EventDTO event) {
		try{
			// The parent is looked up before anything is changed. A null result makes
			// processEventForParent create a new parent.
			processEventForParent(event, getParent(event, parentOID));
			eventWindow.markEventAsProcessed(event, filter.getId());
		} catch (Throwable t) {
        	logger.error(t, t);
        	// Any failure leaves the event marked NOT_FIT for this filter instead of processed.
        	eventWindow.markEvent(event, filter.getId(), RuleEventWindow.EventProcessingStatus.NOT_FIT);
        }
	}	

	private void processEventForParent(EventDTO event, EventDTO parent) {
		EventDTO newParent = null;
		// newParent stays null when an existing parent is reused. updateEventWindow therefore adds
		// only parents that were just created.
		if (parent == null) {
			parent = newParent = createParent(event);
		}
		correlateEvents(parent, event);
		updateEventWindow(newParent, event);
	}    

	/**
	 * Updates the event window by adding newly created parent and by marking events as processed parent and events.
	 * @param parent This is the created parent which will added to the event window. null value means that new parent was not created.
	 * @param event The event to be saved and marked as processed.
	 */
	private void updateEventWindow(EventDTO parent, EventDTO event){
		if(parent!=null){
			eventWindow.add(parent);
			eventWindow.markEventAsProcessed(parent, filter.getId());
		}
		if(event!=null){
			// The child event is saved before it is marked, so the correlation made by
			// correlateEvents is stored with it.
			eventWindow.saveEvent(event, ((EventService)serviceManager.get(EventService.class)));
			eventWindow.markEventAsProcessed(event);
		}
	}
	
	private EventDTO getParent(EventDTO event, String oid){
		EventDTO parent = null;
		FilterSettingsDTO filterSettings = createFilterSettings(event, oid);
		// The query returns at most one event, the newest match, because of the sort and limit set
		// in createFilterSettings.
		Collection<EventDTO> res = ((EventService)serviceManager.get(EventService.class)).getFilteredWithoutContext(filterSettings);
		parent = checkMaxPeriodConstraint(res, event);
		return parent;
	}
	
	private EventDTO checkMaxPeriodConstraint(Collection<EventDTO> res, EventDTO event){
		EventDTO parent = null;
		if(res!=null && res.size()>0){
			// Only the first element is inspected, which is the newest open matching parent.
			parent = res.iterator().next();
			// With maxPeriod 3600, the limit is 3,600,000 ms. An event 3,600,001 ms after the
			// parent gets null and starts a new parent, while a gap of exactly 3,600,000 ms still
			// reuses it. A null or non-positive maxPeriod disables this check.
			if(maxPeriod!=null && maxPeriod>0 && event.getDate().getTime()-parent.getDate().getTime()>TimeUnit.SECONDS.toMillis(maxPeriod)){
				parent = null;
			}
		}
		return parent;
	}
	
	private FilterSettingsDTO createFilterSettings(EventDTO event, String oid){
		BaseFilterConditionDTO bc1 = new BaseFilterConditionDTO();
		bc1.setDataField("status");
		// The first three conditions use operator code 4 and compare against values that
		// createParent writes: status 1, parentOID and the event's source IP.
		bc1.setOperator(4);
		bc1.setValue(1);

		BaseFilterConditionDTO bc2 = new BaseFilterConditionDTO();
		bc2.setDataField("oid");
		bc2.setOperator(4);
		bc2.setValue(oid);
		
		BaseFilterConditionDTO bc3 = new BaseFilterConditionDTO();
		bc3.setDataField("sourceIP");
		bc3.setOperator(4);
		bc3.setValue(event.getSourceIP());
		

		BaseFilterConditionDTO bc4 = new BaseFilterConditionDTO();
		bc4.setDataField("info");
		bc4.setOperator(8);
		AdditionalInfoDTO info = new AdditionalInfoDTO();
		// Uses the same filterId entry that createParent adds, so only parents created by this
		// rule instance match, even when other rules share the OID.
		info.addInfo("filterId", ".1.3.6.1.4.1.21340.1.2.1.3.0.24", filter.getId()+"");
		bc4.setValue("%"+info.toString() + "%");
		
		FilterSettingsDTO filterSettings = new FilterSettingsDTO();
		if(minNoOfEvents!=null && minNoOfEvents>0){
			// Only parents with fewer than minNoOfEvents children are matched. With 1000, a parent
			// that already holds 1000 children is skipped, so the next event creates a fresh
			// parent. No value, or one of 0 or less, drops this limit.
			filterSettings.setSqlRestriction(" (select count(*) from OSS_EVENT_PARENT where PARENT_EVENT_ID=EVENT_ID) < " + minNoOfEvents);
		}		
		// Sorting newest first and keeping one row makes each lookup pick the most recent open
		// parent.
		filterSettings.setSortBy("date");
		filterSettings.setSortAsc(false);
		filterSettings.setFirstResult(0L);
		filterSettings.setMaxResults(1L);
		filterSettings.setFilterConditions(new ArrayList<BaseFilterConditionDTO>());
		filterSettings.getFilterConditions().add(bc1);
		filterSettings.getFilterConditions().add(bc2);
		filterSettings.getFilterConditions().add(bc3);
		filterSettings.getFilterConditions().add(bc4);
		return filterSettings;
	}
	
	private EventDTO createParent(EventDTO event){
		EventDTO result = new EventDTO();
		if(event!=null){
			result.setDate(event.getDate());
			// For example, "Link down" becomes "Link down (deduplicated)", and a null description
			// gives just "(deduplicated)".
			result.setDescription((event.getDescription()!=null?event.getDescription()+" ":"")+"(deduplicated)");
			result.setSourceIP(event.getSourceIP());
			result.setSourceDNS(event.getSourceDNS());
			result.setSeverity(event.getSeverity());
			result.setParentDevice(event.getParentDevice());
			result.setDeviceName(event.getDeviceName());
			result.setParentMO(event.getParentMO());
			result.setInfo(event.getInfo());
			// An info object is needed here because the filterId entry below is what later parent
			// searches match on.
			if(result.getInfo()==null){
				result.setInfo(new AdditionalInfoDTO());
			}
			result.getInfo().addInfo("filterId", ".1.3.6.1.4.1.21340.1.2.1.3.0.24", filter.getId()+"");
			// Records the child's OID, because the parent's own OID is replaced by parentOID
			// below.
			result.getInfo().addInfo("originalOID", ".1.3.6.1.4.1.21340.1.2.1.3.0.38", event.getOid()+"");
		}
		result.setListenerType(Constants.INTERNAL_LISTENER);
		// Status 1 and parentOID are the values the parent search requires, so this parent can be
		// found by the next event.
		result.setStatus(1);
		result.setOid(parentOID);
		// The instance returned by the service replaces the local one, so callers work with the
		// saved parent.
		result = ((EventService)serviceManager.get(EventService.class)).save(result);
		return result;
	}	
}
