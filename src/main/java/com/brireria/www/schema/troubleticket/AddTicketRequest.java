/*
 * JAXB root element for adding a ticket. With field access, JAXB reads and writes the private
 * fields directly, so every field is marshalled whether or not it has a getter. The list getters
 * create their list on first call.
 */
package com.brireria.www.schema.troubleticket;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request of the addTicket operation: the new ticket with its attachments and messages.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "addTicketRequest")
public class AddTicketRequest {

	/**
	 * Identifies the caller's session; every request type in this schema carries one.
	 */
	private String sessionId;
	private String subject;
	private String description;
	private String categoryCode;
	/**
	 * Primitive longs default to 0 and are always marshalled, whereas null String fields are left
	 * out of the XML.
	 */
	private long urgencyId;
	private long priorityId;
	/**
	 * These four have only setters, but JAXB still writes them because it uses the fields.
	 */
	private String ticketType;
	private String assignedToUserGroup;
	private String assignedToUserLogin;
	private User requestedByExtUser;
	private List<AttachmentToAdd> attachment;
	private List<MessageToAdd> message;

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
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

	public String getCategoryCode() {
		return categoryCode;
	}

	public void setCategoryCode(String categoryCode) {
		this.categoryCode = categoryCode;
	}

	public long getUrgencyId() {
		return urgencyId;
	}

	public void setUrgencyId(long urgencyId) {
		this.urgencyId = urgencyId;
	}

	public long getPriorityId() {
		return priorityId;
	}

	public void setPriorityId(long priorityId) {
		this.priorityId = priorityId;
	}

	public void setTicketType(String ticketType) {
		this.ticketType = ticketType;
	}

	public void setAssignedToUserGroup(String assignedToUserGroup) {
		this.assignedToUserGroup = assignedToUserGroup;
	}

	public void setAssignedToUserLogin(String assignedToUserLogin) {
		this.assignedToUserLogin = assignedToUserLogin;
	}

	public void setRequestedByExtUser(User requestedByExtUser) {
		this.requestedByExtUser = requestedByExtUser;
	}

	/**
	 * Creates the list on first call, with no setter: callers add attachments through the returned
	 * live list, which is never null after this call.
	 */
	public List<AttachmentToAdd> getAttachment() {
		if (attachment == null) {
			attachment = new ArrayList<AttachmentToAdd>();
		}
		return attachment;
	}

	/**
	 * Works the same way as getAttachment: messages are added through the live list this returns.
	 */
	public List<MessageToAdd> getMessage() {
		if (message == null) {
			message = new ArrayList<MessageToAdd>();
		}
		return message;
	}
}
