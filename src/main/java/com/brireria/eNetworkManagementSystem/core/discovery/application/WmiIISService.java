package com.brireria.eNetworkManagementSystem.core.discovery.application;

import com.brireria.eNetworkManagementSystem.core.dto.CredentialDTO;
import com.brireria.eNetworkManagementSystem.core.utils.wmi.WmiService;

import java.net.UnknownHostException;

import org.jinterop.dcom.common.JIException;

/**
 * This class is designed to connect with IIS Web Server using WMI protocol and perform all kind of actions on it.
 *
 */
public class WmiIISService extends WmiService {

	public WmiIISService(String hostname, CredentialDTO credential) {
		super(hostname, credential);
	}

	
	/**
	 * Connecting to namespace used for IIS Web Server
	 */
	@Override
	public void connect() throws UnknownHostException, JIException {
		// Every connect without an explicit namespace goes to ROOT\MicrosoftIISV2, the same
		// namespace IISServerActions and IISSensor use.
		super.connect("ROOT\\MicrosoftIISV2");
	}

}
