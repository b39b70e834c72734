/*
 * Base class for a communication module. A subclass gives the module's definition, its service
 * object and the service's interface type, and tests a profile. The only shared state is the
 * notification service, which the console sets after construction and subclasses read through the
 * protected field. Helpers let subclasses read profile parameters without checking for null.
 */
package com.brireria.eadministratorconsole.core.communication;

import com.brireria.commons.communication.dto.CommunicationModuleDTO;
import com.brireria.commons.communication.dto.CommunicationModuleProfileDTO;
import com.brireria.eadministratorconsole.core.notifications.NotificationService;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the console's communication modules: a provider defines its module, hands out its
 * service and tests a profile. It is created with the two Flash files of its view (which only the
 * console's user interface, not in this tree, loads), and the console hands it the notification
 * service its default profile comes from.
 *
 * @param <S> The communication service interface of the module.
 */
public abstract class AbstractCommunicationProvider<S> {

	/**
	 * Null until setNotificationService runs, so it cannot be used from subclass constructors.
	 */
	protected NotificationService notificationService;

	public AbstractCommunicationProvider(String swf, String localeSwf) {
	}

	public void setNotificationService(NotificationService notificationService) {
		this.notificationService = notificationService;
	}

	/**
	 * @return The value of the profile's parameter, or null when the profile or the parameter is
	 *         missing.
	 */
	public String getParameterValue(CommunicationModuleProfileDTO profile, String key) {
		// Checks both the profile and its map, so the possibly null result of
		// NotificationService.getDefaultProfile can be passed straight in.
		if (profile == null || profile.getParameters() == null) {
			return null;
		}
		return profile.getParameters().get(key);
	}

	/**
	 * @return The parameters a new profile of the module starts with; none here.
	 */
	public Map<String, String> getDefaultProfileParameters() {
		// Returns a new mutable map on each call, so a caller that fills it changes nothing
		// shared; subclasses override this to add their defaults.
		return new HashMap<String, String>();
	}

	public abstract CommunicationModuleDTO getDefinition();

	public abstract S getService();

	/**
	 * Gives the Class object of S at runtime, which generic erasure would otherwise lose.
	 */
	public abstract Class<S> getServiceInterface();

	public abstract CommunicationProviderTestResult test(CommunicationModuleProfileDTO profile);
}
