/*
 * Wraps a lazily connected RMI proxy of the event buffer and an optional event DAO; addToBuffer
 * tries the buffer first, then the DAO, and reports whether either of them took the event.
 */
package com.brireria.eNetworkManagementSystem.core.utils;

import com.brireria.eNetworkManagementSystem.core.dto.EventDTO;
import com.brireria.eNetworkManagementSystem.core.service.EventService;
import com.brireria.eNetworkManagementSystem.utils.rules.EventBuffer;

import org.apache.log4j.Logger;
import org.springframework.remoting.rmi.RmiProxyFactoryBean;

/**
 * Hands events to the Event Dispatcher's "CollectorEventsBuffer" over RMI. The registry is looked
 * up at the first event and again after a failed call, so the dispatcher may start later or
 * restart. With an event DAO set, an event the dispatcher cannot take is saved through it instead.
 */
public class EventBufferWrapper {

	private static final Logger logger = Logger.getLogger(EventBufferWrapper.class);
	private static final String EVENT_BUFFER_SERVICE_NAME = "CollectorEventsBuffer";

	private final EventBuffer<EventDTO> eventBuffer;
	private EventService eventDao;

	@SuppressWarnings("unchecked")
	public EventBufferWrapper(String eventDispatcherAddress, String eventDispatcherPort) {
		RmiProxyFactoryBean factory = new RmiProxyFactoryBean();
		factory.setServiceUrl("rmi://" + eventDispatcherAddress + ":" + eventDispatcherPort + "/"
				+ EVENT_BUFFER_SERVICE_NAME);
		factory.setServiceInterface(EventBuffer.class);
		// With no lookup at construction the wrapper can be built while the dispatcher is down,
		// and refreshing on connect failure makes a later call look the stub up again.
		factory.setLookupStubOnStartup(false);
		factory.setRefreshStubOnConnectFailure(true);
		factory.afterPropertiesSet();
		eventBuffer = (EventBuffer<EventDTO>) factory.getObject();
	}

	public void setEventDao(EventService eventDao) {
		this.eventDao = eventDao;
	}

	/**
	 * @return whether the event was delivered; false when the dispatcher could not take it
	 */
	public boolean addToBuffer(EventDTO event) {
		// Returns true also when the DAO saved the event after the dispatcher refused it, and
		// false only when both paths failed or no DAO is set; Throwable is caught so that no RMI
		// or proxy error reaches the caller.
		try {
			eventBuffer.add(event);
			return true;
		} catch (Throwable t) {
			logger.warn("Event dispatcher did not take the event: " + t.getMessage());
			if (eventDao != null) {
				try {
					eventDao.save(event);
					return true;
				} catch (Throwable t2) {
					logger.warn("Event could not be saved either: " + t2.getMessage());
				}
			}
			return false;
		}
	}
}
