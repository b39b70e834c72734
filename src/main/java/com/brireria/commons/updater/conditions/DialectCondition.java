/*
 * True when the lower-cased driver name contains the "value" property, so a value such as "mysql"
 * must be lower case.
 */
package com.brireria.commons.updater.conditions;

import java.sql.Connection;
import java.sql.SQLException;

public class DialectCondition extends AbstractCondition {

	@Override
	public Boolean execute(Connection connection) throws SQLException {
		return connection.getMetaData()
				.getDriverName().toLowerCase().contains(getProperty("value"));
	}
}
