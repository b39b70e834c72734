/*
 * Measures how long it takes to connect to a SQL Server database, run a configured query and
 * confirm that its first column equals an expected string, returning the elapsed milliseconds as
 * the sensor sample. probe reads host, port, instance, security mode, credentials, query and
 * expected result from the params map, builds a JDBC URL and turns any failure into a
 * VxGeneralException. validateParam uses testIfEmptyString to report which required parameter is
 * blank, and getDefinition describes the sensor and its two user-facing parameters with defaults.
 */
package com.brireria.eNetworkManagementSystem.core.discovery.sensor;

import com.brireria.eNetworkManagementSystem.core.dto.DeviceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ProbingObjectDefinitionDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ProbingObjectParameterDefinitionDTO;
import com.brireria.eNetworkManagementSystem.core.exception.TimeoutException;
import com.brireria.eNetworkManagementSystem.core.exception.VxGeneralException;
import com.brireria.eNetworkManagementSystem.enums.CredentialType;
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

public class MSSQLQuerySensor implements SensorProbingModule, SelfDescribing
{
	/**
	 * Name of the Sensor as presented to the user
	 */
	private static final String name = "MS SQL Query";

	private static final long serialVersionUID = 3314998476682109278L;
	private static final Logger logger = Logger.getLogger(MSSQLQuerySensor.class);

	public static String getName()
	{
		return name;
	}

	@Override
	public Float probe(DeviceDTO device, Long parentMoId,
			Map<String, Object> params, Integer timeout,
			boolean discoveryLauncher, boolean acquireSingleSample)
			throws TimeoutException
	{
		long start = 0;
		// Rounds the millisecond timeout up to whole seconds for the login timeout: 2500 gives 2.5
		// % 1 = 0.5, so 2 becomes 3, while 2000 stays 2.
		Double temp = ((timeout / 1000.0) % 1);
		int timeoutInSec = timeout / 1000;
		if (temp != 0.0) // if any milliseconds, compensate to seconds
			timeoutInSec++;
		Float value = null;

		String host = (String) params.get("dbHost");
		String port = (String) params.get("dbPort");
		String instance = (String) params.get("dbInstance");
		String security = (String) params.get("dbSecurity");
		String user = (String) params.get("dbUsername");
		String pass = (String) params.get("dbPassword");
		String sqlQuery = (String) params.get("sqlQuery");
		String expectedResult = (String) params.get("expectedResult");
		
		// The colon and the backslash below are added only for non-empty values, so absent port or
		// instance leave the URL unaffected.
		if (port != null && port.compareTo("") != 0)
			port = ":" + port;
		else
			port = "";
			
		if (instance != null && instance.compareTo("") != 0)
			instance = "\\" + instance;
		else
			instance = "";
		
		logger.debug("MS SQL sensor: host=" + host + " port=" + port + " instance=" + instance + " query=" + sqlQuery);
		
		Connection connection = null;
		try
		{
			Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
    		DriverManager.setLoginTimeout(timeoutInSec);
    		
    		String connectionString = "";
    		// Only the value "1" selects integrated security; null or any other value puts user
    		// and password into the URL.
    		if (security != null && security.equals("1")) // integrated security
    			connectionString = "jdbc:sqlserver://" + host + instance + port + ";integratedSecurity=true";
    		else
    			connectionString = "jdbc:sqlserver://" + host + instance + port + ";user=" + user + ";password=" + pass;
    		
    		// Timing starts just before connecting, so the sample covers connect, query,
    		// comparison and closing.
    		start = System.currentTimeMillis();
    		connection = DriverManager.getConnection(connectionString);
    		PreparedStatement ps = null;
    		ResultSet rs = null;
    		
    		try {
	    		ps = connection.prepareStatement(sqlQuery);
				rs = ps.executeQuery();
				// Only the first row's first column is compared.
				rs.next();
				
				String dbResult = rs.getString(1);
				// Exact string equality; a null column value always counts as a mismatch.
				if (dbResult == null || !dbResult.equals(expectedResult))
				{
					logger.error("Result for query: " + sqlQuery + ", expected: " + expectedResult + ", got: " + dbResult);
					// Caught by the outer handler, so a mismatch produces no sample, only an
					// exception.
					throw new Exception("Query result mismatch, expected: " + expectedResult + ", got: " + dbResult);
				}
    		} finally {
				
				if (rs != null) rs.close();
				if (ps != null) ps.close();
    		}
			
		}
		catch (Throwable t)
		{
			logger.error("MS SQL sensor for query " + sqlQuery + "  error: " + t.getMessage());
			// Every failure, including driver loading, connection, query and mismatch, reaches the
			// caller as VxGeneralException.
			throw new VxGeneralException(t.getMessage(), t.getCause());
		} finally {
			
			// A failure while closing is only logged, so it never replaces a result or an earlier
			// exception.
			if (connection != null)
				try {
					connection.close();
				} catch (SQLException e) {
					logger.warn(e);
				}
		}
		long timeElapsed = System.currentTimeMillis() - start;
		// Keeps a successful probe from returning 0, e.g. when all steps finish within the same
		// millisecond.
		if (timeElapsed == 0) // it could happen
			timeElapsed = 1;
		value = (float) timeElapsed;
		return value;
	}

	@Override
	public Map<String, Object> getParams(Long managedObjectId,
			Map<String, Object> queryContext)
	{
		return null;
	}

	@Override
	public String validateParam(String paramName, Object paramValue)
	{
		// Returns the name of the first failing parameter, or "" when the value is filled or the
		// name is not one of the four checked.
		if (paramName.equals("dbHost"))
		{
			if (!testIfEmptyString(paramValue))
				return paramName;
		}
		else if (paramName.equals("dbPort"))
		{
			if (!testIfEmptyString(paramValue))
				return paramName;
		}
		else if (paramName.equals("sqlQuery"))
		{
			if (!testIfEmptyString(paramValue))
				return paramName;
		}
		else if (paramName.equals("expectedResult"))
		{
			if (!testIfEmptyString(paramValue))
				return paramName;
		}
		
		return "";
	}

	/**
	 * Returns true only when the value is non-null and its string form is non-empty.
	 */
	private boolean testIfEmptyString(Object paramValue)
	{
		boolean result;
		if (paramValue != null)
		{
			if (!paramValue.toString().equals(""))
				result = true;
			else
				result = false;
		}
		else
			result = false;
		return result;
	}

	@Override
	public CredentialType getCredentialType()
	{
		return CredentialType.NO_CREDENTIAL;
	}

	@Override
	public ProbingObjectDefinitionDTO getDefinition(String lang,
			Long managedObjectId, String address, boolean populateParameters)
	{
		ProbingObjectDefinitionDTO result = new ProbingObjectDefinitionDTO();
		result.setCredentialType(getCredentialType());
		result.setName(getName());
		result.setType(getName());

		if (populateParameters)
		{
			Collection<ProbingObjectParameterDefinitionDTO> params = new ArrayList<ProbingObjectParameterDefinitionDTO>();
			ProbingObjectParameterDefinitionDTO param;
			
			// The defaults "SELECT 0" and "0" agree, so an unchanged definition passes the
			// comparison in probe.
			param = new ProbingObjectParameterDefinitionDTO("sqlQuery", "String", "SELECT 0", true);
			params.add(param);
			param = new ProbingObjectParameterDefinitionDTO("expectedResult", "String", "0", true);
			params.add(param);

			result.setParameters(params);
		}

		return result;
	}
}
