/*
 * Runs the correlation, maintenance, connector, ATM and generic rules the way the dispatcher runs
 * them. Each run builds an EventWindow holding one filter and adds the events. A RuleInvoker then
 * creates and executes the rule, and the processed events are saved through the test NMS's
 * EventService. The NMS and its beans, two ATM SNMP agents and the shared client timeout are set
 * up once per class. All tests share that state, so each uses its own source addresses and filter
 * ids to keep its alarms and events apart.
 */
package com.brireria.eNetworkManagementSystem.core.rules;

import static com.brireria.eNetworkManagementSystem.core.rules.RulesTest.event;
import static com.brireria.eNetworkManagementSystem.core.rules.RulesTest.filter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.brireria.core.dto.FilterSettingsDTO;
import com.brireria.eNetworkManagementSystem.core.discovery.engine.SNMPClient;
import com.brireria.eNetworkManagementSystem.core.dto.AdditionalInfoDTO;
import com.brireria.eNetworkManagementSystem.core.dto.AlarmDTO;
import com.brireria.eNetworkManagementSystem.core.dto.EventDTO;
import com.brireria.eNetworkManagementSystem.core.dto.FilterDTO;
import com.brireria.eNetworkManagementSystem.core.rules.utils.EventWindow;
import com.brireria.eNetworkManagementSystem.core.rules.utils.RuleInvoker;
import com.brireria.eNetworkManagementSystem.core.service.AlarmService;
import com.brireria.eNetworkManagementSystem.core.service.EventService;
import com.brireria.eNmsWorkers.TestNms;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.WriterAppender;
import org.apache.log4j.SimpleLayout;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.nms.NmsServer;
import stubs.snmp.SnmpAgent;

/**
 * The correlation, maintenance, connector, ATM and generic rules, run the way the dispatcher runs
 * them against the NMS server stand-in (and, for the ATM rule, the SNMP agent stand-in).
 */
public class CorrelationRulesTest {

	/**
	 * Package prefix for the DTO classes named in the bean XML below.
	 */
	private static final String MO = "com.brireria.eNetworkManagementSystem.core.dto.";
	/**
	 * The two clock-port objects that the ATM rule writes; the agent file declares both for each
	 * ATM device.
	 */
	private static final String PRIMARY_TIMING = "1.3.6.1.4.1.326.2.2.2.1.1.35.0";
	private static final String SECONDARY_TIMING = "1.3.6.1.4.1.326.2.2.2.1.1.36.0";

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	private static TestNms nms;
	private static List<SnmpAgent> agents;

	@BeforeClass
	public static void start() throws Exception {
		File devices = folder.newFile("devices.txt");
		FileWriter writer = new FileWriter(devices);
		writer.write("device atm-1 127.0.0.2 16171 public private\n" + PRIMARY_TIMING + " rw STRING 1A1\n"
				+ SECONDARY_TIMING + " rw STRING 1A2\n"
				// the clock ports of this one cannot be written
				+ "device atm-2 127.0.0.3 16171 public private\n" + PRIMARY_TIMING + " STRING 1A1\n" + SECONDARY_TIMING
				+ " STRING 1A2\n");
		writer.close();
		agents = SnmpAgent.start(devices);
		// Keeps failed requests to the read-only agent short; this static setting is shared with
		// other test classes.
		SNMPClient.setTimeout(500);
		nms = new TestNms(folder.getRoot(), "<bean id='router' class='" + MO + "DeviceDTO' p:deviceId='2' p:address='10.0.0.2'"
				+ " p:name='router-2'><property name='sensors'><list><bean class='" + MO + "SensorDTO' p:sensorId='1'>"
				+ "<property name='sensorType'><bean class='" + MO + "SensorTypeDTO' p:sensorType='IF_STATUS'/></property>"
				+ "</bean></list></property></bean>" + atmDevice(3, "127.0.0.2") + atmDevice(4, "127.0.0.3")
				+ "<bean id='routerMo' class='" + MO + "IPDeviceDTO' p:id='21' p:nmsDevice-ref='router'/>"
				+ "<bean id='atmMo31' class='" + MO + "IPDeviceDTO' p:id='31' p:nmsDevice-ref='atm3'/>"
				+ "<bean id='atmMo41' class='" + MO + "IPDeviceDTO' p:id='41' p:nmsDevice-ref='atm4'/>"
				+ "<bean id='devices' class='java.util.ArrayList'><constructor-arg><list><ref bean='router'/><ref bean='atm3'/>"
				+ "<ref bean='atm4'/></list></constructor-arg></bean>"
				+ "<bean id='managedObjects' class='java.util.ArrayList'><constructor-arg><list><ref bean='routerMo'/>"
				+ "<bean class='" + MO + "IPInterfaceDTO' p:id='22' p:parentId='21' p:index='1' p:parentDevice-ref='routerMo'/>"
				+ "<bean class='" + MO + "IPInterfaceDTO' p:id='23' p:parentId='21' p:index='2' p:parentDevice-ref='routerMo'/>"
				+ "<ref bean='atmMo31'/>" + atmPorts(31) + "<ref bean='atmMo41'/>" + atmPorts(41)
				+ "</list></constructor-arg></bean>"
				+ "<bean id='interfaceStates' class='java.util.HashMap'><constructor-arg><map key-type='java.lang.Long'>"
				+ "<entry key='22'><list><bean class='" + MO + "InterfaceStateDTO' p:status='2'><property name='fromTime'>"
				+ "<bean class='java.util.Date'><constructor-arg type='long' value='0'/></bean></property></bean></list></entry>"
				+ "</map></constructor-arg></bean>");
	}

	/**
	 * Builds an ATM DeviceDTO bean whose SNMP credentials are write community private, port 16171
	 * and version 1, matching the agent file. The name becomes atm-<id>, so ids 3 and 4 give atm-3
	 * and atm-4, which are the names the ATM filter lists.
	 */
	private static String atmDevice(int id, String address) {
		String data = "";
		String[][] keys = { { "snmpWriteCommunity", "private" }, { "snmpPort", "16171" }, { "snmpVersion", "1" } };
		for (String[] key : keys) {
			data += "<bean class='" + MO + "CredentialDataDTO' p:key='" + key[0] + "' p:value='" + key[1] + "'/>";
		}
		// The device type name "ATM Router" is set here as a bean property.
		return "<bean id='atm" + id + "' class='" + MO + "DeviceDTO' p:deviceId='" + id + "' p:address='" + address
				+ "' p:name='atm-" + id + "'><property name='type'><bean class='" + MO + "DeviceTypeDTO' p:name='ATM Router'/>"
				+ "</property><property name='credentials'><list><bean class='" + MO + "CredentialDTO' p:credentialType='SNMP'>"
				+ "<property name='credentialData'><list>" + data + "</list></property></bean></list></property></bean>";
	}

	/**
	 * The ports 1A1, 1A2 and 1B1 of an ATM device's managed object; 1B1 is down and its policy
	 * makes 1A2 the primary and 1A1 the secondary clock port.
	 */
	private static String atmPorts(int id) {
		// Ports get ids id+1 to id+3 and indexes 1 to 3. For id 31 this gives 32 for 1A1, 33 for
		// 1A2 and 34 for 1B1. Only index 3 gets status 2.
		String result = "";
		String[] ports = { "1A1", "1A2", "1B1" };
		// Only index 3 receives the failover entry. For id 31 it reads
		// e1devId=31;e1ifId=33;e2ifId=32, so e1 refers to the 1A2 port and e2 to the 1A1 port.
		for (int i = 1; i <= 3; i++) {
			result += "<bean class='" + MO + "IPInterfaceDTO' p:id='" + (id + i) + "' p:parentId='" + id + "' p:index='" + i
					+ "' p:type='atm' p:status='" + (i == 3 ? 2 : 1) + "' p:monitoring='false' p:parentDevice-ref='atmMo" + id
					+ "'><property name='specificData'><set>" + specificData("portName", ports[i - 1])
					+ (i == 3 ? specificData("AtmClockFailoverScenario1", "e1devId=" + id + ";e1ifId=" + (id + 2) + ";e2ifId="
							+ (id + 1)) : "") + "</set></property></bean>";
		}
		return result;
	}

	/**
	 * The same name is used for both code and name of the specific-data bean.
	 */
	private static String specificData(String name, String value) {
		return "<bean class='" + MO + "ManagedObjectSpecificDataDTO' p:code='" + name + "' p:name='" + name + "' p:value='"
				+ value + "'/>";
	}

	@AfterClass
	public static void stop() throws Exception {
		// The NMS is stopped before the agents close.
		nms.stop();
		for (SnmpAgent agent : agents) {
			agent.close();
		}
	}

	/**
	 * Runs the filter's rule on the events as the dispatcher does, and returns the events saved,
	 * those the rule made included.
	 */
	private static List<EventDTO> run(FilterDTO filter, EventDTO... events) {
		// A fresh window on each call, so events from earlier runs or tests never reach the rule.
		EventWindow window = new EventWindow();
		// The window holds only this filter, so just its rule considers the events.
		window.updateRules(Collections.singletonList(filter));
		for (EventDTO event : events) {
			window.add(event);
		}
		// The rule receives the NMS's service registry, the window, the filter and no extra
		// parameters.
		RuleInvoker invoker = new RuleInvoker(nms.services, window, filter, Collections.<String, Object> emptyMap());
		// The instance must be created before executeRule, which runs that instance.
		invoker.createRuleInstance();
		invoker.executeRule();
		// Copies the events that were saved and removed from the window, including any parents the
		// rule created. After this the events carry their saved ids.
		return new ArrayList<EventDTO>(window.saveAndRemoveProceededEvents(nms.services.get(EventService.class)));
	}

	/**
	 * Shifts an event's existing date by offset milliseconds, so events built together get
	 * distinct, ordered times. For example, offset 2 moves the event 2 ms later.
	 */
	private static EventDTO at(EventDTO event, long offset) {
		event.setDate(new Date(event.getDate().getTime() + offset));
		return event;
	}

	/**
	 * Replaces the event's additional info with one ifIndex binding whose OID ends in the index.
	 * For example, index 3 gives 1.3.6.1.2.1.2.2.1.1.3 with value 3.
	 */
	private static EventDTO onInterface(EventDTO event, int ifIndex) {
		AdditionalInfoDTO info = new AdditionalInfoDTO();
		info.addInfo("ifIndex", "1.3.6.1.2.1.2.2.1.1." + ifIndex, String.valueOf(ifIndex));
		event.setInfo(info);
		return event;
	}

	/**
	 * Reads an event back through the NMS's EventService to check what was actually stored.
	 */
	private static EventDTO saved(long eventId) {
		return nms.services.get(EventService.class).getEventById(eventId);
	}

	/**
	 * Filters all alarms by source address using default filter settings. Because every test uses
	 * its own address, alarms from other tests are not counted.
	 */
	private static List<AlarmDTO> alarmsOf(String sourceIp) {
		List<AlarmDTO> result = new ArrayList<AlarmDTO>();
		for (AlarmDTO alarm : nms.services.get(AlarmService.class).getFilteredWithoutContext(new FilterSettingsDTO())) {
			if (sourceIp.equals(alarm.getSourceIP())) {
				result.add(alarm);
			}
		}
		return result;
	}

	@Test
	public void deDuplicationPutsRepeatsUnderOneParentUntilItsCountOrPeriodIsReached() {
		// The five events share OID, address, severity and text. The first four are 1 to 4 ms
		// apart, and the fifth is 7200000 ms later. Three of them are needed before a parent is
		// reused, and the period limit is 3600.
		String oid = ".1.3.6.1.4.1.99999.11.1";
		EventDTO[] events = { at(event(oid, "10.0.0.11", 4, "dup"), 1), at(event(oid, "10.0.0.11", 4, "dup"), 2),
				at(event(oid, "10.0.0.11", 4, "dup"), 3), at(event(oid, "10.0.0.11", 4, "dup"), 4),
				at(event(oid, "10.0.0.11", 4, "dup"), 7200000) };
		run(filter(111, DeDuplicationRule.class, "event.oid", oid, "minNoOfEvents", "3", "maxPeriod", "3600"), events);

		// The first event's parent must also be the parent of the second and third.
		Long first = events[0].getParentEventIds().iterator().next();
		assertEquals(Collections.singleton(first), events[1].getParentEventIds());
		assertEquals(Collections.singleton(first), events[2].getParentEventIds());
		// The fourth event comes after the count of 3 is reached, so it starts a new parent.
		Long fourth = events[3].getParentEventIds().iterator().next();
		assertNotEquals(first, fourth);
		// The fifth comes 7200000 ms later, outside maxPeriod, so it gets yet another parent.
		assertNotEquals(fourth, events[4].getParentEventIds().iterator().next());
		// The shared parent is saved under the rule's own OID, and its description is the child
		// text with " (deduplicated)" added.
		assertEquals(".1.3.6.1.4.1.21340.1.2.1.3.4.1.0.2", saved(first).getOid());
		assertEquals("dup (deduplicated)", saved(first).getDescription());
	}

	@Test
	public void pairWiseRaisesOnTheFirstEventAndClearsOnTheSecondOfTheSameInterface() {
		// Events with the first OID raise an alarm and events with the second OID clear it. The
		// alarm text is "Down: " followed by the event description.
		FilterDTO filter = filter(112, PairWiseRule.class, "event(first).oid", ".1.3.6.1.4.1.99999.12.1",
				"event(second).oid", ".1.3.6.1.4.1.99999.12.2", "alarm.description", "Down: %DESC%");
		// Two down events on interface 1 and one on interface 2 must produce two alarms, so the
		// repeat on interface 1 adds none.
		run(filter, onInterface(event(".1.3.6.1.4.1.99999.12.1", "10.0.0.12", 3, "if1 down"), 1),
				onInterface(at(event(".1.3.6.1.4.1.99999.12.1", "10.0.0.12", 3, "if2 down"), 1), 2),
				onInterface(at(event(".1.3.6.1.4.1.99999.12.1", "10.0.0.12", 3, "if1 down again"), 2), 1));
		assertEquals(2, alarmsOf("10.0.0.12").size());

		// A second run with an up event on interface 1 reuses the same filter, so it finds the
		// alarm raised by the first run.
		run(filter, onInterface(at(event(".1.3.6.1.4.1.99999.12.2", "10.0.0.12", 6, "if1 up"), 3), 1));
		for (AlarmDTO alarm : alarmsOf("10.0.0.12")) {
			// Only the interface 1 alarm must change, to status 2; the interface 2 alarm keeps
			// status 0.
			assertEquals(alarm.getDescription(), alarm.getDescription().startsWith("Down: if1") ? 2 : 0, alarm.getStatus());
		}
	}

	@Test
	public void scheduledMaintenanceCorrelatesTheEventsInsideItsWindowOnly() {
		// Two events built just now fall inside the maintenance window given below.
		EventDTO inside = event(".1.3.6.1.4.1.99999.13.1", "10.0.0.13", 4, "paper jam");
		EventDTO alsoInside = at(event(".1.3.6.1.4.1.99999.13.1", "10.0.0.13", 4, "toner low"), 1);
		EventDTO outside = event(".1.3.6.1.4.1.99999.13.1", "10.0.0.13", 4, "door open");
		// Date 0 is before the window's start, so this event must stay uncorrelated.
		outside.setDate(new Date(0));
		run(filter(113, ScheduledMaintenanceRule.class, "maintenance.start", "2026-01-01 00:00:00", "maintenance.end",
				"2099-12-31 23:59:59"), inside, alsoInside, outside);

		// Both inside events get exactly one parent, and it is the same one for both.
		assertEquals(1, inside.getParentEventIds().size());
		assertEquals(inside.getParentEventIds(), alsoInside.getParentEventIds());
		// The saved parent's description names the device address and the window start.
		assertTrue(saved(inside.getParentEventIds().iterator().next()).getDescription()
				.startsWith("Scheduled maintenance for device 10.0.0.13 from 01:01:2026"));
		assertTrue(outside.getParentEventIds().isEmpty());
	}

	@Test
	public void connectorDownPutsTheEventUnderAConnectorDownParentWhileAPathInterfaceIsDown() {
		EventDTO event = event(".1.3.6.1.4.1.99999.14.1", "10.0.0.14", 3, "behind connector");
		run(filter(114, ConnectorDownRule.class, "event.oid", ".1.3.6.1.4.1.99999.14.1", "primaryDevicePath", "21,22,23"),
				event);

		EventDTO parent = saved(event.getParentEventIds().iterator().next());
		assertEquals(".1.3.6.1.4.1.21340.1.2.1.3.4.5.0.8", parent.getOid());
		assertEquals("10.0.0.2", parent.getSourceIP());
		assertEquals(Long.valueOf(21), parent.getParentMO());
	}

	@Test
	public void atmRuleSetsTheClockPortsOnADownEventAndReportsAFailedVerification() throws Exception {
		// A down event from the writable agent, tied to managed object 34. That is the 1B1 port of
		// ATM object 31, which carries the failover entry.
		EventDTO down = event(".1.3.6.1.4.1.21340.1.2.1.3.2.2.0.1", "127.0.0.2", 2, "1B1 down");
		down.setParentMO(34L);
		// The same event for the read-only agent, tied to 44, the 1B1 port of object 41, and made
		// 1 ms later.
		EventDTO readOnlyDown = at(event(".1.3.6.1.4.1.21340.1.2.1.3.2.2.0.1", "127.0.0.3", 2, "1B1 down"), 1);
		readOnlyDown.setParentMO(44L);
		// The filter selects the devices by the names atm-3 and atm-4 from the bean XML, not by
		// the names in the agent file.
		List<EventDTO> saved = run(filter(115, AtmFailureHandlerRule.class, "device.name", "atm-3, atm-4"), down, readOnlyDown);

		// After the rule runs, the writable agent holds 1A2 as primary and 1A1 as secondary, the
		// reverse of the initial values.
		assertEquals("1A2", SNMPClient.getValue("udp:127.0.0.2/16171", "public", PRIMARY_TIMING, 1));
		assertEquals("1A1", SNMPClient.getValue("udp:127.0.0.2/16171", "public", SECONDARY_TIMING, 1));
		List<String> reports = new ArrayList<String>();
		// Keeps only the saved report events with the given OID prefix, recording each one's
		// source and the last digit of its OID.
		for (EventDTO event : saved) {
			if (event.getOid().startsWith(".1.3.6.1.4.1.21340.1.2.1.3.4.4.0.")) {
				reports.add(event.getSourceIP() + " " + event.getOid().substring(event.getOid().length() - 1));
			}
		}
		Collections.sort(reports);
		// Sorting makes the order stable. The writable device reports with digit 6, and the
		// read-only one, whose set fails, reports with digit 7.
		assertEquals(java.util.Arrays.asList("127.0.0.2 6", "127.0.0.3 7"), reports);
	}

	@Test
	public void genericRuleRunsEachGroupsInternalRulesInOrderOnTheEventsItsFilterPicks() throws Exception {
		// Captures the NMS server's log at INFO level, because the affect-aspect call is visible
		// only as a log line.
		java.io.StringWriter log = new java.io.StringWriter();
		Logger standIn = Logger.getLogger(NmsServer.class);
		WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
		standIn.addAppender(appender);
		standIn.setLevel(Level.INFO);
		EventDTO alarmed = event(".1.3.6.1.4.1.99999.16.1", "10.0.0.16", 4, "link down");
		EventDTO affecting = at(event(".1.3.6.1.4.1.99999.16.2", "10.0.0.16", 4, "degraded"), 1);
		// The managed object 23 set here is the one the group 2 rule must name in the logged call.
		affecting.setParentMO(23L);
		EventDTO other = at(event(".1.3.6.1.4.1.99999.16.3", "10.0.0.16", 4, "other"), 2);
		try {
			// The collection holds lines of the form group.key=value. Group 1 matches the first
			// OID and both raises an alarm and rewrites the event text. Group 2 matches the second
			// OID and affects the availability aspect with status 2 and action 1. The third event
			// matches neither group.
			run(filter(116, GenericRule.class, "collection", "1.event.oid=.1.3.6.1.4.1.99999.16.1\n"
					+ "1.rule.generateAlarm=true\n1.alarm.description=Generic: %DESC%\n1.rule.transformEvent=true\n"
					+ "1.rule.transformEvent.newEventDescription=[generic] %DESC%\n"
					+ "2.event.oid=.1.3.6.1.4.1.99999.16.2\n2.rule.affectAspect=true\n2.rule.affectAspect.aspects=availability\n"
					+ "2.rule.affectAspect.aspectStatus=2\n2.rule.affectAspect.action=1\n"), alarmed, affecting, other);
		} finally {
			// The appender is removed in finally so later tests do not write into this log.
			standIn.removeAppender(appender);
		}

		List<AlarmDTO> alarms = alarmsOf("10.0.0.16");
		// Only group 1 raises an alarm, and its text uses the original description.
		assertEquals(1, alarms.size());
		assertEquals("Generic: link down", alarms.get(0).getDescription());
		// The stored event has the rewritten description, while the alarm text was built from the
		// event before the rewrite.
		assertEquals("[generic] link down", saved(alarmed.getEventId()).getDescription());
		// The log must show the call with managed object 23, the aspect list, status 2 and action
		// 1, in that order.
		assertTrue(log.toString(), log.toString().contains("RemoteManagedObjectStatusService.affectAspects(23, (availability), 2, 1)"));
		// An event no group matches is saved with its description unchanged.
		assertEquals("other", saved(other.getEventId()).getDescription());
	}
}
