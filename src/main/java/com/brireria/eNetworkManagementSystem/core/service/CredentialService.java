package com.brireria.eNetworkManagementSystem.core.service;

/**
 * The NMS service that keeps device credentials.
 */
public interface CredentialService {

	/**
	 * The time of the last change of any credential.
	 */
	long getCredentialChangedTimeStamp();
}
