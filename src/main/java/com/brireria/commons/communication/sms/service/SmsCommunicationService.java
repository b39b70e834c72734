package com.brireria.commons.communication.sms.service;

import com.brireria.commons.communication.dto.CommunicationModuleProfileDTO;
import com.brireria.eadministratorconsole.core.notifications.Message;

/**
 * The SMS service the administration console offers over its communication module.
 */
public interface SmsCommunicationService {

	/**
	 * Sends the message to its recipients with the profile's settings.
	 */
	void send(Message message, CommunicationModuleProfileDTO profile);
}
