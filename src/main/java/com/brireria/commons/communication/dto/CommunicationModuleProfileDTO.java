package com.brireria.commons.communication.dto;

import java.io.Serializable;

/**
 * A configuration profile of a communication module.
 */
public class CommunicationModuleProfileDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean active;

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
