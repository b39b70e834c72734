/*
 * Checks MySQL tables for corruption on a managed object's database server and returns a text
 * report. listTables first copies connection settings from the object's specific data into
 * instance fields, so it must run before getConnection reads them. It then runs CHECK TABLE on
 * every table of one named schema, or of every schema that SHOW DATABASES lists, through
 * checkSchema. Tables whose status is not one of the accepted messages become report lines. The
 * fields are not reset between calls, so a code missing from a later object keeps the value from
 * the earlier call.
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
public class ListTablesAction {

    /**
     * Index 0 is the specific-data code matched in loadManagedObjectPropertiesData; the other
     * elements are not read in this class.
     */
    static final String[] DBA_USER = { "dbUsername", "DBA user" }; //$NON-NLS-2$ //$NON-NLS-1$
    static final String[] DBA_PASSWORD = { "dbPassword", "DBA password" }; //$NON-NLS-2$ //$NON-NLS-1$
    static final String[] DB_HOST = { "host", "Host", "%IP%" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    static final String[] DB_PORT = { "port", "Port", "3306" };

    
    /**
     * Loaded by name in getConnection before DriverManager is asked for a connection.
     */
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
    private static final Logger logger = Logger.getLogger(ListTablesAction.class);

    public String listTables(ManagedObjectDTO mo, String database) {
	// An empty name is treated like null, so it checks all schemas rather than querying a schema
	// named by the empty string.
	if (database != null && database.isEmpty()) {
	    database = null;
	}

	String result = "";

	// Fills host, port, user and pass, which the next line passes to getConnection.
	loadManagedObjectPropertiesData(mo);

	// getConnection returns null on failure instead of throwing, and try-with-resources skips
	// close for a null resource.
	try (final Connection connection = getConnection(host, port, driver, user, pass)) {

	    if (connection != null) {
		if (database == null) {

		    // Column 1 of each row is a schema name; each schema's report is appended in the order
		    // returned.
		    PreparedStatement ps = connection.prepareStatement("show databases;");
		    ResultSet rs = ps.executeQuery();

		    while (rs.next()) {
			final String schema = rs.getString(1);

			result += checkSchema(connection, schema);
		    }
		} else {
		    result = checkSchema(connection, database);
		}

	    } else {
		// The cause is only in the log written by getConnection, not in this message.
		result = "Error : connection could not be aquired with given application settings.";
	    }

	} catch (SQLException e) {
	    // An SQLException from SHOW DATABASES or a CHECK TABLE ends the whole run, and any lines
	    // already collected are dropped.
	    return String.format("Error : %s", e.getMessage());
	}
	// An empty report also covers a server with no schemas or tables.
	if (result.isEmpty()) {
	    result = "There are no corrupt tables.";
	}
	return result;
    }

    private String checkSchema(Connection connection, String schema) throws SQLException {
	String result = "";
	// Column 1 of SHOW TABLE STATUS is the table name, read in the loop below.
	PreparedStatement ps = connection.prepareStatement("show table status from " + quoteIdentifier(schema));
	ResultSet rs;
	
	// An unknown schema makes this query fail; the text is returned instead of thrown, so in the
	// all-schemas loop it is simply concatenated into the report.
	try {
	    rs = ps.executeQuery();
	} catch (SQLException e) {
	    return "Schema does not exist";
	}

	while (rs.next()) {
	    final String table = rs.getString(1);
	    PreparedStatement ps2 = connection.prepareStatement("check table " + quoteIdentifier(schema) + "."
		    + quoteIdentifier(table));
	    ResultSet rs2 = ps2.executeQuery();
	    // Only the first row of CHECK TABLE is read; column 4 is its Msg_text.
	    rs2.next();
	    String status = rs2.getString(4);
	    // Statuses are compared in lower case, so "OK" passes; any other text, such as a
	    // corruption message, adds the table to the report.
	    if (!status.toLowerCase().equals("ok")
		    && !status.toLowerCase().equals("table is already up to date")
		    && !status.toLowerCase().equals("the storage engine for the table doesn't support check")
		    && !status.toLowerCase().equals("you can't use locks with log tables.")) {

		// For example, schema shop and table orders yield "shop.orders\tStatus: " followed by the
		// message and a newline.
		result += schema + "." + rs.getString(1) + "\tStatus: " + rs2.getString(4) + "\n";

	    }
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
	    // This login timeout is a DriverManager-wide setting of 60 seconds, not one for this
	    // connection only.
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
	    logger.info("Other error: " + ex.getMessage());
	    logger.info("Load MySQL Properties Data - ERROR");
	    return connection;
	}
    }

}
