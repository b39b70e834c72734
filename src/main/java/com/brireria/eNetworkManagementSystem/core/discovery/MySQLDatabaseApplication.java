/*
 * Implements a MySQL monitoring plugin. It declares the connection parameters a managed object
 * needs (host, port, user and password) and can test them. It can probe an address to discover a
 * server without credentials, and it supplies counter templates, each backed by one global status
 * query. Its main job is loadManagedObjectPropertiesData: it opens a JDBC connection and runs a
 * fixed sequence of SHOW, performance_schema and INFORMATION_SCHEMA queries. Each result is
 * appended to one list as an Object[] entry, either {"db", key, String[][] rows}, {"dbParam", key,
 * value} or, on connection failure, {"pluginError", detail, marker}; null cells are then replaced
 * by empty strings before the list is returned.
 */
package com.brireria.eNetworkManagementSystem.core.discovery;

import com.brireria.core.dao.annotations.RawSqlSupport;
import com.brireria.eNetworkManagementSystem.core.counter.common.CounterHelper;
import com.brireria.eNetworkManagementSystem.core.discovery.counter.MySQLCounter;
import com.brireria.eNetworkManagementSystem.core.discovery.sensor.MySQLSensor;
import com.brireria.eNetworkManagementSystem.core.discovery.sensor.tester.MySQLTester;
import com.brireria.eNetworkManagementSystem.core.discovery2.dto.CredentialLessDiscoveredResponseDTO;
import com.brireria.eNetworkManagementSystem.core.dto.CounterTemplateDTO;
import com.brireria.eNetworkManagementSystem.core.dto.DeviceDTO;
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
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * The Class MySQLDatabaseApplication.
 */
@RawSqlSupport(MySQL = true)
public class MySQLDatabaseApplication extends Plugin implements
        IPluginApplication, CounterTemplateProvider, MoSpecificDataAware, PluginConnectionTestProvider,
        ICredentialLessDiscover {

    /** Generated Serial Version. */
    private static final long serialVersionUID = -2489133012680926628L;

    /** The logger. */
    private static final Logger logger = Logger
            .getLogger(MySQLDatabaseApplication.class);

    // ------------------------------------------------------------------------------------
    // Application constants
    // ------------------------------------------------------------------------------------

    /** The Constant DEVICE_CLASS. */
    public static final String DEVICE_CLASS = MySQLDatabaseApplication.class
            .getName();

    /** The Constant DEVICE_TYPE. */
    public static final String DEVICE_TYPE = MySQLDatabaseApplication.class
            .getSimpleName();

    /** The Constant JAR_FILE. */
    public static final String JAR_FILE = "mysql-module.jar";

    /** The application name */
    public static final String APPLICATION_NAME = "MySQL Database";

    /** The application description */
    public static final String APPLICATION_DESCRIPTION = "MySQL Database";

    // ------------------------------------------------------------------------------------
    // MySQL specific constants
    // ------------------------------------------------------------------------------------

    static final String driver = "com.mysql.jdbc.Driver";

    /**
     * Each parameter array holds the code at index 0, which is matched against
     * ManagedObjectSpecificDataDTO.getCode(), and the display name at index 1. Where present,
     * index 2 is the default value that getMoSpecificData puts in the parameter template.
     */
    static final String[] DBA_USER = { "dbUsername", "DBA user" };
    static final String[] DBA_PASSWORD = { "dbPassword", "DBA password"};
    static final String[] DB_HOST = { "host", "Host", "%IP%" };
    static final String[] DB_PORT = { "port", "Port", "3306" };

	/**
	 * These queries pair by index with PARAMS: getBasicParams runs query i and labels its result
	 * PARAMS[i], so both arrays must keep the same length and order.
	 */
	protected static final String[]  SQL_QUERIES_PARAMS = {
		"SHOW GLOBAL VARIABLES LIKE 'version'",
		"SHOW GLOBAL VARIABLES LIKE 'storage_engine'",
		"SHOW GLOBAL VARIABLES LIKE 'version_compile_machine'",
		"SHOW GLOBAL VARIABLES LIKE 'version_compile_os'",
		"SHOW GLOBAL STATUS LIKE 'Uptime'",
		"SHOW GLOBAL VARIABLES LIKE 'version_comment'",
		"SHOW GLOBAL VARIABLES LIKE 'basedir'",
		"SHOW GLOBAL VARIABLES LIKE 'datadir'"
	};

	/**
	 * These are the keys stored at index 1 of each "dbParam" entry, one per query above.
	 */
	protected static final String[] PARAMS =
		{
			"version",
			"storageEngine",
			"versionCompileMachine",
			"versionCompileOs",
			"uptime",
			"versionComment",
			"baseDirectory",
			"dataDirectory"
		};

	public static DeviceDTO device = null;

    // ------------------------------------------------------------------------------------
    // Constructors
    // ------------------------------------------------------------------------------------

    /**
     * Instantiates a new MySQL Database plugin.
     */
    public MySQLDatabaseApplication() {
        super();
    	// Registers one sensor and then one counter in the managers inherited from Plugin; the
    	// other constructor does the same after passing its display and resource names to the
    	// superclass.
    	initializeSensors();
        initializeCounters();
    }

    /**
     * Instantiates a new MySQL Database application.
     * 
     * @param coreReference
     *            the core reference
     * @param localActionResponseDTO
     *            the local action response dto
     * @param deviceDTO
     *            the device dto
     */
    public MySQLDatabaseApplication(ICoreModule coreReference,
            Class localActionResponseDTO, Class deviceDTO) {
        // The resource names derive from DEVICE_TYPE, the simple class name, so they read
        // "MySQLDatabaseApplication.swf" and "MySQLDatabaseApplicationLocale.swf".
        super(APPLICATION_NAME, APPLICATION_DESCRIPTION, DEVICE_TYPE + ".swf", 
        		DEVICE_TYPE + "Locale.swf", "MySQL_icon.png", "MySQL_icon_small.png", coreReference);
        initializeSensors();
        initializeCounters();
    }

    // ------------------------------------------------------------------------------------
    // Counter & Trap & Sensor initialization
    // ------------------------------------------------------------------------------------

    @Override
    public void initializeCounters() {
        logger.info("Counter initialization for: " + getPluginName());

        // The counter is registered under the name MySQLCounter.getName().
        // getDeviceCounterTemplatesV2 uses that same name as the counter type, so its templates
        // resolve to this counter.
        counterManager.add(CounterCategoryEnum.APPLICATION_COUNTERS.getToken(), new MySQLCounter(), MySQLCounter.getName());

        logger.info("Counter initialization for: " + getPluginName() + " done.");
    }

    public void initializeSensors() {
        logger.info("Sensor initialization for: " + getPluginName());

        // The sensor is registered under the module-specific sensor category, keyed by
        // MySQLSensor.getName().
        sensorManager.add(SensorCategoryEnum.MODULE_SPECIFIC_SENSORS.getToken(), new MySQLSensor(), MySQLSensor.getName());

        logger.info("Sensor initialization for: " + getPluginName() + " done.");
    }

    // ------------------------------------------------------------------------------------
    // Plugin info
    // ------------------------------------------------------------------------------------

    @Override
    public MySQLDatabaseApplication discoverDevice(String ipAddress) {
        // Builds a fresh instance that shares this plugin's core reference, through the
        // constructor that sets the display and resource names.
        return new MySQLDatabaseApplication(getCoreReference(), null, null);
    }

    /**
     * Static lifecycle hook that does no work and reports success; pluginFinalize below does the
     * same.
     */
    public static boolean pluginInitialize() {
        return true;
    }

    public static boolean pluginFinalize() {
        return true;
    }

    /* (non-Javadoc)
     * @see module.IPluginApplication#getDeviceClass()
     */
    public String getDeviceClass() {
        return DEVICE_CLASS;
    }

    /* (non-Javadoc)
     * @see module.IPluginApplication#getDeviceType()
     */
    public String getDeviceType() {
        return DEVICE_TYPE;
    }

    /* (non-Javadoc)
     * @see module.IPluginApplication#getJarFile()
     */
    public String getJarFile() {
        return JAR_FILE;
    }


    public Collection<Object> loadManagedObjectPropertiesData(ManagedObjectDTO managedObject){
        // Passing null as the extra parameter makes the loader use the default history limits of
        // 100, 10000 and 100 rows.
        return loadManagedObjectPropertiesData(managedObject, null);
    }

    /**
     * The optional param, when given, is expected to be an Object[] whose first three elements are
     * numeric Strings: the row limits for the waits, stages and statements history queries, in
     * that order.
     */
    public Collection<Object> loadManagedObjectPropertiesData(ManagedObjectDTO managedObject, Object param){

        logger.info("Load ManagedObject Properties Data");

        ArrayList<Object> deviceProperties = new ArrayList<Object>();

        // ---Get MO specific parameters---
        Collection<ManagedObjectSpecificDataDTO> applicationProperties = getCoreReference().getManagedApplicationSpecificParameters(managedObject.getId());

        String pass = null;
        String user = null;
        String host = null;
        String port = null;

        // These defaults are concatenated into the LIMIT clauses of the three *_history_long
        // queries further down.
        String eventHistorySize = "100";
        String stagesHistorySize = "10000";
        String statementsHistorySize = "100";

        // Parsing through Long and back checks that each limit is an integer and normalises it, so
        // "0050" becomes "50". Any failure, such as a param that is not an array, fewer than three
        // elements, a non-String or non-numeric text, resets all three limits to their defaults,
        // even ones that had already parsed.
        try {
        	if (param != null) {
            	Object[] sizeLimits = (Object[]) param;
            	eventHistorySize = Long.toString(Long.parseLong((String) (sizeLimits[0])));
            	stagesHistorySize = Long.toString(Long.parseLong((String) (sizeLimits[1])));
            	statementsHistorySize = Long.toString(Long.parseLong((String) (sizeLimits[2])));
        	}
        } catch (Throwable e) {
            	eventHistorySize = "100";
            	stagesHistorySize = "10000";
            	statementsHistorySize = "100";
        }

        // A code that appears twice keeps its last value, and codes that do not match any of the
        // four constants are ignored. A parameter that is absent stays null and is passed to
        // getConnection as null.
        for (ManagedObjectSpecificDataDTO mosdDTO : applicationProperties) {
            if (DBA_PASSWORD[0].equals(mosdDTO.getCode())) {
                pass = mosdDTO.getValue();
            } else if (DBA_USER[0].equals(mosdDTO.getCode())) {
                user = mosdDTO.getValue();
            } else if (DB_HOST[0].equals(mosdDTO.getCode())) {
                host = mosdDTO.getValue();
            } else if (DB_PORT[0].equals(mosdDTO.getCode())) {
                port = mosdDTO.getValue();
            }
        }

        // ---get connection----

        Connection connection = getConnection(host, port, driver, user, pass, deviceProperties);

        // When the connection fails, getConnection has already appended one "pluginError" entry
        // and returned null. In that case no query runs and the returned list holds only that
        // entry.
        if (connection != null) {

	        // The phase strings are used only in the warning logged when a step throws, so a
	        // failure can be traced to its query.
	        String phase = "DatabaseVersion";
			// Adds eight "dbParam" entries first, one for each SHOW ... LIKE query, before any
			// table entries are added.
			getBasicParams(phase, connection, deviceProperties);

			String query = null;
			// ---get status information---
			phase = "Server status";
			// SHOW GLOBAL STATUS
			query = "SHOW GLOBAL STATUS";
			// The count argument is how many leading columns are read from each row. If it exceeds
			// the real column count, getString throws and the whole phase is logged and skipped,
			// adding no entry. Here 2 reads the Variable_name and Value columns.
			getQueryInfo(phase, connection, query, 2, "serverStatus", deviceProperties);
			
			// ---get system variables information---
			phase = "System variables";
			// SHOW GLOBAL VARIABLES
			query = "SHOW GLOBAL VARIABLES";
			getQueryInfo(phase, connection, query, 2, "systemVariables", deviceProperties);
			
			// ---get events waits current information---
			phase = "Events waits current";
			// select * from performance_schema.events_waits_current
			query = "select * from performance_schema.events_waits_current";
			// Reads the first 18 columns of every row; the table entry is keyed
			// "eventWaitsCurrent".
			getQueryInfo(phase, connection, query, 18, "eventWaitsCurrent", deviceProperties);
			
			// ---get events waits history information---
			phase = "Events waits history";
			// select * from performance_schema.events_waits_history_long limit X
			query = "select * from performance_schema.events_waits_history_long limit "+eventHistorySize;
			// The LIMIT value comes from eventHistorySize, which is either the validated caller
			// value or the default of 100.
			getQueryInfo(phase, connection, query, 18, "eventWaitsHistory", deviceProperties);
			
			// ---get slave status information---
			phase = "Replication status";
			// SHOW SLAVE STATUS
			query = "SHOW SLAVE STATUS";
			// Keeps only these zero-based positions out of the first 51 columns, giving nine
			// columns per row in ascending order. When the server has no replication configured,
			// SHOW SLAVE STATUS returns no rows, so the entry holds an empty table.
			int[] columns = {0, 1, 2, 3, 10, 11, 32, 35, 37};
			getQueryInfo(phase, connection, query, 51, columns, "replicationStatus", deviceProperties);
			
			// ---get info about all threads---
			phase = "Server threads";
			// select * from performance_schema.threads
			query = "select * from performance_schema.threads";
			// Each of the following steps is independent: a failing query only logs its phase and
			// returns false, and the remaining queries still run on the same connection.
			getQueryInfo(phase, connection, query, 14, "serverThreads", deviceProperties);
			
			// ---get info about all conditions---
			phase = "Conditions";
			// select * from performance_schema.cond_instances
			query = "select * from performance_schema.cond_instances";
			getQueryInfo(phase, connection, query, 2, "conditions", deviceProperties);
			
			// ---get info about all mutexes---
			phase = "Mutexes";
			// select * from performance_schema.mutex_instances
			query = "select * from performance_schema.mutex_instances";
			getQueryInfo(phase, connection, query, 3, "mutexes", deviceProperties);
			
			// ---get info about all rwlocks---
			phase = "Rwlocks";
			// select * from performance_schema.rwlock_instances
			query = "select * from performance_schema.rwlock_instances";
			getQueryInfo(phase, connection, query, 4, "rwlocks", deviceProperties);

			// ---get info about all sessions---
			phase = "Sessions";
			// show full processlist
			query = "show full processlist";
			// The full processlist is read as 8 columns per session.
			getQueryInfo(phase, connection, query, 8, "sessions", deviceProperties);

			// --- get info about all sockets ---
			phase = "Sockets";
			// select * from performance_schema.socket_instances
			query = "select * from performance_schema.socket_instances";
			getQueryInfo(phase, connection, query, 7, "sockets", deviceProperties);

			// --- get info about all files ---
			phase = "Files";
			// select * from performance_schema.file_instances
			query = "select * from performance_schema.file_instances";
			getQueryInfo(phase, connection, query, 3, "files", deviceProperties);

			// ---get events stages current information---
			phase = "Events stages current";
			// select * from performance_schema.events_stages_current
			query = "select * from performance_schema.events_stages_current";
			getQueryInfo(phase, connection, query, 9, "eventStagesCurrent", deviceProperties);

			// ---get events stages history information---
			phase = "Events stages history";
			// select * from performance_schema.events_stages_history_long limit X
			query = "select * from performance_schema.events_stages_history_long limit "+stagesHistorySize;
			// The stages history is bounded by stagesHistorySize, which defaults to 10000 rows.
			getQueryInfo(phase, connection, query, 9, "eventStagesHistory", deviceProperties);

			// ---get events statements current information---
			phase = "Events statements current";
			// select * from performance_schema.events_statements_current
			query = "select * from performance_schema.events_statements_current";
			getQueryInfo(phase, connection, query, 37, "eventStatementsCurrent", deviceProperties);

			// ---get events statements history information---
			phase = "Events statements history";
			// select * from performance_schema.events_statements_history_long limit X
			query = "select * from performance_schema.events_statements_history_long limit "+statementsHistorySize;
			// The statements history is bounded by statementsHistorySize; 37 columns are read per
			// row.
			getQueryInfo(phase, connection, query, 37, "eventStatementsHistory", deviceProperties);

			// ---get info about databases---
			phase = "Databases";
			// Databases are handled by a dedicated routine. It adds one size table and then one
			// table-status entry per schema, rather than a single query result.
			getDatabasesInfo(phase, connection, "databases", deviceProperties);

			// ---get innodb_buffer_pool_stats info---
			phase = "Innodb buffer pool stats";
			// select * from INFORMATION_SCHEMA.INNODB_BUFFER_POOL_STATS
			query = "select * from INFORMATION_SCHEMA.INNODB_BUFFER_POOL_STATS";
			// The INFORMATION_SCHEMA InnoDB tables are read by a fixed number of leading columns,
			// just like the performance_schema ones above.
			getQueryInfo(phase, connection, query, 32, "bufferPoolStats", deviceProperties);

			// ---get innodb_buffer_page info---
			phase = "Innodb buffer page";
			// select * from INFORMATION_SCHEMA.INNODB_BUFFER_PAGE
			query = "select * from INFORMATION_SCHEMA.INNODB_BUFFER_PAGE";
			getQueryInfo(phase, connection, query, 20, "bufferPage", deviceProperties);

			// ---get innodb_metrics info---
			phase = "Inodb metrics";
			// select * from INFORMATION_SCHEMA.INNODB_METRICS
			query = "select * from INFORMATION_SCHEMA.INNODB_METRICS";
			getQueryInfo(phase, connection, query, 17, "metrics", deviceProperties);

			// ---get innodb_trx info---
			phase = "Innodb transactions";
			// select * from INFORMATION_SCHEMA.INNODB_TRX
			query = "select * from INFORMATION_SCHEMA.INNODB_TRX";
			getQueryInfo(phase, connection, query, 22, "trx", deviceProperties);

			// ---get innodb_locks info---
			phase = "Innodb locks";
			// select * from INFORMATION_SCHEMA.INNODB_LOCKS
			query = "select * from INFORMATION_SCHEMA.INNODB_LOCKS";
			getQueryInfo(phase, connection, query, 10, "locks", deviceProperties);

			// ---get innodb_lock_waits info---
			phase = "Innodb lock waits";
			// select * from INFORMATION_SCHEMA.INNODB_LOCK_WAITS
			query = "select * from INFORMATION_SCHEMA.INNODB_LOCK_WAITS";
			getQueryInfo(phase, connection, query, 4, "lockWaits", deviceProperties);

			// ---close the connection---

			logger.info("Load MySQL Properties Data - DONE");

			// Closing runs only when the connection was opened; a failure to close is printed and
			// does not affect the returned list.
			try {
				connection.close();
	        }
	        catch (SQLException e){
	            e.printStackTrace();
	        }
        }

        // replace null cells of result tables with empty strings
        for (int i = 0; i < deviceProperties.size(); i++) {
        	// Only entries whose index 2 holds an array of row arrays are changed. For "dbParam"
        	// and "pluginError" entries, index 2 is a String, so the cast below throws and the
        	// empty catch skips them.
        	boolean modified = false;
        	Object[] params = (Object[]) deviceProperties.get(i);
        	Object[] rows = null;
        	Object[] columns = null;
        	try {
        		rows = (Object[]) params[2];
            	for (int k = 0; k < rows.length; k++) {
            		columns = (Object[]) rows[k];
            		for (int l = 0; l < columns.length; l++) {
            			if (columns[l] == null) {
            				// The cell is overwritten in place inside the row array, so the
            				// reassignments below store the same references back. SQL NULL values
            				// come through as null from ResultSet.getString.
            				columns[l] = "";
            				modified = true;
            			}
            		}
            		if (modified) {
            			rows[k] = columns;
            		}
            	}
        	} catch (Exception e) {}
        	if (modified) {
        		params[2] = rows;
        		deviceProperties.set(i, params);
        	}
        }

        // The order of entries follows the order of the steps above, with basic parameters first
        // and the lock waits table last.
        return deviceProperties;

    }


    protected Connection getConnection(String host, String port, String driver, String user, String pass, Collection<Object> deviceProperties) {
	    // ---connect to the database---
    	String errorType = "pluginError";
	    Connection connection = null;

	    try {
	        Class.forName(driver);
	        Properties pty = new Properties();
	        pty.put("user", user);
	        pty.put("password", pass);
	        // DriverManager.setLoginTimeout is a static setting, so it applies to every connection
	        // attempt made through DriverManager in the process, not only this one.
	        DriverManager.setLoginTimeout(60);
	        String connectionStr = "jdbc:mysql://"+host+":"+port;

	        connection = DriverManager.getConnection(connectionStr, pty);
	        return connection;
	    }
	    catch(ClassNotFoundException e) {
	        logger.warn("Could not find the database driver: " + e.getMessage());
            // Error entries are String[] {"pluginError", detail, marker}. The marker at index 2
            // tells the kinds apart: NO_DEVICE_DRIVER, SQL or OTHER.
            deviceProperties.add(new String[] {errorType, "error", "***ERROR=NO_DEVICE_DRIVER***"});
            logger.info("Load MySQL Properties Data - ERROR");
            return connection;
	    }
	    catch(SQLException e) {
	        logger.info("Could not connect to the database: " + e.getMessage());
            // For SQL errors, the driver's message is kept at index 1 so the cause of the failure
            // is shown to the user.
            deviceProperties.add(new String[] {errorType, e.getMessage(), "***ERROR=SQL***"});
            logger.info("Load MySQL Properties Data - ERROR");
            return connection;
	    }
	    catch(Throwable ex) {
	        logger.info("Other error: " + ex.getMessage());
            // This branch does not return directly; it falls through to the final return with
            // connection still null.
            deviceProperties.add(new String[] {errorType, "unknown error", "***ERROR=OTHER***"});
            logger.info("Load MySQL Properties Data - ERROR");
	    }

	    return connection;
    }


    /**
     * Appends one String[] {"dbParam", key, value} entry per PARAMS key. A query that returns no
     * row yields an empty value, and an exception stops the loop, so the entries already added
     * remain and the later ones are missing.
     */
    private void getBasicParams(String phase, Connection connection, Collection<Object> deviceProperties) {
		
    	try {
	    	for (int i = 0; i < PARAMS.length; i++) {
	    		String col0 = "dbParam";
	    		String col1 = PARAMS[i];
	    		String col2 = "";
				String s = getSimpleQueryResult(connection, SQL_QUERIES_PARAMS[i]);
				if (s != null) {
					col2 = s;
				}
	
			    String[] obj = { col0, col1, col2};
			    deviceProperties.add(obj);
	    	}
	
    	} catch (Exception e){
            logger.warn("Exception occured while loading device properties data on phase " + phase);
            e.printStackTrace();
    	}

	}
	
	
	/**
	 * Returns the second column, the Value of a SHOW ... LIKE row, from the first row. If there is
	 * no row, for example an unknown variable name, it returns null.
	 */
	private String getSimpleQueryResult(Connection connection, String query) throws SQLException {

    	PreparedStatement ps = connection.prepareStatement(query);
	    ResultSet	rs = ps.executeQuery();
    	if (!rs.next()) {
    		return null;
    	}
    	return rs.getString(2);
	}
	
	
    /**
     * Builds the identity column list 0..columnCount-1 so that every column read is kept; for
     * example, columnCount 3 gives {0, 1, 2}.
     */
    private boolean getQueryInfo(String phase, Connection connection, String query, int columnCount, String param, Collection<Object> deviceProperties) {
    	int columnList[] = new int[columnCount];
    	for (int i = 0; i < columnCount; i++) {
    		columnList[i] = i;
    	}
    	return getQueryInfo(phase, connection, query, columnCount, columnList, param, deviceProperties);
    }


    /**
     * Works in two passes: it first reads the first columnCount columns of every row into a
     * String[], then copies only the columns flagged in columnMask into the output table. It
     * returns false and adds nothing when any exception occurs.
     */
    private boolean getQueryInfo(String phase, Connection connection, String query, int columnCount, int[] columnList, String param, Collection<Object> deviceProperties) {

    	boolean result = true;

    	// Position k is flagged when it appears in columnList. Indices outside 0..columnCount-1
    	// never match, and duplicates flag the same position once; in either case the trailing
    	// cells of each output row stay null and are later turned into empty strings.
    	boolean[] columnMask = new boolean[columnCount];
    	for (int k = 0; k < columnCount; k++) {
    		columnMask[k] = false;
       		for (int n: columnList) {
        		if (k == n) {columnMask[k] = true;}
       		}
    	}

	    try {
			ArrayList<String[]> resultList = new ArrayList<String[]>();

	    	PreparedStatement ps = connection.prepareStatement(query);
		    ResultSet	rs = ps.executeQuery();

		    while(rs.next()) {
		    	String[] tab = new String[columnCount];
		    	for (int i=0; i < columnCount; i++) {
		    		tab[i] = rs.getString(i+1);
		    	}
		    	resultList.add(tab);
		    }

		    int sizeList = resultList.size();
		    int columnCountE = columnList.length;
		    // The width comes from columnList.length, while the copy below fills cells in
		    // ascending column order, whatever the order of columnList.
		    String[][] tab = new String[sizeList][columnCountE];

		    for (int i = 0; i < sizeList; i++) {
		    	int k = 0;
		    	for (int j = 0; j < columnCount; j++) {
		       		if (columnMask[j]) {tab[i][k++] = resultList.get(i)[j];}
		    	}
		    }

		    // A query that returns no rows still adds an entry, holding a zero-length table.
		    Object[] objTable = { "db", param, tab };
		    deviceProperties.add(objTable);

	    } catch (Exception e){
	            logger.warn("Exception occured while loading device properties data on phase " + phase);
	            e.printStackTrace();
	            result = false;
	    }

	    return result;

    }
    
    
	/**
	 * Collects the first column of every row. On an SQLException it logs the phase and returns
	 * whatever was collected so far, which may be an empty list but is never null.
	 */
	private ArrayList<String> getSimpleQueryInfo(String phase, Connection connection, String query) {

		ArrayList<String> resultList = new ArrayList<String>();

	    try {
	    	PreparedStatement ps = connection.prepareStatement(query);
		    ResultSet	rs = ps.executeQuery();

		    while(rs.next()) {
		    	resultList.add(rs.getString(1));
		    }
	
	    } catch (SQLException e){
	            logger.warn("Exception occured while loading device properties data on phase " + phase);
	            e.printStackTrace();
	    }

	    return resultList;

	}
	
	
	/**
	 * Adds one entry of {schema name, formatted size} rows under the param key. It then adds one
	 * SHOW TABLE STATUS entry per schema, keyed as param plus "-" plus the schema name, for
	 * example "databases-test".
	 */
	private void getDatabasesInfo(String phase, Connection connection, String param, Collection<Object> deviceProperties) {
	
		ArrayList<String> databasesNames = new ArrayList<String>();
		databasesNames = getSimpleQueryInfo(phase, connection, "SHOW DATABASES");
		
		ArrayList<String[]> databasesSizes = new ArrayList<String[]>();
		for (String databaseName:databasesNames) {
			// The aggregate SUM query returns one row even for a schema with no tables; that row's
			// value is NULL, which convertUnits turns into "N/A". Backslashes and single quotes in
			// the name are doubled before it is placed inside the quoted literal.
			String[] size = {databaseName, convertUnits((String)getSimpleQueryInfo(phase, connection, "SELECT sum((data_length + index_length)) \"Size\" FROM information_schema.TABLES WHERE table_schema = '"+databaseName.replace("\\", "\\\\").replace("'", "''")+"';").get(0))};
			databasesSizes.add(size);
		}

	    // toArray yields an Object[] of String[] rows, the same shape as the other table entries,
	    // so the null-cleanup loop handles it too.
	    Object[] objTable = { "db", param, databasesSizes.toArray() };
	    deviceProperties.add(objTable);
	    
	    for (String[] row : databasesSizes) {
	    	// Keeps these seven zero-based positions of the first 18 columns, so the server's
	    	// column order decides which fields are kept.
	    	int[] columnList = {0, 1, 4, 6, 8, 11, 12};
	    	String dbName = row[0];
	    	String databaseParam = param + "-" + dbName;
			// Backticks in the name are doubled so the name stays a single quoted identifier.
			getQueryInfo(phase, connection, "SHOW TABLE STATUS FROM `"+dbName.replace("`", "``")+"`", 18, columnList, databaseParam, deviceProperties);
	    }

	}
	

	/**
	 * Turns a byte count into a whole number of B, kB, MB or GB, dividing by 1024 per step and
	 * stopping at GB. Values up to 560 stay in bytes, so "300" gives "300 B". Values from 561 to
	 * 1560 become 1 of the next unit, so "1000" gives "1 kB (1000 B)". Otherwise the remainder
	 * modulo 1024 picks the rounding: "2500" has remainder 452 and is floored to "2 kB (2500 B)",
	 * while "5000" has remainder 904 and is rounded up to "5 kB (5000 B)".
	 */
	private String convertUnits(String bytes) {
		float size;
		int unit = -1;  // -1 - bytes; 0 - Kb; 1 - Mb; 2 - Gb
        if (bytes != null) {
			size = Float.parseFloat(bytes);
			while (size > 560 && unit != 2) { 
				if (size <= 1560) {
					size = 1;
					unit++;
					break;
				}
				if (size % 1024 > 24 && size % 1024 <= 560) {
					size = size / 1024;
					size = (float) Math.floor(size);
					unit++;
				} else {
					size = size / 1024;
					size = (float) Math.ceil(size);
					unit++;
				}
			}
			
			// Float.toString of a whole number below 10^7 ends in ".0", so dropping the last two
			// characters leaves the integer digits; 5.0 becomes "5".
			String result = Float.toString(size).substring(0, Float.toString(size).length()-2);

			if (unit == -1) result += " B";
			else if (unit == 0) result += " kB";
			else if (unit == 1) result += " MB";
			else if (unit == 2) result += " GB";
			
			// Any converted value also shows the raw byte string in parentheses.
			if (unit != -1) result += " ("+bytes+" B)";

			return result;
			
        } else return "N/A";
	}


    /*
     * (non-Javadoc)
     * 
     * @see
     * module.CounterTemplateProvider#getCommonCounterTemplatesV2()
     */
    public Collection<CounterTemplateDTO> getCommonCounterTemplatesV2() {
        // No common templates are offered; callers receive null rather than an empty collection.
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * CounterTemplateProvider#getDeviceCounterTemplatesV2()
     */
    public Collection<CounterTemplateDTO> getDeviceCounterTemplatesV2() {

        // Builds twelve templates, one per global status variable. Each one is read with a
        // single-value query against information_schema.GLOBAL_STATUS.
        final Collection<CounterTemplateDTO> result = new ArrayList<CounterTemplateDTO>();
        String counterType = null;
        HashMap<String, String> params = null;
    	CounterTemplateDTO template = null;

        // The counter type must match the name registered in initializeCounters so that the
        // templates run on MySQLCounter.
        counterType = MySQLCounter.getName();

    	// Every template repeats the same numeric and flag arguments; only the display name and
    	// the sqlQuery parameter change from one template to the next.
    	params = new HashMap<String, String>();
    	params.put("sqlQuery", "select VARIABLE_VALUE from information_schema.GLOBAL_STATUS where VARIABLE_NAME = 'Connections'");
    	template = CounterHelper.makeCounterTemplateMultiParams("Connections", -1, -1, 1, 0f, 0f, 0f, 0f, -1, "10", "count", 300000, counterType, params, false, false);
    	result.add(template);

    	params = new HashMap<String, String>();
    	params.put("sqlQuery", "select VARIABLE_VALUE from information_schema.GLOBAL_STATUS where VARIABLE_NAME = 'Bytes_received'");
    	template = CounterHelper.makeCounterTemplateMultiParams("Bytes received", -1, -1, 1, 0f, 0f, 0f, 0f, -1, "10", "count", 300000, counterType, params, false, false);
    	result.add(template);

    	params = new HashMap<String, String>();
    	params.put("sqlQuery", "select VARIABLE_VALUE from information_schema.GLOBAL_STATUS where VARIABLE_NAME = 'Bytes_sent'");
    	template = CounterHelper.makeCounterTemplateMultiParams("Bytes sent", -1, -1, 1, 0f, 0f, 0f, 0f, -1, "10", "count", 300000, counterType, params, false, false);
    	result.add(template);

    	params = new HashMap<String, String>();
    	params.put("sqlQuery", "select VARIABLE_VALUE from information_schema.GLOBAL_STATUS where VARIABLE_NAME = 'Threads_created'");
    	template = CounterHelper.makeCounterTemplateMultiParams("Threads created", -1, -1, 1, 0f, 0f, 0f, 0f, -1, "10", "count", 300000, counterType, params, false, false);
    	result.add(template);

    	params = new HashMap<String, String>();
    	params.put("sqlQuery", "select VARIABLE_VALUE from information_schema.GLOBAL_STATUS where VARIABLE_NAME = 'Threads_running'");
    	template = CounterHelper.makeCounterTemplateMultiParams("Threads running", -1, -1, 1, 0f, 0f, 0f, 0f, -1, "10", "count", 300000, counterType, params, false, false);
    	result.add(template);

    	params = new HashMap<String, String>();
    	params.put("sqlQuery", "select VARIABLE_VALUE from information_schema.GLOBAL_STATUS where VARIABLE_NAME = 'Queries'");
    	template = CounterHelper.makeCounterTemplateMultiParams("Queries", -1, -1, 1, 0f, 0f, 0f, 0f, -1, "10", "count", 300000, counterType, params, false, false);
    	result.add(template);

		params = new HashMap<String, String>();
    	params.put("sqlQuery", "select VARIABLE_VALUE from information_schema.GLOBAL_STATUS where VARIABLE_NAME = 'Questions'");
    	template = CounterHelper.makeCounterTemplateMultiParams("Questions", -1, -1, 1, 0f, 0f, 0f, 0f, -1, "10", "count", 300000, counterType, params, false, false);
    	result.add(template);

		params = new HashMap<String, String>();
    	params.put("sqlQuery", "select VARIABLE_VALUE from information_schema.GLOBAL_STATUS where VARIABLE_NAME = 'Qcache_free_memory'");
    	template = CounterHelper.makeCounterTemplateMultiParams("Query cache free memory", -1, -1, 1, 0f, 0f, 0f, 0f, -1, "10", "count", 300000, counterType, params, false, false);
    	result.add(template);

		params = new HashMap<String, String>();
    	params.put("sqlQuery", "select VARIABLE_VALUE from information_schema.GLOBAL_STATUS where VARIABLE_NAME = 'Select_full_join'");
    	template = CounterHelper.makeCounterTemplateMultiParams("Select full join", -1, -1, 1, 0f, 0f, 0f, 0f, -1, "10", "count", 300000, counterType, params, false, false);
    	result.add(template);

		params = new HashMap<String, String>();
    	params.put("sqlQuery", "select VARIABLE_VALUE from information_schema.GLOBAL_STATUS where VARIABLE_NAME = 'Select_full_range_join'");
    	template = CounterHelper.makeCounterTemplateMultiParams("Select full range join", -1, -1, 1, 0f, 0f, 0f, 0f, -1, "10", "count", 300000, counterType, params, false, false);
    	result.add(template);

		params = new HashMap<String, String>();
    	params.put("sqlQuery", "select VARIABLE_VALUE from information_schema.GLOBAL_STATUS where VARIABLE_NAME = 'Select_range_check'");
    	template = CounterHelper.makeCounterTemplateMultiParams("Select range check", -1, -1, 1, 0f, 0f, 0f, 0f, -1, "10", "count", 300000, counterType, params, false, false);
    	result.add(template);

		params = new HashMap<String, String>();
    	params.put("sqlQuery", "select VARIABLE_VALUE from information_schema.GLOBAL_STATUS where VARIABLE_NAME = 'Slow_queries'");
    	template = CounterHelper.makeCounterTemplateMultiParams("Slow queries", -1, -1, 1, 0f, 0f, 0f, 0f, -1, "10", "count", 300000, counterType, params, false, false);
    	result.add(template);

		params = new HashMap<String, String>();
    	params.put("sqlQuery", "select VARIABLE_VALUE from information_schema.GLOBAL_STATUS where VARIABLE_NAME = 'INNODB_BUFFER_POOL_PAGES_FREE'");
    	template = CounterHelper.makeCounterTemplateMultiParams("Free InnoDB buffer pool pages", -1, -1, 1, 0f, 0f, 0f, 0f, -1, "10", "count", 300000, counterType, params, false, false);
    	result.add(template);

        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see module.MoSpecificDataAware#getMoSpecificData()
     */
    public Collection<ManagedObjectSpecificDataDTO> getMoSpecificData() {
        // Returns the four parameter definitions in display order: host, port, user, password.
        // Their codes are the ones loadManagedObjectPropertiesData and testConnection look up.
        // Only host and port get default values, and the password is flagged to be shown masked.
        final Collection<ManagedObjectSpecificDataDTO> result = new ArrayList<ManagedObjectSpecificDataDTO>();
        ManagedObjectSpecificDataDTO mosd = null;

        mosd = new ManagedObjectSpecificDataDTO();
        mosd.setDataOrder(1);
        mosd.setCode(DB_HOST[0]);
        mosd.setName(DB_HOST[1]);
        mosd.setValue(DB_HOST[2]);
        result.add(mosd);

        mosd = new ManagedObjectSpecificDataDTO();
        mosd.setDataOrder(2);
        mosd.setCode(DB_PORT[0]);
        mosd.setName(DB_PORT[1]);
        mosd.setValue(DB_PORT[2]);
        result.add(mosd);

        mosd = new ManagedObjectSpecificDataDTO();
        mosd.setDataOrder(3);
        mosd.setCode(DBA_USER[0]);
        mosd.setName(DBA_USER[1]);
        result.add(mosd);

        mosd = new ManagedObjectSpecificDataDTO();
        mosd.setDataOrder(4);
        mosd.setCode(DBA_PASSWORD[0]);
        mosd.setName(DBA_PASSWORD[1]);
        // Only the password definition is marked for masked display; the user name is shown as
        // plain text.
        mosd.setDisplayAsPassword(true);
        result.add(mosd);

        return result;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * module.PluginConnectionTestProvider#testConnection(java.
     * util.Collection)
     */
    public String testConnection(
            Collection<ManagedObjectSpecificDataDTO> pluginParameters) {
        // Parses the parameters the same way as the loader, but missing ones default to empty
        // strings instead of null. It then opens a connection and closes it at once, and returns
        // the success text unless one of the catch blocks has replaced it with a failure message.
        String result = "Connection was successfully verified.";
        String host = "";
        String user = "";
        String password = "";
        String port = "";
        for (ManagedObjectSpecificDataDTO mosdDTO : pluginParameters) {
            if (DBA_PASSWORD[0].equals(mosdDTO.getCode())) {
                password = mosdDTO.getValue();
            } else if (DBA_USER[0].equals(mosdDTO.getCode())) {
                user = mosdDTO.getValue();
            } else if (DB_HOST[0].equals(mosdDTO.getCode())) {
                host = mosdDTO.getValue();
            } else if (DB_PORT[0].equals(mosdDTO.getCode())) {
                port = mosdDTO.getValue();
            }
        }

        Connection connection = null;
        try {
            Class.forName(driver);
            Properties pty = new Properties();
            pty.put("user", user);
            pty.put("password", password);
            DriverManager.setLoginTimeout(60);
            // This is the same URL format as getConnection: host and port only, with no default
            // schema.
            String connectionStr = "jdbc:mysql://"+host+":"+port;

            connection = DriverManager.getConnection(connectionStr, pty);
        } catch (ClassNotFoundException e) {
            logger.error("Could not find the database driver: " + e.getMessage());
            result = "Connection verification failed for MySQL. Could not find the database driver: "
                + e.getMessage();
        } catch (SQLException e) {
            logger.error("Could not connect to the database: " + e.getMessage());
            result = "Connection verification failed for MySQL. Could not connect to the database: "
                    + e.getMessage();
        } catch (Throwable t) {
            logger.error("Other error: " + t.getMessage());
            result = "Connection verification failed for MySQL: " + t.getMessage();
        } finally {
            // The finally block closes the connection whether or not verification succeeded, as
            // long as it was opened.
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

    /**
     * Probes the device address with MySQLTester.simpleTest. On success it offers the parameter
     * template with the host prefilled and marks the result as requiring configuration, because
     * user and password still have to be entered.
     */
    @Override
    public Collection<CredentialLessDiscoveredResponseDTO> credentialLessDiscover(
            IPDeviceDTO host) {
        CredentialLessDiscoveredResponseDTO result = new CredentialLessDiscoveredResponseDTO();

        if (new MySQLTester().simpleTest(host.getNmsDevice().getAddress())) {
            result.setCredentialLessDiscoveryStatus(CredentialLessDiscoveredStatus.FOUND_BUT_REQUIRES_CONFIGURATION);
            result.setSpecificParameters(getMoSpecificData());

            for (Object o : result.getSpecificParameters()) {
                ManagedObjectSpecificDataDTO mosp =
                        (ManagedObjectSpecificDataDTO) o;
                // The host parameter is found by its display name, DB_HOST[1], rather than by its
                // code, and only the first match is changed.
                if (mosp.getName().equals(MySQLDatabaseApplication.DB_HOST[1])) {
                    mosp.setValue((host.getNmsDevice().getAddress()));
                    break;
                }
            }
            result.setSuggestedObjectName("MySQL Database");
        } else {
            result.setCredentialLessDiscoveryStatus(CredentialLessDiscoveredStatus.NOT_FOUND);
        }

        // Both branches return a list containing exactly one result.
        return Arrays.asList(result);
    }
}
