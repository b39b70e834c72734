/*
 * Reports whether a named column exists in a named table of the connected database's current
 * schema. Both names come from the comma-separated "value" property. The driver name picks one of
 * three catalog queries, and the result is true when its count is above zero.
 */
package com.brireria.commons.updater.conditions;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ColumnExistsCondition extends AbstractCondition {
	/**
	 * Both sides are upper-cased here, and OWNER = USER limits the lookup to the connecting user's
	 * schema.
	 */
	private static String ORACLE_TABLE_COLUMN_LOOKUP_QUERY =
			"SELECT COUNT(*) FROM ALL_TAB_COLUMNS WHERE table_name = UPPER(?) AND column_name = UPPER(?) AND OWNER = USER";
	private static String MYSQL_TABLE_COLUMN_LOOKUP_QUERY =
			"SELECT COUNT(*) FROM information_schema.COLUMNS WHERE table_schema = DATABASE() AND UPPER(table_name) = ? AND UPPER(column_name) = ?";
	private static String MSSQL_TABLE_COLUMN_LOOKUP_QUERY =
			"select count(*) from INFORMATION_SCHEMA.COLUMNS where upper(table_name) = ? AND upper(column_name) = ?";
    private final int TABLE_INDEX = 0;
    private final int COLUMN_INDEX = 1;

    @Override
	public Boolean execute(Connection connection) throws SQLException {
		Boolean exists = false;
		String tableName = null;
		String columnName = null;
		String property = getProperty("value");
		if (property != null) {
			// The "value" property must hold "table, column". For "orders , customer_id" this
			// yields ORDERS and CUSTOMER_ID, and any parts after the second are ignored.
			String[] parts = property.split(",");
			if (parts.length > 1) {
				tableName = parts[TABLE_INDEX].trim().toUpperCase();
				columnName = parts[COLUMN_INDEX].trim().toUpperCase();
			}
		}
		// Both names are required. "orders," splits into a single part and " ,id" gives an empty
		// table name, so each ends in the RuntimeException below.
		if (tableName == null || tableName.trim().isEmpty() ||
				columnName == null || columnName.trim().isEmpty()) {
			logger.error("Condition checking failed in order to insufficient parameters - expected [table_name, column_name].");
			throw new RuntimeException("Condition checking failed in order to insufficient parameters - expected [table_name, column_name].");
		}
		String driverName = connection.getMetaData().getDriverName()
				.toLowerCase();
		String query = "";
		// The lower-cased driver name picks the dialect; a driver matching none of the three
		// leaves the query empty.
		if (driverName.contains("oracle")) {
			query = ORACLE_TABLE_COLUMN_LOOKUP_QUERY;
		} else if (driverName.contains("mysql")) {
			query = MYSQL_TABLE_COLUMN_LOOKUP_QUERY;
		} else if (driverName.contains("sql server")) {
			query = MSSQL_TABLE_COLUMN_LOOKUP_QUERY;
		}
		PreparedStatement statement = connection.prepareStatement(query);
		statement.setString(1, tableName);
		statement.setString(2, columnName);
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
