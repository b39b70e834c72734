/*
 * Works as a reflection InvocationHandler for a JDBC Connection, recording every connection still
 * checked out in one of two static maps, one for core and one for worker connections. The
 * constructor registers the connection with a one-record history of where it was checked out.
 * invoke() removes the entry when close is called; for other calls with fullHistory on, it appends
 * a new record and drops the oldest once historySize is reached. printCoreConnections and
 * printWorkerConnections log whatever is still registered. Each map is guarded by synchronizing on
 * the map itself.
 */
package com.brireria.eNmsWorkers.core.utils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import org.apache.log4j.Logger;

/**
 * Connection proxy which intercepts closing of given {@link Connection} in order to delete connection's mention from proxy. In order not to use a
 * lot of memory, history of connection's usage is kept with a limited size - see {@link #historySize}.
 */
public class ConnectionProxy implements InvocationHandler {
    private static final Logger logger = Logger.getLogger(ConnectionProxy.class);
    /**
     * If true, posts the connection method invocation stack trace into the {@link #coreConnections} and {@link #workerConnections}
     */
    public static boolean fullHistory = false;
    /**
     * Size of history of connection usage
     */
    public static int historySize = 3;
    /**
     * Type codes for the constructor. With any other value the connection is never registered or
     * removed, though calls are still forwarded.
     */
    static final int CORE_CONNECTION = 0;
    static final int WORKER_CONNECTION = 1;
    /**
     * Keyed by the raw connection rather than the proxy, so invoke() looks entries up with
     * wrappedConnection. HashMap is not thread-safe, hence every access locks the map.
     */
    private static Map<Connection, Queue<ConnectionCheckoutMetadata>> coreConnections = new HashMap<>();
    private static Map<Connection, Queue<ConnectionCheckoutMetadata>> workerConnections = new HashMap<>();
    /**
     * Type of connection - {@link #CORE_CONNECTION} or {@link #WORKER_CONNECTION}
     */
    private int connectionType;
    private final Connection wrappedConnection;

    /**
     * Logs the {@link ConnectionProxy} stack trace
     *
     * @param full if true, whole history (so not only last connection allocation) of connection is printed
     */
    public static void printCoreConnections(boolean full) {
        // The lock is held for the whole walk so invoke() or the constructor cannot change the map
        // mid-iteration.
        synchronized (coreConnections) {
            if (coreConnections.isEmpty()) {
                logger.debug("All core connections are closed.");
            } else {
                StringBuilder log = new StringBuilder("Not closed core connections:" + System.getProperty("line.separator"));
                for (Connection connection : coreConnections.keySet()) {
                    log.append("Connection: " + connection.toString() + System.getProperty("line.separator"));
                    Queue<ConnectionCheckoutMetadata> history = coreConnections.get(connection);
                    for (ConnectionCheckoutMetadata metadata : history) {
                        log.append(metadata.toString());
                        // The queue iterates oldest-first, so with full false only the oldest
                        // retained record is printed; until trimming starts, that is the original
                        // checkout.
                        if (!full) {
                            break;
                        }
                    }
                }

                logger.debug(log);
            }
        }
    }

    /**
     * Logs the {@link ConnectionProxy} stack trace
     *
     * @param full if true, whole history (so not only last connection allocation) of connection is printed
     */
    public static void printWorkerConnections(boolean full) {
        synchronized (workerConnections) {
            if (workerConnections.isEmpty()) {
                logger.debug("All worker connections are closed.");
            } else {
                StringBuilder log = new StringBuilder("Not closed worker connections:" + System.getProperty("line.separator"));
                for (Connection connection : workerConnections.keySet()) {
                    log.append("Connection: " + connection.toString() + System.getProperty("line.separator"));
                    Queue<ConnectionCheckoutMetadata> history = workerConnections.get(connection);
                    for (ConnectionCheckoutMetadata metadata : history) {
                        log.append(metadata.toString());
                        if (!full) {
                            break;
                        }
                    }
                }

                logger.debug(log);
            }
        }
    }

    /**
     * Creates a connection proxy of given type and stores a history of at least one use
     *
     * @param wrappedConnection connection to be proxied
     * @param type              {@link #CORE_CONNECTION} or {@link #WORKER_CONNECTION}
     */
    ConnectionProxy(Connection wrappedConnection, int type) {
        if (wrappedConnection == null) {
            throw new IllegalArgumentException("Connection must not be null.");
        }
        this.wrappedConnection = wrappedConnection;
        connectionType = type;
        logger.debug("Checking out connection " + wrappedConnection.toString());

        // ConnectionCheckoutMetadata snapshots the current stack when created, so this first
        // record holds the checkout call site.
        Queue<ConnectionCheckoutMetadata> list = new LinkedList<>();
        list.offer(new ConnectionCheckoutMetadata());

        try {
            if (connectionType == CORE_CONNECTION) {
                synchronized (coreConnections) {
                    // put replaces any earlier history for the same connection. The exception only
                    // produces a warning in the catch below, and construction still completes.
                    if (coreConnections.put(wrappedConnection, list) != null) {
                        throw new Exception(String.format("Core connection %s was already proxied.", wrappedConnection.toString()));
                    }
                }
            } else if (connectionType == WORKER_CONNECTION) {
                synchronized (workerConnections) {
                    if (workerConnections.put(wrappedConnection, list) != null) {
                        throw new Exception(String.format("Worker connection %s was already proxied.", wrappedConnection.toString()));
                    }
                }
            }
        } catch (Throwable t) {
            logger.warn(t, t);
        }
    }

    @Override
    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
        try {
            // Matching is by name only, so any method named close removes the entry. The entry is
            // removed before the real close runs, so it is gone even if close then throws.
            if (m.getName().equals("close")) {
                logger.debug("Checking in connection " + wrappedConnection.toString());
                if (connectionType == CORE_CONNECTION) {
                    synchronized (coreConnections) {
                        coreConnections.remove(wrappedConnection);
                    }
                } else if (connectionType == WORKER_CONNECTION) {
                    synchronized (workerConnections) {
                        workerConnections.remove(wrappedConnection);
                    }
                }
            } else {
                // History only grows while fullHistory is on. With historySize 3, a fourth call
                // polls out the oldest record before offering the new one, keeping three. A null
                // queue means close already removed the entry, so nothing is added.
                if (ConnectionProxy.fullHistory) {
                    if (connectionType == CORE_CONNECTION) {
                        synchronized (coreConnections) {
                            Queue<ConnectionCheckoutMetadata> queue = coreConnections.get(wrappedConnection);
                            if (queue != null) {
                                if (queue.size() >= historySize) {
                                    queue.poll();
                                }
                                queue.offer(new ConnectionCheckoutMetadata());
                            }
                        }
                    } else if (connectionType == WORKER_CONNECTION) {
                        synchronized (workerConnections) {
                            Queue<ConnectionCheckoutMetadata> queue = workerConnections.get(wrappedConnection);
                            if (queue != null) {
                                if (queue.size() >= historySize) {
                                    queue.poll();
                                }
                                queue.offer(new ConnectionCheckoutMetadata());
                            }
                        }
                    }
                }
            }
        } catch (Throwable t) {
            // Bookkeeping failures are only logged, so the call below always reaches the real
            // connection.
            logger.warn(t, t);
        }

        try {
            // Reflection wraps whatever the connection throws in InvocationTargetException.
            // Rethrowing the cause gives callers the original SQLException or runtime exception.
            return m.invoke(wrappedConnection, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }

    }

    /**
     * @see ConnectionProxy
     */
    private class ConnectionCheckoutMetadata {
        /**
         * Field initializers run on construction, so each record holds the stack and time of the
         * call that created it.
         */
        private StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        private Date checkoutTimestamp = new Date();

        @Override
        public String toString() {

            StringBuilder result = new StringBuilder();
            // Output is a timestamp line followed by one tab-indented line per stack frame.
            SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

            result.append("Method execution timestamp: ");
            result.append(df.format(checkoutTimestamp));
            result.append(System.getProperty("line.separator"));

            for (StackTraceElement stackTraceElement : stackTrace) {
                result.append("\t");
                result.append(stackTraceElement.toString());
                result.append(System.getProperty("line.separator"));
            }

            return result.toString();
        }
    }

}
