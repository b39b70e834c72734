/*
 * Reads one firmware string from a device over SNMP at a configurable OID and reconciles it with
 * the firmware entries already stored for the sensor. probe takes the OID from params into the
 * firmwareOid field, builds a UDP target, and compares the SNMP result with stored entries by
 * software name. It passes additions and leftover stored entries to saveChangesToDatabase, then
 * raises an event for each one. getInstalledSoftwareEntries reads the field set by probe, so probe
 * must run first on the same instance. The returned value is the elapsed time in milliseconds,
 * never below 1.
 */
package com.brireria.eNetworkManagementSystem.core.sensor;

import com.brireria.eNetworkManagementSystem.core.discovery.engine.SNMPClient;
import com.brireria.eNetworkManagementSystem.core.discovery.engine.SNMPCredentialData;
import com.brireria.eNetworkManagementSystem.core.dto.DeviceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.InstalledSoftwareEntryDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ProbingObjectDefinitionDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ProbingObjectParameterDefinitionDTO;
import com.brireria.eNetworkManagementSystem.core.dto.SensorDTO;
import com.brireria.eNetworkManagementSystem.core.exception.TimeoutException;
import com.brireria.eNetworkManagementSystem.core.exception.VxGeneralException;
import com.brireria.eNetworkManagementSystem.core.utils.EventBufferWrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class InstalledFirmwareSensor extends InstalledSoftwareSensor {
	
	/**
	 * common serial version id
	 */
	private static final long serialVersionUID = 1L;

	protected static final Logger logger = Logger.getLogger(InstalledFirmwareSensor.class);
	
	/**
	 * Shared between probe and getInstalledSoftwareEntries; if the param is missing it stays null
	 * and no firmware entry is fetched.
	 */
	protected String firmwareOid = null;
	
	@Override
	public Float probe(DeviceDTO device, Long managedObjectId,
			Map<String, Object> params, Integer timeout,
			boolean discoveryLaunch, boolean acquireSingleSample)
			throws TimeoutException {
		long start = 0;
		long timeElapsed = 0;
		logger.info(getName() + " started");
		initDBManager();
		start = System.currentTimeMillis();
		if (!isEventBufferSet()) {
			EventBufferWrapper eventBuffer = (EventBufferWrapper)params.get("eventBufferWrapper");
			if (eventBuffer != null)
				setEventBuffer(eventBuffer);
		}
		firmwareOid = (String) params.get("firmwareOid");
		SNMPCredentialData cd = new SNMPCredentialData(params);
		String target = "udp:" + device.getAddress() + "//" + cd.snmpPort;
		SensorDTO sensor = (SensorDTO)params.get("sensor");
		
		if (sensor != null) {
			Collection<InstalledSoftwareEntryDTO> existingEntries = getSoftwareEntriesFromDB(sensor.getSensorId());
			Collection<InstalledSoftwareEntryDTO> snmpEntries = getInstalledSoftwareEntries(target, cd);
			Collection<InstalledSoftwareEntryDTO> entriesToSave = new ArrayList<InstalledSoftwareEntryDTO>();
			// With nothing stored yet, every SNMP entry counts as new.
			if (existingEntries.isEmpty()) {
				for (InstalledSoftwareEntryDTO entry : snmpEntries) {
					entry.setDeviceId(device.getDeviceId());
					entry.setSensorId(sensor.getSensorId());
					entriesToSave.add(entry);
				}
			} else {
				for (InstalledSoftwareEntryDTO newEntry : snmpEntries) {
					boolean softwareFound = false;
					// Matching is by name only, and the name embeds the version, so stored
					// "Firmware 1.2" against SNMP "Firmware 1.3" yields one removal and one
					// addition.
					for (InstalledSoftwareEntryDTO existingEntry : existingEntries) {
						if (newEntry.getSoftwareName().equals(existingEntry.getSoftwareName())) {
							// Removing inside the for-each is followed at once by break, so the
							// iterator is not advanced again; after the outer loop existingEntries
							// holds only stored entries SNMP no longer reports.
							existingEntries.remove(existingEntry);
							softwareFound = true;
							break;
						}					
					}
					if (!softwareFound) {
						newEntry.setDeviceId(device.getDeviceId());
						newEntry.setSensorId(sensor.getSensorId());
						entriesToSave.add(newEntry);
					}
				}				
			}
			saveChangesToDatabase(entriesToSave, null, existingEntries, device);
			//TODO: versions update events
			//Generate events (removed entries first, then newly found ones)
			for (InstalledSoftwareEntryDTO existingEntry : existingEntries)					
				generateEvent(null, existingEntry, sensor, 6, 2);
			for (InstalledSoftwareEntryDTO newEntry : entriesToSave) 
				generateEvent(newEntry, null, sensor, 6, 0);		
		} else {
			logger.error("Device firmware could not be retrieved - sensor param is missing");
			// Without a sensor nothing is read from or written to the database.
			throw new VxGeneralException("Device firmware could not be retrieved.");
		}
		timeElapsed = System.currentTimeMillis() - start;
		logger.info(getName() + " finished");
		// Keeps a probe that finishes within the same millisecond from reporting zero.
		if (timeElapsed == 0)
			timeElapsed = 1;
		float value = timeElapsed;
		
		return value;
	}

	protected Collection<InstalledSoftwareEntryDTO> getInstalledSoftwareEntries(
			String snmpTarget, SNMPCredentialData cd) {
		Collection<InstalledSoftwareEntryDTO> result = new ArrayList<InstalledSoftwareEntryDTO>();
		if (firmwareOid != null) {
			String value = SNMPClient.getValue(snmpTarget, cd, firmwareOid);
			// These SNMP sentinel strings count as no firmware, leaving the result empty; probe
			// then treats every stored entry as removed.
			if (value != null && !(value.equals("noSuchObject") || value.equals("noSuchInstance"))) {			
				InstalledSoftwareEntryDTO entry = new InstalledSoftwareEntryDTO();
				// A value of "2.4.1" becomes the name "Firmware 2.4.1", which processEntryVersion
				// then parses.
				entry.setSoftwareName("Firmware " + value);
				entry.setSoftwareType("firmware");
				processEntryVersion(entry);
				result.add(entry);
			}
		}
		else
			logger.error("Firmware oid does not set. Getting firmware skipped.");
		return result;
	}
	
	@Override
	public Map<String, Object> getParams(Long managedObjectId,
			Map<String, Object> queryContext) {
		return null;
	}

	@Override
	public ProbingObjectDefinitionDTO getDefinition(String lang,
			Long managedObjectId, String address, boolean populateParameters) {
		ProbingObjectDefinitionDTO result = new ProbingObjectDefinitionDTO();
		result.setCredentialType(getCredentialType());
		result.setName(getName());
		result.setType(getName()); //TODO: all types should be defined in constants 
		if (populateParameters) {
			HashSet<ProbingObjectParameterDefinitionDTO> params = new HashSet<ProbingObjectParameterDefinitionDTO>();
			// Declares the firmwareOid parameter that probe reads from params.
			params.add(new ProbingObjectParameterDefinitionDTO("firmwareOid", "String", "", true));
			result.setParameters(params);
		}
		return result;
	}

	@Override
	public String validateParam(String paramName, Object paramValue) {
		return "";
	}
	
	@Override
	protected void processEntryVersion(InstalledSoftwareEntryDTO entry) {
		Matcher matcher;
		// The version must follow whitespace, which the "Firmware " prefix supplies; "Firmware
		// V2.4-1g" gives version "V2.4-1g", and a name with no match leaves the version unset.
		Pattern defaultVersionPattern = Pattern.compile("\\s((v|V)?[0-9]+((\\.|-)[0-9]+)*[gG]?)");
		if (entry != null) {					
			matcher = defaultVersionPattern.matcher(entry.getSoftwareName());
			if (matcher.find())
				entry.setVersion(matcher.group(1));
		}
	}

}
