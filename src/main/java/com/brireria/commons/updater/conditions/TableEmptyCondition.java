/*
 * Returns true when the row count of the table named by "value", optionally filtered by the
 * "where.clause" property, is zero.
 */
package com.brireria.commons.updater.conditions;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

public class TableEmptyCondition extends AbstractCondition {
	private static Logger logger = Logger.getLogger(TableEmptyCondition.class);

	@Override
	public Boolean execute(Connection connection) throws SQLException {
		Boolean exists = false;
		Statement statement = connection.createStatement();
		ResultSet resultSet = statement.executeQuery(getSql());
		resultSet.next();
		exists = (resultSet.getInt(1) == 0);
		resultSet.close();
		statement.close();
		return exists;
	}

	private String getSql() {
		java.lang.StringBuilder sql = new java.lang.StringBuilder();
		// The table name and where clause are pasted into the SQL text as given rather than bound
		// as parameters, so each must be a valid SQL fragment.
		sql.append("SELECT COUNT(*) FROM ").append(getProperty("value"));
		String whereClause = getProperty("where.clause");
		if (whereClause != null){
		    sql.append(" WHERE ").append(whereClause);
		}
		logger.info("sql: " + sql.toString());
		return sql.toString();
	}
}
