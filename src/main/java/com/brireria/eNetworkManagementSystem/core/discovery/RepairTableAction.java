/*
 * Repairs one MySQL table on a managed object's database server and reports the outcome as a short
 * text. Connection settings are copied from the object's specific data into instance fields before
 * getConnection reads them. The table is checked first; unless MySQL reports it missing, REPAIR
 * TABLE runs and a second CHECK TABLE decides between "Table repaired" and "Failed". Instance
 * fields are not reset between calls, so a code missing from a later object keeps the earlier
 * value.
 */
package com.brireria.eNetworkManagementSystem.core.discovery;

import com.brireria.core.dao.annotations.RawSqlSupport;
import com.brireria.eNetworkManagementSystem.core.dto.ManagedObjectDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ManagedObjectSpecificDataDTO;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Properties;

import org.apache.log4j.Logger;

@RawSqlSupport(MySQL = true)
public class RepairTableAction {

    static final String[] DBA_USER = { "dbUsername", "DBA user" }; //$NON-NLS-2$ //$NON-NLS-1$
    static final String[] DBA_PASSWORD = { "dbPassword", "DBA password" }; //$NON-NLS-2$ //$NON-NLS-1$
    static final String[] DB_HOST = { "host", "Host", "%IP%" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    static final String[] DB_PORT = { "port", "Port", "3306" };
    

    private static final String driver = "com.mysql.jdbc.Driver";
    /**
     * MySQL user password
     */
    private String pass = null;
    /**
     * MySQL username
     */
    private String user = null;
    /**
     * MySQL host[:port]
     */
    private String host = null;
    /**
     * MySQL port
     */
    private String port = null;
    /**
     * Logger object
     */
    private static final Logger logger = Logger.getLogger(RepairTableAction.class);

    public String repairTable(ManagedObjectDTO mo, String schema, String table) {

	String result = "";
	
	// Null or empty names return before any settings are loaded or a connection is opened.
	if(schema == null || table == null || schema.isEmpty() || table.isEmpty()){
	    return "Table does not exist";
	}
	
	loadManagedObjectPropertiesData(mo);
	
	// A null connection from getConnection is allowed here; try-with-resources skips close for it.
	try (final Connection connection = getConnection(host, port, driver, user, pass)) {

	    if (connection != null) {

		    // Both parts are quoted separately, so a dot inside a name stays part of that name.
		    final String qualifiedName = quoteIdentifier(schema) + "." + quoteIdentifier(table);
		    PreparedStatement ps = connection.prepareStatement("check table " + qualifiedName);
		    ResultSet rs = ps.executeQuery();
		    // Only the first row of CHECK TABLE is read; column 4 is its Msg_text.
		    rs.next();

		    String status = rs.getString(4);

		    // Matched against MySQL's message with the raw names: schema shop and table orders
		    // compare to "table 'shop.orders' doesn't exist", ignoring case.
		    if(status.equalsIgnoreCase("table '"+schema+"."+table+"' doesn't exist" )){
			result = "Table does not exist";
		    }
		    
		    else{
			// The REPAIR TABLE result set is not read; the outcome is judged only by the following
			// CHECK TABLE.
			ps = connection.prepareStatement("repair table " + qualifiedName);
			ps.executeQuery();
			ps = connection.prepareStatement("check table " + qualifiedName);
			rs = ps.executeQuery();
			rs.next();
			status = rs.getString(4);

			// The same accepted statuses as ListTablesAction count as repaired; any other message
			// gives "Failed".
			if(status.toLowerCase().equals("ok")
				    || status.toLowerCase().equals("table is already up to date")
				    || status.toLowerCase().equals("the storage engine for the table doesn't support check")
				    || status.toLowerCase().equals("you can't use locks with log tables.")) {
				result = "Table repaired";
			    }else{
				result = "Failed";
			    }
		    }
		    
	    } else {
		// The cause is only in the log written by getConnection.
		result = "Error : connection could not be aquired with given application settings.";
	    }

	} catch (SQLException e) {
	    logger.info("SQLException: "+e.getMessage());

	    // Any SQLException, whether from CHECK or REPAIR, ends the call with this text instead of
	    // throwing.
	    return String.format("Error : %s", e.getMessage());
	}
	
	return result;
    }

    /**
     * Wraps a schema or table name in backticks so it is used as a single MySQL identifier.
     */
    private static String quoteIdentifier(String name) {
	// Doubling embedded backticks keeps the name one identifier: a`b becomes `a``b`.
	return "`" + name.replace("`", "``") + "`";
    }

    /**
     * This method helps to load specific data from the given {@link ManagedObjectDTO}.
     * 
     * @param managedObject
     *            given {@link ManagedObjectDTO}
     */
    private void loadManagedObjectPropertiesData(ManagedObjectDTO managedObject) {
	logger.info("Load ManagedObject Properties Data");
	// A later entry with the same code overwrites an earlier one; entries with other codes are
	// ignored.
	for (ManagedObjectSpecificDataDTO mosdDTO : managedObject.getSpecificData()) {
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

    }

    /**
     * @param host
     *            database host
     * @param port
     *            database port
     * @param driver
     *            database driver name
     * @param user
     *            database user
     * @param pass
     *            database password
     * @return connection, or null when it could not be opened
     */
    private Connection getConnection(String host, String port, String driver, String user, String pass) {
	Connection connection = null;

	try {
	    Class.forName(driver);
	    Properties pty = new Properties();
	    pty.put("user", user);
	    pty.put("password", pass);
	    // This login timeout is a DriverManager-wide setting of 60 seconds.
	    DriverManager.setLoginTimeout(60);
	    String connectionStr = "jdbc:mysql://" + host + ":" + port;
	    connection = DriverManager.getConnection(connectionStr, pty);
	    return connection;
	} catch (ClassNotFoundException e) {
	    logger.warn("Could not find the database driver: " + e.getMessage());
	    logger.info("Load MySQL Properties Data - ERROR");
	    return connection;
	} catch (SQLException e) {
	    logger.info("Could not connect to the database: " + e.getMessage());
	    logger.info("Load MySQL Properties Data - ERROR");
	    return connection;
	} catch (Throwable ex) {
	    // Any other failure also yields null, which repairTable reports as no connection acquired.
	    logger.info("Other error: " + ex.getMessage());
	    logger.info("Load MySQL Properties Data - ERROR");
	    return connection;
	}
    }

}
