package com.brireria.eNmsWorkers.eSensorCollector;

import com.brireria.configuration.VxPropertyConfigurer;
import com.brireria.eNmsWorkers.core.common.CorePropertiesDefinition;
import com.brireria.eNmsWorkers.core.common.properties.Property;
import com.brireria.eNmsWorkers.core.common.properties.Section;

import java.io.File;

/**
 * The Class PropertiesDefinition.
 */
public class PropertiesDefinition extends CorePropertiesDefinition {

    /** The sensor collector. */
    @Section
    public SensorCollector sensorCollector;

    /** The ping. */
    @Section
    public Ping ping;

    /**
     * The Class SensorCollector.
     */
    public class SensorCollector {

        /** The num worker threads. */
        @Property("-1")
        public Integer numWorkerThreads;
    }

    /**
     * The Class Ping.
     */
    public class Ping {

        /** The use native. */
        @Property("true")
        public Boolean useNative;

        /** The native ping size. */
        @Property("32")
        public Integer nativePingSize;
    }

    /**
     * Instantiates a new properties definition.
     *
     * @param configurator
     *            the configurator
     * @throws Exception
     *             the exception
     */
    public PropertiesDefinition(final VxPropertyConfigurer configurator) throws Exception {
        super(configurator);

        // The -1 default means the worker-wide thread count from the core definition is used, and
        // any other value overrides it. This runs after super(), which fills the sections.
        if (sensorCollector.numWorkerThreads == -1) {
            sensorCollector.numWorkerThreads = this.numWorkerThreads;
        }

        // All of this worker's files go under an "sc" subdirectory of the shared root, and the
        // runner later appends sensorPath below it.
        file.rootPath = new java.io.File(file.rootPath, "sc");
    }
}
