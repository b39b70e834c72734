/*
 * JAXB root element asking for the attachments of one ticket within a session.
 */
package com.brireria.www.schema.troubleticket;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request of the getAttachmentList operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "getAttachmentListRequest")
public class GetAttachmentListRequest {

	private String sessionId;
	/**
	 * Long, so an unset ticket id is null and left out of the XML, unlike the primitive
	 * attachmentId of GetAttachmentRequest, which is always sent.
	 */
	private Long ticketId;

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public Long getTicketId() {
		return ticketId;
	}

	public void setTicketId(Long ticketId) {
		this.ticketId = ticketId;
	}
}
