/*
 * JAXB root element that answers getPriorities with a list of Priority entries.
 */
package com.brireria.www.schema.troubleticket;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response of the getPriorities operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "getPrioritiesResponse")
public class GetPrioritiesResponse {

	private List<Priority> priorities;

	/**
	 * Creates the list on first call; with no setter, entries are read or added through the
	 * returned live list.
	 */
	public List<Priority> getPriorities() {
		if (priorities == null) {
			priorities = new ArrayList<Priority>();
		}
		return priorities;
	}
}
