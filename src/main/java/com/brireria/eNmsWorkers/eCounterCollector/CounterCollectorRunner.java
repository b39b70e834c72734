/*
 * Starts the counter collector worker. main sets up logging and system properties. init loads the
 * Spring context, exposes diagnostics and the task over RMI, and returns an unstarted thread that
 * wraps a CounterCollectorRunnerTask. main runs that thread to completion, and only then writes a
 * control file describing how the collected CSV data is loaded into OSS_COUNTER_DATA_1. The
 * properties object is shared state: init rewrites file.rootPath to include the counter path, and
 * generateControlFile later writes into that same directory, so init must run first.
 */
package com.brireria.eNmsWorkers.eCounterCollector;

import com.brireria.eNetworkManagementSystem.core.service.ProbingObjectStatusService;
import com.brireria.eNetworkManagementSystem.core.utils.EventBufferWrapper;
import com.brireria.eNetworkManagementSystem.core.utils.ProbingObjectCacheNotifier;
import com.brireria.eNetworkManagementSystem.utils.Constants;
import com.brireria.eNetworkManagementSystem.utils.Killable;
import com.brireria.eNetworkManagementSystem.utils.Reloadable;
import com.brireria.eNmsWorkers.core.common.WorkerRunner;
import com.brireria.eNmsWorkers.core.exception.UnableToPerformSystemOperationException;
import com.brireria.eNmsWorkers.core.service.CollectorDiagnosticService;
import com.brireria.eNmsWorkers.core.utils.ContextAvailable;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.springframework.core.io.ClassPathResource;

/**
 * Entry point of the counter collector worker. Sets up the counter collector
 * task and runs it in a separate thread.
 * 
 */
public class CounterCollectorRunner extends WorkerRunner<PropertiesDefinition>
		implements ContextAvailable {

	/**
	 * Logger for this class.
	 */
	private static final Logger logger = Logger
			.getLogger(CounterCollectorRunner.class.getName());

	/**
	 * Subfolder of the resolved root path that is named in the control file's data path; this
	 * class never creates it.
	 */
	private static final String DEFAULT_WORK_DIRECTORY = "exec";

	private static final String DEFAULT_WORK_FILE = "data.csv";

	/**
	 * Written directly in the resolved root path, beside the work directory rather than inside it.
	 */
	private static final String DEFAULT_CONTROL_FILE = "control.ctl";

	/**
	 * Prefixed to the worker id only for the Reloadable RMI name, so Reloadable is registered
	 * under a different key than Killable.
	 */
	private static final String WORKER_PREFIX = "CC";

	/**
	 * Any Throwable from setup, the join or control file writing is logged, its message is printed
	 * to standard error, and the process exits with status 1. Success exits with 0, which also
	 * ends any non-daemon threads the task left running.
	 */
	public static void main(String[] args) {
		try {
			configureLogger("log4j.cc.debug.xml", new String[] {
					"NMS_WORKER_DEBUG", "NMS_CC_DEBUG" });

			readSystemProperties();

			CounterCollectorRunner counterCollector = new CounterCollectorRunner();
			// init returns the thread unstarted, so start must be called here.
			Thread counterCollectorRunnerTaskThread = counterCollector.init(
					new ClassPathResource("applicationContext.xml"),
					PropertiesDefinition.class);
			counterCollectorRunnerTaskThread.start();

			// wait for the task thread to finish before writing the control file
			counterCollectorRunnerTaskThread.join();
			counterCollector.generateControlFile(DEFAULT_WORK_DIRECTORY,
					DEFAULT_WORK_FILE);
			System.exit(0);
		} catch (Throwable t) {
			logger.error(t, t);
			System.err.println(t.getMessage());
			System.exit(1);
		}
	}

	public CounterCollectorRunner() {
		super("CounterCollector");
	}

	/**
	 * Relies on the inherited init having loaded factory, properties, plugins,
	 * remoteServiceManager and coreModule before anything below reads them. Returns null only if
	 * exitError returns instead of ending the process.
	 */
	public Thread init(ClassPathResource resource,
			Class<PropertiesDefinition> propertiesClass) {
		init(resource, propertiesClass, true);
		try {
			startRmiRegistry();

			CollectorDiagnosticService diag = (CollectorDiagnosticService) factory
					.getBean("diagnosticService");
			diag.setWorkerName(workerName);
			// The bean is looked up but not kept; only the lookup itself is wanted.
			factory.getBean("diagnosticServiceRmi");

			EventBufferWrapper eventBufferWrapper = new EventBufferWrapper(
					properties.eventDispatcherServerAddress,
					properties.eventDispatcherServerPort.toString());

			// Reassigns the shared rootPath, so every later use, including generateControlFile,
			// sees root joined with counterPath, e.g. /data/cc with counterPath counters becomes
			// /data/cc/counters.
			properties.file.rootPath = new File(properties.file.rootPath,
					properties.file.counterPath);
			if (!properties.file.rootPath.exists()) {
				properties.file.rootPath.mkdirs();
			}

			ProbingObjectCacheNotifier probingCacheStatusNotifier = ProbingObjectCacheNotifier
					.getInstance();
			probingCacheStatusNotifier
					.setProbingObjectStatusService((ProbingObjectStatusService) remoteServiceManager
							.get(ProbingObjectStatusService.class));

			// The absolute form is passed, so the task's output location does not depend on the
			// process working directory.
			CounterCollectorRunnerTask counterCollectorRunnerTask = new CounterCollectorRunnerTask(
					properties.file.rootPath.getAbsolutePath(), plugins,
					remoteServiceManager, properties.rowsPerFile,
					properties.maxWaitTime, eventBufferWrapper,
					properties.counterCollector.numWorkerThreads);
			counterCollectorRunnerTask.setCoreModule(coreModule);

			exposeService(Killable.class, counterCollectorRunnerTask,
					Constants.getRmiServiceName(Killable.class, workerId));
			exposeService(Reloadable.class, counterCollectorRunnerTask,
					Constants.getRmiServiceName(Reloadable.class, WORKER_PREFIX
							+ workerId));
			remoteServiceManager.setKeepTryingMode(false);

			Thread counterCollectorRunnerTaskThread = new Thread(
					counterCollectorRunnerTask);
			return counterCollectorRunnerTaskThread;

		} catch (Throwable t) {
			exitError(t.getMessage(), t);
		}
		return null;
	}

	/**
	 * Writes the control file describing how the collected CSV data is
	 * loaded into OSS_COUNTER_DATA_1 (SQL*Loader format for Oracle, property
	 * format otherwise).
	 * 
	 * @param workDirectory
	 *            work folder inside the root path holding the csv file with
	 *            collected counters.
	 * @param workFile
	 *            name of the csv work file.
	 */
	private void generateControlFile(String workDirectory, String workFile) {

		// An existing directory skips the loop; otherwise mkdirs is retried until it succeeds, and
		// an exception is thrown at the 101st failure.
		try {
			File workDir = properties.file.rootPath;
			if (!workDir.isDirectory()) {
				int numberOfTriesToCreateWorkDir = 0;
				while (!workDir.mkdirs()) {
					numberOfTriesToCreateWorkDir++;
					logger.error("Error with creating workDirectory");
					if (numberOfTriesToCreateWorkDir > 100) {
						throw new UnableToPerformSystemOperationException(
								"Could not create directory"
										+ workDir.getName());
					}
				}
			}
			// An existing control file is removed first, and FileWriter without append mode
			// truncates anyway, so the file holds only this run's content.
			File file = new File(properties.file.rootPath + File.separator
					+ DEFAULT_CONTROL_FILE);
			if (file.isFile()) {
				file.delete();
			}
			file.createNewFile();
			FileWriter fw = new FileWriter(file);
			// SQL*Loader syntax is chosen only when forceJdbc is off and the driver class is
			// exactly the Oracle driver; any other driver, or forceJdbc on, produces the key=value
			// format.
			if (!properties.forceJdbc
					&& properties.worker.hibernate.connection.driver_class
							.equals("oracle.jdbc.driver.OracleDriver")) {
				fw.write("load data\n");
				// The data path is root, work directory and file name joined with the platform
				// separator, e.g. /data/cc/counters/exec/data.csv.
				fw.write("infile '" + properties.file.rootPath + File.separator
						+ workDirectory + File.separator + workFile + "'\n");
				fw.write("append\n");
				fw.write("into table OSS_COUNTER_DATA_1\n");
				fw.write("fields terminated by \";\"\n");
				// Column order must match the semicolon-separated CSV fields: time, value,
				// collection status and counter key. The id is generated starting from the
				// column's current maximum plus one.
				fw.write("( COUNTER_DATA_ID SEQUENCE(MAX,1),\n");
				fw.write("  COUNTER_DATA_TIME DATE \"DD-MM-YYYY:HH24:MI:SS\",\n");
				fw.write("  COUNTER_DATA_VALUE,\n");
				fw.write(" COUNTER_DATA_COL_STAT,\n");
				fw.write("  COUNTER_FK )\n");
			} else {
				String path = properties.file.rootPath + File.separator
						+ workDirectory + File.separator + workFile;
				// Each backslash is doubled, e.g. C:\nms\exec becomes C:\\nms\\exec, so a reader
				// applying Java properties escaping recovers the Windows path.
				path = path.replace("\\", "\\\\");
				fw.write("file=" + path + "\n");
				fw.write("table=OSS_COUNTER_DATA_1\n");
				fw.write("separator=;\n");
				fw.write("field1.name=COUNTER_DATA_ID\n");
				fw.write("field1.type=AUTOINCREMENT\n");
				fw.write("field2.name=COUNTER_DATA_TIME\n");
				fw.write("field2.type=DATE\n");
				// The same day-month-year, 24-hour layout as the Oracle branch, written as a Java
				// date pattern.
				fw.write("field2.format=dd-MM-yyyy:HH:mm:ss\n");
				fw.write("field3.name=COUNTER_DATA_VALUE\n");
				fw.write("field3.type=FLOAT\n");
				fw.write("field4.name=COUNTER_DATA_COL_STAT\n");
				fw.write("field4.type=LONG\n");
				fw.write("field5.name=COUNTER_FK\n");
				fw.write("field5.type=LONG");
			}
			fw.close();
		} catch (UnableToPerformSystemOperationException utpsoe) {
			// Failing to create the directory is fatal, and so is an I/O error, so main does not
			// exit with status 0 without a usable control file.
			exitError(utpsoe.getMessage(), utpsoe);
		} catch (IOException e) {
			logger.error(e);
			exitError(e.getMessage(), e);
		}
	}
}
