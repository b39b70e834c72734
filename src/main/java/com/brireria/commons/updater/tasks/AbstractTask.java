/*
 * Base for updater tasks that run against a JDBC connection. A task holds an id, an application
 * name, string properties and a list of conditions. process() checks the conditions, calls the
 * subclass's execute() only when all of them pass, and records the outcome in status. Setters fill
 * the fields but keep the defaults when given blank input, and subclasses read their parameters
 * from properties. Ordering and equality both use id and then application.
 */
package com.brireria.commons.updater.tasks;

import com.brireria.commons.updater.INode;
import com.brireria.commons.updater.conditions.AbstractCondition;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public abstract class AbstractTask implements Comparable<AbstractTask>, INode {
    private Logger logger = Logger.getLogger(getClass());
    public Long id;
    public String type;
    public String author = "unknown";
    public String runatstartup = "0";
    public String runiffailed = "0";
    /**
     * Holds "new" until process() replaces it with "executed ok", "executed ok: cond. not met" or
     * "failed".
     */
    public String status = "new";
    public String application = "unspecified";

    public Map<String, String> properties = new HashMap<String, String>();
    public Collection<AbstractCondition> conditions = new ArrayList<AbstractCondition>();

    public void registerCondition(AbstractCondition condition) {
        conditions.add(condition);
    }

    /**
     * Any Throwable from the conditions or from execute() is logged and sets status to "failed"
     * instead of leaving the method, so callers learn the result only through status. The
     * connection is closed in finally on every path, so each call needs its own connection.
     */
    public void process(Connection connection) {
        logger.info("executing task id=" + id);
        try {
            if (validCondtions(connection)) {
                logger.info("conditions met");
                execute(connection);
                status = "executed ok";
            } else {
                logger.info("conditions not met");
                status = "executed ok: cond. not met";
            }
            logger.info("task id=" + id + " completed ok");
        } catch (Throwable e) {
            logger.error("task " + id + " failed", e);
            status = "failed";
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                    logger.warn(e);
                }
            }
        }
    }

    protected abstract void execute(Connection connection) throws SQLException;

    /**
     * Conditions run in registration order and evaluation stops at the first false; with no
     * conditions registered the result is true.
     */
    public Boolean validCondtions(Connection connection) throws SQLException {
        for (AbstractCondition ac : conditions) {
            if (!ac.execute(connection)) {
                return false;
            }
        }
        return true;
    }

    public void print() {
        logger.debug("id          = " + id);
        logger.debug("type        = " + type);
        logger.debug("application = " + application);
        logger.debug("runatstartup   = " + runatstartup);
        logger.debug("runiffailed   = " + runiffailed);
        logger.debug("properties : ");
        if (!properties.isEmpty()) {
            for (String key : properties.keySet()) {
                // %1$-20s left-aligns the key in a 20-character field so the logged values line
                // up.
                logger.debug(String.format("  name = %1$-20s value = " + properties.get(key), key));
            }
        } else {
            logger.debug("  empty");
        }
    }

    @Override
    public int compareTo(AbstractTask o) {
        Long result = 0L;
        if (this.id != null && o.id == null) {
            result = 1L;
        } else if (this.id != null && o.id != null) {
            result = (long) this.id.compareTo(o.id);
            if (result == 0L) {
                result = (long) ((this.application == null ? "" : this.application)
                        .compareTo(o.application == null ? "" : o.application));
            }
        } else if (o.id != null) {
            result = -1L;
        }
        return result.intValue();
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * The id is required: null or empty text throws with the source file in the message, and text
     * that is not a whole number makes Long.valueOf throw NumberFormatException.
     */
    public void setId(String id, File file) {
        if (id == null || id.isEmpty()) {
            throw new IllegalStateException("Missing id for taskNode in " + file);
        }
        this.id = Long.valueOf(id);
    }

    public void setAuthor(String author) {
        if (author != null && !author.isEmpty()) {
            this.author = author;
        }
    }

    /**
     * Unlike the other setters an empty application is accepted; only null keeps the default.
     */
    public void setApplication(String application) {
        if (application != null) {
            this.application = application;
        }
    }

    public void setRunatstartup(String runatstartup) {
        if (runatstartup != null && !runatstartup.isEmpty()) {
            this.runatstartup = runatstartup;
        }
    }

    public void setRuniffailed(String runiffailed) {
        if (runiffailed != null && !runiffailed.isEmpty()) {
            this.runiffailed = runiffailed;
        }
    }

    @Override
    public String getProperty(String key) {
        return properties.get(key);
    }

    @Override
    public void registerProperty(String name, String value) {
        properties.put(name, value);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof AbstractTask)) {
            return false;
        } else {
            boolean eq = true;
            AbstractTask at = (AbstractTask) obj;

            eq = eq && (id == null && at.id == null || id != null && at.id != null && id.equals(at.id));
            eq = eq && (application == null && at.application == null || application != null && at.application != null
                    && application.equals(at.application));
            return eq;
        }
    }

    /**
     * Returns the suffix of every property key that starts with the given prefix, e.g. prefix
     * "script.path." and key "script.path.oracle" give "oracle"; the order follows HashMap
     * iteration.
     */
    protected List<String> getDialects(String string) {
        ArrayList<String> result = new ArrayList<String>();

        for (String dialectString : properties.keySet()) {
            if (dialectString.startsWith(string)) {
                String d = dialectString.substring(string.length());
                result.add(d);
            }
        }

        return result;
    }

    /**
     * Only the driver name is lower-cased, so a dialect matches only when given in lower case,
     * e.g. "h2" but not "H2".
     */
    public Boolean dialectMatch(Connection conn, String dialect) throws SQLException {
        return conn.getMetaData().getDriverName().toLowerCase().contains(dialect);
    }

}
