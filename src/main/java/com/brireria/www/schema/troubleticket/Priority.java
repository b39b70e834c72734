/*
 * JAXB type Priority, an id and display name pair read from or written to the service by field
 * access.
 */
package com.brireria.www.schema.troubleticket;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A priority of the trouble-ticket system.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Priority")
public class Priority {

	/**
	 * A primitive, so 0 when the element is absent.
	 */
	private long id;
	private String name;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
