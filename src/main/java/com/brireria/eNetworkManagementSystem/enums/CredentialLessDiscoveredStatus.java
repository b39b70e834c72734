/*
 * Lists the three results of looking for an application without credentials.
 */
package com.brireria.eNetworkManagementSystem.enums;

/**
 * What a credential-less discovery found of an application.
 */
public enum CredentialLessDiscoveredStatus {
	FOUND_BUT_REQUIRES_CONFIGURATION, FOUND_NO_CONFIGURATION_REQUIRED, NOT_FOUND
}
