/*
 * Adds four events to CollectorEventBuffer, built with its second flag on and then off, and checks
 * which events come back from getUnprocessedEvents and in what order.
 */
package com.brireria.eNmsWorkers.eEventDispatcher.buffers;

import static org.junit.Assert.assertEquals;

import com.brireria.eNetworkManagementSystem.core.dto.DeviceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.EventDTO;
import com.brireria.eNetworkManagementSystem.utils.Constants;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/**
 * The collectors' event buffer of the Event Dispatcher drops events of no known device or
 * managed object when it is set to reject them, but for the NMS's own events.
 */
public class CollectorEventBufferTest {

	/**
	 * Only the listener type and the two source fields differ between the events.
	 */
	private static EventDTO event(Integer listenerType, DeviceDTO device, Long parentMo) {
		EventDTO event = new EventDTO();
		event.setListenerType(listenerType);
		event.setParentDevice(device);
		event.setParentMO(parentMo);
		return event;
	}

	@Test
	public void eventsFromAnUnknownSourceAreDroppedWhenSetSo() throws InterruptedException {
		EventDTO unknown = event(Constants.SNMP_LISTENER, null, null);
		EventDTO fromDevice = event(Constants.SNMP_LISTENER, new DeviceDTO(), null);
		EventDTO fromObject = event(Constants.SYSLOG_LISTENER, null, 12L);
		EventDTO internal = event(Constants.INTERNAL_LISTENER, null, null);

		// With the second argument true, only the event with no device, no managed object and a
		// non-internal listener is dropped. The others come back in the order they were added.
		CollectorEventBuffer rejecting = new CollectorEventBuffer(false, true);
		for (EventDTO event : new EventDTO[] { unknown, fromDevice, fromObject, internal }) {
			rejecting.add(event);
		}
		assertEquals(Arrays.asList(fromDevice, fromObject, internal), new ArrayList<EventDTO>(rejecting.getUnprocessedEvents(10)));

		// With the second argument false, the same sourceless event is kept.
		CollectorEventBuffer accepting = new CollectorEventBuffer(false, false);
		accepting.add(unknown);
		assertEquals(1, accepting.getUnprocessedEvents(10).size());
	}
}
