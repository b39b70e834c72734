/*
 * Builds the device descriptions the tests pass to the workers: an SNMP device whose credential
 * carries port and version keys, and the specific-data set that tells a Modbus plug-in how to
 * reach the slave stub over TCP. Each call returns new objects, so callers may change them freely.
 */
package com.brireria.eNmsWorkers;

import com.brireria.eNetworkManagementSystem.core.dto.CredentialDTO;
import com.brireria.eNetworkManagementSystem.core.dto.CredentialDataDTO;
import com.brireria.eNetworkManagementSystem.core.dto.DeviceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ManagedObjectSpecificDataDTO;
import com.brireria.eNetworkManagementSystem.enums.CredentialType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Devices of the stand-ins as the NMS describes them: an SNMP device with its credential, and the
 * specific data of a device on the Modbus slave stand-in (stubs/modbus-slave.txt).
 */
public class TestDevices {

	/**
	 * The device id is always 9 and the name comes from the address. Only the SNMP port varies
	 * between callers, and the version is always 1.
	 */
	public static DeviceDTO snmpDevice(String address, String snmpPort) {
		DeviceDTO device = new DeviceDTO();
		device.setDeviceId(9L);
		device.setAddress(address);
		device.setName("device " + address);
		CredentialDTO credential = new CredentialDTO();
		credential.setCredentialType(CredentialType.SNMP);
		Collection<CredentialDataDTO> data = new ArrayList<CredentialDataDTO>();
		// Each pair becomes one credential data entry, the key first and then the value.
		String[][] keys = { { "snmpPort", snmpPort }, { "snmpVersion", "1" } };
		for (String[] key : keys) {
			CredentialDataDTO each = new CredentialDataDTO();
			each.setKey(key[0]);
			each.setValue(key[1]);
			data.add(each);
		}
		credential.setCredentialData(data);
		device.setCredentials(Arrays.asList(credential));
		return device;
	}

	/**
	 * Returned as a set of code/value entries, in the form a parent device's specific data takes,
	 * for example in PluginsTest.
	 */
	public static Set<ManagedObjectSpecificDataDTO> modbusConnection() {
		Set<ManagedObjectSpecificDataDTO> connection = new HashSet<ManagedObjectSpecificDataDTO>();
		// The address and port are where the Modbus slave stub must listen. Changing them means
		// changing the stub's configuration too.
		String[][] codes = { { "modbusMode", "TCP" }, { "modbusIpAddress", "127.0.0.1" }, { "modbusTcpPort", "15020" },
				{ "modbusTransactionRetries", "1" } };
		for (String[] code : codes) {
			ManagedObjectSpecificDataDTO each = new ManagedObjectSpecificDataDTO();
			each.setCode(code[0]);
			each.setValue(code[1]);
			connection.add(each);
		}
		return connection;
	}
}
