/*
 * JAXB root element asking for one attachment, by its id, within a session.
 */
package com.brireria.www.schema.troubleticket;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request of the getAttachment operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "getAttachmentRequest")
public class GetAttachmentRequest {

	private String sessionId;
	/**
	 * Primitive, so an unset id is sent as 0 rather than left out.
	 */
	private long attachmentId;

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public long getAttachmentId() {
		return attachmentId;
	}

	public void setAttachmentId(long attachmentId) {
		this.attachmentId = attachmentId;
	}
}
