/*
 * Holds the updateTicketStatusAndResolution request: which ticket, its new status and resolution
 * ids, and whether dependent tickets follow. JAXB binds it by field access, so the field names
 * give the element names.
 */
package com.brireria.www.schema.troubleticket;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request of the updateTicketStatusAndResolution operation: the ticket's new status and resolution.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "updateTicketStatusAndResolutionRequest")
public class UpdateTicketStatusAndResolutionRequest {

	/**
	 * JAXB leaves a null sessionId out of the XML. It always writes the primitive ids and the
	 * flag, as 0 or false when they were never set.
	 */
	private String sessionId;
	private long ticketId;
	private long statusId;
	private long resolutionId;
	/**
	 * This flag has a setter but no getter. JAXB still writes it, since it reads the field itself.
	 */
	private boolean applyToDependentTickets;

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public long getTicketId() {
		return ticketId;
	}

	public void setTicketId(long ticketId) {
		this.ticketId = ticketId;
	}

	public long getStatusId() {
		return statusId;
	}

	public void setStatusId(long statusId) {
		this.statusId = statusId;
	}

	public long getResolutionId() {
		return resolutionId;
	}

	public void setResolutionId(long resolutionId) {
		this.resolutionId = resolutionId;
	}

	public void setApplyToDependentTickets(boolean applyToDependentTickets) {
		this.applyToDependentTickets = applyToDependentTickets;
	}
}
