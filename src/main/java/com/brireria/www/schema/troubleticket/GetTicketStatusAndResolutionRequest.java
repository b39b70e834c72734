/*
 * JAXB body of the getTicketStatusAndResolution request. It holds the session id from login and
 * the numeric id of the ticket whose status and resolution are wanted.
 */
package com.brireria.www.schema.troubleticket;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request of the getTicketStatusAndResolution operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "getTicketStatusAndResolutionRequest")
public class GetTicketStatusAndResolutionRequest {

	private String sessionId;
	/**
	 * A primitive long cannot be null, so a request built without setTicketId asks for ticket 0.
	 */
	private long ticketId;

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
}
