package com.brireria.eNetworkManagementSystem.core.discovery;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brireria.eNetworkManagementSystem.core.discovery.devices.ModbusDevice;
import com.brireria.eNetworkManagementSystem.core.discovery.devices.PoseidonSensorDevice;
import com.brireria.eNetworkManagementSystem.core.dto.CounterTemplateDTO;
import com.brireria.eNetworkManagementSystem.core.dto.IPDeviceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ManagedObjectSpecificDataDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ProbingConfigElementDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ProbingObjectDefinitionDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ProbingObjectParameterDefinitionDTO;
import com.brireria.eNetworkManagementSystem.model.ModbusRequestConfiguration;
import com.brireria.eNmsWorkers.TestDevices;
import com.brireria.eNmsWorkers.core.utils.CoreModule;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import stubs.modbus.ModbusSlave;
import stubs.snmp.SnmpAgent;

/**
 * What the NMS asks of the plug-ins, against the stand-ins: a device's properties, a connection
 * test, a Modbus command, the counter templates and the defaults of the sensor parameters.
 */
public class HostCallsTest {

	@Test
	public void aDevicesPropertiesAreReadFromItsSystemGroupAndTables() throws Exception {
		// start returns one agent for each device in the file, and every one of them is closed in
		// the finally block.
		List<SnmpAgent> agents = SnmpAgent.start(new File("stubs/snmp-devices.txt"));
		try {
			List<String> rows = new ArrayList<String>();
			// The rows come back as plain Objects. Each is cast to String[] and joined with "|" so
			// that a whole row can be matched as one string, e.g.
			// {"snmp","inputs","On","Door","Off","0"} becomes "snmp|inputs|On|Door|Off|0".
			for (Object row : new PoseidonSensorDevice(null, null, null)
					.loadDevicePropertiesData(TestDevices.snmpDevice("127.0.0.2", "16100"))) {
				rows.add(String.join("|", (String[]) row));
			}

			// The full row list is the failure message, so a mismatch shows everything the plug-in
			// returned.
			assertTrue(rows.toString(), rows.contains("snmp|name|poseidon-1"));
			assertTrue(rows.toString(), rows.contains("snmp|inputs|On|Door|Off|0"));
			assertTrue(rows.toString(), rows.contains("snmp|sensors|Temperature|0|23.5|15.0 .. 30.0|0.5"));
		} finally {
			for (SnmpAgent agent : agents) {
				agent.close();
			}
		}
	}

	@Test
	public void thePoseidonsInputAndOutputNamesAreTheDefaultsOfItsSensorsNameParameters() throws Exception {
		List<SnmpAgent> agents = SnmpAgent.start(new File("stubs/snmp-devices.txt"));
		try {
			// the NMS's core connection finds the device at the address
			CoreModule nms = new CoreModule() {
				@Override
				public IPDeviceDTO getIpDeviceData(String address) {
					IPDeviceDTO device = new IPDeviceDTO();
					device.setNmsDevice(TestDevices.snmpDevice(address, "16100"));
					return device;
				}
			};
			Map<String, String> defaults = new HashMap<String, String>();
			// Each element returned is cast to ProbingObjectDefinitionDTO, so an element of
			// another type fails the test with a ClassCastException.
			for (ProbingConfigElementDTO sensor : new PoseidonSensorDevice(nms, null, null).getSensorMapWithParams("en", 21L,
					"127.0.0.2")) {
				for (ProbingObjectParameterDefinitionDTO parameter : ((ProbingObjectDefinitionDTO) sensor).getParameters()) {
					// If several sensors share a parameter name, the later sensor's default
					// overwrites the earlier one.
					defaults.put(parameter.getName(), parameter.getDefaultValue());
				}
			}

			// The defaults are semicolon-separated lists and are compared as sets, so their order
			// does not matter. A parameter that is missing makes split throw a
			// NullPointerException.
			assertEquals(new HashSet<String>(Arrays.asList("Door", "Smoke")),
					new HashSet<String>(Arrays.asList(defaults.get("poseidonInputName").split(";"))));
			assertEquals(new HashSet<String>(Arrays.asList("Siren", "Fan")),
					new HashSet<String>(Arrays.asList(defaults.get("poseidonOutputName").split(";"))));
		} finally {
			for (SnmpAgent agent : agents) {
				agent.close();
			}
		}
	}

	@Test
	public void theMySqlConnectionTestPassesWithTheRightPasswordOnly() {
		MySQLDatabaseApplication mysql = new MySQLDatabaseApplication(null, null, null);

		// Success is checked against the exact message, while failure is checked only for the
		// "Access denied" substring.
		assertEquals("Connection was successfully verified.", mysql.testConnection(connection("enms")));
		assertTrue(mysql.testConnection(connection("wrong")).contains("Access denied"));
	}

	@Test
	public void aModbusCommandReturnsTheSlavesFrame() throws Throwable {
		ModbusSlave slave = ModbusSlave.start(new File("stubs/modbus-slave.txt"));
		try {
			ModbusRequestConfiguration request = new ModbusRequestConfiguration();
			request.setMode("TCP");
			request.setIpAddress("127.0.0.1");
			request.setTcpPort("15020");
			request.setSlaveId(1);
			request.setFunctionCode(3);
			request.setRegister(0);
			request.setNumberOfRegisters(2);
			request.setResponseTimeout(2000);
			request.setTransRetries("1");

			// process picks its action by the command name and returns an Object, which is cast to
			// the response bytes.
			byte[] frame = (byte[]) new ModbusDevice(null, null, null).process("invokeModbusCommand", request);

			// unit 1, function 3, 4 bytes: holding registers 0 (235) and 1 (-120)
			byte[] pdu = new byte[6];
			// Only the last six bytes of the frame are compared, so whatever precedes them does
			// not affect the assertion. A frame shorter than six bytes throws here.
			System.arraycopy(frame, frame.length - 6, pdu, 0, 6);
			assertArrayEquals(new byte[] { 3, 4, 0, (byte) 235, (byte) 0xff, (byte) 0x88 }, pdu);
		} finally {
			slave.stop();
		}
	}

	@Test
	public void eachCounterTemplateCarriesItsOwnQuery() {
		Map<String, String> queries = new HashMap<String, String>();
		// Templates are keyed by name, so a duplicate name keeps only the last query.
		for (CounterTemplateDTO template : new OracleDatabaseApplication(null, null, null).getDeviceCounterTemplatesV2()) {
			queries.put(template.getName(), template.getParams().get("sqlQuery"));
		}

		// the plug-in builds them one after the other in one map
		assertTrue(queries.get("Block Get Rate").contains("'DB BLOCK GETS'"));
		// Three names checked against three distinct markers catch templates that end up sharing
		// one query.
		assertTrue(queries.get("Calls Per Transaction").contains("'USER CALLS'"));
		assertTrue(queries.get("Row Source Ratio").contains("'TABLE SCAN ROWS GOTTEN'"));
	}

	/**
	 * Builds the four specific-data entries that testConnection reads by code. Only the password
	 * differs between calls.
	 */
	private static Collection<ManagedObjectSpecificDataDTO> connection(String password) {
		Collection<ManagedObjectSpecificDataDTO> data = new ArrayList<ManagedObjectSpecificDataDTO>();
		String[][] codes = { { "host", "127.0.0.1" }, { "port", "3306" }, { "dbUsername", "enms" }, { "dbPassword", password } };
		for (String[] code : codes) {
			ManagedObjectSpecificDataDTO each = new ManagedObjectSpecificDataDTO();
			each.setCode(code[0]);
			each.setValue(code[1]);
			data.add(each);
		}
		return data;
	}
}
