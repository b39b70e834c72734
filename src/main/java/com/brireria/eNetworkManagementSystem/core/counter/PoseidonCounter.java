/*
 * Reads one named sensor from a device over SNMP and returns its value as a string, while also
 * describing that single sensor-name parameter to callers. probeStatistics fetches a two-column
 * table of values and names, picks the row whose name equals the "poseidonSensorName" parameter,
 * and scales its raw value through prepareUnits. getParams and getDefinition both expose that same
 * parameter key, so a caller's map must carry it along with the SNMP credential entries that
 * SNMPCredentialData reads.
 */
package com.brireria.eNetworkManagementSystem.core.counter;

import com.brireria.eNetworkManagementSystem.core.discovery.engine.SNMPClient;
import com.brireria.eNetworkManagementSystem.core.discovery.engine.SNMPCredentialData;
import com.brireria.eNetworkManagementSystem.core.dto.DeviceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ProbingObjectDefinitionDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ProbingObjectParameterDefinitionDTO;
import com.brireria.eNetworkManagementSystem.core.exception.VxGeneralException;
import com.brireria.eNetworkManagementSystem.enums.CredentialType;
import com.brireria.eNetworkManagementSystem.module.CoreReferenceRequired;
import com.brireria.eNetworkManagementSystem.module.ICoreModule;
import com.brireria.eNetworkManagementSystem.probing.SelfDescribing;
import com.brireria.eNetworkManagementSystem.probing.counter.CounterProbingModule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class PoseidonCounter implements CounterProbingModule,
		CoreReferenceRequired, SelfDescribing {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger
			.getLogger(PoseidonCounter.class);
	
	private static final String SENSOR_VALUE_OID = "1.3.6.1.4.1.21796.3.3.3.1.6";
	private static final String SENSOR_NAME_OID = "1.3.6.1.4.1.21796.3.3.3.1.2";
	private static final String DISCONNECTED_SENSOR_VALUE = "-999.9";
	
	/**
	 * Set by the core through setCoreReference; no method shown here reads it.
	 */
	public ICoreModule coreReference = null;

	@Override
	public void setCoreReference(ICoreModule coreReference) {
		this.coreReference = coreReference;
	}

	@Override
	public ICoreModule getCoreReference() {
		return coreReference;
	}

	@Override
	public String probeStatistics(DeviceDTO device, Long managedObjectId,
			Map<String, Object> params, Integer timeout) throws Throwable {
		
		String result = null;
		// Must be present in params, since equals is called on it below; the key matches the one
		// published by getParams and getDefinition.
		String sensorName = (String)params.get("poseidonSensorName");
		String deviceAddress = device.getAddress();
		
		String[] oids = new String[2];
		oids[0] = SENSOR_VALUE_OID;
		oids[1] = SENSOR_NAME_OID;
		
		SNMPCredentialData cd = new SNMPCredentialData(params);
		String target = "udp:" + deviceAddress + "//"
		+ cd.snmpPort;
		try {
			// Each value in the returned map is treated as one row: a nested map keyed by the two
			// column OIDs requested above.
			Map SNMPValues = SNMPClient.getTable(
					target, cd, oids, null, null, false);
			if (SNMPValues == null || SNMPValues.isEmpty()) {
				throw new Exception("Counter value could not be read.");
			}
			Iterator it = SNMPValues.values().iterator();
			
			// Every row is scanned with no early exit, so if several rows carry the same name, the
			// last one with a value decides the result.
			while(it.hasNext()) {
				Map SNMPSensorValues = (Map)it.next();
				Object sname = SNMPSensorValues.get(SENSOR_NAME_OID);
				if(sensorName.equals(sname)) {
					if(SNMPSensorValues.get(SENSOR_VALUE_OID) != null) {
						result = prepareUnits(SNMPSensorValues.get(SENSOR_VALUE_OID).toString());
						logger.info("Poseidon counter value:" + result);
					}
				}
			}
			// A missing match, an unparsable value (prepareUnits gives null) or the disconnected
			// marker all end in the same failure; a raw -9999 scales to "-999.9" and is rejected
			// here.
			if (result == null || result.equals(DISCONNECTED_SENSOR_VALUE)) {
				throw new Exception("Counter value could not be read.");
			} else {
				return result;
			}
		}
		catch (Throwable t) {
			logger.error("Poseidon counter for target:" + target + ", error: " + t.getMessage());
			// Every failure, including the ones thrown above, is logged with the target and
			// rethrown wrapped, carrying the message and the caught throwable's cause.
			throw new VxGeneralException(t.getMessage(), t.getCause());
		}
	}

	@Override
	public String[] probeStatisticsGroup(DeviceDTO device, Long managedObjectId,
			Map<String, Object> params, Integer timeout) throws Throwable {
		throw new RuntimeException("not implemented");
	}

	@Override
	public Map<String, Object> getParams(Long managedObjectId,
			Map<String, Object> queryContext) {
		
		Map<String, Object> paramMap = new LinkedHashMap<String, Object>();
		ArrayList<Object> paramDescription = new ArrayList<Object>();
		paramDescription.add("Collection");
		paramDescription.add("Sensor Name");
		paramDescription.add("Sensor Name");
		paramDescription.add("");
		paramDescription.add("1");
		// The same key that probeStatistics reads from its params map.
		paramMap.put("poseidonSensorName", paramDescription);
		
		return paramMap;
	}

	@Override
	public CredentialType getCredentialType() {
		return CredentialType.SNMP;
	}

	@Override
	public String validateParam(String paramName, Object paramValue) {
		throw new RuntimeException("not implemented");
	}

	@Override
	public ProbingObjectDefinitionDTO getDefinition(
			String lang, Long managedObjectId, String address,
			boolean populateParameters) {
		
		// Create collection parameters and add them to list
		ProbingObjectDefinitionDTO result = new ProbingObjectDefinitionDTO();
		result.setCredentialType(this.getCredentialType());
		result.setName("Poseidon Sensors Counter");
		result.setType("Poseidon Sensors Counter");
		// Without populateParameters, the definition carries only its credential type, name and
		// type.
		if (populateParameters) {
			java.util.Collection<ProbingObjectParameterDefinitionDTO> params = new ArrayList<ProbingObjectParameterDefinitionDTO>();
			ProbingObjectParameterDefinitionDTO param = null;
			// Prepare collection parameters
			param = new ProbingObjectParameterDefinitionDTO("poseidonSensorName", "StringList", "", true);
			params.add(param);
			result.setParameters(params);
		}
		return result;
	}
	
	/**
	 * Parses the raw reading and divides by ten, e.g. "225" gives "22.5"; any parse failure
	 * returns null instead of throwing.
	 */
	private static String prepareUnits(String rawValue) {
		double value = 0;
		try {
			value = Double.parseDouble(rawValue) / 10;
		} catch (Exception e) {
			return null;
		}
		return Double.toString(value);
	}

}
