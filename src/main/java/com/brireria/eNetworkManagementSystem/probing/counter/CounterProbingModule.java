/*
 * Contract of a counter module. It probes one value or a group of values from a device within a
 * timeout, describes its parameters and validates each one, and names the credential type it
 * needs. The probe methods may throw any Throwable, so callers must catch broadly. Because the
 * interface is Serializable, an implementation's fields must be serializable too.
 */
package com.brireria.eNetworkManagementSystem.probing.counter;

import com.brireria.eNetworkManagementSystem.core.dto.DeviceDTO;
import com.brireria.eNetworkManagementSystem.enums.CredentialType;

import java.io.Serializable;
import java.util.Map;

/**
 * A counter module a plug-in registers under a counter's data input method.
 */
public interface CounterProbingModule extends Serializable {

	/**
	 * One value of the counter, as text that parses as a number.
	 */
	String probeStatistics(DeviceDTO device, Long managedObjectId, Map<String, Object> params, Integer timeout)
			throws Throwable;

	String[] probeStatisticsGroup(DeviceDTO device, Long managedObjectId, Map<String, Object> params,
			Integer timeout) throws Throwable;

	Map<String, Object> getParams(Long managedObjectId, Map<String, Object> queryContext);

	/**
	 * "" when the value is valid, else the parameter's name.
	 */
	String validateParam(String paramName, Object paramValue);

	CredentialType getCredentialType();

	/**
	 * The module's counter type; null when it names none.
	 */
	default String getType() {
		return null;
	}
}
