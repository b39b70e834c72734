/*
 * JAXB root element that answers getCategories with a list of Category entries.
 */
package com.brireria.www.schema.troubleticket;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Response of the getCategories operation.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "getCategoriesResponse")
public class GetCategoriesResponse {

	private List<Category> categories;

	/**
	 * Creates the list on first call; with no setter, the returned live list is how entries are
	 * read or added.
	 */
	public List<Category> getCategories() {
		if (categories == null) {
			categories = new ArrayList<Category>();
		}
		return categories;
	}
}
