/*
 * Checks an Oracle database by running one configured query and comparing the first column of its
 * first row, as text, with an expected value. probe builds a thin JDBC connection from the params
 * map and times the login plus the query. On a match it returns the elapsed milliseconds, and on a
 * mismatch it throws VxUnexpectedValueException. getDefinition describes the sqlQuery and
 * expectedResult parameters, with a default count query whose expected result is 0.
 */
package com.brireria.eNetworkManagementSystem.core.discovery.sensor;

import com.brireria.eNetworkManagementSystem.core.dto.DeviceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ProbingObjectDefinitionDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ProbingObjectParameterDefinitionDTO;
import com.brireria.eNetworkManagementSystem.core.exception.TimeoutException;
import com.brireria.eNetworkManagementSystem.core.exception.VxGeneralException;
import com.brireria.eNetworkManagementSystem.core.exception.VxUnexpectedValueException;
import com.brireria.eNetworkManagementSystem.core.sensor.JdbcSensor;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class OracleQuerySensor extends JdbcSensor {

	private static final String name = "Oracle Query";

	private static final Logger logger = Logger.getLogger(OracleQuerySensor.class);

	public Float probe(DeviceDTO device, Long parentMoId,
			Map<String, Object> params, Integer timeout,
			boolean discoveryLauncher, boolean acquireSingleSample)
			throws TimeoutException {
		
		long start = 0;
		Float value = null;

		String host = (String)params.get("dbHost");
		String port = (String)params.get("dbPort");
		String sid = (String)params.get("dbSid");
		String user = (String)params.get("dbUsername");
		String password = (String)params.get("dbPassword");
		String sqlQuery = (String)params.get("sqlQuery");
		String expectedResult = (String)params.get("expectedResult");
		
		// Missing parameters default to empty strings. An empty expectedResult can then match only
		// an empty-string result.
		host = host == null ? "" : host;
		port = port == null ? "" : port;
		sid = sid == null ? "" : sid;
		user = user == null ? "" : user;
		password = password == null ? "" : password;
		sqlQuery = sqlQuery == null ? "" : sqlQuery;
		expectedResult = expectedResult == null ? "" : expectedResult;
		
		logger.debug("Oracle Sensor: host=" + host + " port=" + port + " sid=" + sid + " query=" + sqlQuery);
		
		Connection con = null;
		String dbResult;
		try {
			Class.forName("oracle.jdbc.driver.OracleDriver");  
			// Rounds the millisecond timeout up to whole seconds for the login timeout. For 500
			// ms, 0 becomes 1 second.
			Double temp = (timeout / 1000.0) % 1.0;
			int timeoutInSec = timeout / 1000;
			if(temp != 0.0)
				timeoutInSec++;
			DriverManager.setLoginTimeout(timeoutInSec);
			
			Properties props = new Properties();
			props.put("user", user);
			props.put("password", password);
			props.put("oracle.net.CONNECT_TIMEOUT", timeout.toString());
			props.put("oracle.net.READ_TIMEOUT", timeout.toString());
			
			// The user name sys, in any letter case, logs in with the sysdba role.
			if(user.toLowerCase().equals("sys")) {
				props.put("internal_logon", "sysdba");
			}
			
			String connect = "jdbc:oracle:thin:@"+host+":"+port+":"+sid;

			// Timing starts before the connection opens, so the result covers the login and the
			// query.
			start=System.currentTimeMillis();
			
			con = DriverManager.getConnection(connect, props);
			
			PreparedStatement ps = null;
			ResultSet rs = null;
			try {
				ps = con.prepareStatement(sqlQuery);
				rs = ps.executeQuery();
				
				// The return value of rs.next() is ignored. A query with no rows makes getString
				// throw SQLException, which is wrapped below.
				rs.next();
				dbResult = rs.getString(1);
			} finally {
				if(rs!=null)
					rs.close();
				if(ps!=null)
					ps.close();
			}
		}
		catch(SQLException t) {
	    	logger.error("Oracle sensor for query " + sqlQuery + "  error (SQLException): " + t.getMessage(), t);
			throw new VxGeneralException(t.getMessage(), t.getCause());	    	
	    }
		catch(Throwable t) {
			logger.error("Oracle sensor for query " + sqlQuery + "  error: " + t.getMessage(), t);
			throw new VxGeneralException(t.getMessage(), t.getCause());			
		}
		finally {
			if(con!=null) {
				try {
					con.close();
				} catch (SQLException e) {
					logger.warn(e);
				}
			}
		}
		
		// The comparison is exact and case-sensitive on the returned text. An SQL NULL result
		// always counts as a mismatch.
		if(dbResult != null && dbResult.equals(expectedResult)) {
		
			// A match returns the elapsed milliseconds, raised to at least 1.
			long timeElapsed=System.currentTimeMillis()-start;
			if(timeElapsed==0)
				timeElapsed=1;
			value=(float)timeElapsed;
			
			return value;
		}
		
	   	logger.error("Result for query: " + sqlQuery + ", expected: " + expectedResult + ", got: " + dbResult);
		// The query's raw result goes in the message and also as the second argument.
		throw new VxUnexpectedValueException("Query result mismatch, expected: " + expectedResult + ", got: " + dbResult, dbResult);	
	}

	public Map<String, Object> getParams(Long managedObjectId,
			Map<String, Object> queryContext) {
		// Returns null, so this sensor adds no derived parameters.
		return null;
	}

	public static String getName() {
		return name;
	}
	
	@Override
	public ProbingObjectDefinitionDTO getDefinition(String lang,
			Long managedObjectId, String address, boolean populateParameters) {
		ProbingObjectDefinitionDTO result = new ProbingObjectDefinitionDTO();
		
		result.setCredentialType(getCredentialType());
		result.setName(getName());
		result.setType(getName());
		
		if(populateParameters) {
			Collection<ProbingObjectParameterDefinitionDTO> params = new ArrayList<ProbingObjectParameterDefinitionDTO>();			
			// The default query counts rows in all_all_tables whose status is not VALID. It is
			// paired with the expected result 0 below.
			ProbingObjectParameterDefinitionDTO param = new ProbingObjectParameterDefinitionDTO("sqlQuery", "String", "SELECT count(*) FROM all_all_tables WHERE status <> 'VALID'", true);
			params.add(param);
			param = new ProbingObjectParameterDefinitionDTO("expectedResult", "String", "0", true);
			params.add(param);
			
			result.setParameters(params);
		}
		
		return result;
	}	
}
