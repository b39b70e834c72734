/*
 * Polls a bridge's forwarding table over SNMP, keeps a per-sensor database record of which MAC
 * address was seen on which port, and queues an event when an address appears that is not stored
 * yet, not on an excluded port and not on the authorized list. Both discoveryLaunch and direct
 * callers go through probe. probe reads the sensor's specific settings, loads the stored rows,
 * walks the forwarding table and matches each reported entry against those rows. It then marks
 * rows the device no longer reports, attaches interface indexes from the bridge port table and
 * saves everything in one batch. getParams and getDefinition describe the same three user settings
 * that applySensorSpecificParameters later reads back by name.
 */
package com.brireria.eNetworkManagementSystem.core.sensor;

import com.brireria.core.dao.annotations.RawSqlSupport;
import com.brireria.eNetworkManagementSystem.core.discovery.engine.SNMPClient;
import com.brireria.eNetworkManagementSystem.core.discovery.engine.SNMPCredentialData;
import com.brireria.eNetworkManagementSystem.core.dto.AdditionalInfoDTO;
import com.brireria.eNetworkManagementSystem.core.dto.DeviceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.EventDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ProbingObjectDefinitionDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ProbingObjectParameterAdditionalPropertyDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ProbingObjectParameterDefinitionDTO;
import com.brireria.eNetworkManagementSystem.core.dto.SensorDTO;
import com.brireria.eNetworkManagementSystem.core.dto.SensorSpecificDataDTO;
import com.brireria.eNetworkManagementSystem.core.exception.ConnectionException;
import com.brireria.eNetworkManagementSystem.core.exception.ParameterMismatchException;
import com.brireria.eNetworkManagementSystem.core.exception.TimeoutException;
import com.brireria.eNetworkManagementSystem.core.service.AlarmService;
import com.brireria.eNetworkManagementSystem.core.service.CounterService;
import com.brireria.eNetworkManagementSystem.core.service.EventService;
import com.brireria.eNetworkManagementSystem.core.service.ManagedObjectStatusService;
import com.brireria.eNetworkManagementSystem.core.utils.EventBufferWrapper;
import com.brireria.eNetworkManagementSystem.db.utils.DBManager;
import com.brireria.eNetworkManagementSystem.db.utils.DBTask;
import com.brireria.eNetworkManagementSystem.db.utils.DBTaskImpl;
import com.brireria.eNetworkManagementSystem.db.utils.ResultSetParser;
import com.brireria.eNetworkManagementSystem.enums.CredentialType;
import com.brireria.eNetworkManagementSystem.model.Dot1dTpFdbEntry;
import com.brireria.eNetworkManagementSystem.module.CoreReferenceRequired;
import com.brireria.eNetworkManagementSystem.module.DiscoveryLauncherAware;
import com.brireria.eNetworkManagementSystem.module.ICoreModule;
import com.brireria.eNetworkManagementSystem.module.ICustomViewSupport;
import com.brireria.eNetworkManagementSystem.module.IPlugin;
import com.brireria.eNetworkManagementSystem.probing.SelfDescribing;
import com.brireria.eNetworkManagementSystem.probing.sensor.SensorProbingModule;
import com.brireria.eNetworkManagementSystem.utils.Constants;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.mail.MessagingException;

import org.apache.log4j.Logger;

/**
 * Sensor module that is handed a core reference and the sensor's settings, and that queues its
 * events through the EventProducer buffer. portToIfaceIndexMapping is instance state rebuilt on
 * every probe, so a single instance should not run two probes at the same time.
 */
@RawSqlSupport
public class MACMonitor extends EventProducer implements SensorProbingModule,
		CoreReferenceRequired, DiscoveryLauncherAware, ICustomViewSupport,
		SelfDescribing {

	private static final long serialVersionUID = 1L;

	/**
	 * Used as both the name and the type of the definition returned by getDefinition.
	 */
	public static final String MAC_MONITOR_SENSOR = "MAC Monitor";

	public static final String REMOVE_ENTRIES_DATA_OPERATION = "removeEntries";
	
	public static final String READ_MAC_ENTRIES_OPERATION = "readMacEntries";
	
	public static final String AUTHORIZE_MAC_ADDRESS = "authorizeMacAddress";
	
	private static Logger logger = Logger.getLogger(MACMonitor.class);
	
	private static final String SENSOR_VIEW_CLASS_NAME = "macmonitor.sensor.MacMonitorSensorCustomView";
	
	/**
	 * Specific-data name whose value is parsed as an integer severity; the value -1 turns
	 * unauthorized-MAC events off in probe.
	 */
	private static final String UNAUTHORIZED_MAC_FOUND_SEVERITY = "unauthorizedMacFoundSeverity";
	
	private static final String EXCLUDED_PORTS_LIST = "excludedPortsList";
	
	private static final String AUTHORIZED_MAC_ADDRESS_LIST = "authorizedMacAddressList";
	
	/**
	 * Separates items inside one specific-data value, both when splitting excluded ports or
	 * authorized MACs and when tryToResolveExcludedPort appends a port, so "3;7;12" holds three
	 * ports.
	 */
	private static final String SPECIFIC_PARAM_VALUE_SEPARATOR = ";";
	
	/**
	 * Root of the SNMP walk; the leading dot is only used here, while the column constants below
	 * are matched with contains and concatenated with row suffixes to build lookup keys.
	 */
	private static final String DOT1_DTP_FDB_ENTRY_OID = ".1.3.6.1.2.1.17.4.3";
	
	/**
	 * Address column of the forwarding table; the text after this prefix in a key is the row
	 * index, the MAC in dotted decimal, and it is shared with the port and status columns.
	 */
	private static final String DOT1_DTP_FDB_ADDRESS_OID = "1.3.6.1.2.1.17.4.3.1.1";
	
	private static final String DOT1_DTP_FDB_PORT_OID= "1.3.6.1.2.1.17.4.3.1.2";
	
	private static final String DOT1_DTP_FDB_STATUS_OID = "1.3.6.1.2.1.17.4.3.1.3";
	
	private static final String UNAUTHORIZED_MAC_DETECTED_OID = ".1.3.6.1.4.1.21340.1.2.1.3.2.2.0.8";
	
	private static final String DOT1D_BASE_PORT_ENTRY_OID = "1.3.6.1.2.1.17.1.4.1";
	
	/**
	 * Column holding the bridge port number; the row index after it selects the matching ifIndex
	 * in the column below.
	 */
	private static final String DOT1D_BASE_PORT_OID = DOT1D_BASE_PORT_ENTRY_OID + ".1";
	
	private static final String DOT1D_BASE_PORT_IF_INDEX_OID = DOT1D_BASE_PORT_ENTRY_OID + ".2";
	
	/**
	 * Maps a bridge port number, as a decimal string, to an interface index string; it is replaced
	 * in full by populatePortToInterfaceMapping on every probe and read only afterwards in probe.
	 */
	private Map<String, String> portToIfaceIndexMapping;

	/**
	 * Core reference.
	 */
	private ICoreModule coreReference = null;

	@Override
	public void setCoreReference(ICoreModule coreReference) {
		this.coreReference = coreReference;
	}
	
	/**
	 * DBManager holds a static core reference that the static DAO methods below depend on. It is
	 * set only when still unset, so the first module to initialise it wins, and later calls leave
	 * it alone.
	 */
	private void initDBManager() {
		if (DBManager.getCoreReference() == null) {
			DBManager.setCoreReference(coreReference);
		}
	}

	@Override
	public ICoreModule getCoreReference() {
		return this.coreReference;
	}
	
	/**
	 * Stores the given core reference, then probes the sensor's own device, with firstLaunch
	 * passed as the discovery flag. On a first launch this lets probe auto-fill excluded ports and
	 * suppress events. Every failure is logged and rethrown unchecked, wrapping the cause of the
	 * caught exception.
	 */
	@Override
	public void discoveryLaunch(SensorDTO sensor,
			Map<String, Object> params, ICoreModule coreReference,
			CounterService remoteCounterService,
			AlarmService remoteAlarmService,
			EventService remoteEventService, 
			ManagedObjectStatusService managedObjectStatusService, 
			IPlugin deviceModuleReference, int timeout, boolean firstLaunch) {
		try {
			this.coreReference = coreReference;
			DeviceDTO sensorDevice = sensor.getSensorDevice();
			probe(sensorDevice, null, params, timeout, firstLaunch, false);
		} catch (Exception e) {
			logger.error(e, e);
			// only runtime exceptions can be thrown here
			throw new RuntimeException(e.getCause());
		}
	}
	
	/**
	 * Returns the forwarding-table walk time in milliseconds as a float, or null when params has
	 * no "sensor" entry, in which case nothing is read or written. Any exception inside is logged
	 * and rethrown as a RuntimeException, so the checked exceptions declared here never leave the
	 * method.
	 */
	@Override
	public Float probe(DeviceDTO device, Long managedObjectId, Map<String, Object> params, Integer timeout,
			boolean discoveryLaunch, boolean acquireSingleSample)
			throws TimeoutException, IOException, ParameterMismatchException,
			MessagingException, ConnectionException {
		Float value = null;
		// Starts at 0; applySensorSpecificParameters replaces it only when a severity value
		// parses, so a missing or bad setting leaves 0.
		Integer unauthorizedMacAlarmSeverity = 0;
		Collection<Long> excludedPortsList = new ArrayList<Long>();
		Collection<String> authorizedMacAddresses = new ArrayList<String>();
		try {
			// Must run before getDBDot1dTpFdbEntries and saveDBDot1dTpFdbEntries, which go through
			// DBManager's static core reference.
			initDBManager();
			SensorDTO sensor = (SensorDTO) params.get("sensor");
			if (sensor != null) {
				// The event buffer is taken from params only when none is set yet, so the first
				// buffer supplied stays in use for later probes.
				if (!isEventBufferSet()) {
					EventBufferWrapper eventBuffer = (EventBufferWrapper) params.get("eventBufferWrapper");
					if(eventBuffer != null)
						setEventBuffer(eventBuffer);
				}
				unauthorizedMacAlarmSeverity = applySensorSpecificParameters(unauthorizedMacAlarmSeverity, excludedPortsList, authorizedMacAddresses, sensor);	
				printSensorSpecificData(unauthorizedMacAlarmSeverity, excludedPortsList, authorizedMacAddresses, sensor);	
				// Stored rows for this sensor; rows matched below are removed from this
				// collection, so whatever is left at the end is what the device stopped reporting.
				Collection<Dot1dTpFdbEntry> dbEntries = getDBDot1dTpFdbEntries(sensor.getSensorId());
				// The timeout is applied before both SNMP walks in this probe, the forwarding
				// table here and the base port table below.
				SNMPClient.setTimeout(timeout);
                SNMPCredentialData cd = new SNMPCredentialData(params);
                String targetHost = "udp:" + device.getAddress() + "/"+cd.snmpPort;
                long start = System.currentTimeMillis();
                Map<String, String> snmpEntries = SNMPClient.getTree(targetHost, cd, DOT1_DTP_FDB_ENTRY_OID);
                long timeElapsed = System.currentTimeMillis() - start;
                // A walk faster than the clock resolution would give 0; it is raised to 1 so a
                // successful probe never returns zero.
                if (timeElapsed == 0)
                        timeElapsed = 1;
                value = (float) timeElapsed;
                Collection <Dot1dTpFdbEntry> snmpCollection = new ArrayList<Dot1dTpFdbEntry>();
                Collection <Dot1dTpFdbEntry> currentEntries = new ArrayList<Dot1dTpFdbEntry>();
                // Only on discovery, ports shared by many MAC addresses are added to the excluded
                // list before matching, so they are already excluded in this same pass.
                if(discoveryLaunch){
                	tryToResolveExcludedPort(snmpEntries, excludedPortsList, sensor);
                }
                // Must run before the interface loop near the end, which reads the field this
                // fills.
                populatePortToInterfaceMapping(targetHost, cd);
                for(String key : snmpEntries.keySet()){
                	/* Pick only the address branch - used macaddress as an outer loop. */
                	if(key.contains(DOT1_DTP_FDB_ADDRESS_OID)){
                		Dot1dTpFdbEntry snmpEntry = new Dot1dTpFdbEntry();
                		// For key "1.3.6.1.2.1.17.4.3.1.1.0.26.43.60.77.94" the suffix is
                		// ".0.26.43.60.77.94", and the port is then looked up under
                		// "1.3.6.1.2.1.17.4.3.1.2.0.26.43.60.77.94".
                		String decimalMacAddress = key.substring(key.indexOf(DOT1_DTP_FDB_ADDRESS_OID) + DOT1_DTP_FDB_ADDRESS_OID.length());
						String fdbPort = snmpEntries.get(DOT1_DTP_FDB_PORT_OID + decimalMacAddress);
						if (fdbPort != null && !fdbPort.isEmpty()) {
							try{
								long port = Long.parseLong(fdbPort);
								snmpEntry.setDot1dTpFdbPort(port);
							}
							catch(NumberFormatException nfe){
								/* Probably never happens, but we should handle this properly */
								logger.warn(String
										.format("%s\n.Port value for entry %s and device %s is unparsable. Record will be ignored.",
												nfe.toString(), key, device.getName()));		
								// Skipping drops the entry entirely, so a stored row for the same
								// address is not matched and ends up marked as no longer reported.
								continue;															
							}
						} else {
							logger.warn(String
									.format("Port value for entry %s and device %s is missing. Record will be ignored.",
											key, device.getName()));		
							continue;															
						}

						String fdbStatus = snmpEntries.get(DOT1_DTP_FDB_STATUS_OID + decimalMacAddress);
						if (fdbStatus != null && !fdbStatus.isEmpty()) {
							try{
								int status = Integer.parseInt(fdbStatus);
								snmpEntry.setDot1dTpFdbStatus(status);
							}
							catch(NumberFormatException nfe){
								logger.warn(String
										.format("%s\nStatus value for entry %s and device %s is unparsable. Setting to unknown value.",
												nfe.toString(), key, device.getName()));		
								// An unreadable status does not drop the entry; it is kept and
								// matched with -1 as its status.
								snmpEntry.setDot1dTpFdbStatus(-1);
							}
						} else {
							logger.warn(String
									.format("Status value for entry %s and device %s is missing. Setting to unknown value.",
											key, device.getName()));		
							snmpEntry.setDot1dTpFdbStatus(-1);
						}
                		
                		// The reported value and the index suffix are both passed because
                		// validateMacAddress rebuilds the address from the suffix when the value
                		// is too short to be a printable address.
                		snmpEntry.setDot1dTpFdbAddress(validateMacAddress(snmpEntries.get(key), decimalMacAddress));
                		snmpCollection.add(snmpEntry);
                		Boolean recordFound = false;
                		// A stored row matches only when both port and address are equal. An
                		// address that moved to another port is therefore treated as new, and its
                		// old row is left over as historical.
                		for(Dot1dTpFdbEntry existingEntry : dbEntries){
                			if(existingEntry.getDot1dTpFdbPort().equals(snmpEntry.getDot1dTpFdbPort()) && existingEntry.getDot1dTpFdbAddress().equals(snmpEntry.getDot1dTpFdbAddress())){
                				existingEntry.setModificationDate(new Date());
                				existingEntry.setDot1dTpFdbStatus(snmpEntry.getDot1dTpFdbStatus());
                				currentEntries.add(existingEntry);
                				// Removing from the collection being iterated is only workable
                				// because the loop breaks right after; continuing would make the
                				// ArrayList iterator throw ConcurrentModificationException.
                				dbEntries.remove(existingEntry);
                				recordFound = true;
                				break;
                			}
                		}
                		if(!recordFound){
                			// A row not in the database gets fresh dates and the sensor id;
                			// saveDBDot1dTpFdbEntries will insert it because it has no positive
                			// entry id yet.
                			snmpEntry.setCreationDate(new Date());
                			snmpEntry.setModificationDate(new Date());
                			snmpEntry.setSensorId(sensor.getSensorId());
                			currentEntries.add(snmpEntry);
                			// An event needs all four: not a discovery launch, port not excluded,
                			// severity not -1, and address not authorized. Authorized addresses
                			// are stored upper-case, matching the upper-case output of
                			// validateMacAddress.
                			if(!discoveryLaunch && !excludedPortsList.contains(snmpEntry.getDot1dTpFdbPort()) && !unauthorizedMacAlarmSeverity.equals(-1) && !authorizedMacAddresses.contains(snmpEntry.getDot1dTpFdbAddress()))
                				generateEventForNewMacEntry(snmpEntry, sensor, unauthorizedMacAlarmSeverity);
                		}
                	}
                }
                if(dbEntries != null) {
                	for(Dot1dTpFdbEntry historicalEntry : dbEntries){
                		// Leftover rows keep their entry id, so they are updated in place with the
                		// new status rather than deleted.
                		historicalEntry.setDot1dTpFdbStatus(6); /* entry no longer reported by the device */
                		currentEntries.add(historicalEntry);
                	}
                }
                /* Finally let's try to set interfaces */
                for(Dot1dTpFdbEntry entry : currentEntries){
                	// Ports are looked up as strings because the mapping is keyed by the port
                	// value text returned by SNMP, for example port 5 looks up "5". Entries with
                	// no mapping keep the interface id they already had.
                	if(portToIfaceIndexMapping.containsKey(entry.getDot1dTpFdbPort()+"")){
                		long mapping = Long.parseLong(portToIfaceIndexMapping.get(entry.getDot1dTpFdbPort()+""));
                		entry.setInterfaceId(mapping);
                	}
                }
                // Matched, new and leftover rows all go into one batch.
                saveDBDot1dTpFdbEntries(currentEntries);
                logger.debug(String.format("Snmp loaded entries size %d", snmpEntries.size()));
			}
		} catch (Exception e) {
			logger.error(e, e);
			throw new RuntimeException(e);
		}
		return value;
	}

	/**
	 * Builds the text only when debug logging is on, listing the severity, excluded ports and
	 * authorized MACs the probe will use.
	 */
	private void printSensorSpecificData(
			Integer unauthorizedMacAlarmSeverity,
			Collection<Long> excludedPortsList,
			Collection<String> authorizedMacAddresses, SensorDTO sensor) {
		if(logger.isDebugEnabled()){
			StringBuffer sensorDescription = new StringBuffer();
			sensorDescription.append(unauthorizedMacAlarmSeverity != null ? String.format("Unauthorized mac severity: %d, ", unauthorizedMacAlarmSeverity) : "No Unauthorized mac severity configured. ");
			sensorDescription.append("Excluded ports: ");
			if(excludedPortsList != null && !excludedPortsList.isEmpty()){
				for(Long excludedPort : excludedPortsList){
					if(excludedPort != null){
						sensorDescription.append(excludedPort.toString());
						sensorDescription.append(" ");
					}
					else{
						sensorDescription.append(" null ");
					}
				}
			}
			sensorDescription.append(". Authorized macs: ");
			if(authorizedMacAddresses != null && !authorizedMacAddresses.isEmpty()){
				for(String authorizedMac : authorizedMacAddresses){
					if(authorizedMac != null){
						sensorDescription.append(authorizedMac.toString());
						sensorDescription.append(" ");
					}
					else{
						sensorDescription.append(" null ");
					}
				}
			}
			logger.debug(String.format("Following specific properties were configured for sensorID: %d, name: %s, properties: %s ", sensor.getSensorId(), sensor.getName(), sensorDescription.toString()));
		}
	}

	/**
	 * Severity is returned rather than assigned because reassigning the Integer parameter is not
	 * seen by the caller; the two collections are filled in place. Settings are matched by name,
	 * and an unparsable severity leaves the incoming value unchanged.
	 */
	private Integer applySensorSpecificParameters(Integer unauthorizedMacAlarmSeverity,
			Collection<Long> excludedPortsList, Collection<String> authorizedMacAddresses, SensorDTO sensor) {
		for(SensorSpecificDataDTO specificData : sensor.getSensorSpecificData()){
			if(specificData.getName() != null && specificData.getName().equals(UNAUTHORIZED_MAC_FOUND_SEVERITY)){
				try {
					unauthorizedMacAlarmSeverity = Integer.parseInt(specificData.getValue());
				} catch (NumberFormatException nfe){
					/* Handle potential problems with parsing properly but do not crash the discovery/probe */
					logger.error("Problem with parsing unauthorized mac alarm severity. Using default - emergency.");
					logger.error(nfe);
				}
			}
			else if(specificData.getName() != null && specificData.getName().equals(EXCLUDED_PORTS_LIST)){
				if(specificData.getValue() != null && !specificData.getValue().isEmpty()){
					// For "3;x;12" the ports 3 and 12 are added; "x" fails to parse and is logged
					// and skipped.
					String[] ports = specificData.getValue().split(SPECIFIC_PARAM_VALUE_SEPARATOR);
					for(String port : ports){
						try {
							Long portNumber = Long.parseLong(port);
							excludedPortsList.add(portNumber);
						} catch (NumberFormatException nfe){
							/* Handle potential problems with parsing properly but do not crash the discovery/probe */
							logger.error("Problem with parsing excluded port. Omitting.");
							logger.error(nfe);
						}
					}
				}
			}
			else if(specificData.getName() != null && specificData.getName().equals(AUTHORIZED_MAC_ADDRESS_LIST)){
				if(specificData.getValue() != null && !specificData.getValue().isEmpty()){
					String[] macAddresses = specificData.getValue().split(SPECIFIC_PARAM_VALUE_SEPARATOR);
					for(String address : macAddresses){
						if(address != null && !address.isEmpty())
							authorizedMacAddresses.add(address.toUpperCase());
					}
				}
			}
		}
		return unauthorizedMacAlarmSeverity;
	}

	/**
	 * Walks the bridge base port table and pairs each row's port number with the ifIndex in the
	 * same row. Rows missing either value are left out, and an empty walk leaves an empty mapping.
	 */
	private void populatePortToInterfaceMapping(String targetHost,
			SNMPCredentialData cd) {
		portToIfaceIndexMapping = new HashMap<String, String>();
		Map<String, String> snmpEntries = SNMPClient.getTree(targetHost, cd, DOT1D_BASE_PORT_ENTRY_OID);
		for(String oid : snmpEntries.keySet()){
			if(oid.contains(DOT1D_BASE_PORT_OID)){
				// The row index after the port column, e.g. ".7", selects the ifIndex under the
				// ifIndex column OID followed by ".7".
				String portInternalId = oid.substring(oid.indexOf(DOT1D_BASE_PORT_OID) + DOT1D_BASE_PORT_OID.length());
				String portId = snmpEntries.get(oid);
				String interfaceId = snmpEntries.get(DOT1D_BASE_PORT_IF_INDEX_OID + portInternalId);
				if(portId != null && portId.length() >0 && interfaceId != null && interfaceId.length() > 0){
					portToIfaceIndexMapping.put(portId, interfaceId);
				}
			}
		}
	}

	/**
	 * Counts MAC entries per port and excludes the port or ports with the highest count, but only
	 * when that count is above 1. The chosen ports are appended to the sensor's excluded-ports
	 * setting and added to the working list. Nothing changes unless the sensor already has an
	 * excluded-ports specific-data item.
	 */
	private void tryToResolveExcludedPort(Map<String, String> snmpEntries, Collection<Long> excludedPortsList, SensorDTO sensor) {
		Map<Long, Integer> portOccurences = new HashMap<Long, Integer>();
		populatePortOccurencies(snmpEntries, portOccurences);
		/* sort the occurencies by ascending count. */
		if(!portOccurences.isEmpty()){
			List<Entry<Long, Integer>> portNumberList = new LinkedList<Entry<Long, Integer>>(portOccurences.entrySet());
			Collections.sort(portNumberList, new Comparator<Entry<Long, Integer>>() {
				@Override
				public int compare(Entry<Long, Integer> o1,
						Entry<Long, Integer> o2) {
					return o1.getValue().compareTo(o2.getValue());
				}
			});
			SensorSpecificDataDTO excludedPortParam = null;
			for(SensorSpecificDataDTO specificData : sensor.getSensorSpecificData()){
				if(specificData.getName().equals(EXCLUDED_PORTS_LIST)){
					excludedPortParam = specificData;
					break;
				}
			}
			if(excludedPortParam != null){
				Integer maxValue = 0;
				/* add entries with biggest occurencies to the excluded list unless their values are less than 2 */
				for(int i = portNumberList.size() - 1; i >= 0; i--){
					Entry<Long, Integer> e = portNumberList.get(i);
					if(e.getValue() <= 1)
						break;
					// maxValue 0 marks the first, highest entry; afterwards only ports tied with
					// it are accepted.
					if(maxValue == 0 || e.getValue().equals(maxValue)){
						if(excludedPortParam != null && excludedPortParam.getValue() != null && !excludedPortParam.getValue().isEmpty()){
							// For an existing value "3" and port 12 the setting becomes "3;12"; an
							// empty or null value becomes just "12".
							excludedPortParam.setValue(String.format("%s%s%d", excludedPortParam.getValue(), SPECIFIC_PARAM_VALUE_SEPARATOR, e.getKey()));
						}
						else{
							excludedPortParam.setValue(String.format("%d", e.getKey()));
						}
						maxValue = e.getValue();
						excludedPortsList.add(e.getKey());
					}
					else
						break;
				}
			}
		}
		
	}

	/**
	 * Fills the given map with the number of forwarding entries seen per port, using the same key
	 * and suffix matching as probe; ports that do not parse are logged and not counted.
	 */
	private void populatePortOccurencies(Map<String, String> snmpEntries,
			Map<Long, Integer> portOccurences) {
		for(String key : snmpEntries.keySet()){
        	/* Pick only the address branch - used macaddress as an outer loop. */
        	if(key.contains(DOT1_DTP_FDB_ADDRESS_OID)){
        		String decimalMacAddress = key.substring(key.indexOf(DOT1_DTP_FDB_ADDRESS_OID) + DOT1_DTP_FDB_ADDRESS_OID.length());
        		String port = snmpEntries.get(DOT1_DTP_FDB_PORT_OID + decimalMacAddress);
        		if (port != null && !port.isEmpty()) {
        			try{
        				Long portNumber = Long.parseLong(port);
        				// A port seen for the first time starts at 0, so the increment below
        				// records it as 1.
        				if(!portOccurences.containsKey(portNumber)){
        					portOccurences.put(portNumber, 0);
        				}
        				Integer portOccurenceCount = portOccurences.get(portNumber);
        				portOccurenceCount++;
        				portOccurences.put(portNumber, portOccurenceCount);
        			}catch(NumberFormatException nfe){
        				logger.error(nfe, nfe);
        			}
        		}
        	}
		}
	}

	/**
	 * Rebuilds the address from the decimal index when the reported value is at most 6 characters
	 * long; longer values are only upper-cased. For example, ".0.26.43.60.77.94" splits to "",
	 * "0", "26", "43", "60", "77", "94". The empty part is skipped and the result is
	 * "00:1A:2B:3C:4D:5E". Octets are zero-padded to two digits, so 10 becomes "0A".
	 */
	private String validateMacAddress(String macToValidate, String decimalMacAddress) {
		final String result;
		final int minMacAddressLen = 6;
		final char macAddressDelimiter = ':';
		if(macToValidate != null && macToValidate.length() <= minMacAddressLen){
			String[] macTable = decimalMacAddress.split("\\.");
			StringBuilder buffer = new StringBuilder();
			int index = 0;
			for(String macItem : macTable){
				if(macItem != null){
					/* Convert decimal item into hexadecimal string */
					if(!macItem.isEmpty()){
						try{
							Integer macElemInt = Integer.parseInt(macItem);
							// The colon is written only before every octet after the first, so no
							// leading or trailing delimiter appears.
							if(index > 0)
								buffer.append(macAddressDelimiter);
							buffer.append(String.format("%02x", macElemInt));
							index++;
						}catch(NumberFormatException nfe){
							logger.error(nfe, nfe);
						}
					}
				}
			}
			result = buffer.toString().toUpperCase();
		}else{
			result = macToValidate.toUpperCase();
		}
		return result;
	}

	/**
	 * Builds the event text from the address and port, for example Unauthorized MAC address
	 * "00:1A:2B:3C:4D:5E" detected on port 5. Device address, name, id and group come from the
	 * sensor's device, and the event is queued through the buffer set in probe.
	 */
	private void generateEventForNewMacEntry(Dot1dTpFdbEntry entry, SensorDTO sensor, int alarmSeverity) {
        final String message = "Unauthorized MAC address \"%s\" detected on port %d.";
		AdditionalInfoDTO addInfo = new AdditionalInfoDTO();
        EventDTO event = initializeEvent(new EventDTO(), sensor.getSensorDevice().getAddress(),sensor.getSensorDevice().getName(), String.format(message, entry.getDot1dTpFdbAddress(), entry.getDot1dTpFdbPort()),
                alarmSeverity, addInfo, sensor.getSensorDevice().getDeviceId(), entry.getEntryId(), UNAUTHORIZED_MAC_DETECTED_OID, Constants.INTERNAL_LISTENER, sensor.getSensorDevice().getGroup());
        addToBuffer(event);		
	}

	/*
	 * DAO-like methods for getting entries from the database.
	 */
	public static Collection<Dot1dTpFdbEntry> getDBDot1dTpFdbEntries(long sensorId){
	    // Stored rows for one sensor, each mapped column by column into an entry; a SQLException
	    // is logged and rethrown unchecked.
	    Collection<Dot1dTpFdbEntry> result = new ArrayList<Dot1dTpFdbEntry>();
        String getEntriesSql = "SELECT * FROM OSS_MAC_MONITOR_ENTRY WHERE DOT_1D_TP_FDB_SENSOR_FK = ?";
        Object parameters[] = { Long.valueOf(sensorId) };
        String parameterTypes[] = {Long.class.getName()};
        DBTask getEntriesDBTask = new DBTaskImpl(getEntriesSql, parameters, parameterTypes);
        try {
            result =
                    (Collection<Dot1dTpFdbEntry>) DBManager.executeOnCore(getEntriesDBTask, 10,
                            new ResultSetParser() {
                                
                                @Override
                                public Object parse(ResultSet entriesRs) throws SQLException {
                                    Collection<Dot1dTpFdbEntry> entries = new ArrayList<Dot1dTpFdbEntry>();
                                    while(entriesRs.next()){
                                    	Dot1dTpFdbEntry entry = new Dot1dTpFdbEntry();
                                    	entry.setEntryId(entriesRs.getLong("DOT_1D_TP_FDB_ENTRY_ID"));
                                    	entry.setInterfaceId(entriesRs.getLong("DOT_1D_TP_FDB_INTERFACE_ID"));
                                    	entry.setSensorId(entriesRs.getLong("DOT_1D_TP_FDB_SENSOR_FK"));
                                    	entry.setDot1dTpFdbAddress(entriesRs.getString("DOT_1D_TP_FDB_ADDRESS"));
                                    	entry.setDot1dTpFdbPort(entriesRs.getLong("DOT_1D_TP_FDB_PORT"));
                                    	entry.setDot1dTpFdbStatus(entriesRs.getInt("DOT_1D_TP_FDB_STATUS"));
                                    	entry.setCreationDate(entriesRs.getTimestamp("DOT_1D_TP_FDB_CR_DATE"));
                                    	entry.setModificationDate(entriesRs.getTimestamp("DOT_1D_TP_FDB_MOD_DATE"));
	                                    entries.add(entry);
                                    }
                                    return entries;
                                }
                            });
        } catch (SQLException e) {
            logger.error("Getting DBDot1dTpFdbEntries failed.");
            logger.error(e,e);
            throw new RuntimeException(e);
        }		
        return result;
	}
	
	/**
	 * Entries with a positive entry id become updates and all others inserts. The tasks run in a
	 * single batch call, which is skipped when there is nothing to write.
	 */
	private static void saveDBDot1dTpFdbEntries(Collection<Dot1dTpFdbEntry> dbEntries) {	
		List<DBTask> tasks = new ArrayList<DBTask>();
		for (Dot1dTpFdbEntry dbEntry : dbEntries) {
			if (dbEntry.getEntryId() > 0) {
				updateExistingEntry(tasks, dbEntry);
			} else {
				insertNewEntry(tasks, dbEntry);
			}
		}
		if (!tasks.isEmpty()) {
			try {
                DBManager.executeCoreTaskListInBatchMode(tasks);
            } catch (SQLException e) {
                logger.error(e, e);
                throw new RuntimeException(e);
            }
		}
	}

	/**
	 * Builds the insert task for a new row, with its column list depending on the database type.
	 */
	private static void insertNewEntry(List<DBTask> tasks, Dot1dTpFdbEntry dbEntry) {
		String insertEntry = null;
		
		/* We have to retrieve primary key - different for different database dialects */
		if(!DBManager.getCoreDatabaseType().equals("MySQL") && !DBManager.getCoreDatabaseType().contains("SQL Server")) {
			insertEntry = "INSERT INTO OSS_MAC_MONITOR_ENTRY(DOT_1D_TP_FDB_ENTRY_ID, DOT_1D_TP_FDB_SENSOR_FK,DOT_1D_TP_FDB_INTERFACE_ID,DOT_1D_TP_FDB_ADDRESS, DOT_1D_TP_FDB_PORT, DOT_1D_TP_FDB_STATUS,DOT_1D_TP_FDB_CR_DATE, DOT_1D_TP_FDB_MOD_DATE) VALUES(?, ?, ?, ?, ?, ?, ?, ?)";
			String getNextKey = "SELECT HIBERNATE_SEQUENCE.NEXTVAL AS KEYVAL FROM DUAL";
			DBTask getNextKeyTask = new DBTaskImpl(getNextKey, null, null);
			try {
				/* we have to enact the sequence, otherwise we won't be able to get new entry id */
				Long entryId = (Long) DBManager.executeOnCore(getNextKeyTask, 10,
						new ResultSetParser() {
					@Override
					public Object parse(ResultSet key) throws SQLException {
						if(key != null && key.next())
							return key.getLong("KEYVAL");
						return null;
					}
				});
				dbEntry.setEntryId(entryId);
			} catch (SQLException e) {
				logger.error(e, e);
				throw new RuntimeException(e);
			}
		} else {
			insertEntry = "INSERT INTO OSS_MAC_MONITOR_ENTRY(DOT_1D_TP_FDB_SENSOR_FK,DOT_1D_TP_FDB_INTERFACE_ID,DOT_1D_TP_FDB_ADDRESS, DOT_1D_TP_FDB_PORT, DOT_1D_TP_FDB_STATUS,DOT_1D_TP_FDB_CR_DATE, DOT_1D_TP_FDB_MOD_DATE) VALUES(?, ?, ?, ?, ?, ?, ?)";
		}
		
		if (insertEntry != null && !insertEntry.isEmpty()) {
			Object[] parameters = null;
			String[] parameterTypes = null;
			int i = 0;
			int j = 0;
			// The id, when present, takes the first slot, so the arrays have 8 slots instead of 7.
			// The remaining values must follow the same order as the column list in the insert
			// statement.
			if (dbEntry.getEntryId() > 0) {
				parameters = new Object[8];
				parameterTypes = new String[8];
				parameters[i++] = dbEntry.getEntryId();
				parameterTypes[j++] = Long.class.getName();
			} else {
				parameters = new Object[7];
				parameterTypes = new String[7];
			}
			parameters[i++] = dbEntry.getSensorId();
			parameters[i++] = dbEntry.getInterfaceId();
			parameters[i++] = dbEntry.getDot1dTpFdbAddress();
			parameters[i++] = dbEntry.getDot1dTpFdbPort();
			parameters[i++] = dbEntry.getDot1dTpFdbStatus();
			parameters[i++] = new Timestamp(dbEntry.getCreationDate().getTime());
			parameters[i++] = new Timestamp(dbEntry.getModificationDate().getTime());
			parameterTypes[j++] = Long.class.getName();
			parameterTypes[j++] = Long.class.getName();
			parameterTypes[j++] = String.class.getName();
			parameterTypes[j++] = Long.class.getName();
			parameterTypes[j++] = Integer.class.getName();
			// Both timestamp types resolve to the java.sql.Timestamp class name.
			parameterTypes[j++] = new Timestamp(dbEntry.getCreationDate()
					.getTime()).getClass().getName();
			parameterTypes[j++] = new Timestamp(dbEntry.getModificationDate()
					.getTime()).getClass().getName();
			DBTask insertTask = new DBTaskImpl(insertEntry, parameters,
					parameterTypes);
			tasks.add(insertTask);
		}
	}

	/**
	 * Changes only the interface id, modification date and status of the row with this entry id;
	 * address, port, sensor and creation date stay as first inserted.
	 */
	private static void updateExistingEntry(List<DBTask> tasks, Dot1dTpFdbEntry dbEntry) {
		String updateEntry = "UPDATE OSS_MAC_MONITOR_ENTRY SET DOT_1D_TP_FDB_INTERFACE_ID=?, DOT_1D_TP_FDB_MOD_DATE = ?, DOT_1D_TP_FDB_STATUS = ?  WHERE DOT_1D_TP_FDB_ENTRY_ID = ? ";
		Object[] parameters = { dbEntry.getInterfaceId(), new Timestamp(dbEntry.getModificationDate().getTime()), dbEntry.getDot1dTpFdbStatus(), dbEntry.getEntryId() };
		String[] parameterTypes = { Long.class.getName(), Timestamp.class.getName(), Integer.class.getName(), Long.class.getName() };
		DBTask updateTask = new DBTaskImpl(updateEntry, parameters,
				parameterTypes);
		tasks.add(updateTask);
	}

	/**
	 * Returns the same empty string for every name and value.
	 */
	@Override
	public String validateParam(String paramName, Object paramValue) {
		return "";
	}

	/**
	 * Describes each setting as a list of strings: first its type, then its value or options, then
	 * renderer properties. The map is a LinkedHashMap, so the settings keep the order excluded
	 * ports, authorized MACs, severity.
	 */
	@Override
	public Map<String, Object> getParams(Long managedObjectId,
			Map<String, Object> queryContext) {
		LinkedHashMap<String, Object> paramMap = new LinkedHashMap<String, Object>();
		
		ArrayList<String> excludedPortsList = new ArrayList<String>();
		excludedPortsList.add("String");
		excludedPortsList.add("value=");
		excludedPortsList.add("not required");
		excludedPortsList.add("rendererClass=macmonitor.sensor.specificParams.SpecificParametersRenderer");
		excludedPortsList.add("rendererType=panelRenderer");
		excludedPortsList.add("rendererCreationPolicy=once");
		excludedPortsList.add("scopeName=commonScope");
		paramMap.put(EXCLUDED_PORTS_LIST, excludedPortsList);
		
		ArrayList<String> authorizedMacAddresses = new ArrayList<String>();
		authorizedMacAddresses.add("String");
		authorizedMacAddresses.add("value=");
		authorizedMacAddresses.add("not required");
		authorizedMacAddresses.add("rendererClass=macmonitor.sensor.specificParams.SpecificParametersRenderer");
		authorizedMacAddresses.add("rendererType=panelRenderer");
		authorizedMacAddresses.add("rendererCreationPolicy=once");
		authorizedMacAddresses.add("scopeName=commonScope");
		paramMap.put(AUTHORIZED_MAC_ADDRESS_LIST, authorizedMacAddresses);
		
		ArrayList<String> unauthorizedMacFoundSev = new ArrayList<String>();
		unauthorizedMacFoundSev.add("Collection");
		// Choices are separated by semicolons and include "no alarm" after the severity levels.
		unauthorizedMacFoundSev.add("value=emergency;alert;critical;error;warning;notice;informational;debug;summary;no alarm");
		unauthorizedMacFoundSev.add("rendererClass=macmonitor.sensor.specificParams.SpecificParametersRenderer");
		unauthorizedMacFoundSev.add("rendererCreationPolicy=once");
		unauthorizedMacFoundSev.add("rendererType=panelRenderer");
		unauthorizedMacFoundSev.add("scopeName=commonScope");
		paramMap.put(UNAUTHORIZED_MAC_FOUND_SEVERITY, unauthorizedMacFoundSev);
		
		return paramMap;
	}

	@Override
	public CredentialType getCredentialType() {
		return CredentialType.SNMP;
	}

	@Override
	public String getCustomViewClass() {
		return SENSOR_VIEW_CLASS_NAME;
	}

	/**
	 * Fills name, type and credential type always, and adds the three setting definitions only
	 * when populateParameters is true. These mirror the lists from getParams, with the severity
	 * choices given as the default value string.
	 */
	@Override
	public ProbingObjectDefinitionDTO getDefinition(String lang, Long managedObjectId,
			String address, boolean populateParameters) {
		ProbingObjectDefinitionDTO result = new ProbingObjectDefinitionDTO();
		result.setCredentialType(getCredentialType());
		result.setName(MAC_MONITOR_SENSOR);
		result.setType(MAC_MONITOR_SENSOR);
		if (populateParameters) {
			Collection<ProbingObjectParameterDefinitionDTO> params = new ArrayList<ProbingObjectParameterDefinitionDTO>();
			
			ProbingObjectParameterDefinitionDTO param = new ProbingObjectParameterDefinitionDTO(
					EXCLUDED_PORTS_LIST, "String", "", false);
			param.additionalProperties = new ArrayList<ProbingObjectParameterAdditionalPropertyDTO>();
			param.additionalProperties.add(new ProbingObjectParameterAdditionalPropertyDTO("rendererType","panelRenderer"));
			param.additionalProperties.add(new ProbingObjectParameterAdditionalPropertyDTO("rendererCreationPolicy","once"));
			param.additionalProperties.add(new ProbingObjectParameterAdditionalPropertyDTO("scopeName","commonScope"));
			param.setRendererClass("macmonitor.sensor.specificParams.SpecificParametersRenderer");
			params.add(param);
			
			param =  new ProbingObjectParameterDefinitionDTO(
					AUTHORIZED_MAC_ADDRESS_LIST, "String", "", false);
			param.additionalProperties = new ArrayList<ProbingObjectParameterAdditionalPropertyDTO>();
			param.additionalProperties.add(new ProbingObjectParameterAdditionalPropertyDTO("rendererType","panelRenderer"));
			param.additionalProperties.add(new ProbingObjectParameterAdditionalPropertyDTO("rendererCreationPolicy","once"));
			param.additionalProperties.add(new ProbingObjectParameterAdditionalPropertyDTO("scopeName","commonScope"));
			param.setRendererClass("macmonitor.sensor.specificParams.SpecificParametersRenderer");
			params.add(param);
			
			param =  new ProbingObjectParameterDefinitionDTO(
					UNAUTHORIZED_MAC_FOUND_SEVERITY, "Collection", "emergency;alert;critical;error;warning;notice;informational;debug;summary;no alarm", false);
			param.additionalProperties = new ArrayList<ProbingObjectParameterAdditionalPropertyDTO>();
			param.additionalProperties.add(new ProbingObjectParameterAdditionalPropertyDTO("rendererCreationPolicy","once"));
			param.additionalProperties.add(new ProbingObjectParameterAdditionalPropertyDTO("rendererType","panelRenderer"));
			param.additionalProperties.add(new ProbingObjectParameterAdditionalPropertyDTO("scopeName","commonScope"));
			param.setRendererClass("macmonitor.sensor.specificParams.SpecificParametersRenderer");
			params.add(param);
			
			result.setParameters(params);
		}
		return result;
	}

}
