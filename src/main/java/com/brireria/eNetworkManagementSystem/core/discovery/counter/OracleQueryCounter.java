/*
 * Runs one SQL query against an Oracle database through the thin JDBC driver and returns the first
 * column of its first row as text, as a counter value. probeStatistics reads host, port, SID,
 * credentials and the query from the params map, opens a new connection on each call, and closes
 * the result set, statement and connection before it returns. getDefinition describes sqlQuery as
 * the only editable parameter, and getParams adds no derived parameters.
 */
package com.brireria.eNetworkManagementSystem.core.discovery.counter;

import com.brireria.eNetworkManagementSystem.core.counter.JdbcCounter;
import com.brireria.eNetworkManagementSystem.core.dto.DeviceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ProbingObjectDefinitionDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ProbingObjectParameterDefinitionDTO;
import com.brireria.eNetworkManagementSystem.core.exception.VxGeneralException;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class OracleQueryCounter extends JdbcCounter {	
	
	private static final String name="Oracle Query";	

	private static final Logger logger = Logger.getLogger(OracleQueryCounter.class);

	
	public OracleQueryCounter() {
	}

	
	public String probeStatistics(
			DeviceDTO device, 
			Long managedObjectId,
			Map<String, Object> params, Integer timeout)
			throws Throwable {
		
		if (logger.isDebugEnabled() && device!=null)
			logger.debug("Starting Oracle counter for " + device.getAddress());
		String value = null;
		// A missing timeout falls back to 10000 ms, so the arithmetic and the toString() calls
		// below have a value.
		if(timeout == null)
			timeout = 10000;
		// Rounds the millisecond timeout up to whole seconds. For 2500, 2.5 % 1.0 = 0.5, so 2
		// becomes 3. For 3000 the remainder is 0, so it stays 3.
		Double temp = (timeout / 1000.0) % 1.0;
		int timeoutInSec = timeout / 1000;
		if(temp != 0.0)
			timeoutInSec++;		
			
		String host = (String)params.get("dbHost");
		String port = (String)params.get("dbPort");
		String sid = (String)params.get("dbSid");
		String user = (String)params.get("dbUsername");
		String password = (String)params.get("dbPassword");
		String sqlQuery = (String)params.get("sqlQuery");
		
		logger.debug("Oracle counter: host=" + host + " port=" + port + " sid=" + sid + " query=" + sqlQuery);
		
		Connection con = null;
		try {
			Class.forName("oracle.jdbc.driver.OracleDriver");
			DriverManager.setLoginTimeout(timeoutInSec);
			String jdbcConnectionString = "jdbc:oracle:thin:@"+host+":"+port+":"+sid;

			Properties props = new Properties();
			props.put("user", user);
			props.put("password", password);
			// The driver's connect and read timeouts get the raw milliseconds, not the rounded
			// seconds.
			props.put("oracle.net.CONNECT_TIMEOUT", timeout.toString());
			props.put("oracle.net.READ_TIMEOUT", timeout.toString());
			
			// The user name sys, in any letter case, connects with the sysdba role through
			// internal_logon.
			if(user.toLowerCase().equals("sys")) {
				props.put("internal_logon", "sysdba");
			}
			con = DriverManager.getConnection(jdbcConnectionString, props);
			PreparedStatement ps = null;
			ResultSet rs = null;
			try {
				ps = con.prepareStatement(sqlQuery);
	
				rs = ps.executeQuery();
	
				// Only the first row's first column is read. An empty result set leaves value
				// null, and the method returns that null.
				if (rs.next()) {
					String result = rs.getString(1);
					value = result;
				}
			} finally {
				if (rs != null)
					rs.close();
				if (ps != null)
					ps.close();
			}
	    }
		catch(Throwable t) {
			// Any failure is logged with the query text and rethrown as VxGeneralException, with
			// the caught error's message and cause. This includes failures while loading the
			// driver or logging in.
			logger.error("Oracle counter for query " + sqlQuery + "  error: " + t.getMessage());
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

		return value;
	}

	/**
	 * Returns a new empty map on every call.
	 */
	public Map<String, Object> getParams(Long managedObjectId,
			Map<String, Object> queryContext) {
		Map<String, Object> paramMap = new LinkedHashMap<String, Object>();
		return paramMap;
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
			ProbingObjectParameterDefinitionDTO param = new ProbingObjectParameterDefinitionDTO("sqlQuery", "String", "Select 0", true);
			params.add(param);
			
			result.setParameters(params);
		}
		
		return result;
	}

}
