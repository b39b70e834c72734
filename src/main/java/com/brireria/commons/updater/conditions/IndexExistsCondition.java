/*
 * Reports whether an index named by the "value" property exists. It picks a catalog query for
 * Oracle, MySQL or SQL Server from the lower-cased driver name and returns true when the count is
 * above zero.
 */
package com.brireria.commons.updater.conditions;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class IndexExistsCondition extends AbstractCondition {
	/**
	 * Matches the exact name, limited to indexes owned by the connecting user.
	 */
	private static String ORACLE_INDEX_LOOKUP_QUERY =
			"select count(*) from all_indexes where index_name = ? and owner = USER";
	/**
	 * On MySQL the value is compared with INDEX_NAME of the current database's index statistics.
	 */
	private static String MYSQL_INDEX_LOOKUP_QUERY =
			"SELECT COUNT(*) FROM information_schema.statistics WHERE INDEX_NAME = ? AND TABLE_SCHEMA = DATABASE()";
	/**
	 * The join with sys.tables counts only indexes on user tables, and the name comparison ignores
	 * case.
	 */
	private static String MSSQL_INDEX_LOOKUP_QUERY =
			"SELECT count(*) FROM sys.indexes i INNER JOIN sys.tables t ON i.object_id = t.object_id where lower(i.name) = lower(?) ";

	@Override
	public Boolean execute(Connection connection) throws SQLException {
		Boolean exists = false;
		String driverName = connection.getMetaData().getDriverName()
				.toLowerCase();
		String query = "";
		if (driverName.contains("oracle")) {
			query = ORACLE_INDEX_LOOKUP_QUERY;
		} else if (driverName.contains("mysql")) {
			query = MYSQL_INDEX_LOOKUP_QUERY;
		} else if (driverName.contains("sql server")) {
			query = MSSQL_INDEX_LOOKUP_QUERY;
		}
		PreparedStatement statement = connection.prepareStatement(query);
		statement.setString(1, getProperty("value"));
		ResultSet resultSet = statement.executeQuery();

		// Anything other than a positive count, including no row at all, leaves the result false.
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
