/*
 * Reports whether a constraint named by the "value" property exists. It chooses an Oracle, MySQL
 * or SQL Server catalog query from the driver name and returns true when the count is above zero.
 */
package com.brireria.commons.updater.conditions;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ConstraintExistsCondition extends AbstractCondition {
	/**
	 * The Oracle lookup matches the name exactly as given and only within the connecting user's
	 * schema, while the SQL Server one lower-cases both sides.
	 */
	private static String ORACLE_CONSTRAINT_LOOKUP_QUERY =
			"select count(*) from all_constraints where constraint_name = ? and owner = USER";
	private static String MYSQL_CONSTRAINT_LOOKUP_QUERY =
			"SELECT count(*) FROM information_schema.table_constraints WHERE CONSTRAINT_NAME = ? AND CONSTRAINT_SCHEMA = DATABASE()";
	private static String MSSQL_CONSTRAINT_LOOKUP_QUERY =
			"select count(*) from INFORMATION_SCHEMA.TABLE_CONSTRAINTS where lower(CONSTRAINT_NAME) = lower(?) ";

	@Override
	public Boolean execute(Connection connection) throws SQLException {
		Boolean exists = false;
		String driverName = connection.getMetaData().getDriverName()
				.toLowerCase();
		String query = "";
		// Any other driver leaves the query empty.
		if (driverName.contains("oracle")) {
			query = ORACLE_CONSTRAINT_LOOKUP_QUERY;
		} else if (driverName.contains("mysql")) {
			query = MYSQL_CONSTRAINT_LOOKUP_QUERY;
		} else if (driverName.contains("sql server")) {
			query = MSSQL_CONSTRAINT_LOOKUP_QUERY;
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
