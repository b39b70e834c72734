/*
 * Checks a device's network interfaces over SNMP in one walk of the description, admin-status and
 * oper-status columns, and reports how long that walk took. probe builds the SNMP credential from
 * the parameters, sets the client's timeout, reads the three columns from udp:address/port and
 * treats an empty answer as a timeout. Every row whose admin status is UP but whose oper status is
 * not adds its description to a list, and any entry in that list fails the probe. getDefinition
 * and getCredentialType describe the sensor to the NMS as an SNMP IF_STATUS sensor with no
 * parameters.
 */
package com.brireria.eNetworkManagementSystem.core.sensor;

import com.brireria.eNetworkManagementSystem.core.discovery.engine.SNMPClient;
import com.brireria.eNetworkManagementSystem.core.discovery.engine.SNMPCredentialData;
import com.brireria.eNetworkManagementSystem.core.dto.DeviceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ProbingObjectDefinitionDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ProbingObjectParameterDefinitionDTO;
import com.brireria.eNetworkManagementSystem.core.exception.TimeoutException;
import com.brireria.eNetworkManagementSystem.core.exception.VxUnexpectedValueException;
import com.brireria.eNetworkManagementSystem.enums.CredentialType;
import com.brireria.eNetworkManagementSystem.enums.SensorTypeEnum;
import com.brireria.eNetworkManagementSystem.probing.SelfDescribing;
import com.brireria.eNetworkManagementSystem.probing.sensor.SensorProbingModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The interfaces' status sensor: reads the device's ifTable over SNMP and fails when an interface
 * that is administratively up is not operationally up. The value is the response time in ms.
 */
public class InterfacesSensor implements SensorProbingModule, SelfDescribing {

	private static final long serialVersionUID = 1L;
	private static final String IF_DESCR = "1.3.6.1.2.1.2.2.1.2";
	private static final String IF_ADMIN_STATUS = "1.3.6.1.2.1.2.2.1.7";
	private static final String IF_OPER_STATUS = "1.3.6.1.2.1.2.2.1.8";
	private static final String UP = "1";

	public Float probe(DeviceDTO device, Long managedObjectId, Map<String, Object> params, Integer timeout,
			boolean discoveryLaunch, boolean acquireSingleSample) throws TimeoutException {
		SNMPCredentialData credential = new SNMPCredentialData(params);
		// The timeout is set on SNMPClient itself rather than per call, so it must come before
		// getTable for this probe's walk to use it.
		SNMPClient.setTimeout(timeout);
		long start = System.currentTimeMillis();
		Map<String, Map<String, String>> table = SNMPClient.getTable("udp:" + device.getAddress() + "/"
				+ credential.snmpPort, credential, new String[] { IF_DESCR, IF_ADMIN_STATUS, IF_OPER_STATUS }, null,
				null, false);
		// Clamped to at least 1 ms so a fast answer never gives a zero response time; a walk
		// measured at 0 ms returns 1.0.
		long elapsed = Math.max(System.currentTimeMillis() - start, 1);
		// Null and an empty table are both read as no answer, and this is the only case reported
		// as TimeoutException.
		if (table == null || table.isEmpty()) {
			throw new TimeoutException("Interfaces of " + device.getAddress() + " do not respond in " + timeout + "ms.");
		}
		ArrayList<String> down = new ArrayList<String>();
		for (Map<String, String> row : table.values()) {
			// A row without an admin status never matches, while one without an oper status counts
			// as down when admin is UP; both values are compared as strings with UP.
			if (UP.equals(row.get(IF_ADMIN_STATUS)) && !UP.equals(row.get(IF_OPER_STATUS))) {
				down.add(row.get(IF_DESCR));
			}
		}
		if (!down.isEmpty()) {
			// The list's text, such as "[a, b]", goes with the message as the unexpected value.
			throw new VxUnexpectedValueException("Interfaces down on " + device.getAddress() + ": " + down, down.toString());
		}
		return Float.valueOf(elapsed);
	}

	public Map<String, Object> getParams(Long managedObjectId, Map<String, Object> queryContext) {
		return new HashMap<String, Object>();
	}

	public String validateParam(String paramName, Object paramValue) {
		return "";
	}

	public CredentialType getCredentialType() {
		return CredentialType.SNMP;
	}

	public ProbingObjectDefinitionDTO getDefinition(String lang, Long managedObjectId, String address,
			boolean populateParameters) {
		ProbingObjectDefinitionDTO result = new ProbingObjectDefinitionDTO();
		result.setCredentialType(getCredentialType());
		result.setName(SensorTypeEnum.IF_STATUS.getToken());
		result.setType(SensorTypeEnum.IF_STATUS.getToken());
		// Only with populateParameters is an empty list set; otherwise the parameters stay as the
		// new DTO leaves them.
		if (populateParameters) {
			result.setParameters(new ArrayList<ProbingObjectParameterDefinitionDTO>());
		}
		return result;
	}
}
