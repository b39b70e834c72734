/*
 * Both constructors feed key and value pairs through set, which ignores blank values so the
 * defaults survive. Community and version are package-private for SNMPClient. The port is public
 * because SnmpCounter reads it to build the "udp:host/port" target.
 */
package com.brireria.eNetworkManagementSystem.core.discovery.engine;

import com.brireria.eNetworkManagementSystem.core.dto.CredentialDTO;
import com.brireria.eNetworkManagementSystem.core.dto.CredentialDataDTO;

import java.util.Map;

import org.snmp4j.mp.SnmpConstants;

/**
 * The SNMP settings of a device's credential that reads use: community, UDP port and version (an
 * SNMP4J version number: 0 for v1, 1 for v2c). Missing settings default to "public", 161 and v1.
 */
public class SNMPCredentialData {

	private static final String COMMUNITY_KEY = "snmpCommunity";
	private static final String PORT_KEY = "snmpPort";
	private static final String VERSION_KEY = "snmpVersion";

	String snmpCommunity = "public";
	public String snmpPort = "161";
	int snmpVersion = SnmpConstants.version1;

	/**
	 * From the key and value pairs of an SNMP credential; a null credential gives the defaults.
	 */
	public SNMPCredentialData(CredentialDTO credential) {
		if (credential != null && credential.getCredentialData() != null) {
			for (CredentialDataDTO data : credential.getCredentialData()) {
				set(data.getKey(), data.getValue());
			}
		}
	}

	/**
	 * From a plug-in's parameters, which carry the device's SNMP credential under the same keys.
	 */
	public SNMPCredentialData(Map<String, Object> params) {
		if (params != null) {
			// Only these three keys are read from params; any others are ignored. toString lets
			// numeric values such as an Integer port work too.
			for (String key : new String[] { COMMUNITY_KEY, PORT_KEY, VERSION_KEY }) {
				if (params.get(key) != null) {
					set(key, params.get(key).toString());
				}
			}
		}
	}

	private void set(String key, String value) {
		// A blank value, such as "  ", keeps the default instead of clearing it.
		if (value == null || value.trim().isEmpty()) {
			return;
		}
		if (COMMUNITY_KEY.equals(key)) {
			// The community is kept as given, with its spaces; port and version are trimmed.
			snmpCommunity = value;
		} else if (PORT_KEY.equals(key)) {
			snmpPort = value.trim();
		} else if (VERSION_KEY.equals(key)) {
			// For example, "1" selects v2c. A non-numeric version makes the constructor throw
			// NumberFormatException.
			snmpVersion = Integer.parseInt(value.trim());
		}
	}
}
