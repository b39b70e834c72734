/*
 * Checks over SNMP whether a named output of a Poseidon device is in its expected state, and
 * returns the fetch time as a Float. probe reads the output name and normal state from params,
 * requests the output name and state columns as one table, and walks its rows. It raises
 * TimeoutException on an empty or null reply and VxUnexpectedValueException when a matching row
 * has another state. The parameter keys listed by getParams and getDefinition are the ones probe
 * reads, so they must stay identical.
 */
package com.brireria.eNetworkManagementSystem.core.sensor;

import com.brireria.eNetworkManagementSystem.core.discovery.engine.SNMPClient;
import com.brireria.eNetworkManagementSystem.core.discovery.engine.SNMPCredentialData;
import com.brireria.eNetworkManagementSystem.core.dto.DeviceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ProbingObjectDefinitionDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ProbingObjectParameterDefinitionDTO;
import com.brireria.eNetworkManagementSystem.core.exception.TimeoutException;
import com.brireria.eNetworkManagementSystem.core.exception.VxGeneralException;
import com.brireria.eNetworkManagementSystem.core.exception.VxUnexpectedValueException;
import com.brireria.eNetworkManagementSystem.enums.CredentialType;
import com.brireria.eNetworkManagementSystem.module.CoreReferenceRequired;
import com.brireria.eNetworkManagementSystem.module.ICoreModule;
import com.brireria.eNetworkManagementSystem.probing.SelfDescribing;
import com.brireria.eNetworkManagementSystem.probing.sensor.SensorProbingModule;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This sensor allows to check if state of output of Poseidon device is as
 * expected.
 * 
 * SNMP - Simple Network Management Protocol
 */
public class PoseidonOutputSensor implements CoreReferenceRequired,
		SensorProbingModule, SelfDescribing {

	private static final long serialVersionUID = 1L;

	/**
	 * Set by setCoreReference and returned unchanged by getCoreReference; it is null until the
	 * first set.
	 */
	private ICoreModule coreReference = null;

	private static final Logger logger = Logger
			.getLogger(PoseidonOutputSensor.class);

	/**
	 * State column of the outputs table, paired with OUTPUT_NAME_OID in one request, so each
	 * returned row maps both OIDs for the same output.
	 */
	private static final String OUTPUT_VALUE_OID = "1.3.6.1.4.1.21796.3.3.2.1.2";

	private static final String OUTPUT_NAME_OID = "1.3.6.1.4.1.21796.3.3.2.1.3";

	/**
	 * On success the result is the fetch time in milliseconds, e.g. 37 ms gives 37.0. When no row
	 * carries the requested name, no state is compared and that time is still returned.
	 */
	public Float probe(DeviceDTO device, Long managedObjectId,
			Map<String, Object> params, Integer timeout,
			boolean discoveryLaunch, boolean acquireSingleSample)
			throws TimeoutException, IOException {
		long start = 0;
		Float result = null;
		String currentState = null;

		String deviceAddress = device.getAddress();
		String outputName = (String) params.get("poseidonOutputName");
		String outputNormalState = (String) params.get("poseidonOutputNormalState");

		String[] oids = { OUTPUT_VALUE_OID, OUTPUT_NAME_OID };

		SNMPCredentialData cd = new SNMPCredentialData(params);
		String target = "udp:" + deviceAddress + "//" + cd.snmpPort;

		// SNMPClient holds this timeout as class-wide state, set just before the fetch that uses
		// it.
		SNMPClient.setTimeout(timeout);
		start = System.currentTimeMillis();

		try {
			Map SNMPValues = SNMPClient.getTable(target, cd, oids, null, null,
					false);

			long timeElapsed = System.currentTimeMillis() - start;

			// Clamping a zero reading to 1 keeps the result positive, e.g. a same-millisecond
			// reply reports 1.0 instead of 0.0.
			if (timeElapsed == 0)
				timeElapsed = 1;

			result = new Float(Long.toString(timeElapsed));

			// A null or empty table is reported as a timeout and not as a wrong state.
			if ((SNMPValues == null) || (SNMPValues.isEmpty())) {
				throw new TimeoutException("Poseidon device does not respond in " + timeout + "ms.");
			}
			Iterator it = SNMPValues.values().iterator();
			while (it.hasNext()) {
				Map SNMPOutputValues = (Map) it.next();
				// Every row whose name matches is checked in turn; the first mismatch throws with
				// the read state attached, while matching rows only log at debug.
				if (outputName.equals(SNMPOutputValues.get(OUTPUT_NAME_OID))) {
					currentState = (String) SNMPOutputValues.get(OUTPUT_VALUE_OID);
					if (outputNormalState.equals(currentState)) {
						logger.debug("Poseidon outputs sensor for parameter= " + outputName + " executed for target "
								+ target + " and response time= " + result);
					} else {
						throw new VxUnexpectedValueException("Sensor for parameter= " + outputName + " returns "
								+ currentState + ".", currentState);
					}
				}
			}
		} catch (TimeoutException e) {
			// Timeouts and state mismatches are logged at debug and passed on as they are; their
			// catches precede the Throwable catch so they are not wrapped.
			logger.debug("Poseidon outputs sensor for parameter= " + outputName + " executed for target= "
					+ target + " and device does not respond in " + timeout + "ms.");
			throw e;

		} catch (VxUnexpectedValueException e) {
			logger.debug("Poseidon outputs sensor for parameter= " + outputName + " executed for target= "
					+ target + " returns " + currentState + ".");
			throw e;

		} catch (Throwable t) {

			logger.error("Poseidon outputs sensor for target:" + target + ", error: " + t.getMessage());
			// Remaining failures, including a failed Map cast on a row, are logged at error and
			// rethrown as VxGeneralException carrying the original message and cause.
			throw new VxGeneralException(t.getMessage(), t.getCause());
		}

		return result;
	}

	@Override
	public String validateParam(String paramName, Object paramValue) {
		return "";
	}

	@Override
	public Map<String, Object> getParams(Long managedObjectId,
			Map<String, Object> queryContext) {

		// Insertion order puts poseidonOutputName first; a fresh StringList, value= list is built
		// for each key, so the two entries share no list.
		Map<String, Object> paramMap = new LinkedHashMap<String, Object>();
		ArrayList<String> paramDescription = new ArrayList<String>();
		paramDescription.add("StringList");
		paramDescription.add("value=");
		paramMap.put("poseidonOutputName", paramDescription);

		paramDescription = new ArrayList<String>();
		paramDescription.add("StringList");
		paramDescription.add("value=");
		paramMap.put("poseidonOutputNormalState", paramDescription);

		return paramMap;
	}

	@Override
	public CredentialType getCredentialType() {
		return CredentialType.SNMP;
	}

	@Override
	public void setCoreReference(ICoreModule coreReference) {
        this.coreReference = coreReference;
	}

	@Override
	public ICoreModule getCoreReference() {
        return coreReference;
	}

	@Override
	public ProbingObjectDefinitionDTO getDefinition(String lang,
			Long managedObjectId, String address, boolean populateParameters) {
		ProbingObjectDefinitionDTO result = new ProbingObjectDefinitionDTO();
		result.setCredentialType(getCredentialType());
		result.setName("Poseidon Outputs Sensor");
		result.setType("Poseidon Outputs Sensor");

		// Both parameters are described only when requested, each with type StringList.
		if (populateParameters) {
			Collection<ProbingObjectParameterDefinitionDTO> params = new ArrayList<ProbingObjectParameterDefinitionDTO>();
			ProbingObjectParameterDefinitionDTO param = new ProbingObjectParameterDefinitionDTO(
					"poseidonOutputName", "StringList", "", true);
			params.add(param);
			param = new ProbingObjectParameterDefinitionDTO(
					"poseidonOutputNormalState", "StringList", "", true);
			params.add(param);
			result.setParameters(params);
		}
		return result;
	}
}
