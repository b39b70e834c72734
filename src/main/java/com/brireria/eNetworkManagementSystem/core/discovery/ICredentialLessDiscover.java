/*
 * The single call through which an application plug-in reports, for one host, what it found; the
 * collection may hold several responses.
 */
package com.brireria.eNetworkManagementSystem.core.discovery;

import com.brireria.eNetworkManagementSystem.core.discovery2.dto.CredentialLessDiscoveredResponseDTO;
import com.brireria.eNetworkManagementSystem.core.dto.IPDeviceDTO;

import java.util.Collection;

/**
 * An application plug-in that finds its application on a host without credentials.
 */
public interface ICredentialLessDiscover {

	Collection<CredentialLessDiscoveredResponseDTO> credentialLessDiscover(IPDeviceDTO host);
}
