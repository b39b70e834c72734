/*
 * JAXB root element that answers getStatuses with a list of Status entries.
 */
package com.brireria.www.schema.troubleticket;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response of the getStatuses operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "getStatusesResponse")
public class GetStatusesResponse {

	private List<Status> statuses;

	/**
	 * Creates the list on first call; with no setter, entries are read or added through the
	 * returned live list.
	 */
	public List<Status> getStatuses() {
		if (statuses == null) {
			statuses = new ArrayList<Status>();
		}
		return statuses;
	}
}
