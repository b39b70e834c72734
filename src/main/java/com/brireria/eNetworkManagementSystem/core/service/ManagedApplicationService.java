package com.brireria.eNetworkManagementSystem.core.service;

/**
 * The NMS service that keeps managed applications.
 */
public interface ManagedApplicationService {

	/**
	 * The time of the last change of any managed application.
	 */
	long getManagedApplicationChangedTimeStamp();
}
