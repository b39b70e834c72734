/*
 * Hands out JDBC connections from two c3p0 pools, one for the core database and one for the worker
 * database, which must be injected through the setters before use. The untimed getters retry until
 * the pool yields a usable connection, sleeping after each null result, and wrap the result in a
 * ConnectionProxy that exposes only the Connection interface. The timed getters instead narrow the
 * pool's checkout timeout for a single attempt and let failures propagate. The type getters open a
 * connection through one of these paths, read the product name from its metadata and close it;
 * only the untimed path stores that name in the cache.
 */
package com.brireria.eNmsWorkers.core.utils;

import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.mchange.v2.c3p0.impl.NewProxyConnection;
import com.mchange.v2.resourcepool.TimeoutException;
import com.brireria.eNetworkManagementSystem.module.NonBlockingDatabaseConnectionProvider;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

public class DatabaseConnectionProviderImpl implements NonBlockingDatabaseConnectionProvider {

    private static final long serialVersionUID = 1L;

    private static final Logger logger = Logger.getLogger(CoreModule.class);

    // cached connection type for core and worker
    private String coreConnectionType;
    private String workerConnectionType;

    /**
     * Every checkout made from this pool by this class synchronizes on the pool object itself, so
     * a concurrent checkout made here never sees the timed getter's temporary checkout timeout.
     */
    protected ComboPooledDataSource coreDataSource;

    protected ComboPooledDataSource workerDataSource;

    /**
     * Loops until a connection is obtained. It gives up only when a checkout fails with c3p0's
     * TimeoutException as its cause or the sleep is interrupted; both are caught below, logged and
     * turned into a null return. A null data source also yields null without any attempt.
     */
    public Connection getCoreDatabaseConnection() {
        Connection connection = null;
        if (coreDataSource != null) {
            try {
                while (true) {
                    logger.trace("cpds.getConnection()");
                    try {
                        // Synchronized on the pool so this checkout cannot overlap the timed
                        // getter's window, during which the checkout timeout is temporarily
                        // changed.
                        synchronized (coreDataSource) {
                            connection = coreDataSource.getConnection();
                        }
                    } catch (Throwable t) {
                        // A checkout timeout is rethrown as its bare cause so that it leaves the
                        // retry loop; any other failure is logged, and the loop goes on with
                        // whatever value connection holds.
                        if (t.getCause() instanceof TimeoutException) {
                            throw t.getCause();
                        }
                        logger.warn("Retrying CoreDatabaseConnection acquisition, last attempt failed due to "
                                + t.getMessage());
                    }
                    // A c3p0 NewProxyConnection is accepted as it is; any other non-null object
                    // must pass isValid with a 5 second limit before it is returned.
                    if ((connection != null) && (connection instanceof NewProxyConnection)) {
                        logger.trace("NewProxyConnection obtained.");
                    } else {
                        if (connection == null) {
                            logger.warn("Returned connection instance is null. " +
                                "Probably core database is down. Going to sleep before next attempt will be taken.");
                            // If retrieved connection object is NULL, sleep for just a couple of seconds to avoid flooding of logs and too much resources utilising
                            TimeUnit.SECONDS.sleep(3);
                        }
                        // A null connection always leads to another attempt after the 3 second
                        // pause; a non-null connection that fails validation is retried at once
                        // without pausing.
                        if ((connection == null) || (!connection.isValid(5))) {
                            continue;
                        }
                    }
                    logger.trace("cpds.getConnection() DONE.");
                    break;
                }
            } catch (Throwable t) {
                // Catches the rethrown timeout and any InterruptedException from the sleep;
                // clearing the connection makes sure the finally block wraps nothing.
                logger.error(t, t);
                connection = null;
            } finally {
                // Only a successful result is wrapped; the proxy is built with the thread context
                // class loader and the marker 0, while the worker getter passes 1.
                if (connection != null) {
                    Class<?>[] interfacesArray = { Connection.class };
                    connection = (Connection) Proxy.newProxyInstance(Thread.currentThread()
                            .getContextClassLoader(), interfacesArray, new ConnectionProxy(connection,
                            0));
                }
            }
        } else {
            logger.error("Core ComboPooledDataSource is null. Initialize it before use.");
        }
        return connection;
    }

    /**
     * Same retry and wrapping flow as getCoreDatabaseConnection, run against workerDataSource and
     * using ConnectionProxy marker 1.
     */
    public Connection getWorkerDatabaseConnection() {
        Connection connection = null;
        if (workerDataSource != null) {
            try {
                while (true) {
                    logger.trace("modulesDataSource.getConnection()");
                    try {
                        synchronized (workerDataSource) {
                            connection = workerDataSource.getConnection();
                        }
                    } catch (Throwable t) {
                        if (t.getCause() instanceof TimeoutException) {
                            throw t.getCause();
                        }
                        logger.warn("Retrying WorkerDatabaseConnection acquisition, last attempt failed due to "
                                + t.getMessage());
                    }
                    if ((connection != null) && (connection instanceof NewProxyConnection)) {
                        logger.trace("NewProxyConnection obtained.");
                    } else {
                        if (connection == null) {
                            logger.warn("Returned connection instance is null. " +
                                "Probably worker database is down. Going to sleep before next attempt will be taken.");
                            // If retrieved connection object is NULL, sleep for just a couple of seconds to avoid flooding of logs and too much resources utilising
                            TimeUnit.SECONDS.sleep(3);
                        }
                        if ((connection == null) || (!connection.isValid(5))) {
                            continue;
                        }
                    }
                    logger.trace("modulesDataSource.getConnection() DONE.");
                    break;
                }
            } catch (Throwable t) {
                logger.error(t, t);
                connection = null;
            } finally {
                if (connection != null) {
                    Class<?>[] interfacesArray = { Connection.class };
                    connection = (Connection) Proxy.newProxyInstance(Thread.currentThread()
                            .getContextClassLoader(), interfacesArray, new ConnectionProxy(connection,
                            1));
                }
            }
        } else {
            logger.error("Worker ComboPooledDataSource is null. Initialize it before use.");
        }
        return connection;
    }

    @Override
    public String getWorkerDatabaseType() {
        // Returns the cached product name once any call has succeeded; a null connection or a
        // SQLException leaves the cache empty, so the next call tries again.
        if (workerConnectionType != null){
            return workerConnectionType;
        }
        Connection workerConnection = null;
        try {
            workerConnection = getWorkerDatabaseConnection();
            if (workerConnection != null) {
                workerConnectionType = workerConnection.getMetaData().getDatabaseProductName();
                return workerConnectionType;
            }
            return null;
        } catch (SQLException e) {
            logger.debug("Cannot establish worker connection.");
            return null;
        } finally {
            // The close goes through the proxy returned by getWorkerDatabaseConnection; a failure
            // to close is ignored, so the name already read is still returned.
            if (workerConnection != null) {
                try {
                    workerConnection.close();
                } catch (SQLException e) {
                }
            }
        }
    }

    /**
     * Mirrors getWorkerDatabaseType for the core pool and caches the name in coreConnectionType.
     */
    public String getCoreDatabaseType() {
        if (coreConnectionType != null){
            return coreConnectionType;
        }
        Connection coreConnection = null;
        try {
            coreConnection = getCoreDatabaseConnection();
            if (coreConnection != null) {
                coreConnectionType = coreConnection.getMetaData().getDatabaseProductName();
                return coreConnectionType;
            }
            return null;
        } catch (SQLException e) {
            logger.debug("Cannot establish core connection.");
            return null;
        } finally {
            if (coreConnection != null) {
                try {
                    coreConnection.close();
                } catch (SQLException e) {
                }
            }
        }
    }

    public ComboPooledDataSource getCoreDataSource() {
        return coreDataSource;
    }

    public void setCoreDataSource(ComboPooledDataSource coreDataSource) {
        this.coreDataSource = coreDataSource;
    }

    public ComboPooledDataSource getWorkerDataSource() {
        return workerDataSource;
    }

    public void setWorkerDataSource(ComboPooledDataSource workerDataSource) {
        this.workerDataSource = workerDataSource;
    }

    /**
     * Makes a single checkout attempt bounded by the given timeout. A checkout failure reaches the
     * caller as a SQLException and is not retried, and the connection comes straight from the pool
     * without a ConnectionProxy wrapper. A zero or negative duration, or a null unit, falls back
     * to the retrying untimed getter.
     */
    public Connection getCoreDatabaseConnection(long timeoutDuration, TimeUnit timeoutUnit)
            throws SQLException {
        Connection result = null;
        if (coreDataSource != null && timeoutDuration > 0 && timeoutUnit != null) {
            int checkoutTimeout = 0;
            synchronized (coreDataSource) {
                try {
                    checkoutTimeout = coreDataSource.getCheckoutTimeout();
                    // The duration is converted to milliseconds for c3p0, so 2 seconds becomes
                    // 2000. The previous value, read just before, is written back in the finally
                    // block even when the checkout throws.
                    coreDataSource.setCheckoutTimeout((int) timeoutUnit.toMillis(timeoutDuration));
                    result = coreDataSource.getConnection();
                } finally {
                    // restore previous checkout timeout
                    coreDataSource.setCheckoutTimeout(checkoutTimeout);
                }
            }
        } else {
            // use standard connection
            result = getCoreDatabaseConnection();
        }
        return result;
    }

    /**
     * Worker counterpart of the timed core getter, with the same fallback, lock and timeout
     * restore, applied to workerDataSource.
     */
    @Override
    public Connection getWorkerDatabaseConnection(long timeoutDuration, TimeUnit timeoutUnit)
            throws SQLException {

        Connection result = null;
        if (workerDataSource != null && timeoutDuration > 0 && timeoutUnit != null) {
            int checkoutTimeout = 0;
            synchronized (workerDataSource) {
                try {
                    checkoutTimeout = workerDataSource.getCheckoutTimeout();
                    workerDataSource.setCheckoutTimeout((int) timeoutUnit.toMillis(timeoutDuration));
                    result = workerDataSource.getConnection();
                } finally {
                    // restore previous checkout timeout
                    workerDataSource.setCheckoutTimeout(checkoutTimeout);
                }
            }
        } else {
            // use standard connection
            result = getWorkerDatabaseConnection();
        }
        return result;
    }

    /**
     * Returns the name cached by the untimed getter when one is present. Otherwise it opens a
     * connection through the timed getter, reads the product name if metadata is available, and
     * always closes the connection. Exceptions from the checkout, the metadata call or the close
     * reach the caller, and a missing connection or missing metadata yields null.
     */
    public String getWorkerDatabaseType(long timeoutDuration, TimeUnit timeoutUnit)
            throws SQLException {
        String connectionType = null;
        if (workerConnectionType != null) {
            connectionType = workerConnectionType;
        } else {
            Connection connection = null;
            try {
                connection = getWorkerDatabaseConnection(timeoutDuration, timeoutUnit);
                DatabaseMetaData metadata = null;
                if (connection != null && (metadata = connection.getMetaData()) != null) {
                    connectionType = metadata.getDatabaseProductName();
                }
            } finally {
                if (connection != null) {
                    connection.close();
                }
            }
        }
        return connectionType;
    }

    /**
     * Core counterpart of the timed worker type lookup; it reads coreConnectionType and uses the
     * timed core getter.
     */
    public String getCoreDatabaseType(long timeoutDuration, TimeUnit timeoutUnit)
            throws SQLException {
        String connectionType = null;
        if (coreConnectionType != null) {
            connectionType = coreConnectionType;
        } else {
            Connection connection = null;
            try {
                connection = getCoreDatabaseConnection(timeoutDuration, timeoutUnit);
                DatabaseMetaData metadata = null;
                if (connection != null && (metadata = connection.getMetaData()) != null) {
                    connectionType = metadata.getDatabaseProductName();
                }
            } finally {
                if (connection != null) {
                    connection.close();
                }
            }
        }
        return connectionType;
    }
}
