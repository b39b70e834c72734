/*
 * Starts an event generator that listens for either SNMP traps or syslog messages, chosen by a
 * required listenerType program argument. main parses that argument into the static listenerType,
 * configures logging and calls init. init builds a listener-specific event directory and loads
 * device and interface maps. It then builds a DataCollector, starts one listener thread, and
 * writes a loader control file. It exposes an EGKillableImpl over RMI, plus the MIB downloader for
 * traps, and returns an unstarted daemon LocalCacheUpdater thread. main starts that thread and
 * joins it. Each minute it checks the device change timestamp and pushes freshly loaded maps to
 * the listener.
 */
package com.brireria.eNmsWorkers.eEventGenerator;

import com.brireria.eNetworkManagementSystem.core.dto.EventDTO;
import com.brireria.eNetworkManagementSystem.core.dto.IPInterfaceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ManagedDeviceDTO;
import com.brireria.eNetworkManagementSystem.core.service.DeviceService;
import com.brireria.eNetworkManagementSystem.core.service.MibService;
import com.brireria.eNetworkManagementSystem.core.utils.EventBufferWrapper;
import com.brireria.eNetworkManagementSystem.core.utils.MibManager;
import com.brireria.eNetworkManagementSystem.utils.Constants;
import com.brireria.eNetworkManagementSystem.utils.Killable;
import com.brireria.eNetworkManagementSystem.utils.Reloadable;
import com.brireria.eNmsWorkers.core.collecting.DataCollector;
import com.brireria.eNmsWorkers.core.collecting.EventInputersProvider;
import com.brireria.eNmsWorkers.core.common.WorkerRunner;
import com.brireria.eNmsWorkers.eEventGenerator.snmp.MibDownloader;
import com.brireria.eNmsWorkers.eEventGenerator.snmp.SNMPTrapListener;
import com.brireria.eNmsWorkers.eEventGenerator.syslog.SysLogListener;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.snmp4j.asn1.BER;
import org.springframework.core.io.ClassPathResource;

/**
 * EventGeneratorRunner class is responsible for loading configuration file of
 * the Event Generator
 * 
 */
public class EventGeneratorRunner extends WorkerRunner<PropertiesDefinition> {
	private static final Logger logger =
		Logger.getLogger(EventGeneratorRunner.class.getSimpleName());

	// Default location of the event data file referenced by the control file
	private static final String DEFAULT_WORK_DIRECTORY = "exec";
	/**
	 * Together with the work directory, names rootPath/exec/data.csv as the data file that the
	 * generated control file points the loader at.
	 */
	private static final String DEFAULT_WORK_FILE = "data.csv";

	/**
	 * Argument values are matched by exact enum name, so "listenerType=syslog" selects syslog and
	 * "listenerType=Syslog" is rejected.
	 */
	protected enum ListenerType {
		snmpTrap, syslog;

		public static final String argKey = "listenerType";
	}

	/**
	 * Must be set by initializeListenerType before init runs, because both switches in init branch
	 * on it.
	 */
	protected static ListenerType listenerType = null;
	private static final String WORKER_PREFIX = "EG";
	private static String CONTROL_FILE_PATH;

	/**
	 * Parsing the listener type comes first, so a missing or invalid argument exits before
	 * anything else is built. It also means the listenerType system property is already set when
	 * logging is configured.
	 */
	public static void main(String[] args) {
		try {
			initializeListenerType(args);
			configureLogger("log4j.eg.debug.xml", new String[] {
				"NMS_WORKER_DEBUG",
				"NMS_EG_DEBUG" });
			readSystemProperties();

			EventGeneratorRunner eventGenerator =
				new EventGeneratorRunner();
			Thread eventGeneratorTaskThread =
				eventGenerator.init(new ClassPathResource(
					"applicationContext.xml"), PropertiesDefinition.class);
			eventGeneratorTaskThread.start();
			// Blocks until the cache updater thread ends, which only happens when it is
			// interrupted; then the process exits with status 0.
			eventGeneratorTaskThread.join();
			System.exit(0);
		} catch (Throwable t) {
			logger.error(t, t);
			System.err.println(t.getMessage());
			System.exit(1);
		}
	}

	private static void initializeListenerType(String[] args) {
		String helpMsg =
			String
				.format(
					"Valid listener types are: '%1$s' and '%2$s'. Define listener type in program agruments, i.e. java -jar eEventGenerator.jar %3$s=%1$s",
					ListenerType.snmpTrap.toString(),
					ListenerType.syslog.toString(), ListenerType.argKey);

		// Each argument is split at '='. For example, "listenerType=snmpTrap" gives key
		// listenerType and value snmpTrap. The break means only the first matching argument is
		// used.
		for (int i = 0; i < args.length; ++i) {
			StringTokenizer st = new StringTokenizer(args[i], "=");
			String key = st.nextToken();

			if (key.equals(ListenerType.argKey)) {
				String listnerTypeValue = st.nextToken();
				try {
					listenerType = ListenerType.valueOf(listnerTypeValue);
				} catch (IllegalArgumentException iae) {
					exitWithAnError(String
						.format("Listener type '%s' is invalid. %s",
							listnerTypeValue, helpMsg));
				}
				break;
			}
		}
		// The property value carries a leading dash, for example "-snmpTrap".
		if (listenerType != null) {
			System.setProperty(ListenerType.argKey,
				"-" + listenerType.name());
		} else {
			exitWithAnError(String.format(
				"Listener type was not found. %s", helpMsg));
		}
	}

	private static void exitWithAnError(String msg) {
		logger.error(msg);
		System.err.println(msg);
		logger.info("Turning off.");
		System.exit(1);
	}

	public EventGeneratorRunner() {
		super("EventGenerator");
	}

	/**
	 * Method creates all necessary configuration objects, starts the
	 * listener and returns the local cache updater thread
	 */
	@SuppressWarnings("unchecked")
	public Thread init(ClassPathResource resource,
		Class<PropertiesDefinition> propertiesClass) {
		// The three-argument superclass init runs first. The code below reads properties,
		// coreModule, remoteServiceManager and workerId afterwards.
		init(resource, propertiesClass,false);

		try {
			// Set folder for saving events - needed for other listeners as
			// well
			properties.file.rootPath =
				new File(properties.file.rootPath, properties.file.eventPath);

			// Stays null for syslog; it is only dereferenced in the snmpTrap branch of the second
			// switch.
			File snmpMibDirectory = null;
			// rootPath is reassigned here, so the collector, the listener and the control file all
			// use the listener-specific directory. For example, rootPath "/data" with eventPath
			// "events" becomes /data/events/snmp, with MIBs in /data/events/snmp/mibs.
			switch (listenerType) {
			case snmpTrap:
				// Create snmp event directory for listener to use
				properties.file.rootPath =
					new File(properties.file.rootPath,
						"snmp");
				if (!properties.file.rootPath.exists()){
					properties.file.rootPath.mkdirs();
				}
				// Get mib directory
				snmpMibDirectory = new File(properties.file.rootPath, "mibs");

				if (!snmpMibDirectory.exists()) {
					snmpMibDirectory.mkdirs();
				}
				break;
			case syslog:
				// Create syslog event directory for listener to use
				properties.file.rootPath =
					new File(properties.file.rootPath,
						"syslog");
				if (!properties.file.rootPath.exists())
					properties.file.rootPath.mkdirs();
				break;
			}

			EGKillableImpl killable = new EGKillableImpl();

			// setting Modules Data Source
			killable.setCpds(coreModule.getCoreDataSource());
			killable.setModulesDataSource(coreModule
				.getWorkerDataSource());

			// Loading managed devices from database
			Map<String, ManagedDeviceDTO> ipdevices = loadAllDevices();

			// Loading interfaces list from database
			Map<String, IPInterfaceDTO> ifacesTree =
				loadAllInterfaces();

			logger.debug("Initalizing event collector for "
				+ listenerType);
			EventBufferWrapper eventBufferWrapper =
				new EventBufferWrapper(
					properties.eventDispatcherServerAddress,
					properties.eventDispatcherServerPort.toString());
			Reconfigurable reconfigurable = null;
			MibDownloader mibDownloader = null;
			eventBufferWrapper.setEventDao(null);
			
			// Built as a raw type, which is why the method suppresses unchecked warnings. The
			// collector's inputers are created for the listener directory chosen above.
			DataCollector<EventDTO> dataCollector =
					new DataCollector(
						new EventInputersProvider(
							properties.file.rootPath.getAbsolutePath(),
							coreModule,
							eventBufferWrapper).getDataInputers());

		// Branches on the same listenerType as the first switch, so in the trap case
		// snmpMibDirectory has already been created.
		switch (listenerType) {
		case snmpTrap:
			MibManager mibManager = new MibManager(
					true,
					snmpMibDirectory.getAbsolutePath());
			MibService mibService =
					(MibService) remoteServiceManager.get(MibService.class);
			mibDownloader = new MibDownloader(mibService, mibManager);
			Thread mibDownloadThread =
				new Thread(mibDownloader,
					"MIBdownloadThread");
			mibDownloadThread.start();
			// Registering the downloader thread lets kill() interrupt it.
			killable
					.addThreadToInterrupt(mibDownloadThread);

			// Disable strict BER length checks
			(new BER()).setCheckValueLength(false);
			BER.setCheckSequenceLength(false);
			SNMPTrapListener snmpTrapListener =
					new SNMPTrapListener(dataCollector, ipdevices,
							ifacesTree,
							properties.file.rootPath.getAbsolutePath(),
							properties.listenerIpAddress,
							properties.snmpTrapPort.toString(), 
							snmpMibDirectory.getAbsolutePath(),
							eventBufferWrapper, mibManager);
			// Lets kill() call shutdown on this listener.
			killable.setSnmpTrapListener(snmpTrapListener);
			// Starting the listener thread
			Thread aSnmpTrapListener =
					new Thread(snmpTrapListener,
						"EG_SNMPTrapListenerThread");
			aSnmpTrapListener.start();
			killable.addThreadToInterrupt(aSnmpTrapListener);
			// The listener becomes the target that LocalCacheUpdater reconfigures with reloaded
			// device and interface maps.
			reconfigurable = snmpTrapListener;
			break;
		case syslog:
			// Listening source of syslogs
			SysLogListener syslogListener =
					new SysLogListener(dataCollector, ipdevices, ifacesTree,
							properties.file.rootPath.getAbsolutePath(),
							properties.listenerIpAddress, 
							properties.sysLogPort.toString(),
							eventBufferWrapper);
			killable.setSysLogListener(syslogListener);
			// Starting the listener thread
			Thread aSyslogListener =
					new Thread(syslogListener,
						"EG_SysLogListenerThread");
			aSyslogListener.start();
			killable.addThreadToInterrupt(aSyslogListener);
			reconfigurable = syslogListener;
			break;
		default:
				break;
			}

			// Registering the collector lets kill() close it after the listeners shut down.
			if (dataCollector != null)
				killable.setCollector(dataCollector);
			// Generate control file necessary for SQL Loader to process recorded
			// events
			generateControlFile(DEFAULT_WORK_DIRECTORY,
				DEFAULT_WORK_FILE);
			// Starting rmi registry
			startRmiRegistry();

			// exposing killable service with appropriate service name
			exposeService(Killable.class, killable,
				Constants.getRmiServiceName(Killable.class,
					workerId));
			// Service for triggering mibDownloading

			if (mibDownloader != null) {
				// Only trap mode registers this service. Its name uses the "EG" prefix plus
				// workerId, while the Killable service name uses workerId alone.
				exposeService(Reloadable.class, mibDownloader,
					Constants.getRmiServiceName(Reloadable.class,
						EventGeneratorRunner.WORKER_PREFIX
							+ workerId));
			}

			LocalCacheUpdater lcu =
				new LocalCacheUpdater(reconfigurable,
					(DeviceService) remoteServiceManager
						.get(DeviceService.class));
			Thread updaterThread =
				new Thread(lcu, "LocalCachUpdater");
			// Marked daemon, yet main keeps the JVM alive by joining it.
			updaterThread.setDaemon(true);

			remoteServiceManager.setKeepTryingMode(false);

			return updaterThread;
		} catch (Throwable t) {
			// The null return is only reached if exitError returns.
			exitError(t.getMessage(), t);
			return null;
		}
	}

	/**
	 * Method for getting all devices from DB
	 */
	public static Map<String, ManagedDeviceDTO> loadAllDevices() {
		// Static so LocalCacheUpdater can call it on every reload. Devices are keyed by their NMS
		// device address, and those without an NMS device or address are dropped. If two devices
		// share an address, the one iterated last wins.
		logger.info("Loading managed devices from DB...");
		ManagedDeviceProvider deviceProvider = new ManagedDeviceProvider();

		Collection<ManagedDeviceDTO> devices = deviceProvider.getAllDevices();
		logger.info("Managed devices loaded from mdDao");

		Map<String, ManagedDeviceDTO> result =
			new HashMap<String, ManagedDeviceDTO>();

		for (ManagedDeviceDTO device : devices) {
			if (device.getNmsDevice() != null
				&& device.getNmsDevice().getAddress() != null)
				result.put(device.getNmsDevice().getAddress(), device);
		}

		return result;

	}

	/**
	 * Method for getting all interfaces from DB
	 */
	public static TreeMap<String, IPInterfaceDTO> loadAllInterfaces() {
		logger.info("Connecting to Interface Service with SQL interfecaes lookup");
		IPInterfaceProvider provider = new IPInterfaceProvider();

		Collection<IPInterfaceDTO> interfaces =
			provider.getAllInterfaces();
		logger.info("Interfaces loaded from the Interface Service with SQL interfeces lookup");
		TreeMap<String, IPInterfaceDTO> ifacesTree;
		ifacesTree = new TreeMap<String, IPInterfaceDTO>();
		if (interfaces != null) {
			for (IPInterfaceDTO iface : interfaces) {
				String key = iface.getIpAddress();
				if (key != null)
					ifacesTree.put(key, iface);
			}
		}
		return ifacesTree;
	}

	/**
	 * Method creates control file necessary for SQLLoader
	 */
	private void generateControlFile(String workDirectory, String workFile) {
		// If the directory is missing, creation is retried. After 101 failed mkdirs attempts a
		// RuntimeException ends startup.
		File workDir = properties.file.rootPath;
		if (!workDir.isDirectory()) {
			int numberOfTriesToCreateWorkDir = 0;
			while (!workDir.mkdirs()) {
				numberOfTriesToCreateWorkDir++;
				logger.error("Error with creating workDirectory");
				if (numberOfTriesToCreateWorkDir > 100) {
					throw new RuntimeException(
						"Could not create directory"
							+ workDir.getName());
				}
			}
		}
		CONTROL_FILE_PATH =
			new File(properties.file.rootPath,
				"control.ctl").getAbsolutePath();

		logger.debug("Write control file to " + CONTROL_FILE_PATH);
		File file = new File(CONTROL_FILE_PATH);
		// An existing control file is deleted, so it is rewritten on every start. The "exists"
		// branch is reached only if deletion fails or the path is a directory.
		if (file.isFile()) {
			file.delete();
		}
		if (!file.exists()) {
			try {
				file.createNewFile();
				FileWriter fw = new FileWriter(file);
				// The key=value format is used when forceJdbc is set or the configured driver is
				// not the Oracle driver class; otherwise an Oracle SQL*Loader control file is
				// written.
				if (properties.forceJdbc
					|| !properties.jdbc.driverJarPath
						.equals("oracle.jdbc.driver.OracleDriver")) {
					String path =
						properties.file.rootPath
							+ File.separator
							+ workDirectory
							+ File.separator
							+ workFile;
					// Escape backslashes in the path
					path = path.replace("\\", "\\\\");

					logger.debug("jdbc version, path=" + path);
					fw.write("file=" + path + "\n");
					fw.write("table=OSS_EVENT\n");
					fw.write("separator=;\n");
					// The thirteen fields follow the column order of the ';'-separated data file.
					// The Oracle branch lists the same columns in the same order, so both must
					// change together.
					fw.write("field1.name=EVENT_ID\n");
					fw.write("field1.type=AUTOINCREMENT\n");
					fw.write("field2.name=EVENT_DESC\n");
					fw.write("field3.name=EVENT_SOURCEIP\n");
					fw.write("field4.name=EVENT_DATE\n");
					fw.write("field4.type=DATE\n");
					fw.write("field4.format=dd-MM-yyyy:HH:mm:ss\n");
					fw.write("field5.name=EVENT_STATUS\n");
					fw.write("field5.type=INT\n");
					fw.write("field6.name=EVENT_SEVERITY\n");
					fw.write("field6.type=INT\n");
					fw.write("field7.name=EVENT_PARENTDEVICE\n");
					fw.write("field7.type=INT\n");
					fw.write("field8.name=EVENT_PARENT_MO\n");
					fw.write("field8.type=INT\n");
					fw.write("field9.name=EVENT_DEVICE_NAME\n");

					fw.write("field10.name=EVENT_LISTENER_TYPE\n");
					fw.write("field10.type=INT\n");

					fw.write("field11.name=EVENT_PHASE\n");
					fw.write("field11.type=INT\n");

					fw.write("field12.name=EVENT_INFO\n");
					fw.write("field13.name=EVENT_OID\n");

				} else {
					fw.write("load data\n");

					fw.write("infile '"
						+ properties.file.rootPath
						+ File.separator + workDirectory
						+ File.separator + workFile + "'\n");

					logger.debug("Oracle version, path= infile '"
						+ properties.file.rootPath
						+ File.separator + workDirectory
						+ File.separator + workFile + "'\n");

					fw.write("append\n");
					fw.write("into table OSS_EVENT\n");
					fw.write("fields terminated by \";\"\n");

					// SQL*Loader's SEQUENCE(MAX,1) numbers each new row from the table's current
					// maximum EVENT_ID plus one.
					fw.write("( EVENT_ID SEQUENCE(MAX,1) ,\n");
					fw.write("  EVENT_DESC CHAR(1000),\n");
					fw.write("  EVENT_SOURCEIP,\n");
					fw.write("  EVENT_DATE TIMESTAMP \"DD-MM-YYYY:HH24:MI:SS\",\n");
					fw.write("  EVENT_STATUS,\n");
					fw.write("  EVENT_SEVERITY,\n");
					fw.write("  EVENT_PARENTDEVICE, \n");
					fw.write("  EVENT_PARENT_MO, \n");
					fw.write("  EVENT_DEVICE_NAME, \n");

					fw.write("  EVENT_LISTENER_TYPE, \n");
					fw.write("  EVENT_PHASE, \n");

					fw.write("  EVENT_INFO CHAR(1000),\n");
					fw.write("  EVENT_OID)\n");

				}
				fw.close();
				logger.info("SQL Loader control file for events generated.");
			} catch (IOException e) {
				logger.error(e);
			}
		} else {
			logger.info("SQL Loader control file for events exists.");
		}
	}

	/**
	 * Inner class that polls the device service and pushes reloaded maps into the active listener.
	 */
	class LocalCacheUpdater implements Runnable {
		private final Logger logger =
			Logger.getLogger(LocalCacheUpdater.class
				.getSimpleName());

		private Reconfigurable reconfigurable;
		private DeviceService deviceService;
		private Long lastDeviceChangedTimestamp;

		public LocalCacheUpdater(Reconfigurable reconfigurable,
			DeviceService deviceService) {
			this.reconfigurable = reconfigurable;
			this.deviceService = deviceService;
		}

		public void run() {
			// Priming call that records the baseline timestamp. Its result, true because no
			// timestamp is stored yet, is discarded, so nothing is reloaded at startup; init
			// already loaded the maps.
			isDeviceChanged();

			while (true) {
				// Checked once a minute; a reload happens only after the remote timestamp differs
				// from the last one seen.
				if (isDeviceChanged()) {
					reconfigurable.reconfigure(loadAllDevices(),
						loadAllInterfaces());
				}
				try {
					TimeUnit.MINUTES.sleep(1L);
				} catch (InterruptedException e) {
					logger.warn(
						"LocalCachUpdater interrupted. Updated will not manage local cache any more.",
						e);
					// Interruption ends the loop and the thread. main's join then returns and the
					// process exits.
					break;
				}
			}

		}

		/**
		 * Returns true when the fetched timestamp differs from the stored one, then stores the new
		 * value. Any error returns false and keeps the previous timestamp.
		 */
		private boolean isDeviceChanged() {
			boolean result = true;
			try {
				Long newDeviceChangedTimestamp =
					deviceService.getDeviceChangedTimeStamp();
				if (lastDeviceChangedTimestamp != null) {
					result =
						!lastDeviceChangedTimestamp
							.equals(newDeviceChangedTimestamp);
				}
				lastDeviceChangedTimestamp =
					newDeviceChangedTimestamp;
			} catch (Throwable t) {
				logger.error(t);
				result = false;
			}
			return result;
		}

	}

}
