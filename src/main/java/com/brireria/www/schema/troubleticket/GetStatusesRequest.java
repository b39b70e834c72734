/*
 * JAXB root element asking, within a session, for the statuses of one object type.
 */
package com.brireria.www.schema.troubleticket;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request of the getStatuses operation: the object type whose statuses are asked for.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "getStatusesRequest")
public class GetStatusesRequest {

	private String sessionId;
	/**
	 * A String, so an unset object type is null and left out of the XML.
	 */
	private String objectType;

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getObjectType() {
		return objectType;
	}

	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}
}
