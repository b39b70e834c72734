/*
 * JAXB body of the getUrgencies response. It holds the list of urgencies, which the unmarshaller
 * fills through the field.
 */
package com.brireria.www.schema.troubleticket;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response of the getUrgencies operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "getUrgenciesResponse")
public class GetUrgenciesResponse {

	private List<Urgency> urgencies;

	public List<Urgency> getUrgencies() {
		// The list is created on first access, so callers never see null. With no setter, entries
		// are added by mutating the returned live list.
		if (urgencies == null) {
			urgencies = new ArrayList<Urgency>();
		}
		return urgencies;
	}
}
