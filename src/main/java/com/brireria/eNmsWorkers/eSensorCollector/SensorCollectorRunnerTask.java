/*
 * Runs the sensor collection loop. Each rebuild fetches every sensor from the remote
 * SensorService, turns the eligible ones into GenericSensorTask instances and hands them to a
 * SchedulingThreadPoolExecutorV2. That executor is created once, run on a single-thread executor,
 * and given a fresh task list by reconfigure on later rebuilds. Between rebuilds, run polls four
 * change timestamps (sensor, device, credential, managed application) every ten seconds and
 * rebuilds when any differs or when invokeReload was called; delayReload holds off polling until a
 * given time. A side thread logs thread states every two minutes. The core module from
 * setCoreModule is read when run creates the collector and executor, so it has to be set before
 * run starts; kill or endTasks set the shutdown flag that ends both loops.
 */
package com.brireria.eNmsWorkers.eSensorCollector;

import com.brireria.eNetworkManagementSystem.core.discovery.CredentialLessDiscoveryUtils;
import com.brireria.eNetworkManagementSystem.core.dto.ManagedObjectDTO;
import com.brireria.eNetworkManagementSystem.core.dto.SensorDTO;
import com.brireria.eNetworkManagementSystem.core.exceptions.ModuleNotFoundException;
import com.brireria.eNetworkManagementSystem.core.sensor.PerformanceCounterDelegate;
import com.brireria.eNetworkManagementSystem.core.service.CredentialService;
import com.brireria.eNetworkManagementSystem.core.service.DeviceService;
import com.brireria.eNetworkManagementSystem.core.service.ManagedApplicationService;
import com.brireria.eNetworkManagementSystem.core.service.ManagedObjectService;
import com.brireria.eNetworkManagementSystem.core.service.SensorService;
import com.brireria.eNetworkManagementSystem.core.utils.EventBufferWrapper;
import com.brireria.eNetworkManagementSystem.core.utils.RemoteServiceManager;
import com.brireria.eNetworkManagementSystem.module.ICoreModule;
import com.brireria.eNetworkManagementSystem.module.NonBlockingDatabaseConnectionProvider;
import com.brireria.eNetworkManagementSystem.utils.Killable;
import com.brireria.eNetworkManagementSystem.utils.Reloadable;
import com.brireria.eNmsWorkers.core.collecting.Collector;
import com.brireria.eNmsWorkers.core.model.CollectorTask;
import com.brireria.eNmsWorkers.core.model.StatefulTask;
import com.brireria.eNmsWorkers.core.threadpool.SchedulingThreadPoolExecutorV2;
import com.brireria.eNmsWorkers.eSensorCollector.model.GenericSensorTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.hibernate.ObjectNotFoundException;

public class SensorCollectorRunnerTask implements Runnable, StatefulTask, Killable, Reloadable {
	private static final Logger logger = Logger.getLogger(SensorCollectorRunnerTask.class);

	/**
	 * Compared with SensorDTO.getActive(); only sensors whose value equals 1 get a task.
	 */
	private final int SENSOR_ACTIVE = 1;
	private RemoteServiceManager remoteServiceManager = null;
	private String rootPath = null;
	private Map<String, Object> plugins;

	/**
	 * Starts true so the first main-loop pass builds the task list; after that it holds the result
	 * of isSensorsReloadRequired, and stays true if a pass fails before the rebuild finishes, so
	 * the rebuild is retried on the next pass.
	 */
	private boolean changeRequired = true;

	private Collector collector = null;
	private ExecutorService sensorsExecutor = null;
	private SchedulingThreadPoolExecutorV2 schedulingExecutor = null;
	/**
	 * Last change timestamps seen from the four services; a reload is reported when a freshly
	 * fetched value differs from the stored one.
	 */
	private long sensorChangedTimeStamp = 0;
	private long deviceChangedTimeStamp = 0;
	private long credentialChangedTimestamp = 0;
	private long managedApplicationChangedTimeStamp = 0;

	/**
	 * Epoch milliseconds up to which isSensorsReloadRequired skips the remote timestamp queries; 0
	 * means no suspension.
	 */
	private long suspendReloadTimestamp = 0;
	/**
	 * Set by invokeReload to force one rebuild even if no timestamp changed; cleared once a reload
	 * is reported, or by delayReload.
	 */
	private boolean invokeReload = false;
	private boolean shutdown = false;
	private int checkThreadStateCouner = 0;
	private Thread ctsThread = null;
	/**
	 * 1000 * 60 * 2 = 120000 ms, so the diagnostic thread dumps thread states every two minutes.
	 */
	private static long CTS_INTERVAL = 1000l * 60 * 2;

	/**
	 * Passed to the scheduling executor only when it is first built; later calls to
	 * setNumWorkerThreads have no effect on an executor already created.
	 */
	private int numWorkerThreads = 50;

	private ICoreModule coreModule;
	private EventBufferWrapper eventBufferWrapper;

	/**
	 * Progress code for the current step of run, read through getState by
	 * SensorCollectorRunnerThread; values such as 3 (main loop), 40 (building tasks), 700 (idle
	 * sleep) and -1 (error in a pass) show where the loop is.
	 */
	private int state = SCRT_CREATED;
	private static int SCRT_CREATED = 1;
	private static int SCRT_STARTED = 2;

	private static int SCRT_MAIN_LOOP = 3;
	private static int SCRT_CHANGE = 40;
	private static int SCRT_AFTER_CHANGE = 50;
	private static int SCRT_NO_CHANGE_SLEEP = 600;
	private static int SCRT_NO_CHANGE_SLEEP_2 = 700;
	private static int SCRT_PURGE = 3000;
	private static int SCRT_FATAL_ERROR = -1;

	

	/**
	 * @return the state
	 */
	public int getState() {
		return state;
	}

	
	@Override
	public void run() {

		try {

			state = SCRT_STARTED;

			// Baseline timestamps are fetched before the first build, so the first
			// isSensorsReloadRequired call only reports changes made after startup.
			sensorChangedTimeStamp = ((SensorService) remoteServiceManager.get(SensorService.class))
					.getSensorChangedTimeStamp();
			logger.trace("Initial sensorChangedTimeStamp = " + sensorChangedTimeStamp);
			deviceChangedTimeStamp = ((DeviceService) remoteServiceManager.get(DeviceService.class))
					.getDeviceChangedTimeStamp();
			logger.trace("Initial deviceChangedTimeStamp = " + deviceChangedTimeStamp);
			credentialChangedTimestamp = ((CredentialService) remoteServiceManager.get(CredentialService.class))
					.getCredentialChangedTimeStamp();
			logger.trace("Initial credentialChangedTimestamp = " + credentialChangedTimestamp);
			managedApplicationChangedTimeStamp = ((ManagedApplicationService) remoteServiceManager
					.get(ManagedApplicationService.class)).getManagedApplicationChangedTimeStamp();
			logger.trace("Initial managedApplicationChangedTimeStamp = " + managedApplicationChangedTimeStamp);

			// Diagnostic thread: it loops until shutdown, ignores any error from the dump, and
			// stops at once if interrupted during its sleep.
			ctsThread = new Thread(new Runnable() {				
				@Override
				public void run() {
					while (!shutdown) {
						try {
							checkThreadStates();
						} catch (Throwable t) {
							logger.debug(
									"Non-critical exception in diagnostic function: " + t.getMessage());
						}

						try {
							Thread.sleep(CTS_INTERVAL);
						} catch (InterruptedException e) {
							logger.debug("CTST terminate");
							break;
						}
					}
				}
			}, "ctsThread");

			ctsThread.start();

			// Created only once; the same collector goes to every GenericSensorTask and to the
			// scheduling executor, and is shut down when run ends.
			if (collector == null)
				collector = new Collector(rootPath, (NonBlockingDatabaseConnectionProvider) coreModule);

			while (!shutdown) {
				state = SCRT_MAIN_LOOP;
				try {
					if (changeRequired) {
						state = SCRT_CHANGE;
						logger.info("Getting all sensors...");
						logger.info("remoteServiceManager: " + remoteServiceManager);
						logger.info("remoteServiceManager.get(SensorService.class): "
								+ remoteServiceManager.get(SensorService.class));
						Collection<SensorDTO> sensors = ((SensorService) remoteServiceManager
								.get(SensorService.class)).getAllWithData();
						logger.debug("Getting all sensors completed.");

						Collection<CollectorTask> tasks = new ArrayList<CollectorTask>();

						SensorDTO sensor;
						logger.debug("Processing all sensors...");

						// A sensor that createSensorTask rejects, or that fails with
						// ObjectNotFoundException, is skipped, so one bad sensor does not stop the
						// list from being built.
						for (Iterator<SensorDTO> iterator = sensors.iterator(); iterator.hasNext();) {
							sensor = iterator.next();

							CollectorTask task = null;
							try {
								task = createSensorTask(sensor);
							} catch (org.hibernate.ObjectNotFoundException t) {
								logger.warn("Sensor no longer exists. " + t.getMessage());
							}

							if (task != null) {
								tasks.add(task);
								logger.trace("Task added to task queue.");
							}
						}

						logger.info("Processing all sensors completed.");
						logger.debug("Queue with " + tasks.size() + " tasks created.");

						// The first build starts the scheduling executor on its own thread;
						// shutdown() only stops that single-thread executor from accepting more
						// work, while the scheduling loop keeps running. Later builds pass the
						// whole new task list to reconfigure instead of creating a second
						// executor.
						if (schedulingExecutor == null) {
							schedulingExecutor = new SchedulingThreadPoolExecutorV2(tasks, collector, coreModule, true,
									true, false, true, numWorkerThreads);
							sensorsExecutor = Executors.newSingleThreadExecutor();
							sensorsExecutor.execute(schedulingExecutor);
							sensorsExecutor.shutdown();
						} else {
							schedulingExecutor.reconfigure(tasks);
						}

						logger.info("Startup procedure completed.");
						changeRequired = false;
					}

					// Main loop: sleep until sensor/device/credential data changes
					state = SCRT_AFTER_CHANGE;
					logger.debug("Checking if NMS sensor/device/credential timestamps have changed.");

					// If a reload is required, the loop goes straight back to the top without
					// sleeping, so the next pass rebuilds the tasks from fresh sensor data.
					changeRequired = isSensorsReloadRequired();

					if (changeRequired) {
						state = SCRT_PURGE;
						logger.info("sensor/device/credential data change required.");
						logger.info("Shutdown procedure starting...");

						// Clears the PerformanceCounterDelegate counter cache once per detected
						// change, before the tasks are rebuilt.
						PerformanceCounterDelegate.getInstance().clearCounterCache();

					} else {
						try {
							logger.info("Going to sleep...");
							state = SCRT_NO_CHANGE_SLEEP_2;
							// An interrupt here is only logged; the loop continues and exits only
							// when shutdown is set.
							TimeUnit.SECONDS.sleep(10);
						} catch (InterruptedException e) {
							logger.error(getClass().getName() + " has been interrupted");
						}
					}
				} catch (Throwable t) {
					// Any error in a pass is logged and followed by a 30 s pause, then the loop
					// retries; only errors outside the loop reach the outer handler.
					state = SCRT_FATAL_ERROR;
					logger.error("Unexpected error.");
					logger.error(t.getMessage(), t);

					try {
						TimeUnit.SECONDS.sleep(30);
					} catch (InterruptedException e) {
						logger.error(e.getMessage(), e);
					}
				}
			}
		} catch (Throwable t) {
			// Errors before the loop, such as a failed baseline timestamp fetch, end the whole JVM
			// with exit code 5.
			logger.error("Unexpected error.");
			logger.error(t.getMessage(), t);

			logger.error("Terminating...");
			System.exit(5);
		}

		// Runs after shutdown is set: the scheduler, its host thread and the collector are stopped
		// in that order.
		schedulingExecutor.shutdown();
		sensorsExecutor.shutdownNow();
		collector.shutdown();
		logger.info("main loop terminating...");
	}

	/**
	 * Returns true when a rebuild is needed. While the current time is at or before
	 * suspendReloadTimestamp and no reload was invoked, no remote call is made and false is
	 * returned. Otherwise the four timestamps are fetched; e.g. stored sensor stamp 100 and
	 * fetched 105 gives true and stores 105, while all four equal and no invoked reload gives
	 * false and leaves the stored values alone.
	 */
	private boolean isSensorsReloadRequired() {
		long currentTimeMillis = System.currentTimeMillis();
		boolean result = (suspendReloadTimestamp < currentTimeMillis);
		long newSensorChangedTimeStamp = 0;
		long newDeviceChangedTimeStamp = 0;
		long newCredentialChangedTimeStamp = 0;
		long newManagedApplicationChangedTimeStamp = 0;

		if (result || invokeReload) {
			newSensorChangedTimeStamp = ((SensorService) remoteServiceManager.get(SensorService.class))
					.getSensorChangedTimeStamp();
			newDeviceChangedTimeStamp = ((DeviceService) remoteServiceManager.get(DeviceService.class))
					.getDeviceChangedTimeStamp();
			newCredentialChangedTimeStamp = ((CredentialService) remoteServiceManager.get(CredentialService.class))
					.getCredentialChangedTimeStamp();
			newManagedApplicationChangedTimeStamp = ((ManagedApplicationService) remoteServiceManager
					.get(ManagedApplicationService.class)).getManagedApplicationChangedTimeStamp();

			result = sensorChangedTimeStamp != newSensorChangedTimeStamp
					|| deviceChangedTimeStamp != newDeviceChangedTimeStamp
					|| credentialChangedTimestamp != newCredentialChangedTimeStamp
					|| managedApplicationChangedTimeStamp != newManagedApplicationChangedTimeStamp;
		}

		// Reached when a timestamp differed or a reload was invoked; the debug lines report only
		// the timestamps that actually changed.
		if (result || invokeReload) {
			if (logger.isDebugEnabled()) {
				if (this.sensorChangedTimeStamp != newSensorChangedTimeStamp) {
					logger.debug(String.format("Sensor timestamp changed from %d to %d", this.sensorChangedTimeStamp,
							newSensorChangedTimeStamp));
				}
				if (this.deviceChangedTimeStamp != newDeviceChangedTimeStamp) {
					logger.debug(String.format("Device timestamp changed from %d to %d", this.deviceChangedTimeStamp,
							newDeviceChangedTimeStamp));
				}
				if (this.credentialChangedTimestamp != newCredentialChangedTimeStamp) {
					logger.debug(String.format("Credential timestamp changed from %d to %d",
							this.credentialChangedTimestamp, newCredentialChangedTimeStamp));
				}
				if (this.managedApplicationChangedTimeStamp != newManagedApplicationChangedTimeStamp) {
					logger.debug(String.format("Managed Application timestamp changed from %d to %d",
							this.managedApplicationChangedTimeStamp, newManagedApplicationChangedTimeStamp));
				}
			}
			// Stored timestamps are replaced only when a reload is reported, so the next
			// comparison uses the values this reload saw. A reported invokeReload is cleared, so
			// one reload command gives one rebuild.
			this.sensorChangedTimeStamp = newSensorChangedTimeStamp;
			this.deviceChangedTimeStamp = newDeviceChangedTimeStamp;
			this.credentialChangedTimestamp = newCredentialChangedTimeStamp;
			this.managedApplicationChangedTimeStamp = newManagedApplicationChangedTimeStamp;

			logger.debug(String.format("Reload required (invokeReload=%b).", invokeReload));
			result = true;
			invokeReload = false;
		}

		logger.debug(String.format("result: %b, invokeReload: %b", result, invokeReload));

		return result || invokeReload;
	}

	/**
	 * Main constructor; the other two overloads delegate here with the same root path, plugins,
	 * service manager, worker count and event buffer.
	 */
	public SensorCollectorRunnerTask(String rootPath, Map<String, Object> plugins,
			RemoteServiceManager remoteServiceManager, int numWorkerThreads, EventBufferWrapper eventBufferWrapper) {
		this.rootPath = rootPath;
		this.plugins = plugins;
		this.remoteServiceManager = remoteServiceManager;
		this.numWorkerThreads = numWorkerThreads;
		this.eventBufferWrapper = eventBufferWrapper;
	}

	public SensorCollectorRunnerTask(String rootPath, Map<String, Object> plugins,
			RemoteServiceManager remoteServiceManager, int rowsPerFile, int numWorkerThreads,
			EventBufferWrapper eventBuffer) {
		this(rootPath, plugins, remoteServiceManager, numWorkerThreads, eventBuffer);
	}

	public SensorCollectorRunnerTask(String rootPath, Map<String, Object> plugins,
			RemoteServiceManager remoteServiceManager, int rowsPerFile, long waitTime, int numWorkerThreads,
			EventBufferWrapper eventBuffer) {
		this(rootPath, plugins, remoteServiceManager, numWorkerThreads, eventBuffer);
	}

	/**
	 * Interrupts the thread running the scheduling executor and sets shutdown so run leaves its
	 * loop after its current pass. Must only be called after run has built the executor, since
	 * sensorsExecutor is created there.
	 */
	public void endTasks() {
		sensorsExecutor.shutdownNow();
		logger.info("Destroying all ThreadPoolExecutor threads.");
		this.shutdown = true;
	}

	/**
	 * Logs every live thread. Runner threads report their task state code. Other threads log their
	 * top four frames and then continue deeper from the first com.brireria. frame until three
	 * frames have been counted.
	 */
	private void checkThreadStates() {
		logger.info("probed sensor count = " + GenericSensorTask.getProbedSensors());
		// Sized from activeCount, which is an estimate; enumerate fills at most this many entries.
		Thread threadArray[] = new Thread[Thread.activeCount()];
		Thread.enumerate(threadArray);

		StackTraceElement[] st;
		logger.info(String.format("Thread count: %d", threadArray.length));
		for (Thread tt : threadArray) {
			if (tt instanceof SensorCollectorRunnerThread) {
				SensorCollectorRunnerThread scrt = (SensorCollectorRunnerThread) tt;
				logger.info(" Thread: " + tt.getName() + " Id: " + tt.getId() + " TState: " + tt.getState().toString()
						+ " W:" + scrt.getTaskState());
			} else {
				logger.info(" Thread: " + tt.getName() + " Id: " + tt.getId() + " TState: " + tt.getState().toString());
				st = tt.getStackTrace();
				if (st != null && st.length > 0) {
					int i = 0, elementsFound = 0;
					// Logs the top four frames and counts how many belong to com.brireria.
					// classes.
					for (i = 0; i < 4 && i < st.length; i++) {
						StackTraceElement ste = st[i];
						String msg = ":" + ste.getFileName() + ":" + ste.getMethodName() + ":" + ste.getLineNumber();
						logger.info(" Thread: " + tt.getName() + " Id: " + tt.getId() + "@" + i + msg);
						if (ste.getClassName().startsWith("com.brireria.")) {
							elementsFound++;
						}
					}
					// After the first loop i is 4 for stacks of four or more frames, so this makes
					// the deeper scan begin at index 5.
					i++;
					for (; i < st.length && elementsFound < 3; i++) {
						StackTraceElement ste = st[i];
						// Frames are skipped until the first com.brireria. frame; from then on
						// every frame is logged and counted until three are counted in total. For
						// example, one such frame in the top four means the next two frames from
						// index 5 are logged.
						if (ste.getClassName().startsWith("com.brireria.") || elementsFound > 0) {
							String msg = ":" + ste.getFileName() + ":" + ste.getMethodName() + ":" + ste.getLineNumber();
							logger.info(" Thread: " + tt.getName() + " Id: " + tt.getId() + "@" + i + msg);
							elementsFound++;
						}
					}
				}
			}
		}
		checkThreadStateCouner = (checkThreadStateCouner + 1) % 5;
	}

	/**
	 * Returns a GenericSensorTask only for a non-null sensor that is active, has every
	 * managed-object ancestor managed, and is allowed probing by CredentialLessDiscoveryUtils for
	 * both its own status and its parent; otherwise null. A missing object or an uninstalled
	 * module is logged and also gives null, so the caller simply skips the sensor.
	 */
	private CollectorTask createSensorTask(SensorDTO sensor) {
		CollectorTask result = null;

		try {
			if (sensor != null) {
				boolean managed = areParentsManaged(sensor.getParentMo());
				if (sensor.getActive() == SENSOR_ACTIVE && managed
						&& CredentialLessDiscoveryUtils.isProbingAllowed(sensor.getCredentialLessDiscoveryStatus())
						&& CredentialLessDiscoveryUtils.isProbingAllowed(sensor.getParentMo())) {
					result = new GenericSensorTask(sensor, plugins, remoteServiceManager, coreModule, eventBufferWrapper,
							collector);
					if (logger.isDebugEnabled()) {
						StringBuilder msg = new StringBuilder();
						msg.append(String.format("New collector task created for sensor id: %d", sensor.getSensorId()));
						msg.append(String.format(" and mo: %d", sensor.getParentMo().getId()));
						if (sensor.getSensorDevice() != null) {
							msg.append(String.format(" and device: %s.", sensor.getSensorDevice().getName()));
						}
						logger.debug(msg.toString());
					}
				} else {
					logger.debug(String.format(
							"Unable to create task for sensor id: %d, parentMo=%d, active=%d, managed=%s",
							sensor.getSensorId(), sensor.getParentMo() == null ? null : sensor.getParentMo().getId(),
							sensor.getActive(), managed));

				}
			}
		} catch (org.hibernate.ObjectNotFoundException t) {
			logger.warn("Sensor no longer exists. " + t.getMessage());
		} catch (ModuleNotFoundException e) {

			logger.error(String.format("Module '%s' is not installed or is disabled.", e.getModuleName()));
		}

		return result;
	}

	/**
	 * Walks up the managed-object tree through ManagedObjectService, one remote call per level: a
	 * null getManaged counts as managed, a parent id of null or 0 ends the walk, and a parent the
	 * service returns as null ends it with true. Example: an object with managed null whose parent
	 * has managed false gives false. A null object counts as managed.
	 */
	private boolean areParentsManaged(ManagedObjectDTO mo) {
		boolean managed = true;

		if (mo != null) {
			managed = mo.getManaged() == null || mo.getManaged();
			if (managed && mo.getParentId() != null && mo.getParentId() != 0) {
				ManagedObjectDTO parent = ((ManagedObjectService) remoteServiceManager
						.get(ManagedObjectService.class)).getManagedObjectById(mo.getParentId());
				if (parent != null) {
					managed = areParentsManaged(parent);
				}
			}
		}

		return managed;
	}

	public void setNumWorkerThreads(int numWorkerThreads) {
		this.numWorkerThreads = numWorkerThreads;
	}

	public void setCoreModule(ICoreModule coreModule) {
		this.coreModule = coreModule;
	}

	/**
	 * Signals the collector to shut down and exits the JVM after 5 seconds.
	 */
	@Override
	public void kill() {
		logger.info("Killing SensorCollector...");
		// The main loop and the diagnostic thread stop at their next check of this flag; the timed
		// exit below does not wait for run's cleanup.
		this.shutdown = true;

		/**
		 * Shutdown finalizer: exits the JVM after a short delay.
		 */
		final Runnable shutdownFinalizer = new Runnable() {
			public void run() {
				logger.info("finilizing shutdown in 5 seconds");

				try {
					Thread.sleep(5000);
				} catch (InterruptedException e) {
					logger.warn(e);
				}

				logger.info("finilizing shutdown now: system.exit");
				System.exit(0);
			}
		};

		new Thread(shutdownFinalizer).start();
	}

	@Override
	public synchronized void delayReload(long upto) {
		logger.debug(String.format("Reload is suspended up to %s", new Date(upto).toString()));
		this.suspendReloadTimestamp = upto;
		this.invokeReload = false;
	}

	/**
	 * Forces the next check, within about ten seconds of an idle loop, to fetch timestamps and
	 * report a reload even if none changed, and cancels any suspension set by delayReload.
	 */
	public synchronized void invokeReload() {
		this.invokeReload = true;
		this.suspendReloadTimestamp = 0;
	}
}
