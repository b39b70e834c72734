/*
 * Runs an SQL script from the classpath through BaseFilePopulator. A per-dialect script is taken
 * from a key of the form script.path.<dialect> when the driver name contains that dialect;
 * otherwise the script.path property is used.
 */
package com.brireria.commons.updater.tasks;

import com.brireria.commons.updater.BaseFilePopulator;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.core.io.ClassPathResource;

public class RunScriptTask extends AbstractTask {
    private static Logger logger = Logger.getLogger(RunScriptTask.class);

    @Override
    protected void execute(Connection connection) throws SQLException {

        ClassPathResource resource = null;
        // The first dialect whose name occurs in the driver name wins; when several match, the
        // choice follows HashMap key order.
        for (String dialect : getDialects()) {

            if (dialectMatch(connection, dialect)) {
                String scriptPath = properties.get("script.path." + dialect);
                resource = new ClassPathResource(scriptPath);
                logger.debug("task " + application + "." + id
                        + " is using script " + scriptPath + " (dialect: "
                        + dialect + ").");
                break;
            }
        }

        if (resource == null) {
            resource = new ClassPathResource(properties.get("script.path"));
        }

        BaseFilePopulator base = new BaseFilePopulator();
        try {
            logger.info("running script: " + resource.getFile().getAbsolutePath());
            base.populateFromFile(resource, connection);
            logger.info("script: " + resource.getFile().getAbsolutePath() + " finished");
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Gives the same result as the inherited getDialects("script.path."), e.g. key
     * script.path.oracle yields oracle.
     */
    protected List<String> getDialects() {
        ArrayList<String> result = new ArrayList<String>();

        for (String dialectString : properties.keySet()) {
            if (dialectString.startsWith("script.path.")) {
                String d = dialectString.substring("script.path.".length());
                result.add(d);
            }
        }

        return result;
    }

}
