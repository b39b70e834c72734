/*
 * Reports whether the table named by the "value" property exists. It chooses an Oracle, MySQL or
 * SQL Server catalog query by driver name and returns true for a count above zero.
 */
package com.brireria.commons.updater.conditions;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class TableExistsCondition extends AbstractCondition {
	/**
	 * Matches the exact name in ALL_ALL_TABLES, limited to tables owned by the connecting user.
	 */
	private static String ORACLE_TABLE_LOOKUP_QUERY =
			"select count(*) from ALL_ALL_TABLES where TABLE_NAME = ? AND OWNER = USER";
	private static String MYSQL_TABLE_LOOKUP_QUERY =
			"SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = DATABASE() and table_name = ?";
	/**
	 * Only this lookup lowers both sides, so here the match ignores case.
	 */
	private static String MSSQL_TABLE_LOOKUP_QUERY =
			"select count(*) from INFORMATION_SCHEMA.TABLES where lower(TABLE_NAME) = lower(?) ";

	@Override
	public Boolean execute(Connection connection) throws SQLException {
		Boolean exists = false;
		String driverName = connection.getMetaData().getDriverName()
				.toLowerCase();
		String query = "";
		// Any other driver leaves the query empty.
		if (driverName.contains("oracle")) {
			query = ORACLE_TABLE_LOOKUP_QUERY;
		} else if (driverName.contains("mysql")) {
			query = MYSQL_TABLE_LOOKUP_QUERY;
		} else if (driverName.contains("sql server")) {
			query = MSSQL_TABLE_LOOKUP_QUERY;
		}
		PreparedStatement statement = connection.prepareStatement(query);
		statement.setString(1, getProperty("value"));
		ResultSet resultSet = statement.executeQuery();

		if (resultSet.next()) {
			if (resultSet.getInt(1) > 0) {
				exists = true;
			}
		}
		resultSet.close();
		statement.close();
		return exists;
	}
}
