package com.brireria.licensing.client;

import java.util.Map;

/**
 * A bean of the Spring context that needs licences to run; the licence checker gathers them.
 */
public interface LicenseProtectedBean {

	/**
	 * @return The client count needed per licence key.
	 */
	Map<String, Integer> getRequiredLicenses();
}
