/*
 * Runs the ticket rules through RuleInvoker against a TestNms built in a temporary folder. It
 * holds six IP managed objects, ids 21 to 26, that all refer to one router at 10.0.0.2. A
 * TroubleTicketServer answers on port 19250 and an AdminConsole on port 18181, configured from a
 * generated profiles file. The raise helper fires RaiseTicketRule for one event and finds the
 * alarm it produced; tickets are then read back as lines of the ticket server's /tickets page. All
 * state is static and shared by every test, so each test uses its own managed-object id to keep
 * its tickets and alarms apart. Rule background threads are woken by interrupting them instead of
 * waiting out their sleep.
 */
package com.brireria.eNetworkManagementSystem.core.rules;

import static com.brireria.eNetworkManagementSystem.core.rules.RulesTest.event;
import static com.brireria.eNetworkManagementSystem.core.rules.RulesTest.filter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.brireria.common.dto.UserDTO;
import com.brireria.commons.communication.core.utils.CommunicationServiceManager;
import com.brireria.commons.communication.sms.service.SmsCommunicationService;
import com.brireria.core.dto.FilterSettingsDTO;
import com.brireria.eNetworkManagementSystem.core.dto.AlarmDTO;
import com.brireria.eNetworkManagementSystem.core.dto.EventDTO;
import com.brireria.eNetworkManagementSystem.core.dto.FilterDTO;
import com.brireria.eNetworkManagementSystem.core.rules.utils.EventWindow;
import com.brireria.eNetworkManagementSystem.core.rules.utils.RuleInvoker;
import com.brireria.eNetworkManagementSystem.core.service.AlarmService;
import com.brireria.eNetworkManagementSystem.core.service.EventService;
import com.brireria.eadministratorconsole.core.notifications.Message;
import com.brireria.eadministratorconsole.core.notifications.MessageContent;
import com.brireria.eNmsWorkers.TestNms;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

import org.eclipse.jetty.server.Server;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

import stubs.console.AdminConsole;
import stubs.troubleticket.TroubleTicketServer;

/**
 * The ticket rules as the dispatcher runs them, reaching the trouble-ticket stand-in through the
 * administrator console stand-in's service desk, and the console's SMS module.
 */
public class TicketRulesTest {

	/**
	 * The same key goes both to the console and to the rules, through externals under
	 * realm.rsa.encryption.private_exponent.
	 */
	private static final String KEY = "testKey";
	private static final String CONSOLE = "http://127.0.0.1:18181/console";
	private static final String TICKETS = "http://127.0.0.1:19250";
	/**
	 * Raise events carry this OID. Resolve rules are given it as clearAlarm.alarmOids so that they
	 * clear the alarms raised by those events.
	 */
	private static final String RAISE_OID = ".1.3.6.1.4.1.99999.17.1";

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();
	private static TestNms nms;
	private static HttpServer ticketSystem;
	private static Server console;
	/**
	 * The configuration the rules read, filled once in start and passed to every RuleInvoker.
	 */
	private static final Map<String, Object> externals = new HashMap<String, Object>();

	@BeforeClass
	public static void start() throws Exception {
		String managedObjects = "";
		// The ids run from 21 to 26, giving six managed-object beans that all refer to the router
		// bean. Each test claims one of these ids.
		for (int id = 21; id <= 26; id++) {
			managedObjects += "<bean class='com.brireria.eNetworkManagementSystem.core.dto.IPDeviceDTO' p:id='" + id
					+ "' p:nmsDevice-ref='router'/>";
		}
		nms = new TestNms(folder.getRoot(), "<bean id='router' class='com.brireria.eNetworkManagementSystem.core.dto.DeviceDTO'"
				+ " p:deviceId='2' p:address='10.0.0.2' p:name='router-2'/>"
				+ "<bean id='managedObjects' class='java.util.ArrayList'><constructor-arg><list>" + managedObjects
				+ "</list></constructor-arg></bean>");
		startTicketSystem();
		// The script appends "$1: $2" to sms.out in the temporary folder, and the SMS test reads
		// that file back.
		File script = folder.newFile("sms");
		FileWriter writer = new FileWriter(script);
		writer.write("#!/bin/sh\necho \"$1: $2\" >> " + new File(folder.getRoot(), "sms.out") + "\n");
		writer.close();
		// The console can only run the script once it is executable.
		script.setExecutable(true);
		File profiles = folder.newFile("profiles.properties");
		writer = new FileWriter(profiles);
		// Turns on the service-desk profile, pointing it at the ticket server's WSDL with its
		// credentials, and the SMS-script profile with the script's path.
		writer.write("FenberenServiceDesk.active=true\nFenberenServiceDesk.WS_URL=" + TICKETS + "/tt/ws/ticketService.wsdl\n"
				+ "FenberenServiceDesk.Username=admin\nFenberenServiceDesk.Password=pass\n"
				+ "FenberenSmsScript.active=true\nFenberenSmsScript.scriptPath=" + script + "\n");
		writer.close();
		console = AdminConsole.start(new URL(CONSOLE), KEY, profiles);
		externals.put("admConsole.serverAddress", CONSOLE);
		externals.put("realm.rsa.encryption.private_exponent", KEY);
		externals.put("ed.address", "127.0.0.1");
		externals.put("ed.rmiRegistryPort", "11199");
	}

	/**
	 * Kept separate so that the outage test can start the server again on the same URL.
	 */
	private static void startTicketSystem() throws Exception {
		ticketSystem = TroubleTicketServer.start(new URL(TICKETS + "/tt/ws/ticketService.wsdl"),
				new File("stubs/troubleticket-data.txt"));
	}

	@AfterClass
	public static void stop() throws Exception {
		console.stop();
		ticketSystem.stop(0);
		nms.stop();
	}

	/**
	 * Runs one rule over one event the way a dispatcher pass would. The window learns the filter,
	 * takes the event, and the invoker builds and executes the rule. Afterwards the events the
	 * window marks as proceeded are saved through EventService.
	 */
	private static void run(FilterDTO filter, EventDTO event) {
		EventWindow window = new EventWindow();
		window.updateRules(Collections.singletonList(filter));
		window.add(event);
		RuleInvoker invoker = new RuleInvoker(nms.services, window, filter, externals);
		invoker.createRuleInstance();
		invoker.executeRule();
		window.saveAndRemoveProceededEvents(nms.services.get(EventService.class));
	}

	/**
	 * Raises a ticket for an event of the managed object, and returns the alarm it makes.
	 */
	private static AlarmDTO raise(long managedObjectId) {
		// Severity 2. The description "link N down" is what %DESC% expands to, e.g. "Ticketed:
		// link 21 down" for id 21.
		EventDTO event = event(RAISE_OID, "10.0.0.2", 2, "link " + managedObjectId + " down");
		event.setParentMO(managedObjectId);
		// Filter 117. The arguments after the rule class are alternating parameter names and
		// values.
		run(filter(117, RaiseTicketRule.class, "event.oid", RAISE_OID, "ticket.subject", "Link down on %SOURCE%",
				"ticket.category", "NETWORK", "ticket.description", "%DESC%", "alarm.description", "Ticketed: %DESC%"), event);
		// Scans every alarm under empty filter settings and picks the one whose eventIdGeneratedBy
		// equals the event's id. Long.equals compares by value, and a null on the alarm never
		// matches. If nothing matches, an AssertionError is thrown.
		for (AlarmDTO alarm : nms.services.get(AlarmService.class).getFilteredWithoutContext(new FilterSettingsDTO())) {
			if (Long.valueOf(event.getEventId()).equals(alarm.getEventIdGeneratedBy())) {
				return alarm;
			}
		}
		throw new AssertionError("no alarm for " + event.getDescription());
	}

	private static AlarmDTO alarm(AlarmDTO alarm) {
		return nms.services.get(AlarmService.class).getAlarmById(alarm.getAlarmId());
	}

	/**
	 * The staff page's line of the ticket: id, subject, category, status, resolution.
	 */
	private static String ticket(long ticketId) throws Exception {
		// (?s) lets . cross newlines, so the whole page is replaced by the captured line that
		// starts with the id and a tab. If no line matches, the page comes back unchanged and the
		// assertions fail while showing it.
		return staffPage("/tickets").replaceAll("(?s).*\n(" + ticketId + "\t[^\n]*).*", "$1");
	}

	private static String staffPage(String path) throws Exception {
		InputStream in = new URL(TICKETS + path).openStream();
		try {
			// The \A delimiter makes the whole stream a single token, so the page is read in one
			// call. An empty page would throw NoSuchElementException.
			return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		} finally {
			in.close();
		}
	}

	private static AlarmDTO awaitCleared(AlarmDTO alarm, int seconds) throws Exception {
		// Polls every 100 ms for at most seconds × 10 rounds, e.g. 450 rounds, about 45 s, for 45.
		// Status 2 is the cleared status the tests assert.
		for (int i = 0; i < seconds * 10 && alarm(alarm).getStatus() != 2; i++) {
			Thread.sleep(100);
		}
		return alarm(alarm);
	}

	/**
	 * Interrupts the sleep of the rules' background thread of that name, which then makes its pass.
	 */
	private static void wake(String threadName) {
		// Every live thread is checked, and every one with the given name is interrupted. If no
		// such thread exists yet, nothing happens.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals(threadName)) {
				thread.interrupt();
			}
		}
	}

	@Test
	public void raiseTicketRuleOpensATicketAndAnAlarmCarryingItsId() throws Exception {
		AlarmDTO alarm = raise(21);

		assertTrue(alarm.getTicketId() > 0);
		// The line holds the tab-separated id, subject, category, status and resolution, with
		// %SOURCE% expanded to the router's address.
		assertEquals(alarm.getTicketId() + "\tLink down on 10.0.0.2\tNETWORK Network\tIN PROGRESS\tUNRESOLVED",
				ticket(alarm.getTicketId()));
		assertEquals("Ticketed: link 21 down", alarm.getDescription());
		// 0 is the status of an alarm that has just been raised and not cleared.
		assertEquals(0, alarm.getStatus());
	}

	@Test
	public void aTicketResolvedInTheTroubleTicketSystemClearsItsAlarm() throws Exception {
		AlarmDTO alarm = raise(22);
		// A GET on /resolve resolves the ticket on the server side. The page content itself is
		// ignored.
		staffPage("/resolve?ticket=" + alarm.getTicketId() + "&resolution=FIXED");

		// the console's ticket watcher looks every 30 s
		alarm = awaitCleared(alarm, 45);
		assertEquals(2, alarm.getStatus());
		// Clearing the alarm also removes its ticket id.
		assertEquals(null, alarm.getTicketId());
	}

	@Test
	public void resolveTicketRuleResolvesAndClosesTheTicketAndClearsTheAlarm() throws Exception {
		AlarmDTO fixed = raise(23);
		AlarmDTO kept = raise(24);
		EventDTO up = event(".1.3.6.1.4.1.99999.17.2", "10.0.0.2", 6, "link 23 up");
		up.setParentMO(23L);
		// Filter 118 with resolution "2" and close "true". The assertion below expects this to
		// give CLOSED with resolution FIXED.
		run(filter(118, ResolveTicketRule.class, "event.oid", ".1.3.6.1.4.1.99999.17.2", "clearAlarm.alarmOids", RAISE_OID,
				"ticket.resolution", "2", "ticket.close", "true"), up);
		// without a resolution of its own, the ticket keeps the one it has
		EventDTO otherUp = event(".1.3.6.1.4.1.99999.17.2", "10.0.0.2", 6, "link 24 up");
		otherUp.setParentMO(24L);
		// Filter 119 has no ticket.resolution and close "false", so the ticket is resolved but not
		// closed.
		run(filter(119, ResolveTicketRule.class, "event.oid", ".1.3.6.1.4.1.99999.17.2", "clearAlarm.alarmOids", RAISE_OID,
				"ticket.close", "false"), otherUp);

		assertTrue(ticket(fixed.getTicketId()), ticket(fixed.getTicketId()).endsWith("\tCLOSED\tFIXED"));
		assertEquals(2, alarm(fixed).getStatus());
		// The clearing event is recorded on the alarm as the one that cleared it.
		assertEquals(Long.valueOf(up.getEventId()), alarm(fixed).getEventIdClearedBy());
		assertTrue(ticket(kept.getTicketId()), ticket(kept.getTicketId()).endsWith("\tRESOLVED\tUNRESOLVED"));
		assertEquals(2, alarm(kept).getStatus());
	}

	@Test
	public void aResolveTicketRuleMadeAfterARestartResolvesTheTicketOfAnAlarmClearedBefore() throws Exception {
		AlarmDTO alarm = raise(26);
		EventDTO up = event(".1.3.6.1.4.1.99999.17.2", "10.0.0.2", 6, "link 26 up");
		up.setParentMO(26L);
		// Marks the alarm cleared by a saved up event before any resolve rule exists, as if it had
		// been cleared before a restart.
		alarm.setEventIdClearedBy(nms.services.get(EventService.class).save(up).getEventId());
		alarm.setStatus(2);
		nms.services.get(AlarmService.class).save(alarm);

		// Only createRuleInstance is called and no event is executed. Creating the instance is
		// what the test relies on for the resolver to run.
		new RuleInvoker(nms.services, new EventWindow(), filter(120, ResolveTicketRule.class, "event.oid",
				".1.3.6.1.4.1.99999.17.2", "clearAlarm.alarmOids", RAISE_OID), externals).createRuleInstance();
		// the next pass of the rule's ticket resolver, which otherwise comes every 5 minutes
		wake("TicketResolverThread");
		// Waits up to 100 × 100 ms, about 10 s, for the ticket id to be dropped.
		for (int i = 0; i < 100 && alarm(alarm).getTicketId() != null; i++) {
			Thread.sleep(100);
		}
		assertEquals(null, alarm(alarm).getTicketId());
		// alarm here is the object raise returned, not reloaded, so it still holds the ticket id
		// to look up.
		assertTrue(ticket(alarm.getTicketId()), ticket(alarm.getTicketId()).endsWith("\tCLOSED\tUNRESOLVED"));
	}

	@Test
	public void withTheTroubleTicketSystemDownTheAlarmWaitsWithTicketMinusOneUntilItIsBack() throws Exception {
		// The server is stopped before raising so that ticket creation fails. It is restarted in
		// finally, so later tests still have it even if raise throws.
		ticketSystem.stop(0);
		AlarmDTO alarm;
		try {
			alarm = raise(25);
		} finally {
			startTicketSystem();
		}
		// -1 marks an alarm still waiting for its ticket.
		assertEquals(Long.valueOf(-1), alarm.getTicketId());

		// the next pass of the rule's missing-ticket creator, which otherwise comes every 5 minutes
		wake("MissingTicketsCreatorThread");
		// Waits up to about 10 s for the -1 to be replaced by a real ticket id.
		for (int i = 0; i < 100 && alarm(alarm).getTicketId() == -1; i++) {
			Thread.sleep(100);
		}
		long ticketId = alarm(alarm).getTicketId();
		assertTrue(ticketId > 0);
		assertTrue(ticket(ticketId), ticket(ticketId).startsWith(ticketId + "\tLink down on 10.0.0.2"));
	}

	@Test
	public void smsModuleRunsItsScriptOncePerRecipientWithAPhone() throws Exception {
		Set<UserDTO> recipients = new LinkedHashSet<UserDTO>();
		// The null phone sits in the middle, and that user's login becomes "usernull".
		// LinkedHashSet keeps insertion order, which the expected output order follows.
		for (String phone : new String[] { "+15550100", null, "+15550101" }) {
			UserDTO user = new UserDTO();
			user.setUser_login("user" + phone);
			user.setUser_phone(phone);
			recipients.add(user);
		}
		SmsCommunicationService sms = (SmsCommunicationService) new CommunicationServiceManager(CONSOLE, KEY)
				.getRemoteCommunicationService("FenberenSmsScript", false);
		// The message contains \r\n, which the expected lines show as a single space in the
		// script's output.
		sms.send(new Message(recipients, new MessageContent("Router down\r\nsince 10:00")),
				AdminConsole.profile(new File(folder.getRoot(), "profiles.properties"), "FenberenSmsScript"));

		File out = new File(folder.getRoot(), "sms.out");
		// Waits up to 50 × 100 ms, about 5 s, for two lines. The extra 200 ms after that gives a
		// third line, for the recipient without a phone, a chance to appear before the exact
		// check.
		for (int i = 0; i < 50 && (!out.exists() || Files.readAllLines(out.toPath()).size() < 2); i++) {
			Thread.sleep(100);
		}
		Thread.sleep(200);
		List<String> lines = Files.readAllLines(out.toPath());
		assertEquals(Arrays.asList("+15550100: Router down since 10:00", "+15550101: Router down since 10:00"), lines);
	}
}
