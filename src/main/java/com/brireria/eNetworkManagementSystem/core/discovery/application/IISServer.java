/*
 * Plugs IIS monitoring into the management system: it registers an IIS counter, a WMI counter and
 * an IIS sensor, describes the host, user name and password parameters a managed IIS object needs,
 * and offers 40 counter templates that each carry one WMI performance query. To load properties,
 * getPropertiesViaWMI reads those parameters for the managed object, has setQueryAndParams build
 * paired query and column lists, runs both lists through WMIUtils against the ROOT\\MicrosoftIISV2
 * and ROOT\\CIMV2 namespaces, and then appends derived FTP server rows. Discovery without stored
 * credentials tries WMI with the device's default WMI credential first and falls back to looking
 * for a w3wp.exe process. testConnection parses the same three parameters and only checks that WMI
 * services for the IIS namespace can be obtained.
 */
package com.brireria.eNetworkManagementSystem.core.discovery.application;

import com.brireria.eNetworkManagementSystem.core.counter.common.CounterHelper;
import com.brireria.eNetworkManagementSystem.core.discovery.ICredentialLessDiscover;
import com.brireria.eNetworkManagementSystem.core.discovery.application.iis.wmi.IIsWebInfo;
import com.brireria.eNetworkManagementSystem.core.discovery.devices.WmiCounter;
import com.brireria.eNetworkManagementSystem.core.discovery2.dto.CredentialLessDiscoveredResponseDTO;
import com.brireria.eNetworkManagementSystem.core.dto.CounterTemplateDTO;
import com.brireria.eNetworkManagementSystem.core.dto.CredentialDTO;
import com.brireria.eNetworkManagementSystem.core.dto.DeviceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.IPDeviceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ManagedObjectDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ManagedObjectSpecificDataDTO;
import com.brireria.eNetworkManagementSystem.core.utils.WMIUtils;
import com.brireria.eNetworkManagementSystem.enums.CounterCategoryEnum;
import com.brireria.eNetworkManagementSystem.enums.CredentialLessDiscoveredStatus;
import com.brireria.eNetworkManagementSystem.enums.CredentialType;
import com.brireria.eNetworkManagementSystem.enums.SensorCategoryEnum;
import com.brireria.eNetworkManagementSystem.module.CounterTemplateProvider;
import com.brireria.eNetworkManagementSystem.module.ICoreModule;
import com.brireria.eNetworkManagementSystem.module.IPluginApplication;
import com.brireria.eNetworkManagementSystem.module.MoSpecificDataAware;
import com.brireria.eNetworkManagementSystem.module.Plugin;
import com.brireria.eNetworkManagementSystem.module.PluginConnectionTestProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jinterop.dcom.core.JISession;
import org.jinterop.dcom.impls.automation.IJIDispatch;

import fenberen.bss.enetworkmanagementsystem.modules.counter.IISCounter;
import fenberen.bss.enetworkmanagementsystem.modules.sensor.IISSensor;

/**
 * The parameter codes defined below (host, user, password) tie together the configuration form
 * from getMoSpecificData, property loading, both discovery paths and the connection test; each of
 * them finds values by these codes, so renaming one code means changing every lookup.
 */
public class IISServer extends Plugin implements IPluginApplication,
		CounterTemplateProvider, MoSpecificDataAware,
		ICredentialLessDiscover, PluginConnectionTestProvider {
	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(IISServer.class);
	
	/**
	 * Fully qualified class name, returned by getDeviceClass; DEVICE_TYPE is the simple name
	 * "IISServer", which the second constructor also uses to build the resource names
	 * "IISServer.swf" and "IISServerLocale.swf".
	 */
	public static final String APPLICATION_CLASS = IISServer.class.getName();
	public static final String DEVICE_TYPE = IISServer.class.getSimpleName();
	public static final String JAR_FILE = "iis-module.jar";
	/**
	 * Serves as the plugin's display name and also appears in log lines and connection-test
	 * messages, for example "Connection verification failed for IIS Server: Cannot connect to
	 * server.".
	 */
	public static final String DEVICE_NAME = "IIS Server";
	public static final String DEVICE_DESCRIPTION = "IIS Server";

	/**
	 * The host argument
	 */
	private static final String MOSDT_HOST = "host";

	/**
	 * Username
	 */
	private static final String MOSDT_USERNAME = "user";

	/**
	 * Password
	 */
	private static final String MOSDT_PASSWORD = "password";
	
	/**
	 * Static, so one value is shared by every IISServer instance in the same class loader.
	 */
	static DeviceDTO device = null;

	/**
	 * Constructor
	 */
	public IISServer() {
		// Registers counters first and sensors second; the other constructor uses the opposite
		// order, and neither registration reads what the other adds, so the order has no effect on
		// the result.
		super();
		initializeCounters();
		initializeSensors();
	}

	/**
	 * Constructor
	 */
	public IISServer(ICoreModule coreReference,
			Class<?> localActionResponseDTO, Class<?> deviceDTO) {
		// The two resource names are built from DEVICE_TYPE, giving "IISServer.swf" and
		// "IISServerLocale.swf"; the large and small icon names are fixed strings.
		super(DEVICE_NAME, DEVICE_DESCRIPTION, DEVICE_TYPE + ".swf",
				DEVICE_TYPE + "Locale.swf", "IIS_icon.png",
				"IIS_icon_small.png", coreReference);
		initializeSensors();
		initializeCounters();
	}

	/**
	 * Counter initialization
	 */
	@Override
	public void initializeCounters() {
		logger.info("Counter initialization for: " + DEVICE_NAME);
		// The WMI counter is registered in the basic category under its own type string, while
		// IISCounter goes into the application category under IISCounter.getName(), the same key
		// that getDeviceCounterTemplatesV2 writes into every template it builds.
		WmiCounter wmiCounter = new WmiCounter();
		
		counterManager.add(CounterCategoryEnum.APPLICATION_COUNTERS
				.getToken(), new IISCounter(), IISCounter.getName());
		counterManager.add(CounterCategoryEnum.BASIC_COUNTERS
				.getToken(), wmiCounter, wmiCounter.getType());
		
		logger.info("Counter initialization for: " + DEVICE_NAME + " done.");
	}

	/**
	 * Initializes all the sensors.
	 */
	public void initializeSensors() {
		logger.info("Sensor initialization for: " + DEVICE_NAME);
		// A single module-specific sensor, registered under IISSensor.getName().
		sensorManager.add(SensorCategoryEnum.MODULE_SPECIFIC_SENSORS
				.getToken(), new IISSensor(), IISSensor.getName());
		logger.info("Sensor initialization for: " + DEVICE_NAME + " done.");
	}

	/**
	 * Populate the parameters needed by the plugins in order to work.
	 */
	@Override
	public Collection<ManagedObjectSpecificDataDTO> getMoSpecificData() {
		// Builds a fresh list of three new entries on every call, so the discovery code can fill
		// in values on the copy it receives without changing what later callers get. Data orders
		// 1, 2 and 3 put host, user name and password in that sequence.
		Collection<ManagedObjectSpecificDataDTO> result = new ArrayList<ManagedObjectSpecificDataDTO>();
		ManagedObjectSpecificDataDTO mosdt = new ManagedObjectSpecificDataDTO();

		mosdt.setDataOrder(1);
		mosdt.setName("Host name");
		mosdt.setCode(MOSDT_HOST);
		// The host defaults to the "%IP%" placeholder; user name and password get no value here.
		// The SNMP discovery path later fills only the host, while the WMI path also fills these
		// two from the service it connected with.
		mosdt.setValue("%IP%");
		mosdt.setType("TEXTBOX");
		result.add(mosdt);

		mosdt = new ManagedObjectSpecificDataDTO();
		mosdt.setDataOrder(2);
		mosdt.setName("User name");
		mosdt.setCode(MOSDT_USERNAME);
		mosdt.setType("TEXTBOX");
		result.add(mosdt);

		mosdt = new ManagedObjectSpecificDataDTO();
		mosdt.setDataOrder(3);
		mosdt.setName("Password");
		mosdt.setCode(MOSDT_PASSWORD);
		// Only the password entry is flagged to be shown masked.
		mosdt.setDisplayAsPassword(true);
		mosdt.setType("TEXTBOX");
		result.add(mosdt);

		return result;
	}

	/**
	 * Load all the properties of a {@link ManagedObjectDTO}.
	 */
	@Override
	public Collection<Object> loadManagedObjectPropertiesData(
			ManagedObjectDTO managedObject) {
		logger.info("Load ManagedObject Properties Data");
		device = device;

		ArrayList<Object> deviceProperties = new ArrayList<Object>();
		
		// Every row produced by getPropertiesViaWMI lands in this list: four "wmi" connection
		// rows, then the query results from both namespaces, then either one error row or the
		// derived "IISFtpServers" rows.
		getPropertiesViaWMI(deviceProperties, managedObject);

		logger.info("Load ManagedObject Properties Data - DONE");
		return deviceProperties;
	}

	@Override
	public Collection<Object> loadDevicePropertiesData(Object device) {
		logger.info("Load Device Properties Data");

		// Returns a new, empty list on every call.
		ArrayList<Object> deviceProperties = new ArrayList<Object>();

		logger.info("Load Device Properties Data - DONE");

		return deviceProperties;
	}

	public String getDeviceClass() {
		return APPLICATION_CLASS;
	}

	public String getDeviceType() {
		return DEVICE_TYPE;
	}

	public String getJarFile() {
		return JAR_FILE;
	}

	/**
	 * Returns a new instance bound to the same core reference, passing null for both DTO class
	 * arguments; that constructor registers counters and sensors again for the new instance.
	 */
	public IISServer discoverDevice(String ipAddress) {
		return new IISServer(getCoreReference(), null, null);
	}

	@SuppressWarnings("unused")
	public static boolean pluginInitialize() {
		return true;
	}

	@SuppressWarnings("unused")
	public static boolean pluginFinalize() {
		return true;
	}

	@Override
	public Collection<CounterTemplateDTO> getCommonCounterTemplatesV2() {
		return null;
	}

	/**
	 * Returns the IIS, web, FTP and SMTP counter templates.
	 */
	@Override
	public Collection<CounterTemplateDTO> getDeviceCounterTemplatesV2() {
		// Every template built below names the counter registered under this key in
		// initializeCounters.
		String queueCounter = IISCounter.getName();
		Collection<CounterTemplateDTO> result = new ArrayList<CounterTemplateDTO>();
		CounterTemplateDTO template;

		// All 40 templates share one shape: a new map per template holding the ROOT\\CIMV2
		// namespace, host "%IP", empty user and password, and one WQL query that selects a single
		// property. A new map is made for each template, so no two templates hold the same
		// parameter map and changing one cannot alter another.
		Map<String, String> counterParams = new HashMap<String, String>();

		counterParams = new HashMap<String, String>();
		counterParams.put("namespace", "ROOT\\CIMV2");
		counterParams.put("host", "%IP");
		counterParams.put("user", "");
		counterParams.put("password", "");
	
		// The nine IIS cache templates read the formatted global class without a Name filter; the
		// web, FTP and SMTP templates further down read raw classes restricted to the "_Total"
		// instance.
		counterParams.put("query",
				"SELECT URICacheFlushes FROM Win32_PerfFormattedData_InetInfo_InternetInformationServicesGlobal");

		// Between calls only the display name, the unit string and the parameter map change:
		// "count" here, "%" for the hit ratios, "B/s" for byte rates and "count/s" for request,
		// file and message rates. Every other argument is the same in all 40 calls.
		template = CounterHelper.makeCounterTemplateMultiParams(
				"IIS - URI Cache Flushes", -1, -1, 1, 0F, 0F, 0F, 0F, 0xFFFFFFFF,
				"10", "count", 300000, queueCounter, counterParams, false,
				false);
		result.add(template);

		counterParams = new HashMap<String, String>();
		counterParams.put("namespace", "ROOT\\CIMV2");
		counterParams.put("host", "%IP");
		counterParams.put("user", "");
		counterParams.put("password", "");
	
		counterParams.put("query",
				"SELECT URICacheMisses FROM Win32_PerfFormattedData_InetInfo_InternetInformationServicesGlobal");

		template = CounterHelper.makeCounterTemplateMultiParams(
				"IIS - URI Cache Misses", -1, -1, 1, 0F, 0F, 0F, 0F, 0xFFFFFFFF,
				"10", "count", 300000, queueCounter, counterParams, false,
				false);
		result.add(template);

		counterParams = new HashMap<String, String>();
		counterParams.put("namespace", "ROOT\\CIMV2");
		counterParams.put("host", "%IP");
		counterParams.put("user", "");
		counterParams.put("password", "");
	
		counterParams.put("query",
				"SELECT URICacheHitsPercent FROM Win32_PerfFormattedData_InetInfo_InternetInformationServicesGlobal");

		template = CounterHelper.makeCounterTemplateMultiParams(
				"IIS - URI Cache Hits %", -1, -1, 1, 0F, 0F, 0F, 0F, 0xFFFFFFFF,
				"10", "%", 300000, queueCounter, counterParams, false,
				false);
		result.add(template);
		
		counterParams = new HashMap<String, String>();
		counterParams.put("namespace", "ROOT\\CIMV2");
		counterParams.put("host", "%IP");
		counterParams.put("user", "");
		counterParams.put("password", "");
	
		counterParams.put("query",
				"SELECT FileCacheFlushes FROM Win32_PerfFormattedData_InetInfo_InternetInformationServicesGlobal");

		template = CounterHelper.makeCounterTemplateMultiParams(
				"IIS - File Cache Flushes", -1, -1, 1, 0F, 0F, 0F, 0F, 0xFFFFFFFF,
				"10", "count", 300000, queueCounter, counterParams, false,
				false);
		result.add(template);
		
		counterParams = new HashMap<String, String>();
		counterParams.put("namespace", "ROOT\\CIMV2");
		counterParams.put("host", "%IP");
		counterParams.put("user", "");
		counterParams.put("password", "");
	
		counterParams.put("query",
				"SELECT FileCacheMisses FROM Win32_PerfFormattedData_InetInfo_InternetInformationServicesGlobal");

		template = CounterHelper.makeCounterTemplateMultiParams(
				"IIS - File Cache Misses", -1, -1, 1, 0F, 0F, 0F, 0F, 0xFFFFFFFF,
				"10", "count", 300000, queueCounter, counterParams, false,
				false);
		result.add(template);
		
		counterParams = new HashMap<String, String>();
		counterParams.put("namespace", "ROOT\\CIMV2");
		counterParams.put("host", "%IP");
		counterParams.put("user", "");
		counterParams.put("password", "");
	
		counterParams.put("query",
				"SELECT FileCacheHitsPercent FROM Win32_PerfFormattedData_InetInfo_InternetInformationServicesGlobal");

		template = CounterHelper.makeCounterTemplateMultiParams(
				"IIS - File Cache Hits %", -1, -1, 1, 0F, 0F, 0F, 0F, 0xFFFFFFFF,
				"10", "%", 300000, queueCounter, counterParams, false,
				false);
		result.add(template);
		
		counterParams = new HashMap<String, String>();
		counterParams.put("namespace", "ROOT\\CIMV2");
		counterParams.put("host", "%IP");
		counterParams.put("user", "");
		counterParams.put("password", "");
	
		counterParams.put("query",
				"SELECT BLOBCacheFlushes FROM Win32_PerfFormattedData_InetInfo_InternetInformationServicesGlobal");

		template = CounterHelper.makeCounterTemplateMultiParams(
				"IIS - BLOB Cache Flushes", -1, -1, 1, 0F, 0F, 0F, 0F, 0xFFFFFFFF,
				"10", "count", 300000, queueCounter, counterParams, false,
				false);
		result.add(template);
		
		counterParams = new HashMap<String, String>();
		counterParams.put("namespace", "ROOT\\CIMV2");
		counterParams.put("host", "%IP");
		counterParams.put("user", "");
		counterParams.put("password", "");
	
		counterParams.put("query",
				"SELECT BLOBCacheMisses FROM Win32_PerfFormattedData_InetInfo_InternetInformationServicesGlobal");

		template = CounterHelper.makeCounterTemplateMultiParams(
				"IIS - BLOB Cache Misses", -1, -1, 1, 0F, 0F, 0F, 0F, 0xFFFFFFFF,
				"10", "count", 300000, queueCounter, counterParams, false,
				false);
		result.add(template);
		
		counterParams = new HashMap<String, String>();
		counterParams.put("namespace", "ROOT\\CIMV2");
		counterParams.put("host", "%IP");
		counterParams.put("user", "");
		counterParams.put("password", "");
	
		counterParams.put("query",
				"SELECT BLOBCacheHitsPercent FROM Win32_PerfFormattedData_InetInfo_InternetInformationServicesGlobal");

		template = CounterHelper.makeCounterTemplateMultiParams(
				"IIS - BLOB Cache Hits %", -1, -1, 1, 0F, 0F, 0F, 0F, 0xFFFFFFFF,
				"10", "%", 300000, queueCounter, counterParams, false,
				false);
		result.add(template);
		
		counterParams = new HashMap<String, String>();
		counterParams.put("namespace", "ROOT\\CIMV2");
		counterParams.put("host", "%IP");
		counterParams.put("user", "");
		counterParams.put("password", "");
	
		// From here on each query reads a raw performance class filtered to the instance named
		// "_Total", the aggregate instance, so each template yields one value for the whole
		// service rather than one per site.
		counterParams.put("query",
				"SELECT BytesSentPerSec FROM Win32_PerfRawData_W3SVC_WebService where Name=\"_Total\"");
		
		// First of thirteen web-service templates, each selecting one property of
		// Win32_PerfRawData_W3SVC_WebService.
		template = CounterHelper.makeCounterTemplateMultiParams(
				"WEB - Bytes Sent/sec", -1, -1, 1, 0F, 0F, 0F, 0F, 0xFFFFFFFF,
				"10", "B/s", 300000, queueCounter, counterParams, false,
				false);
		result.add(template);
		
		counterParams = new HashMap<String, String>();
		counterParams.put("namespace", "ROOT\\CIMV2");
		counterParams.put("host", "%IP");
		counterParams.put("user", "");
		counterParams.put("password", "");
	
		counterParams.put("query",
				"SELECT BytesTotalPerSec FROM Win32_PerfRawData_W3SVC_WebService where Name=\"_Total\"");
		
		template = CounterHelper.makeCounterTemplateMultiParams(
				"WEB - Bytes Total/sec", -1, -1, 1, 0F, 0F, 0F, 0F, 0xFFFFFFFF,
				"10", "B/s", 300000, queueCounter, counterParams, false,
				false);
		result.add(template);
		
		counterParams = new HashMap<String, String>();
		counterParams.put("namespace", "ROOT\\CIMV2");
		counterParams.put("host", "%IP");
		counterParams.put("user", "");
		counterParams.put("password", "");
	
		counterParams.put("query",
				"SELECT CurrentAnonymousUsers FROM Win32_PerfRawData_W3SVC_WebService where Name=\"_Total\"");
		
		template = CounterHelper.makeCounterTemplateMultiParams(
				"WEB - Current Anonymous Users", -1, -1, 1, 0F, 0F, 0F, 0F, 0xFFFFFFFF,
				"10", "count", 300000, queueCounter, counterParams, false,
				false);
		result.add(template);
		
		counterParams = new HashMap<String, String>();
		counterParams.put("namespace", "ROOT\\CIMV2");
		counterParams.put("host", "%IP");
		counterParams.put("user", "");
		counterParams.put("password", "");
	
		counterParams.put("query",
				"SELECT CurrentNonAnonymousUsers FROM Win32_PerfRawData_W3SVC_WebService where Name=\"_Total\"");
		
		template = CounterHelper.makeCounterTemplateMultiParams(
				"WEB - Current NonAnonymous Users", -1, -1, 1, 0F, 0F, 0F, 0F, 0xFFFFFFFF,
				"10", "count", 300000, queueCounter, counterParams, false,
				false);
		result.add(template);
		
		counterParams = new HashMap<String, String>();
		counterParams.put("namespace", "ROOT\\CIMV2");
		counterParams.put("host", "%IP");
		counterParams.put("user", "");
		counterParams.put("password", "");
	
		counterParams.put("query",
				"SELECT CurrentConnections FROM Win32_PerfRawData_W3SVC_WebService where Name=\"_Total\"");
		
		template = CounterHelper.makeCounterTemplateMultiParams(
				"WEB - Current Connections", -1, -1, 1, 0F, 0F, 0F, 0F, 0xFFFFFFFF,
				"10", "count", 300000, queueCounter, counterParams, false,
				false);
		result.add(template);
		
		counterParams = new HashMap<String, String>();
		counterParams.put("namespace", "ROOT\\CIMV2");
		counterParams.put("host", "%IP");
		counterParams.put("user", "");
		counterParams.put("password", "");
	
		counterParams.put("query",
				"SELECT LogonAttemptsPerSec FROM Win32_PerfRawData_W3SVC_WebService where Name=\"_Total\"");
		
		template = CounterHelper.makeCounterTemplateMultiParams(
				"WEB - Logon Attempts/sec", -1, -1, 1, 0F, 0F, 0F, 0F, 0xFFFFFFFF,
				"10", "count/s", 300000, queueCounter, counterParams, false,
				false);
		result.add(template);
		
		counterParams = new HashMap<String, String>();
		counterParams.put("namespace", "ROOT\\CIMV2");
		counterParams.put("host", "%IP");
		counterParams.put("user", "");
		counterParams.put("password", "");
	
		counterParams.put("query",
				"SELECT GetRequestsPerSec FROM Win32_PerfRawData_W3SVC_WebService where Name=\"_Total\"");
		
		template = CounterHelper.makeCounterTemplateMultiParams(
				"WEB - Get Requests/sec", -1, -1, 1, 0F, 0F, 0F, 0F, 0xFFFFFFFF,
				"10", "count/s", 300000, queueCounter, counterParams, false,
				false);
		result.add(template);
		
		counterParams = new HashMap<String, String>();
		counterParams.put("namespace", "ROOT\\CIMV2");
		counterParams.put("host", "%IP");
		counterParams.put("user", "");
		counterParams.put("password", "");
	
		counterParams.put("query",
				"SELECT PostRequestsPerSec FROM Win32_PerfRawData_W3SVC_WebService where Name=\"_Total\"");
		
		template = CounterHelper.makeCounterTemplateMultiParams(
				"WEB - Post Requests/sec", -1, -1, 1, 0F, 0F, 0F, 0F, 0xFFFFFFFF,
				"10", "count/s", 300000, queueCounter, counterParams, false,
				false);
		result.add(template);
		
		counterParams = new HashMap<String, String>();
		counterParams.put("namespace", "ROOT\\CIMV2");
		counterParams.put("host", "%IP");
		counterParams.put("user", "");
		counterParams.put("password", "");
	
		counterParams.put("query",
				"SELECT SearchRequestsPerSec FROM Win32_PerfRawData_W3SVC_WebService where Name=\"_Total\"");
		
		template = CounterHelper.makeCounterTemplateMultiParams(
				"WEB - Search Requests/sec", -1, -1, 1, 0F, 0F, 0F, 0F, 0xFFFFFFFF,
				"10", "count/s", 300000, queueCounter, counterParams, false,
				false);
		result.add(template);
		
		counterParams = new HashMap<String, String>();
		counterParams.put("namespace", "ROOT\\CIMV2");
		counterParams.put("host", "%IP");
		counterParams.put("user", "");
		counterParams.put("password", "");
	
		counterParams.put("query",
				"SELECT FilesPerSec FROM Win32_PerfRawData_W3SVC_WebService where Name=\"_Total\"");
		
		template = CounterHelper.makeCounterTemplateMultiParams(
				"WEB - Files/sec", -1, -1, 1, 0F, 0F, 0F, 0F, 0xFFFFFFFF,
				"10", "count/s", 300000, queueCounter, counterParams, false,
				false);
		result.add(template);
		
		counterParams = new HashMap<String, String>();
		counterParams.put("namespace", "ROOT\\CIMV2");
		counterParams.put("host", "%IP");
		counterParams.put("user", "");
		counterParams.put("password", "");
	
		counterParams.put("query",
				"SELECT FilesReceivedPerSec FROM Win32_PerfRawData_W3SVC_WebService where Name=\"_Total\"");
		
		template = CounterHelper.makeCounterTemplateMultiParams(
				"WEB - Files Received/sec", -1, -1, 1, 0F, 0F, 0F, 0F, 0xFFFFFFFF,
				"10", "count/s", 300000, queueCounter, counterParams, false,
				false);
		result.add(template);
		
		counterParams = new HashMap<String, String>();
		counterParams.put("namespace", "ROOT\\CIMV2");
		counterParams.put("host", "%IP");
		counterParams.put("user", "");
		counterParams.put("password", "");
	
		counterParams.put("query",
				"SELECT FilesSentPerSec FROM Win32_PerfRawData_W3SVC_WebService where Name=\"_Total\"");
		
		template = CounterHelper.makeCounterTemplateMultiParams(
				"WEB - Files Sent/sec", -1, -1, 1, 0F, 0F, 0F, 0F, 0xFFFFFFFF,
				"10", "count/s", 300000, queueCounter, counterParams, false,
				false);
		result.add(template);
		
		counterParams = new HashMap<String, String>();
		counterParams.put("namespace", "ROOT\\CIMV2");
		counterParams.put("host", "%IP");
		counterParams.put("user", "");
		counterParams.put("password", "");
	
		counterParams.put("query",
				"SELECT TotalMethodRequestsPerSec FROM Win32_PerfRawData_W3SVC_WebService where Name=\"_Total\"");
		
		template = CounterHelper.makeCounterTemplateMultiParams(
				"WEB - Total Method Requests/sec", -1, -1, 1, 0F, 0F, 0F, 0F, 0xFFFFFFFF,
				"10", "count/s", 300000, queueCounter, counterParams, false,
				false);
		result.add(template);
		
		counterParams = new HashMap<String, String>();
		counterParams.put("namespace", "ROOT\\CIMV2");
		counterParams.put("host", "%IP");
		counterParams.put("user", "");
		counterParams.put("password", "");
	
		counterParams.put("query",
				"SELECT BytesReceivedPerSec FROM Win32_PerfRawData_MSFtpsvc_FTPService where Name=\"_Total\"");
		
		// First of six FTP templates, each selecting one property of
		// Win32_PerfRawData_MSFtpsvc_FTPService in the same way.
		template = CounterHelper.makeCounterTemplateMultiParams(
				"FTP - Bytes Received/sec", -1, -1, 1, 0F, 0F, 0F, 0F, 0xFFFFFFFF,
				"10", "B/s", 300000, queueCounter, counterParams, false,
				false);
		result.add(template);
		
		counterParams = new HashMap<String, String>();
		counterParams.put("namespace", "ROOT\\CIMV2");
		counterParams.put("host", "%IP");
		counterParams.put("user", "");
		counterParams.put("password", "");
	
		counterParams.put("query",
				"SELECT BytesSentPerSec FROM Win32_PerfRawData_MSFtpsvc_FTPService where Name=\"_Total\"");
		
		template = CounterHelper.makeCounterTemplateMultiParams(
				"FTP - Bytes Sent/sec", -1, -1, 1, 0F, 0F, 0F, 0F, 0xFFFFFFFF,
				"10", "B/s", 300000, queueCounter, counterParams, false,
				false);
		result.add(template);
		
		counterParams = new HashMap<String, String>();
		counterParams.put("namespace", "ROOT\\CIMV2");
		counterParams.put("host", "%IP");
		counterParams.put("user", "");
		counterParams.put("password", "");
	
		counterParams.put("query",
				"SELECT BytesTotalPerSec FROM Win32_PerfRawData_MSFtpsvc_FTPService where Name=\"_Total\"");
		
		template = CounterHelper.makeCounterTemplateMultiParams(
				"FTP - Bytes Total/sec", -1, -1, 1, 0F, 0F, 0F, 0F, 0xFFFFFFFF,
				"10", "B/s", 300000, queueCounter, counterParams, false,
				false);
		result.add(template);
		
		counterParams = new HashMap<String, String>();
		counterParams.put("namespace", "ROOT\\CIMV2");
		counterParams.put("host", "%IP");
		counterParams.put("user", "");
		counterParams.put("password", "");
	
		counterParams.put("query",
				"SELECT CurrentAnonymousUsers FROM Win32_PerfRawData_MSFtpsvc_FTPService where Name=\"_Total\"");
		
		template = CounterHelper.makeCounterTemplateMultiParams(
				"FTP - Current Anonymous Users", -1, -1, 1, 0F, 0F, 0F, 0F, 0xFFFFFFFF,
				"10", "count", 300000, queueCounter, counterParams, false,
				false);
		result.add(template);
		
		counterParams = new HashMap<String, String>();
		counterParams.put("namespace", "ROOT\\CIMV2");
		counterParams.put("host", "%IP");
		counterParams.put("user", "");
		counterParams.put("password", "");
	
		counterParams.put("query",
				"SELECT CurrentNonAnonymousUsers FROM Win32_PerfRawData_MSFtpsvc_FTPService where Name=\"_Total\"");
		
		template = CounterHelper.makeCounterTemplateMultiParams(
				"FTP - Current NonAnonymous Users", -1, -1, 1, 0F, 0F, 0F, 0F, 0xFFFFFFFF,
				"10", "count", 300000, queueCounter, counterParams, false,
				false);
		result.add(template);
		
		counterParams = new HashMap<String, String>();
		counterParams.put("namespace", "ROOT\\CIMV2");
		counterParams.put("host", "%IP");
		counterParams.put("user", "");
		counterParams.put("password", "");
	
		counterParams.put("query",
				"SELECT CurrentConnections FROM Win32_PerfRawData_MSFtpsvc_FTPService where Name=\"_Total\"");
		
		template = CounterHelper.makeCounterTemplateMultiParams(
				"FTP - Current Connections", -1, -1, 1, 0F, 0F, 0F, 0F, 0xFFFFFFFF,
				"10", "count", 300000, queueCounter, counterParams, false,
				false);
		result.add(template);
		
		counterParams = new HashMap<String, String>();
		counterParams.put("namespace", "ROOT\\CIMV2");
		counterParams.put("host", "%IP");
		counterParams.put("user", "");
		counterParams.put("password", "");
	
		counterParams.put("query",
				"SELECT BytesReceivedPerSec FROM Win32_PerfRawData_SMTPSVC_SMTPServer where Name=\"_Total\"");
		
		// First of twelve SMTP templates on Win32_PerfRawData_SMTPSVC_SMTPServer; the queue
		// lengths and the two CatLDAP connection properties further down use "count", while byte
		// and message rates use "B/s" and "count/s".
		template = CounterHelper.makeCounterTemplateMultiParams(
				"SMTP - Bytes Received/sec", -1, -1, 1, 0F, 0F, 0F, 0F, 0xFFFFFFFF,
				"10", "B/s", 300000, queueCounter, counterParams, false,
				false);
		result.add(template);
		
		counterParams = new HashMap<String, String>();
		counterParams.put("namespace", "ROOT\\CIMV2");
		counterParams.put("host", "%IP");
		counterParams.put("user", "");
		counterParams.put("password", "");
	
		counterParams.put("query",
				"SELECT BytesSentPerSec FROM Win32_PerfRawData_SMTPSVC_SMTPServer where Name=\"_Total\"");
		
		template = CounterHelper.makeCounterTemplateMultiParams(
				"SMTP - Bytes Sent/sec", -1, -1, 1, 0F, 0F, 0F, 0F, 0xFFFFFFFF,
				"10", "B/s", 300000, queueCounter, counterParams, false,
				false);
		result.add(template);
		
		counterParams = new HashMap<String, String>();
		counterParams.put("namespace", "ROOT\\CIMV2");
		counterParams.put("host", "%IP");
		counterParams.put("user", "");
		counterParams.put("password", "");
	
		counterParams.put("query",
				"SELECT BytesTotalPerSec FROM Win32_PerfRawData_SMTPSVC_SMTPServer where Name=\"_Total\"");
		
		template = CounterHelper.makeCounterTemplateMultiParams(
				"SMTP - Bytes Total/sec", -1, -1, 1, 0F, 0F, 0F, 0F, 0xFFFFFFFF,
				"10", "B/s", 300000, queueCounter, counterParams, false,
				false);
		result.add(template);
		
		counterParams = new HashMap<String, String>();
		counterParams.put("namespace", "ROOT\\CIMV2");
		counterParams.put("host", "%IP");
		counterParams.put("user", "");
		counterParams.put("password", "");
	
		counterParams.put("query",
				"SELECT MessageBytesReceivedPerSec FROM Win32_PerfRawData_SMTPSVC_SMTPServer where Name=\"_Total\"");
		
		template = CounterHelper.makeCounterTemplateMultiParams(
				"SMTP - Message Bytes Received/sec", -1, -1, 1, 0F, 0F, 0F, 0F, 0xFFFFFFFF,
				"10", "B/s", 300000, queueCounter, counterParams, false,
				false);
		result.add(template);
		
		counterParams = new HashMap<String, String>();
		counterParams.put("namespace", "ROOT\\CIMV2");
		counterParams.put("host", "%IP");
		counterParams.put("user", "");
		counterParams.put("password", "");
	
		counterParams.put("query",
				"SELECT MessageBytesSentPerSec FROM Win32_PerfRawData_SMTPSVC_SMTPServer where Name=\"_Total\"");
		
		template = CounterHelper.makeCounterTemplateMultiParams(
				"SMTP - Message Bytes Sent/sec", -1, -1, 1, 0F, 0F, 0F, 0F, 0xFFFFFFFF,
				"10", "B/s", 300000, queueCounter, counterParams, false,
				false);
		result.add(template);
		
		counterParams = new HashMap<String, String>();
		counterParams.put("namespace", "ROOT\\CIMV2");
		counterParams.put("host", "%IP");
		counterParams.put("user", "");
		counterParams.put("password", "");
	
		counterParams.put("query",
				"SELECT MessageBytesTotalPerSec FROM Win32_PerfRawData_SMTPSVC_SMTPServer where Name=\"_Total\"");
		
		template = CounterHelper.makeCounterTemplateMultiParams(
				"SMTP - Message Bytes Total/sec", -1, -1, 1, 0F, 0F, 0F, 0F, 0xFFFFFFFF,
				"10", "B/s", 300000, queueCounter, counterParams, false,
				false);
		result.add(template);
		
		counterParams = new HashMap<String, String>();
		counterParams.put("namespace", "ROOT\\CIMV2");
		counterParams.put("host", "%IP");
		counterParams.put("user", "");
		counterParams.put("password", "");
	
		counterParams.put("query",
				"SELECT MessagesReceivedPerSec FROM Win32_PerfRawData_SMTPSVC_SMTPServer where Name=\"_Total\"");
		
		template = CounterHelper.makeCounterTemplateMultiParams(
				"SMTP - Messages Received/sec", -1, -1, 1, 0F, 0F, 0F, 0F, 0xFFFFFFFF,
				"10", "count/s", 300000, queueCounter, counterParams, false,
				false);
		result.add(template);
		
		counterParams = new HashMap<String, String>();
		counterParams.put("namespace", "ROOT\\CIMV2");
		counterParams.put("host", "%IP");
		counterParams.put("user", "");
		counterParams.put("password", "");
	
		counterParams.put("query",
				"SELECT MessagesSentPerSec FROM Win32_PerfRawData_SMTPSVC_SMTPServer where Name=\"_Total\"");
		
		template = CounterHelper.makeCounterTemplateMultiParams(
				"SMTP - Messages Sent/sec", -1, -1, 1, 0F, 0F, 0F, 0F, 0xFFFFFFFF,
				"10", "count/s", 300000, queueCounter, counterParams, false,
				false);
		result.add(template);
		
		counterParams = new HashMap<String, String>();
		counterParams.put("namespace", "ROOT\\CIMV2");
		counterParams.put("host", "%IP");
		counterParams.put("user", "");
		counterParams.put("password", "");
	
		counterParams.put("query",
				"SELECT LocalQueueLength FROM Win32_PerfRawData_SMTPSVC_SMTPServer where Name=\"_Total\"");
		
		template = CounterHelper.makeCounterTemplateMultiParams(
				"SMTP - Local Queue Length", -1, -1, 1, 0F, 0F, 0F, 0F, 0xFFFFFFFF,
				"10", "count", 300000, queueCounter, counterParams, false,
				false);
		result.add(template);
		
		counterParams = new HashMap<String, String>();
		counterParams.put("namespace", "ROOT\\CIMV2");
		counterParams.put("host", "%IP");
		counterParams.put("user", "");
		counterParams.put("password", "");
	
		counterParams.put("query",
				"SELECT RemoteQueueLength FROM Win32_PerfRawData_SMTPSVC_SMTPServer where Name=\"_Total\"");
		
		template = CounterHelper.makeCounterTemplateMultiParams(
				"SMTP - Remote Queue Length", -1, -1, 1, 0F, 0F, 0F, 0F, 0xFFFFFFFF,
				"10", "count", 300000, queueCounter, counterParams, false,
				false);
		result.add(template);
		
		counterParams = new HashMap<String, String>();
		counterParams.put("namespace", "ROOT\\CIMV2");
		counterParams.put("host", "%IP");
		counterParams.put("user", "");
		counterParams.put("password", "");
	
		counterParams.put("query",
				"SELECT CatLDAPConnections FROM Win32_PerfRawData_SMTPSVC_SMTPServer where Name=\"_Total\"");
		
		template = CounterHelper.makeCounterTemplateMultiParams(
				"SMTP - LDAP connections", -1, -1, 1, 0F, 0F, 0F, 0F, 0xFFFFFFFF,
				"10", "count", 300000, queueCounter, counterParams, false,
				false);
		result.add(template);
		
		counterParams = new HashMap<String, String>();
		counterParams.put("namespace", "ROOT\\CIMV2");
		counterParams.put("host", "%IP");
		counterParams.put("user", "");
		counterParams.put("password", "");
	
		counterParams.put("query",
				"SELECT CatLDAPConnectionsCurrentlyOpen FROM Win32_PerfRawData_SMTPSVC_SMTPServer where Name=\"_Total\"");
		
		template = CounterHelper.makeCounterTemplateMultiParams(
				"SMTP - LDAP connections currently open", -1, -1, 1, 0F, 0F, 0F, 0F, 0xFFFFFFFF,
				"10", "count", 300000, queueCounter, counterParams, false,
				false);
		result.add(template);

		// The list keeps insertion order: IIS cache templates, then web, FTP and SMTP.
		return result;
	}
	
	/**
	 * Appends one WQL query to wmiQuery and one String[] from WMIUtils.getParams to wmiParams per
	 * block, so both lists grow in step and entry i of one belongs to entry i of the other. In
	 * each block the first string added to paramsList is a row label, for example "W32LocalTime",
	 * followed by the property names to read; getPropertiesViaWMI later finds result rows by that
	 * label at index 1. Adding, removing or moving a block must keep the two lists paired.
	 */
	public void setQueryAndParams(
			ArrayList<String> wmiQuery, ArrayList<String> paramsList,
			ArrayList<String[]> wmiParams){
		
		wmiQuery.add("SELECT * FROM Win32_LocalTime");
		paramsList.add("W32LocalTime");
		paramsList.add("Day");
		paramsList.add("Month");
		paramsList.add("Year");
		paramsList.add("Hour");
		paramsList.add("Minute");
		paramsList.add("Second");
		wmiParams.add(WMIUtils.getParams(paramsList));
		
		wmiQuery.add("SELECT * FROM Win32_ComputerSystem");
		paramsList.add("W32ComputerSystem");
		paramsList.add("DNSHostName");
		paramsList.add("Domain");
		paramsList.add("Workgroup");
		wmiParams.add(WMIUtils.getParams(paramsList));
		
		wmiQuery.add("SELECT * FROM Win32_OperatingSystem");
		paramsList.add("W32OperatingSystem");
		paramsList.add("Caption");
		paramsList.add("Version");
		paramsList.add("ServicePackMajorVersion");
		wmiParams.add(WMIUtils.getParams(paramsList));
		
		// IIS-specific classes start here; getPropertiesViaWMI runs them against both namespaces
		// like every other query in this method.
		wmiQuery.add("SELECT * FROM IIsWebInfo");
		paramsList.add("IISVersion");
		paramsList.add("MajorIIsVersionNumber");
		paramsList.add("MinorIIsVersionNumber");
		wmiParams.add(WMIUtils.getParams(paramsList));

		wmiQuery.add("SELECT * FROM IIsWebService");
		paramsList.add("IISWebService");
		paramsList.add("Caption");
		paramsList.add("Description");
		paramsList.add("StartMode");
		paramsList.add("State");
		paramsList.add("Status");
		paramsList.add("Started");
		paramsList.add("ProcessId");
		wmiParams.add(WMIUtils.getParams(paramsList));

		wmiQuery.add("SELECT * FROM IIsWebServiceSetting");
		paramsList.add("IISWebServiceSetting");
		paramsList.add("AppPoolId");
		paramsList.add("ConnectionTimeout");
		paramsList.add("MaxBandwidth");
		paramsList.add("MaxConnections");
		paramsList.add("ServerListenTimeout");
		paramsList.add("ShutdownTimeLimit");
		wmiParams.add(WMIUtils.getParams(paramsList));
		
		wmiQuery.add("SELECT * FROM IIsWebServerSetting");
		paramsList.add("IISWebServerSetting");
		paramsList.add("ServerComment");
		paramsList.add("Name");
		paramsList.add("AccessRead");
		paramsList.add("AccessWrite");
		paramsList.add("AccessExecute");
		paramsList.add("AspMaxDiskTemplateCacheFiles");
		paramsList.add("AspMaxRequestEntityAllowed");
		paramsList.add("AspProcessorThreadMax");
		wmiParams.add(WMIUtils.getParams(paramsList));

		wmiQuery.add("SELECT * FROM IIsFtpService");
		paramsList.add("IISFtpService");
		paramsList.add("Caption");
		paramsList.add("Description");
		paramsList.add("StartMode");
		paramsList.add("State");
		paramsList.add("Status");
		paramsList.add("Started");
		paramsList.add("ProcessId");
		wmiParams.add(WMIUtils.getParams(paramsList));
		
		wmiQuery.add("SELECT * FROM IIsFtpServiceSetting");
		paramsList.add("IISFtpServiceSetting");
		paramsList.add("ConnectionTimeout");
		paramsList.add("MaxConnections");
		wmiParams.add(WMIUtils.getParams(paramsList));
		
		// Path comes before Name, matching the FTP post-processing, which reads the path at index
		// 2 and the name at index 3 of each "IISFtpVirtualDirSetting" row.
		wmiQuery.add("SELECT * FROM IIsFtpVirtualDirSetting");
		paramsList.add("IISFtpVirtualDirSetting");
		paramsList.add("Path");
		paramsList.add("Name");
		wmiParams.add(WMIUtils.getParams(paramsList));

		// ServerComment and then Name follow the label, so each server row holds its name at index
		// 3, the index the post-processing uses to build its "/ROOT" lookup key.
		wmiQuery.add("SELECT * FROM IIsFtpServerSetting");
		paramsList.add("IISFtpServerSetting");
		paramsList.add("ServerComment");
		paramsList.add("Name");
		paramsList.add("AccessRead");
		paramsList.add("AccessWrite");
		paramsList.add("ConnectionTimeout");
		paramsList.add("MaxConnections");
		paramsList.add("ServerListenTimeout");
		wmiParams.add(WMIUtils.getParams(paramsList));
		
		// Same class as the "IISFtpService" block, queried again under the separate label
		// "IISFtpServiceState" with State as its only column.
		wmiQuery.add("SELECT * FROM IIsFtpService");
		paramsList.add("IISFtpServiceState");
		paramsList.add("State");
		wmiParams.add(WMIUtils.getParams(paramsList));

		wmiQuery.add("SELECT * FROM IIsApplicationPoolSetting");
		paramsList.add("IISApplicationPoolSetting");
		paramsList.add("Name");
		paramsList.add("AppPoolAutoStart");
		paramsList.add("AppPoolQueueLength");
		paramsList.add("PingingEnabled");
		paramsList.add("PingInterval");
		paramsList.add("PingResponseTime");
		paramsList.add("StartupTimeLimit");
		paramsList.add("ShutdownTimeLimit");
		wmiParams.add(WMIUtils.getParams(paramsList));
		
		wmiQuery.add("SELECT * FROM IIsSmtpService");
		paramsList.add("IISSmtpService");
		paramsList.add("Caption");
		paramsList.add("Description");
		paramsList.add("Started");
		paramsList.add("StartMode");
		paramsList.add("State");
		paramsList.add("Status");
		paramsList.add("ErrorControl");
		paramsList.add("ProcessId");
		wmiParams.add(WMIUtils.getParams(paramsList));
		
		wmiQuery.add("SELECT * FROM IIsSmtpServiceSetting");
		paramsList.add("IISSmtpServiceSetting");
		paramsList.add("AccessRead");
		paramsList.add("AccessWrite");
		paramsList.add("AccessExecute");
		paramsList.add("DefaultDomain");
		paramsList.add("ConnectionTimeout");
		paramsList.add("MaxBandwidth");
		paramsList.add("MaxConnections");
		paramsList.add("MaxMessageSize");
		paramsList.add("MaxOutConnections");
		paramsList.add("MaxOutConnectionsPerDomain");
		paramsList.add("MaxRecipients");
		paramsList.add("MaxSmtpErrors");
		paramsList.add("ServerListenTimeout");
		wmiParams.add(WMIUtils.getParams(paramsList));
		
		wmiQuery.add("SELECT * FROM IIsSmtpServerSetting");
		paramsList.add("IISSmtpServerSetting");
		paramsList.add("ServerComment");
		paramsList.add("DefaultDomain");
		paramsList.add("ConnectionTimeout");
		paramsList.add("MaxConnections");
		paramsList.add("MaxRecipients");
		paramsList.add("ServerAutoStart");
		wmiParams.add(WMIUtils.getParams(paramsList));
		
		wmiQuery.add("SELECT * FROM IIsSmtpDomainSetting");
		paramsList.add("IISSmtpDomainSetting");
		paramsList.add("Name");
		wmiParams.add(WMIUtils.getParams(paramsList));
				
		wmiQuery.add("SELECT * FROM IIsPop3Service");
		paramsList.add("IISPop3Service");
		paramsList.add("Caption");
		paramsList.add("Description");
		paramsList.add("Started");
		paramsList.add("StartMode");
		paramsList.add("State");
		paramsList.add("Status");
		paramsList.add("ErrorControl");
		paramsList.add("ProcessId");
		wmiParams.add(WMIUtils.getParams(paramsList));
		
		wmiQuery.add("SELECT * FROM IIsPop3ServiceSetting");
		paramsList.add("IISPop3ServiceSetting");
		paramsList.add("AccessRead");
		paramsList.add("AccessWrite");
		paramsList.add("AccessExecute");
		paramsList.add("ConnectionTimeout");
		paramsList.add("Pop3DefaultDomain");
		paramsList.add("MaxBandwidth");
		paramsList.add("MaxConnections");
		paramsList.add("ServerListenTimeout");
		wmiParams.add(WMIUtils.getParams(paramsList));
		
		wmiQuery.add("SELECT * FROM IIsPop3ServerSetting");
		paramsList.add("IISPop3ServerSetting");
		paramsList.add("ServerComment");
		paramsList.add("Pop3DefaultDomain");
		paramsList.add("ConnectionTimeout");
		paramsList.add("MaxConnections");
		paramsList.add("ServerAutoStart");
		wmiParams.add(WMIUtils.getParams(paramsList));
		
		wmiQuery.add("SELECT * FROM IIsImapService");
		paramsList.add("IISImapService");
		paramsList.add("Caption");
		paramsList.add("Description");
		paramsList.add("Started");
		paramsList.add("StartMode");
		paramsList.add("State");
		paramsList.add("Status");
		paramsList.add("ErrorControl");
		paramsList.add("ProcessId");
		wmiParams.add(WMIUtils.getParams(paramsList));
		
		wmiQuery.add("SELECT * FROM IIsImapServiceSetting");
		paramsList.add("IISImapServiceSetting");
		paramsList.add("AccessRead");
		paramsList.add("AccessWrite");
		paramsList.add("AccessExecute");
		paramsList.add("ConnectionTimeout");
		paramsList.add("ImapDefaultDomain");
		paramsList.add("MaxBandwidth");
		paramsList.add("MaxConnections");
		paramsList.add("ServerListenTimeout");
		wmiParams.add(WMIUtils.getParams(paramsList));
		
		wmiQuery.add("SELECT * FROM IIsImapServerSetting");
		paramsList.add("IISImapServerSetting");
		paramsList.add("ServerComment");
		paramsList.add("ImapDefaultDomain");
		paramsList.add("ConnectionTimeout");
		paramsList.add("MaxConnections");
		paramsList.add("ServerAutoStart");
		wmiParams.add(WMIUtils.getParams(paramsList));
		
		wmiQuery.add("SELECT * FROM IIsNntpService");
		paramsList.add("IISNntpService");
		paramsList.add("Caption");
		paramsList.add("Description");
		paramsList.add("Started");
		paramsList.add("StartMode");
		paramsList.add("State");
		paramsList.add("Status");
		paramsList.add("ErrorControl");
		paramsList.add("ProcessId");
		wmiParams.add(WMIUtils.getParams(paramsList));
		
		wmiQuery.add("SELECT * FROM IIsNntpServiceSetting");
		paramsList.add("IISNntpServiceSetting");
		paramsList.add("AccessRead");
		paramsList.add("AccessWrite");
		paramsList.add("AccessExecute");
		paramsList.add("ConnectionTimeout");
		paramsList.add("MaxBandwidth");
		paramsList.add("MaxConnections");
		paramsList.add("ServerListenTimeout");
		wmiParams.add(WMIUtils.getParams(paramsList));
		
		wmiQuery.add("SELECT * FROM IIsNntpServerSetting");
		paramsList.add("IISNntpServerSetting");
		paramsList.add("ServerComment");
		paramsList.add("ConnectionTimeout");
		paramsList.add("MaxConnections");
		paramsList.add("ServerAutoStart");
		wmiParams.add(WMIUtils.getParams(paramsList));
		
		// Total and per-instance queries come in pairs: the "_Total" form yields the aggregate
		// row, and the unfiltered form adds Name as a column so the per-instance rows can be told
		// apart.
		wmiQuery.add("SELECT * FROM Win32_PerfRawData_W3SVC_WebService where Name=\"_Total\"");
		paramsList.add("IISWebTotalStatistics");
		paramsList.add("TotalBytesReceived");
		paramsList.add("TotalBytesSent");
		paramsList.add("TotalBytesTransfered");
		paramsList.add("TotalGetRequests");
		wmiParams.add(WMIUtils.getParams(paramsList));
		
		wmiQuery.add("SELECT * FROM Win32_PerfRawData_W3SVC_WebService");
		paramsList.add("IISWebStatistics");
		paramsList.add("Name");
		paramsList.add("TotalBytesReceived");
		paramsList.add("TotalBytesSent");
		paramsList.add("TotalBytesTransfered");
		paramsList.add("TotalGetRequests");
		wmiParams.add(WMIUtils.getParams(paramsList));
		
		wmiQuery.add("SELECT * FROM Win32_PerfRawData_MSFtpsvc_FTPService where Name=\"_Total\"");
		paramsList.add("IISFtpTotalStatistics");
		paramsList.add("BytesReceivedPersec");
		paramsList.add("BytesSentPersec");
		paramsList.add("BytesTotalPersec");
		wmiParams.add(WMIUtils.getParams(paramsList));
		
		wmiQuery.add("SELECT * FROM Win32_PerfRawData_MSFtpsvc_FTPService");
		paramsList.add("IISFtpStatistics");
		paramsList.add("Name");
		paramsList.add("BytesReceivedPersec");
		paramsList.add("BytesSentPersec");
		paramsList.add("BytesTotalPersec");
		wmiParams.add(WMIUtils.getParams(paramsList));
		
		wmiQuery.add("SELECT * FROM Win32_PerfRawData_SMTPSVC_SMTPServer where Name=\"_Total\"");
		paramsList.add("IISSMTPTotalStatistics");
		paramsList.add("BytesReceivedPersec");
		paramsList.add("BytesSentPersec");
		wmiParams.add(WMIUtils.getParams(paramsList));
		
		wmiQuery.add("SELECT * FROM Win32_PerfRawData_SMTPSVC_SMTPServer");
		paramsList.add("IISSMTPStatistics");
		paramsList.add("Name");
		paramsList.add("BytesReceivedPersec");
		paramsList.add("BytesSentPersec");
		wmiParams.add(WMIUtils.getParams(paramsList));
	}

	/**
	 * Load all the properties from the Device using WMI queries and populate
	 * the properties in the DeviceProperties object.
	 * 
	 * @param deviceProperties
	 * @return always true; connection errors are added to deviceProperties
	 */
	@SuppressWarnings("unused")
	public boolean getPropertiesViaWMI(ArrayList<Object> deviceProperties, ManagedObjectDTO managedObject) {
		// Never changes, so the method returns true on every path; failures are reported through
		// an error row in deviceProperties.
		boolean result = true;
		logger.info("Reading parameters via WMI...");

		// Index 0 is the IIS provider namespace and index 1 the general one; the full query list
		// runs against each.
		String[] wmiNamespace = { "ROOT\\MicrosoftIISV2", "ROOT\\CIMV2" };

		String iisHostname = "";
		String wmiUsername = "";
		String wmiPassword = "";
		String domain = ""; 

		//read some necessary info from server properties
		Collection<ManagedObjectSpecificDataDTO> applicationProperties = getCoreReference()
				.getManagedApplicationSpecificParameters(managedObject.getId());
		// Values are found by code, not position: a missing entry leaves its variable as the empty
		// string, and a repeated code keeps the last value seen.
		for (ManagedObjectSpecificDataDTO mosdDTO : applicationProperties) {
			if (MOSDT_HOST.equals(mosdDTO.getCode())) {
				iisHostname = mosdDTO.getValue();
			} else if (MOSDT_USERNAME.equals(mosdDTO.getCode())) {
				wmiUsername = mosdDTO.getValue();
			} else if (MOSDT_PASSWORD.equals(mosdDTO.getCode())) {
				wmiPassword = mosdDTO.getValue();
			}
		}
		
		/*
		 * QUERY / PARAMS
		 */
		ArrayList<String> wmiQuery = new ArrayList<String>();
		// Filled label by label by setQueryAndParams; only wmiQuery and wmiParams are passed on to
		// WMIUtils.
		ArrayList<String> paramsList = new ArrayList<String>();
		ArrayList<String[]> wmiParams = new ArrayList<String[]>();
		
		setQueryAndParams(wmiQuery, paramsList, wmiParams);

		// Splits on the first backslash: "CORP\\svc" gives domain "CORP" and user "svc". Without a
		// backslash the host name serves as the domain, so "svc" on host "web01" connects with
		// domain "web01" and user "svc".
		if (wmiUsername.contains("\\")) {
			domain = wmiUsername.substring(0, wmiUsername.indexOf('\\'));
			wmiUsername = wmiUsername.substring(wmiUsername.indexOf('\\')+1, wmiUsername.length());
		}
		else {
			domain = iisHostname;
		}
		
		// Connection details go first as "wmi" rows with the key at index 1 and the value at index
		// 2; the password is stored under "pass", not under MOSDT_PASSWORD.
		deviceProperties.add(new String[] { "wmi", MOSDT_HOST, iisHostname });
		deviceProperties.add(new String[] { "wmi", MOSDT_USERNAME, wmiUsername });
		deviceProperties.add(new String[] { "wmi", "pass", wmiPassword });
		deviceProperties.add(new String[] { "wmi", "domain", domain });
		
		/*
		 * EXECUTE QUERY / DISPLAY DATA
		 */
		int countForIIS = WMIUtils.getWmiObjectsCountByquery(wmiQuery,
				wmiParams, domain, iisHostname, wmiNamespace[0], wmiUsername,
				wmiPassword, deviceProperties);
		// The same query lists run a second time against ROOT\\CIMV2; both calls append to
		// deviceProperties, and a negative count from either one is treated as a connection
		// failure below.
		int countForStats = WMIUtils.getWmiObjectsCountByquery(wmiQuery,
				wmiParams, domain, iisHostname, wmiNamespace[1], wmiUsername,
				wmiPassword, deviceProperties);
		
		// On failure the error row is appended after any rows already added by the two calls, and
		// the FTP post-processing is skipped.
		if (countForIIS < 0 || countForStats < 0) {
			logger.info("Reading parameters via WMI - STOPPED (ERROR)");
			
			deviceProperties.add(new String[] { "wmi", "ERROR", "***ERROR=CONNECTION***"});
		}
		else {
			logger.info("Reading parameters via WMI - DONE");
			
			// ftpRootPaths maps an upper-cased virtual-directory name to its path.
			// devicePropertiesTemp collects the new rows so nothing is added to deviceProperties
			// while the loop below iterates it, which would make the for-each throw
			// ConcurrentModificationException.
			Map<String, String> ftpRootPaths = new HashMap<String, String>();
			ArrayList<Object> devicePropertiesTemp = new ArrayList<Object>();
			Object[] objects;
			String[] obj;
		
			// Post-processing for FTP servers: each "IISFtpServerSetting" row is copied into a new
			// "IISFtpServers" row that ends with the path of that site's root
			// "IISFtpVirtualDirSetting" row, or an empty string when there is none. This relies on
			// every virtual-dir row being read before the server row it is paired with. The query
			// order in setQueryAndParams (IIsFtpVirtualDirSetting before IIsFtpServerSetting) is
			// what gives that order, so keep those two blocks in that sequence.
			for (Object _objects : deviceProperties) {
				// Every row, including the four "wmi" rows, is treated as an array with the row
				// label at index 1.
				objects = (Object[])_objects;
				if(objects[1].toString().equals("IISFtpVirtualDirSetting")){
					// Example: a row whose index 2 is "D:\\ftp" and index 3 is "Site1/Root" is
					// stored under the key "SITE1/ROOT".
					ftpRootPaths.put(String.valueOf(objects[3]).toUpperCase(), objects[2].toString());
				}
				if(objects[1].toString().equals("IISFtpServerSetting")){
					// The copy is one slot longer than the source and keeps every field except
					// index 1, which becomes "IISFtpServers"; the extra last slot receives the
					// root path.
					obj = new String[objects.length+1];
					for(int j = 0; j < objects.length;j++){
						if(j==1)
							obj[j] = "IISFtpServers";
						else
							obj[j] = (String) objects[j];
					}
					// The site's root virtual directory is named after the server's Name (index 3)
					// plus "/ROOT".
					String rootPath = ftpRootPaths.get((String.valueOf(objects[3]) + "/ROOT").toUpperCase());
					// Continuing the example, a server row named "Site1" looks up "SITE1/ROOT" and
					// gets "D:\\ftp"; upper-casing both sides makes the match ignore case. With no
					// matching directory the slot is set to "", never null.
					obj[objects.length] = rootPath != null ? rootPath : "";
					devicePropertiesTemp.add(obj);
				}
			}
			
			// The derived rows go after every other row, including the "IISFtpServerSetting" rows
			// they were copied from.
			deviceProperties.addAll(devicePropertiesTemp);
		}
		
		return result;
	}

	/**
	 * Discover the IIS application using SNMP.
	 * 
	 * @param host
	 *            The host
	 * @return The discovery response
	 */
	private CredentialLessDiscoveredResponseDTO discoverBySNMP(IPDeviceDTO host) {
		CredentialLessDiscoveredResponseDTO result = new CredentialLessDiscoveredResponseDTO();

		// The comparator serves as a matcher: compare always returns 0, and equals returns true
		// only for a string that lower-cases to "w3wp.exe", so "W3WP.EXE" also matches.
		// isProcessExists receives it together with the host.
		Comparator<String> matcher = new Comparator<String>() {
			public int compare(String o1, String o2) {
				// Does nothing, we are only interested in equals.
				return 0;
			}

			public boolean equals(Object o) {
				return ("w3wp.exe".equals(((String) o).toLowerCase()));
			}
		};

		// A running w3wp.exe shows IIS is present but yields no credentials, so only the host
		// parameter is filled and the status asks for configuration.
		if (isProcessExists(matcher, host)) {
			result.setCredentialLessDiscoveryStatus(CredentialLessDiscoveredStatus.FOUND_BUT_REQUIRES_CONFIGURATION);
			result.setSpecificParameters(getMoSpecificData());

			// The entries are fresh copies from getMoSpecificData, so setting the host changes
			// only this response; the loop stops after the first host entry and leaves user name
			// and password unset.
			for (Object o : result.getSpecificParameters()) {
				ManagedObjectSpecificDataDTO mosp = (ManagedObjectSpecificDataDTO) o;
				if (mosp.getCode().equals(MOSDT_HOST)) {
					mosp.setValue(host.getNmsDevice().getAddress());

					break;
				}
			}

			// Same text as DEVICE_NAME.
			result.setSuggestedObjectName("IIS Server");
		} else {
			result.setCredentialLessDiscoveryStatus(CredentialLessDiscoveredStatus.NOT_FOUND);
		}
		return result;
	}
	
	private CredentialLessDiscoveredResponseDTO discoverByWMI(
			IPDeviceDTO host) {
		CredentialLessDiscoveredResponseDTO result = new CredentialLessDiscoveredResponseDTO();
		
		// Without a default WMI credential on the device, the method returns the NOT_FOUND status
		// set just below without trying to connect.
		CredentialDTO wmiCredential = host.getNmsDevice().getDefaultCredentialByType(CredentialType.WMI);

		result.setCredentialLessDiscoveryStatus(CredentialLessDiscoveredStatus.NOT_FOUND);
		if (wmiCredential != null) {
			WmiIISService service = new WmiIISService(
					host.getNmsDevice().getAddress(), wmiCredential);

			IIsWebInfo server = null;

			// Any failure in connect or getAll, including NoSuchElementException when getAll
			// returns no IIsWebInfo object, leaves server null, so the status stays NOT_FOUND and
			// credentialLessDiscover falls back to SNMP.
			try {
				service.connect();
				server = (IIsWebInfo)service.getAll(IIsWebInfo.class).iterator().next();
			} catch (Exception e) {
				// ToDo: error handling
			} finally {
				// disconnect runs whether or not the query succeeded, and its own exceptions are
				// discarded so they cannot replace the outcome decided above.
				try {
					service.disconnect();
				} catch (Exception e) {
					// nothing to do here
				}
			}

			// Reading an IIsWebInfo object shows the credential works, so host, user name and
			// password are all filled and no further configuration is requested.
			if (server != null) {
				result.setCredentialLessDiscoveryStatus(CredentialLessDiscoveredStatus.FOUND_NO_CONFIGURATION_REQUIRED);
				result.setSpecificParameters(getMoSpecificData());

				for (Object o : result.getSpecificParameters()) {
					ManagedObjectSpecificDataDTO mosp = (ManagedObjectSpecificDataDTO) o;
					if (mosp.getCode().equals(MOSDT_HOST)) {
						mosp.setValue(host.getNmsDevice().getAddress());
					} else 
					if (mosp.getCode().equals(MOSDT_USERNAME)) {
						// User name and password are taken from the service object that made the
						// connection.
						mosp.setValue(service.getUsername());
					} else
					if (mosp.getCode().equals(MOSDT_PASSWORD)) {
						mosp.setValue(service.getPassword());
					}
				}

				result.setSuggestedObjectName("IIS Server");
			}
		}
		
		return result;
	}

	@Override
	public Collection<CredentialLessDiscoveredResponseDTO> credentialLessDiscover(
			IPDeviceDTO host) {
		
		CredentialLessDiscoveredResponseDTO result = null;

		// WMI runs first; SNMP runs only when WMI reports NOT_FOUND, so a WMI hit, which can yield
		// FOUND_NO_CONFIGURATION_REQUIRED, is never replaced by the weaker process check.
		result = discoverByWMI(host);

		if (result.getCredentialLessDiscoveryStatus() == CredentialLessDiscoveredStatus.NOT_FOUND) {
			result = discoverBySNMP(host);
		}

		// Always a one-element list; Arrays.asList makes it fixed-size, so callers cannot add or
		// remove elements.
		return Arrays.asList(new CredentialLessDiscoveredResponseDTO[] { result });
	}
	
	public String testConnection(
			Collection<ManagedObjectSpecificDataDTO> pluginParameters) {
		// Starts as the success message and is replaced on either failure path; nothing is thrown
		// to the caller because every Throwable is caught below.
		String result = "Connection was successfully verified.";
		
		try {
			String iisHostname = "";
			String wmiUsername = "";
			String wmiPassword = "";
			String domain = "";

			// Same lookup by code as in getPropertiesViaWMI, applied to the parameters passed in
			// rather than those stored for a managed object.
			for (ManagedObjectSpecificDataDTO mosdDTO : pluginParameters) {
				if (MOSDT_HOST.equals(mosdDTO.getCode())) {
					iisHostname = mosdDTO.getValue();
				} else if (MOSDT_USERNAME.equals(mosdDTO.getCode())) {
					wmiUsername = mosdDTO.getValue();
				} else if (MOSDT_PASSWORD.equals(mosdDTO.getCode())) {
					wmiPassword = mosdDTO.getValue();
				}
			}
			
			ArrayList<String> wmiQuery = new ArrayList<String>();
			ArrayList<String> paramsList = new ArrayList<String>();
			ArrayList<String[]> wmiParams = new ArrayList<String[]>();
			
			setQueryAndParams(wmiQuery, paramsList, wmiParams);

			// Same domain split as in getPropertiesViaWMI, so "CORP\\svc" connects with domain
			// "CORP" and user "svc".
			if (wmiUsername.contains("\\")) {
				domain = wmiUsername.substring(0, wmiUsername.indexOf('\\'));
				wmiUsername = wmiUsername.substring(wmiUsername.indexOf('\\')+1, wmiUsername.length());
			}
			else {
				domain = iisHostname;
			}
			
			JISession dcomSession = null;
			IJIDispatch wbemServices = null;
			
			// Only the DCOM session and the ROOT\\MicrosoftIISV2 services are checked; no query is
			// run and ROOT\\CIMV2 is not tried.
			dcomSession = WMIUtils.init(domain, wmiUsername, wmiPassword);
			wbemServices = WMIUtils.getWbemServices(dcomSession, domain, iisHostname, "ROOT\\MicrosoftIISV2");
			// A null services object yields the "Cannot connect to server" message.
			if (wbemServices == null) {
				result = String.format(
						"Connection verification failed for %s: Cannot connect to server.",
						DEVICE_NAME);
			}
			
		} catch (Throwable e) {
			// Example: an exception with message "Access is denied" produces "Connection
			// verification failed for IIS Server: Access is denied."; the full stack trace goes to
			// the log.
			result = String.format(
					"Connection verification failed for %s: %s.",
					DEVICE_NAME, e.getMessage());
			logger.error(e, e);
		}
		
		return result;
	}
}
