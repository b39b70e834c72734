package com.brireria.eNetworkManagementSystem.module;

import com.brireria.eNetworkManagementSystem.core.dto.ManagedObjectSpecificDataDTO;

import java.util.Collection;

/**
 * A plug-in that tests a connection with the specific data the user entered.
 */
public interface PluginConnectionTestProvider {

	/**
	 * What the test found, to show the user.
	 */
	String testConnection(Collection<ManagedObjectSpecificDataDTO> pluginParameters);
}
