/*
 * Runs the sensor collector worker as a standalone process. init loads the Spring context and
 * properties, wires ping settings, the probing-cache notifier, diagnostics and the event buffer
 * into a SensorCollectorRunnerTask, exposes that task over RMI and returns an unstarted thread for
 * it. main starts and joins that thread, and only then does generateControlFile describe the CSV
 * data file to a loader. properties.file.rootPath is shared state: init extends it with the sensor
 * sub-path and generateControlFile reuses it, so init must run first.
 */
package com.brireria.eNmsWorkers.eSensorCollector;

import com.brireria.eNetworkManagementSystem.core.discovery.engine.Ping;
import com.brireria.eNetworkManagementSystem.core.sensor.BaselineSensor;
import com.brireria.eNetworkManagementSystem.core.service.ProbingObjectStatusService;
import com.brireria.eNetworkManagementSystem.core.utils.EventBufferWrapper;
import com.brireria.eNetworkManagementSystem.core.utils.ProbingObjectCacheNotifier;
import com.brireria.eNetworkManagementSystem.utils.Constants;
import com.brireria.eNetworkManagementSystem.utils.Killable;
import com.brireria.eNetworkManagementSystem.utils.Refreshable;
import com.brireria.eNetworkManagementSystem.utils.Reloadable;
import com.brireria.eNmsWorkers.core.common.WorkerRunner;
import com.brireria.eNmsWorkers.core.exception.UnableToPerformSystemOperationException;
import com.brireria.eNmsWorkers.core.service.CollectorDiagnosticService;
import com.brireria.eNmsWorkers.core.utils.ConnectionProxy;
import com.brireria.eNmsWorkers.core.utils.ContextAvailable;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.core.io.ClassPathResource;

/**
 * The Class SensorCollectorRunner.
 */
public class SensorCollectorRunner extends WorkerRunner<PropertiesDefinition> implements ContextAvailable {

    private static final long serialVersionUID = 1L;

    /** The Constant logger. */
    private static final Logger logger = Logger.getLogger(SensorCollectorRunner.class.getName());

    /** The Constant DEFAULT_WORK_DIRECTORY. */
    private static final String DEFAULT_WORK_DIRECTORY = "exec";

    /** The Constant DEFAULT_WORK_FILE. */
    private static final String DEFAULT_WORK_FILE = "data.csv";

    /** The Constant DEFAULT_CONTROL_FILE. */
    private static final String DEFAULT_CONTROL_FILE = "control.ctl";

    /**
     * Put before the worker id in the RMI names of the Reloadable and Refreshable services; the
     * Killable service uses the bare worker id.
     */
    private static final String WORKER_PREFIX = "SC";

    /**
     * The main method.
     * 
     * @param args
     *            the arguments
     */
    public static void main(final String[] args) {
        try {
            configureLogger("log4j.sc.debug.xml", new String[] { "NMS_WORKER_DEBUG", "NMS_SC_DEBUG" });
            readSystemProperties();

            SensorCollectorRunner sensorCollector = new SensorCollectorRunner();
            // init returns null if its setup throws, after passing the error to exitError.
            Thread sensorCollectorRunnerTaskThread = sensorCollector.init(new ClassPathResource("applicationContext.xml"),
                    PropertiesDefinition.class);
            sensorCollectorRunnerTaskThread.start();
            // join blocks until the collector task ends, so the control file is written only once
            // collection is over.
            sensorCollectorRunnerTaskThread.join();
            sensorCollector.generateControlFile(DEFAULT_WORK_DIRECTORY, DEFAULT_WORK_FILE);
            System.exit(0);
        } catch (Throwable t) {
            logger.error(t, t);
            System.err.println(t.getMessage());
            System.exit(1);
        }
    }

    /**
     * Instantiates a new sensor collector runner.
     */
    public SensorCollectorRunner() {
        super("SensorCollector");
    }

    /**
     * Initializes the worker and creates the sensor collector task thread.
     * 
     * @param resource
     *            the application context resource
     * @param propertiesClass
     *            the properties class
     * @return the thread running the sensor collector task
     */
    public Thread init(final ClassPathResource resource, final Class<PropertiesDefinition> propertiesClass) {
        // parameters for database connection debugger
        ConnectionProxy.fullHistory = true;
        // These static ConnectionProxy settings are assigned before the three-argument init below
        // runs, so they are in place for the rest of start-up.
        ConnectionProxy.historySize = 2;

        // create database connection debugger's thread, if in debug mode
        if (logger.isDebugEnabled()) {
            // Only in debug mode: a daemon thread prints the open core and worker connections
            // every 30 minutes; an interrupt ends its loop, and as a daemon it does not keep the
            // JVM alive.
            Runnable connectionsWatcher = new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        // print current connections to NMS Core
                        ConnectionProxy.printCoreConnections(true);
                        // print current connections to NMS Workers
                        ConnectionProxy.printWorkerConnections(true);
                        try {
                            TimeUnit.MINUTES.sleep(30);
                        } catch (InterruptedException ie) {
                            return;
                        }
                    }
                }
            };

            Thread thread = new Thread(connectionsWatcher);
            thread.setDaemon(true);
            thread.setName("DatabaseConnectionsWatcher");
            thread.start();
        }

        // Fields used below (properties, factory, remoteServiceManager, plugins, coreModule) are
        // read only after this call returns.
        init(resource, propertiesClass, true);
        try {
            startRmiRegistry();

            Ping.setNativePing(properties.ping.useNative);
            Ping.setNativePingSize(properties.ping.nativePingSize);

            // Narrows the root path to the sensor sub-directory: a rootPath of /x and a sensorPath
            // of sensors give /x/sensors.
            properties.file.rootPath = new File(properties.file.rootPath, properties.file.sensorPath);
            if (!properties.file.rootPath.exists()) {
                properties.file.rootPath.mkdirs();
            }

            ProbingObjectCacheNotifier probingCacheStatusNotifier = ProbingObjectCacheNotifier.getInstance();
            // The notifier from getInstance is given the remote ProbingObjectStatusService looked
            // up through remoteServiceManager.
            probingCacheStatusNotifier.setProbingObjectStatusService(remoteServiceManager.get(ProbingObjectStatusService.class));

            CollectorDiagnosticService diag = (CollectorDiagnosticService) factory.getBean("diagnosticService");
            diag.setWorkerName("SensorCollector");
            // The diagnosticServiceRmi bean is requested only so the factory creates it; the
            // returned object is not kept.
            factory.getBean("diagnosticServiceRmi");

            EventBufferWrapper eventBufferWrapper = new EventBufferWrapper(properties.eventDispatcherServerAddress,
                    properties.eventDispatcherServerPort.toString());
            // numWorkerThreads has already been replaced by the core default in the
            // PropertiesDefinition constructor when it was left at -1.
            SensorCollectorRunnerTask sensorCollectorRunnerTask = new SensorCollectorRunnerTask(properties.file.rootPath
                    .getAbsolutePath(), plugins, remoteServiceManager, properties.rowsPerFile, properties.maxWaitTime,
                    properties.sensorCollector.numWorkerThreads, eventBufferWrapper);
            sensorCollectorRunnerTask.setCoreModule(coreModule);

            // The task is exposed as Killable and Reloadable, and the baseline sensor refreshable
            // as Refreshable, so these can be driven over RMI while the collector runs.
            exposeService(Killable.class, sensorCollectorRunnerTask, Constants.getRmiServiceName(Killable.class, workerId));
            exposeService(Reloadable.class, sensorCollectorRunnerTask,
                    Constants.getRmiServiceName(Reloadable.class, WORKER_PREFIX + workerId));
            exposeService(Refreshable.class, BaselineSensor.getRefreshable(), 
                    Constants.getRmiServiceName(Refreshable.class, WORKER_PREFIX + workerId));

            Thread sensorCollectorRunnerTaskThread = new SensorCollectorRunnerThread(sensorCollectorRunnerTask);
            sensorCollectorRunnerTaskThread.setName("SensorCollectorRunnerTaskThread");

            remoteServiceManager.setKeepTryingMode(false);

            return sensorCollectorRunnerTaskThread;
        } catch (Throwable t) {
            exitError(t.getMessage(), t);
            return null;
        }
    }

    /**
     * Generate control file.
     * 
     * @param workDirectory
     *            the work directory
     * @param workFile
     *            the work file
     */
    private void generateControlFile(final String workDirectory, final String workFile) {
        try {
            // Reuses the root path set in init, so this method must run after init.
            File workDir = properties.file.rootPath;
            if (!workDir.isDirectory()) {
                int numberOfTriesToCreateWorkDir = 0;

                // mkdirs is retried, logging each failure; a directory that can never be created
                // gives 101 logged errors before UnableToPerformSystemOperationException is
                // thrown.
                while (!workDir.mkdirs()) {
                    numberOfTriesToCreateWorkDir++;
                    logger.error("Error with creating workDirectory");
                    if (numberOfTriesToCreateWorkDir > 100) {
                        throw new UnableToPerformSystemOperationException("Could not create directory" + workDir.getName());
                    }
                }
            }

            File file = new File(properties.file.rootPath + File.separator + DEFAULT_CONTROL_FILE);
            if (file.isFile()) {
                file.delete();
            }

            file.createNewFile();
            FileWriter fw = new FileWriter(file);

            // The Oracle driver without forceJdbc gets a SQL*Loader control file; any other
            // driver, or forced JDBC, gets the key=value format below. Both map the same five
            // ';'-separated columns of OSS_SENSOR_DATA_1.
            if (!properties.forceJdbc
                    && properties.worker.hibernate.connection.driver_class.equals("oracle.jdbc.driver.OracleDriver")) {
                fw.write("load data\n");
                // The data file is rootPath/workDirectory/workFile, for example
                // /x/sensors/exec/data.csv with the defaults from main.
                fw.write("infile '" + properties.file.rootPath + File.separator + workDirectory + File.separator + workFile
                        + "'\n");
                fw.write("append\n");
                fw.write("into table OSS_SENSOR_DATA_1\n");
                fw.write("fields terminated by \";\"\n");
                // SEQUENCE(MAX,1) has the loader number ids from the current maximum plus one, so
                // each CSV line supplies only the remaining four fields in the listed order.
                fw.write("( SENSOR_DATA_ID SEQUENCE(MAX,1),\n");
                fw.write("  SENSOR_DATA_TIME DATE \"DD-MM-YYYY:HH24:MI:SS\",\n");
                fw.write("  SENSOR_DATA_RESPONSE_TIME,\n");
                fw.write("  SENSOR_DATA_COL_STAT,\n");
                fw.write("  SENSOR_DATA_SENSOR_FK )\n");
            } else {
                String path = properties.file.rootPath + File.separator + workDirectory + File.separator + workFile;
                // Backslashes are doubled, so a Windows path such as C:\data is written as
                // C:\\data.
                path = path.replace("\\", "\\\\");
                fw.write("file=" + path + "\n");
                fw.write("table=OSS_SENSOR_DATA_1\n");
                fw.write("separator=;\n");
                fw.write("field1.name=SENSOR_DATA_ID\n");
                fw.write("field1.type=AUTOINCREMENT\n");
                fw.write("field2.name=SENSOR_DATA_TIME\n");
                fw.write("field2.type=DATE\n");
                fw.write("field2.format=dd-MM-yyyy:HH:mm:ss\n");
                fw.write("field3.name=SENSOR_DATA_RESPONSE_TIME\n");
                fw.write("field3.type=INT\n");
                fw.write("field4.name=SENSOR_DATA_COL_STAT\n");
                fw.write("field4.type=FLOAT\n");
                fw.write("field5.name=SENSOR_DATA_SENSOR_FK\n");
                fw.write("field5.type=LONG");
            }

            fw.close();
        } catch (UnableToPerformSystemOperationException utpsoe) {
            exitError(utpsoe.getMessage(), utpsoe);
        } catch (IOException e) {
            // An I/O failure leads to exitError, so main does not exit with status 0 without a
            // usable control file.
            logger.error(e);
            exitError(e.getMessage(), e);
        }
    }

    /**
     * Returns the bean factory built during init, so it is only meaningful after init has run.
     */
    @Override
    public BeanFactory getContext() {
        return factory;
    }
}
