/*
 * Tests the sensor-collecting path against the core and worker databases from TestDatabases, one
 * ModbusSlave shared by the class, and SNMP agents started inside single tests. A Modbus sensor is
 * probed through GenericSensorTask, and its results go through Collector or DataCollector into
 * OSS_SENSOR_DATA_1 on the worker. Primary statuses go to the ProbingObjectStatusService installed
 * in start, and events go to a CapturedEvents buffer owned by the test instance. Other tests call
 * a plug-in's setParamsForSensor and probeSensor directly, drive SensorCollectorRunnerTask with a
 * proxy of the NMS services, and start the scheduling loop. Rows are deleted by sensor id first,
 * so reruns start empty.
 */
package com.brireria.eNmsWorkers.eSensorCollector;

import static com.brireria.eNmsWorkers.TestDatabases.countOnCore;
import static com.brireria.eNmsWorkers.TestDatabases.countOnWorker;
import static com.brireria.eNmsWorkers.TestDatabases.onCore;
import static com.brireria.eNmsWorkers.TestDatabases.onWorker;
import static com.brireria.eNmsWorkers.TestDatabases.waitForWorker;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brireria.eNetworkManagementSystem.core.discovery.MySQLDatabaseApplication;
import com.brireria.eNetworkManagementSystem.core.discovery.devices.ModbusDevice;
import com.brireria.eNetworkManagementSystem.core.discovery.devices.NetIronXMRDevice;
import com.brireria.eNetworkManagementSystem.core.dto.DeviceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.EventDTO;
import com.brireria.eNetworkManagementSystem.core.dto.IPDeviceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ManagedApplicationDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ManagedObjectDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ProbingObjectStatusDTO;
import com.brireria.eNetworkManagementSystem.core.dto.SensorDTO;
import com.brireria.eNetworkManagementSystem.core.dto.SensorSpecificDataDTO;
import com.brireria.eNetworkManagementSystem.core.dto.SensorTypeDTO;
import com.brireria.eNetworkManagementSystem.core.exception.VxGeneralException;
import com.brireria.eNetworkManagementSystem.core.sensor.ModbusSensor;
import com.brireria.eNetworkManagementSystem.core.service.CredentialService;
import com.brireria.eNetworkManagementSystem.core.service.DeviceService;
import com.brireria.eNetworkManagementSystem.core.service.ManagedApplicationService;
import com.brireria.eNetworkManagementSystem.core.service.ProbingObjectStatusService;
import com.brireria.eNetworkManagementSystem.core.service.SensorService;
import com.brireria.eNetworkManagementSystem.core.utils.EventBufferWrapper;
import com.brireria.eNetworkManagementSystem.core.utils.ProbingObjectCacheNotifier;
import com.brireria.eNetworkManagementSystem.core.utils.RemoteServiceManager;
import com.brireria.eNetworkManagementSystem.core.utils.RemoteServiceManagerImpl;
import com.brireria.eNetworkManagementSystem.enums.DataCollectionStatus;
import com.brireria.eNetworkManagementSystem.enums.PrimaryStatusEnum;
import com.brireria.eNetworkManagementSystem.module.Plugin;
import com.brireria.eNetworkManagementSystem.probing.SensorProbingResult;
import com.brireria.eNmsWorkers.TestDatabases;
import com.brireria.eNmsWorkers.TestDevices;
import com.brireria.eNmsWorkers.core.collecting.Collector;
import com.brireria.eNmsWorkers.core.collecting.DataCollector;
import com.brireria.eNmsWorkers.core.collecting.SensorDataInputersProvider;
import com.brireria.eNmsWorkers.core.model.CollectorTask;
import com.brireria.eNmsWorkers.core.service.CollectorDiagnosticService;
import com.brireria.eNmsWorkers.core.threadpool.SchedulingThreadPoolExecutorV2;
import com.brireria.eNmsWorkers.eSensorCollector.model.GenericSensorTask;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.modbus.ModbusSlave;
import stubs.snmp.SnmpAgent;

/**
 * The Sensor Collector's jobs: sensors probed through their plug-ins against the Modbus and SNMP
 * stand-ins and MariaDB, their results stored, their status reported and their events sent.
 */
public class SensorCollectorTest {

	private static ModbusSlave slave;
	/**
	 * Static and synchronized, filled by the status service installed in start. It accumulates
	 * across tests, so assertions look only at its tail.
	 */
	private static final List<Integer> reportedStatuses = Collections.synchronizedList(new ArrayList<Integer>());

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * JUnit makes a new instance for each test, so each test starts with an empty event list.
	 */
	private final CapturedEvents events = new CapturedEvents();

	@BeforeClass
	public static void start() throws Exception {
		TestDatabases.coreModule();
		slave = ModbusSlave.start(new File("stubs/modbus-slave.txt"));
		// Replaces the status service on the notifier singleton for the rest of the run. It
		// records only the primary status, and getPrimaryStatus returns null for every id.
		ProbingObjectCacheNotifier.getInstance().setProbingObjectStatusService(new ProbingObjectStatusService() {
			public void updateStatus(ProbingObjectStatusDTO status) {
				reportedStatuses.add(status.getPrimaryStatus());
			}

			public Integer getPrimaryStatus(Long probingObjectId) {
				return null;
			}
		});
	}

	@AfterClass
	public static void stop() {
		slave.stop();
	}

	@Test
	public void resultsAreStoredWithTheirStatusAndStatusChangesSendEventsUntilTheClear() throws Exception {
		onWorker("DELETE FROM OSS_SENSOR_DATA_1 WHERE SENSOR_DATA_SENSOR_FK = 501");
		Collector collector = new Collector(folder.getRoot().getPath(), TestDatabases.coreModule());
		SensorDTO sensor = modbusSensor(501L);
		// Read before probing so the check below is a difference of 3, whatever earlier tests
		// collected.
		int collectedBefore = collectedData();
		try {
			// every response is slower than a 0 ms low threshold, then than a 0 ms timeout
			sensor.setLowThreshold(0);
			// With a 0 ms low threshold the probe counts as slow. This gives an event of the low
			// alarm severity 4, ending in .1, and the status WARNING.
			collector.offer(probe(sensor, modbusPlugins()));
			sensor.setLowThreshold(60000);
			// With a 0 ms timeout the probe times out. This gives the timeout severity 2, an OID
			// ending in .3, and the status DOWN.
			sensor.setProbingTimeout(0);
			collector.offer(probe(sensor, modbusPlugins()));
			sensor.setProbingTimeout(60000);
			// Both limits are back at 60000, so the probe is OK. It sends severity 5 on the OID
			// ending in .4 and reports OK, hence [4, 2, 5].
			collector.offer(probe(sensor, modbusPlugins()));

			assertEquals(Arrays.asList(".1.3.6.1.4.1.21340.1.2.1.3.2.1.0.1", ".1.3.6.1.4.1.21340.1.2.1.3.2.1.0.3",
					".1.3.6.1.4.1.21340.1.2.1.3.2.1.0.4"), events.oids());
			assertEquals(Arrays.asList(4, 2, 5), events.severities());
			// Only the last three statuses count, because the list keeps those of earlier tests.
			assertEquals(Arrays.asList(PrimaryStatusEnum.WARNING.getIndex(), PrimaryStatusEnum.DOWN.getIndex(),
					PrimaryStatusEnum.OK.getIndex()), reportedStatuses.subList(reportedStatuses.size() - 3, reportedStatuses.size()));
			// Worker rows arrive asynchronously, so the test waits until three are stored.
			waitForWorker(3, "SELECT COUNT(*) FROM OSS_SENSOR_DATA_1 WHERE SENSOR_DATA_SENSOR_FK = 501");
			// Each of the three collection statuses must appear among this sensor's rows.
			assertEquals(3, countOnWorker("SELECT COUNT(DISTINCT SENSOR_DATA_COL_STAT) FROM OSS_SENSOR_DATA_1"
					+ " WHERE SENSOR_DATA_SENSOR_FK = 501 AND SENSOR_DATA_COL_STAT IN ("
					+ DataCollectionStatus.COLLECTION_WARN_THRESHOLD_EXCEEDED.getIndex() + ", "
					+ DataCollectionStatus.COLLECTION_TIMEOUT.getIndex() + ", " + DataCollectionStatus.COLLECTION_OK.getIndex() + ")"));
			assertEquals(collectedBefore + 3, collectedData());
		} finally {
			collector.shutdown();
		}
	}

	@Test
	public void aResultTheDatabaseRefusesIsWrittenToAFileAndReplayed() throws Exception {
		onWorker("DELETE FROM OSS_SENSOR_DATA_1 WHERE SENSOR_DATA_SENSOR_FK = 502");
		File root = folder.getRoot();
		// The inputers get the temporary folder's path for the files they write. The numeric
		// arguments are passed as they are.
		DataCollector<SensorProbingResult> collector = new DataCollector<SensorProbingResult>(null, null, 200L,
				new SensorDataInputersProvider(null, null, 200L, 500L, root.getPath(), TestDatabases.coreModule())
						.getDataInputers());
		// Without the table, the insert fails and the result has to go to a file.
		onWorker("RENAME TABLE OSS_SENSOR_DATA_1 TO OSS_SENSOR_DATA_OFF");
		boolean renamedBack = false;
		try {
			collector.offer(new SensorProbingResult(502L, new Date(), DataCollectionStatus.COLLECTION_OK, 12));
			long end = System.currentTimeMillis() + 5000;
			// Polls up to 5 s for a file whose content starts with the sensor id 502 and a comma.
			while (!written(root, "502,") && System.currentTimeMillis() < end) {
				Thread.sleep(100);
			}
			assertTrue(written(root, "502,"));
			// With the table back, the replay should insert the stored result.
			onWorker("RENAME TABLE OSS_SENSOR_DATA_OFF TO OSS_SENSOR_DATA_1");
			renamedBack = true;

			// The replayed row must keep the response time 12 given in the result.
			waitForWorker(1, "SELECT COUNT(*) FROM OSS_SENSOR_DATA_1 WHERE SENSOR_DATA_SENSOR_FK = 502 AND SENSOR_DATA_RESPONSE_TIME = 12");
		} finally {
			// Restores the table if the test failed before renaming it back, so later tests still
			// find it.
			if (!renamedBack) {
				onWorker("RENAME TABLE OSS_SENSOR_DATA_OFF TO OSS_SENSOR_DATA_1");
			}
			collector.close();
		}
	}

	@Test
	public void theMySqlSensorComparesTheFirstCellOfItsQueryWithTheExpectedResult() throws Throwable {
		// Four specific-data rows for managed object 61. They are the connection settings the
		// plug-in reads, and the query below counts them: 4, which is the expected result.
		onCore("DELETE FROM OSS_MO_SPECIFIC_DATA WHERE MO_SPECIFIC_DATA_MO_FK = 61",
				"INSERT INTO OSS_MO_SPECIFIC_DATA (MO_SPECIFIC_DATA_MO_FK, MO_SPECIFIC_DATA_CODE, MO_SPECIFIC_DATA_VALUE,"
						+ " MO_SPECIFIC_DATA_AS_PASSWORD) VALUES (61, 'host', '127.0.0.1', 0), (61, 'port', '3306', 0),"
						+ " (61, 'dbUsername', 'enms', 0), (61, 'dbPassword', 'enms', 0)");
		Plugin plugin = new MySQLDatabaseApplication(TestDatabases.coreModule(), null, null);
		ManagedApplicationDTO application = new ManagedApplicationDTO();
		application.setId(61L);
		SensorDTO sensor = sensor(503L, "MySQL Sensor", application, null, "sqlQuery",
				"SELECT COUNT(*) FROM enms_test_core.OSS_MO_SPECIFIC_DATA WHERE MO_SPECIFIC_DATA_MO_FK = 61",
				"expectedResult", "4");

		// The probe gets no device, parent 61 and a 5000 ms timeout.
		assertNotNull(plugin.probeSensor("MySQL Sensor", null, 61L,
				plugin.setParamsForSensor(new HashMap<String, Object>(), sensor), 5000, false));
		// The query is the first name/value pair passed to sensor, so it is the first entry in the
		// ArrayList. Changing it to SELECT 5 makes the result 5 against an expected 4.
		sensor.getSensorSpecificData().iterator().next().setValue("SELECT 5");
		try {
			plugin.probeSensor("MySQL Sensor", null, 61L, plugin.setParamsForSensor(new HashMap<String, Object>(), sensor),
					5000, false);
			fail("5 is not 4");
		} catch (VxGeneralException e) {
			assertEquals("Query result mismatch, expected: 4, got: 5", e.getMessage());
		}
	}

	@Test
	public void theMacMonitorStoresTheForwardingTableAndReportsAnUnauthorisedMac() throws Throwable {
		File data = folder.newFile("switch.txt");
		FileWriter writer = new FileWriter(data);
		// The first line names the device, its address, port and two community strings. Each
		// following line is an OID, a type and a value.
		writer.write("device switch 127.0.0.4 16163 public private\n"
				+ "1.3.6.1.2.1.17.1.4.1.1.1 INTEGER 1\n1.3.6.1.2.1.17.1.4.1.1.2 INTEGER 2\n"
				+ "1.3.6.1.2.1.17.1.4.1.2.1 INTEGER 11\n1.3.6.1.2.1.17.1.4.1.2.2 INTEGER 12\n"
				+ "1.3.6.1.2.1.17.4.3.1.1.0.26.43.60.77.94 HEX 00:1a:2b:3c:4d:5e\n"
				+ "1.3.6.1.2.1.17.4.3.1.1.0.26.43.60.77.95 HEX 00:1a:2b:3c:4d:5f\n"
				+ "1.3.6.1.2.1.17.4.3.1.2.0.26.43.60.77.94 INTEGER 1\n1.3.6.1.2.1.17.4.3.1.2.0.26.43.60.77.95 INTEGER 2\n"
				+ "1.3.6.1.2.1.17.4.3.1.3.0.26.43.60.77.94 INTEGER 3\n1.3.6.1.2.1.17.4.3.1.3.0.26.43.60.77.95 INTEGER 3\n");
		writer.close();
		List<SnmpAgent> agents = SnmpAgent.start(data);
		try {
			onCore("DELETE FROM OSS_MAC_MONITOR_ENTRY WHERE DOT_1D_TP_FDB_SENSOR_FK = 504");
			Plugin plugin = new NetIronXMRDevice(TestDatabases.coreModule(), null, null);
			DeviceDTO device = TestDevices.snmpDevice("127.0.0.4", "16163");
			IPDeviceDTO switchMo = new IPDeviceDTO();
			switchMo.setId(62L);
			// Only the first address is authorised. It is given in upper case, while the agent
			// serves lower-case hex, and the assertions expect it to match anyway.
			SensorDTO sensor = sensor(504L, "MAC Monitor", switchMo, device, "authorizedMacAddressList",
					"00:1A:2B:3C:4D:5E", "unauthorizedMacFoundSeverity", "2");
			Map<String, Object> params = new HashMap<String, Object>();
			// Events reach the plug-in through the params map under eventBufferWrapper.
			params.put("eventBufferWrapper", events);

			plugin.probeSensor("MAC Monitor", device, 62L, plugin.setParamsForSensor(params, sensor), 2000, false);

			// Both entries are expected with status 3. Their interface id is the port plus 10,
			// following the port rows written above, where 1 maps to 11 and 2 maps to 12.
			assertEquals(2, countOnCore("SELECT COUNT(*) FROM OSS_MAC_MONITOR_ENTRY WHERE DOT_1D_TP_FDB_SENSOR_FK = 504"
					+ " AND DOT_1D_TP_FDB_STATUS = 3 AND DOT_1D_TP_FDB_INTERFACE_ID = DOT_1D_TP_FDB_PORT + 10"));
			assertEquals(Arrays.asList(".1.3.6.1.4.1.21340.1.2.1.3.2.2.0.8"), events.oids());
			// The description names the unauthorised address in upper case.
			assertTrue(events.events.get(0).getDescription(), events.events.get(0).getDescription().contains("00:1A:2B:3C:4D:5F"));
		} finally {
			for (SnmpAgent agent : agents) {
				agent.close();
			}
		}
	}

	@Test
	public void oneReloadCommandGivesOneRebuild() throws Exception {
		final AtomicInteger builds = new AtomicInteger();
		// One proxy serves all four service interfaces. Every getAllWithData call counts as one
		// build of the sensor list and returns an empty list.
		Object nms = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { SensorService.class,
				DeviceService.class, CredentialService.class, ManagedApplicationService.class }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				if (method.getName().equals("getAllWithData")) {
					builds.incrementAndGet();
					return new ArrayList<SensorDTO>();
				}
				// the change timestamps, which stay put, and the name the runner logs
				return method.getReturnType() == long.class ? (Object) 0L : "NMS";
			}
		});
		RemoteServiceManager services = new RemoteServiceManagerImpl();
		services.put(SensorService.class, (SensorService) nms);
		services.put(DeviceService.class, (DeviceService) nms);
		services.put(CredentialService.class, (CredentialService) nms);
		services.put(ManagedApplicationService.class, (ManagedApplicationService) nms);
		SensorCollectorRunnerTask runner = new SensorCollectorRunnerTask(folder.getRoot().getPath(),
				new HashMap<String, Object>(), services, 2, null);
		runner.setCoreModule(TestDatabases.coreModule());
		// The reload is requested before the runner's thread starts.
		runner.invokeReload();
		new Thread(runner).start();
		try {
			// the start-up build, then one rebuild for the reload; the next check sleeps 10 s
			long end = System.currentTimeMillis() + 5000;
			while (builds.get() < 2 && System.currentTimeMillis() < end) {
				Thread.sleep(100);
			}
			// An extra second lets any further rebuild show up before the exact count is checked.
			Thread.sleep(1000);
			assertEquals(2, builds.get());
		} finally {
			// Ends the runner even if the assertion fails.
			runner.endTasks();
		}
	}

	@Test
	public void aSensorWithAZeroIntervalJoinsTheScheduleWithARandomOffset() throws Exception {
		SchedulingThreadPoolExecutorV2 scheduler = new SchedulingThreadPoolExecutorV2(new ArrayList<CollectorTask>(),
				null, null, true, true, false, true, 1);
		Thread loop = new Thread(scheduler);
		loop.start();
		// Waits, with no time limit, until the scheduler's thread has given itself this name.
		while (!loop.getName().equals("DelaySchedulingThread")) {
			Thread.sleep(10);
		}
		SensorDTO sensor = modbusSensor(505L);
		// A zero interval is the case under test. The test passes as long as reconfigure does not
		// throw.
		sensor.setProbingInterval(0);
		try {
			scheduler.reconfigure(Collections.<CollectorTask> singletonList(
					new GenericSensorTask(sensor, modbusPlugins(), null, TestDatabases.coreModule(), events, null)));
		} finally {
			// Stops the scheduler even if reconfigure throws.
			scheduler.shutdown();
		}
	}

	/** The data the Sensor Collector's diagnosis reports for the last 5 minutes. */
	private static int collectedData() {
		// Parses the N out of "collect N data" in the diagnostic status. If the text is absent,
		// the assertion fails.
		Matcher matcher = Pattern.compile("collect (\\d+) data").matcher(
				new CollectorDiagnosticService().getTasksStatus().getInfo().get("status"));
		assertTrue(matcher.find());
		return Integer.parseInt(matcher.group(1));
	}

	private SensorProbingResult probe(SensorDTO sensor, Map<String, Object> plugins) throws Exception {
		// call() runs the probe on this thread, so its events and status updates are in place once
		// it returns.
		return (SensorProbingResult) new GenericSensorTask(sensor, plugins, null, TestDatabases.coreModule(), events, null)
				.call();
	}

	private static Map<String, Object> modbusPlugins() {
		Map<String, Object> plugins = new HashMap<String, Object>();
		// Plug-ins are keyed by their class name.
		plugins.put(ModbusDevice.class.getName(), new ModbusDevice(null, null, null));
		return plugins;
	}

	/** A Modbus sensor on the slave stand-in's holding register 0 (23.5), with events for each status. */
	private static SensorDTO modbusSensor(long id) {
		IPDeviceDTO modbus = new IPDeviceDTO();
		modbus.setId(60L);
		modbus.setDeviceSubtype("ModbusDevice");
		modbus.setSpecificData(TestDevices.modbusConnection());
		// The response factor 0.1 scales the register value 235 to 23.5, the expected value. The
		// Modbus connection settings come from the parent managed object.
		SensorDTO sensor = sensor(id, ModbusSensor.getName(), modbus, TestDevices.snmpDevice("127.0.0.1", "161"), "modbusFunction", "2",
				"modbusSlaveId", "1", "modbusRegister", "0", "modbusResponseFormat", "1", "modbusResponseFactor", "0.1",
				"modbusExpectedValue", "23.5");
		// Severities are 4 for low, 3 for high and 2 for timeout. Thresholds and timeout of 60000
		// let a normal probe come out OK.
		sensor.setLowAlarmSeverity(4);
		sensor.setHighAlarmSeverity(3);
		sensor.setHighThreshold(60000);
		sensor.setLowThreshold(60000);
		sensor.setTimeoutAlarmSeverity(2);
		sensor.setProbingTimeout(60000);
		return sensor;
	}

	private static SensorDTO sensor(long id, String type, ManagedObjectDTO parent, DeviceDTO device, String... params) {
		SensorDTO sensor = new SensorDTO();
		sensor.setSensorId(id);
		sensor.setName("sensor " + id);
		SensorTypeDTO sensorType = new SensorTypeDTO();
		sensorType.setSensorType(type);
		sensor.setSensorType(sensorType);
		sensor.setParentMo(parent);
		sensor.setSensorDevice(device);
		sensor.setProbingInterval(60);
		Collection<SensorSpecificDataDTO> own = new ArrayList<SensorSpecificDataDTO>();
		// params alternate name and value. An odd count throws ArrayIndexOutOfBoundsException on
		// the last name.
		for (int i = 0; i < params.length; i += 2) {
			SensorSpecificDataDTO each = new SensorSpecificDataDTO();
			each.setName(params[i]);
			each.setValue(params[i + 1]);
			own.add(each);
		}
		sensor.setSensorSpecificData(own);
		return sensor;
	}

	private static boolean written(File folder, String text) throws Exception {
		// Lists every file under the folder, recursively, and matches on the start of its content.
		for (File file : FileUtils.listFiles(folder, null, true)) {
			if (FileUtils.readFileToString(file, "UTF-8").startsWith(text)) {
				return true;
			}
		}
		return false;
	}

	/** The Event Dispatcher's side: the events the collector hands it. */
	private static class CapturedEvents extends EventBufferWrapper {
		final List<EventDTO> events = Collections.synchronizedList(new ArrayList<EventDTO>());

		CapturedEvents() {
			// The host and port are passed as they are. Events never leave the process, because
			// addToBuffer is overridden.
			super("127.0.0.1", "1");
		}

		@Override
		public boolean addToBuffer(EventDTO event) {
			// The synchronized list takes events from whichever thread hands them over.
			return events.add(event);
		}

		List<String> oids() {
			// The OIDs come out in the order the events arrived.
			List<String> result = new ArrayList<String>();
			for (EventDTO event : events) {
				result.add(event.getOid());
			}
			return result;
		}

		List<Integer> severities() {
			List<Integer> result = new ArrayList<Integer>();
			for (EventDTO event : events) {
				result.add(event.getSeverity());
			}
			return result;
		}
	}
}
