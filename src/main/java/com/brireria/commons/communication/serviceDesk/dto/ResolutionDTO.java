/*
 * A serializable id-and-name pair for one resolution; both fields stay null until set.
 */
package com.brireria.commons.communication.serviceDesk.dto;

import java.io.Serializable;

/**
 * A ticket resolution of the service desk.
 */
public class ResolutionDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long id;
	private String name;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
