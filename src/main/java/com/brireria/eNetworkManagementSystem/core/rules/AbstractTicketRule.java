/*
 * Base for rules that open tickets: the constructor reads the administrator console address and an
 * encryption key from the rule parameters and builds one CommunicationServiceManager from them.
 * Subclasses then call getTicketService to get the service desk client through that manager. If
 * either parameter is absent, construction throws, so no subclass instance exists without a
 * manager.
 */
package com.brireria.eNetworkManagementSystem.core.rules;

import com.brireria.commons.communication.core.utils.CommunicationServiceManager;
import com.brireria.commons.communication.serviceDesk.service.ServiceDeskCommunicationService;
import com.brireria.eNetworkManagementSystem.core.dto.FilterDTO;
import com.brireria.eNetworkManagementSystem.core.rules.utils.RuleEventWindow;
import com.brireria.eNetworkManagementSystem.core.utils.RemoteServiceManager;

import java.util.Map;
import java.util.Objects;

public abstract class AbstractTicketRule extends BaseStatefulRule {

	private final CommunicationServiceManager communicationServiceManager;

	public AbstractTicketRule(final FilterDTO rule,
			final Map<String, Object> ruleParameters,
			final RemoteServiceManager serviceManager,
			final RuleEventWindow eventWindow) {
		super(rule, ruleParameters, serviceManager, eventWindow);

		String administratorConsoleUrl = null;
		String encryptionKey = null;

		// Objects.toString with a null default yields null both when the key is missing and when
		// it maps to null; any other value goes through toString. Logging before the throw keeps a
		// record even if a caller swallows the exception.
		if ((administratorConsoleUrl = Objects.toString(ruleParameters
				.get("admConsole.serverAddress"), null)) == null) {
			final String logMessage = "Property 'admConsole.serverAddress' not found in workers configuration file";
			logger.error(logMessage);
			throw new IllegalArgumentException(logMessage);
		}

		if ((encryptionKey = Objects.toString(ruleParameters
				.get("realm.rsa.encryption.private_exponent"), null)) == null) {
			final String logMessage = "Property 'realm.rsa.encryption.private_exponent' not found in workers configuration file";
			logger.error(logMessage);
			throw new IllegalArgumentException(logMessage);
		}

		communicationServiceManager = new CommunicationServiceManager(
				administratorConsoleUrl, encryptionKey);
	}

	/**
	 * Provides communication service to the remote service desk.
	 * 
	 * @return Communication service to the service desk.
	 */
	protected ServiceDeskCommunicationService getTicketService() {
		// Looks the service up by a fixed name, with false as the second argument, and casts the
		// result, so a service of another type fails here with ClassCastException.
		return (ServiceDeskCommunicationService) communicationServiceManager
				.getRemoteCommunicationService(
						"FenberenServiceDesk", false);

	}

}
