/*
 * Runs counter probes through GenericCounterTask and offers each result to a Collector, which
 * stores it in the worker table OSS_COUNTER_DATA_1, where the test waits for the rows and counts
 * them. The events a task raises go to a buffer that only appends them to a per-test list, so the
 * test can check their OIDs and severities. A Modbus slave and an SNMP agent, started once per
 * class, answer the probes. The agent's data file is written in start before SnmpAgent.start reads
 * it.
 */
package com.brireria.eNmsWorkers.eCounterCollector;

import static com.brireria.eNmsWorkers.TestDatabases.countOnWorker;
import static com.brireria.eNmsWorkers.TestDatabases.onWorker;
import static com.brireria.eNmsWorkers.TestDatabases.waitForWorker;
import static org.junit.Assert.assertEquals;

import com.brireria.eNetworkManagementSystem.core.counter.ModbusCounter;
import com.brireria.eNetworkManagementSystem.core.discovery.devices.ModbusDevice;
import com.brireria.eNetworkManagementSystem.core.discovery.devices.NetIronXMRDevice;
import com.brireria.eNetworkManagementSystem.core.dto.CounterDTO;
import com.brireria.eNetworkManagementSystem.core.dto.DeviceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.EventDTO;
import com.brireria.eNetworkManagementSystem.core.dto.IPDeviceDTO;
import com.brireria.eNetworkManagementSystem.core.utils.EventBufferWrapper;
import com.brireria.eNetworkManagementSystem.enums.CounterTypeEnum;
import com.brireria.eNetworkManagementSystem.enums.DataCollectionStatus;
import com.brireria.eNetworkManagementSystem.probing.CounterProbingResult;
import com.brireria.eNmsWorkers.TestDatabases;
import com.brireria.eNmsWorkers.TestDevices;
import com.brireria.eNmsWorkers.core.collecting.Collector;
import com.brireria.eNmsWorkers.eCounterCollector.model.GenericCounterTask;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.modbus.ModbusSlave;
import stubs.snmp.SnmpAgent;

/**
 * The Counter Collector's jobs: counters probed through their plug-ins against the Modbus and SNMP
 * stand-ins, their values stored with their status, and their threshold and timeout events sent.
 */
public class CounterCollectorTest {

	/**
	 * Shared by every test of the class and stopped in stop.
	 */
	private static ModbusSlave slave;
	/**
	 * Every agent that SnmpAgent.start made from the data file; stop closes them all.
	 */
	private static List<SnmpAgent> agents;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * JUnit makes a new instance for each test, so each test starts with an empty list and
	 * events.get(0) is that test's first event.
	 */
	private final List<EventDTO> events = Collections.synchronizedList(new ArrayList<EventDTO>());
	/**
	 * Overriding addToBuffer keeps every event in events and returns the list's result, so no
	 * event goes to the host and port given to the constructor.
	 */
	private final EventBufferWrapper buffer = new EventBufferWrapper("127.0.0.1", "1") {
		@Override
		public boolean addToBuffer(EventDTO event) {
			return events.add(event);
		}
	};

	@BeforeClass
	public static void start() throws Exception {
		TestDatabases.coreModule();
		slave = ModbusSlave.start(new File("stubs/modbus-slave.txt"));
		File data = File.createTempFile("devices", ".txt");
		data.deleteOnExit();
		FileWriter writer = new FileWriter(data);
		// After the device header, each line gives an OID, its type and its value. The value 123
		// is what the SNMP counter divides by 10, and the port 16164 is what both SNMP counters
		// probe.
		writer.write("device ups 127.0.0.5 16164 public private\n1.3.6.1.2.1.33.1.3.3.1.4.1 INTEGER 123\n");
		writer.close();
		agents = SnmpAgent.start(data);
	}

	@AfterClass
	public static void stop() throws Exception {
		slave.stop();
		for (SnmpAgent agent : agents) {
			agent.close();
		}
	}

	@Test
	public void valuesAreStoredWithTheirStatusAndAThresholdSendsItsEventUntilTheClear() throws Exception {
		// Removes rows left by earlier runs, because the wait below expects exactly three rows for
		// these two counters.
		onWorker("DELETE FROM OSS_COUNTER_DATA_1 WHERE COUNTER_FK IN (601, 602)");
		// The collector keeps its files under the test's temporary folder, and the finally block
		// shuts it down even when an assertion fails.
		Collector collector = new Collector(folder.getRoot().getPath(), TestDatabases.coreModule());
		try {
			// holding register 0 gives 23.5, above a high threshold of 20
			CounterDTO counter = modbusCounter(601L);
			counter.setHighSeverity(4);
			counter.setHighThreshold(20);
			// The value 23.5 is above the high threshold of 20, so this probe stores a row with
			// the warning status and sends the first event.
			collector.offer(probe(counter));
			// With the same counter's threshold at 30, 23.5 is back in range, so the next probe
			// stores an OK row and sends the clearing event.
			counter.setHighThreshold(30);
			collector.offer(probe(counter));
			// The script reads the device's SNMP port, 16164, so the stored value is 16164 / 4 =
			// 4041. Its severities stay at -1 from counter(), so this probe stores a row but sends
			// no event.
			CounterDTO jruby = counter(602L, CounterTypeEnum.JRUBY_SCRIPT.getToken(), TestDevices.snmpDevice("127.0.0.5", "16164"),
					"NetIronXMRDevice", "script", "params['snmpPort'].to_i / 4");
			collector.offer(probe(jruby));

			// Only counter 601 sends events: the crossing and then its clear, whose OIDs differ in
			// the last arc, 1 and 4.
			assertEquals(Arrays.asList(".1.3.6.1.4.1.21340.1.2.1.3.2.3.0.1", ".1.3.6.1.4.1.21340.1.2.1.3.2.3.0.4"), oids());
			// The crossing event carries the high severity set on the counter.
			assertEquals(4, (int) events.get(0).getSeverity());
			// Two rows come from counter 601 and one from counter 602.
			waitForWorker(3, "SELECT COUNT(*) FROM OSS_COUNTER_DATA_1 WHERE COUNTER_FK IN (601, 602)");
			// The threshold probe stores the value 23.5 with the warning status.
			assertEquals(1, countOnWorker("SELECT COUNT(*) FROM OSS_COUNTER_DATA_1 WHERE COUNTER_FK = 601 AND COUNTER_DATA_VALUE = 23.5"
					+ " AND COUNTER_DATA_COL_STAT = " + DataCollectionStatus.COLLECTION_WARN_THRESHOLD_EXCEEDED.getIndex()));
			// The cleared probe stores the same 23.5 again, this time with the OK status.
			assertEquals(1, countOnWorker("SELECT COUNT(*) FROM OSS_COUNTER_DATA_1 WHERE COUNTER_FK = 601 AND COUNTER_DATA_VALUE = 23.5"
					+ " AND COUNTER_DATA_COL_STAT = " + DataCollectionStatus.COLLECTION_OK.getIndex()));
			// countOnWorker returns the query's single cell, which here is the script counter's
			// stored value.
			assertEquals(4041, countOnWorker("SELECT COUNTER_DATA_VALUE FROM OSS_COUNTER_DATA_1 WHERE COUNTER_FK = 602"));
		} finally {
			collector.shutdown();
		}
	}

	@Test
	public void theSnmpCounterEvaluatesItsOidsAndADeviceThatDoesNotAnswerSendsTheTimeoutEvent() throws Exception {
		CounterDTO current = counter(603L, CounterTypeEnum.SNMP.getToken(), TestDevices.snmpDevice("127.0.0.5", "16164"),
				"NetIronXMRDevice", "oid", "(1.3.6.1.2.1.33.1.3.3.1.4.1/10)");
		CounterDTO silent = counter(604L, CounterTypeEnum.SNMP.getToken(), TestDevices.snmpDevice("127.0.0.5", "16199"),
				"NetIronXMRDevice", "oid", "1.3.6.1.2.1.33.1.3.3.1.4.1");
		// No agent answers on port 16199, so the probe waits out the 300 ms timeout.
		silent.setProbingTimeout(300);
		silent.setTimeoutSeverity(2);

		// The expression in parentheses is applied to the fetched value: 123 / 10 = 12.3.
		assertEquals(12.3, probe(current).getValue(), 0.0001);
		CounterProbingResult timedOut = probe(silent);

		assertEquals(DataCollectionStatus.COLLECTION_TIMEOUT, timedOut.getCollectionStatus());
		// Only the timed-out counter sends an event, because counter 603 keeps the -1 severities.
		assertEquals(Arrays.asList(".1.3.6.1.4.1.21340.1.2.1.3.2.3.0.3"), oids());
		assertEquals(2, (int) events.get(0).getSeverity());
	}

	/**
	 * Builds a new plug-in map, under the keys "modbus" and "netiron", for each probe. It then
	 * runs the task synchronously through call and casts the result.
	 */
	private CounterProbingResult probe(CounterDTO counter) throws Exception {
		Map<String, Object> plugins = new HashMap<String, Object>();
		plugins.put("modbus", new ModbusDevice(null, null, null));
		plugins.put("netiron", new NetIronXMRDevice(null, null, null));
		return (CounterProbingResult) new GenericCounterTask(counter, plugins, null, buffer, TestDatabases.coreModule())
				.call();
	}

	/**
	 * The OIDs come out in the order in which the buffer received the events.
	 */
	private List<String> oids() {
		List<String> result = new ArrayList<String>();
		for (EventDTO event : events) {
			result.add(event.getOid());
		}
		return result;
	}

	/** A Modbus counter on the slave stand-in's holding register 0 (23.5). */
	private static CounterDTO modbusCounter(long id) {
		// The counter's own device is an empty DeviceDTO. The Modbus connection goes on the
		// parent's specific data instead.
		CounterDTO counter = counter(id, ModbusCounter.getName(), new DeviceDTO(), "ModbusDevice", "modbusFunction", "2",
				"modbusSlaveId", "1", "modbusRegister", "0", "modbusResponseFormat", "1", "modbusResponseFactor", "0.1");
		counter.getParentMo().setSpecificData(TestDevices.modbusConnection());
		return counter;
	}

	/**
	 * params are key, value pairs: an odd count throws ArrayIndexOutOfBoundsException at params[i
	 * + 1], and a repeated key keeps its last value. Every severity starts at -1, under which
	 * these tests see no event, so callers set the ones they need afterwards.
	 */
	private static CounterDTO counter(long id, String dataInputMethod, DeviceDTO device, String subtype, String... params) {
		CounterDTO counter = new CounterDTO();
		counter.setId(id);
		counter.setName("counter " + id);
		counter.setDataInputMethod(dataInputMethod);
		counter.setDevice(device);
		IPDeviceDTO parent = new IPDeviceDTO();
		// All counters share parent 70.
		parent.setId(70L);
		parent.setDeviceSubtype(subtype);
		counter.setParentMo(parent);
		counter.setProbingInterval(60);
		counter.setProbingTimeout(5000);
		counter.setLowLowSeverity(-1);
		counter.setLowSeverity(-1);
		counter.setHighSeverity(-1);
		counter.setHighHighSeverity(-1);
		counter.setTimeoutSeverity(-1);
		Map<String, String> own = new HashMap<String, String>();
		for (int i = 0; i < params.length; i += 2) {
			own.put(params[i], params[i + 1]);
		}
		counter.setParameters(own);
		return counter;
	}

}
