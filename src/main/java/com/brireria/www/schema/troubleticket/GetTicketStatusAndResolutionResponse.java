/*
 * JAXB body of the getTicketStatusAndResolution response. It holds two bare numeric ids and no
 * names, and is filled by unmarshalling through the fields.
 */
package com.brireria.www.schema.troubleticket;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response of the getTicketStatusAndResolution operation: the ticket's status and resolution ids.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "getTicketStatusAndResolutionResponse")
public class GetTicketStatusAndResolutionResponse {

	/**
	 * Both ids are primitives, so an element missing from the reply unmarshals to 0 and cannot be
	 * told apart from a real id of 0.
	 */
	private long statusId;
	private long resolutionId;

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
}
