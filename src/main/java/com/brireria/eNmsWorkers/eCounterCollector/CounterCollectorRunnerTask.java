/*
 * Runs the counter collection loop. It records change timestamps from the counter, credential,
 * managed application and device services. It then builds a GenericCounterTask for every eligible
 * non-performance counter and hands the list to a SchedulingThreadPoolExecutorV2, which later
 * receives rebuilt lists through reconfigure. Once a minute it polls those timestamps; a change,
 * or an invokeReload request arriving over RMI, triggers a rebuild, and delayReload suspends
 * polling until a given time. endTasks and kill set the shared shutdown flag that ends the loop;
 * kill also exits the process after five seconds, while a separate thread logs stack summaries
 * every two minutes.
 */
package com.brireria.eNmsWorkers.eCounterCollector;

import com.brireria.eNetworkManagementSystem.core.discovery.CredentialLessDiscoveryUtils;
import com.brireria.eNetworkManagementSystem.core.dto.CounterDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ManagedObjectDTO;
import com.brireria.eNetworkManagementSystem.core.exceptions.ModuleNotFoundException;
import com.brireria.eNetworkManagementSystem.core.service.CounterService;
import com.brireria.eNetworkManagementSystem.core.service.CredentialService;
import com.brireria.eNetworkManagementSystem.core.service.DeviceService;
import com.brireria.eNetworkManagementSystem.core.service.ManagedApplicationService;
import com.brireria.eNetworkManagementSystem.core.service.ManagedObjectService;
import com.brireria.eNetworkManagementSystem.core.utils.EventBufferWrapper;
import com.brireria.eNetworkManagementSystem.core.utils.RemoteServiceManager;
import com.brireria.eNetworkManagementSystem.module.ICoreModule;
import com.brireria.eNetworkManagementSystem.module.NonBlockingDatabaseConnectionProvider;
import com.brireria.eNetworkManagementSystem.utils.Killable;
import com.brireria.eNetworkManagementSystem.utils.Reloadable;
import com.brireria.eNmsWorkers.core.collecting.Collector;
import com.brireria.eNmsWorkers.core.model.CollectorTask;
import com.brireria.eNmsWorkers.core.threadpool.SchedulingThreadPoolExecutorV2;
import com.brireria.eNmsWorkers.eCounterCollector.model.GenericCounterTask;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Class runnig periodical counter checks and collector.
 */
public class CounterCollectorRunnerTask implements Runnable, Killable,
		Reloadable {

	private static final Logger logger = Logger
			.getLogger(CounterCollectorRunnerTask.class);

	private final RemoteServiceManager remoteServiceManager;

	private String rootPath = null;

	private Map<String, Object> plugins;

	/**
	 * Starts true so the first pass of the run loop builds the task list without waiting for a
	 * timestamp change.
	 */
	private boolean changeRequired = true;

	/**
	 * Created once in run and reused across rebuilds; shut down after the loop ends.
	 */
	private Collector collector = null;

	/**
	 * Holds the last seen change timestamp from its service, like the three fields below; a
	 * difference in any of them marks the counter set as stale.
	 */
	private long counterChangedTimeStamp = 0;
	
	private long credentialChangedTimeStamp = 0;
	
	private long managedApplicationChangedTimeStamp = 0;
	
	private long deviceChangedTimeStamp = 0;

	/**
	 * Epoch milliseconds before which polling is skipped; 0, as set by invokeReload, never
	 * suspends because any current time exceeds it.
	 */
	private long suspendReloadTimestamp = 0;

	/**
	 * Set by invokeReload to force one rebuild even when no timestamp changed. It is cleared by
	 * isCountersReloadRequired once reported, or by delayReload.
	 */
	private boolean invokeReload = false;
	
	private int rowsPerFile = 100; // default to 100
	
	private long waitTime = 5 * 60 * 1000; // default to 5 minutes
	
	/**
	 * Null until the first rebuild creates it; later rebuilds reconfigure it instead of replacing
	 * it.
	 */
	private SchedulingThreadPoolExecutorV2 schedulingExecutor = null;
	
	/**
	 * Single-thread executor whose only job is running schedulingExecutor; shutdownNow on it
	 * interrupts that run.
	 */
	private ExecutorService countersExecutor = null;
	
	private ICoreModule coreModule;

	/**
	 * Read by run on each loop pass and set by endTasks and kill from other threads.
	 */
	private boolean shutdown = false;

	private EventBufferWrapper eventBufferWrapper;
	
	private Thread ctsThread = null;
	
	/**
	 * Two minutes between thread-state dumps.
	 */
	private static long CTS_INTERVAL = 2*60*1000;

	/**
	 * Passed unchanged to SchedulingThreadPoolExecutorV2; it comes from
	 * counterCollector.numWorkerThreads.
	 */
	private int nThreads = 0;

	/**
	 * All four timestamps are read before the first task build, so the first reload check compares
	 * against startup values. A failure outside the loop exits the process with status 5. A
	 * failure inside one pass is logged and retried after two minutes.
	 */
	@Override
	public void run() {
		try {
			logger.trace("Getting CounterChangedTimeStamp from Remote Counter Service.");
			counterChangedTimeStamp = ((CounterService) remoteServiceManager
					.get(CounterService.class)).getCounterChangedTimeStamp();
			logger.trace("Initial counterChangedTimeStamp = "
					+ counterChangedTimeStamp);

			ctsThread = new Thread(new Runnable(){
				public void run(){
					// Ends only when interrupted during its sleep. An exception from
					// checkThreadStates is logged at debug level, and the loop continues.
					while (true){
						try{
							checkThreadStates();
						}catch (Throwable t){
							logger.debug("Non-critical exception in diagnostic function: "+t.getMessage());
						}
						try{
							Thread.sleep(CTS_INTERVAL);
						} catch(InterruptedException e){
							logger.debug("CTST terminate");
							return;
						}
					}
				}
			},"ctsThread");
			ctsThread.start();
			
			
			logger.trace("Getting credentialChangedTimeStamp from Remote Credential Service.");
			credentialChangedTimeStamp = ((CredentialService) remoteServiceManager
					.get(CredentialService.class)).getCredentialChangedTimeStamp();
			logger.trace("Initial credentialChangedTimeStamp = "
					+ credentialChangedTimeStamp);
			
			logger.trace("Getting managedApplicationChangedTimeStamp from Remote Managed Application Service.");
			managedApplicationChangedTimeStamp = ((ManagedApplicationService) remoteServiceManager
					.get(ManagedApplicationService.class)).getManagedApplicationChangedTimeStamp();
			logger.trace("Initial managedApplicationChangedTimeStamp = "
					+ managedApplicationChangedTimeStamp);
			
			logger.trace("Getting deviceChangedTimeStamp from Remote Device Service.");
			deviceChangedTimeStamp = ((DeviceService) remoteServiceManager
					.get(DeviceService.class)).getDeviceChangedTimeStamp();
			logger.trace("Initial deviceChangedTimeStamp = "
					+ deviceChangedTimeStamp);
			
			// Reuses an existing collector if run is called again.
			if (collector == null) {
				collector = new Collector(rootPath,
						(NonBlockingDatabaseConnectionProvider)coreModule);
			}
			
			while (!shutdown) {
				try {
					if (changeRequired) {
						logger.info("Getting all counters...");
						Collection<CounterDTO> counters = ((CounterService) remoteServiceManager
								.get(CounterService.class))
								.getAllNonPerformanceCounters();
						logger.debug("Getting all counters completed.");

						Collection<CollectorTask> tasks = new ArrayList<CollectorTask>();
						logger.debug("Processing all counters...");
						// A null result from the service yields an empty task list rather than an
						// error.
						if (counters != null) {
							for (CounterDTO counter : counters) {
								CollectorTask task = null;
								task = createCounterTask(counter);
								// createCounterTask returns null for ineligible or broken
								// counters, which are left out.
								if (task != null) {
									tasks.add(task);
								}
							}
						}
						logger.info("Processing all counters completed.");
						logger.debug("Queue with " + tasks.size()
								+ " tasks created.");

						// The first build starts the scheduler on its own thread. shutdown on that
						// executor only stops new submissions, so the scheduler keeps running.
						// Later builds swap its task list through reconfigure.
						if (schedulingExecutor == null) {
							schedulingExecutor = new SchedulingThreadPoolExecutorV2(
									tasks, collector, coreModule, true, true,
									false, true, nThreads);
							countersExecutor = Executors
									.newSingleThreadExecutor();
							countersExecutor.execute(schedulingExecutor);
							countersExecutor.shutdown();
						} else {
							schedulingExecutor.reconfigure(tasks);
						}

						logger.info("Startup procedure completed.");
						changeRequired = false;
					}
					// Also checked right after a rebuild, so a change that landed during the build
					// triggers another pass without the one-minute sleep.
					changeRequired = isCountersReloadRequired();
					if (!changeRequired) {
						try {
							logger.info("Going to sleep...");
							TimeUnit.MINUTES.sleep(1);
							// waiting 1 minute before checking again
						} catch (InterruptedException e) {
							logger.error(this.getClass().getName()
									+ " has been interrupted");
						}
					}
				} catch (Throwable t) {
					logger.error("Unexpected error.");
					logger.error(t, t);
					try {
						// Backs off for two minutes after an error, so a failing remote service is
						// not queried again at once.
						Thread.sleep(2 * 60 * 1000);
					} catch (InterruptedException e) {
						logger.error(e, e);
					}
				}
			}
		} catch (Throwable t) {
			logger.error("Unexpected error.");
			logger.error(t, t);
			logger.error("Terminating...");
			System.exit(5);
		}
		// Reached only after shutdown is set. It stops the scheduler, interrupts its host thread
		// and shuts down the collector.
		schedulingExecutor.shutdown();
		countersExecutor.shutdownNow();
		collector.shutdown();
		logger.info("main loop terminating...");
	}

	/**
	 * Creates a new counter task out of counter data.
	 * 
	 * @param counter
	 *            CounterDTO instance.
	 * @return Task for counter.
	 */
	private GenericCounterTask createCounterTask(CounterDTO counter) {

		// Returns null for performance counters and for inactive counters. It also returns null
		// under an unmanaged ancestor, when discovery status forbids probing the counter or its
		// parent, when a probing interval or timeout is missing, and when construction throws.
		// ModuleNotFoundException is logged at info level; any other failure is logged as an error
		// with the counter id.
		GenericCounterTask result = null;
		try {
			if (!counter.isPerformanceCounter()) {

				// Computed before the activity check because the debug message below reports it,
				// so the parent chain is walked even for inactive counters.
				final boolean managed = areParentsManaged(counter
						.getParentMo());
				if (counter.getActive() && managed && 
					CredentialLessDiscoveryUtils.isProbingAllowed(counter.getCredentialLessDiscoveryStatus()) &&
					CredentialLessDiscoveryUtils.isProbingAllowed(counter.getParentMo())) {

					if (counter.getProbingInterval() == null || counter.getProbingTimeout() == null){
						logger.error("Unable to create counter task for invalid counter(probing interval or probing timeout missing): " + 
										counter.getName()+" counterId: "+counter.getId()+" device: "+counter.getDevice().getName());
					} else {
					
						result= new GenericCounterTask(counter,plugins, remoteServiceManager, 
								eventBufferWrapper, coreModule);
					}
				} else {
					// The parent name prefers the device, then the parent managed object's
					// description, and is null when neither exists.
					if (logger.isDebugEnabled()) {
						final String parentName;
						if (counter.getDevice() != null){
							parentName = counter.getDevice().getName();
						} else if (counter.getParentMo() != null){
							parentName = counter.getParentMo().getDescription();
						} else {
							parentName = null;
						}
						logger.debug("Unable to create counter task for inactive counter: "
								+ counter.getName() + " parent: " + parentName +
								", active=" + counter.getActive() +", managed=" + managed);
					}
				}
			}
		} catch (ModuleNotFoundException e) {
			logger.info(String.format("Module '%s' is not installed or is disabled.",e.getModuleName()));
		} catch (Throwable t) {
			 
			logger.error("task creation failed for task Id = "+counter.getId()+ " reason:"+ t.getMessage(),t);
		}
		return result;
	}

	/**
	 * Checks if the counter and all its parents are managed.
	 * 
	 * @param mo
	 *            Managed object corresponding to counter or counter's parent.
	 * @return true if the whole tree is marked as managed, false otherwise.
	 */
	private boolean areParentsManaged(ManagedObjectDTO mo) {
		// A null object, or a null managed flag, counts as managed. Otherwise the method recurses
		// upward through remote getManagedObjectById lookups while each level is managed. It stops
		// at a parent id of null or 0, or at a parent the service cannot find. Example: an object
		// with managed null and parent 7, whose managed is false, gives false.
		boolean managed = true;
		if (mo != null) {
			managed = (mo.getManaged() == null || mo.getManaged());

			if (managed && mo.getParentId() != null && mo.getParentId() != 0) {
				ManagedObjectDTO parent = ((ManagedObjectService) remoteServiceManager
						.get(ManagedObjectService.class))
						.getManagedObjectById(mo.getParentId());
				if (parent != null) {
					managed = areParentsManaged(parent);
				}
			}
		}

		return managed;
	}
	
	/**
	 * Returns false without any remote call while the suspension deadline lies ahead and no reload
	 * was invoked. Otherwise it fetches the four timestamps. If any differs, or a reload was
	 * invoked, it stores the new values, clears invokeReload and returns true. Example: after
	 * delayReload(now + 600000), checks over the next ten minutes return false.
	 */
	private boolean isCountersReloadRequired() {
		logger.debug("Checking if local timestamps changed on NMS Server.");
		final long currentTimeMillis = System.currentTimeMillis();

		long newCounterChangedTimestamp = 0;
		long newCredentialChangedTimestamp = 0;
		long newManagedApplicationChangedTimeStamp = 0;
		long newDeviceChangedTimeStamp = 0;
		
		// True once the deadline has passed; with the default of 0 this is always true.
		boolean result = (suspendReloadTimestamp < currentTimeMillis);

		if (result || invokeReload) {
			newCounterChangedTimestamp = ((CounterService) remoteServiceManager
					.get(CounterService.class)).getCounterChangedTimeStamp();
			
			newCredentialChangedTimestamp = ((CredentialService) remoteServiceManager
					.get(CredentialService.class)).getCredentialChangedTimeStamp();
			
			newManagedApplicationChangedTimeStamp = ((ManagedApplicationService) remoteServiceManager
					.get(ManagedApplicationService.class)).getManagedApplicationChangedTimeStamp();
			
			newDeviceChangedTimeStamp = ((DeviceService) remoteServiceManager
					.get(DeviceService.class)).getDeviceChangedTimeStamp();

			result = (counterChangedTimeStamp != newCounterChangedTimestamp
						|| credentialChangedTimeStamp != newCredentialChangedTimestamp
						|| managedApplicationChangedTimeStamp != newManagedApplicationChangedTimeStamp
						|| deviceChangedTimeStamp != newDeviceChangedTimeStamp);
		}

		// New values are stored only when a reload is reported, so an unchanged poll leaves the
		// baseline as it was.
		if (result || invokeReload) {
			counterChangedTimeStamp = newCounterChangedTimestamp;
			credentialChangedTimeStamp = newCredentialChangedTimestamp;
			managedApplicationChangedTimeStamp = newManagedApplicationChangedTimeStamp;
			deviceChangedTimeStamp = newDeviceChangedTimeStamp;
			
			logger.debug(String.format("Reload required (invokeReload=%b).",
					invokeReload));
			result = true;
			// cleared once reported, so one reload command gives one rebuild
			invokeReload = false;
		}
		return result || invokeReload;
	}

	/**
	 * Creates a new counter tasks generator.
	 * 
	 * @param rootPath
	 *            Path to catalog where output files should be written.
	 * @param manager
	 *            Service manager.
	 * @param eventBufferWrapper
	 *            Eventbuffer wrapper used to issue events.
	 */
	public CounterCollectorRunnerTask(String rootPath,
			Map<String, Object> plugins, RemoteServiceManager manager,
			EventBufferWrapper eventBufferWrapper, int nThreads) {
		// rowsPerFile and waitTime keep their defaults of 100 rows and five minutes with this
		// constructor.
		this.rootPath = rootPath;
		this.plugins = plugins;
		this.remoteServiceManager = manager;
		this.eventBufferWrapper = eventBufferWrapper;
		this.nThreads = nThreads;
	}

	/**
	 * Creates a new counter task generator.
	 * 
	 * @param rootPath
	 * @param plugins
	 * @param manager
	 * @param rowsPerFile
	 * @param eventBuffer
	 */
	public CounterCollectorRunnerTask(String rootPath,
			Map<String, Object> plugins, RemoteServiceManager manager,
			int rowsPerFile, EventBufferWrapper eventBuffer, int nThreads) {

		// Delegates the shared fields, then overrides the default of 100 rows.
		this(rootPath, plugins, manager, eventBuffer, nThreads);
		this.rowsPerFile = rowsPerFile;
	}

	/**
	 * Creates a new counter task generator.
	 * 
	 * @param rootPath
	 * @param plugins
	 * @param manager
	 * @param rowsPerFile
	 * @param waitTime
	 * @param eventBuffer
	 */
	public CounterCollectorRunnerTask(String rootPath,
			Map<String, Object> plugins, RemoteServiceManager manager,
			int rowsPerFile, long waitTime, EventBufferWrapper eventBuffer,
			int nThreads) {

		this(rootPath, plugins, manager, rowsPerFile, eventBuffer, nThreads);
		this.rowsPerFile = rowsPerFile;
	}
	
	/**
	 * Shutting down CT and CSV files collection.
	 */
	public void endTasks() {
		// Both executors must already exist, so at least one task build must have happened. The
		// run loop sees the shutdown flag only at its next pass, after any current sleep.
		countersExecutor.shutdownNow();
		schedulingExecutor.shutdown();
		logger.info("Destroying all ThreadPoolExecutor threads.");
		shutdown=true;
	}	

	/**
	 * Sets Core Module.
	 * 
	 * @param coreModule
	 */
	public void setCoreModule(ICoreModule coreModule) {
		this.coreModule = coreModule;
	}
	
	private int checkThreadStateCouner = 0;
	private void checkThreadStates(){
		// Logs the top four frames of every thread. From the first frame whose class starts with
		// com.brireria., it logs more frames until three have been counted in total, including
		// project frames already counted among the top four.
		Thread[] threads = new Thread[Thread.activeCount()];
		Thread.enumerate(threads);
		logger.info(String.format("Thread count: %d", threads.length));
		for (Thread t:threads){
			// Each thread gets a state line, then frame lines tagged with the frame index after @.
			logger.info(" Thread: " + t.getName() +" Id: "+t.getId()+ " TState: "+t.getState().toString());
			{
			StackTraceElement[] st = t.getStackTrace();
			if (st!=null && st.length>0){
				int i, elementsFound=0;
				for (i=0;i < 4 && i < st.length; i++){
					StackTraceElement ste = st[i];
					String msg = ":"+ste.getFileName()
					             +":"+ste.getMethodName()
					             +":"+ste.getLineNumber();
					logger.info(" Thread: " + t.getName() +" Id: "+t.getId()+"@"+i+ msg);
					if (ste.getClassName().startsWith("com.brireria.")){
						elementsFound++;
					}
				}
				i++;
				for (;i<st.length && elementsFound< 3; i++){
					StackTraceElement ste = st[i];
					if (ste.getClassName().startsWith("com.brireria.") || elementsFound>0){
						String msg = ":"+ste.getFileName()
			             +":"+ste.getMethodName()
			             +":"+ste.getLineNumber();
					logger.info(" Thread: " + t.getName() +" Id: "+t.getId()+"@"+i+ msg);
					elementsFound++;
					}
				}
			}
			}
		}
		checkThreadStateCouner=(checkThreadStateCouner+1) % 5;
	}
	
	/**
	 * Unlike endTasks, it only calls shutdown on both executors. A separate thread then calls
	 * System.exit(0) five seconds later, whether or not the run loop has finished; an interrupted
	 * sleep exits at once.
	 */
	public void kill(){
		logger.info("Killing CounterCollector.");
		shutdown=true;
		schedulingExecutor.shutdown();
		countersExecutor.shutdown();
		
		// force the process to exit after a short grace period
		Runnable shutdownFinalizer =new Runnable(){
			public void run() {
				logger.info("finilizing shutdown in 5 seconds");
				try {
					Thread.sleep(5*1000);
				} catch (InterruptedException e) {
					logger.warn(e);
				}
				logger.info("finilizing shutdown now: system.exit");
				System.exit(0);
			}
		};
		new Thread(shutdownFinalizer).start();
	}

	/**
	 * upto is in epoch milliseconds. Synchronized with invokeReload so deadline and flag change
	 * together: a later delayReload cancels a pending invokeReload, and a later invokeReload
	 * cancels the suspension.
	 */
	public synchronized void delayReload(long upto) {
		logger.debug(String
				.format("Reload is suspended up to %s", new Date(upto)
						.toString()));
		suspendReloadTimestamp = upto;
		invokeReload = false;
	}

	public synchronized void invokeReload() {
		invokeReload = true;
		// Clearing the deadline makes the next poll query the services and report a reload.
		suspendReloadTimestamp = 0;
	}
}
