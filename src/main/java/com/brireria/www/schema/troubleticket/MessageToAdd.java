/*
 * JAXB type for one message text; it has only a setter, since marshalling reads the field
 * directly.
 */
package com.brireria.www.schema.troubleticket;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A message to add to a new ticket.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MessageToAdd")
public class MessageToAdd {

	private String message;

	public void setMessage(String message) {
		this.message = message;
	}
}
