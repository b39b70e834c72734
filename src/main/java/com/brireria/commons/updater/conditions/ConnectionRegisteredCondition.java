/*
 * Reports whether the connection name given in the "value" property is registered. It asks the
 * installer passed to the constructor when there is one, and otherwise counts matching rows in a
 * registry table over the given connection.
 */
package com.brireria.commons.updater.conditions;

import com.brireria.commons.updater.reports.DataSourceInstaller;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class ConnectionRegisteredCondition extends AbstractCondition {

	protected DataSourceInstaller dataSourceInstaller;
	
	public ConnectionRegisteredCondition(DataSourceInstaller dataSourceInstaller) {
		this.dataSourceInstaller = dataSourceInstaller;
	}
	
	@Override
	public Boolean execute(Connection connection) throws SQLException {
		Boolean exists = false;
		String property = getProperty("value");
		// A non-null installer takes precedence, so the connection is not queried at all.
		if (dataSourceInstaller != null) {
		    exists = dataSourceInstaller.exists(property);
		} else {
			PreparedStatement statement = connection.prepareStatement(getSql());
			statement.setString(1, property);
			ResultSet resultSet = statement.executeQuery();
			// COUNT(*) returns one row, so the result of next() is not checked.
			resultSet.next();
			exists = (resultSet.getInt(1) > 0);
			resultSet.close();
			statement.close();
		}
		return exists;
	}

	private String getSql() {
		String sql = "SELECT COUNT(*) FROM BSS_AC_CONNECTION_REGISTRY WHERE CONNECTION_NAME = ?";
		logger.info("sql: " + sql);
		return sql;
	}
}
