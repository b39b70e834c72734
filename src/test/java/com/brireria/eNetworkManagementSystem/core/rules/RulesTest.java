/*
 * Runs each event rule the same way against one TestNms started for the whole class from a bean
 * definition string holding one device and one managed object. Each test builds a FilterDTO that
 * names the rule class and its parameters. `run` then passes events through an EventWindow and a
 * RuleInvoker and saves them through EventService. Assertions read back the saved events, alarms,
 * written files or UDP traffic. The NMS and its stored data are shared by all tests, so each test
 * uses its own OIDs and sources, and alarm lookups filter by event id or source so one test's
 * alarms never match another's.
 */
package com.brireria.eNetworkManagementSystem.core.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brireria.core.dto.BaseFilterConditionDTO;
import com.brireria.core.dto.FilterSettingsDTO;
import com.brireria.eNetworkManagementSystem.core.dto.AdditionalInfoDTO;
import com.brireria.eNetworkManagementSystem.core.dto.AlarmDTO;
import com.brireria.eNetworkManagementSystem.core.dto.EventDTO;
import com.brireria.eNetworkManagementSystem.core.dto.FilterDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ScenarioDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ScriptParameterDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ScriptParameterDefinitionDTO;
import com.brireria.eNetworkManagementSystem.core.rules.utils.EventCorrelationDispatcher;
import com.brireria.eNetworkManagementSystem.core.rules.utils.EventWindow;
import com.brireria.eNetworkManagementSystem.core.rules.utils.RuleInvoker;
import com.brireria.eNetworkManagementSystem.core.service.AlarmService;
import com.brireria.eNetworkManagementSystem.core.service.EventService;
import com.brireria.eNetworkManagementSystem.core.service.FilterService;
import com.brireria.eNmsWorkers.TestNms;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.snmp4j.CommandResponder;
import org.snmp4j.CommandResponderEvent;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.mp.MPv1;
import org.snmp4j.mp.MPv2c;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * Each rule brought into the Event Dispatcher, run the way the dispatcher runs it: a RuleInvoker
 * over the event window, against the NMS server stand-in.
 */
public class RulesTest {

	/**
	 * A class rule, so the folder outlives every test and holds the NMS's files as well as the log
	 * and command output files the tests write.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	/**
	 * Created once in startNms and stopped in stopNms. Its services map supplies EventService and
	 * AlarmService to the assertions and to every RuleInvoker.
	 */
	private static TestNms nms;

	@BeforeClass
	public static void startNms() throws Exception {
		// The beans define a device, a devices list holding it, and a managed object with id 11
		// that refers to it. The decoder test expects an event to resolve to this device's name
		// and to parent managed object 11 through these beans.
		nms = new TestNms(folder.getRoot(), "<bean id='router' class='com.brireria.eNetworkManagementSystem.core.dto.DeviceDTO'"
				+ " p:deviceId='1' p:address='10.0.0.1' p:name='router-1'/>"
				+ "<bean id='devices' class='java.util.ArrayList'><constructor-arg><list><ref bean='router'/></list>"
				+ "</constructor-arg></bean>"
				+ "<bean id='managedObjects' class='java.util.ArrayList'><constructor-arg><list>"
				+ "<bean class='com.brireria.eNetworkManagementSystem.core.dto.IPDeviceDTO' p:id='11' p:nmsDevice-ref='router'/>"
				+ "</list></constructor-arg></bean>");
	}

	@AfterClass
	public static void stopNms() throws Exception {
		nms.stop();
	}

	/**
	 * Builds an active filter named after the rule's simple class name, whose scenario carries the
	 * rule's fully qualified class name. Parameters come as alternating key and value strings, so
	 * the array must have an even length; otherwise `keysAndValues[i + 1]` throws
	 * ArrayIndexOutOfBoundsException.
	 */
	static FilterDTO filter(long id, Class<?> rule, String... keysAndValues) {
		FilterDTO filter = new FilterDTO();
		filter.setId(id);
		filter.setName(rule.getSimpleName());
		filter.setActive(true);
		ScenarioDTO scenario = new ScenarioDTO();
		scenario.setScenarioClassName(rule.getName());
		filter.setScenario(scenario);
		List<ScriptParameterDTO> parameters = new ArrayList<ScriptParameterDTO>();
		// Each pair becomes one parameter whose definition holds only the key; for example
		// ("event.oid", "x", "pathToFile", "y") gives two parameters.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			ScriptParameterDefinitionDTO definition = new ScriptParameterDefinitionDTO();
			definition.setKey(keysAndValues[i]);
			ScriptParameterDTO parameter = new ScriptParameterDTO();
			parameter.setDefinition(definition);
			parameter.setValue(keysAndValues[i + 1]);
			parameters.add(parameter);
		}
		filter.setParameters(parameters);
		return filter;
	}

	/**
	 * Builds an unsaved event stamped with the current time. Its event id keeps its default until
	 * EventService saves it, which is how the drop test tells a dropped event (id 0) from a kept
	 * one.
	 */
	static EventDTO event(String oid, String sourceIp, Integer severity, String description) {
		EventDTO event = new EventDTO();
		event.setDate(new Date());
		event.setOid(oid);
		event.setSourceIP(sourceIp);
		event.setSeverity(severity);
		event.setDescription(description);
		return event;
	}

	/**
	 * Runs the filter's rule on the events and saves them as the dispatcher does (a saved event has
	 * an id).
	 */
	private static void run(FilterDTO filter, Map<String, Object> externals, EventDTO... events) {
		// A fresh window per call keeps events from earlier tests out of the rule's view.
		EventWindow window = new EventWindow();
		window.updateRules(Collections.singletonList(filter));
		for (EventDTO event : events) {
			window.add(event);
		}
		// The externals map carries values a rule reads from outside its filter, such as the
		// correlation dispatcher in the correlator test.
		RuleInvoker invoker = new RuleInvoker(nms.services, window, filter, externals);
		invoker.createRuleInstance();
		invoker.executeRule();
		// The returned count is expected to include events a rule dropped: the drop test passes
		// two events and only one gets an id. Saving is what gives kept events the ids the tests
		// later reload them by.
		assertEquals(events.length, window.saveAndRemoveProceededEvents(nms.services.get(EventService.class)).size());
	}

	/**
	 * Overload for rules that need no externals. Collections.emptyMap is immutable, so a rule that
	 * wrote into it would throw.
	 */
	private static void run(FilterDTO filter, EventDTO... events) {
		run(filter, Collections.<String, Object> emptyMap(), events);
	}

	/**
	 * Scans every alarm under an empty FilterSettingsDTO and returns the first whose generating
	 * event id equals the event's id, or null if none does. `equals` is called on the boxed event
	 * id, so an alarm with no generating id compares false instead of throwing.
	 */
	private static AlarmDTO alarmGeneratedBy(EventDTO event) {
		for (AlarmDTO alarm : nms.services.get(AlarmService.class).getFilteredWithoutContext(new FilterSettingsDTO())) {
			if (Long.valueOf(event.getEventId()).equals(alarm.getEventIdGeneratedBy())) {
				return alarm;
			}
		}
		return null;
	}

	@Test
	public void logEventRuleWritesTheMatchingEventsToItsFile() throws Exception {
		File log = new File(folder.getRoot(), "events.log");
		// Only the first event matches `event.oid`, so the file is expected to hold exactly one
		// line. For severity 2, that line ends with "Critical", the source, the OID and the
		// description, each followed by a semicolon.
		run(filter(1, LogEventRule.class, "event.oid", ".1.3.6.1.4.1.9.1", "pathToFile", log.getPath()),
				event(".1.3.6.1.4.1.9.1", "10.0.0.1", 2, "link down"), event(".1.3.6.1.4.1.9.2", "10.0.0.1", 2, "other"));

		List<String> lines = Files.readAllLines(log.toPath());
		assertEquals(1, lines.size());
		// `endsWith` leaves everything before the severity field unchecked; the line itself is the
		// assertion message, so a failure shows what was written.
		assertTrue(lines.get(0), lines.get(0).endsWith(";Critical;10.0.0.1;.1.3.6.1.4.1.9.1;link down;"));
	}

	@Test
	public void broadworksEventDecoderTakesDeviceOidAndDescriptionFromTheBindingsAndTheMib() {
		// The decoder is expected to replace the OID, take the description from the "text"
		// binding, and take the device name as the part of the "source" binding before the double
		// dash. That device's managed object is 11.
		EventDTO event = event("1.3.6.1.4.1.2162.4.3.8.2.1", "10.0.0.9", 6, "encapsulated");
		AdditionalInfoDTO info = new AdditionalInfoDTO();
		info.addInfo("source", "1.3.6.1.4.1.2162.4.3.8.3.1", "router-1--bwServerDown");
		info.addInfo("text", "1.3.6.1.4.1.2162.4.3.8.3.3", "Server down");
		event.setInfo(info);
		run(filter(20, BroadworksEventDecoder.class), event);

		// These assertions read the in-memory event that the rule changed in place, not a reloaded
		// copy.
		assertEquals("1.3.6.1.4.1.99999.7.1", event.getOid());
		assertEquals("Server down", event.getDescription());
		assertEquals("router-1", event.getDeviceName());
		assertEquals(Long.valueOf(11), event.getParentMO());
	}

	@Test
	public void dropEventRuleDropsTheMatchingEvents() {
		EventDTO dropped = event(".1.3.6.1.4.1.9.9.1", "10.0.0.1", 6, "noise");
		EventDTO kept = event(".1.3.6.1.4.1.9.1", "10.0.0.1", 6, "signal");
		// The pattern ends in a wildcard, so the `.9.9.1` event matches and the `.9.1` event does
		// not. The dropped event keeps id 0 because it is never saved.
		run(filter(2, DropEventRule.class, "event.oid", ".1.3.6.1.4.1.9.9.*"), dropped, kept);

		assertEquals(0, dropped.getEventId());
		assertTrue(kept.getEventId() > 0);

		// a device group without devices lets no source through, so nothing is dropped
		EventDTO ungrouped = event(".1.3.6.1.4.1.9.9.1", "10.0.0.1", 6, "noise");
		// Group 99 is not among the beans defined in startNms.
		run(filter(13, DropEventRule.class, "event.oid", ".1.3.6.1.4.1.9.9.*", "device.group", "99"), ungrouped);
		assertTrue(ungrouped.getEventId() > 0);
	}

	@Test
	public void transformEventRuleRewritesDescriptionSeverityAndOid() {
		EventDTO event = event(".1.3.6.1.4.1.9.1", "10.0.0.1", 6, "link down");
		// The test expects %DESC%, %SOURCE% and %OID% to expand to the event's description, source
		// and OID. "[checked] %DESC% from %SOURCE%" becomes "[checked] link down from" plus the
		// source, and "%OID%.7" appends .7 to the original OID.
		run(filter(3, TransformEventRule.class, "event.oid", ".1.3.6.1.4.1.9.*", "rule.transformEvent.newEventDescription",
				"[checked] %DESC% from %SOURCE%", "rule.transformEvent.newEventSeverity", "1",
				"rule.transformEvent.newEventOid", "%OID%.7"), event);

		// Reloads the saved event, so the check covers the stored values and not just the
		// in-memory object.
		EventDTO saved = nms.services.get(EventService.class).getEventById(event.getEventId());
		assertEquals("[checked] link down from 10.0.0.1", saved.getDescription());
		assertEquals(Integer.valueOf(1), saved.getSeverity());
		assertEquals(".1.3.6.1.4.1.9.1.7", saved.getOid());
	}

	@Test
	public void aParameterLeftOutTakesItsAnnotationDefault() {
		// newEventOid defaults to "%OID%", which keeps the OID; the description default "" is none
		EventDTO event = event(".1.3.6.1.4.1.9.1", "10.0.0.1", 6, "link down");
		// The filter has no `event.oid` parameter, yet the test expects the severity change to
		// reach the event.
		run(filter(4, TransformEventRule.class, "rule.transformEvent.newEventSeverity", "3"), event);

		assertEquals(".1.3.6.1.4.1.9.1", event.getOid());
		assertEquals("link down", event.getDescription());
		assertEquals(Integer.valueOf(3), event.getSeverity());
	}

	@Test
	public void eventPreprocessingRuleSetsTheSeverityItsOidListNames() {
		EventDTO critical = event(".1.3.6.1.4.1.9.1", "10.0.0.1", 6, "a");
		EventDTO warning = event(".1.3.6.1.4.1.9.2", "10.0.0.1", 6, "b");
		EventDTO other = event(".1.3.6.1.4.1.9.3", "10.0.0.1", 6, "c");
		// The warning list names both OIDs, including the critical one, and the test expects the
		// critical event to end at 2 rather than 4, so the critical list takes precedence. The
		// third OID is in neither list and keeps severity 6.
		run(filter(5, EventPreprocessingRule.class, "event(critical).oid", ".1.3.6.1.4.1.9.1",
				"event(warning).oid", ".1.3.6.1.4.1.9.1, .1.3.6.1.4.1.9.2"), critical, warning, other);

		assertEquals(Integer.valueOf(2), critical.getSeverity());
		assertEquals(Integer.valueOf(4), warning.getSeverity());
		assertEquals(Integer.valueOf(6), other.getSeverity());
	}

	@Test
	public void alarmGeneratorRuleRaisesAnAlarmForTheEvent() {
		EventDTO event = event(".1.3.6.1.4.1.9.21", "10.0.0.21", 4, "eth0 down");
		// `alarm.description` expands %DESC%, so "Link down: %DESC%" gives "Link down: eth0 down".
		// The alarm is expected at status 0, with the event's OID and source copied over.
		run(filter(6, AlarmGeneratorRule.class, "event.oid", ".1.3.6.1.4.1.9.21", "alarm.description", "Link down: %DESC%",
				"alarm.severity", "2"), event);

		AlarmDTO alarm = alarmGeneratedBy(event);
		assertEquals("Link down: eth0 down", alarm.getDescription());
		assertEquals(Integer.valueOf(2), alarm.getSeverity());
		assertEquals(0, alarm.getStatus());
		assertEquals(".1.3.6.1.4.1.9.21", alarm.getEventOID());
		assertEquals("10.0.0.21", alarm.getSourceIP());
	}

	@Test
	public void clearAlarmRuleClearsTheMatchingActiveAlarmOfTheSource() {
		AlarmService alarms = nms.services.get(AlarmService.class);
		// Three alarms are stored first: one matching both the listed OID and the event's source,
		// one with another OID, and one with another source. Only the first is expected to change.
		AlarmDTO down = alarms.save(alarm(".1.3.6.1.4.1.9.31", "10.0.0.31"));
		AlarmDTO otherOid = alarms.save(alarm(".1.3.6.1.4.1.9.33", "10.0.0.31"));
		AlarmDTO otherSource = alarms.save(alarm(".1.3.6.1.4.1.9.31", "10.0.0.32"));
		EventDTO up = event(".1.3.6.1.4.1.9.32", "10.0.0.31", 6, "eth0 up");
		// The clearing event has its own OID, while `clearAlarm.alarmOids` names the OID of the
		// alarms it clears.
		run(filter(7, ClearAlarmRule.class, "event.oid", ".1.3.6.1.4.1.9.32", "clearAlarm.alarmOids", ".1.3.6.1.4.1.9.31"), up);

		AlarmDTO cleared = alarms.getAlarmById(down.getAlarmId());
		// The cleared alarm is expected at status 2 with the clearing event's id recorded, while
		// the other two stay at 0.
		assertEquals(2, cleared.getStatus());
		assertEquals(Long.valueOf(up.getEventId()), cleared.getEventIdClearedBy());
		assertEquals(0, alarms.getAlarmById(otherOid.getAlarmId()).getStatus());
		assertEquals(0, alarms.getAlarmById(otherSource.getAlarmId()).getStatus());
	}

	/**
	 * Builds an unsaved alarm with only OID, source and date set. Its status keeps its default,
	 * which the clear test expects to read back as 0.
	 */
	private static AlarmDTO alarm(String oid, String sourceIp) {
		AlarmDTO alarm = new AlarmDTO();
		alarm.setEventOID(oid);
		alarm.setSourceIP(sourceIp);
		alarm.setDate(new Date());
		return alarm;
	}

	@Test
	public void executeCommandRuleRunsItsCommand() throws Exception {
		File out = new File(folder.getRoot(), "command.out");
		run(filter(8, ExecuteCommandRule.class, "event.oid", ".1.3.6.1.4.1.9.41", "command", "echo ran > " + out.getPath()),
				event(".1.3.6.1.4.1.9.41", "10.0.0.1", 6, "run"));

		// The command may finish after executeRule returns, so the output is polled for up to 50 ×
		// 100 ms = 5 s. If the file never appears, readAllLines throws.
		for (int i = 0; i < 50 && out.length() == 0; i++) {
			Thread.sleep(100);
		}
		assertEquals(Arrays.asList("ran"), Files.readAllLines(out.toPath()));
	}

	@Test
	public void executeJRubyScriptRuleRunsItsScriptOnTheEvent() {
		EventDTO event = event(".1.3.6.1.4.1.9.51", "10.0.0.1", 6, "link down");
		// The script sees the event as `processedEvent` and the filter as `filter`; Ruby calls
		// `getDescription` and `getName` without parentheses. The result is checked on the
		// reloaded event.
		run(filter(9, ExecuteJRubyScriptRule.class, "event.oid", ".1.3.6.1.4.1.9.51", "script.content",
				"processedEvent.setDescription('scripted ' + processedEvent.getDescription + ' by ' + filter.getName)"), event);

		assertEquals("scripted link down by ExecuteJRubyScriptRule",
				nms.services.get(EventService.class).getEventById(event.getEventId()).getDescription());
	}

	@Test
	public void eventCorrelatorRulePutsTheEventIntoItsCorrelationGroups() {
		final FilterDTO filter = filter(10, EventCorrelatorRule.class, "event.oid", ".1.3.6.1.4.1.9.61",
				"rule.correlateEvent.eventCorrelationGroups", "links, core");
		// The dispatcher gets an empty window and null as its second argument. It is configured
		// from an anonymous FilterService that returns only this filter and a change time of 0.
		EventCorrelationDispatcher dispatcher = new EventCorrelationDispatcher(new EventWindow(), null);
		dispatcher.updateEventCorrelationConfiguration(new FilterService() {
			public long getFilterChangedTimeStamp() {
				return 0;
			}

			public Collection<FilterDTO> getAllFilters() {
				return Collections.singletonList(filter);
			}
		});
		Map<String, Object> externals = new HashMap<String, Object>();
		// The rule finds the dispatcher in externals under the dispatcher's class name.
		externals.put(EventCorrelationDispatcher.class.getName(), dispatcher);
		EventDTO event = event(".1.3.6.1.4.1.9.61", "10.0.0.1", 6, "flap");
		run(filter, externals, event);

		// "links, core" is expected split at the comma, trimmed, and stored on the saved event's
		// info under an empty key OID.
		assertEquals(Arrays.asList("links", "core"),
				nms.services.get(EventService.class).getEventById(event.getEventId()).getInfo().getInfoByKeyOID(""));
	}

	@Test
	public void intermittentFailureRuleRaisesAnAlarmWhenTheRateLimitIsReached() {
		// With configRateLimit 3 over a 3600-second interval, the first source sends three events
		// and the second sends two. Only the first source reaches the limit, so only it gets an
		// alarm.
		FilterDTO filter = filter(11, IntermittentFailureRule.class, "event.oid", ".1.3.6.1.4.1.9.81", "configRateLimit", "3",
				"interval", "3600", "alarm.description", "%DESC%");
		run(filter, event(".1.3.6.1.4.1.9.81", "10.0.0.81", 4, "flap"), event(".1.3.6.1.4.1.9.81", "10.0.0.82", 4, "flap"),
				event(".1.3.6.1.4.1.9.81", "10.0.0.81", 4, "flap"), event(".1.3.6.1.4.1.9.81", "10.0.0.82", 4, "flap"),
				event(".1.3.6.1.4.1.9.81", "10.0.0.81", 4, "flap"));
		List<AlarmDTO> alarms = alarmsOf("10.0.0.81");
		assertEquals(1, alarms.size());
		assertEquals(IntermittentFailureRule.FREQUENCY_UP_EVENT_OID, alarms.get(0).getEventOID());
		// The expected description wraps %DESC% with the count and the interval: 3 duplicates of
		// 'flap' in 3600 seconds.
		assertEquals("3 duplicates of: 'flap' appeared in 3600 seconds.", alarms.get(0).getDescription());
		assertEquals(0, alarmsOf("10.0.0.82").size());
	}

	/**
	 * Loads the alarms whose sourceIP equals the given value and copies them into a list, so size
	 * and index can be used.
	 */
	private static List<AlarmDTO> alarmsOf(String sourceIp) {
		FilterSettingsDTO settings = new FilterSettingsDTO();
		settings.setFilterConditions(Collections.singletonList(new BaseFilterConditionDTO("sourceIP",
				BaseFilterConditionDTO.EQ, sourceIp)));
		return new ArrayList<AlarmDTO>(nms.services.get(AlarmService.class).getFilteredWithoutContext(settings));
	}

	@Test
	public void eventForwardingRuleSendsTheEventAsATrapToItsListener() throws Exception {
		// Binds an ephemeral loopback port as the trap listener. The 5 s timeout makes `receive`
		// throw SocketTimeoutException instead of blocking if no trap arrives.
		DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		socket.setSoTimeout(5000);
		try {
			// The test expects type 0 to send a v1 trap whose generic trap is LINKDOWN for this
			// OID, and whose community arrives as the decoded security name.
			run(filter(12, EventForwardingRule.class, "event.oid", ".1.3.6.1.6.3.1.1.5.3", "listener.address", "127.0.0.1",
					"listener.port", String.valueOf(socket.getLocalPort()), "snmpTrapCommunity", "forwarded",
					"snmpTrapType", "0"), event(".1.3.6.1.6.3.1.1.5.3", "10.0.0.1", 2, "link down"));

			// 65535 bytes is enough for the largest UDP payload.
			DatagramPacket packet = new DatagramPacket(new byte[65535], 65535);
			socket.receive(packet);
			CommandResponderEvent received = decode(packet);
			PDUv1 trap = (PDUv1) received.getPDU();
			assertEquals(PDU.V1TRAP, trap.getType());
			assertEquals(PDUv1.LINKDOWN, trap.getGenericTrap());
			assertEquals("forwarded", new String(received.getSecurityName()));

			// as a v2c trap, an event without a sysUpTime binding is sent with an uptime of 0
			run(filter(14, EventForwardingRule.class, "event.oid", ".1.3.6.1.6.3.1.1.5.3", "listener.address", "127.0.0.1",
					"listener.port", String.valueOf(socket.getLocalPort()), "snmpTrapType", "1"),
					event(".1.3.6.1.6.3.1.1.5.3", "10.0.0.1", 2, "link down"));
			socket.receive(packet);
			PDU v2Trap = decode(packet).getPDU();
			assertEquals(PDU.TRAP, v2Trap.getType());
			assertEquals(new TimeTicks(0), v2Trap.getVariable(SnmpConstants.sysUpTime));
		} finally {
			socket.close();
		}
	}

	/**
	 * Decodes a datagram by passing it to an snmp4j MessageDispatcherImpl that has the v1 and v2c
	 * models. The responder stores the decoded event in a one-element array because an anonymous
	 * class cannot assign a local variable. If no responder call happens, null is returned.
	 */
	private static CommandResponderEvent decode(DatagramPacket packet) throws Exception {
		final CommandResponderEvent[] decoded = new CommandResponderEvent[1];
		MessageDispatcherImpl dispatcher = new MessageDispatcherImpl();
		dispatcher.addMessageProcessingModel(new MPv1());
		dispatcher.addMessageProcessingModel(new MPv2c());
		dispatcher.addCommandResponder(new CommandResponder() {
			public void processPdu(CommandResponderEvent event) {
				decoded[0] = event;
			}
		});
		// The transport mapping is passed only because processMessage takes one; it is never
		// started here.
		dispatcher.processMessage(new DefaultUdpTransportMapping(), new UdpAddress(packet.getAddress(), packet.getPort()),
				ByteBuffer.wrap(packet.getData(), 0, packet.getLength()), null);
		return decoded[0];
	}
}
