/*
 * Forwards events that pass a set of configured filters to one external SNMP listener, re-sending
 * each as an SNMPv1 trap, an SNMPv2c trap or an SNMPv2c inform. The rule framework fills the
 * annotated parameter fields, and createEventFilters turns the non-empty ones into a filter list.
 * validateParameter checks the parameters and also sets up state that process needs later: the
 * single listener address and the PDU type and version. process builds a fresh inner SNMPSender
 * for each event, sends it, and records the outcome in the shared event window. SNMPSender picks
 * the v1 or v2c path from the version number and builds the PDU from the event's OID and its
 * stored variable bindings.
 */
package com.brireria.eNetworkManagementSystem.core.rules;

import com.brireria.eNetworkManagementSystem.core.dto.AdditionalInfoDTO;
import com.brireria.eNetworkManagementSystem.core.dto.EventDTO;
import com.brireria.eNetworkManagementSystem.core.dto.FilterDTO;
import com.brireria.eNetworkManagementSystem.core.dto.VariableBindingDTO;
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

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.Snmp;
import org.snmp4j.TransportMapping;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.UnsignedInteger32;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

@Rule(
	name="Event forwarding",
	description="Forwards specified events to the external listener.",
	multiconfigurable=true
)
public class EventForwardingRule extends BaseStatefulRule {

	// event variable bindings constants
	private final String SOURCE_IP_OID = "1.3.6.1.4.1.21340.1.2.1.3.0.3";
	/**
	 * These source OIDs, together with SOURCE_IP_OID, tag the bindings that
	 * getEventVariableBindings adds for the event's source IP, parent device id and parent
	 * managed-object id.
	 */
	private final String SOURCE_DEVICE_ID_OID = ".1.3.6.1.4.1.21340.1.2.1.3.0.4";
	private final String SOURCE_MO_ID_OID = ".1.3.6.1.4.1.21340.1.2.1.3.0.5";

	// annotations for connections
	private final static String listenerAddresses_annotKey = "listener.address";
	private final static String listenerPort_annotKey = "listener.port";
	private final static String community_annotKey = "snmpTrapCommunity";
	private final static String snmpTypeAndVersion_annotKey = "snmpTrapType";
	private final static String snmpTimeout_annotKey = "snmpTimeout";
	private final static String snmpRetries_annotKey = "snmpRetries";

	@RuleParameter(
			key="device.group", 
			name="Device group", 
			description="Filter on source device groups. Leave empty to accept events from all groups.", 
			required=false, 
			type=RuleParameterTypes.DEVICE_GROUPS, 
			value = "", 
			category=RuleParameterCategory.FILTER_ON_SOURCE,
			multiconfigurable=true
		)
	private Collection<String> deviceGroups;

	@RuleParameter(
		key="device.type", 
		name="Device type", 
		description="Filter on source device types. Leave empty to accept events from all types.", 
		required=false, 
		type=RuleParameterTypes.DEVICE_TYPES, 
		value = "", 
		category=RuleParameterCategory.FILTER_ON_SOURCE,
		multiconfigurable=true
	)
	private Collection<String> deviceTypes;

	/**
	 * This field holds the subnet parameter and feeds SubnetEventFilter; the local variable of the
	 * same name in createEventFilters holds device addresses found by the lookup, and only
	 * this.ipAddresses refers to this field.
	 */
	@RuleParameter(
			key="device.address", 
			name="Subnet", 
			description="Filter on source IP subnet. Specify IP subnet for allowed source devices.", 
			required=false, 
			type=RuleParameterTypes.IP_NETWORK, 
			value = "", 
			category=RuleParameterCategory.FILTER_ON_SOURCE
		)
	private Collection<String> ipAddresses;

	@RuleParameter(
			key="device.name", 
			name="Selected objects", 
			description="Filter on allowed source objects (e.g. device, monitor or managed object). "
					+ "Leave empty to accept events from all objects.", 
			required=false, 
			type=RuleParameterTypes.DEVICE_NAMES, 
			value = "", 
			category=RuleParameterCategory.FILTER_ON_SOURCE,
			multiconfigurable=true
		)
	private Collection<String> selectedDevices;
	
	/**
	 * Only Boolean.TRUE adds the unmanaged-owner filter; null and false both leave it out.
	 */
	@RuleParameter(
			key="device.managed",
			name="Ignore unmanaged objects",
			description="Turns on/off event processing for unmanaged objects.",
			required=false,
			type=RuleParameterTypes.BOOLEAN,
			value="", 
			category=RuleParameterCategory.FILTER_ON_SOURCE,
			multiconfigurable=true
		)
	private Boolean filterUnmanagedOwner;
	
	@RuleParameter(
			key="event.oid", 
			name="Event OID", 
			description="SNMP OID of triggering event(s). Leave empty to accept all OIDs.", 
			required=false, 
			type=RuleParameterTypes.EVENT_OIDS, 
			value = "", 
			category=RuleParameterCategory.FILTER_ON_EVENT,
			multiconfigurable=true
		)
	private Collection<String> queryEvents;

	/**
	 * Excluded OIDs reuse the OID filter wrapped in a negation, so an event is dropped when its
	 * OID matches any entry.
	 */
	@RuleParameter(
			key="event.excluded.oid", 
			name="Excluded event OID", 
			description="SNMP OID of excluded event(s). Leave empty to accept all OIDs.", 
			required=false, 
			type=RuleParameterTypes.EVENT_OIDS, 
			value = "", 
			category=RuleParameterCategory.FILTER_ON_EVENT
		)
	private Collection<String> excludedEvents;

	@RuleParameter(
			key="event.description", 
			name="Event description", 
			description="Regular expresion on 'Description' of incoming event. Leave empty to skip filtering.", 
			required=false, 
			type=RuleParameterTypes.STRING, 
			value = "", 
			category=RuleParameterCategory.FILTER_ON_EVENT,
			multiconfigurable=true
		)
	private String queryEventsDescription;
	
	@RuleParameter(
			key="event.varBinds", 
			name="Event variable bindings", 
			description="Regular expresion on 'Additional Info' of incoming event. "
					+ "This field is typically used to convey SNMP variable bindings. "
					+ "Leave empty to skip filtering.", 
			required=false, 
			type=RuleParameterTypes.VARIABLE_BINDING, 
			value = "",
			category=RuleParameterCategory.FILTER_ON_EVENT,
			multiconfigurable=true
		)
	private String queryEventsVarBinds;
	
	/**
	 * A null value adds no severity filter, so events of every severity pass.
	 */
	@RuleParameter(
			key="event.severity", 
			name="Event severity", 
			description="The lowest severity of accepted events. Events of severity lower than this value will not be processed. Leave empty for all severities.", 
			required=false, 
			type=RuleParameterTypes.SEVERITY, 
			value = "", 
			category=RuleParameterCategory.FILTER_ON_EVENT,
			multiconfigurable=true
		)
	private Integer queryEventsSeverity;
	
	@RuleParameter(
			key="event.type", 
			name="Event type", 
			description="Type of accepted events. Events of type different than this value will not be processed.", 
			required=false, 
			type=RuleParameterTypes.EVENT_LISTENER_TYPE, 
			value = "", 
			category=RuleParameterCategory.FILTER_ON_EVENT,
			multiconfigurable=true
		)
	private Integer queryEventsListenerType;
	
	// external listener connection parameters - only the first configured address is used
	@RuleParameter(
			key=listenerAddresses_annotKey, 
			name="Listener address", 
			description="IP address of external SNMP Trap listener reveiving forwarded events.", 
			required=true, 
			type=RuleParameterTypes.IP_ADDRESS, 
			value = "", 
			category=RuleParameterCategory.CONFIGURATION
		)
	private Collection<String> listenerAddresses;

	/**
	 * Not a rule parameter: validateParameter fills it with the first entry of listenerAddresses,
	 * and process sends to it, so process has no target until the listener address has been
	 * validated.
	 */
	private String listenerAddress;

	/**
	 * Unboxed without a null check in validateParameter, so the port must hold a value whenever
	 * that key is validated.
	 */
	@RuleParameter(
			key=listenerPort_annotKey, 
			name="Listener port", 
			description="Port of external SNMP Trap listener receiving forwarded Events (162 by default).", 
			required=true, 
			type=RuleParameterTypes.PORT, 
			value = "162", 
			category=RuleParameterCategory.CONFIGURATION
		)
	private Integer listenerPort;

	@RuleParameter(
			key=community_annotKey, 
			name="Community", 
			description="Community of forwarded SNMP Trap.", 
			required=false, 
			type=RuleParameterTypes.PASSWORD, 
			value = "public", 
			category=RuleParameterCategory.OUTPUT_ATTRIBUTE
		)
	private String community;

	// snmpType and snmpVersion are derived from this option
	@RuleParameter(
			key=snmpTypeAndVersion_annotKey, 
			name="SNMP type", 
			description="Type of forwarded SNMP Trap. Possible values are: SNMP Trap v1, SNMP Trap v2, SNMP Inform.", 
			required=true, 
			type=RuleParameterTypes.SNMP_TRAP_TYPE, 
			value = "0",
			category=RuleParameterCategory.OUTPUT_ATTRIBUTE
		)
	private Integer snmpTypeAndVerion;

	/**
	 * Passed to each SNMPSender, but createTarget applies timeout and retries only to informs;
	 * plain traps get no acknowledgement to wait for.
	 */
	@RuleParameter(
			key=snmpTimeout_annotKey, 
			name="Timeout", 
			description="SNMP timeout in milliseconds. Default value is 5000 ms.", 
			required=false, 
			type=RuleParameterTypes.INTEGER, 
			value = "5000", 
			category=RuleParameterCategory.OUTPUT_ATTRIBUTE
		)
	private Integer timeout;

	@RuleParameter(
			key=snmpRetries_annotKey, 
			name="Retries", 
			description="Number of SNMP retries. Default value is 2.", 
			required=false, 
			type=RuleParameterTypes.INTEGER, 
			value = "2", 
			category=RuleParameterCategory.OUTPUT_ATTRIBUTE
		)
	private Integer retries;

	/**
	 * The values -89 and -90 match SNMP4J's PDU.TRAP and PDU.INFORM, and versions 0 and 1 match
	 * SnmpConstants.version1 and version2c; initSnmpTypeAndVersion overwrites both fields from
	 * snmpTypeAndVerion.
	 */
	private Integer snmpType = -89;		// default is a trap
	private Integer snmpVersion = 1;	// default version is SNMPv2c

	/**
	 * All state handling (rule, parameters, service lookup, event window) stays in the base class;
	 * this rule adds no setup of its own.
	 */
	public EventForwardingRule(FilterDTO rule, Map<String, Object> ruleParameters, RemoteServiceManager serviceManager,
			RuleEventWindow eventWindow) {
		super(rule, ruleParameters, serviceManager, eventWindow);
	}

	/**
	 * Builds the filter list from the parameters, adding a filter only when its parameter is set,
	 * so an unconfigured rule gets an empty list.
	 */
	protected List<EventFilter> createEventFilters() {
		// Collects the addresses of devices matched by group, type or selected object, for the
		// source-IP filter below.
		Collection<String> ipAddresses = new ArrayList<String>();
		List<EventFilter> eventFilters = new ArrayList<EventFilter>();
		// Built even when no objects are selected, because the device lookup below reads its
		// getSelectedDevices result.
		SourceEventFilter sourceEventFilter = new SourceEventFilter(getRuleLogHeader(), selectedDevices);
		if(selectedDevices != null && !selectedDevices.isEmpty()) {
			eventFilters.add(sourceEventFilter);
		}

		try {
			// The device service is queried only when at least one of groups, types or selected
			// devices is non-empty.
			if ((deviceGroups != null && deviceGroups.size() > 0)
					|| (deviceTypes != null && deviceTypes.size() > 0)
					|| (sourceEventFilter.getSelectedDevices() != null && sourceEventFilter.getSelectedDevices().size() > 0)) {
				// Null is passed for the argument between groups and selected devices; devices
				// without an address are skipped, so they can never match by source IP.
				Collection<DeviceDTOLight> devices = ((DeviceService) serviceManager.get(DeviceService.class))
						.getLightDevicesByFilter(deviceTypes, deviceGroups, null,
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
			// A failed lookup is only logged, so filter building continues with whatever addresses
			// were collected before the failure.
			logger.error(t, t);
		}

		// If the lookup matched no device with an address, the source-IP filter is added only
		// when groups or types are set, and then matches no source.
		if ((ipAddresses != null && !ipAddresses.isEmpty())
				|| (deviceGroups != null && deviceGroups.size() > 0)
				|| (deviceTypes != null && deviceTypes.size() > 0)) {
			eventFilters.add(new SourceIpEventFilter(getRuleLogHeader(), ipAddresses));
		}
		// this.ipAddresses is the subnet parameter field, not the local address list used above.
		if (this.ipAddresses != null && this.ipAddresses.size() > 0) {
			eventFilters.add(new SubnetEventFilter(getRuleLogHeader(), this.ipAddresses));
		}

		if (queryEvents != null && queryEvents.size() > 0) {
			eventFilters.add(new OidEventFilter(getRuleLogHeader(), queryEvents));
		}
		if(excludedEvents != null && excludedEvents.size() > 0) {
			// The excluded-OID filter is added on its own, so setting both included and excluded
			// OIDs requires an event to match the first and not the second.
			eventFilters.add(new NegEventFilter(getRuleLogHeader(), 
					new OidEventFilter(getRuleLogHeader(), excludedEvents)));
		}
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
		// The filter receives ManagedObjectService from the service manager so it can check each
		// event's owner itself.
		if(filterUnmanagedOwner != null && filterUnmanagedOwner) {
			eventFilters.add(new UnmanagedOwnerEventFilter(getRuleLogHeader(), 
					(ManagedObjectService) serviceManager.get(ManagedObjectService.class)));
		}

		// The list follows a fixed order: source, source IP, subnet, OIDs, excluded OIDs,
		// description, bindings, severity, listener type, unmanaged owner.
		return eventFilters;
	}
	
	/**
	 * Returns an empty map when the parameter is valid, or one English message when not; keys not
	 * handled here always come back valid.
	 */
	public Map<Locales, String> validateParameter(String parameterKey) {
		Map<Locales, String> result = new HashMap<Locales, String>();

		if (parameterKey.equals(listenerAddresses_annotKey)) {
			if(listenerAddresses == null || listenerAddresses.size() == 0) {
				result.put(Locales.EN_US, "Parameter '" + parameterKey + "' can't be empty.");
			} else {
				Iterator<String> it = listenerAddresses.iterator();
				if (it.hasNext()) {
					// Only the first address is kept; any further entries in the collection are
					// ignored for sending.
					listenerAddress = it.next();
				}
			}
			// Also catches a first entry that is empty; if the collection is empty,
			// listenerAddress keeps any value from an earlier call, but the error above has
			// already been recorded.
			if(listenerAddress == null || listenerAddress.isEmpty()) {
				result.put(Locales.EN_US, "Parameter '" + parameterKey + "' can't be empty.");
			}
		}
		else if(parameterKey.equals(listenerPort_annotKey)) {
			// Port 0 passes this check because the range is inclusive at both ends.
			if (listenerPort < 0 || listenerPort > 65535) {
				result.put(Locales.EN_US, "Parameter '" + parameterKey + "' is incorrect. '" + parameterKey + "' must be in the range from 0 to 65535.");
			}
		}
		else if(parameterKey.equals(community_annotKey)) {
			if(community == null || community.isEmpty()) {
				result.put(Locales.EN_US, "Parameter '" + parameterKey + "' can't be empty.");
			}
		}
		else if(parameterKey.equals(snmpTypeAndVersion_annotKey)) {
			// Validation also sets snmpType and snmpVersion as a side effect, which process then
			// relies on.
			if (!initSnmpTypeAndVersion()) {
				result.put(Locales.EN_US, "Parameter '" + parameterKey + "' is incorrect");
			}
		}

		return result;
	}

	/**
	 * Maps the combined option to a PDU type and a version: 0 gives a v1 trap, 1 a v2c trap, 2 a
	 * v2c inform; it returns false for any other value.
	 */
	private boolean initSnmpTypeAndVersion() {
		boolean initialized = true;
		if (snmpTypeAndVerion == 0) {
			snmpType = -89;	//SNMP Trap v1
			snmpVersion = 0;
		} else if(snmpTypeAndVerion == 1) {
			snmpType = -89;	//SNMP Trap v2
			snmpVersion = 1;
		} else if(snmpTypeAndVerion == 2) {
			snmpType = -90;	//SNMP Inform v2
			snmpVersion = 1;
		} else {
			// On an unknown value snmpType and snmpVersion keep their previous values, initially
			// -89 and 1, which is a v2c trap.
			initialized = false;
		}
		return initialized;
	}

	@Override
	public void process(EventDTO event) {
		try {
			// Re-derives the type and version before each send, so the current option value is
			// used even without a fresh validation; the return value is ignored here.
			initSnmpTypeAndVersion();
			// A new sender per event; null timeout or retries fall back to 5000 ms and 2 inside
			// SNMPSender.
			SNMPSender snmpSender = new SNMPSender(timeout, retries);
			logger.info(getRuleLogHeader() + "Sending SNMPTrap to: " +  listenerAddress + ":" + listenerPort + ".");
			snmpSender.send(listenerAddress, listenerPort, community, snmpVersion, snmpType, event);
			logger.info(getRuleLogHeader() + "Sending SNMPTrap finished.");
			// The event is marked processed even when send only logs a warning for a null event or
			// a missing OID, or when the version matches neither branch.
			eventWindow.markEventAsProcessed(event, filter.getId());
		} catch(Throwable t) {
			logger.error(t, t);
			// Any failure while sending, including an I/O error from the transport, marks the
			// event NOT_FIT for this rule instead of processed.
			eventWindow.markEvent(event, filter.getId(), RuleEventWindow.EventProcessingStatus.NOT_FIT);
		}
	}


	/**
	 * Inner class, so it reads the source OID constants of the enclosing rule while keeping its
	 * own logger, timeout and retries.
	 */
	private class SNMPSender {
		protected Logger logger = Logger.getLogger(SNMPSender.class);

		/**
		 * Groups: 2 is the whole day part, 5 the day count in the plural form, 6 to 9 hours,
		 * minutes, seconds and hundredths; a day count of 0 does not match.
		 */
		private final Pattern TIMETICKS_PATTERN = Pattern.compile("((([1] day)|(([1-9][0-9]*) days)), )?([0-9]{1,2}):([0-9]{2}):([0-9]{2})\\.([0-9]{2})");

		private final static int DEFAULT_TIMEOUT = 5000;
		private final static int DEFAULT_RETRIES = 2;

		private int timeout;
		private int retries;

		/**
		 * Nulls are replaced by the defaults, so the int fields always hold a value.
		 */
		public SNMPSender(Integer timeout, Integer retries) {
			this.timeout = timeout != null ? timeout : DEFAULT_TIMEOUT;
			this.retries = retries != null ? retries : DEFAULT_RETRIES;
		}

		/**
		 * Dispatches on version only; the type argument matters on the v2c path alone, and a
		 * version other than version1 or version2c sends nothing and logs nothing.
		 */
		public void send(String receiverAddress, int receiverPort, String community, int version, int type, EventDTO event) throws IOException {
			if (event != null && event.getOid() != null) {
				// SnmpConstants.version1 is 0 and version2c is 1, the values
				// initSnmpTypeAndVersion assigns.
				if (version == SnmpConstants.version1) {
					sendV1(receiverAddress, receiverPort, community, version, event);
				} else if (version == SnmpConstants.version2c) {
					sendV2c(receiverAddress, receiverPort, community, version, type, event);
				}
			} else if(event == null){
				logger.warn("Event is null.");
			} else {
				logger.warn("Cannot forward event without OID.");
			}
		}

		/**
		 * Builds a v1 trap whose header fields are taken from the event's bindings when they are
		 * present, and otherwise derived from the event OID.
		 */
		public void sendV1(String receiverAddress, int receiverPort, String community, int version, EventDTO event) throws IOException {
			Snmp snmp = null;
			try {
				logger.debug("Preparing SNMPv1 trap.");
				// No listen() here: a v1 trap expects no reply, so the transport only needs to
				// send.
				TransportMapping transport = new DefaultUdpTransportMapping();
				CommunityTarget target = createTarget(community, version, receiverAddress, receiverPort, false);

				// specificType, enterpriseOID, snmpTrapOID, timestamp, agentAddress are taken from event variable bindings when present
				Integer specificType = null;
				OID enterpriseOID = null;
				OID snmpTrapOID = null;
				Long timestamp = null;
				IpAddress agentAddress = null;

				try {
					if(event.getInfo() != null) {
						List<VariableBindingDTO> eventVB = event.getInfo().getVariableBindings();
						if(eventVB != null) {
							for (VariableBindingDTO vb : eventVB) {
								if (vb != null && vb.getOid() != null) {
									// Scans the bindings once; each header field takes the first
									// usable binding because of its null check, and a specific
									// type that fails to parse is logged and stays null.
									if(specificType == null && vb.getOid().equals(".1.3.6.1.4.1.21340.1.2.1.3.0.41") && vb.getValue() != null) {
										try {
											specificType = Integer.parseInt(vb.getValue());
										} catch (NumberFormatException e) {
											logger.error("Cannot parse trap specifc type taken from event variable bindings: " + e.getMessage());
										}
									} else if (enterpriseOID == null && vb.getOid().equals(SnmpConstants.snmpTrapEnterprise.toString()) && vb.getValue() != null) {
										enterpriseOID = new OID(vb.getValue());
									} else if (snmpTrapOID == null && vb.getOid().equals(SnmpConstants.snmpTrapOID.toString()) && vb.getValue() != null) {
										snmpTrapOID = new OID(vb.getValue());
									} else if (timestamp == null && vb.getOid().equals(".1.3.6.1.4.1.21340.1.2.1.3.0.39") && vb.getValue() != null) {
										timestamp = parseTimestamp(vb.getValue());
									} else if (timestamp == null && vb.getOid().equals(SnmpConstants.sysUpTime.toString()) && vb.getValue() != null) {
										timestamp = parseTimestamp(vb.getValue());
									} else if (agentAddress == null && vb.getOid().equals(SnmpConstants.snmpTrapAddress.toString()) && vb.getValue() != null) {
										try {
											agentAddress = new IpAddress(vb.getValue());
										} catch (Throwable e) {
											logger.error("Cannot find trap originator: " + e.getMessage());
										}
									}
								}
							}
						}
					}
				} catch (Throwable t) {
					logger.error(t, t);
				}

				// Without a snmpTrapOID binding the event's own OID stands in as the trap OID, so
				// the enterprise field below can still be derived.
				if(snmpTrapOID == null) {
					snmpTrapOID = new OID(event.getOid());
				}

				PDUv1 pdu = new PDUv1(); // PDU Version 1
				pdu.setType(PDU.V1TRAP);
				// The event OID is compared with the standard generic trap OIDs to choose the
				// generic trap number.
				OID eventOid = new OID(event.getOid());

				// generic trap is derived from the event OID
				int egpNeithbourLossIndex = 6;
				// Appending 6 to snmpTraps gives the OID of the sixth standard trap, which maps to
				// generic trap number 5; for example egpNeithbourLossIndex 6 gives
				// setGenericTrap(6 - 1) = 5.
				OID egpNeithbourLoss = (OID) new OID(SnmpConstants.snmpTraps).append(egpNeithbourLossIndex);
				if(SnmpConstants.coldStart.equals(eventOid)) {
					pdu.setGenericTrap(PDUv1.COLDSTART);
				} else if(SnmpConstants.warmStart.equals(eventOid)) {
					pdu.setGenericTrap(PDUv1.WARMSTART);
				} else if(SnmpConstants.linkDown.equals(eventOid)) {
					pdu.setGenericTrap(PDUv1.LINKDOWN);
				} else if(SnmpConstants.linkUp.equals(eventOid)) {
					pdu.setGenericTrap(PDUv1.LINKUP);
				} else if(SnmpConstants.authenticationFailure.equals(eventOid)) {
					pdu.setGenericTrap(PDUv1.AUTHENTICATIONFAILURE);
				} else if(egpNeithbourLoss.equals(eventOid)) {
					pdu.setGenericTrap(egpNeithbourLossIndex-1);
				} else {
					// enterprise specific trap
					pdu.setGenericTrap(6);	
					// specific trap is taken from the event variable bindings, if present
					if (specificType != null) {
						// Any other OID becomes enterprise-specific trap 6, with the specific
						// number from the bindings or 1 by default.
						pdu.setSpecificTrap(specificType);
					} else {
						pdu.setSpecificTrap(1);
					}
				}

				// snmpTrapEnterprise set to enterpriseOid, or if not set to trap OID snmpTrapOID;
				if(enterpriseOID != null){
					// An explicit snmpTrapEnterprise binding takes priority over anything derived
					// from the trap OID.
					pdu.setEnterprise(enterpriseOID);
				} else if (snmpTrapOID != null) {
					// enterprise is the trap OID without its last two sub-identifiers
					if(snmpTrapOID.toIntArray() != null && snmpTrapOID.toIntArray().length > 2) {
						// trim(2) removes the last two sub-identifiers in place; an OID of two or
						// fewer sub-identifiers is used unchanged.
						snmpTrapOID.trim(2);
					}
					pdu.setEnterprise(snmpTrapOID);
				}
				// With no usable timestamp binding the trap carries an uptime of 0.
				if(timestamp != null) {
					pdu.setTimestamp(timestamp);
				} else {
					pdu.setTimestamp(0L);
				}
				if(agentAddress != null) {
					pdu.setAgentAddress(agentAddress);
				}

				// The original bindings are attached unchanged for v1, including those already
				// copied into the header fields above.
				VariableBinding[] eventVarbinds = getEventVariableBindings(event, version);
				if (eventVarbinds != null) {
					pdu.addAll(eventVarbinds);
				}
				snmp = new Snmp(transport);
				// The Snmp instance is created only now, so an exception earlier leaves snmp null
				// and the finally block closes nothing.
				snmp.send(pdu, target);
			} finally {
				if (snmp != null) {
					snmp.close();
				}
			}
		}

		/**
		 * Builds a v2c trap or inform: sysUpTime and snmpTrapOID come first in the PDU, as v2c
		 * notifications require, followed by the event's other bindings.
		 */
		public void sendV2c(String receiverAddress, int receiverPort, String community, int version, int type, EventDTO event) throws IOException {
			Snmp snmp = null;
			try {
				TransportMapping transport = new DefaultUdpTransportMapping();
				if(-90 == type) {
					logger.debug("Preparing SNMPv2 inform.");
					// An inform waits for an acknowledgement, so the transport must listen to
					// receive the reply; plain traps skip this.
					transport.listen();
				} else {
					logger.debug("Preparing SNMPv2 trap.");
				}

				// Passing isInform true makes createTarget apply the configured timeout and
				// retries.
				CommunityTarget target = createTarget(community, version, receiverAddress, receiverPort, type == -90);

				TimeTicks sysUpTime = null;
				try {
					if(event.getInfo() != null) {
						List<VariableBindingDTO> eventVB = event.getInfo().getVariableBindings();
						if(eventVB != null) {
							for (VariableBindingDTO vb : eventVB) {
								if (vb != null && vb.getOid() != null) {
									// The first sysUpTime or ...0.39 binding, in list order,
									// supplies the uptime; later ones are ignored.
									if (sysUpTime == null && vb.getOid().equals(SnmpConstants.sysUpTime.toString()) && vb.getValue() != null) {
										sysUpTime = new TimeTicks(parseTimestamp(vb.getValue()));
									} else if (sysUpTime == null && vb.getOid().equals(".1.3.6.1.4.1.21340.1.2.1.3.0.39") && vb.getValue() != null) {
										sysUpTime = new TimeTicks(parseTimestamp(vb.getValue()));
									}
								}
							}
						}
					}
				} catch (Throwable t) {
					logger.error(t, t);
				}

				PDU pdu = new PDU();
				// The type is used as passed, so -89 gives a trap and -90 an inform.
				pdu.setType(type);
				// A missing or unparseable timestamp sends an uptime of 0 rather than omitting the
				// binding.
				pdu.add(new VariableBinding(SnmpConstants.sysUpTime, sysUpTime != null ? sysUpTime : new TimeTicks(0L)));
				// The event OID always becomes snmpTrapOID here; any snmpTrapOID binding on the
				// event is left out by getEventVariableBindings for v2c.
				pdu.add(new VariableBinding(SnmpConstants.snmpTrapOID, new OID(event.getOid())));

				VariableBinding[] eventVarbinds = getEventVariableBindings(event, version);
				if (eventVarbinds != null) {
					pdu.addAll(eventVarbinds);
				}
				snmp = new Snmp(transport);
				// For an inform this send waits for the acknowledgement within the target's
				// timeout and retries before snmp is closed in finally.
				snmp.send(pdu, target);
			} finally {
				if (snmp != null) {
					snmp.close();
				}
			}
		}

		/**
		 * Timeout and retries are set only for informs; trap targets keep the library defaults.
		 */
		private CommunityTarget createTarget(String community, int version, String receiverAddress, int receiverPort, boolean isInform) {
			CommunityTarget target = new CommunityTarget();
			target.setCommunity(new OctetString(community));
			target.setVersion(version);
			target.setAddress(new UdpAddress(receiverAddress + "/" + receiverPort));
			if (isInform) {
				target.setTimeout(timeout);
				target.setRetries(retries);
			}
			return target;
		}

		/**
		 * Builds the extra bindings: source IP, parent managed object and parent device first,
		 * then the event's own bindings; it returns null instead of an empty array, and both
		 * callers check for that.
		 */
		private VariableBinding[] getEventVariableBindings(EventDTO event, int version) {
			List<VariableBinding> variableBindings = new ArrayList<VariableBinding>();
			if (event != null) {
				if (event.getSourceIP() != null) {
					variableBindings.add(new VariableBinding(new OID(SOURCE_IP_OID), new IpAddress(event.getSourceIP())));
				}
				// Ids of 0 or below are treated as absent and produce no binding.
				if (event.getParentMO() != null && event.getParentMO() > 0) {
					variableBindings.add(new VariableBinding(new OID(SOURCE_MO_ID_OID), new UnsignedInteger32(event.getParentMO())));
				}
				if (event.getParentDevice() != null && event.getParentDevice().getDeviceId() > 0) {
					variableBindings.add(new VariableBinding(new OID(SOURCE_DEVICE_ID_OID), new UnsignedInteger32(event.getParentDevice().getDeviceId())));
				}
				if (event.getInfo() != null) {
					AdditionalInfoDTO addInfo = event.getInfo();
					if(addInfo.getVariableBindings() != null) {
						for (VariableBindingDTO vb : addInfo.getVariableBindings()) {
							// For v2c the uptime, ...0.39 and snmpTrapOID bindings are skipped
							// because sendV2c has already placed sysUpTime and snmpTrapOID at the
							// head of the PDU; entries with an empty OID or null value are
							// dropped.
							if (vb != null && vb.getOid() != null && !vb.getOid().isEmpty() && vb.getValue() != null
									&& !(version == SnmpConstants.version2c && vb.getOid().equals(SnmpConstants.sysUpTime.toString()))
									&& !(version == SnmpConstants.version2c && vb.getOid().equals(".1.3.6.1.4.1.21340.1.2.1.3.0.39"))
									&& !(version == SnmpConstants.version2c && vb.getOid().equals(SnmpConstants.snmpTrapOID.toString()))) {
								// Every event binding is sent as an OctetString, whatever its
								// original SNMP type.
								variableBindings.add(new VariableBinding(new OID(vb.getOid()), new OctetString(vb.getValue())));
							}
						}						
					}
				}
			}
			return variableBindings.isEmpty() ? null : variableBindings.toArray(new VariableBinding[variableBindings.size()]);
		}

		/**
		 * Several format are possible:
		 * "dd days, hh:mm:ss.xx"
		 * "d day, hh:mm:ss.xx"
		 * "hh:mm:ss.xx"
		 * Result value unit is 1/100 seconds.
		 */
		private Long parseTimestamp(String timestamp) {
			// Any input that is null or does not match the pattern returns 0, as does a parse
			// error, which is also logged.
			Long result = 0L;

			try {
				if (timestamp != null) {
					Matcher matcher = TIMETICKS_PATTERN.matcher(timestamp);
					if (matcher.matches()) {
						long days = 0;
						long hours = 0;
						long minutes = 0;
						long seconds = 0;
						long hseconds = 0;

						// Group 2 is set only when a day part is present; the singular form fixes
						// days at 1 and the plural form reads the count from group 5.
						if (matcher.group(2) != null) {
							if (matcher.group(2).endsWith("days")) {
								days = Long.parseLong(matcher.group(5));
							} else {
								days = 1;
							}
						}
						hours = Long.parseLong(matcher.group(6));
						minutes = Long.parseLong(matcher.group(7));
						seconds = Long.parseLong(matcher.group(8));
						hseconds = Long.parseLong(matcher.group(9));
						// Example: "2 days, 03:04:05.06" gives (172800 + 10800 + 240 + 5) * 100 +
						// 6 = 18384506 hundredths of a second.
						result = ((TimeUnit.DAYS.toSeconds(days) + TimeUnit.HOURS.toSeconds(hours) + TimeUnit.MINUTES.toSeconds(minutes) + seconds) * 100) + hseconds;
					}
				}
			} catch (Throwable t) {
				// Long.parseLong could only fail on overflow here, because the pattern admits
				// nothing but digits in these groups.
				logger.error(t, t);
			}
			return result;
		}
	}

}
