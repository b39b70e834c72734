/*
 * Carries one event between workers, the dispatcher and the NMS. It holds the event's source,
 * severity, description and the device or managed object it belongs to. The fingerprint and the
 * set of parent event ids are created with the instance and have no setters. Java serialization
 * restores them from the stream, so a copy on the receiving side keeps the same fingerprint. The
 * additional info can be set either as an object or as its text form, and both setters replace the
 * same field.
 */
package com.brireria.eNetworkManagementSystem.core.dto;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

/**
 * An event: a trap, a syslog message or an internal notice, as the workers hand it to the
 * Event Dispatcher and the NMS. An event id of 0 means it is not saved yet. The fingerprint is
 * given once, when the event is made, and travels with it, so the event buffers can tell which
 * events were processed.
 */
public class EventDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private long eventId;
	private Date date;
	private String description;
	private String deviceName;
	private AdditionalInfoDTO info;
	private Integer listenerType;
	private String oid;
	private DeviceDTO parentDevice;
	private Long parentMO;
	private Integer phase;
	/**
	 * Boxed, so null means no severity was given, unlike the int status field below, which is 0 by
	 * default.
	 */
	private Integer severity;
	private String sourceDNS;
	private String sourceIP;
	private int status;
	/**
	 * A random UUID made when the object is constructed and never reassigned. Two events with the
	 * same content still get different fingerprints. A deserialized copy keeps the sender's value,
	 * because field initializers do not run for a Serializable class.
	 */
	private final String fingerprint = UUID.randomUUID().toString();
	/**
	 * Keeps ids in the order they were added and drops repeats. Adding 5, 3, 5 leaves [5, 3].
	 */
	private final Set<Long> parentEventIds = new LinkedHashSet<Long>();

	public long getEventId() {
		return eventId;
	}

	public void setEventId(long eventId) {
		this.eventId = eventId;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public AdditionalInfoDTO getInfo() {
		return info;
	}

	public void setInfo(AdditionalInfoDTO info) {
		this.info = info;
	}

	/**
	 * The additional info in its text form, as the databases store it; null without info.
	 */
	public String getInfoText() {
		// Unwraps the text through AdditionalInfoDTO.getInfo, so it pairs with setInfoText for
		// storage.
		return info == null ? null : info.getInfo();
	}

	public void setInfoText(String infoText) {
		// A null text clears the info. Any other text builds a new AdditionalInfoDTO and replaces
		// whatever was set through setInfo.
		this.info = infoText == null ? null : new AdditionalInfoDTO(infoText);
	}

	public Integer getListenerType() {
		return listenerType;
	}

	public void setListenerType(Integer listenerType) {
		this.listenerType = listenerType;
	}

	public String getOid() {
		return oid;
	}

	public void setOid(String oid) {
		this.oid = oid;
	}

	public DeviceDTO getParentDevice() {
		return parentDevice;
	}

	public void setParentDevice(DeviceDTO parentDevice) {
		this.parentDevice = parentDevice;
	}

	public Long getParentMO() {
		return parentMO;
	}

	public void setParentMO(Long parentMO) {
		this.parentMO = parentMO;
	}

	public Integer getPhase() {
		return phase;
	}

	public void setPhase(Integer phase) {
		this.phase = phase;
	}

	public Integer getSeverity() {
		return severity;
	}

	public void setSeverity(Integer severity) {
		this.severity = severity;
	}

	public String getSourceDNS() {
		return sourceDNS;
	}

	public void setSourceDNS(String sourceDNS) {
		this.sourceDNS = sourceDNS;
	}

	public String getSourceIP() {
		return sourceIP;
	}

	public void setSourceIP(String sourceIP) {
		this.sourceIP = sourceIP;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getFingerprint() {
		return fingerprint;
	}

	/**
	 * The ids of the events this event is put under.
	 */
	public Set<Long> getParentEventIds() {
		// Returns the live set. Callers add or remove parent ids on it directly, since there is no
		// setter.
		return parentEventIds;
	}
}
