/*
 * Opens the local core and worker test databases through a single CoreModule that holds two c3p0
 * pools, and makes DBManager use it. coreModule() creates the module once per JVM and points
 * DBManager at it on every call. The helpers then take their connections from DBManager. Each
 * helper closes its connection when done, so every call borrows a fresh one from the pool.
 */
package com.brireria.eNmsWorkers;

import com.brireria.eNetworkManagementSystem.db.utils.DBManager;
import com.brireria.eNmsWorkers.core.utils.CoreModule;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import com.mchange.v2.c3p0.ComboPooledDataSource;

/**
 * The core and worker test databases on the local MariaDB (made by bin/create-databases
 * enms_test), reached the way the workers reach theirs: a core module with c3p0 pools, set as the
 * DBManager's core reference.
 */
public class TestDatabases {

	/**
	 * Shared by every test class in the JVM and never closed, so the pools outlive single tests.
	 */
	private static CoreModule coreModule;

	/**
	 * Synchronized so that callers on several threads create only one module. Every call sets
	 * DBManager's core reference again, so after any call DBManager points at this module.
	 */
	public static synchronized CoreModule coreModule() throws Exception {
		if (coreModule == null) {
			coreModule = new CoreModule();
			coreModule.setCoreDataSource(dataSource("enms_test_core"));
			coreModule.setWorkerDataSource(dataSource("enms_test_worker"));
		}
		DBManager.setCoreReference(coreModule);
		return coreModule;
	}

	/**
	 * Both databases use the same server, user and password and differ only in the database name.
	 */
	private static ComboPooledDataSource dataSource(String database) throws Exception {
		ComboPooledDataSource dataSource = new ComboPooledDataSource();
		dataSource.setDriverClass("com.mysql.cj.jdbc.Driver");
		dataSource.setJdbcUrl("jdbc:mysql://127.0.0.1:3306/" + database);
		dataSource.setUser("enms");
		dataSource.setPassword("enms");
		return dataSource;
	}

	/**
	 * Runs the statements on the worker database.
	 */
	public static void onWorker(String... sql) throws Exception {
		// Called first so the statements work even when no test has set up DBManager yet.
		coreModule();
		run(DBManager.getWorkerConnection(), sql);
	}

	/**
	 * Runs the statements on the core database.
	 */
	public static void onCore(String... sql) throws Exception {
		coreModule();
		run(DBManager.getCoreConnection(), sql);
	}

	/**
	 * Runs the statements in order on one statement object. The first failure stops the rest, and
	 * the connection is still closed.
	 */
	private static void run(Connection connection, String... sql) throws SQLException {
		try {
			Statement statement = connection.createStatement();
			for (String each : sql) {
				statement.execute(each);
			}
			statement.close();
		} finally {
			connection.close();
		}
	}

	/**
	 * The number the query (a count) answers on the worker database.
	 */
	public static long countOnWorker(String sql) throws Exception {
		// This does not call coreModule() itself, so DBManager must already hold the test module,
		// for instance from onWorker or from a test's setup.
		return count(DBManager.getWorkerConnection(), sql);
	}

	/**
	 * Waits up to 15 s for the count to reach the number, and asserts it.
	 */
	public static void waitForWorker(long count, String sql) throws Exception {
		// Polls every 200 ms until the count reaches the number or 15 s pass. The final check is
		// exact, so a count above the number fails too; for example, 3 rows when 2 are wanted
		// fails at once.
		long end = System.currentTimeMillis() + 15000;
		while (countOnWorker(sql) < count && System.currentTimeMillis() < end) {
			Thread.sleep(200);
		}
		org.junit.Assert.assertEquals(count, countOnWorker(sql));
	}

	public static long countOnCore(String sql) throws Exception {
		return count(DBManager.getCoreConnection(), sql);
	}

	/**
	 * Returns the first column of the first row. A query that returns no rows makes getLong throw.
	 */
	private static long count(Connection connection, String sql) throws SQLException {
		try {
			java.sql.ResultSet resultSet = connection.createStatement().executeQuery(sql);
			resultSet.next();
			return resultSet.getLong(1);
		} finally {
			connection.close();
		}
	}
}
