/*
 * A serializable bean for one ticket: its id, subject and description, plus its category, urgency,
 * priority, status and resolution held as Long ids rather than as the matching lookup beans.
 */
package com.brireria.commons.communication.serviceDesk.dto;

import java.io.Serializable;

/**
 * A ticket of the service desk.
 */
public class TicketDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long ticketId;
	/**
	 * All ids are boxed Longs, so each stays null until set; code that unboxes them must check for
	 * null first.
	 */
	private Long categoryId;
	private String subject;
	private String description;
	private Long urgencyId;
	private Long priorityId;
	private Long statusId;
	private Long resolutionId;

	public Long getTicketId() {
		return ticketId;
	}

	public void setTicketId(Long ticketId) {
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
