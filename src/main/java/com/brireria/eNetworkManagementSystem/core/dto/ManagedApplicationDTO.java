/*
 * A managed object with an instance name for an application.
 */
package com.brireria.eNetworkManagementSystem.core.dto;

/**
 * A managed object that stands for an application instance.
 */
public class ManagedApplicationDTO extends ManagedObjectDTO {

	private static final long serialVersionUID = 1L;

	private String instanceName;

	public String getInstanceName() {
		return instanceName;
	}

	public void setInstanceName(String instanceName) {
		this.instanceName = instanceName;
	}
}
