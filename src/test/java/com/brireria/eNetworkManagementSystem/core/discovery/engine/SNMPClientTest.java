/*
 * Tests SNMPClient's static get, table, tree and set calls against one device. The device is
 * declared in a temporary file and served by local agents for the whole class. The agents start
 * once in @BeforeClass and close in @AfterClass, and the static credential and client timeout are
 * shared by every test, so the tests must not change them.
 */
package com.brireria.eNetworkManagementSystem.core.discovery.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.snmp.SnmpAgent;

/**
 * The plug-ins' SNMP client against a simulated device of the SNMP agent stand-in, over v2c.
 */
public class SNMPClientTest {

	/**
	 * The target form is "udp:address/port", matching the device line written below.
	 */
	private static final String TARGET = "udp:127.0.0.2/16161";

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static java.util.List<SnmpAgent> agents;
	private static SNMPCredentialData credential;

	@BeforeClass
	public static void startDevice() throws Exception {
		// The TemporaryFolder rule deletes the file after the class has run.
		File data = folder.newFile("devices.txt");
		FileWriter writer = new FileWriter(data);
		// A device line gives a name, an address, a port, a read community and a write community.
		// Each following line gives an object id, a type and a value, and only lines marked "rw"
		// accept a set.
		writer.write("device test 127.0.0.2 16161 public private\n"
				+ "1.3.6.1.2.1.1.1.0 STRING Test device\n"
				+ "1.3.6.1.2.1.1.5.0 STRING test-1\n"
				// a table indexed by two arcs, as prtAlertTable is
				+ "1.3.6.1.2.1.43.18.1.1.2.1.1 INTEGER 3\n"
				+ "1.3.6.1.2.1.43.18.1.1.2.1.2 INTEGER 4\n"
				+ "1.3.6.1.2.1.43.18.1.1.8.1.1 STRING Paper low\n"
				+ "1.3.6.1.2.1.43.18.1.1.8.1.2 STRING Toner low\n"
				+ "1.3.6.1.4.1.326.2.2.2.1.1.35.0 rw STRING none\n");
		writer.close();
		// Starts one agent for the single device declared above.
		agents = SnmpAgent.start(data);
		Map<String, Object> params = new HashMap<String, Object>();
		// The port and version are read from the params map, so they must agree with the device
		// line.
		params.put("snmpPort", "16161");
		params.put("snmpVersion", "1");
		credential = new SNMPCredentialData(params);
		// A static, process-wide setting, so it also applies to other test classes that run
		// afterwards in the same JVM.
		SNMPClient.setTimeout(500);
	}

	@AfterClass
	public static void stopDevice() throws Exception {
		for (SnmpAgent agent : agents) {
			agent.close();
		}
	}

	@Test
	public void getValuesAnswersInOrderWithNullForAMissingObject() {
		String[] values = SNMPClient.getValues(TARGET, credential,
				new String[] { "1.3.6.1.2.1.1.5.0", "1.3.6.1.2.1.1.9.0", ".1.3.6.1.2.1.1.1.0" }, null);

		// The result is positional. Index 1 is null for the missing object, and the others keep
		// the requested order.
		assertArrayEquals(new String[] { "test-1", null, "Test device" }, values);
	}

	@Test
	public void getTableKeysRowsByColumnWithoutIndex() {
		// The target contains "//" before the port, and the assertions below require it to still
		// reach the device.
		Map<String, Map<String, String>> table = SNMPClient.getTable("udp:127.0.0.2//16161", credential,
				new String[] { "1.3.6.1.2.1.43.18.1.1.2", "1.3.6.1.2.1.43.18.1.1.8" }, null, null, false);

		// There are two rows, indexed 1.1 and 1.2, each holding both requested columns.
		assertEquals(2, table.size());
		Map<String, String> descriptions = new TreeMap<String, String>();
		// Rows are keyed by column id without the index suffix, so the two cells are paired per
		// row. For example, 3 goes with Paper low.
		for (Map<String, String> row : table.values()) {
			descriptions.put(row.get("1.3.6.1.2.1.43.18.1.1.2"), row.get("1.3.6.1.2.1.43.18.1.1.8"));
		}
		assertEquals("{3=Paper low, 4=Toner low}", descriptions.toString());
	}

	@Test
	public void getTreeGivesEveryObjectUnderTheRoot() {
		// The root is given with a leading dot, but the returned keys have none.
		Map<String, String> tree = SNMPClient.getTree(TARGET, credential, ".1.3.6.1.2.1.43.18");

		// Copied into a TreeMap so the string form is ordered by key, which makes the comparison
		// independent of the order of the walk.
		assertEquals("{1.3.6.1.2.1.43.18.1.1.2.1.1=3, 1.3.6.1.2.1.43.18.1.1.2.1.2=4,"
				+ " 1.3.6.1.2.1.43.18.1.1.8.1.1=Paper low, 1.3.6.1.2.1.43.18.1.1.8.1.2=Toner low}",
				new TreeMap<String, String>(tree).toString());
	}

	@Test
	public void aSetValueIsReadBack() throws Exception {
		// The arguments are the address, the write community, the port, the version and the object
		// id. The object is marked rw in the device file, so the set is accepted.
		SNMPClient.snmpSetValue("127.0.0.2", "private", 16161, 1, ".1.3.6.1.4.1.326.2.2.2.1.1.35.0", "1A2");

		// Reading back through the write community shows that the agent stored the value.
		assertEquals("1A2", SNMPClient.getValue(TARGET, "private", ".1.3.6.1.4.1.326.2.2.2.1.1.35.0", 1));
	}
}
