/*
 * A callback that DBManager calls with a query's result set; whatever it returns goes back to the
 * caller, who casts it.
 */
package com.brireria.eNetworkManagementSystem.db.utils;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Turns the result of a query run through {@link DBManager} into the caller's objects.
 */
public interface ResultSetParser {

	Object parse(ResultSet resultSet) throws SQLException;
}
