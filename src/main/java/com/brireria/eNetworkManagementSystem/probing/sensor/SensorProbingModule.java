/*
 * Contract of a sensor module. probe returns a Float response time, getParams and validateParam
 * serve the parameter editor, and getCredentialType names the credentials needed. Failures come
 * out as the declared exceptions rather than as a special value, so a returned Float always means
 * the probe succeeded. Because the interface is Serializable, implementations must hold
 * serializable state.
 */
package com.brireria.eNetworkManagementSystem.probing.sensor;

import com.brireria.eNetworkManagementSystem.core.dto.DeviceDTO;
import com.brireria.eNetworkManagementSystem.core.exception.ConnectionException;
import com.brireria.eNetworkManagementSystem.core.exception.ParameterMismatchException;
import com.brireria.eNetworkManagementSystem.core.exception.TimeoutException;
import com.brireria.eNetworkManagementSystem.enums.CredentialType;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

import javax.mail.MessagingException;

/**
 * A sensor module a plug-in registers under its sensor type.
 */
public interface SensorProbingModule extends Serializable {

	/**
	 * Probes the managed object once with the parameters the plug-in prepared; the value is the
	 * response time in milliseconds. An unexpected answer or a failure is thrown.
	 */
	Float probe(DeviceDTO device, Long managedObjectId, Map<String, Object> params, Integer timeout,
			boolean discoveryLaunch, boolean acquireSingleSample) throws TimeoutException, IOException,
			ParameterMismatchException, MessagingException, ConnectionException;

	/**
	 * The module's parameters for the NMS's editor.
	 */
	Map<String, Object> getParams(Long managedObjectId, Map<String, Object> queryContext);

	/**
	 * "" when the value is valid, else the parameter's name.
	 */
	String validateParam(String paramName, Object paramValue);

	/**
	 * The kind of credentials the module needs to reach the device.
	 */
	CredentialType getCredentialType();
}
