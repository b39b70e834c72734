/*
 * Runs the Background Manager's cleaning, aggregation and locking tasks against the MariaDB test
 * databases. Each test first deletes and fills the rows it needs through TestDatabases, calls
 * execute directly and then counts what is left. The locking test builds the tasks and the lock
 * from applicationContext.xml. The alarm test starts an NMS server stub and hands the task its
 * service manager. The tests share the database tables, so each one starts by clearing the rows it
 * counts.
 */
package com.brireria.eNmsWorkers.eBackgroundManager.concurrent.tasks;

import static com.brireria.eNmsWorkers.TestDatabases.countOnCore;
import static com.brireria.eNmsWorkers.TestDatabases.countOnWorker;
import static com.brireria.eNmsWorkers.TestDatabases.onCore;
import static com.brireria.eNmsWorkers.TestDatabases.onWorker;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.brireria.configuration.VxPropertyConfigurer;
import com.brireria.core.dto.FilterSettingsDTO;
import com.brireria.eNetworkManagementSystem.core.dto.AlarmDTO;
import com.brireria.eNetworkManagementSystem.core.service.AlarmService;
import com.brireria.eNetworkManagementSystem.utils.Constants;
import com.brireria.eNmsWorkers.TestDatabases;
import com.brireria.eNmsWorkers.TestNms;
import com.brireria.eNmsWorkers.eBackgroundManager.concurrent.scheduler.ParallelExecutionLock;
import com.brireria.eNmsWorkers.eBackgroundManager.concurrent.scheduler.SchedulableTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.beans.factory.xml.XmlBeanFactory;
import org.springframework.core.io.ClassPathResource;

/**
 * The Background Manager's tasks do their work on the MariaDB test databases (and, for alarms,
 * through the NMS server stand-in's AlarmService).
 */
public class BackgroundManagerTasksTest {

	/**
	 * One day in milliseconds: 24 * 3600 * 1000 = 86,400,000.
	 */
	private static final long DAY = 24L * 3600 * 1000;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void connect() throws Exception {
		// Points DBManager at the test databases before any task runs, because the count helpers
		// do not set it up themselves.
		TestDatabases.coreModule();
	}

	@Test
	public void eventRetentionRemovesEventsPastTheBorderTimeWithTheirLinksAndKeepsNewerOnes() throws Exception {
		onWorker("DELETE FROM OSS_EVENT", "DELETE FROM OSS_EVENT_PARENT", "DELETE FROM OSS_CORR_GROUP_TO_EV",
				// the border is this time of day 10 days back: events an hour past it go, an hour inside it stay
				"INSERT INTO OSS_EVENT (EVENT_ID, EVENT_DATE, EVENT_DESC) VALUES (1, NOW() - INTERVAL 10 DAY - INTERVAL 1 HOUR,"
						+ " 'old child'), (2, NOW() - INTERVAL 12 DAY, 'old parent'),"
						+ " (3, NOW() - INTERVAL 10 DAY + INTERVAL 1 HOUR, 'new parent'),"
						+ " (4, NOW() - INTERVAL 1 DAY, 'new child')",
				"INSERT INTO OSS_EVENT_PARENT (PARENT_EVENT_ID, CHILD_EVENT_ID) VALUES (2, 1), (3, 1), (3, 4)",
				"INSERT INTO OSS_CORR_GROUP_TO_EV (EVENT_ID) VALUES (2), (4)");
		// With 10 retention days, events 1 (10 days and 1 hour old) and 2 (12 days old) go. Their
		// parent links (2,1) and (3,1) and group row 2 go with them, and only the link (3,4) and
		// group row 4 stay.
		EventRetentionCleanerTask task = new EventRetentionCleanerTask(60000L);
		task.setRetentionDays(10);

		task.execute();

		assertEquals(2, countOnWorker("SELECT COUNT(*) FROM OSS_EVENT WHERE EVENT_ID IN (3, 4)"));
		assertEquals(2, countOnWorker("SELECT COUNT(*) FROM OSS_EVENT"));
		assertEquals(1, countOnWorker("SELECT COUNT(*) FROM OSS_EVENT_PARENT WHERE PARENT_EVENT_ID = 3 AND CHILD_EVENT_ID = 4"));
		assertEquals(1, countOnWorker("SELECT COUNT(*) FROM OSS_EVENT_PARENT"));
		assertEquals(1, countOnWorker("SELECT COUNT(*) FROM OSS_CORR_GROUP_TO_EV WHERE EVENT_ID = 4"));
		assertEquals(1, countOnWorker("SELECT COUNT(*) FROM OSS_CORR_GROUP_TO_EV"));
	}

	@Test
	public void aMaintenanceTaskWaitsWhileATaskWritingItsTablesRuns() throws Exception {
		// A plain XmlBeanFactory does not run bean factory post-processors on its own, so the
		// property configurer is applied by hand before any bean that needs settings is fetched.
		XmlBeanFactory factory = new XmlBeanFactory(new ClassPathResource("applicationContext.xml"));
		((VxPropertyConfigurer) factory.getBean("propertyConfigurer")).postProcessBeanFactory(factory);
		final ParallelExecutionLock lock = (ParallelExecutionLock) factory.getBean("parallelExecutionLock");
		SchedulableTask retention = (SchedulableTask) factory.getBean("eventRetentionCleanerTask");
		final SchedulableTask maintenance = (SchedulableTask) factory.getBean("eventsMaintenanceTask");
		final CountDownLatch maintenanceRuns = new CountDownLatch(1);
		// The main thread holds the locks of the retention task. The maintenance thread then
		// blocks in acquireLocks for as long as the two tasks share a lock.
		lock.acquireLocks(retention);
		new Thread() {
			public void run() {
				lock.acquireLocks(maintenance);
				maintenanceRuns.countDown();
				lock.releaseLocks(maintenance);
			}
		}.start();

		// 500 ms without the count-down show that the thread is waiting. Once the locks are
		// released, it must get through within 5 s.
		assertFalse(maintenanceRuns.await(500, TimeUnit.MILLISECONDS));
		lock.releaseLocks(retention);
		assertTrue(maintenanceRuns.await(5, TimeUnit.SECONDS));
	}

	@Test
	public void warehouseSensorCleanerRemovesOnlyTheRegisteredSensorsData() throws Exception {
		List<String> sql = new ArrayList<String>();
		// Every level gets two rows for sensor 5 and one for sensor 6, and the core registry lists
		// sensor 5 and device 7 as removed.
		for (int level = 1; level <= 4; level++) {
			sql.add("DELETE FROM OSS_SENSOR_DATA_" + level);
			sql.add("INSERT INTO OSS_SENSOR_DATA_" + level + " (SENSOR_DATA_TIME, SENSOR_DATA_RESPONSE_TIME, SENSOR_DATA_COL_STAT,"
					+ " SENSOR_DATA_SENSOR_FK) VALUES (NOW(), 10, 0, 5), (NOW(), 10, 0, 5), (NOW(), 20, 0, 6)");
		}
		Collections.addAll(sql, "DELETE FROM OSS_SENSOR_AGG_DATES", "DELETE FROM OSS_AGG_PROFILE2SENSOR",
				"INSERT INTO OSS_SENSOR_AGG_DATES (SENSOR_FK) VALUES (5), (6)",
				"INSERT INTO OSS_AGG_PROFILE2SENSOR (SENSOR_FK) VALUES (5), (6)");
		onWorker(sql.toArray(new String[sql.size()]));
		onCore("DELETE FROM OSS_REMOVED_ENTITY_REGISTRY",
				"INSERT INTO OSS_REMOVED_ENTITY_REGISTRY (ENTITY_TYPE, ENTITY_ID) VALUES ('SENSOR', 5), ('DEVICE', 7)");

		new WarehouseSensorDataCleanerTask(60000L).execute();

		for (int level = 1; level <= 4; level++) {
			assertEquals(0, countOnWorker("SELECT COUNT(*) FROM OSS_SENSOR_DATA_" + level + " WHERE SENSOR_DATA_SENSOR_FK = 5"));
			assertEquals(1, countOnWorker("SELECT COUNT(*) FROM OSS_SENSOR_DATA_" + level + " WHERE SENSOR_DATA_SENSOR_FK = 6"));
		}
		// The sum before was 5 + 6 = 11. A sum of 6 means that only sensor 6's rows are left in
		// both tables.
		assertEquals(6, countOnWorker("SELECT SUM(SENSOR_FK) FROM OSS_SENSOR_AGG_DATES"));
		assertEquals(6, countOnWorker("SELECT SUM(SENSOR_FK) FROM OSS_AGG_PROFILE2SENSOR"));
		// The handled SENSOR entry is taken out of the registry, while the DEVICE entry is left
		// alone.
		assertEquals(0, countOnCore("SELECT COUNT(*) FROM OSS_REMOVED_ENTITY_REGISTRY WHERE ENTITY_TYPE = 'SENSOR'"));
		assertEquals(1, countOnCore("SELECT COUNT(*) FROM OSS_REMOVED_ENTITY_REGISTRY WHERE ENTITY_TYPE = 'DEVICE'"));
	}

	@Test
	public void aggregationFillsTheNextLevel() throws Exception {
		List<String> sql = new ArrayList<String>();
		for (int level = 1; level <= 4; level++) {
			sql.add("DELETE FROM OSS_SENSOR_DATA_" + level);
			sql.add("DELETE FROM OSS_COUNTER_DATA_" + level);
		}
		// The level-1 rows are yesterday at 10:05 (100), 10:35 (300) and 11:00 (200) for sensor 8,
		// and 10:00 (1.5) and 10:30 (2.5) for counter 9.
		Collections.addAll(sql, "DELETE FROM OSS_SENSOR_AGG_DATES", "DELETE FROM OSS_COUNTER_AGG_DATES",
				"INSERT INTO OSS_SENSOR_DATA_1 (SENSOR_DATA_TIME, SENSOR_DATA_RESPONSE_TIME, SENSOR_DATA_COL_STAT, SENSOR_DATA_SENSOR_FK)"
						+ " VALUES (DATE(NOW()) - INTERVAL 1 DAY + INTERVAL 10 HOUR + INTERVAL 5 MINUTE, 100, 0, 8),"
						+ " (DATE(NOW()) - INTERVAL 1 DAY + INTERVAL 10 HOUR + INTERVAL 35 MINUTE, 300, 1, 8),"
						+ " (DATE(NOW()) - INTERVAL 1 DAY + INTERVAL 11 HOUR, 200, 1, 8)",
				"INSERT INTO OSS_COUNTER_DATA_1 (COUNTER_DATA_TIME, COUNTER_DATA_VALUE, COUNTER_DATA_COL_STAT, COUNTER_FK)"
						+ " VALUES (DATE(NOW()) - INTERVAL 1 DAY + INTERVAL 10 HOUR, 1.5, 0, 9),"
						+ " (DATE(NOW()) - INTERVAL 1 DAY + INTERVAL 10 HOUR + INTERVAL 30 MINUTE, 2.5, 0, 9)");
		onWorker(sql.toArray(new String[sql.size()]));

		new SensorsAggregationTask(60000L).execute();
		new CountersAggregationTask(60000L).execute();

		// Sensor 8 gets two level-2 rows, one for 10:00 and one for 11:00. The 10:00 row expects
		// 200, the mean of 100 and 300.
		assertEquals(2, countOnWorker("SELECT COUNT(*) FROM OSS_SENSOR_DATA_2 WHERE SENSOR_DATA_SENSOR_FK = 8"));
		assertEquals(200, countOnWorker("SELECT SENSOR_DATA_RESPONSE_TIME FROM OSS_SENSOR_DATA_2 WHERE SENSOR_DATA_SENSOR_FK = 8"
				+ " AND SENSOR_DATA_TIME = DATE(NOW()) - INTERVAL 1 DAY + INTERVAL 10 HOUR AND SENSOR_DATA_COL_STAT = 0"));
		assertEquals(1, countOnWorker("SELECT COUNT(*) FROM OSS_SENSOR_DATA_3 WHERE SENSOR_DATA_SENSOR_FK = 8"));
		// The mean of 1.5 and 2.5 is 2.0. count reads it with getLong, so it is compared as 2.
		assertEquals(2, countOnWorker("SELECT COUNTER_DATA_VALUE FROM OSS_COUNTER_DATA_2 WHERE COUNTER_FK = 9"));
		assertEquals(1, countOnWorker("SELECT COUNT(*) FROM OSS_COUNTER_DATA_3 WHERE COUNTER_FK = 9"));
	}

	@Test
	public void alarmRetentionDeletesThroughAlarmServiceOnlyTheAlarmsItsSettingsSelect() throws Exception {
		// No extra beans are needed; alarms are saved through the stub's AlarmService itself.
		TestNms nms = new TestNms(folder.getRoot(), "");
		try {
			AlarmService alarms = nms.services.get(AlarmService.class);
			// cleared alarms go after 10 days, active internal ones after 20, active external ones after 30
			alarms.save(alarm("cleared old", 2, Constants.SNMP_LISTENER, 11));
			alarms.save(alarm("cleared new", 2, Constants.SNMP_LISTENER, 9));
			alarms.save(alarm("internal old", 0, Constants.INTERNAL_LISTENER, 21));
			alarms.save(alarm("internal new", 0, Constants.INTERNAL_LISTENER, 19));
			alarms.save(alarm("external old", 0, Constants.SNMP_LISTENER, 31));
			alarms.save(alarm("external new", 0, Constants.SYSLOG_LISTENER, 29));
			AlarmRetentionCleanerTask task = new AlarmRetentionCleanerTask(60000L);
			task.setServiceManager(nms.services);
			// Retention days is set to null, leaving the three per-kind settings to decide.
			task.setRetentionDays(null);
			task.setInactiveRetentionDays(10);
			task.setInternalActiveRetentionDays(20);
			task.setExternalActiveRetentionDays(30);

			task.execute();

			List<String> left = new ArrayList<String>();
			// An empty filter returns every alarm left. The descriptions are sorted so that the
			// comparison does not depend on the order returned.
			for (AlarmDTO alarm : alarms.getFilteredWithoutContext(new FilterSettingsDTO())) {
				left.add(alarm.getDescription());
			}
			Collections.sort(left);
			assertEquals("[cleared new, external new, internal new]", left.toString());
		} finally {
			// Stopped in finally, so a failed assertion still frees the server's port.
			nms.stop();
		}
	}

	/**
	 * The date is set daysOld times DAY before now. Because DAY is a long, the product is computed
	 * as a long and 31 days does not overflow.
	 */
	private static AlarmDTO alarm(String description, int status, Integer listenerType, int daysOld) {
		AlarmDTO alarm = new AlarmDTO();
		alarm.setDescription(description);
		alarm.setStatus(status);
		alarm.setListenerType(listenerType);
		alarm.setDate(new Date(System.currentTimeMillis() - daysOld * DAY));
		return alarm;
	}
}
