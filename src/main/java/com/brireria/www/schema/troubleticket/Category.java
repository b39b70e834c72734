/*
 * JAXB type for one ticket category, carrying an id, a code and a display name.
 */
package com.brireria.www.schema.troubleticket;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * A ticket category of the trouble-ticket system.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Category")
public class Category {

	/**
	 * Long rather than long, so a missing id stays null instead of becoming 0.
	 */
	private Long categoryId;
	private String categoryCode;
	private String name;

	public Long getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(Long categoryId) {
		this.categoryId = categoryId;
	}

	public String getCategoryCode() {
		return categoryCode;
	}

	public void setCategoryCode(String categoryCode) {
		this.categoryCode = categoryCode;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
