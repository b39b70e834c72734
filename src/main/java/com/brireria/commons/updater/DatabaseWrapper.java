/*
 * Records which update tasks have run in a VX_UPDATES table keyed by ID and APPLICATION. The
 * constructor reads Hibernate-style connection properties, loads the driver class and creates the
 * table with the DDL for the configured dialect, treating an "already exists" error as success.
 * evictOldTasks reads the table and removes from the caller's list the tasks that need not run
 * again, and saveTasksToDb upserts the status and timestamps of executed tasks. Dialects are
 * chosen by substring checks for "Oracle", "MySQL" and "SQLServerDialect"; any other dialect
 * creates and writes nothing. Connections come from getConnection, which reuses the conn field
 * while it is open.
 */
package com.brireria.commons.updater;

import com.brireria.commons.updater.tasks.AbstractTask;

import java.io.ByteArrayInputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * Utility class responsible for
 * keeping track of executed update tasks in the VX_UPDATES table
 */
public class DatabaseWrapper {

	/**
	 * Logger
	 */
	protected Logger logger = Logger.getLogger(this.getClass());

	/**
	 * The composite primary key lets the same ID be recorded separately for different
	 * applications.
	 */
	private static String ORA_CREATE_TABLE = 
			"CREATE TABLE VX_UPDATES " +
			"(\"ID\"     NUMBER NOT NULL ENABLE," +
			"\"APPLICATION\"   VARCHAR2(32 BYTE) NOT NULL ENABLE," +
			"\"TYPE\"   VARCHAR2(255 BYTE)," +
			"\"AUTHOR\" VARCHAR2(255 BYTE)," +
			"\"STATUS\" VARCHAR2(255 BYTE)," +
			"\"TS_CREATE\" TIMESTAMP (6)," +
			"\"TS_MOD\" TIMESTAMP (6)," +
			"CONSTRAINT \"VX_UPDATES_PK\" PRIMARY KEY (\"ID\", \"APPLICATION\")" +
			")";
	private static String MYSQL_CREATE_TABLE =
			"CREATE TABLE VX_UPDATES " +
					"(" +
					"ID     bigint(20) NOT NULL," +
					"TYPE   VARCHAR(255), " +
					"AUTHOR VARCHAR(255), " +
					"STATUS VARCHAR(255), " +
					"APPLICATION VARCHAR(255)," +
					"TS_CREATE DATE, " +
					"TS_MOD DATE, " +
					"CONSTRAINT VX_UPDATES_PK PRIMARY KEY (ID, APPLICATION)" +
					")";
	private static String MSSQL_CREATE_TABLE =
			"CREATE TABLE [VX_UPDATES](" +
					"[ID] [bigint] NOT NULL," +
					"[TYPE] [varchar] (255) NULL," +
					"[AUTHOR] [varchar](255) NULL," +
					"[STATUS] [varchar](255) NULL," +
					"[APPLICATION] [varchar](255) NOT NULL," +
					"[TS_CREATE] [date] NULL," +
					"[TS_MOD] [date] NULL," +
					"CONSTRAINT [PK_VX_UPDATES] PRIMARY KEY CLUSTERED" +
					"(" +
					"\t[ID] ASC, " +
					"[APPLICATION] ASC" +
					")WITH (PAD_INDEX  = OFF, STATISTICS_NORECOMPUTE  = OFF, IGNORE_DUP_KEY = OFF, ALLOW_ROW_LOCKS  = ON, ALLOW_PAGE_LOCKS  = ON) ON [PRIMARY]" +
					") ON [PRIMARY]";

	private String jdbcDriverClass;
	private String jdbcConnectionString;
	private String user;
	private String password;
	private String dialect;

	/**
	 * Shared connection handed out by getConnection; replaced by openConnection whenever it is
	 * null or closed.
	 */
	Connection conn;


	/**
	 * propertiesString uses java.util.Properties syntax with hibernate.connection.* keys; the
	 * driver class key must be present, since Class.forName needs the name to load the driver.
	 */
	public DatabaseWrapper(String propertiesString)
			throws Exception {

		Properties props = new Properties();
		props.load(new ByteArrayInputStream(propertiesString.getBytes()));

		this.jdbcDriverClass = (String) props
				.get("hibernate.connection.driver_class");
		this.jdbcConnectionString = (String) props
				.get("hibernate.connection.url");
		this.user = (String) props
				.get("hibernate.connection.username");

		this.password = (String) props
				.get("hibernate.connection.password");
		this.dialect = props.getProperty("hibernate.dialect");

		Class.forName(this.jdbcDriverClass);

		// The table is created during construction so that later reads and writes can rely on it.
		createTable();

	}

	protected void openConnection() throws SQLException {

		conn = DriverManager.getConnection(this.jdbcConnectionString,
				this.user, this.password);

	}

	/**
	 * A failure for one task is logged and the loop goes on with the next; a failure while
	 * connecting or preparing is logged and not thrown.
	 */
	public void saveTasksToDb(Collection<AbstractTask> executedTasks) {
		Connection conn = null;
		PreparedStatement pstmt = null;
		try {
			conn = getConnection();
			if (this.dialect.contains("Oracle")) {
				// Parameters 1 and 2 select the row, 3 and 4 are the update values and 5 to 11 the
				// insert values, so id, application and status are each bound twice.
				String sql = "MERGE INTO VX_UPDATES a "
						+ "USING dual "
						+ "ON ( a.ID=? AND a.APPLICATION=?) "
						+ "WHEN MATCHED THEN UPDATE SET a.TS_MOD = ?, a.STATUS = ? "
						+ "  WHEN NOT MATCHED THEN "
						+ " INSERT (ID, APPLICATION, TYPE, AUTHOR, STATUS, TS_CREATE, TS_MOD) "
						+ "values(?,?,?,?,?,?,?)";
				pstmt = conn.prepareStatement(sql);
				Timestamp ts;
				for (AbstractTask task : executedTasks) {
					try {
						pstmt.setLong(1, task.id);
						pstmt.setString(2, task.application);
						// One timestamp per task, so a newly inserted row gets equal TS_CREATE and
						// TS_MOD.
						ts = new Timestamp((new Date()).getTime());
						pstmt.setTimestamp(3, ts);
						pstmt.setString(4, task.status);

						pstmt.setLong(5, task.id);
						pstmt.setString(6, task.application);
						pstmt.setString(7, task.type);
						pstmt.setString(8, task.author);
						pstmt.setString(9, task.status);
						pstmt.setTimestamp(10, ts);
						pstmt.setTimestamp(11, ts);
						pstmt.executeUpdate();
						logger.debug("Merged data for updateId ="
								+ task.id);
					} catch (Throwable e) {
						logger.error("Merged failed for updateId =" + task.id,
								e);
					}
				}
			} else if (this.dialect.contains("MySQL")) {
				// Here the insert values come first (1 to 7) and the ON DUPLICATE KEY update
				// values last (8 and 9).
				String sql = "INSERT INTO VX_UPDATES "
						+ "(ID, APPLICATION, TYPE, AUTHOR, STATUS, TS_CREATE, TS_MOD) "
						+ "values(?,?,?,?,?,?,?) "
						+ " ON DUPLICATE KEY "
						+ " UPDATE TS_MOD = ?, STATUS = ?";
				conn = getConnection();
				pstmt = conn.prepareStatement(sql);

				for (AbstractTask task : executedTasks) {
					try {
						Timestamp ts = new Timestamp((new Date())
								.getTime());
						pstmt.setLong(1, task.id);
						pstmt.setString(2, task.application);
						pstmt.setString(3, task.type);
						pstmt.setString(4, task.author);
						pstmt.setString(5, task.status);
						pstmt.setTimestamp(6, ts);
						pstmt.setTimestamp(7, ts);
						pstmt.setTimestamp(8, ts);
						pstmt.setString(9, task.status);
						pstmt.executeUpdate();
						logger.debug("Merged data for updateId ="
								+ task.id);
					} catch (Throwable e) {
						logger.error("Merged failed for updateId =" + task.id,
								e);
					}
				}
			} else if (this.dialect.contains("SQLServerDialect")) {
				// The source row is built from parameters 1 and 2; the trailing semicolon ends the
				// MERGE as SQL Server requires.
				String sql = "MERGE VX_UPDATES AS TARGET "
						+ " USING (select ? as ID, ? as APPLICATION) AS SOURCE "
						+ " ON (TARGET.ID = SOURCE.ID AND TARGET.APPLICATION = SOURCE.APPLICATION ) "
						+ " WHEN MATCHED THEN "
						+ " UPDATE SET TARGET.TS_MOD = ?, TARGET.STATUS = ? "
						+ " WHEN NOT MATCHED THEN "
						+ " INSERT (ID, APPLICATION, TYPE, AUTHOR, STATUS, TS_CREATE, TS_MOD)"
						+ " values(?,?,?,?,?,?,?);";
				conn = getConnection();
				pstmt = conn.prepareStatement(sql);

				for (AbstractTask task : executedTasks) {
					try {
						Timestamp ts = new Timestamp((new Date())
								.getTime());
						pstmt.setLong(1, task.id);
						pstmt.setString(2, task.application);
						pstmt.setTimestamp(3, ts);
						pstmt.setString(4, task.status);

						pstmt.setLong(5, task.id);
						pstmt.setString(6, task.application);
						pstmt.setString(7, task.type);
						pstmt.setString(8, task.author);
						pstmt.setString(9, task.status);
						pstmt.setTimestamp(10, ts);
						pstmt.setTimestamp(11, ts);
						pstmt.executeUpdate();
						logger.debug("MSSQL merged data for updateId ="
								+ task.id);
					} catch (Throwable e) {
						logger.error("MSSQL merged failed for updateId ="
								+ task.id, e);
					}
				}
			}

		} catch (Throwable e) {
			logger.error(e, e);
		} finally {
			// Statement is closed before connection; close errors are only logged.
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException e) {
					logger.warn(e);
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					logger.warn(e);
				}
			}
		}
	}

	/**
	 * A task is removed when a row with its ID and application exists, its runatstartup is "0",
	 * and it is not both runiffailed "1" and recorded as "failed".
	 */
	public void evictOldTasks(List<AbstractTask> tasks)
			throws Exception {
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			ArrayList<AbstractTask> evictList = new ArrayList<AbstractTask>();
			String getTaskSql = "select ID, APPLICATION, STATUS from VX_UPDATES order by ID";
			conn = this.getConnection();
			stmt = conn.createStatement();
			rs = stmt.executeQuery(getTaskSql);
			while (rs.next()) {
				Long id = rs.getLong(1);
				String application = rs.getString(2);
				String status = rs.getString(3);

				// A null application becomes "" so it can match tasks whose application is the
				// empty string.
				if (application == null)
					application = "";

				// already executed tasks are skipped unless they must run at startup
				// or failed and are allowed to be retried
				for (AbstractTask task : tasks) {
					// Example: row (5, "x", "failed") and task id 5, application "x", runatstartup
					// "0", runiffailed "1" keeps the task, so it runs again; the same row with
					// status "done" removes it, and runatstartup "1" always keeps it.
					if (id.equals(task.id)
							&& application.equals(task.application)
							&& task.runatstartup.equals("0")
							&& !(task.runiffailed.equals("1") && status
									.equals("failed"))) {
						evictList.add(task);
						// Stops at the first matching task, so each row adds at most one entry to
						// the removal list.
						break;
					}
				}
			}
			logger.debug(String.format("Tasks to remove: %d", evictList.size()));
			// The caller's list is changed in place.
			tasks.removeAll(evictList);

		} catch (Throwable e) {
			logger.error(e, e);
			// Unlike saveTasksToDb, a failure here is rethrown so the caller does not run tasks
			// against an unchecked list.
			throw new Exception("evictOldTasks failed",e);
		} finally {
			if (rs != null) {
				try {
					rs.close();
				} catch (SQLException e) {
					logger.warn(e);
				}
			}
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
					logger.warn(e);
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					logger.warn(e);
				}
			}
		}
	}

	/**
	 * Opens a new connection only when the cached one is missing or closed.
	 */
	public Connection getConnection() throws SQLException {

		Connection conn = null;
		if (this.conn == null || this.conn.isClosed())
			openConnection();
		conn = this.conn;

		return conn;

	}

	/**
	 * The batch holds at most one CREATE TABLE; with an unmatched dialect it is empty and
	 * executeBatch runs nothing.
	 */
	protected void createTable() throws Exception {
		Connection con = null;
		Statement stmt = null;
		try {
			con = getConnection();
			stmt = con.createStatement();
			if (this.dialect.contains("Oracle")) {
				stmt.addBatch(ORA_CREATE_TABLE);
				logger.info("createSql=" + ORA_CREATE_TABLE);
			} else if (this.dialect.contains("MySQL")) {
				stmt.addBatch(MYSQL_CREATE_TABLE);
				logger.info("createSql=" + MYSQL_CREATE_TABLE);
			} else if (this.dialect.contains("SQLServerDialect")) {
				stmt.addBatch(MSSQL_CREATE_TABLE);
				logger.info("createSql=" + MSSQL_CREATE_TABLE);
			}
			stmt.executeBatch();
			logger.info("VX_UPDATES table created");
		} catch (Throwable e) {

			// The existing table is detected from the message text: ORA-00955 for Oracle, "already
			// exists" for MySQL, and "There is already an object named" for SQL Server.
			if (e.getMessage().contains("ORA-00955")
					|| e.getMessage().contains("already exists")
					|| e.getMessage().contains("There is already an object named")) {
				logger.info("VX_UPDATES table already exists");
			} else {
				logger.error(e, e);
				throw new Exception("create VX_UDPATES table failed",e);
			}

		} finally {

			if (con != null) {
				try {
					// Closing here means the next getConnection call opens a new connection.
					con.close();
				} catch (SQLException e) {
					logger.warn(e);
				}
			}

		}
	}


}
