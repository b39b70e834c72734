/*
 * JAXB root element that answers getResolutions with a list of Resolution entries.
 */
package com.brireria.www.schema.troubleticket;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response of the getResolutions operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "getResolutionsResponse")
public class GetResolutionsResponse {

	private List<Resolution> resolutions;

	/**
	 * Creates the list on first call; with no setter, entries are read or added through the
	 * returned live list, which is never null.
	 */
	public List<Resolution> getResolutions() {
		if (resolutions == null) {
			resolutions = new ArrayList<Resolution>();
		}
		return resolutions;
	}
}
