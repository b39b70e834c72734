/*
 * An abstract base for counters that read over JDBC: it supplies the shared parameter check and
 * declares that no credential is needed. It leaves probeStatistics and the definition to
 * subclasses. The group probe always throws.
 */
package com.brireria.eNetworkManagementSystem.core.counter;

import com.brireria.eNetworkManagementSystem.core.dto.DeviceDTO;
import com.brireria.eNetworkManagementSystem.enums.CredentialType;
import com.brireria.eNetworkManagementSystem.probing.SelfDescribing;
import com.brireria.eNetworkManagementSystem.probing.counter.CounterProbingModule;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Base of the counters that read their value with a query over JDBC. The database settings and
 * the query come from the parameters, so no credential is used.
 */
public abstract class JdbcCounter implements CounterProbingModule, SelfDescribing {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = Logger.getLogger(JdbcCounter.class);

	/**
	 * dbHost, dbPort and sqlQuery must not be empty; other parameters pass.
	 */
	public String validateParam(String paramName, Object paramValue) {
		// Unlike the JRuby check, the value is not trimmed, so " " passes; only null or the exact
		// empty string fails, and a null paramName throws NullPointerException.
		if ((paramName.equals("dbHost") || paramName.equals("dbPort") || paramName.equals("sqlQuery"))
				&& (paramValue == null || paramValue.toString().equals(""))) {
			logger.debug("Parameter " + paramName + " is empty.");
			return paramName;
		}
		// The empty string means the value passed.
		return "";
	}

	public String[] probeStatisticsGroup(DeviceDTO device, Long managedObjectId, Map<String, Object> params,
			Integer timeout) throws Throwable {
		// Always throws, so callers must use probeStatistics for these counters.
		throw new RuntimeException("not implemented");
	}

	public CredentialType getCredentialType() {
		return CredentialType.NO_CREDENTIAL;
	}
}
