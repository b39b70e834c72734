/*
 * Loads two devices and one interface from the core database once per class into the maps that
 * EventGeneratorRunner builds. Each test starts SNMPTrapListener or SysLogListener on a free UDP
 * port with those maps. Most listeners hand events to collector(), whose only inputer appends to
 * queued for next to read. The MIB test instead reads events from a CollectorEventBuffer exported
 * over RMI, and the last test finds them in the worker database. Listeners run on daemon threads
 * that stop ends after each test.
 */
package com.brireria.eNmsWorkers.eEventGenerator;

import static com.brireria.eNmsWorkers.TestDatabases.countOnWorker;
import static com.brireria.eNmsWorkers.TestDatabases.onCore;
import static com.brireria.eNmsWorkers.TestDatabases.onWorker;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brireria.eNetworkManagementSystem.core.dto.EventDTO;
import com.brireria.eNetworkManagementSystem.core.dto.IPInterfaceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ManagedDeviceDTO;
import com.brireria.eNetworkManagementSystem.core.service.MibService;
import com.brireria.eNetworkManagementSystem.core.utils.EventBufferWrapper;
import com.brireria.eNetworkManagementSystem.core.utils.MibManager;
import com.brireria.eNetworkManagementSystem.utils.Constants;
import com.brireria.eNetworkManagementSystem.utils.rules.EventBuffer;
import com.brireria.eNmsWorkers.TestDatabases;
import com.brireria.eNmsWorkers.TestNms;
import com.brireria.eNmsWorkers.core.collecting.DataCollector;
import com.brireria.eNmsWorkers.core.collecting.EventInputersProvider;
import com.brireria.eNmsWorkers.core.collecting.dataInputers.DataInputer;
import com.brireria.eNmsWorkers.eEventDispatcher.buffers.CollectorEventBuffer;
import com.brireria.eNmsWorkers.eEventGenerator.snmp.MibDownloader;
import com.brireria.eNmsWorkers.eEventGenerator.snmp.SNMPTrapListener;
import com.brireria.eNmsWorkers.eEventGenerator.syslog.SysLogListener;

import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.rmi.registry.LocateRegistry;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;
import org.springframework.remoting.rmi.RmiServiceExporter;

/**
 * The Event Generator's listeners, with the devices and interfaces it reads from the core test
 * database: router-1 (127.0.0.1) and switch-2, whose interface has the address 127.0.0.2.
 */
public class EventGeneratorTest {

	/**
	 * Defines the notification enmsPortFlap at enterprises 99999 1 1 and its object enmsPortName
	 * at enterprises 99999 5 1. The trap test checks that received OIDs are turned into these
	 * names.
	 */
	private static final String MIB = "ENMS-TEST-MIB DEFINITIONS ::= BEGIN\n"
			+ "IMPORTS OBJECT-TYPE, NOTIFICATION-TYPE, enterprises FROM SNMPv2-SMI;\n"
			+ "enmsTest OBJECT IDENTIFIER ::= { enterprises 99999 }\n"
			+ "enmsTestTraps OBJECT IDENTIFIER ::= { enmsTest 1 }\n"
			+ "enmsPortName OBJECT-TYPE SYNTAX OCTET STRING MAX-ACCESS accessible-for-notify STATUS current\n"
			+ "  DESCRIPTION \"Port.\" ::= { enmsTest 5 1 }\n"
			+ "enmsPortFlap NOTIFICATION-TYPE OBJECTS { enmsPortName } STATUS current\n"
			+ "  DESCRIPTION \"Flap.\" ::= { enmsTestTraps 1 }\n"
			+ "END\n";

	/** A v2c trap cut off in its second variable binding. */
	private static final String TRUNCATED_TRAP = "305f02010104067075626c6963a75202046ed6e5cb0201000201003044300f06082b"
			+ "0601020101030043030393543018060a2b060106030101";

	/**
	 * Filled once in loadDevices and passed to every listener, which looks up each event's device
	 * and managed object in these maps.
	 */
	private static Map<String, ManagedDeviceDTO> devices;
	private static Map<String, IPInterfaceDTO> interfaces;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Written by collector()'s inputer and drained by next on the test thread, hence the
	 * synchronized list.
	 */
	private final List<EventDTO> queued = Collections.synchronizedList(new ArrayList<EventDTO>());
	private final List<Thread> threads = new ArrayList<Thread>();
	/**
	 * Holds only the listener from the latest startTrapListener call, which stop shuts down.
	 */
	private SNMPTrapListener trapListener;

	@BeforeClass
	public static void loadDevices() throws Exception {
		TestDatabases.coreModule();
		// The tables are emptied first so the maps hold only these rows. Managed object 11 belongs
		// to device 1 and 21 to device 2, and 22 is a child of 21 that owns the interface address.
		onCore("DELETE FROM OSS_DEVICE", "DELETE FROM OSS_MANAGED_OBJECT", "DELETE FROM OSS_IP_INTERFACE_ADDRESS",
				"INSERT INTO OSS_DEVICE (DEVICE_ID, DEVICE_ADDRESS, DEVICE_NAME, GROUP_FK) VALUES"
						+ " (1, '127.0.0.1', 'router-1', 1), (2, '10.0.0.2', 'switch-2', 1)",
				"INSERT INTO OSS_MANAGED_OBJECT (MO_ID, DTYPE, MANAGED_DEVICE_NMS_DEVICE_ID, PARENTID) VALUES"
						+ " (11, '5', 1, NULL), (21, '8', 2, NULL), (22, '12', NULL, 21)",
				"INSERT INTO OSS_IP_INTERFACE_ADDRESS (IP_IF_IP_ADDRESS, IP_IF_IP_MASK, IP_IF_INTERFACE_FK)"
						+ " VALUES ('127.0.0.2', '255.0.0.0', 22)");
		devices = EventGeneratorRunner.loadAllDevices();
		interfaces = EventGeneratorRunner.loadAllInterfaces();
	}

	@After
	public void stop() {
		// Null when the test started no trap listener, as in the syslog test.
		if (trapListener != null) {
			trapListener.shutdown();
		}
		// A thread that ignores the interrupt still ends with the JVM, since start makes every
		// thread a daemon.
		for (Thread thread : threads) {
			thread.interrupt();
		}
	}

	@Test
	public void trapsBecomeEventsForTheirDeviceNamedByTheMibs() throws Exception {
		// The bean gives the NMS one MIB file, which MibDownloader below fetches through
		// MibService.
		TestNms nms = new TestNms(folder.getRoot(), "<bean id='mibFiles' class='java.util.ArrayList'><constructor-arg><list>"
				+ "<bean class='com.brireria.eNetworkManagementSystem.core.dto.MibFileDTO' p:name='ENMS-TEST-MIB.mib'>"
				+ "<property name='content'><value><![CDATA[" + MIB + "]]></value></property></bean>"
				+ "</list></constructor-arg></bean>");
		CollectorEventBuffer dispatcher = new CollectorEventBuffer();
		// The RMI registry and exporter use a port that was free for UDP. The listener's
		// EventBufferWrapper gets the same port, so its events reach the exported buffer.
		int registryPort = freePort();
		LocateRegistry.createRegistry(registryPort);
		RmiServiceExporter exporter = new RmiServiceExporter();
		exporter.setServiceName("CollectorEventsBuffer");
		exporter.setService(dispatcher);
		exporter.setServiceInterface(EventBuffer.class);
		exporter.setRegistryPort(registryPort);
		// In Spring's RmiServiceExporter, afterPropertiesSet is the call that exports the service;
		// destroy in the finally block unexports it.
		exporter.afterPropertiesSet();
		try {
			MibManager mibManager = new MibManager(false, folder.newFolder("mibs").getPath());
			start(new MibDownloader(nms.services.get(MibService.class), mibManager));
			// The downloader runs on its own thread, so this waits up to 10 s until the test MIB's
			// notification OID resolves to a name.
			for (int i = 0; i < 100 && mibManager.convertOidToName("1.3.6.1.4.1.99999.1.1", false) == null; i++) {
				Thread.sleep(100);
			}
			// This listener gets the MIB manager that now knows the test MIB. The two-argument
			// overload would make a new one.
			int port = startTrapListener(collector(), new EventBufferWrapper("127.0.0.1", "" + registryPort), mibManager);

			// A v2c trap carries sysUpTime and snmpTrapOID as its first two bindings. The third is
			// instance 0 of enmsPortName.
			PDU v2c = new PDU();
			v2c.setType(PDU.TRAP);
			v2c.add(new VariableBinding(SnmpConstants.sysUpTime, new TimeTicks(100)));
			v2c.add(new VariableBinding(SnmpConstants.snmpTrapOID, new OID("1.3.6.1.4.1.99999.1.1")));
			v2c.add(new VariableBinding(new OID("1.3.6.1.4.1.99999.5.1.0"), new OctetString("ge-0/0/1")));
			send(v2c, SnmpConstants.version2c, port);
			EventDTO event = received(dispatcher);
			assertEquals("enmsPortFlap", event.getDescription());
			assertEquals("1.3.6.1.4.1.99999.1.1", event.getOid());
			// The trap is sent from the local host, so its source address matches device 1.
			assertEquals("router-1", event.getParentDevice().getName());
			assertEquals(1, event.getParentDevice().getDeviceId());
			assertEquals(Long.valueOf(11), event.getParentMO());
			// This trap has no severity, and the event carries -1.
			assertEquals(Integer.valueOf(-1), event.getSeverity());
			assertEquals(Constants.SNMP_LISTENER, event.getListenerType());
			// The info lists each binding as name (OID) = value, one per line, with the names
			// taken from the MIB.
			assertTrue(event.getInfo().toString(), event.getInfo().toString()
					.contains("enmsPortName (1.3.6.1.4.1.99999.5.1.0) = ge-0/0/1\n"));

			// a v1 trap whose agent address is an interface of switch-2; the MIB names its prefix
			PDUv1 v1 = new PDUv1();
			// A v1 enterprise-specific trap's OID is the enterprise, then 0, then the specific
			// number, here 1.3.6.1.4.1.99999.1.0.7. The MIB names the enterprise part
			// enmsTestTraps.
			v1.setEnterprise(new OID("1.3.6.1.4.1.99999.1"));
			v1.setGenericTrap(PDUv1.ENTERPRISE_SPECIFIC);
			v1.setSpecificTrap(7);
			// The agent address, not the packet's local source, chooses the device: it is found
			// among the interface addresses and leads to switch-2.
			v1.setAgentAddress(new IpAddress("127.0.0.2"));
			send(v1, SnmpConstants.version1, port);
			event = received(dispatcher);
			assertEquals("enmsTestTraps.0.7", event.getDescription());
			assertEquals("switch-2", event.getParentDevice().getName());
			assertEquals("127.0.0.2", event.getSourceIP());
			// The listener adds the specific trap number to the info under an OID of its own,
			// asserted as it stands.
			assertTrue(event.getInfo().toString().contains("specific-trap (.1.3.6.1.4.1.21340.1.2.1.3.0.41) = 7\n"));
		} finally {
			exporter.destroy();
			nms.stop();
		}
	}

	@Test
	public void anUndecodableTrapReachesTheMalformedPath() throws Exception {
		// With a null dispatcher, the collector queue is the only way out for events.
		int port = startTrapListener(collector(), null);
		// A plain DatagramSocket sends the bytes exactly as given, with no SNMP encoding on the
		// way.
		byte[] message = new BigInteger(TRUNCATED_TRAP, 16).toByteArray();
		DatagramSocket socket = new DatagramSocket();
		socket.send(new DatagramPacket(message, message.length, InetAddress.getByName("127.0.0.1"), port));
		socket.close();

		EventDTO event = next();
		// Even an event that could not be decoded is assigned to a device by its source address,
		// here router-1's.
		assertTrue(event.getDescription(), event.getDescription().startsWith("[Warning: Malformed trap]"));
		assertEquals("router-1", event.getParentDevice().getName());
	}

	@Test
	public void aSyslogLineBecomesAnEventWithTheSeverityOfItsPriority() throws Exception {
		int port = freePort();
		start(new SysLogListener(collector(), devices, interfaces, folder.getRoot().getPath(), "127.0.0.1", "" + port,
				null));
		// facility 4 (auth), severity 2 (critical)
		byte[] line = "<34>Dec 15 10:00:00 router-1 sshd: login failed".getBytes("UTF-8");
		// Binding the socket to the interface's address makes it the packets' source. The listener
		// maps that through the interfaces map to managed object 22 on switch-2, although the
		// message text names router-1.
		DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.2"));
		socket.send(new DatagramPacket(line, line.length, InetAddress.getByName("127.0.0.1"), port));
		// a bracketed number in the text leaves the header's priority
		byte[] quoting = "<34>Dec 15 10:00:01 router-1 sshd: <5> failures".getBytes("UTF-8");
		socket.send(new DatagramPacket(quoting, quoting.length, InetAddress.getByName("127.0.0.1"), port));
		socket.close();

		EventDTO event = next();
		// The header priority 34 is facility × 8 + severity, 4 × 8 + 2, and the event takes the
		// severity 2.
		assertEquals(Integer.valueOf(2), event.getSeverity());
		// The description keeps the message text, as its ending shows.
		assertTrue(event.getDescription(), event.getDescription().endsWith("sshd: login failed"));
		assertEquals("switch-2", event.getParentDevice().getName());
		assertEquals(Long.valueOf(22), event.getParentMO());
		assertEquals(Constants.SYSLOG_LISTENER, event.getListenerType());
		// The "<5>" in the second line's text is not read as a priority, so that event also has
		// severity 2.
		assertEquals(Integer.valueOf(2), next().getSeverity());
	}

	@Test
	public void eventsGoToTheWorkerDatabaseWhenTheDispatcherCannotBeReached() throws Exception {
		// Cleared first, because the count below must find exactly one row.
		onWorker("DELETE FROM OSS_EVENT");
		// Nothing listens on a port found free, so hand-offs to the dispatcher fail and the events
		// reach the database inputers instead.
		EventBufferWrapper unreachable = new EventBufferWrapper("127.0.0.1", "" + freePort());
		// as the runner makes it: the events are stored in packages, at least every 10 s
		DataCollector<EventDTO> dataCollector = new DataCollector<EventDTO>(new EventInputersProvider(
				folder.getRoot().getPath(), TestDatabases.coreModule(), unreachable).getDataInputers());
		// This listener gets the provider's DataCollector rather than collector(), so queued stays
		// empty in this test.
		int port = startTrapListener(dataCollector, unreachable);
		PDU trap = new PDU();
		trap.setType(PDU.TRAP);
		trap.add(new VariableBinding(SnmpConstants.snmpTrapOID, new OID("1.3.6.1.4.1.99999.2.1")));
		send(trap, SnmpConstants.version2c, port);

		// The row must carry router-1's name, its device id and the source address, which shows
		// the device lookup ran before the event was stored.
		String saved = "SELECT COUNT(*) FROM OSS_EVENT WHERE EVENT_OID = '1.3.6.1.4.1.99999.2.1'"
				+ " AND EVENT_DEVICE_NAME = 'router-1' AND EVENT_PARENTDEVICE = 1 AND EVENT_SOURCEIP = '127.0.0.1'";
		// Waits up to 15 s, longer than the 10 s storing interval.
		for (int i = 0; i < 150 && countOnWorker(saved) == 0; i++) {
			Thread.sleep(100);
		}
		assertEquals(1, countOnWorker(saved));
		dataCollector.close();
	}

	private DataCollector<EventDTO> collector() {
		// Returning true reports the batch as processed, and close has nothing to release.
		DataInputer<EventDTO> inputer = new DataInputer<EventDTO>() {
			public boolean process(List<EventDTO> events) {
				queued.addAll(events);
				return true;
			}

			public void close() {
			}
		};
		return new DataCollector<EventDTO>(1, null, 100L, Collections.singletonList(inputer));
	}

	/**
	 * Waits up to 10 s for an event. If none came, remove(0) throws IndexOutOfBoundsException.
	 * Each call takes the oldest event, so successive calls return events in arrival order.
	 */
	private EventDTO next() throws InterruptedException {
		for (int i = 0; i < 100 && queued.isEmpty(); i++) {
			Thread.sleep(100);
		}
		return queued.remove(0);
	}

	/**
	 * Polls until the buffer returns a non-null collection. If none comes within about 10 s,
	 * events stays null and the iterator call throws NullPointerException.
	 */
	private static EventDTO received(CollectorEventBuffer dispatcher) throws InterruptedException {
		Collection<EventDTO> events = null;
		for (int i = 0; i < 100 && events == null; i++) {
			Thread.sleep(100);
			events = dispatcher.getUnprocessedEvents(1);
		}
		return events.iterator().next();
	}

	private int startTrapListener(DataCollector<EventDTO> queue, EventBufferWrapper dispatcher) throws Exception {
		// TemporaryFolder.newFolder fails when the folder "mibs" already exists, so this overload
		// can run once per test, and not in a test that already made that folder.
		return startTrapListener(queue, dispatcher, new MibManager(false, folder.newFolder("mibs").getPath()));
	}

	private int startTrapListener(DataCollector<EventDTO> queue, EventBufferWrapper dispatcher, MibManager mibManager)
			throws Exception {
		// The constructor takes the port as a decimal string.
		int port = freePort();
		trapListener = new SNMPTrapListener(queue, devices, interfaces, folder.getRoot().getPath(), "127.0.0.1",
				"" + port, null, dispatcher, mibManager);
		start(trapListener);
		Thread.sleep(300); // the listener binds in its own thread
		return port;
	}

	/**
	 * Daemon threads keep a listener that never returns from holding the JVM open, and each thread
	 * is recorded so stop can interrupt it.
	 */
	private void start(Runnable runnable) {
		Thread thread = new Thread(runnable);
		thread.setDaemon(true);
		thread.start();
		threads.add(thread);
	}

	/**
	 * Binding port 0 lets the system choose an unused UDP port. After close the port is free but
	 * not reserved, so another process could take it before the listener binds.
	 */
	private static int freePort() throws Exception {
		DatagramSocket socket = new DatagramSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	/**
	 * Opens a new Snmp session with its own UDP transport for each trap and closes it at once,
	 * since a trap expects no response.
	 */
	private static void send(PDU pdu, int version, int port) throws Exception {
		Snmp snmp = new Snmp(new DefaultUdpTransportMapping());
		CommunityTarget target = new CommunityTarget(new UdpAddress("127.0.0.1/" + port), new OctetString("public"));
		target.setVersion(version);
		snmp.send(pdu, target);
		snmp.close();
	}
}
