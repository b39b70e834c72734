/*
 * Starts a worker process. A subclass calls init from its own start code. init sends stdout and
 * stderr into log4j, logs version and PID, builds a Spring XmlBeanFactory from the given resource
 * and parses typed properties through the propertyConfigurer bean. It then fills a
 * RemoteServiceManager with NMS service proxies, can download and instantiate plugins, and hands
 * the core module to the DB managers and plugins. Any failure in init ends the JVM through
 * exitError. exposeService and startRmiRegistry read the properties and the service manager that
 * init sets, so they must run after it, while the static helpers need no instance and can run
 * before construction.
 */
package com.brireria.eNmsWorkers.core.common;

import com.brireria.configuration.VxPropertyConfigurer;
import com.brireria.eNetworkManagementSystem.core.listener.sql.AbstractPostSqlEvent;
import com.brireria.eNetworkManagementSystem.core.service.AlarmService;
import com.brireria.eNetworkManagementSystem.core.service.CounterService;
import com.brireria.eNetworkManagementSystem.core.service.CredentialService;
import com.brireria.eNetworkManagementSystem.core.service.DeviceService;
import com.brireria.eNetworkManagementSystem.core.service.EventService;
import com.brireria.eNetworkManagementSystem.core.service.FilterService;
import com.brireria.eNetworkManagementSystem.core.service.ManagedApplicationService;
import com.brireria.eNetworkManagementSystem.core.service.ManagedObjectService;
import com.brireria.eNetworkManagementSystem.core.service.ManagedObjectStatusService;
import com.brireria.eNetworkManagementSystem.core.service.MibService;
import com.brireria.eNetworkManagementSystem.core.service.ModuleService;
import com.brireria.eNetworkManagementSystem.core.service.ProbingObjectStatusService;
import com.brireria.eNetworkManagementSystem.core.service.SensorService;
import com.brireria.eNetworkManagementSystem.core.service.TreeViewService;
import com.brireria.eNetworkManagementSystem.core.service.WorkerServiceRegistrator;
import com.brireria.eNetworkManagementSystem.core.utils.RemoteServiceManager;
import com.brireria.eNetworkManagementSystem.core.utils.RemoteServiceManagerImpl;
import com.brireria.eNetworkManagementSystem.db.utils.CachingDBManager;
import com.brireria.eNetworkManagementSystem.db.utils.DBManager;
import com.brireria.eNetworkManagementSystem.invoker.Invoker;
import com.brireria.eNetworkManagementSystem.module.CoreReferenceRequired;
import com.brireria.eNetworkManagementSystem.module.ICoreModule;
import com.brireria.eNetworkManagementSystem.module.IPlugin;
import com.brireria.eNetworkManagementSystem.utils.FileUtils;
import com.brireria.eNetworkManagementSystem.utils.LogUtils;
import com.brireria.eNmsWorkers.core.remote.NmsBeanFactory;
import com.brireria.eNmsWorkers.core.utils.ContextAvailable;
import com.brireria.eNmsWorkers.core.utils.LoggerOutputStream;
import com.brireria.eNmsWorkers.core.utils.ModulesDownloader;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.xml.XmlBeanFactory;
import org.springframework.core.io.ClassPathResource;
import org.springframework.remoting.rmi.RmiInvocationHandler;
import org.springframework.remoting.rmi.RmiServiceExporter;

/**
 * This class contains Worker runner's code common for every NMS worker.
 * 
 * Create new descendant for your Worker and call init() method:
 * public class MyWorkerRunner extends WorkerRunner&lt;MyWorkerProperties&gt;
 * {
 *     public MyWorkerRunner()
 *     {
 *         super("My Worker Daemon");
 *     }
 * 
 *     public void start(ClassPathResource resource)
 *     {
 *         init(resource, MyWorkerProperties.class, false);
 *         // ----------------------!
 *         // Continue with worker specific starting code.
 *     }
 * }
 */
public abstract class WorkerRunner<T extends CorePropertiesDefinition> implements ContextAvailable{
	/**
	 * Static so that readSystemProperties, configureLogger and the anonymous stream redirectors
	 * can log without an instance.
	 */
	private static final Logger logger = Logger.getLogger(WorkerRunner.class.getName());
	
	/**
	 * Manifest main-attribute keys that init reads for the startup banner; a missing attribute is
	 * printed as "unknown".
	 */
	public static final String ManifestParameterImplementationVersion = "Implementation-Version";
	public static final String ManifestParameterImplementationBuild = "Implementation-Build";
	public static final String ManifestParameterImplementationVendor = "Implementation-Vendor";
	/**
	 * System property that startRmiRegistry sets before it launches the registry process.
	 */
	public static final String SystemPropertyRmiCodebase = "java.rmi.server.codebase";
	
	/**
	 * Worker id is set from the system property worker.id (see readSystemProperties()).
	 */
	protected static String workerId = "unknown";
	/**
	 * Used in the startup banner, in the "initializing DONE" message and in both lines that
	 * exitError prints.
	 */
	protected String workerName;
	
	/**
	 * Built in init from the resource and returned by getContext, so it is null until init has
	 * run.
	 */
	protected XmlBeanFactory factory;
	protected ClassPathResource resource;
	/**
	 * Set by CorePropertiesDefinition.parse in init; getRmiRegistryPort, exposeService,
	 * startRmiRegistry and initPlugins all read it.
	 */
	protected T properties;
	/**
	 * Either the bean named by remoteServiceManagerBeanName or a new RemoteServiceManagerImpl,
	 * filled with NMS proxies in setServiceManager.
	 */
	protected RemoteServiceManager remoteServiceManager;
	/**
	 * Stays null when no coreModule bean is defined, and in that case initPlugins and
	 * initCoreReferences are handed null.
	 */
	protected CoreServiceModule coreModule;
	/**
	 * Plugin names read from pluginListServlet, one per response line; a new list replaces it on
	 * every attempt.
	 */
	protected Collection<String> pluginNameList;
	/**
	 * Names returned by the downloader, which become the input to invoker.load.
	 */
	protected ArrayList<String> pluginNameListDownloaded;
	protected List<String> pluginClassNameList;
	/**
	 * Plugin instances by key from invoker.instantiate; null when plugins were not initialized,
	 * which initCoreReferences checks.
	 */
	protected Map<String, Object> plugins;
	
	/**
	 * If no bean with this name exists, setServiceManager falls back to a default implementation.
	 */
	private static final String remoteServiceManagerBeanName = "remoteServiceManager";

	public WorkerRunner(String workerName) {
		this.workerName = workerName;
	}
	
	/**
	 * Initialization of Worker specific needs. This is the basic method that should be called in start(...) method of each descendant.
	 * 
	 * @param resource this will be passed to XmlBeanFactory with contains definitions of properties, MO services, and remote service manager beans
	 * @param propertiesClass worker specific class for properties definition, must extend CorePropertiesDefinition
	 * @param initPlugins initializing of worker plugins 
	 */
	public void init(ClassPathResource resource, Class<T> propertiesClass, boolean initPlugins) {
		// Runs first, so that anything printed to stdout or stderr during the rest of startup is
		// logged.
		standardStreamsRedirect();
		
		String version = FileUtils.getManifestMainAttribute(getClass(), ManifestParameterImplementationVersion);
		String buildNumber = FileUtils.getManifestMainAttribute(getClass(), ManifestParameterImplementationBuild);
		String vendor = FileUtils.getManifestMainAttribute(getClass(), ManifestParameterImplementationVendor);
		logger.info(String.format("%s version %s (%s) - Copyright (c) %s",
				workerName,
				(version == null ? "unknown" : version),
				(buildNumber == null ? "unknown" : buildNumber),
				(vendor == null ? "unknown" : vendor)));
		
		try {
			// The level is raised to INFO only for the PID line, so the line appears even when
			// this logger is set higher; the earlier level, which may be null for inherited, is
			// restored. Catching Throwable keeps a PID failure from stopping startup.
			Level previousLevel = logger.getLevel();
			logger.setLevel(Level.INFO);
			logger.info("PID: " + ManagementFactory.getRuntimeMXBean().getName());
			logger.setLevel(previousLevel);
		} catch (Throwable t) {
			logger.error("Cannot get PID.", t);
		}
		
		try {
			// Reading configuration and loading modules
			factory = new XmlBeanFactory(resource);
			// A plain XmlBeanFactory does not apply BeanFactoryPostProcessors by itself, so the
			// configurer is applied by hand here, before any later getBean call whose definition
			// holds placeholders.
			VxPropertyConfigurer configurer = (VxPropertyConfigurer) factory.getBean("propertyConfigurer");
			configurer.postProcessBeanFactory(factory);
			properties = CorePropertiesDefinition.parse(propertiesClass, configurer);
			
			// rootPath is the directory that initPlugins downloads into and loads from; it is
			// created with its parents when missing.
			if (properties.file.rootPath != null && !properties.file.rootPath.exists())
			{
				properties.file.rootPath.mkdirs();
			}
			
			// Must come before the core module and plugin steps, because both hand out
			// remoteServiceManager. The realm's RSA private exponent goes to NmsBeanFactory.
			setServiceManager(properties.nmsServer.toString(), properties.realm.rsa.encryption.private_exponent);
			remoteServiceManager.setKeepTryingMode(true);
			
			// Creating core module
			logger.debug("ICoreModule initializing...");
			try {
				// A missing bean is tolerated below, but a bean of another type throws
				// ClassCastException, which the outer catch turns into exitError.
				coreModule = (CoreServiceModule) factory.getBean("coreModule");
				coreModule.setRemoteServiceManager(remoteServiceManager);
				coreModule.setContext(factory);
			} catch (NoSuchBeanDefinitionException e) {
				logger.debug(String.format("ICoreModule initializing FAILED, been not configured."));
			}
			
			// Loading plugins.
			if (initPlugins) {
				initPlugins();
			}
			
			// Runs whether or not plugins were loaded and even when coreModule is null.
			initCoreReferences(coreModule);
			logger.info(String.format("%s initializing DONE.", workerName));
		}
		catch (Throwable t)
		{
			// Any Throwable from the steps above, including plugin download and loading, stops the
			// JVM with exit code 1.
			exitError(t.getMessage(), t);
		}
		
	}
	
	/**
	 * Uses exit code 1.
	 */
	protected void exitError(String reason, Throwable e) {
		exitError(reason, e, 1);
	}
	
	/**
	 * Displays error message and stops application with given exit code.
	 * @param reason
	 * @param e
	 * @param errcode
	 */
	protected void exitError(String reason, Throwable e, int errcode) {
		// Once standardStreamsRedirect has run, these System.err lines also reach the logger at
		// ERROR, besides the explicit logger.error call below.
		System.err.println(String.format("%s stopped, reason:", workerName));
		System.err.println(reason);
		logger.error(reason, e);
		System.exit(errcode);
	}
	
	/**
	 * Exposing object on RMI registry. Uses getRmiRegistryPort() method to set port. 
	 * 
	 * @param <A> service class
	 * @param remoteIface interface
	 * @param service object to be exposed
	 * @param serviceName name used in RMI registry and when registering at NMS
	 */
	protected <A> void exposeService(Class<A> remoteIface, A service, String serviceName) {
		// Uses one name for both the NMS registration and the RMI binding path.
		exposeService(remoteIface, service, serviceName, serviceName);
	}
	
	/**
	 * Exposing object on RMI registry. Uses getRmiRegistryPort() method to set port. 
	 * 
	 * @param <A> service class
	 * @param remoteIface interface
	 * @param service object to be exposed
	 * @param serviceName name used when registering at NMS
	 * @param rmiPath name used in RMI registry
	 */
	protected <A> void exposeService(Class<A> remoteIface, A service, String serviceName,  String rmiPath) {
		// Binds into the registry on this machine, which must already listen on
		// getRmiRegistryPort, for example after startRmiRegistry.
		RmiServiceExporter exporter = new RmiServiceExporter();
		exporter.setRegistryHost("localhost");	// local RMI registry to be registered on
		exporter.setServiceName(rmiPath);
		exporter.setService(service);
		exporter.setServiceInterface(remoteIface);
		
		// registry port may be undefined in configuration, getRmiRegistryPort method falls back to a default
		exporter.setRegistryPort(getRmiRegistryPort());
		// The path sent to NMS uses eventDispatcherServerAddress, not the localhost used for
		// binding; address "host1", port 1099 and rmiPath "alarms" give "host1:1099/alarms".
		String path = properties.eventDispatcherServerAddress + ":" + getRmiRegistryPort()+ "/" + rmiPath;
		
		logger.debug(String.format("Exposing serivce, class=%s, name=%s, path=%s", remoteIface.getSimpleName(), serviceName, path));
		try {
			exporter.prepare();
			exporter.afterPropertiesSet();
			
			// send info to NMS. 
			WorkerServiceRegistrator registrator = (WorkerServiceRegistrator) remoteServiceManager.get(WorkerServiceRegistrator.class);
			registrator.registerService(serviceName, path, remoteIface);
		} catch (RemoteException e) {
			logger.error("Cannot export '" + serviceName + "' method through RMI.");
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Retrieves port used by RMI registry. 
	 * If 'rmiregistryPort', parameter from Springs configuration file, is defined, that port value will be returned.
	 * Otherwise 'eventDispatcherServerPort' will be used to define RMI registry port.
	 * If both parameters has undefined value, port 1099 will be returned.
	 * @return
	 */
	private Integer getRmiRegistryPort() {
		// Example: rmiregistryPort null and eventDispatcherServerPort 2000 give 2000. Every call
		// that needs a fallback logs the info message again.
		Integer rmiRegistryPort = properties.rmiregistryPort;
		if (rmiRegistryPort == null) {
			if (properties.eventDispatcherServerPort != null) {
				rmiRegistryPort = properties.eventDispatcherServerPort;
			} else {
				rmiRegistryPort = 1099;
			}
			logger.info(String.format("Cannot set RMI registry port. Port (%d) will be used.", rmiRegistryPort));
		}
		
		return rmiRegistryPort;
	}
	
	/**
	 * This method will start RMI registry, and wait 5 seconds to ensure process was started successfully. 
	 */
	protected void startRmiRegistry() throws IOException, InterruptedException {
		// Uses the same port resolution as exposeService, so the exporters bind to this registry.
		Integer rmiRegistryPort = getRmiRegistryPort();
		
		// Sets RMI server codebase. Could have more than one value seperated with space.
		String rmiServerCodebase = "file:" + RmiInvocationHandler.class.getProtectionDomain().getCodeSource().getLocation().getPath();
		// The codebase points at the jar or directory that holds Spring's RmiInvocationHandler,
		// the remote interface of the wrappers Spring exports for plain services.
		logger.info("Setting RMI server codebase: " + rmiServerCodebase);
		System.setProperty(SystemPropertyRmiCodebase, rmiServerCodebase);
		// The value is read back and compared, and only a warning is logged when it differs.
		if (!System.getProperty(SystemPropertyRmiCodebase).equals(rmiServerCodebase)) {
			logger.warn("RMI codebase value is invalid: " + System.getProperty(SystemPropertyRmiCodebase));
		}
		
		// Starting RMI registry.
		InputStream is = null;
		InputStreamReader isr = null;
		try {
			String rmiregistryPath = properties.rmiregistryPath;
			// A null or empty configured path falls back to the bare command "rmiregistry", which
			// the operating system resolves.
			if (rmiregistryPath == null || rmiregistryPath.isEmpty()) {
				rmiregistryPath = "rmiregistry";
			}
			logger.info(String.format("Starting RMI registry on port %d using %s.", rmiRegistryPort, rmiregistryPath));
	
			// The port is the registry's only argument.
			ProcessBuilder pb = new ProcessBuilder(rmiregistryPath, "" + rmiRegistryPort);
	    	
	    	Process p = pb.start();
	    	logger.debug("Waiting for 'rmiregistry' process.");
	        // The checks below see only the process state after this fixed five-second wait.
	        TimeUnit.SECONDS.sleep(5);
	    	
	    	boolean destroyProcess = false;
	    	is = p.getErrorStream();
	        // Only stderr is examined, and stdout is never read.
	        isr = new InputStreamReader(is);
			// Outcomes: an exited process, or a living one with data waiting on stderr, is
			// destroyed; a living one with an empty stderr is left running. ready() only reports
			// whether a read would not block, so partial error output still counts.
			try {
				// exitValue throws exception if called on living process.
				logger.info("RMI registry exit value: " + p.exitValue());
				destroyProcess = true;
			} catch (IllegalThreadStateException t) {
				if (isr.ready()) {
					// if something is in queue, it might be error
					destroyProcess = true;
				}
			}
	    	
	    	if (destroyProcess == true) {
				// process has exited or reported an error, destroy it
				p.destroy();
				logger.info("RMI registry process was destroyed.");
			} else {
				logger.info("RMI registry is running.");				
			}
		} finally {
			// Close failures are ignored. The healthy process itself is never waited for or
			// stopped here.
			if (is != null) try { is.close(); } catch (IOException e) { };
			if (isr != null) try { isr.close(); } catch (IOException ex) { }
		}
	}
	
    /**
     * Order matters: fetch names, download them into rootPath, load classes from the downloaded
     * files, then instantiate with coreModule.
     */
    private void initPlugins() throws InterruptedException, MalformedURLException {
		logger.debug("Plugins initializing...");
		ModulesDownloader downloader = new ModulesDownloader();
		Invoker invoker = new Invoker(properties.file.rootPath.getAbsolutePath(), IPlugin.class);

		logger.debug("Getting the list of modules names...");
		// Retries every two seconds with no limit, so startup blocks until the plugin list servlet
		// answers.
		while (!setModuleNameList(properties.nmsServer + "/pluginListServlet")) {
			Thread.sleep(2000);
			logger.debug("Could not get list of modules names, retrying...");
		}

		logger.debug("Device plugins downloading...");
		try {
			downloader = new ModulesDownloader();
			// Returns the names actually downloaded, which become the input to loading.
			pluginNameListDownloaded = downloader.downloadModules(
					properties.nmsServer + "/downloadPluginServlet",
							pluginNameList, properties.file.rootPath.getAbsolutePath());
		} catch (IOException e) {
			exitError("Could not donwnload plugins, " + e.getMessage(), e);
		}

		logger.debug("Device plugins loading...");
		pluginClassNameList = invoker.load(pluginNameListDownloaded);

		logger.debug("Device plugins instantiating...");
		// Every plugin is instantiated with coreModule, which may be null.
		plugins = invoker.instantiate(pluginClassNameList, coreModule);

		logger.debug("Plugins initializing DONE.");
    }
    
    private void initCoreReferences(ICoreModule coreModule) {
		logger.debug("Setting core references...");
		// Both DB managers receive the reference statically, even when there are no plugins.
		DBManager.setCoreReference(coreModule);
		CachingDBManager.setCoreReference(coreModule);
		if (plugins != null) {
			Iterator<?> keyIterator = plugins.keySet().iterator();

			while (keyIterator.hasNext()) {
				String key = (String) keyIterator.next();
				Object value = plugins.get(key);

				logger.debug(key + " = " + value);
				// Only plugins implementing CoreReferenceRequired get the reference; the others
				// are only logged.
				if (value instanceof CoreReferenceRequired) {
					((CoreReferenceRequired) value).setCoreReference(coreModule);
				}

			}
		}
		logger.debug("Setting core references DONE.");
    }
    
    private void setServiceManager(String nmsServer, String encryptionKey) {
    	logger.debug("Creating remote service manager...");
    	
		try {
			// Any BeansException, not only a missing definition, leads to the default
			// implementation.
			remoteServiceManager = (RemoteServiceManager) factory.getBean(remoteServiceManagerBeanName);
		} catch (BeansException be) {
			remoteServiceManager = new RemoteServiceManagerImpl();
		}

		// Each proxy is stored under its interface class, so callers look it up by class, as
		// exposeService does with WorkerServiceRegistrator.
		NmsBeanFactory nmsBeanFactory = new NmsBeanFactory(nmsServer, encryptionKey);
		remoteServiceManager.put(SensorService.class, nmsBeanFactory.getSensorService());
		remoteServiceManager.put(DeviceService.class, nmsBeanFactory.getDeviceService());
		remoteServiceManager.put(AlarmService.class, nmsBeanFactory.getAlarmService());
		remoteServiceManager.put(EventService.class, nmsBeanFactory.getEventService());
		remoteServiceManager.put(ManagedObjectStatusService.class, nmsBeanFactory.getManagedObjectStatusService());
		remoteServiceManager.put(ProbingObjectStatusService.class, nmsBeanFactory.getProbingObjectStatusService());
		remoteServiceManager.put(CounterService.class, nmsBeanFactory.getCounterService());
		remoteServiceManager.put(CredentialService.class, nmsBeanFactory.getCredentialService());
		remoteServiceManager.put(WorkerServiceRegistrator.class, nmsBeanFactory.getWorkerRegistratorService());
		remoteServiceManager.put(ManagedObjectService.class, nmsBeanFactory.getManagedObjectService());
		remoteServiceManager.put(ModuleService.class, nmsBeanFactory.getModuleService());
		remoteServiceManager.put(FilterService.class, nmsBeanFactory.getFilterService());
		remoteServiceManager.put(ManagedApplicationService.class, nmsBeanFactory.getManagedApplicationService());
		remoteServiceManager.put(TreeViewService.class, nmsBeanFactory.getTreeViewService());
		remoteServiceManager.put(MibService.class, nmsBeanFactory.getMibService());
		logger.debug("Creating remote service manager DONE.");

		// Installs the listener service as the static default for AbstractPostSqlEvent, which
		// affects the whole process.
		AbstractPostSqlEvent.setDefaultListener(nmsBeanFactory.getListenerService());
    }
    
    private boolean setModuleNameList(String pluginListService) throws MalformedURLException{
    	// A fresh list on each attempt keeps lines from a read that failed partway from surviving
    	// into the next retry.
    	pluginNameList = new ArrayList<String>();
		boolean result = false;
		
    	try {
    		URL servletUrl = new URL(pluginListService);

    		URLConnection servletConnection = servletUrl.openConnection();
    		servletConnection.setDoOutput(true);

    		BufferedReader in = new BufferedReader(new InputStreamReader(
					servletConnection.getInputStream()));
    		String inputLine;

    		// Each response line, including an empty one, is taken as one plugin name.
    		while ((inputLine = in.readLine()) != null) {
    			pluginNameList.add(inputLine);
    			logger.debug(inputLine);
    		}
    		in.close();
    		result = true;
    	}
		catch (IOException e) {
			// Any IOException, which includes MalformedURLException from the URL constructor, is
			// only logged and reported as false, so the caller retries.
			logger.warn(e.getMessage());
		}

    	return result;
    }
    
	@Override
	public BeanFactory getContext() {
		return factory;
	}
	
	/**
	 * Reading values of command line arguments nms.id and worker.id.
	 */
	protected static void readSystemProperties() {
		// Missing or empty values only warn. workerId keeps "unknown" when worker.id is absent.
		final String msg = "Startup parameter -D%s is missing. Worker might not be managed by NMS correctly.";
		if (System.getProperty("nms.id") == null || System.getProperty("nms.id").isEmpty()) {
			logger.warn(String.format(msg, "nms.id"));
		} else {
			logger.info(String.format("Worker is managed by NMS with nms.id = %s.", System.getProperty("nms.id")));
		}

		if (System.getProperty("worker.id") == null || System.getProperty("worker.id").isEmpty()) {
			logger.warn(String.format(msg, "worker.id"));
		} else {
			workerId = System.getProperty("worker.id");
			logger.info(String.format("Worker id is %s.", System.getProperty("worker.id")));
		}
	}
	
	/**
	 * Attempting to reconfigure log4j.
	 * For each flag, LogUtils.configureLog4j(flag, logFileName) is tried first. If that fails and
	 * the system property named by the flag is set to "true", log4j is configured from logFileName.
	 * If no reconfiguration succeeds, default log4j.xml will be used.
	 * @param logFileName log4j config file
	 * @param flags names of command line flags
	 */
	protected static void configureLogger(String logFileName, String... flags) {
		// Example with flags "a","b": if configureLog4j("a", file) succeeds, the loop stops.
		// Otherwise, when -Da=true, the file is loaded directly and the loop stops even if that
		// fails. Otherwise "b" is tried the same way.
		boolean reconfigured = false;
		for (String flag : flags) {
			if(LogUtils.configureLog4j(flag, logFileName)) {
				reconfigured = true;
				break;
			} else if(System.getProperty(flag) != null && System.getProperty(flag).equalsIgnoreCase("true")) {
				try {
					LogUtils.configureLog4j(logFileName);
					reconfigured = true;
				} catch (FileNotFoundException e) {
					logger.error(e, e);
					reconfigured = false;
				}
				break;
			}
		}

		if(!reconfigured) {
			try {
				// Fallback when no flag led to a configuration; a failure here is only logged.
				LogUtils.configureLog4j("log4j.xml");
			} catch (Throwable t) {
				logger.error("An error occured while reconfiguring log4j.", t);
			}
		}
	}
	
	/**
	 * Redirects StandardStreams (stdout and stderr) to org.apache.log4j.Logger.
	 */
	protected static void standardStreamsRedirect() {
		// Replaces the JVM-wide streams: stderr text goes to the class logger at ERROR and stdout
		// text at INFO.
		System.setErr(new PrintStream(new LoggerOutputStream() {
			@Override
			public void log(String msg) {
				logger.error(msg);
			}
		}));
		System.setOut(new PrintStream(new LoggerOutputStream() {
			@Override
			public void log(String msg) {
				logger.info(msg);
			}
		}));
	}
}
