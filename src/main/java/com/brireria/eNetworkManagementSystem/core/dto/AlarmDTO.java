/*
 * Plain serializable bean: nothing is checked or derived. Events are linked by id, both the one
 * that raised the alarm and the one that cleared it. The device is held both as a parentDevice DTO
 * and as a parentMO id. status is a primitive, so a new instance starts at 0, "new"; severity and
 * listenerType are boxed and may be null.
 */
package com.brireria.eNetworkManagementSystem.core.dto;

import java.io.Serializable;
import java.util.Date;

/**
 * An alarm raised by a rule for an event; status 0 is new, 2 is cleared.
 */
public class AlarmDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long alarmId;
	private String additionalInfo;
	/**
	 * Set together with eventIdClearedBy when the alarm is cleared (status 2); null while it is
	 * open.
	 */
	private Date clearedOn;
	private Date date;
	private String description;
	private Long eventIdClearedBy;
	private Long eventIdGeneratedBy;
	private String eventOID;
	private Integer listenerType;
	private DeviceDTO parentDevice;
	private Long parentMO;
	private Integer severity;
	private String sourceIP;
	private int status;
	private Long ticketId;

	public Long getAlarmId() {
		return alarmId;
	}

	public void setAlarmId(Long alarmId) {
		this.alarmId = alarmId;
	}

	public String getAdditionalInfo() {
		return additionalInfo;
	}

	public void setAdditionalInfo(String additionalInfo) {
		this.additionalInfo = additionalInfo;
	}

	public Date getClearedOn() {
		return clearedOn;
	}

	public void setClearedOn(Date clearedOn) {
		this.clearedOn = clearedOn;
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

	public Long getEventIdClearedBy() {
		return eventIdClearedBy;
	}

	public void setEventIdClearedBy(Long eventIdClearedBy) {
		this.eventIdClearedBy = eventIdClearedBy;
	}

	public Long getEventIdGeneratedBy() {
		return eventIdGeneratedBy;
	}

	public void setEventIdGeneratedBy(Long eventIdGeneratedBy) {
		this.eventIdGeneratedBy = eventIdGeneratedBy;
	}

	public String getEventOID() {
		return eventOID;
	}

	public void setEventOID(String eventOID) {
		this.eventOID = eventOID;
	}

	public Integer getListenerType() {
		return listenerType;
	}

	public void setListenerType(Integer listenerType) {
		this.listenerType = listenerType;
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

	public Integer getSeverity() {
		return severity;
	}

	public void setSeverity(Integer severity) {
		this.severity = severity;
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

	public Long getTicketId() {
		return ticketId;
	}

	public void setTicketId(Long ticketId) {
		this.ticketId = ticketId;
	}
}
