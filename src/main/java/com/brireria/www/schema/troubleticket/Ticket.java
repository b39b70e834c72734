/*
 * JAXB type Ticket, the ticket record exchanged with the service. It holds the ticket id, text
 * fields and the ids of its category, urgency, priority, status and resolution. Only ticketId is
 * primitive; the other ids are boxed so that each can be absent.
 */
package com.brireria.www.schema.troubleticket;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A ticket of the trouble-ticket system.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Ticket")
public class Ticket {

	/**
	 * This is always marshalled, and is 0 when never set.
	 */
	private long ticketId;
	/**
	 * Boxed Long ids stay null when their element is missing and are then left out on marshalling.
	 * Callers must null-check before unboxing.
	 */
	private Long categoryId;
	private String subject;
	private String description;
	private Long urgencyId;
	private Long priorityId;
	private Long statusId;
	private Long resolutionId;

	public long getTicketId() {
		return ticketId;
	}

	public void setTicketId(long ticketId) {
		this.ticketId = ticketId;
	}

	public Long getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(Long categoryId) {
		this.categoryId = categoryId;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Long getUrgencyId() {
		return urgencyId;
	}

	public void setUrgencyId(Long urgencyId) {
		this.urgencyId = urgencyId;
	}

	public Long getPriorityId() {
		return priorityId;
	}

	public void setPriorityId(Long priorityId) {
		this.priorityId = priorityId;
	}

	public Long getStatusId() {
		return statusId;
	}

	public void setStatusId(Long statusId) {
		this.statusId = statusId;
	}

	public Long getResolutionId() {
		return resolutionId;
	}

	public void setResolutionId(Long resolutionId) {
		this.resolutionId = resolutionId;
	}
}
