/*
 * Inserts one row whose table, column list and value list come from the task properties. Values
 * containing the {vx_updater_blob} marker go through the prepared-statement path of the base
 * class; all others are sent as one literal insert statement.
 */
package com.brireria.commons.updater.tasks;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

public class InsertRowTask extends AbstractBlobSupportTask {

    private static Logger logger = Logger.getLogger(InsertRowTask.class);
    private String tableNameParam;
    private String namesParam;
    private String valuesParam;

    @Override
    protected void execute(Connection connection) throws SQLException {
        tableNameParam = properties.get("table.name");
        namesParam = properties.get("col.names");
        valuesParam = properties.get("col.values");
        prepareValues(valuesParam);

        if (valuesParam.contains("{vx_updater_blob}")) {
            executePrepared(connection);
        } else {
            executeBatch(connection);
        }
    }

    /**
     * The value text is placed into the SQL as written, so it must already be valid SQL literals,
     * e.g. names "a,b" and values "1,'x'" give insert into T(a,b) values (1,'x').
     */
    protected void executeBatch(Connection connection) throws SQLException {
        StringBuilder sedBuilder = new StringBuilder();
        sedBuilder.append("insert into ").append(tableNameParam).append("(").append(namesParam);
        sedBuilder.append(") values (").append(valuesParam).append(")");

        Statement st = connection.createStatement();
        st.addBatch(sedBuilder.toString());
        logger.debug("sql: " + sedBuilder.toString());
        st.executeBatch();
    }

    /**
     * Builds one ? placeholder per entry of colValues and closes the parenthesis after the last
     * one, e.g. three values give values (?,?,?).
     */
    protected String constructStatement() {
        StringBuilder sedBuilder = new StringBuilder();
        sedBuilder.append("insert into ").append(tableNameParam).append("(").append(namesParam);
        sedBuilder.append(") values (");
        for (int i = 0; i < colValues.size(); i++) {
            sedBuilder.append("?");
            if (colValues.size() > i + 1) {
                sedBuilder.append(",");
            } else {
                sedBuilder.append(")");
            }
        }

        return sedBuilder.toString();
    }

}
