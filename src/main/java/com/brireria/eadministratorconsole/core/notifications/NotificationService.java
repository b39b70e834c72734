package com.brireria.eadministratorconsole.core.notifications;

import com.brireria.commons.communication.dto.CommunicationModuleProfileDTO;

/**
 * The console's notification service, as the communication providers see it: where a module's
 * default profile comes from.
 */
public interface NotificationService {

	/**
	 * @return The default profile of the communication module, or null when it has none.
	 */
	CommunicationModuleProfileDTO getDefaultProfile(String moduleKey);
}
