/*
 * Runs up to eleven fixed health-check queries against an Oracle database and returns how long
 * they took. If any check fails its threshold, it throws one error that lists every failed check.
 * getDefinition publishes a diagnostics parameter whose default text, built by getDiagnostic,
 * holds one index|label|flag entry per check, separated by semicolons. probe connects using the
 * params map and passes that text to getDiagnosticParameters, which decodes the flags, runs the
 * selected queries and fills one status row per check. probe then scans those rows for Error.
 * Entries are matched to checks by position, so the label order in getDiagnostic must follow the
 * check order in getDiagnosticParameters.
 */
package com.brireria.eNetworkManagementSystem.core.discovery.sensor;

import com.brireria.eNetworkManagementSystem.core.dto.DeviceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ProbingObjectDefinitionDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ProbingObjectParameterDefinitionDTO;
import com.brireria.eNetworkManagementSystem.core.exception.TimeoutException;
import com.brireria.eNetworkManagementSystem.core.exception.VxGeneralException;
import com.brireria.eNetworkManagementSystem.core.exception.VxUnexpectedValueException;
import com.brireria.eNetworkManagementSystem.enums.CredentialType;
import com.brireria.eNetworkManagementSystem.probing.SelfDescribing;
import com.brireria.eNetworkManagementSystem.probing.sensor.SensorProbingModule;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;

import org.apache.log4j.Logger;

public class OracleAuditSensor implements SensorProbingModule, SelfDescribing {
	private static final long serialVersionUID = 3848193787823490827L;

	private static final String name = "Oracle Diagnostic";

	private static final Logger logger = Logger.getLogger(OracleAuditSensor.class);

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
		String diagnostics = (String)params.get("diagnostics");
		
		// Missing parameters become empty strings, so concatenation and toLowerCase below never
		// meet null. An empty diagnostics string makes every check run, as traced in
		// getDiagnosticParameters.
		host = host == null ? "" : host;
		port = port == null ? "" : port;
		sid = sid == null ? "" : sid;
		user = user == null ? "" : user;
		password = password == null ? "" : password;
		diagnostics = diagnostics == null ? "" : diagnostics;
		
		Connection connection = null;
		
		boolean error = false;
		String errorMessage = "";
		
		
		try {
			Class.forName("oracle.jdbc.driver.OracleDriver");  
			// Rounds the login timeout up to whole seconds. For 1500 ms the remainder is 0.5, so 1
			// becomes 2. For 2000 ms it stays 2.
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
			
			if(user.toLowerCase().equals("sys")) {
				props.put("internal_logon", "sysdba");
			}
			
			String connect = "jdbc:oracle:thin:@"+host+":"+port+":"+sid;

			// Timing starts just before the connection opens, so the returned value covers the
			// login plus every selected diagnostic query.
			start=System.currentTimeMillis();
			
			connection = DriverManager.getConnection(connect, props);
			
			String[][] parameters = getDiagnosticParameters(connection, diagnostics);
			
			// Each row marked Error adds its label followed by " - test failed." and a newline, so
			// two failing checks give two lines. Skipped checks keep status OK and add nothing.
			for(int i = 0; i < parameters.length; i++) {
				if(parameters[i][0].compareTo("Error") == 0) {
					error = true;
					errorMessage = errorMessage + parameters[i][1] + " - test failed.\n";
				}
			}
		}
		catch(Throwable t) {
			// Failures while loading the driver, connecting or running a check are logged and
			// rethrown as VxGeneralException. The connection is still closed in finally.
			logger.error("Oracle Audit for error: "+t.getMessage(), t);
			throw new VxGeneralException(t.getMessage(), t.getCause());
		}
		finally {
			if(connection!=null) {
				try {
					connection.close();
				} catch (SQLException e) {
					logger.warn(e);
				}
			}
		}
		
		// Threshold failures are reported only after the connection is closed. They are thrown as
		// VxUnexpectedValueException with all the collected lines.
		if(error) {
			throw new VxUnexpectedValueException(errorMessage, "");
		} else {
		
			// The elapsed time is raised to at least 1 ms, so a passing probe never returns 0.
			long timeElapsed=System.currentTimeMillis()-start;
			if(timeElapsed==0)
				timeElapsed=1;
			value=(float)timeElapsed;
			
			return value;
		}
	}

	public Map<String, Object> getParams(Long managedObjectId,
			Map<String, Object> queryContext) {
		// Returns null instead of a map, so this sensor adds no derived parameters.
		return null;
	}

	public static String getName() {
		return name;
	}
	
	
	@Override
	public String validateParam(String paramName, Object paramValue) {
		// Returns the empty string for every name and value without looking at them.
		return "";
	}

	@Override
	public CredentialType getCredentialType() {
		// Reports NO_CREDENTIAL. The database user and password are read from the params map in
		// probe.
		return CredentialType.NO_CREDENTIAL;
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
			
			// The default value lists all eleven checks with flag 0, and flag 0 is the value under
			// which getDiagnosticParameters runs a check.
			String diagnostics = getDiagnostic();
			ProbingObjectParameterDefinitionDTO param = new ProbingObjectParameterDefinitionDTO("diagnostics", "BooleanList", diagnostics, true);
			params.add(param);
			result.setParameters(params);
		}
		
		return result;
	}
	
	/**
	 * Returns an 11 x 3 table. Column 0 holds OK or Error, column 1 the check label, and column 2
	 * the flag, where 0 means the check runs. Rows match the semicolon-separated entries of
	 * diagnostics by position.
	 */
	private String[][] getDiagnosticParameters(Connection connection, String diagnostics) throws SQLException {
		
		String[][] diagnostic = new String[11][3];
		String[] diagnosticConfig = null;
		// Every row starts as OK with an empty label and flag 0, so a check that is not run never
		// counts as failed.
		for(int i = 0; i < diagnostic.length; i++) {
			diagnostic[i][0] = "OK";
			diagnostic[i][1] = "";
			diagnostic[i][2] = "0";
		}
		
		if(diagnostics != null) {
			//parse checked parameters
			diagnosticConfig = diagnostics.split(";");
		
			// Only an entry ending in |1 sets flag 1, and that skips the check. An entry past the
			// end of the split array throws and is caught, which leaves flag 0. The empty string
			// from probe splits into one empty entry, so all eleven checks run. A default entry
			// such as 3|User Commits Per Sec|0 also keeps flag 0.
			for(int i = 0; i < diagnostic.length; i++) {
				try {
					if(diagnosticConfig[i].endsWith("|1"))
						diagnostic[i][2] = "1";				 
				} catch (Throwable e) {
					diagnostic[i][2] = "0";
				}
			}
		}
		
		Statement ps = null;
		ResultSet rs = null;
		try {
			// One Statement serves every check, and each executeQuery replaces rs with the next
			// result.
			ps = connection.createStatement();							
			
			//get parameters for testing
			if(diagnostic[0][2].compareTo("0") == 0) {
				//Redo log switch history
				rs = ps.executeQuery("" +
					"SELECT round(AVG(x.SWITCHES), 2) " +
					"FROM ( " + 
					" SELECT TO_CHAR(TRUNC(FIRST_TIME), 'Month') Month, " +
					" to_char(trunc(first_time), 'DD-Mon-YYYY') Archive_Date, "+
					"     COUNT(*) Switches  " +
					" FROM V$LOG_HISTORY " +
					" WHERE trunc(first_time) > last_day(SYSDATE - 100) + 1 " +
					" GROUP BY TO_CHAR(TRUNC(FIRST_TIME), 'Month'), to_char(trunc(first_time), 'DD-Mon-YYYY') "+
					" ORDER BY 1, 2) x");
				// The return value of rs.next() is not checked here or in the later checks. A
				// query that yields no row makes getInt throw SQLException, which stops all
				// remaining checks and reaches probe's catch.
				rs.next();
				diagnostic[0][1] = new String("Redo log switch history");
				// Switches are counted per day from V$LOG_HISTORY and then averaged. An average of
				// 144 or fewer passes.
				if(rs.getInt(1) <= 144){
					diagnostic[0][0] = new String("OK");
				} else {
					diagnostic[0][0] = new String("Error");
				}
			}
			
			if(diagnostic[1][2].compareTo("0") == 0) {
				//TEMP space usage
				rs = ps.executeQuery("" +
						"select nvl(100*(u.tot/d.tot), 0) pct_temp_used "+
						"FROM "+
						" (select sum(u.blocks) tot from v$tempseg_usage u) u, "+
						" (select sum(d.blocks) tot from dba_temp_files d) d ");
				rs.next();
				diagnostic[1][1]= new String("TEMP space usage in percent");
				// This is used TEMP blocks as a percentage of all temp file blocks. nvl turns a
				// null ratio into 0, and 90 or more fails.
				if(rs.getInt(1) < 90){
					diagnostic[1][0] = new String("OK");
				} else {
					diagnostic[1][0] = new String("Error");
				}
			}
			if(diagnostic[2][2].compareTo("0") == 0) {
				//SQL Sort statistics - Disk Sort Per Sec
				rs = ps.executeQuery("" +
						"SELECT round(value,3) "+
						"FROM v$sysmetric "+
						"WHERE METRIC_NAME = 'Disk Sort Per Sec' "+
						"AND GROUP_ID = 2");
				rs.next();
				diagnostic[2][1] = new String("Disk Sort Per Sec");
				// 10 disk sorts per second or fewer passes. The two checks that follow use the
				// same v$sysmetric filter with GROUP_ID 2.
				if(rs.getInt(1) <= 10){
					diagnostic[2][0] = new String("OK");
				}else{
					diagnostic[2][0] = new String("Error");
				}
			}
			if(diagnostic[3][2].compareTo("0") == 0) {
				//Transactions Per Second - User Commits Per Sec
				rs = ps.executeQuery("" +
						"SELECT round(value,3) "+
						"FROM v$sysmetric "+
						"WHERE METRIC_NAME = 'User Commits Per Sec' "+
						"AND GROUP_ID = 2");
				rs.next();
				diagnostic[3][1] = new String("User Commits Per Sec");
				// 50 user commits per second or fewer passes.
				if(rs.getInt(1) <= 50){
					diagnostic[3][0] = new String("OK");
				}else{
					diagnostic[3][0] = new String("Error");
				}
			}
			if(diagnostic[4][2].compareTo("0") == 0) {
				//Transactions Per Second - User Rollbacks Per Sec
				rs = ps.executeQuery("" +
						"SELECT round(value,3) "+
						"FROM v$sysmetric "+
						"WHERE METRIC_NAME = 'User Rollbacks Per Sec' "+
						"AND GROUP_ID = 2");
				rs.next();
				diagnostic[4][1] = new String("User Rollbacks Per Sec");
				// Rollbacks use the same limit of 50 as commits.
				if(rs.getInt(1) <= 50){
					diagnostic[4][0] = new String("OK");
				}else{
					diagnostic[4][0] = new String("Error");
				}
			}
			if(diagnostic[5][2].compareTo("0") == 0) {
				//Number of invalid objects
				rs = ps.executeQuery("" +
						"SELECT count(*) "+
						"FROM dba_objects o, dba_users u "+
						"WHERE o.owner = u.username "+
						"AND o.status <> 'VALID' "+
						"AND o.owner NOT IN ('SYS', 'SYSTEM', 'SYSMAN', 'INTERNAL', 'PUBLIC') "+
						"AND u.ACCOUNT_STATUS = 'OPEN'");
				rs.next();
				diagnostic[5][1] = new String("Number of invalid objects");
				// A single invalid object owned by an open account outside the excluded system
				// owners fails this check.
				if(rs.getInt(1) >= 1){
					diagnostic[5][0] = new String("Error");
				}else{
					diagnostic[5][0] = new String("OK");
				}
			}
			if(diagnostic[6][2].compareTo("0") == 0) {
				//Number of disabled triggers
				rs = ps.executeQuery("" +
						"SELECT count(*) "+
						"FROM dba_triggers t, dba_users u "+
						"WHERE t.owner = u.username "+
						"AND t.status = 'DISABLED' "+
						"AND t.owner NOT IN ('SYS', 'SYSTEM', 'SYSMAN', 'INTERNAL', 'PUBLIC') "+
						"AND u.ACCOUNT_STATUS = 'OPEN'");
				rs.next();
				diagnostic[6][1] = new String("Number of disabled triggers");
				// A single disabled trigger already counts as a failure.
				if(rs.getInt(1) < 1){
					diagnostic[6][0] = new String("OK");
				}else{
					diagnostic[6][0] = new String("Error");
				}
			}
			if(diagnostic[7][2].compareTo("0") == 0) {
				//Number of disabled constraints
				rs = ps.executeQuery("" +
						"SELECT count(*) "+
						"FROM dba_constraints c, dba_users u "+
						"WHERE c.owner = u.username "+
						"AND c.status = 'DISABLED' "+
						"AND c.owner NOT IN ('SYS', 'SYSTEM', 'SYSMAN', 'INTERNAL', 'PUBLIC') "+
						"AND u.ACCOUNT_STATUS = 'OPEN'");
				rs.next();
				diagnostic[7][1] = new String("Number of disabled constraints");
				// This comparison is strictly greater than 1, so one disabled constraint still
				// passes and two fail.
				if(rs.getInt(1) > 1){
					diagnostic[7][0] = new String("Error");
				}else{
					diagnostic[7][0] = new String("OK");
				}
			}
			if(diagnostic[8][2].compareTo("0") == 0) {
				//Number of snapshot errors
				rs = ps.executeQuery("" +
						"SELECT count(*) "+
						"FROM dba_snapshots s "+
						"WHERE s.error > 0");
				rs.next();
				diagnostic[8][1] = new String("Number of snapshot errors");
				// Any snapshot with an error value above 0 fails the check.
				if(rs.getInt(1) < 1){
					diagnostic[8][0] = new String("OK");
				}else{
					diagnostic[8][0] = new String("Error");
				}
			}
			if(diagnostic[9][2].compareTo("0") == 0) {
				//unanalyzed tables and indexes
				rs = ps.executeQuery("" +
						"SELECT count(*) from ("+
						"SELECT t.table_name, 'TABLE', t.owner "+
						"FROM all_tables t, dba_users u "+
						"WHERE t.owner = u.username "+
						"AND t.last_analyzed IS NULL "+
						" AND t.owner NOT IN ('SYS', 'SYSTEM', 'INTERNAL', 'PUBLIC') "+
						"AND u.ACCOUNT_STATUS = 'OPEN' "+
						"UNION "+
						"SELECT i.index_name, 'INDEX', i.owner "+
						"FROM all_indexes i, dba_users u "+
						"WHERE i.owner = u.username "+
						"AND i.LAST_ANALYZED IS NULL "+
						" AND i.owner NOT IN ('SYS', 'SYSTEM', 'INTERNAL', 'PUBLIC') "+
						"AND u.ACCOUNT_STATUS = 'OPEN')");
				rs.next();
				diagnostic[9][1] = new String("Unanalyzed tables and indexes");
				// Tables and indexes without statistics are combined by UNION. Up to 3 of them
				// pass, and 4 fail.
				if(rs.getInt(1) <= 3){
					diagnostic[9][0] = new String("OK");
				}else{
					diagnostic[9][0] = new String("Error");
				}
			}
			if(diagnostic[10][2].compareTo("0") == 0) {
				//Background processes
				rs = ps.executeQuery("" +
						"SELECT count(*) "+
						" FROM v$bgprocess p "+
						" WHERE P.NAME IN ('PMON', 'DBWR', 'LGWR', 'SMON')");
				rs.next();
				diagnostic[10][1] = new String("Background processes");
				// At least 3 of the 4 listed background process names must appear in v$bgprocess.
				if(rs.getInt(1) >= 3){
					diagnostic[10][0] = new String("OK");
				}else{
					diagnostic[10][0] = new String("Error");
				}
			}
		
		}
		finally {
			if (ps != null)
				ps.close();
			if (rs != null)
				rs.close();
		}
		return diagnostic;
	}
	
	private String getDiagnostic() {
		// Builds the default diagnostics text. It begins 0|Redo log switch history|0;1|TEMP space
		// usage in percent|0; and continues through all eleven labels in check order, each with
		// flag 0 and a trailing semicolon.
		String result = "";
		String[] diagnostics = new String[11];
		diagnostics[0] = new String("Redo log switch history");
		diagnostics[1] = new String("TEMP space usage in percent");
		diagnostics[2] = new String("Disk Sort Per Sec");
		diagnostics[3] = new String("User Commits Per Sec");
		diagnostics[4] = new String("User Rollbacks Per Sec");
		diagnostics[5] = new String("Number of invalid objects");
		diagnostics[6] = new String("Number of disabled triggers");
		diagnostics[7] = new String("Number of disabled constraints");
		diagnostics[8] = new String("Number of snapshot errors");
		diagnostics[9] = new String("Unanalyzed tables and indexes");
		diagnostics[10] = new String("Background processes");
		for(int i = 0; i < diagnostics.length; i++) {
			result = result + String.valueOf(i) + "|" + diagnostics[i] + "|0;";
		}
		return result;
	}
	
}
