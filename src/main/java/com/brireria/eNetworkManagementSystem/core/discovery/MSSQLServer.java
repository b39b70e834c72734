/*
 * Monitors a Microsoft SQL Server instance over JDBC as a pluggable application. Construction
 * registers one query sensor and one query counter. getMoSpecificData supplies the connection
 * parameter templates (host, port, instance, integrated-security flag, user, password).
 * loadManagedObjectPropertiesData reads the stored values of those parameters, opens a connection
 * into the shared connection field, fills one list with tagged String/Object arrays from the
 * server, memory and database sections, and then closes the connection. Separately, the class
 * supplies counter templates, a one-shot connection test built from the same parameters, and an
 * address probe that offers prefilled parameters for credential-less discovery.
 */
package com.brireria.eNetworkManagementSystem.core.discovery;

import com.brireria.core.dao.annotations.RawSqlSupport;
import com.brireria.eNetworkManagementSystem.core.counter.common.CounterHelper;
import com.brireria.eNetworkManagementSystem.core.discovery.counter.MSSQLQueryCounter;
import com.brireria.eNetworkManagementSystem.core.discovery.sensor.MSSQLQuerySensor;
import com.brireria.eNetworkManagementSystem.core.discovery.sensor.tester.MSSQLTester;
import com.brireria.eNetworkManagementSystem.core.discovery2.dto.CredentialLessDiscoveredResponseDTO;
import com.brireria.eNetworkManagementSystem.core.dto.CounterTemplateDTO;
import com.brireria.eNetworkManagementSystem.core.dto.IPDeviceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ManagedObjectDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ManagedObjectSpecificDataDTO;
import com.brireria.eNetworkManagementSystem.enums.CounterCategoryEnum;
import com.brireria.eNetworkManagementSystem.enums.CredentialLessDiscoveredStatus;
import com.brireria.eNetworkManagementSystem.enums.SensorCategoryEnum;
import com.brireria.eNetworkManagementSystem.module.CounterTemplateProvider;
import com.brireria.eNetworkManagementSystem.module.ICoreModule;
import com.brireria.eNetworkManagementSystem.module.IPluginApplication;
import com.brireria.eNetworkManagementSystem.module.MoSpecificDataAware;
import com.brireria.eNetworkManagementSystem.module.Plugin;
import com.brireria.eNetworkManagementSystem.module.PluginConnectionTestProvider;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The only per-instance state is the connection field; everything else is static helpers and
 * constants, so the helpers can be called with any open Connection.
 */
@RawSqlSupport(MSSQL = true)
public class MSSQLServer extends Plugin implements IPluginApplication, CounterTemplateProvider, MoSpecificDataAware,
		PluginConnectionTestProvider, ICredentialLessDiscover {

	private static final long serialVersionUID = -2489133012680926628L;

	private static final Logger logger = Logger.getLogger(MSSQLServer.class);

	/**
	 * Fully qualified class name reported by getDeviceClass.
	 */
	public final static String DEVICE_CLASS = MSSQLServer.class.getName();
	/**
	 * Simple class name; the constructor also builds the two .swf resource names from it, e.g.
	 * "MSSQLServer.swf" and "MSSQLServerLocale.swf".
	 */
	public final static String DEVICE_TYPE = MSSQLServer.class.getSimpleName();
	public final static String JAR_FILE = "mssql-module.jar";
	public static final String APPLICATION_NAME = "MS SQL Server";
	public static final String APPLICATION_DESCRIPTION = "Microsoft SQL Server";

	/**
	 * JDBC driver class that getConnection and testConnection load by name before connecting; a
	 * missing driver jar surfaces as ClassNotFoundException there.
	 */
	private static final String driver_name = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
	/**
	 * These display names are the keys that setConnection, testConnection and
	 * credentialLessDiscover match on (by getName(), not by the "db..." codes), so they must stay
	 * identical to the names set in getMoSpecificData.
	 */
	private static final String DBA_HOST = "Host";
	private static final String DBA_PORT = "Port";
	private static final String DBA_INSTANCE = "Instance";
	private static final String DBA_USER = "User";
	private static final String DBA_PASSWORD = "Password";
	private static final String DBA_SECURITY = "Integrated Security";

	/**
	 * Set by setConnection and used and closed within the same loadManagedObjectPropertiesData
	 * call; it is null when the last connect attempt failed, and otherwise keeps pointing at the
	 * closed connection until the next load replaces it.
	 */
	private Connection connection = null;

	/**
	 * Registers the sensor and counter without passing the plugin name, images or core reference
	 * to the superclass.
	 */
	public MSSQLServer() {
		initializeSensors();
		initializeCounters();
	}

	/**
	 * The localActionResponseDTO and deviceDTO arguments are not read here; discoverDevice passes
	 * null for both.
	 */
	public MSSQLServer(ICoreModule coreReference, Class localActionResponseDTO, Class deviceDTO) {
		super(APPLICATION_NAME, APPLICATION_DESCRIPTION, DEVICE_TYPE + ".swf", DEVICE_TYPE + "Locale.swf",
				"mssql.png", "mssql_small.png", coreReference);
		initializeSensors();
		initializeCounters();
	}

	@Override
	public void initializeCounters() {
		// Registers one MSSQLQueryCounter under the application-counters category token, keyed by
		// the counter's own getName() value.
		logger.info("Counter initialization for: " + getPluginName());
		counterManager.add(CounterCategoryEnum.APPLICATION_COUNTERS.getToken(), new MSSQLQueryCounter(),
				MSSQLQueryCounter.getName());
		logger.info("Counter initialization for: " + getPluginName() + " done.");
	}

	@Override
	public void initializeSensors() {
		// Registers one MSSQLQuerySensor under the module-specific sensors category token, keyed
		// by MSSQLQuerySensor.getName().
		logger.info("Sensor initialization for: " + getPluginName());
		sensorManager.add(SensorCategoryEnum.MODULE_SPECIFIC_SENSORS.getToken(), new MSSQLQuerySensor(),
				MSSQLQuerySensor.getName());
		logger.info("Sensor initialization for: " + getPluginName() + " done.");
	}

	@Override
	public MSSQLServer discoverDevice(String ipAddress) {
		return new MSSQLServer(getCoreReference(), null, null);
	}

	/**
	 * Always reports success; there is no static setup to perform.
	 */
	public static boolean pluginInitialize() {
		return true;
	}

	/**
	 * Always reports success; there is no static teardown to perform.
	 */
	public static boolean pluginFinalize() {
		return true;
	}

	@Override
	public String getDeviceClass() {
		return DEVICE_CLASS;
	}

	@Override
	public String getDeviceType() {
		return DEVICE_TYPE;
	}

	@Override
	public String getJarFile() {
		return JAR_FILE;
	}

	@Override
	public Collection<ManagedObjectSpecificDataDTO> getMoSpecificData() {
		Collection<ManagedObjectSpecificDataDTO> result = new ArrayList<ManagedObjectSpecificDataDTO>();
		ManagedObjectSpecificDataDTO param;

		param = new ManagedObjectSpecificDataDTO();
		param.setDataOrder(1);
		param.setName(DBA_HOST);
		param.setCode("dbHost");
		param.setValue("%IP%");
		result.add(param);

		param = new ManagedObjectSpecificDataDTO();
		param.setDataOrder(2);
		param.setName(DBA_PORT);
		param.setCode("dbPort");
		param.setValue("1433");
		result.add(param);

		param = new ManagedObjectSpecificDataDTO();
		param.setDataOrder(3);
		param.setName(DBA_INSTANCE);
		param.setCode("dbInstance");
		param.setConfig("EMPTY");
		param.setValue("");
		result.add(param);

		// Data order 4 is skipped
		param = new ManagedObjectSpecificDataDTO();
		param.setDataOrder(5);
		param.setName(DBA_SECURITY);
		param.setCode("dbSecurity");
		// The value "0" makes getConnection and testConnection build a user/password URL; any
		// other value, including an unset "", selects integrated security.
		param.setValue("0");
		param.setConfig("EMPTY");
		param.setType("CHECKBOX");
		result.add(param);

		param = new ManagedObjectSpecificDataDTO();
		param.setDataOrder(6);
		param.setName(DBA_USER);
		param.setCode("dbUsername");
		param.setValue("sa");
		param.setConfig("EMPTY");
		result.add(param);

		param = new ManagedObjectSpecificDataDTO();
		param.setDataOrder(7);
		param.setName(DBA_PASSWORD);
		param.setCode("dbPassword");
		param.setConfig("EMPTY");
		param.setDisplayAsPassword(true);
		result.add(param);

		return result;
	}

	/**
	 * Looks up the stored parameter values for the managed object through the core reference and
	 * assigns the opened connection, or null, to the connection field. Names not matching a DBA_
	 * constant are ignored, and if a name appears twice the later value wins. Connection errors
	 * are appended to pluginProperties by getConnection rather than thrown.
	 */
	private void setConnection(Long managedObjectId, Collection<Object> pluginProperties) {
		String host = "";
		String port = "";
		String instance = "";
		String pass = "";
		String user = "";
		String security = "";

		Collection<ManagedObjectSpecificDataDTO> applicationProperties = this.getCoreReference()
				.getManagedApplicationSpecificParameters(managedObjectId);
		for (ManagedObjectSpecificDataDTO mosdDTO : applicationProperties) {
			if (DBA_HOST.equals(mosdDTO.getName())) {
				host = mosdDTO.getValue();
			} else if (DBA_PORT.equals(mosdDTO.getName())) {
				port = mosdDTO.getValue();
				// Port is prefixed with a colon so it can be appended directly to the URL: "1433"
				// becomes ":1433"; null or "" leaves no port segment, so the driver's default
				// applies.
				if (port != null && port.compareTo("") != 0) {
					port = ":" + port;
				} else {
					port = "";
				}
			} else if (DBA_INSTANCE.equals(mosdDTO.getName())) {
				instance = mosdDTO.getValue();
				// Instance is prefixed with a backslash for the host\instance URL form:
				// "SQLEXPRESS" becomes a backslash followed by SQLEXPRESS; null or "" adds
				// nothing.
				if (instance != null && instance.compareTo("") != 0) {
					instance = "\\" + instance;
				} else {
					instance = "";
				}
			} else if (DBA_USER.equals(mosdDTO.getName())) {
				user = mosdDTO.getValue();
			} else if (DBA_PASSWORD.equals(mosdDTO.getName())) {
				pass = mosdDTO.getValue();
			} else if (DBA_SECURITY.equals(mosdDTO.getName())) {
				security = mosdDTO.getValue();
			}
		}

		// Segments are concatenated by getConnection in the order host, instance, port, matching
		// the URL layout built there.
		connection = getConnection(host, port, instance, user, pass, security, pluginProperties);
	}

	@Override
	public Collection<Object> loadManagedObjectPropertiesData(ManagedObjectDTO managedObject) {
		logger.info("Load ManagedObject Properties Data");

		ArrayList<Object> pluginProperties = new ArrayList<Object>();
		setConnection(managedObject.getId(), pluginProperties);

		// A null connection means getConnection already recorded the reason in pluginProperties,
		// so no section is attempted.
		if (connection != null) {
			try {
				getServerProperties(connection, pluginProperties);
				getMemoryProperties(connection, pluginProperties);
				getDatabasesProperties(connection, pluginProperties);
			} catch (Throwable t) {
				logger.error("Load MS SQL properties error. ");
				logger.error(t, t);
				// Goes through the four-argument String overload, producing {"pluginError", "",
				// "UNKNOWN_EXCEPTION", message}; a Throwable with a null message adds nothing.
				saveAttribute("pluginError", "UNKNOWN_EXCEPTION", t.getMessage(), pluginProperties);
			} finally {
				// Closing here ends the session, which also discards any temp tables the section
				// loaders left behind.
				if (connection != null) {
					try {
						connection.close();
					} catch (SQLException e) {
						logger.warn(e);
					}
				}
			}
		}

		logger.info("Load Microsoft SQL Server properties data - DONE");
		return pluginProperties;
	}

	private static Connection getConnection(String host, String port, String instance, String user, String pass,
			String intSecurity, Collection<Object> pluginProperties) {
		Connection connection = null;
		String connectionString = "";

		// Only the exact string "0" picks the SQL login form; an empty or other flag falls to
		// integrated security, in which case user and password are left out of the URL.
		if (intSecurity.equals("0")) // normal connection
		{
			connectionString = "jdbc:sqlserver://" + host + instance + port + ";user=" + user + ";password=" + pass;
		} else // integratedSecurity
		{
			connectionString = "jdbc:sqlserver://" + host + instance + port + ";integratedSecurity=true";
		}

		try {
			Class.forName(driver_name);
			// DriverManager.setLoginTimeout is JVM-wide, so the 60-second limit also applies to
			// other DriverManager connections made in the same process.
			DriverManager.setLoginTimeout(60);
			connection = DriverManager.getConnection(connectionString);
		} catch (ClassNotFoundException e) {
			logger.info("Load MS SQL Server properties - ERROR");
			logger.error("Could not find the database driver: " + e.getMessage());
			if (pluginProperties != null) {
				// This entry has no message element, unlike the two below, so readers of the list
				// must not assume a third element.
				pluginProperties.add(new String[] { "pluginError", "NO_DEVICE_DRIVER" });
			}
		} catch (SQLException e) {
			logger.info("Load MS SQL Server properties - ERROR");
			logger.error("SQL Error: " + e.getMessage());
			if (pluginProperties != null) {
				pluginProperties.add(new String[] { "pluginError", "SQL_EXCEPTION", e.getMessage() });
			}
		} catch (Throwable e) {
			logger.error("Load MS SQL Server properties - Unknown ERROR");
			logger.error(e, e);
			if (pluginProperties != null) {
				pluginProperties.add(new String[] { "pluginError", "UNKNOWN_EXCEPTION", e.getMessage() });
			}
		}
		return connection;
	}

	// ============================================================================================================================================
	// ATTRIBUTE SAVING
	// ============================================================================================================================================

	private static void saveAttribute(String paramType, String paramSubType, String paramName, String paramValue,
			Collection<Object> pluginProperties) {
		// Appends {type, subType, name, value} as a String[]; a null value is skipped, so a NULL
		// SQL result produces no entry at all, while an empty string is still recorded.
		if (paramValue != null) {
			String data[] = { paramType, paramSubType, paramName, paramValue };
			pluginProperties.add(data);
		}
	}

	private static void saveAttribute(String paramType, String paramSubType, String paramName, String[] paramValues,
			Collection<Object> pluginProperties) {
		if (paramValues != null) {
			// The value array is nested as the fourth element, so this entry is an Object[] rather
			// than a String[].
			Object data[] = { paramType, paramSubType, paramName, paramValues };
			pluginProperties.add(data);
		}
	}

	private static void saveAttribute(String paramType, String paramSubType, String paramName, String[][] paramValues,
			Collection<Object> pluginProperties) {
		// Same as the String[] form but carries a table (rows of column strings); a null table,
		// which executeQuery returns after an early failure, adds nothing.
		if (paramValues != null) {
			Object data[] = { paramType, paramSubType, paramName, paramValues };
			pluginProperties.add(data);
		}
	}

	private static void saveAttribute(String paramType, String paramName, String[] paramValue,
			Collection<Object> pluginProperties) {
		// The short overloads insert "" as the subtype, so saveAttribute("Server", "version", v,
		// list) stores {"Server", "", "version", v}; the static type of the value picks which long
		// overload runs.
		saveAttribute(paramType, "", paramName, paramValue, pluginProperties);
	}

	private static void saveAttribute(String paramType, String paramName, String[][] paramValue,
			Collection<Object> pluginProperties) {
		saveAttribute(paramType, "", paramName, paramValue, pluginProperties);
	}

	private static void saveAttribute(String paramType, String paramName, String paramValue,
			Collection<Object> pluginProperties) {
		saveAttribute(paramType, "", paramName, paramValue, pluginProperties);
	}

	// ============================================================================================================================================
	// SIMPLE QUERY
	// ============================================================================================================================================

	private static String executeSimpleQuery(Connection connection, String query) {
		// Runs a query and returns the first column of the first row as a string. On any exception
		// it logs and returns "" (the initial value), so callers cannot tell a failure from an
		// empty result; a SQL NULL in that column returns null instead.
		Statement ps = null;
		ResultSet rs = null;
		String result = "";
		try {
			try {
				ps = connection.createStatement();
				rs = ps.executeQuery(query);
				// The result of next() is not checked; on an empty result set getString throws,
				// the catch below swallows it, and "" is returned.
				rs.next();
				result = rs.getString(1);
			} finally {
				// Per JDBC, closing the Statement also closes its current ResultSet, so the later
				// rs.close() acts on an already closed object.
				if (ps != null) {
					ps.close();
				}
				if (rs != null) {
					rs.close();
				}
			}
		} catch (Throwable e) {
			logger.error("Can not execute query: " + query + ". " + e.getMessage());
		}
		return result;
	}

	// ============================================================================================================================================
	// COMPLEX QUERY
	// ============================================================================================================================================

	private static String[][] executeQuery(Connection connection, String query)
	{
		// Runs a statement that may return several result sets and returns every row of every set
		// as String arrays, in order. Rows from all sets accumulate in one list, and the array is
		// rebuilt after each set, so the last rebuild holds the whole list. The method returns
		// null if an exception occurs before the first set is converted; after that, it returns
		// the rows gathered up to the failure.
		Statement ps = null;
		ResultSet rs = null;
		String result[][] = null;
		ArrayList<String[]> rows = new ArrayList<String[]>();
		try {
			try {
				ps = connection.createStatement();
				// execute plus getResultSet/getMoreResults is used instead of executeQuery because
				// statements such as DBCC MEMORYSTATUS return several result sets in one call.
				ps.execute(query);

				do {
					rs = ps.getResultSet();
					// Column count is read per result set, so sets of different widths yield rows
					// of different lengths in the same table.
					int columnCount = rs.getMetaData().getColumnCount();
					while (rs.next()) {
						String data[] = new String[columnCount];
						for (int i = 0; i < columnCount; i++) {
							data[i] = rs.getString(i + 1);
						}
						rows.add(data);
					}
					result = new String[rows.size()][];
					for (int i = 0; i < rows.size(); i++) {
						result[i] = rows.get(i);
					}
				} while (ps.getMoreResults());

			} finally {
				if (ps != null) {
					ps.close();
				}
				if (rs != null) {
					rs.close();
				}
			}
		} catch (Throwable e) {
			logger.error("Can not execute query: " + query + ". " + e.getMessage());
		}
		return result;
	}

	// ============================================================================================================================================
	// SERVER PROPERTIES
	// ============================================================================================================================================

	private static void getServerProperties(Connection connection, ArrayList<Object> pluginProperties) {
		// Collects scalar server facts with executeSimpleQuery and tabular ones with executeQuery,
		// tagging each with type "Server" and a fixed name. A failed scalar query stores "" (still
		// recorded), and a failed table query stores nothing. Any exception that escapes to the
		// outer catch skips all the remaining server attributes.
		String result = "";
		String resultTab[][] = null;
		try {
			result = executeSimpleQuery(connection, "select @@VERSION");
			// The regex "\\n" removes newlines and "\\t" turns tabs into spaces, giving a
			// single-line version string. If @@VERSION came back NULL, replaceAll throws here and
			// the outer catch skips the rest of this method.
			result = result.replaceAll("\\n", "");
			result = result.replaceAll("\\t", " ");
			saveAttribute("Server", "version", result, pluginProperties);
			result = executeSimpleQuery(connection, "select @@SERVERNAME");
			saveAttribute("Server", "servername", result, pluginProperties);
			result = executeSimpleQuery(connection, "select @@SERVICENAME");
			saveAttribute("Server", "servicename", result, pluginProperties);
			result = executeSimpleQuery(connection, "select @@LANGUAGE");
			saveAttribute("Server", "language", result, pluginProperties);
			result = executeSimpleQuery(connection, "select convert(varchar(10),SERVERPROPERTY('ProcessId'))");
			saveAttribute("Server", "processid", result, pluginProperties);
			result = executeSimpleQuery(connection, "select convert(varchar(100),SERVERPROPERTY('Collation'))");
			saveAttribute("Server", "collation", result, pluginProperties);
			result = executeSimpleQuery(connection,
					"select count(*) from sys.dm_os_schedulers where is_online = 1 and scheduler_id < 255");
			saveAttribute("Server", "processors", result, pluginProperties);
			result = executeSimpleQuery(connection,
					"select convert(nvarchar,cntr_value) from sys.dm_os_performance_counters where counter_name like '%Total Server Memory (KB)%'");
			saveAttribute("Server", "totalmemory", result, pluginProperties);
			result = executeSimpleQuery(connection,
					"select convert(nvarchar,count(*)) from sys.databases where state = 0");
			saveAttribute("Server", "databases", result, pluginProperties);
			result = executeSimpleQuery(
					connection,
					"select convert(nvarchar,count(distinct s.login_name)) from sys.dm_exec_sessions s where s.is_user_process = 1");
			saveAttribute("Server", "connections", result, pluginProperties);
			result = executeSimpleQuery(
					connection,
					"select convert(nvarchar,count(distinct(s.session_id))) from sys.dm_exec_sessions s where s.is_user_process = 1 and s.status = 'running'");
			saveAttribute("Server", "activesessions", result, pluginProperties);
			result = executeSimpleQuery(
					connection,
					"select convert(nvarchar,count(*)) from sys.dm_exec_sessions where is_user_process = 1 and status = 'sleeping'");
			saveAttribute("Server", "idlesessions", result, pluginProperties);
			result = executeSimpleQuery(
					connection,
					"select convert(nvarchar,count(at.transaction_id)) from sys.dm_tran_active_transactions at where at.transaction_state = 2 or ( at.transaction_type = 4 and at.dtc_state = 1)");
			saveAttribute("Server", "activetransactions", result, pluginProperties);
			result = executeSimpleQuery(
					connection,
					"select convert(nvarchar,count(distinct(request_owner_id))) from sys.dm_tran_locks where request_status = 'WAIT'");
			saveAttribute("Server", "blockedtransactions", result, pluginProperties);
			// Each row is {database name, summed worker time}; statements whose text has no
			// database id are grouped under the label 'Queries'.
			resultTab = executeQuery(
					connection,
					"select db_name, sum(total_worker_time) from (select isnull(db_name(dbid),'Queries') db_name, total_worker_time from sys.dm_exec_query_stats s1 cross apply sys.dm_exec_sql_text(sql_handle) as s2) x group by db_name");
			saveAttribute("Server", "cputime", resultTab, pluginProperties);
			resultTab = executeQuery(
					connection,
					"select db_name, sum(total_io) from (select isnull(db_name(dbid),'Queries') db_name, total_logical_reads + total_logical_writes as total_io from sys.dm_exec_query_stats s1 cross apply sys.dm_exec_sql_text(sql_handle) as s2) x group by db_name");
			saveAttribute("Server", "iotime", resultTab, pluginProperties);
			resultTab = executeQuery(
					connection,
					"select name, convert(varchar(50),value), convert(varchar(50),value_in_use), description, is_dynamic, is_advanced from sys.configurations");
			saveAttribute("Server", "config", resultTab, pluginProperties);
			// Reads the default trace file, rebuilding its path by cutting the file name off and
			// appending \log.trc: for the path D:\Log\log_5.trc (16 characters), the reversed
			// string has its first backslash at position 10, so substring(path, 1, 6) gives D:\Log
			// and the final path is D:\Log\log.trc. In the Java literal each doubled backslash
			// becomes one backslash in the SQL.
			resultTab = executeQuery(
					connection,
					"select StartTime, HostName, LoginName, substring(substring(TextData, 1, patindex('% Run%',TextData)),patindex('%Configuration%',TextData),250) Data from ::fn_trace_gettable((select substring(path,1,len(path)-patindex('%\\%',reverse(path)))+'\\log.trc' from sys.traces where is_default = 1), default) where ((EventClass = 22 and Error = 15457) or (EventClass = 116 and TextData like '%TRACEO%(%')) order by 1");
			saveAttribute("Server", "config_audit", resultTab, pluginProperties);
			// Returns the ten user sessions with the highest cpu_time, with cpu, scheduled and
			// elapsed times divided by 1000.0, memory_usage multiplied by 8, and a count of each
			// session's connections from the outer join.
			resultTab = executeQuery(
					connection,
					"select top 10 s.session_id, s.host_name, s.program_name," + "s.cpu_time / 1000.0 as cpu_time, "
							+ "s.memory_usage * 8 as memory_usage, " + "s.reads,s.writes," + "s.login_time,"
							+ "s.last_request_end_time,"
							+ "s.total_scheduled_time / 1000.0 as scheduled_time,"
							+ "s.total_elapsed_time / 1000.0 as elapsed_time,"
							+ "count(c.connection_id) as conn_count "
							+ "from sys.dm_exec_sessions s "
							+ "left outer join sys.dm_exec_connections c "
							+ " on ( s.session_id = c.session_id ) "
							+ "left outer join sys.dm_exec_requests r "
							+ " on ( r.session_id = c.session_id ) "
							+ "where (s.is_user_process= 1) "
							+ "group by s.session_id, s.login_time, s.host_name, s.cpu_time, s.memory_usage, s.total_scheduled_time, s.total_elapsed_time, s.last_request_end_time, s.reads, s.writes, s.program_name order by s.cpu_time desc");
			saveAttribute("Server", "topsessions", resultTab, pluginProperties);
			// The statement text is cut using offsets that the query halves: with start offset 0,
			// end offset -1 and a 50-character text, the end becomes len*2 = 100 and the length
			// (100-0)/2 = 50, so the whole text is returned. avg_cpu and avg_io divide by
			// execution_count.
			resultTab = executeQuery(
					connection,
					"select top 10 isnull(db_name(st.dbid),'') database_name, "
							+ "convert(numeric(10,2),(total_worker_time+0.0)/1000000) cpu_time, "
							+ "convert(numeric(10,2),(total_worker_time+0.0)/(execution_count*1000000)) avg_cpu, "
							+ "total_logical_reads reads, "
							+ "total_logical_writes writes, "
							+ "execution_count, "
							+ "total_logical_reads+total_logical_writes total_io, "
							+ "convert(numeric(10,2),(total_logical_reads+total_logical_writes)/(execution_count + 0.0)) as avg_io, "
							+ "creation_time, "
							+ "last_execution_time, "
							+ "case when sql_handle IS NULL then '' else "
							+ "(substring(st.text,(qs.statement_start_offset+2)/2,(case when qs.statement_end_offset = -1 then len(convert(nvarchar(MAX),st.text))*2 else qs.statement_end_offset end - qs.statement_start_offset) /2)) end as query_text "
							+ "from sys.dm_exec_query_stats qs cross apply sys.dm_exec_sql_text(sql_handle) st "
							+ "where total_worker_time > 0 order by total_worker_time desc");
			saveAttribute("Server", "topqueries", resultTab, pluginProperties);
			// Runs in the same session as the queries above; a null result from getSchemaAudit is
			// dropped by saveAttribute.
			resultTab = getSchemaAudit(connection);
			saveAttribute("Server", "schema_audit", resultTab, pluginProperties);
		} catch (Throwable t) {
			logger.error("Load MS SQL server properties error: " + t.getMessage());
		}
	}

	/**
	 * Copies selected default-trace events into a session temp table, labels each row's Operation
	 * from EventClass (46 CREATE, 47 DROP, 164 ALTER, per the updates below), and returns the rows
	 * newest first as {StartTime, Operation, DatabaseName, ObjectName, ServerName, LoginName,
	 * ApplicationName}. It returns null on any error. Because of the inner finally, the temp table
	 * is dropped whether reading succeeded or not.
	 */
	private static String[][] getSchemaAudit(Connection connection) {
		Statement ps = null;
		ResultSet rs = null;
		String result[][] = null;
		ArrayList<String[]> rows = new ArrayList<String[]>();
		try {
			try {
				ps = connection.createStatement();
				try {
					ps.execute("create table #temp_changtrace("
							+ "ObjectName nvarchar(256), "
							+ "DatabaseName nvarchar(256), "
							+ "StartTime datetime, "
							+ "EventClass int, "
							+ "EventSubClass int, "
							+ "ObjectType int, "
							+ "ServerName nvarchar(256), "
							+ "LoginName nvarchar(256), "
							+ "ApplicationName nvarchar(256), "
							+ "Operation nvarchar(40));");
					// The isnull wrappers turn NULL trace fields into '' so the returned strings
					// are empty rather than null for those columns; the insert also fixes
					// Operation to '' until the updates fill it in.
					ps.execute("insert into #temp_changtrace select isnull(ObjectName,''),isnull(DatabaseName,''),StartTime,EventClass,EventSubClass,ObjectType,isnull(ServerName,''),isnull(LoginName,''),isnull(ApplicationName,''),'' Operation from ::fn_trace_gettable((select substring(path,1,len(path)-patindex('%\\%',reverse(path)))+'\\log.trc' from sys.traces where is_default = 1), default) where EventClass in (46,47,164) and EventSubclass = 0 and ObjectType not in (21587) and DatabaseID <> 2;");
					ps.execute("update #temp_changtrace set Operation = 'CREATE' where EventClass = 46");
					ps.execute("update #temp_changtrace set Operation = 'DROP' where EventClass = 47");
					ps.execute("update #temp_changtrace set Operation = 'ALTER' where EventClass = 164");
					rs = ps
							.executeQuery("select StartTime, Operation, DatabaseName,ObjectName,ServerName,LoginName,ApplicationName from #temp_changtrace where ObjectType not in (21587) order by StartTime desc;");
					int columnCount = rs.getMetaData().getColumnCount();
					while (rs.next()) {
						String data[] = new String[columnCount];
						for (int i = 0; i < columnCount; i++) {
							data[i] = rs.getString(i + 1);
						}
						rows.add(data);
					}
				} finally {
					// Dropping the #temp table lets the next call on the same connection create it
					// again. If the create statement itself failed, this drop throws too, and that
					// exception reaches the outer catch and replaces the original one.
					ps.execute("drop table #temp_changtrace");
				}
				result = new String[rows.size()][];
				for (int i = 0; i < rows.size(); i++) {
					result[i] = rows.get(i);
				}
			} finally {
				if (ps != null) {
					ps.close();
				}
				if (rs != null) {
					rs.close();
				}
			}
		} catch (Throwable e) {
			logger.error("Load MS SQL schema audit properties error: " + e.getMessage());
		}
		return result;
	}

	// ============================================================================================================================================
	// MEMORY PROPERTIES
	// ============================================================================================================================================

	private static void getMemoryProperties(Connection connection, ArrayList<Object> pluginProperties) {
		// Stores three memory tables under type "Memory": the Memory Manager performance counters
		// as name/value rows, the per-clerk-type sums ordered by the computed total column, and a
		// filtered extract of DBCC MEMORYSTATUS. Any failure stops the remaining steps in this
		// method but not the database section that follows.
		try {
			String resultTab[][] = null;
			resultTab = executeQuery(connection,
					"select counter_name name, convert(varchar(10),cntr_value) value from sys.dm_os_performance_counters where (object_name like '%Memory Manager%')");
			saveAttribute("Memory", "manager", resultTab, pluginProperties);
			resultTab = executeQuery(connection, "select type, "
					+ "sum(single_pages_kb + multi_pages_kb) as allocated, "
					+ "sum(virtual_memory_reserved_kb) as vm_res, "
					+ "sum(virtual_memory_committed_kb) as vm_com, "
					+ "sum(awe_allocated_kb) as awe, "
					+ "sum(shared_memory_reserved_kb) as sm_res, "
					+ "sum(shared_memory_committed_kb) as sm_com, "
					+ "(sum(single_pages_kb + multi_pages_kb + (CASE WHEN type <> 'MEMORYCLERK_SQLBUFFERPOOL' THEN virtual_memory_committed_kb ELSE 0 END) + shared_memory_committed_kb)) total "
					+ "from sys.dm_os_memory_clerks " + "group by type order by 8 desc;");
			saveAttribute("Memory", "components", resultTab, pluginProperties);
			// DBCC MEMORYSTATUS yields many result sets; executeQuery merges them, and the loop
			// below keeps any row, from any set, whose first column matches one of the ten buffer
			// names, compared case-insensitively through toLowerCase.
			resultTab = executeQuery(connection, "DBCC MEMORYSTATUS");
			if (resultTab != null) {
				ArrayList<String[]> bufferArray = new ArrayList<String[]>();
				for (int i = 0; i < resultTab.length; i++) {
					// A row whose first column is NULL makes toLowerCase throw, which skips the
					// "buffers" attribute entirely.
					String bufferName = resultTab[i][0].toLowerCase();
					if (bufferName.compareTo("stolen") == 0 || bufferName.compareTo("free") == 0
							|| bufferName.compareTo("cached") == 0 || bufferName.compareTo("dirty") == 0
							|| bufferName.compareTo("kept") == 0 || bufferName.compareTo("i/o") == 0
							|| bufferName.compareTo("latched") == 0 || bufferName.compareTo("procedures") == 0
							|| bufferName.compareTo("inram") == 0 || bufferName.compareTo("other") == 0) {
						bufferArray.add(resultTab[i]);
					}
				}
				// Copies the kept rows into a right-sized array so the stored table holds only
				// matching rows; an empty match still stores a zero-length table.
				resultTab = new String[bufferArray.size()][];
				for (int i = 0; i < bufferArray.size(); i++) {
					resultTab[i] = bufferArray.get(i);
				}
				saveAttribute("Memory", "buffers", resultTab, pluginProperties);
			}
		} catch (Throwable e) {
			logger.error("Load MS SQL memory properties error: " + e.getMessage());
		}
	}

	// ============================================================================================================================================
	// DATABASES PROPERTIES
	// ============================================================================================================================================

	private static void getDatabasesProperties(Connection connection, ArrayList<Object> pluginProperties) {
		// The database list from sys.databases, ordered by name, drives both per-database passes;
		// its first column (the name) is what getDatafileInfo and getDatafileUsage read. If that
		// query fails, the null list makes both passes return null, so only "log_usage" can still
		// be stored.
		String resultTab[][] = null;
		String databasesTab[][] = null;
		try {
			databasesTab = executeQuery(connection,
					"select name dbname, create_date, user_access_desc, state_desc, recovery_model_desc,collation_name from sys.databases order by name");
			saveAttribute("Databases", "info", databasesTab, pluginProperties);

			resultTab = getDatafileInfo(connection, databasesTab);
			saveAttribute("Databases", "files", resultTab, pluginProperties);

			resultTab = getDatafileUsage(connection, databasesTab);
			saveAttribute("Databases", "data_usage", resultTab, pluginProperties);

			// Runs without a USE, on whichever database the previous pass left the session in.
			resultTab = executeQuery(connection, "dbcc sqlperf(logspace)");
			saveAttribute("Databases", "log_usage", resultTab, pluginProperties);
		} catch (Throwable e) {
			logger.error("Load MS SQL database properties error: " + e.getMessage());
		}
	}

	/**
	 * For each database, switches the session with USE and fills two temp tables from DBCC
	 * SHOWFILESTATS joined to sys.data_spaces. It returns rows {dbname, file group, logical name,
	 * physical name, reserved, reserved unit, used, used unit}. A SQLException for one database is
	 * logged and that database is skipped. The session stays in the last database it switched to.
	 */
	private static String[][] getDatafileInfo(Connection connection, String[][] databases) {
		Statement ps = null;
		ResultSet rs = null;
		String result[][] = null;
		ArrayList<String[]> rows = new ArrayList<String[]>();
		try {
			try {
				ps = connection.createStatement();
				for (int databaseId = 0; databaseId < databases.length; databaseId++) {
					try {
						// Inside the brackets a ] is doubled, so a database named a]b becomes use
						// [a]]b]; the quoted literal in the final select doubles ' the same way.
						ps.execute("use [" + databases[databaseId][0].replace("]", "]]") + "]");
						ps.execute("create table #temp_table (file_group_name varchar(500) collate database_default,logical_file_name varchar(500) collate database_default,physical_file_name varchar(500) collate database_default,space_reserved float,space_reserved_unit varchar (5) collate database_default,space_used float,space_used_unit varchar (5) collate database_default)");
						ps.execute("create table #filestats_temp_table (file_id int,file_group_id int,total_extents int,used_extents int,logical_file_name varchar(500) collate database_default,physical_file_name varchar(500) collate database_default)");
						// DBCC SHOWFILESTATS can only be captured through INSERT ... EXEC, which
						// is why the empty #filestats_temp_table is created first.
						ps.execute("insert into #filestats_temp_table exec ('dbcc showfilestats')");
						// Extents are multiplied by 64 to get KB, then the unit is chosen by size:
						// 10 extents gives 640 KB; 20 extents gives 1280, which is not below 1024,
						// so 1280/1024 = 1.25 MB; 20000 extents gives 1280000/1024 = 1250, which
						// is not below 1024, so the value is 1280000/1048576 ≈ 1.22 GB.
						ps.execute("insert into #temp_table select "
								+ "t2.name as [file_group_name],"
								+ "t1.logical_file_name, "
								+ "t1.physical_file_name, "
								+ "case "
								+ "when (total_extents * 64) < 1024 then (total_extents * 64) "
								+ "when (total_extents * 64 / 1024.0) < 1024 then  (total_extents * 64 / 1024.0) "
								+ "else (total_extents * 64 / 1048576.0) "
								+ "end as space_reserved, "
								+ "case "
								+ "when (total_extents * 64) < 1024 then 'KB' "
								+ "when (total_extents * 64 / 1024.0) < 1024 then 'MB' "
								+ "else 'GB' "
								+ "end as space_reserved_unit, "
								+ "case "
								+ "when (used_extents * 64) < 1024 then (used_extents * 64) "
								+ "when (used_extents * 64 / 1024.0) < 1024 then  (used_extents * 64 / 1024.0) "
								+ "else (used_extents * 64 / 1048576.0) "
								+ "end as space_used, "
								+ "case "
								+ "when (used_extents * 64) < 1024 then 'KB' "
								+ "when (used_extents * 64 / 1024.0) < 1024 then 'MB' "
								+ "else 'GB' "
								+ "end as space_used_unit "
								+ "from #filestats_temp_table t1 "
								+ "inner join sys.data_spaces t2 on ( t1.file_group_id = t2.data_space_id )");
						// The database name is selected as a literal first column so each row can
						// be traced back to its database after all databases are merged.
						rs = ps
								.executeQuery("select '"
										+ databases[databaseId][0].replace("'", "''")
										+ "' dbname, file_group_name, "
										+ "logical_file_name, "
										+ "physical_file_name, "
										+ "cast(space_reserved as decimal(10,2)) as 'space_reserved', "
										+ "space_reserved_unit, "
										+ "cast (space_used as decimal (10,2)) as 'space_used', "
										+ "space_used_unit from #temp_table");
						int columnCount = rs.getMetaData().getColumnCount();
						while (rs.next()) {
							String data[] = new String[columnCount];
							for (int i = 0; i < columnCount; i++) {
								data[i] = rs.getString(i + 1);
							}
							rows.add(data);
						}
					} catch (SQLException e) {
						logger.warn("Load MS SQL datafile properties error for database " + databases[databaseId][0]
								+ ": " + e.getMessage());
					} finally {
						// The conditional drops run after every database, including failed ones,
						// so the next create does not collide with a leftover table. A
						// SQLException thrown here escapes the loop, and the outer catch then
						// returns null for all databases.
						ps.execute("if object_id('tempdb..#temp_table') is not null drop table #temp_table");
						ps.execute("if object_id('tempdb..#filestats_temp_table') is not null drop table #filestats_temp_table");
					}
				}
				result = new String[rows.size()][];
				for (int i = 0; i < rows.size(); i++) {
					result[i] = rows.get(i);
				}
			} finally {
				if (ps != null) {
					ps.close();
				}
				if (rs != null) {
					rs.close();
				}
			}
		} catch (Throwable e) {
			logger.error("Load MS SQL datafile properties error: " + e.getMessage());
		}
		return result;
	}

	/**
	 * For each database, builds a one-row #temp_usage table step by step and returns {dbname,
	 * unallocated %, reserved %, data %, indexes %, unused %}, each a percentage of data_size_mb.
	 * Failures are handled per database in the same way as getDatafileInfo: the database is logged
	 * and skipped.
	 */
	private static String[][] getDatafileUsage(Connection connection, String[][] databases) {
		Statement ps = null;
		ResultSet rs = null;
		String result[][] = null;
		ArrayList<String[]> rows = new ArrayList<String[]>();
		try {
			try {
				ps = connection.createStatement();
				for (int databaseId = 0; databaseId < databases.length; databaseId++) {
					try {
						ps.execute("use [" + databases[databaseId][0].replace("]", "]]") + "]");
						ps.execute("create table #temp_usage "
								+ "(dbsize bigint, "
								+ "logsize bigint, "
								+ "database_size_mb float, "
								+ "unallocated_space_mb float, "
								+ "data_size_mb float, "
								+ "reserved_mb float, "
								+ "data_mb float, "
								+ "index_mb float, "
								+ "unused_mb float, "
								+ "reservedpages bigint, "
								+ "pages bigint, " + "usedpages bigint)");
						// The zero-filled seed row is required because the following UPDATE
						// statements change nothing on an empty table.
						ps.execute("insert into #temp_usage " + "select " + "0 dbsize, " + "0 logsize, "
								+ "0 database_size_mb, " + "0 unallocated_space_mb, " + "0 data_size_mb, "
								+ "0 reserved_mb, " + "0 data_mb, " + "0 index_mb, " + "0 unused_mb, "
								+ "0 reservedpages, " + "0 pages, " + "0 usedpages");
						// Sums the sysfiles sizes in pages into dbsize or logsize, split by the
						// status & 64 test.
						ps.execute("update #temp_usage "
								+ "set "
								+ "dbsize = a.x,"
								+ "logsize = a.y "
								+ "from "
								+ "(select "
								+ "sum(convert(bigint,case when status & 64 = 0 then size else 0 end)) x, "
								+ "sum(convert(bigint,case when status & 64 != 0 then size else 0 end)) y "
								+ "from dbo.sysfiles) a");
						ps.execute("update #temp_usage "
								+ "set "
								+ "reservedpages = a.x, "
								+ "usedpages = a.y, "
								+ "pages = a.z "
								+ "from "
								+ "(select "
								+ "sum(a.total_pages) x, "
								+ "sum(a.used_pages) y, "
								+ "sum(case when it.internal_type in (202,204) then 0 "
								+ " when a.type != 1 then a.used_pages "
								+ "when p.index_id < 2 then a.data_pages "
								+ "else 0 end) z "
								+ "from sys.partitions p "
								+ "join sys.allocation_units a on p.partition_id = a.container_id "
								+ "left join sys.internal_tables it on p.object_id = it.object_id) a");
						// The updates must run in this order because each one reads columns set by
						// the earlier ones: sizes, then page counts, then MB values, then
						// data_size_mb.
						ps.execute("update #temp_usage "
								+ "set database_size_mb = (convert(dec (15,2),dbsize) + convert(dec(15,2),logsize)) * 8192 / 1048576");
						// Example: dbsize 1280 pages and reservedpages 640 give (1280 - 640) *
						// 8192 / 1048576 = 5 MB; if reservedpages exceeds dbsize, the value is 0
						// rather than negative.
						ps.execute("update #temp_usage "
								+ "set unallocated_space_mb =(case when dbsize >= reservedpages then "
								+ "(convert "
								+ "(dec (15,2),dbsize) - convert (dec (15,2),reservedpages)) * 8192 / 1048576 "
								+ "else 0 end)");
						// index_mb is used minus data pages and unused_mb is reserved minus used
						// pages; with 640 reserved pages, reserved_mb = 640 * 8192 / 1048576 = 5.
						ps.execute("update #temp_usage "
								+ "set reserved_mb = reservedpages * 8192 / 1048576.0, "
								+ "data_mb = pages * 8192 / 1048576.0, "
								+ "index_mb = (usedpages - pages) * 8192 / 1048576.0, "
								+ "unused_mb = (reservedpages - usedpages) * 8192 / 1048576.0");
						// Continuing the example, 5 reserved MB plus 5 unallocated MB gives a
						// data_size_mb of 10, so the select below reports 50 for both unallocated
						// and reserved.
						ps.execute("update #temp_usage "
								+ "set data_size_mb = reserved_mb + unallocated_space_mb");
						rs = ps
								.executeQuery("select '"
										+ databases[databaseId][0].replace("'", "''")
										+ "' dbname, "
										+ "cast(unallocated_space_mb*100.0/data_size_mb as decimal(10,2)) unallocated, "
										+ "cast(reserved_mb*100/data_size_mb as decimal(10,2)) reserved, "
										+ "cast(data_mb*100/data_size_mb as decimal(10,2)) data, "
										+ "cast(index_mb*100/data_size_mb as decimal(10,2)) indexes, "
										+ "cast(unused_mb*100/data_size_mb as decimal(10,2)) unused "
										+ "from #temp_usage");
						int columnCount = rs.getMetaData().getColumnCount();
						while (rs.next()) {
							String data[] = new String[columnCount];
							for (int i = 0; i < columnCount; i++) {
								data[i] = rs.getString(i + 1);
							}
							rows.add(data);
						}
					} catch (SQLException e) {
						logger.warn("Load MS SQL datafile usage properties error for database "
								+ databases[databaseId][0] + ": " + e.getMessage());
					} finally {
						// Dropped after each database so that the next iteration's create table
						// succeeds.
						ps.execute("if object_id('tempdb..#temp_usage') is not null drop table #temp_usage");
					}
				}
				result = new String[rows.size()][];
				for (int i = 0; i < rows.size(); i++) {
					result[i] = rows.get(i);
				}
			} finally {
				if (ps != null) {
					ps.close();
				}
				if (rs != null) {
					rs.close();
				}
			}
		} catch (Throwable e) {
			logger.error("Load MS SQL datafile usage properties error: " + e.getMessage());
		}
		return result;
	}

	// ============================================================================================================================================
	// COUNTER TEMPLATES
	// ============================================================================================================================================

	@Override
	public Collection<CounterTemplateDTO> getCommonCounterTemplatesV2() {
		// Returns null, not an empty collection; this plugin supplies no common templates.
		return null;
	}

	@Override
	public Collection<CounterTemplateDTO> getDeviceCounterTemplatesV2() {
		// Builds a fixed list of counter templates, all handled by the MSSQLQueryCounter named in
		// queueCounter. Every template but the last uses the same numeric arguments, a 300000
		// interval value and flags false/true, and its sqlQuery is a dot-separated label rather
		// than SQL. The last template passes extra integer arguments, the values 90 and 95, a
		// 600000 interval value and a true first flag.
		String queueCounter = MSSQLQueryCounter.getName();
		Collection<CounterTemplateDTO> result = new ArrayList<CounterTemplateDTO>();
		CounterTemplateDTO template;
		Map<String, String> counterParams = new HashMap<String, String>();

		counterParams = new HashMap<String, String>();
		counterParams.put("sqlQuery", "Server.Memory Manager.Total Server Memory (KB)");
		template = CounterHelper.makeCounterTemplateMultiParams("Server.Total Server Memory (KB)", -1, -1, 1,
				0.0f, 0.0f, 0.0f, 0.0f, 4, "10", "KB", 300000, queueCounter,
				counterParams, false, true);
		result.add(template);

		counterParams = new HashMap<String, String>();
		counterParams.put("sqlQuery", "Server.Buffer Manager.Buffer cache hit ratio");
		template = CounterHelper.makeCounterTemplateMultiParams("Server.Buffer cache hit ratio", -1, -1,
				1, 0.0f,
				0.0f, 0.0f, 0.0f, 4, "10", "%", 300000, queueCounter,
				counterParams, false, true);
		result.add(template);

		counterParams = new HashMap<String, String>();
		counterParams.put("sqlQuery", "Server.Buffer Manager.Page reads/sec");
		template = CounterHelper.makeCounterTemplateMultiParams("Server.Page reads/sec", -1, -1, 1, 0.0f,
				0.0f, 0.0f, 0.0f, 4, "10", "count/sec", 300000, queueCounter,
				counterParams, false, true);
		result.add(template);

		counterParams = new HashMap<String, String>();
		counterParams.put("sqlQuery", "Server.Buffer Manager.Page writes/sec");
		template = CounterHelper.makeCounterTemplateMultiParams("Server.Page writes/sec", -1, -1, 1, 0.0f,
				0.0f, 0.0f, 0.0f, 4,  "10", "count/sec", 300000, queueCounter,
				counterParams, false, true);
		result.add(template);

		counterParams = new HashMap<String, String>();
		counterParams.put("sqlQuery", "Server.General Statistics.Logical Connections");
		template = CounterHelper.makeCounterTemplateMultiParams("Server.Logical Connections", -1, -1, 1,
				0.0f, 0.0f, 0.0f, 0.0f, 4, "10", "count", 300000, queueCounter,
				counterParams, false, true);
		result.add(template);

		counterParams = new HashMap<String, String>();
		counterParams.put("sqlQuery", "Server.General Statistics.User Connections");
		template = CounterHelper.makeCounterTemplateMultiParams("Server.User Connections", -1, -1, 1, 0.0f,
				0.0f, 0.0f, 0.0f, 4, "10", "count", 300000, queueCounter,
				counterParams, false, true);
		result.add(template);

		counterParams = new HashMap<String, String>();
		counterParams.put("sqlQuery", "Server.Transactions.Free Space in tempdb (KB)");
		template = CounterHelper.makeCounterTemplateMultiParams("Server.Free Space in tempdb (KB)", -1,
				-1, 1, 0.0f,
				0.0f, 0.0f, 0.0f, 4, "10", "KB", 300000, queueCounter,
				counterParams, false, true);
		result.add(template);

		counterParams = new HashMap<String, String>();
		counterParams.put("sqlQuery", "Server.Transactions.Transactions");
		template = CounterHelper.makeCounterTemplateMultiParams("Server.Transactions", -1, -1, 1, 0.0f,
				0.0f, 0.0f, 0.0f, 4, "10", "count", 300000, queueCounter,
				counterParams, false, true);
		result.add(template);

		counterParams = new HashMap<String, String>();
		counterParams.put("sqlQuery", "SQL Plans.Plan Cache.Cache Hit Ratio");
		template = CounterHelper.makeCounterTemplateMultiParams("SQL Plans.Cache Hit Ratio", -1, -1, 1,
				0.0f, 0.0f, 0.0f, 0.0f, 4, "10", "%", 300000, queueCounter,
				counterParams, false, true);
		result.add(template);

		counterParams = new HashMap<String, String>();
		counterParams.put("sqlQuery", "SQL Plans.Plan Cache.Cache Object Counts");
		template = CounterHelper.makeCounterTemplateMultiParams("SQL Plans.Cache Object Counts", -1, -1, 1,
				0.0f, 0.0f, 0.0f, 0.0f, 4, "10", "count", 300000, queueCounter,
				counterParams, false, true);
		result.add(template);

		counterParams = new HashMap<String, String>();
		counterParams.put("sqlQuery", "Database.Locks.Average Wait Time (ms)");
		template = CounterHelper.makeCounterTemplateMultiParams("Database.Average Wait Time (ms)", -1, -1, 1,
				0.0f, 0.0f, 0.0f, 0.0f, 4, "10", "ms", 300000, queueCounter,
				counterParams, false, true);
		result.add(template);

		counterParams = new HashMap<String, String>();
		counterParams.put("sqlQuery", "Database.Locks.Lock Wait Time (ms)");
		template = CounterHelper.makeCounterTemplateMultiParams("Database.Lock Wait Time (ms)", -1, -1, 1,
				0.0f, 0.0f, 0.0f, 0.0f, 4, "10", "ms", 300000, queueCounter,
				counterParams, false, true);
		result.add(template);

		counterParams = new HashMap<String, String>();
		counterParams.put("sqlQuery", "Database.Locks.Number of Deadlocks/sec");
		template = CounterHelper.makeCounterTemplateMultiParams("Database.Number of Deadlocks/sec", -1, -1,
				1, 0.0f, 0.0f, 0.0f, 0.0f, 4, "10", "count/sec", 300000,
				queueCounter, counterParams, false, true);
		result.add(template);

		counterParams = new HashMap<String, String>();
		counterParams.put("sqlQuery", "File.Locks.Average Wait Time (ms)");
		template = CounterHelper.makeCounterTemplateMultiParams("File.Average Wait Time (ms)", -1, -1, 1,
				0.0f, 0.0f, 0.0f, 0.0f, 4, "10", "ms", 300000, queueCounter,
				counterParams, false, true);
		result.add(template);

		counterParams = new HashMap<String, String>();
		counterParams.put("sqlQuery", "File.Locks.Lock Wait Time (ms)");
		template = CounterHelper.makeCounterTemplateMultiParams("File.Lock Wait Time (ms)", -1, -1, 1,
				0.0f, 0.0f, 0.0f, 0.0f, 4, "10", "ms", 300000, queueCounter,
				counterParams, false, true);
		result.add(template);

		counterParams = new HashMap<String, String>();
		counterParams.put("sqlQuery", "File.Locks.Number of Deadlocks/sec");
		template = CounterHelper.makeCounterTemplateMultiParams("File.Number of Deadlocks/sec", -1, -1,
				1, 0.0f, 0.0f, 0.0f, 0.0f, 4, "10", "count/sec", 300000,
				queueCounter, counterParams, false, true);
		result.add(template);

		counterParams = new HashMap<String, String>();
		counterParams.put("sqlQuery", "Key.Locks.Average Wait Time (ms)");
		template = CounterHelper.makeCounterTemplateMultiParams("Key.Average Wait Time (ms)", -1, -1, 1,
				0.0f, 0.0f, 0.0f, 0.0f, 4, "10", "ms", 300000, queueCounter,
				counterParams, false, true);
		result.add(template);

		counterParams = new HashMap<String, String>();
		counterParams.put("sqlQuery", "Key.Locks.Lock Wait Time (ms)");
		template = CounterHelper.makeCounterTemplateMultiParams("Key.Lock Wait Time (ms)", -1, -1, 1,
				0.0f, 0.0f, 0.0f, 0.0f, 4, "10", "ms", 300000, queueCounter,
				counterParams, false, true);
		result.add(template);

		counterParams = new HashMap<String, String>();
		counterParams.put("sqlQuery", "Key.Locks.Number of Deadlocks/sec");
		template = CounterHelper.makeCounterTemplateMultiParams("Key.Number of Deadlocks/sec", -1, -1, 1,
				0.0f, 0.0f, 0.0f, 0.0f, 4, "10", "count/sec", 300000, queueCounter,
				counterParams, false, true);
		result.add(template);

		counterParams = new HashMap<String, String>();
		counterParams.put("sqlQuery", "Metadata.Locks.Average Wait Time (ms)");
		template = CounterHelper.makeCounterTemplateMultiParams("Metadata.Average Wait Time (ms)", -1, -1,
				1, 0.0f, 0.0f, 0.0f, 0.0f, 4, "10", "ms", 300000, queueCounter,
				counterParams, false, true);
		result.add(template);

		counterParams = new HashMap<String, String>();
		counterParams.put("sqlQuery", "Metadata.Locks.Lock Wait Time (ms)");
		template = CounterHelper.makeCounterTemplateMultiParams("Metadata.Lock Wait Time (ms)", -1, -1, 1,
				0.0f, 0.0f, 0.0f, 0.0f, 4, "10", "ms", 300000, queueCounter,
				counterParams, false, true);
		result.add(template);

		counterParams = new HashMap<String, String>();
		counterParams.put("sqlQuery", "Metadata.Locks.Number of Deadlocks/sec");
		template = CounterHelper.makeCounterTemplateMultiParams("Metadata.Number of Deadlocks/sec", -1, -1,
				1, 0.0f, 0.0f, 0.0f, 0.0f, 4, "10", "count/sec", 300000,
				queueCounter, counterParams, false, true);
		result.add(template);

		counterParams = new HashMap<String, String>();
		counterParams.put("sqlQuery", "Object.Locks.Average Wait Time (ms)");
		template = CounterHelper.makeCounterTemplateMultiParams("Object.Average Wait Time (ms)", -1, -1, 1,
				0.0f, 0.0f, 0.0f, 0.0f, 4, "10", "ms", 300000, queueCounter,
				counterParams, false, true);
		result.add(template);

		counterParams = new HashMap<String, String>();
		counterParams.put("sqlQuery", "Object.Locks.Lock Wait Time (ms)");
		template = CounterHelper.makeCounterTemplateMultiParams("Object.Lock Wait Time (ms)", -1, -1, 1,
				0.0f, 0.0f, 0.0f, 0.0f, 4, "10", "ms", 300000, queueCounter,
				counterParams, false, true);
		result.add(template);

		counterParams = new HashMap<String, String>();
		counterParams.put("sqlQuery", "Object.Locks.Number of Deadlocks/sec");
		template = CounterHelper.makeCounterTemplateMultiParams("Object.Number of Deadlocks/sec", -1, -1, 1,
				0.0f, 0.0f, 0.0f, 0.0f, 4, "10", "count/sec", 300000, queueCounter,
				counterParams, false, true);
		result.add(template);

		counterParams = new HashMap<String, String>();
		// Unlike the labels above, this sqlQuery is a literal SQL statement; it computes
		// FILEPROPERTY SpaceUsed over size times 100, rounded to two decimals, for the files of
		// the filegroup whose name compares against '?'.
		counterParams.put("sqlQuery", "SELECT CONVERT(Decimal(15,2),ROUND(FILEPROPERTY(a.Name,'SpaceUsed')/(a.Size+0.000)*100.000,2)) FROM dbo.sysfiles a (NOLOCK) JOIN sysfilegroups b (NOLOCK) ON a.groupid = b.groupid where b.groupname='?'");
		template = CounterHelper.makeCounterTemplateMultiParams("Filegroup Space Usage",
				-1, -1,
				4, 3, 2,
				0.0f, 0.0f, 90.0f, 95.0f,
				-1,
				"10", "%", 600000, queueCounter, counterParams, true, true);
		result.add(template);

		return result;
	}

	// ============================================================================================================================================
	// TEST CONNECTION
	// ============================================================================================================================================

	@Override
	public String testConnection(Collection<ManagedObjectSpecificDataDTO> pluginParameters) {
		// Parses the parameters exactly as setConnection does and builds the same URL form as
		// getConnection, but only opens and closes the connection. It returns the success text or
		// a failure sentence that includes the exception message and never throws. A change to the
		// URL rules in one of these places should be mirrored in the other.
		String result = "Connection was successfully verified.";
		String host = "";
		String port = "";
		String instance = "";
		String pass = "";
		String user = "";
		String security = "";

		for (ManagedObjectSpecificDataDTO mosdDTO : pluginParameters) {
			if (DBA_HOST.equals(mosdDTO.getName())) {
				host = mosdDTO.getValue();
			} else if (DBA_PORT.equals(mosdDTO.getName())) {
				port = mosdDTO.getValue();
				// Same normalisation as setConnection: "1433" becomes ":1433" and an empty
				// instance contributes nothing.
				if (port != null && port.compareTo("") != 0) {
					port = ":" + port;
				} else {
					port = "";
				}
			} else if (DBA_INSTANCE.equals(mosdDTO.getName())) {
				instance = mosdDTO.getValue();
				if (instance != null && instance.compareTo("") != 0) {
					instance = "\\" + instance;
				} else {
					instance = "";
				}
			} else if (DBA_USER.equals(mosdDTO.getName())) {
				user = mosdDTO.getValue();
			} else if (DBA_PASSWORD.equals(mosdDTO.getName())) {
				pass = mosdDTO.getValue();
			} else if (DBA_SECURITY.equals(mosdDTO.getName())) {
				security = mosdDTO.getValue();
			}
		}

		Connection connection = null;
		String connectionString = "";

		// As in getConnection, an unset security value ("") selects integrated security, so a
		// parameter list without that entry never sends the user or password.
		if (security.equals("0")) // normal connection
		{
			connectionString = "jdbc:sqlserver://" + host + instance + port + ";user=" + user + ";password=" + pass;
		} else // integratedSecurity
		{
			connectionString = "jdbc:sqlserver://" + host + instance + port + ";integratedSecurity=true";
		}

		try {
			Class.forName(driver_name);
			DriverManager.setLoginTimeout(60);
			// Shares the JVM-wide 60-second login timeout set just above.
			connection = DriverManager.getConnection(connectionString);
		} catch (ClassNotFoundException e) {
			logger.error("Could not find the database driver: " + e.getMessage());
			result = "Connection verification failed for MS SQL Server. Could not find the database driver: "
					+ e.getMessage();
		} catch (SQLException e) {
			logger.error("Could not connect to the database: " + e.getMessage());
			result = "Connection verification failed for MS SQL Server. Could not connect to the database: "
					+ e.getMessage();
		} catch (Throwable t) {
			logger.error("Other error: " + t.getMessage());
			result = "Connection verification failed for MS SQL Server: " + t.getMessage();
		} finally {
			// A successful connection is closed immediately; nothing from it is kept in the
			// connection field.
			if (connection != null) {
				try {
					connection.close();
				} catch (SQLException e) {
					logger.warn(e);
				}
			}
		}

		return result;
	}

	@Override
	public Collection<CredentialLessDiscoveredResponseDTO> credentialLessDiscover(IPDeviceDTO host) {
		CredentialLessDiscoveredResponseDTO result = new CredentialLessDiscoveredResponseDTO();
		if(new MSSQLTester().simpleTest(host.getNmsDevice().getAddress())) {
			result.setCredentialLessDiscoveryStatus(CredentialLessDiscoveredStatus.FOUND_BUT_REQUIRES_CONFIGURATION);
			result.setSpecificParameters(this.getMoSpecificData());
			// The specific parameters come back as a collection of Objects, so each one is cast
			// back to ManagedObjectSpecificDataDTO; only the Host entry is changed, and the loop
			// stops at the first match.
			for(Object o : result.getSpecificParameters()) {
				ManagedObjectSpecificDataDTO mosp = (ManagedObjectSpecificDataDTO) o;
				if(mosp.getName().equals(DBA_HOST)) {
					mosp.setValue(host.getNmsDevice().getAddress());
					break;
				}
			}
			result.setSuggestedObjectName(APPLICATION_NAME);
		} else {
			result.setCredentialLessDiscoveryStatus(CredentialLessDiscoveredStatus.NOT_FOUND);
		}
		// Arrays.asList gives a fixed-size list, so callers can read it but cannot add to it or
		// remove from it.
		return Arrays.asList(result);
	}
}
