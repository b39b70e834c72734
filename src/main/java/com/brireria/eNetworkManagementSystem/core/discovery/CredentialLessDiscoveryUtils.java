/*
 * Allows probing for any status except the two excluded ones, so a null status allows it too. The
 * ManagedObjectDTO overload reads the status of the object that discovery stored.
 */
package com.brireria.eNetworkManagementSystem.core.discovery;

import com.brireria.eNetworkManagementSystem.core.dto.ManagedObjectDTO;
import com.brireria.eNetworkManagementSystem.enums.CredentialLessDiscoveredStatus;

/**
 * Whether the collectors may probe what credential-less discovery found: not while it waits for
 * its configuration, nor once it was not found.
 */
public class CredentialLessDiscoveryUtils {

	public static boolean isProbingAllowed(CredentialLessDiscoveredStatus status) {
		return status != CredentialLessDiscoveredStatus.FOUND_BUT_REQUIRES_CONFIGURATION
				&& status != CredentialLessDiscoveredStatus.NOT_FOUND;
	}

	public static boolean isProbingAllowed(ManagedObjectDTO managedObject) {
		// A null managed object also allows probing.
		return managedObject == null || isProbingAllowed(managedObject.getCredentialLessDiscoveryStatus());
	}
}
