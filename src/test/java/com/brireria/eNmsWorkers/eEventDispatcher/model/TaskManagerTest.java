/*
 * Builds filters as Spring bean XML for TestNms and starts TaskManager on its own thread. The
 * manager reads from a collector buffer and writes through a database buffer backed by the NMS's
 * EventService. The test adds one event to the collector buffer, polls the event service by the
 * event's fingerprint until the saved copy appears, and checks the description the filters left.
 * The finally block stops and joins the manager's thread before the NMS stops.
 */
package com.brireria.eNmsWorkers.eEventDispatcher.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.brireria.core.dto.BaseFilterConditionDTO;
import com.brireria.core.dto.FilterSettingsDTO;
import com.brireria.eNetworkManagementSystem.core.dto.EventDTO;
import com.brireria.eNetworkManagementSystem.core.rules.DropEventRule;
import com.brireria.eNetworkManagementSystem.core.rules.TransformEventRule;
import com.brireria.eNetworkManagementSystem.core.service.EventService;
import com.brireria.eNmsWorkers.TestNms;
import com.brireria.eNmsWorkers.eEventDispatcher.buffers.CollectorEventBuffer;
import com.brireria.eNmsWorkers.eEventDispatcher.buffers.DatabaseEventBuffer;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Event Dispatcher's task manager runs the filters of the NMS by priority on the events of its
 * buffers, and saves the results through the NMS.
 */
public class TaskManagerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * keysAndValues are key, value pairs spliced unescaped into single-quoted attributes, so they
	 * must not contain a quote, an ampersand or a less-than sign. Each pair becomes a
	 * ScriptParameterDTO whose definition holds the key.
	 */
	private static String filter(long id, Class<?> rule, int priority, String... keysAndValues) {
		String parameters = "";
		for (int i = 0; i < keysAndValues.length; i += 2) {
			parameters += "<bean class='com.brireria.eNetworkManagementSystem.core.dto.ScriptParameterDTO' p:value='"
					+ keysAndValues[i + 1] + "'><property name='definition'>"
					+ "<bean class='com.brireria.eNetworkManagementSystem.core.dto.ScriptParameterDefinitionDTO' p:key='"
					+ keysAndValues[i] + "'/></property></bean>";
		}
		return "<bean class='com.brireria.eNetworkManagementSystem.core.dto.FilterDTO' p:id='" + id + "' p:name='f" + id
				+ "' p:priority='" + priority + "' p:active='true'><property name='scenario'>"
				+ "<bean class='com.brireria.eNetworkManagementSystem.core.dto.ScenarioDTO' p:scenarioClassName='"
				+ rule.getName() + "'/></property><property name='parameters'><list>" + parameters + "</list></property></bean>";
	}

	@Test
	public void filtersRunByPriorityAndARuleThatFailsLeavesTheOthersRunning() throws Exception {
		// The filters are listed out of order. The saved description shows that the lower priority
		// number ran first: "link down" became "first:link down", then "second:first:link down".
		TestNms nms = new TestNms(folder.getRoot(), "<bean id='filters' class='java.util.ArrayList'><constructor-arg><list>"
				+ filter(202, TransformEventRule.class, 2, "rule.transformEvent.newEventDescription", "second:%DESC%")
				+ filter(201, TransformEventRule.class, 1, "rule.transformEvent.newEventDescription", "first:%DESC%")
				// its description expression does not compile, so the rule cannot be made
				+ filter(203, DropEventRule.class, 0, "event.description", "(")
				+ "</list></constructor-arg></bean>");
		EventService events = nms.services.get(EventService.class);
		CollectorEventBuffer collectorBuffer = new CollectorEventBuffer(true);
		TaskManager taskManager = new TaskManager(nms.services, folder.newFolder("scripts"), collectorBuffer,
				new DatabaseEventBuffer(events, 5L, TimeUnit.MINUTES, true), "http://127.0.0.1:18081/console", "127.0.0.1",
				11099, "testKey");
		// The manager runs its loop on its own thread, so the test can poll for the saved event.
		Thread thread = new Thread(taskManager, "TaskManager");
		thread.start();
		try {
			EventDTO event = new EventDTO();
			event.setDate(new Date());
			event.setOid(".1.3.6.1.4.1.9.71");
			event.setDescription("link down");
			collectorBuffer.add(event);

			EventDTO saved = null;
			// Polls up to 100 times at 100 ms, about 10 s, because the event is filtered and saved
			// on the manager's thread.
			for (int i = 0; i < 100 && saved == null; i++) {
				Thread.sleep(100);
				FilterSettingsDTO settings = new FilterSettingsDTO();
				// Matching on the fingerprint finds the saved copy of this event whatever the
				// filters did to its description.
				settings.setFilterConditions(Collections.singletonList(new BaseFilterConditionDTO("fingerprint",
						BaseFilterConditionDTO.EQ, event.getFingerprint())));
				Collection<EventDTO> found = events.getFilteredWithoutContext(settings);
				saved = found.isEmpty() ? null : found.iterator().next();
			}
			assertNotNull("the event was not saved", saved);
			assertEquals("second:first:link down", saved.getDescription());
		} finally {
			// The thread is killed, interrupted in case it is blocked, and joined for up to 10 s,
			// all before the NMS that provides its services is stopped.
			taskManager.kill();
			thread.interrupt();
			thread.join(10000);
			nms.stop();
		}
	}
}
