/*
 * A serializable bean with a category's numeric id, its code and its display name, each with a
 * getter and a setter.
 */
package com.brireria.commons.communication.serviceDesk.dto;

import java.io.Serializable;

/**
 * A ticket category of the service desk.
 */
public class CategoryDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * A boxed Long, so an unset id is null rather than zero.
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
