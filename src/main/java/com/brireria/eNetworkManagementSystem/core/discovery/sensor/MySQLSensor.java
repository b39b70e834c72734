/*
 * Measures how long a MySQL server takes to answer a configured query correctly, for use as a
 * sensor probe. probe reads the connection details and query from the params map, opens a JDBC
 * connection, runs the query and compares the first column of the first row with the expected
 * string. On a match it returns the elapsed milliseconds as a Float; any failure or mismatch is
 * thrown as an exception instead. getDefinition describes the sensor and its query parameters, and
 * validateParam checks that host and port are non-empty. probe also stores the device it was given
 * in a field, so an instance keeps the last probed device.
 */
package com.brireria.eNetworkManagementSystem.core.discovery.sensor;

import com.brireria.eNetworkManagementSystem.core.dto.DeviceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ProbingObjectDefinitionDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ProbingObjectParameterDefinitionDTO;
import com.brireria.eNetworkManagementSystem.core.exception.TimeoutException;
import com.brireria.eNetworkManagementSystem.core.exception.VxGeneralException;
import com.brireria.eNetworkManagementSystem.enums.CredentialType;
import com.brireria.eNetworkManagementSystem.module.CoreReferenceRequired;
import com.brireria.eNetworkManagementSystem.module.ICoreModule;
import com.brireria.eNetworkManagementSystem.probing.SelfDescribing;
import com.brireria.eNetworkManagementSystem.probing.sensor.SensorProbingModule;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.apache.log4j.Logger;

public class MySQLSensor implements SensorProbingModule,
		CoreReferenceRequired, SelfDescribing {

	/**
	 * Used as both the name and the type in getDefinition.
	 */
	private static final String sensorName = "MySQL Sensor";

	private static final long serialVersionUID = 1L;

	private static final Logger logger = Logger.getLogger(MySQLSensor.class);

	private static final String driver = "com.mysql.jdbc.Driver";

	private ICoreModule coreReference = null;
	private DeviceDTO device;
	
	/**
	 * Constructor of MySQLSensor class
	 */
	public MySQLSensor() {
	}
	
	/**
	 * Returns sensor name
	 * 
	 * @return sensor name as a string
	 */
	public static String getName() {
		return sensorName;
	}

	public CredentialType getCredentialType() {
		return CredentialType.NO_CREDENTIAL;
	}
	
	public void setCoreReference(ICoreModule coreReference) {
		this.coreReference = coreReference;
	}
	
	public ICoreModule getCoreReference() {
		return coreReference;
	}

	/**
	 * Expects String values under host, port, dbUsername, dbPassword, sqlQuery and expectedResult;
	 * a value of another type fails its cast and is rethrown as VxGeneralException.
	 */
	public Float probe(DeviceDTO device, Long parentMoId,
			Map<String, Object> params, Integer timeout,
			boolean discoveryLauncher, boolean acquireSingleSample)
			throws TimeoutException {
		this.device = device;
		long start = 0L;
		long timeElapsed = start;
		boolean timeoutException = false;
		Float value = null;
		ResultSet rs = null;
		Connection connection = null;
		String result = null;
		String query = null;
		PreparedStatement sql = null;
		try {
			String host = (String) (params.get("host"));
			String port = (String) (params.get("port"));
			String user = (String) (params.get("dbUsername"));
			String pass = (String) (params.get("dbPassword"));
			query = (String) (params.get("sqlQuery"));
			String expectedResult = (String) (params.get("expectedResult"));
			logger.info("MySQL sensor started");
			// Timing starts here, so the result covers driver loading, connecting, querying and
			// closing, e.g. 42 ms in total returns 42.0.
			start = System.currentTimeMillis();
			Class.forName(driver).newInstance();
			// The login timeout is in seconds and is set JVM-wide through DriverManager, not per
			// connection.
			DriverManager.setLoginTimeout(60);
			// The URL carries only host and port, with no database name.
			connection = DriverManager.getConnection("jdbc:mysql://" + host + ":"
					+ port, user, pass);
			sql = connection.prepareStatement(query);
			rs = sql.executeQuery();
			// Only the first column of the first row is checked; an empty result set leaves result
			// null.
			if (rs.next()) {
				result = rs.getString(1);
			}
			// A case-sensitive string comparison; a null result (no rows or SQL NULL) counts as a
			// mismatch even when expectedResult is also null.
			if (result != null && result.equals(expectedResult)) {
				// ok
			} else {
				logger.error("Result for query: " + query + ", expected: "
						+ expectedResult + ", got: " + result);
				// Caught by the Throwable handler below, which wraps it in a VxGeneralException.
				throw new Exception("Query result mismatch, expected: "
						+ expectedResult + ", got: " + result);
			}
		} catch (ClassNotFoundException e) {
			logger.error("Could not find the database driver: "
					+ e.getMessage(), e);
			throw new VxGeneralException(e.getMessage(), e.getCause());
		} catch (SQLException t) {
			// A null connection means getConnection failed, so this is logged at info as a
			// connection failure, while failures after connecting are logged as errors with the
			// stack trace.
			if (connection == null) {
				logger.info("Could not connect to the database: "
						+ t.getMessage());
			} else {
				logger.error("MySQL sensor for query " + query
						+ "  error (SQLException): " + t.getMessage(), t);
			}
			throw new VxGeneralException(t.getMessage(), t.getCause());
		} catch (Throwable t) {
			if (!timeoutException) {
				throw new VxGeneralException(t.getMessage(), t.getCause());
			} else {
				throw new TimeoutException("MySQL does not respond in "
						+ timeout + "ms.");
			}
		} finally {
			// Resources are closed in reverse order of opening; close failures are only logged, so
			// they do not replace the outcome.
			try {
				if (rs != null) {
					rs.close();
				}
				if (sql != null) {
					sql.close();
				}
				if (connection != null) {
					connection.close();
				}
			} catch (SQLException e) {
				logger.warn(e);
			}
		}
		// Reached only after a successful match, since every catch block rethrows.
		timeElapsed = System.currentTimeMillis() - start;
		// A probe that finishes within the same millisecond would report zero, so it is raised to
		// 1: 0 ms returns 1.0.
		if (timeElapsed == 0)
			timeElapsed = 1;

		value = (float) timeElapsed;
		logger.info("MySQL sensor finished");
		logger.info(value);
		return value;
	}

	public Map<String, Object> getParams(Long managedObjectId,
			Map<String, Object> queryContext) {
		return null;
	}

	/**
	 * The parameter list is built only when populateParameters is true; otherwise no parameters
	 * are set on the definition.
	 */
	public ProbingObjectDefinitionDTO getDefinition(String lang,
			Long managedObjectId, String address, boolean populateParameters) {
		ProbingObjectDefinitionDTO result = new ProbingObjectDefinitionDTO();

		result.setCredentialType(getCredentialType());
		result.setName(getName());
		result.setType(getName());

		if (populateParameters) {
			Collection<ProbingObjectParameterDefinitionDTO> params = new ArrayList<ProbingObjectParameterDefinitionDTO>();

			ProbingObjectParameterDefinitionDTO param = new ProbingObjectParameterDefinitionDTO(
					"sqlQuery", "String", "", true);
			params.add(param);

			param = new ProbingObjectParameterDefinitionDTO("expectedResult",
					"String", "", true);
			params.add(param);

			result.setParameters(params);
		}

		return result;
	}

	@SuppressWarnings({ "unused", "null" })
	public String validateParam(String paramName, Object paramValue) {
		String result = "";
		// paramName must be non-null. It returns the name of an empty or null host or port and an
		// empty string otherwise, e.g. ("port", "") gives "port", while ("sqlQuery", null) gives
		// "".
		if (paramName.compareTo("host") == 0) {
			if (paramValue == null || paramValue.toString().length() == 0) {
				result = paramName;
			}
		}
		if (paramName.compareTo("port") == 0) {
			if (paramValue == null || paramValue.toString().length() == 0) {
				result = paramName;
			}
		}

		return result;
	}

}
