/*
 * Shared base for sensors that run a JDBC query: it checks that the database location, the query
 * and the expected result are given, and declares that no stored credential is needed, leaving the
 * probing and the definition to subclasses.
 */
package com.brireria.eNetworkManagementSystem.core.sensor;

import com.brireria.eNetworkManagementSystem.enums.CredentialType;
import com.brireria.eNetworkManagementSystem.probing.SelfDescribing;
import com.brireria.eNetworkManagementSystem.probing.sensor.SensorProbingModule;

import org.apache.log4j.Logger;

/**
 * Base of the sensors that run a query over JDBC and compare its result with an expected one. The
 * database settings and the query come from the parameters, so no credential is used.
 */
public abstract class JdbcSensor implements SensorProbingModule, SelfDescribing {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = Logger.getLogger(JdbcSensor.class);

	/**
	 * dbHost, dbPort, sqlQuery and expectedResult must not be empty; other parameters pass.
	 */
	public String validateParam(String paramName, Object paramValue) {
		// Null and an empty text both fail; returning the parameter's own name is what marks it as
		// invalid.
		if ((paramName.equals("dbHost") || paramName.equals("dbPort") || paramName.equals("sqlQuery")
				|| paramName.equals("expectedResult")) && (paramValue == null || paramValue.toString().equals(""))) {
			logger.debug("Parameter " + paramName + " is empty.");
			return paramName;
		}
		return "";
	}

	public CredentialType getCredentialType() {
		return CredentialType.NO_CREDENTIAL;
	}
}
