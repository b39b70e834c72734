/*
 * Changes the length of a VARCHAR column named in the task properties, choosing the ALTER syntax
 * from the lower-cased JDBC driver name. Drivers other than SQL Server and H2 get "modify", with
 * CHAR length semantics added on Oracle. SQL Server and H2 get "alter column". On SQL Server,
 * offIndexes() first disables the indexes on the column and keeps their names in indexes, and
 * onIndexes() rebuilds them once the column has changed.
 */
package com.brireria.commons.updater.tasks;

import com.brireria.commons.updater.conditions.DialectCondition;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class ResizeColumnTask extends AbstractTask {

    private static Logger logger = Logger.getLogger(ResizeColumnTask.class);

    /**
     * Names of the indexes disabled by offIndexes(); onIndexes() reads them and then clears the
     * list within the same execute().
     */
    private ArrayList<String> indexes = new ArrayList<String>();

    @Override
    protected void execute(Connection connection) throws SQLException {
        String url = connection.getMetaData().getDriverName().toLowerCase();
        if (!url.contains("sql server") && !url.contains("h2")) {
            StringBuilder sb = new StringBuilder();
            sb.append("alter table ");
            sb.append(properties.get("table.name"));
            sb.append(" modify ");
            sb.append(properties.get("column.name"));
            sb.append(" VARCHAR(");
            sb.append(properties.get("new.size"));
            // DialectCondition is given "oracle" as its value property, and its result decides the
            // CHAR suffix, e.g. table T, column C and size 50 give alter table T modify C
            // VARCHAR(50 CHAR) on Oracle.
            DialectCondition dialectCondition = new DialectCondition();
            dialectCondition.registerProperty("value", "oracle");
            if (dialectCondition.execute(connection)) {
                sb.append(" CHAR");
            }
            sb.append(")");

            Statement st = connection.createStatement();
            st.addBatch(sb.toString());
            logger.info("sql: " + sb.toString());
            st.executeBatch();
        } else {
            // H2 uses the same alter column syntax but skips the index step, so offed stays false
            // there.
            boolean offed = false;
            if (url.contains("sql server")) {
                offed = offIndexes(connection);
            }

            StringBuilder sb = new StringBuilder();
            sb.append("alter table ");
            sb.append(properties.get("table.name"));
            sb.append(" alter column ");
            sb.append(properties.get("column.name"));
            sb.append(" VARCHAR(");
            sb.append(properties.get("new.size"));
            sb.append(")");

            Statement st = connection.createStatement();
            st.addBatch(sb.toString());
            logger.info("sql: " + sb.toString());
            st.execute(sb.toString());

            if (offed)
                onIndexes(connection);
        }
    }

    /**
     * Each disabled index is re-enabled with ALTER INDEX ... REBUILD. The list is then emptied so
     * a later run starts clean.
     */
    private void onIndexes(Connection connection) throws SQLException {
        String tableName = properties.get("table.name");
        String columnName = properties.get("column.name");
        for (String index : indexes) {
            logger.info("Switch on " + index);
            StringBuilder sb = new StringBuilder();
            sb.append("ALTER INDEX [");
            sb.append(index);
            sb.append("] ON [");
            sb.append(tableName);
            sb.append("] REBUILD");

            Statement st = connection.createStatement();
            st.execute(sb.toString());
        }
        indexes.clear();
    }

    /**
     * Uses the SQL Server catalog views to list the indexes that include the named column of the
     * named table, skipping heaps and primary keys, and disables each one with ALTER INDEX ...
     * disable. It returns true even when no index matched; the empty list then makes onIndexes()
     * do nothing.
     */
    private boolean offIndexes(Connection connection) throws SQLException {
        String tableName = properties.get("table.name");
        String columnName = properties.get("column.name");

        StringBuilder sb = new StringBuilder();

        sb.append("SELECT T.[name] AS [table_name], I.[name] AS [index_name], AC.[name] AS [column_name] FROM sys.[tables] AS T ");
        sb.append(" INNER JOIN sys.[indexes] I ON T.[object_id] = I.[object_id] INNER JOIN sys.[index_columns] IC ON I.[object_id] = IC.[object_id] AND I.[index_id] = IC.[index_id] INNER JOIN sys.[all_columns] AC ON T.[object_id] = AC.[object_id] AND IC.[column_id] = AC.[column_id] WHERE T.[name] = ?");
        sb.append(" AND AC.[name] = ?");
        sb.append(" AND I.[type_desc] <> 'HEAP' AND I.[is_primary_key] <> 1");
        sb.append("ORDER BY T.[name], I.[index_id], IC.[key_ordinal];");

        PreparedStatement st = connection.prepareStatement(sb.toString());
        st.setString(1, tableName);
        st.setString(2, columnName);
        ResultSet resultSet = st.executeQuery();

        while (resultSet.next()) {
            String indexName = resultSet.getString(2);
            logger.info("Switch off " + indexName);
            StringBuilder sbSwitch = new StringBuilder();
            sbSwitch.append("ALTER INDEX [");
            sbSwitch.append(indexName);
            sbSwitch.append("] ON [");
            sbSwitch.append(tableName);
            sbSwitch.append("] disable;");

            Statement statement = connection.createStatement();
            statement.execute(sbSwitch.toString());

            indexes.add(indexName);
        }
        resultSet.close();
        st.close();

        return true;
    }
}
