/*
 * Provides static helpers that fill EventDTOs from sensor data, and an instance buffer through
 * which events are passed on. setEventBuffer must be called before addToBuffer can deliver
 * anything. InstalledSoftwareSensor uses both parts to report software changes.
 */
package com.brireria.eNetworkManagementSystem.core.sensor;

import com.brireria.eNetworkManagementSystem.core.dto.AdditionalInfoDTO;
import com.brireria.eNetworkManagementSystem.core.dto.DeviceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.EventDTO;
import com.brireria.eNetworkManagementSystem.core.dto.GroupDTO;
import com.brireria.eNetworkManagementSystem.core.utils.EventBufferWrapper;

import java.util.Date;

/**
 * Creates events as the workers send them, and hands a sensor's events to the Event Dispatcher
 * through the buffer it was given.
 */
public class EventProducer {

	/**
	 * Null until set; nothing is delivered while it is null.
	 */
	private EventBufferWrapper eventBuffer;

	public boolean isEventBufferSet() {
		return eventBuffer != null;
	}

	public void setEventBuffer(EventBufferWrapper eventBuffer) {
		this.eventBuffer = eventBuffer;
	}

	/**
	 * False when no buffer is set or the dispatcher did not take the event.
	 */
	public boolean addToBuffer(EventDTO event) {
		// When a buffer is set, its own answer is returned, so a refused event also gives false.
		return eventBuffer != null && eventBuffer.addToBuffer(event);
	}

	public static EventDTO createEvent(String sourceIP, String deviceName, String description, Integer severity,
			AdditionalInfoDTO info, Long deviceId, Long parentMO, String oid, Integer listenerType, GroupDTO group) {
		return initializeEvent(new EventDTO(), sourceIP, deviceName, description, severity, info, deviceId,
				parentMO, oid, listenerType, group);
	}

	/**
	 * Fills the event, dated now. A device id other than null or 0 gives it a parent device with
	 * that id, the source address, the device name and the group.
	 */
	public static EventDTO initializeEvent(EventDTO event, String sourceIP, String deviceName, String description,
			Integer severity, AdditionalInfoDTO info, Long deviceId, Long parentMO, String oid, Integer listenerType,
			GroupDTO group) {
		// With no device id (null or 0), no parent device is set and the group is stored nowhere;
		// SourceEventFilter then falls back to deviceName. A parent device already on the passed
		// event is left as it was.
		if (deviceId != null && deviceId != 0) {
			DeviceDTO device = new DeviceDTO();
			device.setDeviceId(deviceId);
			device.setAddress(sourceIP);
			device.setName(deviceName);
			device.setGroup(group);
			event.setParentDevice(device);
		}
		// Every call stamps the current time, overwriting any date the event had.
		event.setDate(new Date());
		event.setSourceIP(sourceIP);
		event.setDeviceName(deviceName);
		event.setDescription(description);
		event.setSeverity(severity);
		// The info is stored as given, null included.
		event.setInfo(info);
		event.setParentMO(parentMO);
		event.setOid(oid);
		event.setListenerType(listenerType);
		return event;
	}
}
