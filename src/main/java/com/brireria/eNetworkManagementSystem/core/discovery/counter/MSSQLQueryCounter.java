/*
 * Reads numeric values from a SQL Server database for the counter probing framework.
 * probeStatistics turns the probe parameters into a JDBC connection, then either runs the given
 * select or treats the text as an "instance.object.counter" path and looks it up in the server's
 * performance counter view; the connection is closed afterwards in every case. getCounters lists
 * every counter path the server exposes, reading the connection settings stored for a managed
 * object through coreReference, and getDefinition offers that list as the choices for the sqlQuery
 * parameter. setCoreReference must be called before getCounters or getDefinition are given a
 * positive id.
 */
package com.brireria.eNetworkManagementSystem.core.discovery.counter;

import com.brireria.core.dao.annotations.RawSqlSupport;
import com.brireria.eNetworkManagementSystem.core.dto.DeviceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ManagedObjectSpecificDataDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ProbingObjectDefinitionDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ProbingObjectParameterDefinitionDTO;
import com.brireria.eNetworkManagementSystem.core.exception.VxGeneralException;
import com.brireria.eNetworkManagementSystem.enums.CredentialType;
import com.brireria.eNetworkManagementSystem.module.CoreReferenceRequired;
import com.brireria.eNetworkManagementSystem.module.ICoreModule;
import com.brireria.eNetworkManagementSystem.probing.SelfDescribing;
import com.brireria.eNetworkManagementSystem.probing.counter.CounterProbingModule;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.apache.log4j.Logger;

@RawSqlSupport(MSSQL = true)
public class MSSQLQueryCounter implements CounterProbingModule, SelfDescribing,
		CoreReferenceRequired {
	/**
	 * Display name, returned by getName and used by getDefinition as both the definition's name
	 * and its type.
	 */
	private static final String name = "MS SQL Query";
	private static final long serialVersionUID = 1L;
	private final static Logger logger = Logger
			.getLogger(MSSQLQueryCounter.class);
	/**
	 * Only getCounters reads this; it stays null until setCoreReference is called.
	 */
	private ICoreModule coreReference = null;

	public static String getName() {
		return name;
	}

	/**
	 * Sets coreReference (needed to retrieve application settings).
	 */
	public void setCoreReference(ICoreModule coreReference) {
		this.coreReference = coreReference;
	}

	public ICoreModule getCoreReference() {
		return coreReference;
	}

	public String probeStatistics(DeviceDTO device, Long managedObjectId,
			Map<String, Object> params, Integer timeout)
			throws Throwable {
		String value = null;

		// A null timeout defaults to 10000 ms, which becomes 10 seconds below.
		if (timeout == null) {
			timeout = 10000;
		}
		
		// round the timeout up to whole seconds
		Double temp = timeout / 1000.0 % 1.0;
		
		// Integer division drops the fraction, and the check below adds the missing second: 2500
		// ms gives temp 0.5 and 2 here, so 3 seconds; 3000 ms gives temp 0.0 and stays 3.
		int timeoutInSec=(int) (timeout/1000);
		
		if (temp!=0.0)
			timeoutInSec++;

		String host = (String) params.get("dbHost");
		String port = (String) params.get("dbPort");
		String instance = (String) params.get("dbInstance");
		String security = (String) params.get("dbSecurity");
		String user = (String) params.get("dbUsername");
		String pass = (String) params.get("dbPassword");
		String sqlQuery = (String) params.get("sqlQuery");
		// A non-empty port becomes ":port" so it can be appended directly to the URL; null or ""
		// leaves no port part.
		if (port != null && port.compareTo("") !=0 ){
			port = ":" + port;
		}
		else {
			port = "";
		}
		if (instance != null && instance.compareTo("") !=0 ){
			// A non-empty instance becomes a backslash plus the name, which is the named-instance
			// form in the SQL Server JDBC URL.
			instance = "\\" + instance;
		}
		else {
			instance = "";
		}
		logger.debug("MS SQL counter: host=" + host + " port=" + port + " instance=" + instance + " query=" + sqlQuery);

		Connection connection = null;
		try {
				connection = getConnection(host, port, instance, user, pass, security, timeoutInSec);
				// A null sqlQuery throws NullPointerException here, which the catch below turns
				// into VxGeneralException.
				sqlQuery = sqlQuery.trim();
				// The prefix check ignores case; any text not starting with "select" is treated as
				// a performance counter path.
				if(sqlQuery.toLowerCase().startsWith("select"))
				{
					value = executeSimpleQuery(connection, sqlQuery);
				}
				else
				{
					value =executePerfCounter(connection, sqlQuery);
				}
			
		} catch (Throwable t) {
				logger.error("MS SQL counter for query: " + sqlQuery
					+ " error: " + t.getMessage());
			// Callers receive the original message together with the cause of the caught
			// throwable, not the throwable itself.
			throw new VxGeneralException(t.getMessage(), t.getCause());
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (SQLException e) {
					logger.warn(e);
				}
			}

		}

		return value;
	}
	
	private Connection getConnection(String host, String port, String instance, String user, String pass, String security, Integer timeout) throws Exception {
		Connection connection = null;
		try {

		Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver");
		// DriverManager's login timeout is a JVM-wide setting, so this also applies to other
		// DriverManager connections opened afterwards.
		DriverManager.setLoginTimeout(timeout);
		String connectionString="";
		if (security != null && security.equals("1")) {	
			connectionString = "jdbc:sqlserver://" + host + instance
					+ port + ";integratedSecurity=true";

		}
		else {
			connectionString = "jdbc:sqlserver://" + host + instance
			+ port + ";user="+user+";password="+pass;
		}

	
				connection = DriverManager.getConnection(connectionString);
		}
		catch (Throwable t) {
			// Any failure, including a missing driver class, is rethrown as a plain Exception that
			// keeps only the message.
			throw new Exception(t.getMessage());
		}
		return connection;
	}

	/**
	 * Returns column 1 of the first row as a string; all other rows and columns are ignored.
	 */
	private static String executeSimpleQuery(Connection connection, String query)
			throws Exception {

		Statement ps = null;
		ResultSet rs = null;
		String result = "";
		try {
			try {

				ps = connection.createStatement();
				rs = ps.executeQuery(query);
				rs.next();
				result = rs.getString(1);
			} finally {
				if (ps != null) {
					ps.close();
				}
				if (rs != null) {
					rs.close();
				}
			}
		} catch (Exception e) {
			logger.error("Can not execute query: " + query);
			logger.error(e, e);
			throw e;
		}
		
		return result;
	}
	/**
	 * Binds each element of params as a string to placeholders 1..n in order, so the number of
	 * values must match the number of "?" marks in query.
	 */
	private static String executeSimpleQuery(Connection connection, String query,
			String... params) throws Exception {

		PreparedStatement ps = null;
		ResultSet rs = null;
		String result = "";
		try {
			try {
				ps = connection.prepareStatement(query);
				for (int i = 0; i < params.length; i++) {
					ps.setString(i + 1, params[i]);
				}
				rs = ps.executeQuery();
				rs.next();
				result = rs.getString(1);
			} finally {
				if (ps != null) {
					ps.close();
				}
				if (rs != null) {
					rs.close();
				}
			}
		} catch (Exception e) {
			logger.error("Can not execute query: " + query);
			logger.error(e, e);
			throw e;
		}

		return result;
	}

	/**
	 * Runs a statement that may yield several results and returns every row of every result set as
	 * an array of column strings.
	 */
	private static String[][] executeQuery(Connection connection, String query)
			throws Exception {

		Statement ps = null;
		ResultSet rs = null;
		String[][] result = null;
		String[] data;
		ArrayList<String[]> rows=new ArrayList<String[]>();
		try {
			try {

				ps = connection.createStatement();
		        ps.execute(query);
		        // Rows from all result sets go into the same list, and result is rebuilt on each
		        // pass, so the final array holds the rows of every set in order.
		        do{
		        	rs = ps.getResultSet();
					int columnCount = rs.getMetaData().getColumnCount();
					while (rs.next()) {
						data = new String[columnCount];
						
						for (int i = 0; i < columnCount; i++) {
							data[i] = rs.getString(i + 1);
						}
						rows.add(data);
					}
					result = new String[rows.size()][];
			  		for(int i=0; i<rows.size(); i++){
			  			result[i] = rows.get(i); 
			  		} 
		      
		        }while ( ps.getMoreResults() );
			} finally {
				if (ps != null) {
					ps.close();
				}
				if (rs != null) {
					rs.close();
				}
			}
		}
		
		 catch (Exception e) {
				logger.error("Can not execute query: " + query);
				logger.error(e, e);
				throw e;
			}
			
			return result;
	}

	
	/**
	 * Reads a performance counter given as "instance.object.counter".
	 */
	private String executePerfCounter(Connection connection, String query)
	throws Exception {

		String instance = "";
		String counter = "";
		String object = "";
		String result = "";
		String version = "";
		String countersTable = "";
		
		// Only a path with exactly three dot-separated parts is looked up; any other shape returns
		// "".
		String[] perf_counter = query.split("\\.");
		if (perf_counter.length == 3) {
			instance = perf_counter[0].trim();
			object = perf_counter[1].trim();
			counter = perf_counter[2].trim();
			// "Server" stands for the empty instance_name, matching how getCounters labels
			// counters that have no instance.
			if (instance.compareTo("Server") == 0){
				instance = "";
			}
			version = executeSimpleQuery(connection,"select @@version");
			// The counter table is picked from the server's version text; a version starting with
			// the prefix checked here uses sysperfinfo, and all others use the DMV.
			if (version.startsWith("Microsoft SQL Server  2000")) 
			{
				countersTable = "sysperfinfo";
			}
			else {			
				countersTable = "sys.dm_os_performance_counters";
			}
			logger.info("MS SQL counter query: " + query + ",  instance= "
					+ instance + ", counter=" + counter);
			query = "select cntr_value from " + countersTable + " where rtrim(ltrim(instance_name))= ?"
					+ " and rtrim(ltrim(object_name)) like ? and rtrim(ltrim(counter_name)) = ?";
			// The object name is matched with a leading "%" because stored object names carry a
			// prefix up to a colon, which getCounters strips. For example, "Server.Buffer
			// Manager.Page life expectancy" binds "", "%Buffer Manager" and "Page life
			// expectancy".
			result =executeSimpleQuery(connection,query, instance, "%" + object, counter);
		}
		
		return result;
	}
	
	
	
	public Map<String, Object> getParams(Long managedObjectId,
			Map<String, Object> queryContext) {
		// Returns null for every input.
		return null;
	}

	public String[] probeStatisticsGroup(DeviceDTO device,
			Long managedObjectId, Map<String, Object> params, Integer timeout)
			throws Throwable {
		throw new RuntimeException("not implemented");
	}

	public CredentialType getCredentialType() {
		return CredentialType.NO_CREDENTIAL;
	}

	/**
	 * Returns the parameter name when dbHost, dbPort or sqlQuery is null or empty, and ""
	 * otherwise; any other parameter name always gives "".
	 */
	public String validateParam(String paramName, Object paramValue) {
		if (paramName.equals("dbHost")) {
			if (!testIfEmptyString(paramValue)) {
				return paramName;
			}
		} else if (paramName.equals("dbPort")) {
			if (!testIfEmptyString(paramValue)) {
				return paramName;
			}
		} else if (paramName.equals("sqlQuery")) {
			if (!testIfEmptyString(paramValue)) {
				return paramName;
			}
		}
		return "";
	}

	/**
	 * Returns true only when the value is non-null and its string form is not empty.
	 */
	private boolean testIfEmptyString(Object paramValue) {
		boolean result;
		if (paramValue == null || paramValue.toString().equals("")) {
			result = false;
		} else {
			result = true;
		}
		return result;
	}

	public String getCounters(Long managedObjectId) {
		String result = "";
		String host = "";
		String port = "";
		String instance = "";
		String pass = "";
		String user = "";
		String security = "";
		// A NullPointerException is thrown here if setCoreReference has not been called; a null or
		// empty collection makes the method return "".
		Collection<ManagedObjectSpecificDataDTO> applicationProperties = this
				.getCoreReference().getManagedApplicationSpecificParameters(
						managedObjectId);

		if (applicationProperties != null && !applicationProperties.isEmpty()) {

			for (ManagedObjectSpecificDataDTO mosdDTO : applicationProperties) {

				// Codes not listed here are ignored; if a code appears more than once, the last
				// value wins. Port and instance get the same formatting as in probeStatistics.
				if (mosdDTO.getCode().compareTo("dbHost") == 0) {
					host = mosdDTO.getValue();
				} else if (mosdDTO.getCode().compareTo("dbPort") == 0) {
					port = mosdDTO.getValue();
				if (port != null && port.compareTo("") !=0 ){
					port = ":" + port;
				}
				else {
					port = "";
				}
				} else if (mosdDTO.getCode().compareTo("dbInstance") == 0) {
					instance = mosdDTO.getValue();
					if (instance != null && instance.compareTo("") !=0 ){
						instance = "\\" + instance;
					}
					else {
						instance = "";
					}
				} else if (mosdDTO.getCode().compareTo("dbUsername") == 0) {
					user = mosdDTO.getValue();
				} else if (mosdDTO.getCode().compareTo("dbPassword") == 0) {
					pass = mosdDTO.getValue();
				} else if (mosdDTO.getCode().compareTo("dbSecurity") == 0) {
					security = mosdDTO.getValue();
				}
			}

			Connection connection = null;
			String version = null; 
			String countersTable = null;
			try {
					// Listing counters always uses a fixed 60-second login timeout.
					connection = getConnection(host, port, instance, user, pass, security, 60);
					version = executeSimpleQuery(connection,"select @@version");
					if (version.startsWith("Microsoft SQL Server  2000")) 
					{
						countersTable = "sysperfinfo";
					}
					else {
						countersTable = "sys.dm_os_performance_counters";
					}
					String[][] resultTab=null;
					// Builds one "instance.object.counter" string per counter. Empty instances
					// become "Server", each object name loses the text up to its first colon, the
					// Deprecated Features counters are left out, and the results are sorted.
					resultTab=executeQuery(connection,
						    "select case when instance_name = '' then 'Server' else instance_name end + '.' + object_name + '.'+ counter_name from (select ltrim(rtrim(substring(object_name,charindex(':',object_name)+1,128))) object_name, rtrim(ltrim(instance_name)) instance_name, rtrim(ltrim(counter_name)) counter_name from " + countersTable + " where object_name not like '%Deprecated Features%') x order by 1");
		
					// The first column of each row is joined with ";", so rows "A" and "B" give
					// "A;B" and no rows give "".
					for(int j=0;j<resultTab.length;j++){
						if (j==0) {
							result = resultTab[j][0];
						}
						else {
							result = result + ";" + resultTab[j][0];
						}
					}
			} catch (Throwable t) {
				// Errors are logged and not rethrown; result is only set after the query succeeds,
				// so a failure returns "".
				logger.error("MS SQL counter error: " + t.getMessage());
					} finally {
				if (connection != null) {
					try {
						connection.close();
					} catch (SQLException e) {
						logger.warn(e);
					}
				}
			}
		}
		return result;
	}
	public ProbingObjectDefinitionDTO getDefinition(String lang,
			Long managedObjectId, String address, boolean populateParameters) {
		ProbingObjectDefinitionDTO result = new ProbingObjectDefinitionDTO();
		result.setCredentialType(getCredentialType());
		result.setName(name);
		result.setType(name);
		if (populateParameters) {
			Collection<ProbingObjectParameterDefinitionDTO> params = new ArrayList<ProbingObjectParameterDefinitionDTO>();
			ProbingObjectParameterDefinitionDTO param = null;

			// The counter list is only fetched for a positive id, which opens a database
			// connection; otherwise sqlQuery is offered with no choices.
			if ((managedObjectId != null) && (managedObjectId > 0)) {
				param = new ProbingObjectParameterDefinitionDTO("sqlQuery",
						"StringList", getCounters(managedObjectId), true);
			} else {
				param = new ProbingObjectParameterDefinitionDTO("sqlQuery",
						"StringList", "", true);
			}
			params.add(param);
			result.setParameters(params);
		}
		return result;
	}

}
