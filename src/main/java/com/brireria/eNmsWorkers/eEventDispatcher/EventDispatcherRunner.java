/*
 * Runs the event dispatcher worker process. main installs an exit-on-error handler, configures
 * logging and calls init while holding INITIALIZATION_LOCK. init prepares the rule and script
 * directories, downloads and loads the rule jars, sets the JRuby database settings, builds a
 * collector buffer and a database buffer, wraps a TaskManager in an unstarted thread, and exposes
 * the collector buffer and this runner over RMI. main then starts that thread, signals INITIALIZED
 * and joins it. kill, reachable remotely as Killable, waits on the same condition until the thread
 * exists, then stops the task manager and interrupts its thread.
 */
package com.brireria.eNmsWorkers.eEventDispatcher;

import com.brireria.eNetworkManagementSystem.core.service.EventService;
import com.brireria.eNetworkManagementSystem.invoker.Invoker;
import com.brireria.eNetworkManagementSystem.utils.Constants;
import com.brireria.eNetworkManagementSystem.utils.Killable;
import com.brireria.eNetworkManagementSystem.utils.rules.EventBuffer;
import com.brireria.eNmsWorkers.core.common.WorkerRunner;
import com.brireria.eNmsWorkers.core.exception.NmsWorkerUncaughtExceptionHandler;
import com.brireria.eNmsWorkers.core.utils.JarDownloader;
import com.brireria.eNmsWorkers.core.utils.RulesDownloader;
import com.brireria.eNmsWorkers.eEventDispatcher.buffers.CollectorEventBuffer;
import com.brireria.eNmsWorkers.eEventDispatcher.buffers.DatabaseEventBuffer;
import com.brireria.eNmsWorkers.eEventDispatcher.commands.JRubyBatchCommand;
import com.brireria.eNmsWorkers.eEventDispatcher.model.TaskManager;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;
import org.springframework.core.io.ClassPathResource;

public class EventDispatcherRunner extends WorkerRunner<PropertiesDefinition> implements Killable {
	private static final Logger LOGGER = Logger.getLogger(EventDispatcherRunner.class);

	/**
	 * Synchronization primitive awaiting/signaling worker initialization. Used to
	 * await the initialization (creation of task manager thread) when worker is
	 * being shutdown before initialization was complete.
	 */
	private static final Lock INITIALIZATION_LOCK = new ReentrantLock();
	/**
	 * Signalled by main once the task manager thread has started; kill waits on it when it is
	 * called before taskManagerThread has been assigned.
	 */
	private static final Condition INITIALIZED = INITIALIZATION_LOCK.newCondition();

	private static final int EXIT_ERROR_CODE = 1;
	/**
	 * Checked only after a failed attempt whose counter is already above this value, so up to 11
	 * downloads are tried and up to 10 pauses happen (at least 20 s of sleeping in total) before
	 * the last IOException propagates.
	 */
	private static final int RULES_DOWNLOAD_MAX_ATTEMPTS = 10;

	/**
	 * Both servlet paths are appended to properties.nmsServer to form the list and download URLs.
	 */
	private static final String RULE_LIST_SERVLET_NAME = "/ruleListServlet";
	private static final String DOWNLOAD_RULE_SERVLET_NAME = "/downloadRuleServlet";

	/**
	 * Pause in milliseconds between two failed rule download attempts.
	 */
	private static final long RULE_DOWNLOAD_MILLISEC = 2000;

	/**
	 * Delay between two consecutive calls giving desired effect of obtaining data
	 * in batches more efficiently than by sending requests as they come.
	 */
	private static final long DATABASE_EVENT_BUFFER_PERIOD_MIN = 5;

	/**
	 * Thread executing task manager which is responsible for updating and executing
	 * rule
	 */
	private static Thread taskManagerThread;
	/**
	 * Object executing task manager which is responsible for updating and executing
	 * rule
	 */
	private static TaskManager taskManager;

	/**
	 * Any uncaught exception on the main thread ends the process with EXIT_ERROR_CODE through the
	 * handler installed first.
	 */
	public static void main(String[] args) throws IOException, InterruptedException {
		Thread.currentThread().setUncaughtExceptionHandler(
				new NmsWorkerUncaughtExceptionHandler(true, true, EXIT_ERROR_CODE));
		configureLogger("log4j.ed.debug.xml", "NMS_WORKER_DEBUG", "NMS_ED_DEBUG");
		readSystemProperties();

		EventDispatcherRunner eventDispatcher = new EventDispatcherRunner();

		boolean taskManagerStarted = false;

		try {
			// init runs under the lock, so a concurrent kill either blocks here or waits on
			// INITIALIZED; it never sees a null thread once it holds the lock after the signal.
			INITIALIZATION_LOCK.lock();
			LOGGER.info("Worker initialization started.");
			taskManagerThread = eventDispatcher.init();
			
			LOGGER.info("Worker initialization finished.");
			if (taskManagerThread != null) {
				LOGGER.info("Starting task manager thread.");
				taskManagerThread.start();
				taskManagerStarted = true;
				// Wakes a kill call that arrived during initialization and is waiting on the
				// condition.
				INITIALIZED.signalAll();
			}
		} finally {
			INITIALIZATION_LOCK.unlock();
		}
		
		if (taskManagerStarted) {
			LOGGER.info("Joining task manager thread.");
			taskManagerThread.join();
			LOGGER.info("Shutting down worker gracefully.");
		} else {
			LOGGER.error("Task manager thread was not started. Shutting down.");
			// Exit code 1 is used when init returned no thread.
			System.exit(EXIT_ERROR_CODE);
		}
		// Forces the JVM to end after the task manager thread finishes, even if other non-daemon
		// threads are still running.
		System.exit(0);
	}

	public EventDispatcherRunner() {
		super("EventDispatcher");
	}

	/**
	 * Order matters: rules must be on disk before Invoker loads them, and the buffers must exist
	 * before the task manager and the RMI exposure use them. The returned thread is not started.
	 */
	public Thread init() throws IOException, InterruptedException {
		init(new ClassPathResource("applicationContext.xml"), PropertiesDefinition.class, false);

		LOGGER.info("Creating work directories...");
		File rulesPath = createRulesDirectory();
		File scriptsPath = createScriptsDirectory();
		LOGGER.info("Creating work directories DONE.");

		LOGGER.info(String.format("Downloading processing rules from NMS server (%s)...", properties.nmsServer));
		downloadRules(properties.nmsServer + RULE_LIST_SERVLET_NAME,
				properties.nmsServer + DOWNLOAD_RULE_SERVLET_NAME, rulesPath.getAbsolutePath());
		LOGGER.info("Downloading processing rules from server DONE.");

		LOGGER.info("Loading processing rules into classLoader...");
		new Invoker(rulesPath.getAbsolutePath()).load();
		LOGGER.info("Loading processing rules into classLoader DONE.");

		LOGGER.info("Initializing JRuby enviroment...");
		initializeJRubyEnviroment();
		LOGGER.info("Initializing JRuby enviroment DONE.");

		LOGGER.info("Creating event buffers...");
		// Semi-blocking collector buffer; whether events with an unknown originator are dropped
		// comes from the eventBufferConfig section.
		CollectorEventBuffer collectorEventBuffer = new CollectorEventBuffer(true,
				properties.eventBufferConfig.rejectEventsFromUnknownSource);
		// Database buffer that queries the EventService at most once every 5 minutes, unless the
		// previous query returned more events than were asked for.
		DatabaseEventBuffer databaseEventBuffer = new DatabaseEventBuffer(
				(EventService) remoteServiceManager.get(EventService.class),
				DATABASE_EVENT_BUFFER_PERIOD_MIN, TimeUnit.MINUTES, true);
		LOGGER.info("Creating event buffers DONE.");

		LOGGER.info("Creating task manager...");
		taskManager = new TaskManager(remoteServiceManager, scriptsPath, collectorEventBuffer, databaseEventBuffer,
				properties.admConsole.serverAddress.toString(),
				properties.eventDispatcherServerAddress,
				properties.eventDispatcherServerPort,
				properties.realm.rsa.encryption.private_exponent);
		Thread result = new Thread(taskManager, "TaskManager");
		result.setUncaughtExceptionHandler(new NmsWorkerUncaughtExceptionHandler());
		LOGGER.info("Creating task manager DONE.");

		LOGGER.info("Starting RMI registry...");
		// Registry is started only after the buffers exist, so remote collectors cannot reach the
		// buffer before it is built.
		startRmiRegistry();
		LOGGER.info("Starting RMI registry DONE.");

		LOGGER.info("Registering in NMS...");
		exposeService(EventBuffer.class, collectorEventBuffer, "CollectorEventsBuffer");
		// Exposes this runner under a worker-specific name so the worker can be stopped remotely
		// through kill.
		exposeService(Killable.class, this, Constants.getRmiServiceName(Killable.class, workerId));
		LOGGER.info("Registering in NMS DONE.");

		// Switched off only after all the startup remote calls above have completed.
		remoteServiceManager.setKeepTryingMode(false);
		
		return result;
	}

	/**
	 * Create directory for rules defined by user. If it cannot be created throw an
	 * exception.
	 * 
	 * @return File object with created directory
	 * @throws IOException
	 */
	private File createRulesDirectory() throws IOException {
		// Rules directory is mandatory: failure to create it aborts init with an IOException.
		LOGGER.debug("Creating rules directory.");
		File rulesPath = new File(properties.file.rootPath, properties.file.rulesPath);
		if (!createDirectory(rulesPath)) {
			throw new IOException(String.format("Cannot create direcotry '%s' for processing rules jars.",
					rulesPath.getAbsolutePath()));
		}
		return rulesPath;
	}

	/**
	 * Create sub-directories for JRuby scripts responsible for new and updating
	 * existing alarms. If cannot be created write error to the log.
	 * 
	 * @return File object with created scripts directory
	 */
	private File createScriptsDirectory() {
		// Path is rootPath/alarmPath/scriptsPath; a failure is only logged and the path is still
		// returned.
		LOGGER.debug("Creating scripts directory.");
		File scriptsPath = new File(new File(properties.file.rootPath, properties.file.alarmPath),
				properties.file.scriptsPath);
		if (!createDirectory(scriptsPath)) {
			LOGGER.error(String.format("Cannot create directory '%s' for JRuby scripts. Some processing rules may not work.",
					scriptsPath.getAbsolutePath()));
		}
		return scriptsPath;
	}

	/**
	 * Creates directory structure.
	 * 
	 * @param dir
	 *            - Directory to be created
	 * @return true if directory exists after successful creation or exists prior to
	 *         execution of this method. False otherwise.
	 */
	private boolean createDirectory(File dir) {
		// Returns true when the directory already existed or mkdirs created it. A null argument,
		// or a path that exists as a plain file (isDirectory and mkdirs both false), yields false.
		boolean result = true;

		if (dir != null) {
			if (dir.isDirectory()) {
				LOGGER.debug(String.format("Directory '%s' already exsits.", dir.getAbsolutePath()));
			} else if (dir.mkdirs()) {
				LOGGER.debug(String.format("Directory '%s' was successfully created.", dir.getAbsolutePath()));
			} else {
				LOGGER.warn(String.format("Cannot create directory '%s'.", dir.getAbsolutePath()));
				result = false;
			}
		} else {
			LOGGER.warn("Directory must not be null.");
			result = false;
		}
		return result;
	}

	/**
	 * Stores database connection settings, the JDBC driver jar path and the NMS server address
	 * statically on JRubyBatchCommand, before the task manager is created.
	 */
	private void initializeJRubyEnviroment() {
		JRubyBatchCommand.setDatabaseProperties(
				properties.hibernate.connection.url,
				properties.hibernate.connection.username,
				properties.hibernate.connection.password,
				properties.hibernate.connection.driver_class,
				properties.jdbc.driverJarPath);
		JRubyBatchCommand.setNMSServer(properties.nmsServer.toString());
	}
	
    /**
     * Downloads the files from servlet
     * 
     * @param listService
     *            - servlet for retrieving the list of file names
     * @param downloadService
     *            - servlet for retrieving the files
     * @param destinationDir
     *            - location where to download the jar files
     * @throws InterruptedException
     * @throws IOException
     */
	private void downloadRules(String listService, String downloadService, String destinationDir) throws InterruptedException, IOException {
        // Counts attempts, so with the limit of 10 the eleventh failure is the first one rethrown.
        int attemptNumber = 0;

        while (true) {
            attemptNumber++;
            try {
                // A fresh downloader is created for each attempt.
                JarDownloader downloader = new RulesDownloader();
                downloader.downloadFiles(listService, downloadService, destinationDir);
                break;
            } catch (IOException e) {
                if (attemptNumber > RULES_DOWNLOAD_MAX_ATTEMPTS) {
                    throw e;
                }
                LOGGER.warn(e.getMessage());
                Thread.sleep(RULE_DOWNLOAD_MILLISEC);
                LOGGER.debug(String.format(
                        "(%d/%d) Could not get list of rules, retrying...", attemptNumber,
                        RULES_DOWNLOAD_MAX_ATTEMPTS));
            }
        }
	}
	
    /**
     * Stops the task manager, waiting first for initialization if main has not yet created its
     * thread.
     */
    public void kill() {
    	LOGGER.info("Shutting down EventDispatcher...");
    	try {
    		INITIALIZATION_LOCK.lock();
			if (taskManagerThread == null) {
				LOGGER.debug("Awaiting ED initialization.");
	    		// await releases the lock while waiting, which lets main take it, run init and
	    		// signal.
	    		INITIALIZED.await();
			}
			LOGGER.debug("Interrupting task manager thread.");
			// The task manager is told to stop first, then its thread is interrupted so that a
			// sleep or wait inside it ends early.
			taskManager.kill();
    		taskManagerThread.interrupt();
    	} catch (InterruptedException e) {
    		LOGGER.error(e, e);
    	} finally {
    		INITIALIZATION_LOCK.unlock();
    	}
    }
}
