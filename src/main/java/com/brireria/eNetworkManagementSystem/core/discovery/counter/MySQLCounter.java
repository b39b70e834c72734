/*
 * Counter probing module that runs a configured SQL query on a MySQL server and returns the first
 * column of its first row as a string. probeStatistics reads host, port, user name, password and
 * query from the params map, opens a fresh connection for each call and closes it in finally.
 * getDefinition advertises sqlQuery as the only parameter, and validateParam rejects an empty host
 * or port.
 */
package com.brireria.eNetworkManagementSystem.core.discovery.counter;

import com.brireria.eNetworkManagementSystem.core.dto.DeviceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ProbingObjectDefinitionDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ProbingObjectParameterDefinitionDTO;
import com.brireria.eNetworkManagementSystem.core.exception.VxGeneralException;
import com.brireria.eNetworkManagementSystem.enums.CredentialType;
import com.brireria.eNetworkManagementSystem.probing.SelfDescribing;
import com.brireria.eNetworkManagementSystem.probing.counter.CounterProbingModule;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This counter executes a SQL query on a MySQL database.
 */
public class MySQLCounter implements CounterProbingModule, SelfDescribing {

	/**
	 * Used as both the name and the type in getDefinition.
	 */
	private static final String counterName = "MySQL Counter";

	private static final long serialVersionUID = 1L;

	private static final Logger logger = Logger.getLogger(MySQLCounter.class);
	private static final String driver = "com.mysql.jdbc.Driver";

	public static String getName() {
		return counterName;
	}

	@Override
	public CredentialType getCredentialType() {
		// The user name and password are read from params in probeStatistics, not from a
		// credential of this type.
		return CredentialType.NO_CREDENTIAL;
	}

	/**
	 * Executes the configured SQL query and returns its first result column.
	 * 
	 * @param device
	 *            - the device monitored by this counter
	 * @param params
	 *            - connection parameters and the query
	 * @param timeout
	 *            - not used
	 * @return the first column of the first row, or null when there are no rows
	 * @throws Throwable
	 */
	public String probeStatistics(DeviceDTO device, Long managedObjectId,
			Map<String, Object> params, Integer timeout) throws Throwable {
		// Stays null when the query returns no rows.
		String value = null;
		Connection connection = null;
		PreparedStatement sql = null;
		ResultSet rs = null;
		String query = null;
		try {
			// Each value is cast to String; a value of another type throws here and is rewrapped
			// by the Throwable branch.
			String host = (String) params.get("host");
			String port = (String) params.get("port");
			String user = (String) params.get("dbUsername");
			String pass = (String) params.get("dbPassword");
			query = (String) params.get("sqlQuery");

			logger.info("MySQL counter started");

			Class.forName(driver).newInstance();

			DriverManager.setLoginTimeout(60);
			connection = DriverManager.getConnection("jdbc:mysql://" + host
					+ ":" + port, user, pass);

			// The query text is run exactly as configured.
			sql = connection.prepareStatement(query);
			rs = sql.executeQuery();
			// Only the first row is read; an SQL NULL in column 1 also leaves value null.
			if (rs.next()) {
				value = rs.getString(1);
			}
			logger.info("MySQL counter finished");

		} catch (ClassNotFoundException e) {
			logger.error("Could not find the database driver: " + e.getMessage(), e);
			// Every failure leaves as a VxGeneralException carrying the original message.
			throw new VxGeneralException(e.getMessage(), e.getCause());
		} catch (SQLException e) {
			// A null connection means the failure came from getConnection, which is logged at
			// info; otherwise the failing query is logged with its text.
			if (connection == null) {
				logger.info("Could not connect to the database: "
						+ e.getMessage());
			} else {
				logger.error("MySQL sensor for query " + query + "  error (SQLException): "
						+ e.getMessage(), e);
			}
			throw new VxGeneralException(e.getMessage(), e.getCause());
		} catch (Throwable t) {
			throw new VxGeneralException(t.getMessage(), t.getCause());
		} finally {
			// Resources close in reverse order of opening; a close failure is only logged and does
			// not replace an exception already thrown.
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
		return value;
	}

	@Override
	public ProbingObjectDefinitionDTO getDefinition(String lang,
			Long managedObjectId, String address, boolean populateParameters) {
		ProbingObjectDefinitionDTO result = new ProbingObjectDefinitionDTO();
		result.setCredentialType(getCredentialType());
		result.setName(getName());
		result.setType(getName());

		// With populateParameters false, the definition carries no parameter list.
		if (populateParameters) {
			Collection<ProbingObjectParameterDefinitionDTO> params = new ArrayList<ProbingObjectParameterDefinitionDTO>();
			ProbingObjectParameterDefinitionDTO param = new ProbingObjectParameterDefinitionDTO(
					"sqlQuery", "String", "", true);
			params.add(param);
			result.setParameters(params);
		}

		return result;
	}

	@Override
	public String validateParam(String paramName, Object paramValue) {
		// An empty string means valid; otherwise the parameter's name is returned, so an empty
		// host gives "host". Names other than host and port are always valid.
		String result = "";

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

	public Map<String,Object> getParams(Long managedObjectId, Map<String, Object> queryContext) {
		return null;
	}

	public String[] probeStatisticsGroup(DeviceDTO device, Long managedObjectId,
			Map<String, Object> params, Integer timeout) throws Throwable {
		throw new RuntimeException("not implemented");
	}
}
