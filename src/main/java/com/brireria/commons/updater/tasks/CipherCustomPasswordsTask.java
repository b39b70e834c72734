/*
 * Encrypts password values held in a database column in place. The table, column and row filter
 * come from the task properties. Each selected non-null CLOB or VARCHAR value is replaced through
 * an updatable result set by its DES-encrypted, Base64-encoded form, and all updates are committed
 * together at the end.
 */
package com.brireria.commons.updater.tasks;

import com.brireria.commons.updater.utils.Base64;
import com.brireria.sso.crypto.DesEncrypter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Writer;
import java.security.GeneralSecurityException;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

public class CipherCustomPasswordsTask extends AbstractTask {

    public static String USER_DES_KEY = "CHANGEME";

    private static Logger logger = Logger.getLogger(CipherCustomPasswordsTask.class);

    /**
     * Compared with getColumnType, which returns java.sql.Types codes; columns of any other type
     * are left unchanged.
     */
    private static final int CLOB = 2005;

    private static final int VARCHAR = 12;

    @Override
    protected void execute(Connection connection) throws SQLException {
        String tablename = properties.get("table.name");
        String columnname = properties.get("column.name");
        String where = properties.get("where.clause");
        String passAfter = null;
        String passBefore = null;

        Statement st = connection.createStatement(ResultSet.TYPE_SCROLL_SENSITIVE,
                ResultSet.CONCUR_UPDATABLE);
        // Nothing here checks whether a value is already encrypted, so every row matched by
        // where.clause is encrypted again on each run.
        ResultSet resultSet = st.executeQuery(String.format("SELECT %s FROM %s WHERE %s",
                columnname, tablename, where));

        ResultSetMetaData metaData = resultSet.getMetaData();
        // Auto-commit is switched off so the row updates stay in one transaction until commit()
        // below.
        connection.setAutoCommit(false);
        while (resultSet.next()) {
            passBefore = null;
            passAfter = null;
            if (metaData.getColumnType(1) == CLOB && resultSet.getClob(1) != null) {
                Clob clob = resultSet.getClob(1);
                // The whole CLOB is read, since getSubString positions start at 1, and the cipher
                // text is then written over it from position 1.
                passBefore = clob.getSubString(1, (int) (resultSet.getClob(1).length()));

                if (passBefore != null) {
                    passAfter = encrypt(passBefore);
                    Writer pw = clob.setCharacterStream(1);
                    try {
                        pw.write(passAfter);
                        pw.flush();
                        pw.close();
                    } catch (Throwable e) {
                        throw new RuntimeException(e);
                    }
                }
            } else if (metaData.getColumnType(1) == VARCHAR && resultSet.getString(1) != null) {
                    passBefore = resultSet.getString(1);

                if (passBefore != null) {
                    passAfter = encrypt(passBefore);
                    resultSet.updateString(1, passAfter);
                }
            }

            // updateRow() runs only when a value was read, so rows with a null value or an
            // unsupported column type are skipped.
            if (passBefore != null) {
                logger.debug("Password encrypted");
                resultSet.updateRow();
            } else {
                logger.debug("No password to encrypt");
            }
        }
        resultSet.close();
        st.close();
        connection.commit();
        connection.close();
    }

    /**
     * The password's bytes use the platform default charset, are DES-encrypted with USER_DES_KEY
     * and returned as Base64 text. Checked crypto and I/O errors become RuntimeException, which
     * process() records as a failed task.
     */
    protected String encrypt(String password) {
        try {
            DesEncrypter encrypter = new DesEncrypter(USER_DES_KEY);

            ByteArrayInputStream in = new ByteArrayInputStream(password.getBytes());
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            encrypter.encrypt(in, out);

            return Base64.encode(out.toByteArray());
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
