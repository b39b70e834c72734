package com.brireria.eNetworkManagementSystem.core.discovery.devices;

import com.brireria.commons.snmp.SNMPMib2;
import com.brireria.eNetworkManagementSystem.core.counter.JRubyScriptCounter;
import com.brireria.eNetworkManagementSystem.core.counter.SnmpCounter;
import com.brireria.eNetworkManagementSystem.core.discovery.engine.SNMPClient;
import com.brireria.eNetworkManagementSystem.core.discovery.engine.SNMPCredentialData;
import com.brireria.eNetworkManagementSystem.core.dto.CredentialDTO;
import com.brireria.eNetworkManagementSystem.core.dto.DeviceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.IPDeviceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.IPInterfaceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ManagedDeviceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ManagedObjectDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ManagedObjectSpecificDataDTO;
import com.brireria.eNetworkManagementSystem.db.utils.DBManager;
import com.brireria.eNetworkManagementSystem.enums.CounterCategoryEnum;
import com.brireria.eNetworkManagementSystem.enums.CounterTypeEnum;
import com.brireria.eNetworkManagementSystem.enums.CredentialType;
import com.brireria.eNetworkManagementSystem.enums.SensorCategoryEnum;
import com.brireria.eNetworkManagementSystem.enums.SensorTypeEnum;
import com.brireria.eNetworkManagementSystem.module.CoreConnectionEnhancer;
import com.brireria.eNetworkManagementSystem.module.ICoreModule;
import com.brireria.eNetworkManagementSystem.module.IPluginDevice;
import com.brireria.eNetworkManagementSystem.module.OIDMapperAware;
import com.brireria.eNetworkManagementSystem.module.Plugin;
import com.brireria.eNetworkManagementSystem.module.ProbeActionEnhancer;
import com.brireria.eNetworkManagementSystem.probing.sensor.SensorProbingModule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * This class is the implementation of the ATM Router plug-in.
 */

public class ATMDevice extends Plugin implements OIDMapperAware, IPluginDevice,
ProbeActionEnhancer {


	/**
	 * getVendor returns this string when the sysObjectID starts with the recognized prefix and an
	 * empty string otherwise; every vendor-specific read is gated on an equals check against it.
	 */
	private static final String FORE_VENDOR = "FORE";

	/**
	 * serialVersionUID of this plug-in
	 */
	private static final long serialVersionUID = -1314245019263432280L;

	/**
	 * logger of this plug-in
	 */
	protected final static Logger logger = Logger.getLogger(ATMDevice.class);

	/**
	 * Name of the class, implementing this plug-in
	 */
	protected static final String DEVICE_CLASS = ATMDevice.class.getName();

	/**
	 * Status codes written to an interface by enhanceProbeAction; an interface already holding the
	 * target code is left alone and is not reported as overridden.
	 */
	protected static final int OVERRIDE_STATUS_DOWN = 2;
	protected static final int OVERRIDE_STATUS_UP = 1;
	/**
	 * Also used by the second constructor to build the UI resource names, giving "ATMDevice.swf"
	 * and "ATMDeviceLocale.swf".
	 */
	protected static final String DEVICE_TYPE = ATMDevice.class.getSimpleName();

	/**
	 * Name of the .jar file from which this plug-in is loaded
	 */
	protected static final String JAR_FILE = "atm-module.jar";

	/**
	 * Name of the plug-in
	 */
	protected static final String DEVICE_NAME = "ATM Router";

	/**
	 * Short description of this device
	 */
	protected static final String DEVICE_DESCRIPTION = "ATM Router Device";

	/**
	 * These belong to this instance, whose loadDevicePropertiesData, saveDevicePropertiesData and
	 * enhanceProbeAction take turns. Each of them sets device, and the save operations read it.
	 */
	protected DeviceDTO device = null;
	/**
	 * Set by resolveIpDeviceObject from the stored data; resolveConnectedDevices runs its query
	 * only while this is non-null.
	 */
	protected IPDeviceDTO ipDevice = null;

	/**
	 * Names of device specific data items that saveClockSynchronizationPorts writes and
	 * readRequiredClockPorts reads back; hideParamIfRequired gives new items with these names the
	 * type "HIDDEN".
	 */
	protected static final String REQ_PRIMARY_CLOCK = "requiredPrimaryClock";
	protected static final String REQ_SECONDARY_CLOCK = "requiredSecondaryClock";
	

	/**
	 * Definition of the OID to vendor/model mapping. This is a two dimensional
	 * array of strings in the following format [vendor_id][vendor_name][OID][vendor_shortname]
	 */
	protected static String[][] defaultOidMapping = 
		{
		{ "1", "ASX 1200" , ".1.3.6.1.4.1.326.2.2.17", "Switch" },	 
		{ "1", "ASX 1000" , ".1.3.6.1.4.1.326.2.2.8", "Switch" },
		{ "1", "ASX 200 WG" , ".1.3.6.1.4.1.326.2.2.4", "Switch" },
		{ "1", "ASX 200 BX" , ".1.3.6.1.4.1.326.2.2.5", "Switch" },
		{ "1", "ASX 200 BXE" , ".1.3.6.1.4.1.326.2.2.6", "Switch" },
		{ "1", "ES 2810" , ".1.3.6.1.4.1.326.2.10.1", "Switch" },
		};
	
	/**
	 * Lookup rows for dict. Each row holds a parameter name, the zero-based column index it
	 * applies to (-1 for scalar values), an offset, then labels. A numeric value v maps to the
	 * element at v + 2 + offset, so with offset 0 the first label belongs to v = 1 and with offset
	 * 1 it belongs to v = 0. Several rows may share a name when they cover different columns, as
	 * the three forehwPortTable rows do.
	 */
	protected static final String[][] TDICTIONARY = 
		{
			{
			"hardwareVersion",
			"-1",
			"1",
			"Unknown",
			"A",
			"B",
			"C", 
			"D", 
			"E",
			},
			{
			"switchProtocolType",
			"-1",
			"0",
			"tftp",
			"ftp",
			},
			{
			"switchATMLayerOAM",
			"-1",
			"0",
			"enabled",
			"disabled",
			},
			{
			"switchConnectionPreservation",
			"-1",
			"0",
			"disable",
			"enable",
			},
			{
			"forehwPortTable",
			"4",
			"0",
			"model-TAXI-100",
			"model-TAXI-140",
			"model-DS3",
			"model-OC3",
			"model-8B10B",
			"model-6port-TAXI-100",
			"model-ASX-CTL",
			"model-OC12",
			"model-OC48",
			"",
			"",
			"",
			"",
			"",
			"",
			"model-DS3-PDH",
			"model-E3",
			"model-J2",
			"model-DS1",
			"model-E1",
			"model-TP25",
			"model-ASX-BP",
			"model-CESDS1",
			"model-CESE1",
			"model-FRAMDS1",
			"model-FRAME1",
			"model-IMADS1",
			"model-IMAE1",
			"model-RJ-45",
			"model-CHOC12",
			"model-STM1",
			"model-OC3-POS",
			"model-OC12-POS",
			"model-CHOC3",
			"model-ETH",
			},
			
			{
			"forehwPortTable",
			"10",
			"0",
			"carrier",
			"noCarrier",
			},
			
			{
			"forehwPortTable",
			"13",
			"0",
			"up",
			"down",
			},
			{
			"switchClockOperStatus",
			"-1",
			"0",
			"primaryClock",
			"secondaryClock",
			"crystalAClock",
			"crystalBClock",
			"crystalCClock",
			"crystalDClock",
			"tcmClock",
			"localCrystalClock",
			"primaryClockPartner",
			"secondaryClockPartner",
			},
			{
			"portGlobalIndexInterfaceType",
			"1",
			"0",
			"publicUNI",
			"automode",
			"iisp",
			"ftpNNI",
			"privateNNI",
			"privateUNI",
			},
			
		};
	

	/**
	 * Row names for GENERAL_OIDS, paired by position; getPropertiesViaSNMP relies on both arrays
	 * having the same length and order.
	 */
	protected static final String[] PARAMS =
		{
		"sysDescr",
		"uptime",
		"sysName",
		"sysContact",
		"sysLocation"
		};
	
	/**
	 * The ".0" suffix addresses the single instance of each scalar object, as SNMP requires for a
	 * get.
	 */
	protected static final String[] GENERAL_OIDS = 
		{
		SNMPMib2.SYS_DESCR + ".0",
		SNMPMib2.SYS_UP_TIME + ".0",
		SNMPMib2.SYS_NAME + ".0",
		SNMPMib2.SYS_CONTACT + ".0",
		SNMPMib2.SYS_LOCATION + ".0",
		};

	/**
	 * Parameter names for the two GENERAL_TABLE_OIDS entries, paired by position;
	 * assignATMPortNamesToIndexes uses entry 0 with "ifTable" and entry 1 with "ifxTable".
	 */
	public static final String[] TPARAMS =
		{
		"ifTable",
		"ifxTable",
		};
	
	/**
	 * Table entry prefixes without a leading dot; prepareOidsForTable appends the column numbers
	 * to them.
	 */
	protected static final String[] GENERAL_TABLE_OIDS = 
		{
		"1.3.6.1.2.1.2.2.1",
		"1.3.6.1.2.1.31.1.1.1",
		};


	/**
	 * Names for FORE_GENERAL_OIDS, paired by position; names that also appear in TDICTIONARY with
	 * column -1 have their values turned into labels by dict.
	 */
	protected static final String[] FORE_PARAMS =
		{
		"hardwareVersion",
		"softwareVersionText",
		"maxVirtualPath",
		"maxVirtualChannels",
		"atmAddress",
		"switchReservedPMPMinVCI",
		"switchReservedPMPMaxVCI",
		"switchProtocolType",
		"switchConnectionPreservation",
		"switchATMLayerOAM",
		"switchHttpHelpUrl",
		"switchPrimaryClockPort",
		"switchSecondaryClockPort",
		"switchClockOperStatus",
		};
	
	/**
	 * The last three entries are the same objects as PRIMARY_TIMING, SECONDARY_TIMING and
	 * SWITCH_CLOCK_OPER_STATUS, written here without the leading dot.
	 */
	protected static final String[] FORE_GENERAL_OIDS = 
		{
		"1.3.6.1.4.1.326.2.2.2.1.1.1.0",
		"1.3.6.1.4.1.326.2.2.2.1.1.9.0",
		"1.3.6.1.4.1.326.2.2.2.1.1.3.0",
		"1.3.6.1.4.1.326.2.2.2.1.1.4.0",
		"1.3.6.1.4.1.326.2.2.2.1.1.5.0",
		"1.3.6.1.4.1.326.2.2.2.1.1.12.0",
		"1.3.6.1.4.1.326.2.2.2.1.1.13.0",
		"1.3.6.1.4.1.326.2.2.2.1.1.16.0",
		"1.3.6.1.4.1.326.2.2.2.1.1.23.0",
		"1.3.6.1.4.1.326.2.2.2.1.1.24.0",
		"1.3.6.1.4.1.326.2.2.2.1.1.26.0",
		"1.3.6.1.4.1.326.2.2.2.1.1.35.0",
		"1.3.6.1.4.1.326.2.2.2.1.1.36.0",
		"1.3.6.1.4.1.326.2.2.2.1.1.21.0",
		};
	
	/**
	 * Parameter name under which the vendor port table is read; it must equal the name in the
	 * forehwPortTable rows of TDICTIONARY for those columns to be translated.
	 */
	public static final String[] FORE_TPARAMS =
		{
		"forehwPortTable",
		};
	
	/**
	 * Entry prefix of the vendor port table; getInterfacesSpecificData reads columns 1 to 23 under
	 * it.
	 */
	protected static final String[] FORE_GENERAL_TABLE_OIDS = 
		{
		"1.3.6.1.4.1.326.2.2.1.1.2.3.1",
		};
	
	/**
	 * Selects which attribute of ManagedObjectSpecificDataDTO getManagedObjectSpecificDataValue
	 * compares against its search value: id, value or name.
	 */
	protected enum ManageObjectSpecialDataField {
		BY_ID,
		BY_VAL,
		BY_PARAM_NAME
	};
	/**
	 * Scalar objects holding the primary and secondary clock port names; getClockPortName reads
	 * them and setClockSynchronizationPorts writes them.
	 */
	private static final String PRIMARY_TIMING = ".1.3.6.1.4.1.326.2.2.2.1.1.35.0";
	private static final String SECONDARY_TIMING = ".1.3.6.1.4.1.326.2.2.2.1.1.36.0";

	/**
	 * Clock mode object; getClockPortName treats 1 as primary and 2 as secondary, the same codes
	 * that the first two switchClockOperStatus labels in TDICTIONARY describe.
	 */
	private static final String SWITCH_CLOCK_OPER_STATUS = ".1.3.6.1.4.1.326.2.2.2.1.1.21.0";
	/**
	 * Parameter keys read from the device's SNMP credential when writing clock ports to the
	 * switch.
	 */
	private static final String SNMP_WRITE_COMMUNITY_KEY = "snmpWriteCommunity";
	private static final String SNMP_PORT_KEY = "snmpPort";
	private static final String SNMP_VERSION_KEY = "snmpVersion";
	private static final CredentialType SNMP_ATM_CREDENTIAL_TYPE = CredentialType.SNMP;
	/**
	 * Key/value separator for save properties, as in "operation:=addMoSpecificData"; String.split
	 * treats it as a regex, and here it matches the two characters literally.
	 */
	private static final String PARAMETERS_SEPARATOR = ":=";
	/**
	 * Positions in the array produced by splitting a property; only arrays longer than VALUE_INDEX
	 * carry a value, so "key:=" with nothing after it splits to one element and is skipped.
	 */
	private final int KEY_INDEX = 0;
	private final int VALUE_INDEX = 1;

	/**
	 * List of default type sensors (for polling engine) for this plug-in
	 */
	protected String[] RESOURCE_SENSORS = {
			SensorTypeEnum.IF_STATUS.getToken(),
	};

	/**
	 * Default constructor
	 */
	public ATMDevice() {
		// Sensors and counters are registered on every construction, including each instance made
		// by discoverDevice.
		initializeSensors();
		initializeCounters();
		initDBManager();
	}

	/**
	 * Constructor
	 */
	public ATMDevice(ICoreModule coreReference,
			Class<?> localActionResponseDTO, Class<?> deviceDTO) {
		super(DEVICE_NAME, DEVICE_DESCRIPTION, DEVICE_TYPE + ".swf", 
				DEVICE_TYPE + "Locale.swf", "ATMDevice.png", "ATMDevice_small.png", coreReference);

		initializeSensors();
		initializeCounters();
		initDBManager();
	}

	private void initDBManager(){
		// The core reference is held through static DBManager calls, so only the first instance
		// that finds it unset installs its own; later instances leave it as it is.
		if(DBManager.getCoreReference() == null)
			DBManager.setCoreReference(getCoreReference());
	}
	
	/**
	 * Initialize the sensors which are supported by this plug-in
	 */
	public void initializeSensors() {
		logger.info("Sensor initialization for: " + DEVICE_NAME);
		
		// Each call adds the default sensors of one category to this plug-in's sensor manager.
		sensorManager.addDefaultSensors(SensorCategoryEnum.BASIC_SENSORS.getToken());
		sensorManager.addDefaultSensors(SensorCategoryEnum.SNMP_SENSORS.getToken());
		sensorManager.addDefaultSensors(SensorCategoryEnum.NETWORK_SERVICES_SENSORS.getToken());
		sensorManager.addDefaultSensors(SensorCategoryEnum.RESOURCE_SENSORS.getToken());
		sensorManager.addDefaultSensors(SensorCategoryEnum.ADVANCED_SENSORS.getToken());
		
		logger.info("Sensor initialization for: " + DEVICE_NAME + " done.");
	}

	public void initializeCounters() {
		logger.info("Counter initialization for: " + DEVICE_NAME);
		// Both counters go into the basic category, one under each counter type token.
		counterManager.add(CounterCategoryEnum.BASIC_COUNTERS.getToken(),new SnmpCounter(), CounterTypeEnum.SNMP.getToken());
		counterManager.add(CounterCategoryEnum.BASIC_COUNTERS.getToken(),new JRubyScriptCounter(), CounterTypeEnum.JRUBY_SCRIPT.getToken());
	}
	/**
	 * Load the parameters configuration and send it to the UI.
	 */
	public synchronized Collection<Object> loadDevicePropertiesData(Object device) 
	{
		logger.info("Load Device Properties Data");

		// save device to a field for easier access to credentials
		this.device = (DeviceDTO)device;		
		
		/**
		 * 1. First element in array tells module which type of communication
		 * (protocol) we "speak" with device
		 * 2. Second element in array is OID parameter name
		 * 3. Third element in array is OID value
		 */
		ArrayList<Object> deviceProperties = new ArrayList<Object>();
		// The order matters: the SNMP reads use the device passed in, resolveIpDeviceObject may
		// then replace this.device with the stored device and sets ipDevice, which
		// resolveConnectedDevices needs, and readRequiredClockPorts looks the stored device up
		// again by address. An SNMP failure adds an error row but the later steps still run.
		getPropertiesViaSNMP(deviceProperties);
		
		resolveIpDeviceObject(deviceProperties);
		resolveConnectedDevices(deviceProperties);
		readRequiredClockPorts(deviceProperties);

		logger.info("Load Device Properties Data - DONE.");
		return deviceProperties;
	}

	/**
	 * Appends one row per table row returned, each a String[2 + oids.length] holding "snmp",
	 * paramName and then the column values in oids order, each passed through dict with its column
	 * index. Returns false and adds nothing when the table read gives null or no rows.
	 */
	protected boolean getSnmpTableIntoStructures(String paramName, String target, SNMPCredentialData cd, String ipAddress, String[] oids, ArrayList<Object> deviceProperties) {
		boolean result = false;
		
		Map values = SNMPClient.getTable(target, cd, oids, null, null, false,
				true, true);
		if (values != null && values.size() > 0) {
			Iterator itor = values.keySet().iterator();
			while (itor.hasNext()) {
				@SuppressWarnings("unchecked")
				Map valueEntry = (Map) values.get(itor.next());
				// Columns that a row lacks keep the "???" placeholder, so readers can tell a
				// missing column from an empty value.
				String[] obj = new String[2 + oids.length];
				
				for (int i = 0; i < obj.length; i++) {
					obj[i] = "???";
				}
				obj[0] = "snmp";
				obj[1] = paramName;
				
		        Iterator entryItor = valueEntry.keySet().iterator();
		        while (entryItor.hasNext()) {
		            String key = (String)entryItor.next();
		            String oidValue = (String) valueEntry.get(key);
		            
		            for (int i = 0; i < oids.length; i++) {
		                // Adding "." stops column x.1 from claiming keys of column x.10, since
		                // "x.10.5" does not start with "x.1."; the equals test covers a key that
		                // is exactly the column OID. The first matching column wins.
		                if (key.startsWith(oids[i]+".") || key.equals(oids[i])) {
			                obj[i+2] = dict(paramName, oidValue, i);
		                	break;
		                }
		            }
		        }

		        // Row order follows the key order of the map returned by getTable;
		        // assignATMPortNamesToIndexes pairs rows of two reads by this position.
		        deviceProperties.add(obj);
			}
			
			result = true;
	        
		}
		return result;
	}
	
    /**
     * Reads all vendor scalar values in one request and appends a row per FORE_PARAMS entry; a
     * null reply adds a single error row and nothing else.
     */
    private void getForeATMSwitchPropertiesViaSNMP(String target, SNMPCredentialData cd, String snmpServerAddr, ArrayList<Object> deviceProperties) {
		
		logger.debug("Reading FORE simple params");
		
		String[] values = SNMPClient.getValues(target, cd, FORE_GENERAL_OIDS,
				null);
		if (values == null) {
			
			logger.info("Reading parameters via SNMP - STOPPED (ERROR)");
			
			deviceProperties.add(new String[] { "pluginError", "error",
					"***ERROR=CONNECTION***" });
			return ;
		}

		for (int i = 0; i < FORE_PARAMS.length; i++) {
			String col0 = "snmp";
			String col1 = FORE_PARAMS[i];
			String col2 = "";

			if (values[i] != null) {
				// Passing -1 selects the TDICTIONARY rows meant for scalar values, so a
				// switchProtocolType value of "2" is shown as "ftp(2)".
				col2 = dict(FORE_PARAMS[i], values[i], -1);
			}

			String[] obj = { col0, col1, col2 };
			deviceProperties.add(obj);
		}
    }
	/**
	 * The first TDICTIONARY row whose name and column index match decides the label. Example:
	 * switchProtocolType with value "2" and offset 0 gives ts[2 + 2 + 0] = "ftp", returned as
	 * "ftp(2)"; hardwareVersion with value "0" and offset 1 gives ts[3] = "Unknown", returned as
	 * "Unknown(0)". Negative or too large codes, non-numeric values (parseInt gives -1) and
	 * parameters with no matching row come back unchanged.
	 */
	protected String dict(String paramName, String oidValue, int colIdx) {
		for (String[] ts : TDICTIONARY) {
			if (paramName.equals(ts[0]) && colIdx == parseInt(ts[1])) {
				int oidValueI = parseInt(oidValue);
				if (oidValueI < 0 || oidValueI > ts.length - 3) {
					return oidValue;
				}
				return ts[oidValueI + 2 + Integer.parseInt(ts[2])] + "(" + oidValue + ")";
			}
		}
		return oidValue;
	}
	
	/**
	 * Any string Integer cannot parse, null included, gives -1 after the stack trace is printed;
	 * dict treats -1 as out of range and keeps the raw value.
	 */
	protected int parseInt(String s) {
		int result = -1;
		try {
			result = new Integer(s);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return result;
	}
	/**
	 * Returns rowCount OIDs numbered from 1, e.g. ("1.2", 3) gives "1.2.1", "1.2.2", "1.2.3";
	 * getSnmpTableIntoStructures treats each one as a column, so the array position i stands for
	 * column i + 1.
	 */
	protected String[] prepareOidsForTable(String tableEntryOid, int rowCount) {
		String[] oids = new String[rowCount];
		
		for (int i = 0; i < rowCount; i++) {
			oids[i] = tableEntryOid + "." + (i + 1);
		}
		return oids;
	}

	/**
	 * Returns pairs of [interface index, port name] for the ATM ports. Row element [2] holds
	 * column 1 and [4] holds column 3 of a table row. Rows of the two reads are paired by list
	 * position, so both must return the same rows in the same order; a size mismatch or an empty
	 * read gives an empty result.
	 */
	protected Collection<String[]> assignATMPortNamesToIndexes(String target, SNMPCredentialData cd, String snmpServerAddr) {

		ArrayList<Object> ifTable = new ArrayList<Object>();
		ArrayList<Object> ifXTable = new ArrayList<Object>();
		Collection<String[]> result = new ArrayList<String[]>();
		String[] oids;

		String paramName;

		// Only the first 22 columns of each table are requested, which covers the columns read
		// below.
		oids = prepareOidsForTable(GENERAL_TABLE_OIDS[0], 22);
		paramName = TPARAMS[0];
		getSnmpTableIntoStructures(paramName, target, cd, snmpServerAddr, oids, ifTable);

		oids = prepareOidsForTable(GENERAL_TABLE_OIDS[1], 22);
		paramName = TPARAMS[1];
		getSnmpTableIntoStructures(paramName, target, cd, snmpServerAddr, oids, ifXTable);
		
		if (ifTable != null && ifTable.size() > 0 && ifXTable != null && ifXTable.size() > 0 && ifTable.size() == ifXTable.size()) {
			for (int i = 0; i < ifTable.size(); i++) {
				String[] ifTblObj = (String[])ifTable.get(i);
				String[] ifxTblObj = (String[])ifXTable.get(i);

				String portType = ifTblObj[4];

				// Only rows whose column 3 value is exactly "37" become ports; other interfaces
				// are dropped here and are never updated by enhanceProbeAction.
				if (portType != null && portType.equals("37")) {
					
					String[] resObj = new String[2];
					// Element [0] is column 1 of the interface row and [1] is column 1 of the
					// extended row; enhanceProbeAction matches [0] against IPInterfaceDTO.getIndex
					// and getInterfacesSpecificData matches [1] against vendor port names.
					resObj[0] = ifTblObj[2];
					resObj[1] = ifxTblObj[2];
					
					result.add(resObj);
				}
			}
		}
		return result;
    }
	
	/**
	 * Adds five generic rows, then the vendor rows when getVendor recognizes the device; on a
	 * failed first read only an error row is added.
	 */
	protected void getPropertiesViaSNMP(ArrayList<Object> deviceProperties) {
		String deviceAddress = this.device.getAddress();
		String snmpServerAddr = deviceAddress;
		CredentialDTO cd = this.device.getDefaultCredentialByType(CredentialType.SNMP);
		SNMPCredentialData snmpCredential = new SNMPCredentialData(cd);
        
		logger.info("Reading Device parameters via SNMP...");
		
		// Target string in the form "udp:" + address + "/" + port, with the port taken from the
		// device's default SNMP credential.
		String target = "udp:" + snmpServerAddr + "/" + snmpCredential.snmpPort;

		logger.debug("Reading simple generic parameters from: " + target);
		
		String[] values = SNMPClient.getValues(target, snmpCredential, GENERAL_OIDS,
				null);
		if (values == null) {
			logger.info("Reading parameters via SNMP - STOPPED (ERROR)");
			
			deviceProperties.add(new String[] { "pluginError", "error",
					"***ERROR=CONNECTION***" });
			return;
		}

		// Missing values give rows with an empty value, so once the read succeeds the UI always
		// receives all five names.
		for (int i = 0; i < PARAMS.length; i++) {
			String col0 = "snmp";
			String col1 = PARAMS[i];
			String col2 = "";

			if (values[i] != null) {
				col2 = values[i];
			}

			String[] obj = { col0, col1, col2 };
			deviceProperties.add(obj);
		}
		
        // Identifying the vendor costs one more SNMP get of the sysObjectID.
        String vendorName = getVendor(target, snmpCredential, snmpServerAddr);
        if (vendorName.equals(FORE_VENDOR)) {
    		
    		logger.debug("Start reading vendor (FORE) specific parameters");
    		
        	getForeATMSwitchPropertiesViaSNMP(target, snmpCredential, snmpServerAddr, deviceProperties);
        }
		

			
		logger.info("Reading Device parameters via SNMP - DONE");
	}

	/**
	 * Looks up the stored IP device by address, keeps it in ipDevice and, when found, replaces
	 * this.device with the device from getNmsDevice so later steps work on the stored one. The
	 * "ipDeviceObject" row is added even when the lookup returns null; if the lookup throws, the
	 * error is logged and no row is added.
	 */
	protected void resolveIpDeviceObject(ArrayList<Object> deviceProperties) {
		try {
			IPDeviceDTO ipDeviceDto = this.getCoreReference().getIpDeviceData(this.device.getAddress());
			this.ipDevice = ipDeviceDto;
			
			if (this.ipDevice != null)
				this.device = ipDeviceDto.getNmsDevice();
			
			deviceProperties.add(new Object[] { "serializableData", "ipDeviceObject", ipDeviceDto });
		} catch (Throwable t) {
			logger.error("Error while trying to retrieve ipDevice by ip address.");
			logger.error(t, t);
		}
		
	}

	protected void resolveConnectedDevices(ArrayList<Object> deviceProperties) {
		try {
			if (this.ipDevice != null) {
				if (this.getCoreReference() instanceof CoreConnectionEnhancer) {
					// Peers are all devices with type name "ATM Router", the same text as
					// DEVICE_NAME, sent to the UI as one serializable row; the query needs the
					// core reference to implement CoreConnectionEnhancer, otherwise only an error
					// is logged.
					Collection<ManagedDeviceDTO> connectedDevices = 
						((CoreConnectionEnhancer)this.getCoreReference())
						.getDevicesByTypeName("ATM Router");
					deviceProperties.add(new Object[] { "serializableData", "connectedDevices", connectedDevices });
				} else {
					logger.error("coreReference does not implement CCE interface.");
				}
			} else {
				logger.warn("There is no ip device for current module.");
			}
		} catch (Throwable t) {
			logger.error("Error while resolving connected devices.");
			logger.error(t, t);
		}
	}
	
	/**
	 * Adds a "reqClocks" row for each required clock item found in the stored device's specific
	 * data; absent items add nothing. The values come from saveClockSynchronizationPorts, so
	 * "none" appears for a port that was stored empty.
	 */
	protected void readRequiredClockPorts(ArrayList<Object> deviceProperties) {
		try {
			IPDeviceDTO ipDeviceDto = this.getCoreReference().getIpDeviceData(this.device.getAddress());
			if (ipDeviceDto != null){
				Set<ManagedObjectSpecificDataDTO> devData = ipDeviceDto.getSpecificData();
				if (devData != null){
					// Looks items up by name; if the set holds several with the same name, the
					// last one found is used.
					ManagedObjectSpecificDataDTO dataItem = getManagedObjectSpecificDataValue(devData, REQ_PRIMARY_CLOCK, ManageObjectSpecialDataField.BY_PARAM_NAME);
					if (dataItem != null)
						deviceProperties.add(new String[] { "reqClocks",
								"reqPrimaryClock",
								dataItem.getValue() });
					dataItem = getManagedObjectSpecificDataValue(devData, REQ_SECONDARY_CLOCK, ManageObjectSpecialDataField.BY_PARAM_NAME);
					if (dataItem != null)
						deviceProperties.add(new String[] { "reqClocks",
								"reqSecondaryClock",
								dataItem.getValue() });
				}
			}
		} catch (Throwable t) {
			logger.error("Error while trying to read required clock ports.");
			logger.error(t, t);
		}
	}

	/**
	 * Returns defined OID mapping.
	 */
	public String[][] getOidMapping() {
		return defaultOidMapping;
	}

	/**
	 * Returns the name of the class which implements this plug-in
	 */
	public String getDeviceClass() {
		return DEVICE_CLASS;
	}

	/**
	 * Returns the short name of the plug-in
	 */
	public String getDeviceType() {
		return DEVICE_TYPE;
	}

	/**
	 * Returns the name of the .jar file where this plug-in is loaded from
	 */
	public String getJarFile() {
		return JAR_FILE;
	}

	/**
	 * Creates a new plug-in instance bound to the current core reference
	 */
	public ATMDevice discoverDevice(String ipAddress) {
		// Returns a fresh instance on the same core reference; its device and ipDevice fields stay
		// null until one of the synchronized entry points sets them.
		return new ATMDevice(this.getCoreReference(), null, null);
	}

	/**
	 * Method called during the initialization of the Module
	 */
	public static boolean pluginInitialize() {        
		return true;
	}

	/**
	 * Method called during plug-in finalization
	 */
	public static boolean pluginFinalize() {

		return true;
	}

	/**
	 * Utility/test method to test the communication functionality during the
	 * development
	 */
	public static void main(String[] args) {
		// utility method for testing
		ArrayList<Object> result = new ArrayList<Object>();
		ATMDevice dev = new ATMDevice();

		String deviceAddress = "192.168.127.100";
		String snmpServerAddr = deviceAddress;
		String snmpProtocol = "udp:";
		String snmpPort = "/161";
		String community = "private";
		String target = snmpProtocol + snmpServerAddr + snmpPort;

		ATMDevice m = new ATMDevice();
		
	}
	/**
	 * @return the value parameter provided if he is in the set or null if he's not
	 */
	private ManagedObjectSpecificDataDTO getManagedObjectSpecificDataValue(Set<ManagedObjectSpecificDataDTO> data, String value, ManageObjectSpecialDataField conditionField)
	{
		// Scans the whole set without stopping, so when several items match, the last one in
		// iteration order wins. A null set or null search value returns null.
		ManagedObjectSpecificDataDTO result = null;
		logger.debug("Looking for " + value + " in the provided set of ManagedObjectSpecificDataDTO");
		if (data != null && value != null){
			for (ManagedObjectSpecificDataDTO dataItem : data){
				switch (conditionField){
				case BY_ID:
					// BY_ID parses the search value as a long for each item that has an id, so a
					// non-numeric value throws NumberFormatException to the caller.
					if (dataItem.getId() != null && dataItem.getId().longValue() == Long.parseLong(value)){
						result = dataItem;
						logger.debug(value + " found in in the provided set of ManagedObjectSpecificDataDTO");
					}
					break;
				case BY_PARAM_NAME:
					if (dataItem.getName() != null && dataItem.getName().equals(value)){
						result = dataItem;
						logger.debug(value + " found in in the provided set of ManagedObjectSpecificDataDTO");
					}
					break;
				case BY_VAL:
					if (dataItem.getValue() != null && dataItem.getValue().equals(value)){
						result = dataItem;
						logger.debug(value + " found in in the provided set of ManagedObjectSpecificDataDTO");
					}
					break;
				}
			}
		}
		if (result == null)
			logger.debug(value + " not found in in the provided set of ManagedObjectSpecificDataDTO");
		return result;
	}
	
	/**
	 * Only the two required-clock names get type "HIDDEN" and true; it reads getName without a
	 * null check, so the item must already carry a name.
	 */
	private boolean hideParamIfRequired(ManagedObjectSpecificDataDTO dataItem)
	{
		boolean result = false;
		if (dataItem.getName().equals(REQ_PRIMARY_CLOCK) ||
				dataItem.getName().equals(REQ_SECONDARY_CLOCK))
		{
			dataItem.setType("HIDDEN");
			result = true;
		}

		return result;
	}
	
	/* Checks if paramValue is to be added to the ManageObjectSpecificDataDTO set,
	 * if not then it is added 
	 * @return true if the data object actually changed, false on the other hand
	 */
	private boolean validateParamToStoreInDB(Set<ManagedObjectSpecificDataDTO> data, String paramName, String paramValue)
	{
		// Returns true when the set changed, so callers can OR the results and save once. A
		// missing item is created only for a non-empty value; an existing item has a null or empty
		// value replaced by "Not read". Example: portName stored as "1A1" and read as "" becomes
		// "Not read" and returns true; reading "" again returns false.
		boolean result = false;
		logger.debug("Merging  " + paramName + " in the provided set of ManagedObjectSpecificDataDTO");
		ManagedObjectSpecificDataDTO dataItem = getManagedObjectSpecificDataValue(data, paramName, ManageObjectSpecialDataField.BY_PARAM_NAME);
		if (dataItem == null){
			if (paramValue != null && !paramValue.equals("")){
				ManagedObjectSpecificDataDTO newData = new ManagedObjectSpecificDataDTO();
				newData.setName(paramName);
				newData.setValue(paramValue);
				logger.debug("Adding  " + paramName + " with value " + paramValue + " in the provided set of ManagedObjectSpecificDataDTO");

				// Hiding happens only when an item is created, so existing items keep whatever
				// type they already have.
				hideParamIfRequired(newData);
				
				data.add(newData);
				result = true;
			}
			else{
				logger.debug("Null or empty value for " + paramName + ". This parameter will not be stored in database.");
			}				
		}
		else {
			if (paramValue == null)
				paramValue = "";
			if (paramValue.equals(""))
				paramValue = "Not read";
			// A stored null value always counts as a change and is overwritten.
			if (dataItem.getValue() == null || dataItem.getValue() != null && !dataItem.getValue().equals(paramValue)){
				logger.debug("Replacing  " + paramName + " with value " + paramValue + " in the provided set of ManagedObjectSpecificDataDTO");
				dataItem.setValue(paramValue);
				result = true;
			}					
		}
		return result;
	}

	/**
	 * Returns the primary port name for mode 1, the secondary port name for mode 2 and "none" for
	 * any other numeric mode. It returns null when the vendor is not recognized, the read fails,
	 * or the mode is missing or not numeric; enhanceProbeAction leaves pointed flags untouched on
	 * null.
	 */
	private String getClockPortName(String target, SNMPCredentialData cd,String snmpServerAddr) {
		String result = null;
		String vendorName = getVendor(target, cd, snmpServerAddr);
		if (vendorName.equals(FORE_VENDOR)) {

			logger.debug("Start reading vendor (FORE) clock port name");
			// All three values come from one request, so the port names and the mode reflect the
			// same read.
			String[] FORE_CLOCK_SETT = {PRIMARY_TIMING,SECONDARY_TIMING,SWITCH_CLOCK_OPER_STATUS};
			String[] values = SNMPClient.getValues(target, cd, FORE_CLOCK_SETT, null);
			if (values!= null){
				String switchClockMode = values[2];
				int switchClockModeInt = -1;
				if (switchClockMode != null){
					try{
						switchClockModeInt = Integer.parseInt(switchClockMode);
					}catch (Exception e){
						//do nothing just let the value be -1
					}
					if(switchClockModeInt == 1)
						result = values[0];
					else if (switchClockModeInt == 2)
						result = values[1];
					else if (switchClockModeInt != -1)
						result = "none";
				}
			}
		}
		return result;
	}
	/**
	 * Reads "device" and "interfaces" from executionContext and builds the SNMP credential from
	 * the same map. Returns "modifiedObjects" (interfaces whose specific data changed) and
	 * "modifiedInterfaces" (interfaces whose pointed flag or status was overridden); without
	 * "interfaces" the returned map is empty.
	 */
	public synchronized Map<String, Object> enhanceProbeAction(SensorProbingModule pm,
			String phase, Map<String, Object> executionContext) {
		Map<String, Object> result = new HashMap<String, Object>();
		Collection<ManagedObjectDTO> myIfs = new  ArrayList<ManagedObjectDTO>();	
		Collection<IPInterfaceDTO> myIfsOverride = new ArrayList<IPInterfaceDTO>();
		this.device = (DeviceDTO)executionContext.get("device");
		String snmpServerAddr = this.device.getAddress();
        SNMPCredentialData cd = new SNMPCredentialData(executionContext);
        String target = "udp:" + snmpServerAddr + "/" + cd.snmpPort;
        Collection<IPInterfaceDTO> interfeses = (Collection<IPInterfaceDTO>)executionContext.get("interfaces");
        
        if (interfeses != null) {
        	

        	logger.info("Processing interfaces");
        	
	        Collection<String[]> portIndexNameTable;
	        // A probe costs several SNMP reads: the two interface tables here, then getVendor
	        // twice and the vendor tables and clock values in the calls below.
	        portIndexNameTable = assignATMPortNamesToIndexes(target, cd, snmpServerAddr);
			if (portIndexNameTable != null && portIndexNameTable.size() > 0){
				Collection<String[]> portTable;
				portTable = getInterfacesSpecificData(target, cd, snmpServerAddr, portIndexNameTable);
		        String clockPortName = getClockPortName(target, cd, snmpServerAddr);

		        // Each interface is matched by index against element [0] of the port rows; the
		        // break after a match stops at the first matching row.
		        for (IPInterfaceDTO devInterface : interfeses) {
		          logger.debug("Processing interface with index: " + devInterface.getIndex() + " and type: " + devInterface.getType());
		          Boolean deviceToSave = false;
		          for (String[] portTableItem : portTable) {
		        	  if (portTableItem[0].equals(Long.toString(devInterface.getIndex()))) {
			        	  
		        		  logger.debug("Interface " + portTableItem[0] + " found in ATM hardware table");
		        		  
		        		  boolean overrideInterface = false;

			        	  Set<ManagedObjectSpecificDataDTO> devInterfaceData = devInterface.getSpecificData();
			        	  // The |= keeps deviceToSave true once any field has changed while still
			        	  // running every call, so all fields are updated. Positions follow
			        	  // getInterfacesSpecificData: [1] name, [2] board, [3] module, [4]
			        	  // number, [5] carrier, [6] admin status, [7] UNI type, [8] model.
			        	  deviceToSave |= validateParamToStoreInDB(devInterfaceData, "portName", portTableItem[1]);
			        	  deviceToSave |= validateParamToStoreInDB(devInterfaceData, "portBoard", portTableItem[2]);
			        	  deviceToSave |= validateParamToStoreInDB(devInterfaceData, "portModule", portTableItem[3]);
			        	  deviceToSave |= validateParamToStoreInDB(devInterfaceData, "portNumber", portTableItem[4]);
			        	  deviceToSave |= validateParamToStoreInDB(devInterfaceData, "portCarrier", portTableItem[5]);
			        	  
			        	  deviceToSave |= validateParamToStoreInDB(devInterfaceData, "portAdminStatus", portTableItem[6]);

			        	  //q2931AdminUniType
			        	  deviceToSave |= validateParamToStoreInDB(devInterfaceData, "portUNI", portTableItem[7]);
			        	  
			        	  deviceToSave |= validateParamToStoreInDB(devInterfaceData, "portModel", portTableItem[8]);
			        	  
			        	  // A null pointed flag counts as false.
			        	  boolean isPointed = false;
			        	  if (devInterface.getPointed() != null)
			        		  isPointed = devInterface.getPointed().booleanValue();
			        	  
			        	  // Pointed ends true only on the interface whose port name equals the
			        	  // clock port from getClockPortName; a result of "none" clears it on
			        	  // every matched interface.
			        	  if (clockPortName != null && !clockPortName.equals(portTableItem[1]) && isPointed == true) {
			        		  devInterface.setPointed(false);
					          overrideInterface = true;
					          logger.debug("Interface with index: " + devInterface.getIndex() + " and type: " + devInterface.getType() + " has to have set pointed attribute to false");
			        	  }
			        	  if (clockPortName != null && clockPortName.equals(portTableItem[1]) && isPointed == false) {
			        		  devInterface.setPointed(true);
					          overrideInterface = true;
					          logger.debug("Interface with index: " + devInterface.getIndex() + " and type: " + devInterface.getType() + " has to have set pointed attribute to true");
			        	  }
			   			   
			   			   // Carrier and admin values are dict labels such as "carrier(1)" or
			   			   // "down(2)", so containing "1" marks code 1. Either value lacking it
			   			   // sets the status DOWN; both containing it set UP; when one is null and
			   			   // the other contains "1", the status is left alone. Example:
			   			   // "carrier(1)" with "down(2)" gives DOWN.
			   			   if((
			   					portTableItem[5] != null  && ((portTableItem[5].indexOf("1") == -1)))
					        		||
					        		(portTableItem[6] != null  && ((portTableItem[6].indexOf("1") == -1))))
			   			   {

			   					//the port is down
			   					if (devInterface.getStatus() != OVERRIDE_STATUS_DOWN) {
			   						logger.debug("Interface with index: " + devInterface.getIndex() + " and type: " + devInterface.getType() + " has to have overrided status to DOWN");
			   						devInterface.setStatus(OVERRIDE_STATUS_DOWN);
			   						overrideInterface = true;
			   					}
			   					else {
			   						logger.debug("Interface with index: " + devInterface.getIndex() + " and type: " + devInterface.getType() + " won't be override to DOWN");
			   					}
			   			   }
			   			   else  if((
			   								portTableItem[5] != null  && ((portTableItem[5].indexOf("1") != -1))
			   								&&
			   								portTableItem[6] != null && ((portTableItem[6].indexOf("1") != -1))
			                        ))
			   			   {
			   				   //the port is up
			   				if (devInterface.getStatus() != OVERRIDE_STATUS_UP) {
			   					logger.debug("Interface with index: " + devInterface.getIndex() + " and type: " + devInterface.getType() + " has to have overrided status to UP");
			   					devInterface.setStatus(OVERRIDE_STATUS_UP);
			   					overrideInterface = true;
			   				}
			   				else {
			   					logger.debug("Interface with index: " + devInterface.getIndex() + " and type: " + devInterface.getType() + " won't be override to UP");
			   				}
			   			   }
			        		// One interface can appear in both result lists: here when the pointed
			        		// flag or status changed, and in myIfs when its specific data changed.
			        		if (overrideInterface)
			        			myIfsOverride.add(devInterface);
			        		
			        		break;
		        	  }
		          }
		          if (deviceToSave){
			          logger.debug("Interface with index: " + devInterface.getIndex() + " and type: " + devInterface.getType() + " has to be save");
		        	  ((Collection) myIfs).add(devInterface);	          
		          }else{
			          logger.debug("Interface with index: " + devInterface.getIndex() + " and type: " + devInterface.getType() + " has not been changed");
		          }
		        }
	        }
	        logger.info("Processing interfaces - DONE");
	        // Both lists are empty when no ATM ports were found or the vendor was not recognized.
	        result.put("modifiedObjects", myIfs);
	        result.put("modifiedInterfaces", myIfsOverride);
        }

        return result;
	}

	private String getVendor(String target, SNMPCredentialData snmpCredential, String snmpServerAddr) {
		String result = "";
		String[] oid = new String[1];
		oid[0] = SNMPMib2.SYS_OBJECT_ID + ".0";
        String[] values = SNMPClient.getValues(target, snmpCredential, oid,null);
        // Only a value starting with the prefix yields FORE_VENDOR; a failed read or any other
        // value yields the empty string, and callers then skip vendor reads.
        if (values == null) {
			logger.info("Can not read vendor name. Generic will be used.");
       	
        } else if (values[0] != null && values[0].startsWith("1.3.6.1.4.1.326.2.2")) {
			
			// FORE vendor recognized
			logger.debug(FORE_VENDOR + " vendor recognized.");
			
			result = FORE_VENDOR;
		} else {
			
			logger.info("Not recognized vendor. Generic will be used.");
		}
        
        if ( ! result.equals("")) 
        	logger.info("Recognized vendor: " + result);
        
        return result;
		
	}

	/**
	 * Builds one 9-element row per port in portIndexNameTable that has a row with the same name in
	 * the vendor port table; ports without such a row are left out, and an unrecognized vendor
	 * gives an empty result.
	 */
	private Collection<String[]> getInterfacesSpecificData(String target, SNMPCredentialData snmpCredential, String snmpServerAddr, Collection<String[]> portIndexNameTable) {
		Collection<String[]> result = new ArrayList<String[]>();
		ArrayList<Object> hwPortTable = new ArrayList<Object>();
		ArrayList<Object> q2931AdminTable = new ArrayList<Object>();

		logger.debug("Reading interfaces specific parameters.");
		
		String vendor = getVendor(target, snmpCredential, snmpServerAddr);

		if (vendor.equals(FORE_VENDOR)) {
			
			logger.debug("Reading " + FORE_VENDOR + " hwPortTable data.");
			
			String[] oids;
			String paramName;

			// 23 columns are requested, so row element k + 2 holds column k + 1; the fixed
			// positions read below rely on that layout.
			oids = prepareOidsForTable(FORE_GENERAL_TABLE_OIDS[0], 23);
			paramName = FORE_TPARAMS[0];
			getSnmpTableIntoStructures(paramName, target, snmpCredential, snmpServerAddr, oids, hwPortTable);
		    
			// Second table with two columns: element [2] is compared with the port global index
			// from the port table, and element [3], translated by the portGlobalIndexInterfaceType
			// row for column index 1, becomes the UNI type.
			oids = new String[2];
			oids[0] = "1.3.6.1.4.1.326.2.2.2.1.6.2.1.1.1.1";
			oids[1] = "1.3.6.1.4.1.326.2.2.2.1.6.2.1.1.1.12";
			
			paramName = "portGlobalIndexInterfaceType";
			getSnmpTableIntoStructures(paramName, target, snmpCredential, snmpServerAddr, oids, q2931AdminTable);
		    
			logger.debug("Adding specific parameters from hwPortTable to the port collection.");
			
			for (String[] portIndexNameTableItem : portIndexNameTable) {
				String[] resultItem = new String[9];
				
				resultItem[0] = portIndexNameTableItem[0];
				resultItem[1] = portIndexNameTableItem[1];

				for (Object hwPortTableItem : hwPortTable) {
					
					// Element [14] holds the port name used for matching; [6], [12] and [15] hold
					// dict labels for the model, carrier and admin status, and [13] holds the
					// global index used to find the UNI type.
					String portName = ((String[]) hwPortTableItem)[14];
					
					if (portIndexNameTableItem[1].equals(portName)) {
						
						String portBoard = ((String[]) hwPortTableItem)[2];
						String portModule = ((String[]) hwPortTableItem)[3];
						String portNumber = ((String[]) hwPortTableItem)[4];
						String portModel = ((String[]) hwPortTableItem)[6];
						String portCarrier = ((String[]) hwPortTableItem)[12];
						String portGlobalIndex = ((String[]) hwPortTableItem)[13];
						String portAdminStatus = ((String[]) hwPortTableItem)[15];

						resultItem[2] = portBoard;
						resultItem[3] = portModule;
						resultItem[4] = portNumber;
						resultItem[5] = portCarrier;
						resultItem[6] = portAdminStatus;
						// Empty default for ports with no UNI match, so validateParamToStoreInDB
						// creates no portUNI item for them but sets an existing one to "Not read".
						resultItem[7] = "";
						resultItem[8] = portModel;
						
						// Takes the first row whose global index matches; a row is added to the
						// result even when none matches.
						for (Object q2931AdminTableItem : q2931AdminTable) {
							String portGlobalIndexAdminTbl = ((String[]) q2931AdminTableItem)[2];
							
							if (portGlobalIndexAdminTbl.equals(portGlobalIndex)) {
								String portUNI = ((String[]) q2931AdminTableItem)[3];
								resultItem[7] = portUNI;
								break;
							}
						}
						
						result.add(resultItem);
						break;
					}
				}
			}	    	
				
		}
		
		logger.debug("Reading interfaces specific parameters - DONE.");
		return result;
	}

	public synchronized Collection<Object> saveDevicePropertiesData(Object device,
			Collection<String> properties) 
	{
		// Only add and edit operations fill the result; the other operations and any error return
		// it empty.
		Collection<Object> result = new ArrayList<Object>();
		
		final String ADD_MO_SPEC_DATA_OPERATION = "addMoSpecificData";
		final String EDIT_MO_SPEC_DATA_OPERATION = "editMoSpecificData";
		final String REMOVE_MO_SPEC_DATA_OPERATION = "removeMoSpecificData";
		final String SET_CLOCK_SYNCHRO_PORTS_OPERATION = "setClockSynchroPorts";
		final String SAVE_CLOCK_SYNCHRO_PORTS_OPERATION = "saveClockSynchroPorts";
		String operation = "";
		this.device = (DeviceDTO)device;
		
		try 
		{
			if (properties != null)
			{
				for (String item : properties)
				{
					// The first property with key "operation" picks the handler, and the whole
					// collection is then passed to it; each handler ignores keys it does not know.
					String[] keyValuePair = item.split(":=");
					if (keyValuePair != null && keyValuePair.length > 1 && keyValuePair[0].equals("operation"))
					{
						operation = keyValuePair[1];
						break;
					}
				}
				// An unknown operation value matches no branch and nothing is done.
				if (operation != "")
				{
					if (operation.equals(REMOVE_MO_SPEC_DATA_OPERATION))
					{
						removeFailureScenarios(properties);
					}
					else if (operation.equals(ADD_MO_SPEC_DATA_OPERATION)
							|| operation.equals(EDIT_MO_SPEC_DATA_OPERATION))
					{
						result = addEditFailureScenario(properties);
					}
					else if (operation.equals(SET_CLOCK_SYNCHRO_PORTS_OPERATION))
					{
						setClockSynchronizationPorts(properties);
					}
					else if (operation.equals(SAVE_CLOCK_SYNCHRO_PORTS_OPERATION))
					{
						saveClockSynchronizationPorts(properties);
					}
				}
				else
				{
					logger.warn("No operation key.");				
				}
			}
			else
			{
				logger.warn("Empty data to save");
			}
		} 
		catch (Throwable t)
		{
			logger.error("saveDevicePropertiesData general error");
			logger.error(t, t);
		}
		
		return result;
	}

	/**
	 * Builds one new item from the "value", "type", "name" and "scenarioId" properties, and
	 * "ifaceId" selects the interface. Without "scenarioId" the item is added as new; with one,
	 * the stored item having that id gets only the new value, while its name and type stay. The
	 * whole device is then saved, and the result holds the item found by value on the saved
	 * interface.
	 */
	private Collection<Object> addEditFailureScenario(
			Collection<String> properties) {
		Long ifaceId = null;
		Collection<Object> result = new ArrayList<Object>();
		try 
		{
			if (properties != null && !properties.isEmpty())
			{
				ManagedObjectSpecificDataDTO moSpecData = new ManagedObjectSpecificDataDTO();
				moSpecData.setDisplayAsPassword(false);
				moSpecData.setCode("");
				moSpecData.setConfig("");
				// A malformed property ends the loop, so any properties after it are not read.
				for (String parameter : properties)
				{
					String[] keyValuePair = parameter.split(PARAMETERS_SEPARATOR);
					if (keyValuePair != null && keyValuePair.length > VALUE_INDEX)
					{
						if (keyValuePair[KEY_INDEX].equals("value"))
						{
							moSpecData.setValue(keyValuePair[VALUE_INDEX]);
						}
						else if (keyValuePair[KEY_INDEX].equals("type"))
						{
							moSpecData.setType(keyValuePair[VALUE_INDEX]);
						}
						else if (keyValuePair[KEY_INDEX].equals("name"))
						{
							moSpecData.setName(keyValuePair[VALUE_INDEX]);
						}
						else if (keyValuePair[KEY_INDEX].equals("ifaceId"))
						{
							// ifaceId is compared against every interface id below, so the request
							// must contain it; without it the comparison throws and the catch logs
							// the error.
							ifaceId = Long.parseLong(keyValuePair[VALUE_INDEX]);
						}
						else if (keyValuePair[KEY_INDEX].equals("scenarioId"))
						{
							moSpecData.setId(Long.parseLong(keyValuePair[VALUE_INDEX]));
						}
					}
					else
					{
						logger.warn("null key or value, task cannot be finished.");
						break;
					}
				}
				// The stored device is fetched again by address instead of using ipDevice, so the
				// change is applied to current data.
				IPDeviceDTO ipDeviceDto = this.getCoreReference().getIpDeviceData(this.device.getAddress());
				if (ipDeviceDto != null)
				{
					Set<IPInterfaceDTO> ifaces = ipDeviceDto.getInterfaces();
					if (ifaces != null)
					{
						for (IPInterfaceDTO iface : ifaces)
						{
							if (iface.getId().longValue() == ifaceId.longValue())
							{
								String moID = null;
								if (moSpecData.getId() != null)
									moID = moSpecData.getId().toString();
								// moID stays null when no scenarioId was given, and a null search
								// value finds nothing, so the item is added.
								ManagedObjectSpecificDataDTO moSpecDataInDB = getManagedObjectSpecificDataValue(iface.getSpecificData(), moID, ManageObjectSpecialDataField.BY_ID);
								if (moSpecDataInDB == null)
								{
									iface.getSpecificData().add(moSpecData);
								}
								else
								{
									moSpecDataInDB.setValue(moSpecData.getValue());
								}
								// Saving needs the core reference to implement
								// CoreConnectionEnhancer; otherwise the cast throws and the catch
								// logs it.
								ManagedObjectDTO mo = ((CoreConnectionEnhancer)this.getCoreReference()).getManagedObjectService().saveManagedObject(ipDeviceDto);
								if (mo != null)
								{
									if ((Object) mo instanceof IPDeviceDTO)
									{
										Set<IPInterfaceDTO> ifacesLocal = ((IPDeviceDTO)(Object)mo).getInterfaces();
										if (ifacesLocal != null)
										{
											for (IPInterfaceDTO ifaceLocal : ifacesLocal)
											{
												if (ifaceLocal.getId().longValue() == ifaceId.longValue())
												{
													// The saved device is searched by value so the
													// caller receives the item as it stands in the
													// returned device rather than the one built here;
													// with duplicate values the last match is returned.
													ManagedObjectSpecificDataDTO moSpecDataByVal = getManagedObjectSpecificDataValue(ifaceLocal.getSpecificData(), moSpecData.getValue(), ManageObjectSpecialDataField.BY_VAL);
													if (moSpecDataByVal != null)
													{
														result.add(moSpecDataByVal);
													}
												}
											}
										}
									}								
								}
								else
								{
									throw new Exception("Scenario insert/update failed");
								}
								break;
							}
						}
					}
					else
					{
						throw new Exception("Could not get interfaces object");
					}
				}
				else
				{
					throw new Exception("Could not get device object");
				}
			}
			else
			{
				logger.warn("No properties.");
			}
		} 
		catch (Throwable t)
		{
			logger.error("addMoSpecificData operation error");
			logger.error(t, t);
		}
		return result;
	}

	private void removeFailureScenarios(Collection<String> properties) {
		try 
		{
			if (properties != null && !properties.isEmpty())
			{
				// Removes every interface item whose id is listed under "idToRemove", then saves
				// the device once. Unlike add and edit, a malformed property is skipped and
				// parsing goes on.
				Collection<Long> scenariosToRemove = new ArrayList<Long>();
				for (String parameter : properties)
				{
					String[] keyValuePair = parameter.split(":=");
					if (keyValuePair != null && keyValuePair.length > VALUE_INDEX)
					{
						if (keyValuePair[KEY_INDEX].equals("idToRemove"))
						{
							scenariosToRemove.add(Long.parseLong(keyValuePair[VALUE_INDEX]));
						}
					}
					else
					{
						logger.warn("Key or value null, parameter omitted.");
					}
				}
				IPDeviceDTO ipDeviceDto = this.getCoreReference().getIpDeviceData(this.device.getAddress());
				if (ipDeviceDto != null)
				{
					Set<IPInterfaceDTO> ipInterfaceDTOs = ipDeviceDto.getInterfaces();
					boolean deviceToSave = false;
					if (ipInterfaceDTOs != null)
					{
						for (IPInterfaceDTO ipInterfaceDTO : ipInterfaceDTOs)
						{
							Set<ManagedObjectSpecificDataDTO> ipSpecDatas = ipInterfaceDTO.getSpecificData();
							ArrayList<ManagedObjectSpecificDataDTO> collectionToRemove = new ArrayList<ManagedObjectSpecificDataDTO>();
							if (ipSpecDatas != null)
							{
								for (ManagedObjectSpecificDataDTO ipSpecData : ipSpecDatas)
								{
									for (Long scenarioId : scenariosToRemove)
									{
										// Every interface is checked, so an id present on several
										// interfaces is removed from all of them.
										if (ipSpecData.getId().longValue() == scenarioId.longValue())
										{
											collectionToRemove.add(ipSpecData);
										}
									}
								}
								if (collectionToRemove.size() > 0)
								{
									// Items are collected first and removed after the scan,
									// because removing from the set during the for-each would
									// break the iteration.
									ipSpecDatas.removeAll(collectionToRemove);
									deviceToSave = true;
								}
							}
						}
					}
					else
					{
						throw new Exception("Could not get device interfaces");
					}
					// When no listed id matched, nothing is saved and an exception is thrown and
					// logged.
					if (deviceToSave)
					{
						ManagedObjectDTO mo = ((CoreConnectionEnhancer)this.getCoreReference()).getManagedObjectService().saveManagedObject(ipDeviceDto);
						if (mo == null)
						{
							throw new Exception("Failed scenario removing failed");
						}
					}
					else
					{
						throw new Exception("Could not find scenrios to remove");
					}				
				}
				else
				{
					throw new Exception("Could not read device");
				}
			}
			else
			{
				logger.warn("No scenarios to remove");
			}
		}
		catch (Throwable t)
		{
			logger.error("removeFailureScenarios error");
			logger.error(t, t);		
		}
		
	}

	private void setClockSynchronizationPorts(Collection<String> properties) {
		try 
		{
			final String ALTERNATE_PRIMARY_PORT = "alternatePrimaryPort";
			final String ALTERNATE_SECONDARY_PORT = "alternateSecondaryPort";
			// Writes clock ports straight to the switch with SNMP sets; nothing is stored in the
			// database here.
			String alternatePrimaryPort = "";
			String alternateSecondaryPort = "";
			if (properties != null && !properties.isEmpty())
			{
				for (String parameter : properties)
				{
					String[] keyValuePair = parameter.split(PARAMETERS_SEPARATOR);
					if (keyValuePair != null && keyValuePair.length > VALUE_INDEX)
					{
						if (keyValuePair[KEY_INDEX].equals(ALTERNATE_PRIMARY_PORT))
						{
							alternatePrimaryPort = keyValuePair[VALUE_INDEX];
							logger.trace(ALTERNATE_PRIMARY_PORT + " found. Value: " + keyValuePair[VALUE_INDEX]);
						}
						else if (keyValuePair[KEY_INDEX].equals(ALTERNATE_SECONDARY_PORT))
						{
							alternateSecondaryPort = keyValuePair[VALUE_INDEX];
							logger.trace(ALTERNATE_SECONDARY_PORT + " found. Value: " + keyValuePair[VALUE_INDEX]);
						}
					}
					else
					{
						logger.warn("setClockSynchronizationPorts - parameter key or value null - omitted");
					}
				}
				// Writes go to the device held in the field, as set by the save call.
				String host = this.device.getAddress();
				// Port and version are parsed as integers for each write, so a non-numeric
				// credential value throws before the first set and the catch logs it.
				String snmpWriteCommunity = this.device.getDeviceCredentialParamValue(SNMP_WRITE_COMMUNITY_KEY,SNMP_ATM_CREDENTIAL_TYPE);
				String snmpPort = this.device.getDeviceCredentialParamValue(SNMP_PORT_KEY,SNMP_ATM_CREDENTIAL_TYPE);
				String snmpVersion = this.device.getDeviceCredentialParamValue(SNMP_VERSION_KEY,SNMP_ATM_CREDENTIAL_TYPE);
				// When either port is given, both timing objects are first set to "none", so a
				// port not supplied ends as "none". Example: only alternatePrimaryPort "1A1"
				// leaves primary "1A1" and secondary "none"; with neither given, nothing is
				// written.
				if(!alternatePrimaryPort.equals("") || ! alternateSecondaryPort.equals("")){
					SNMPClient.snmpSetValue(host, snmpWriteCommunity, Integer.parseInt(snmpPort), Integer.parseInt(snmpVersion), PRIMARY_TIMING,"none");
					SNMPClient.snmpSetValue(host, snmpWriteCommunity, Integer.parseInt(snmpPort), Integer.parseInt(snmpVersion), SECONDARY_TIMING,"none");
				}
				// The requested ports are written after the reset, so the final values are the
				// ones supplied.
				if(!alternatePrimaryPort.equals(""))
					SNMPClient.snmpSetValue(host, snmpWriteCommunity, Integer.parseInt(snmpPort), Integer.parseInt(snmpVersion), PRIMARY_TIMING,alternatePrimaryPort);
				if(!alternateSecondaryPort.equals(""))
					SNMPClient.snmpSetValue(host, snmpWriteCommunity, Integer.parseInt(snmpPort), Integer.parseInt(snmpVersion), SECONDARY_TIMING, alternateSecondaryPort);
			}
			else
			{
				logger.warn("setClockSynchronizationPorts - no properties to be saved");	
			}
		}
		catch (Throwable t)
		{
			logger.error("setClockSynchronizationPorts operation error");
			logger.error(t, t);
		}
	}

	private void saveClockSynchronizationPorts(Collection<String> properties) {
		try 
		{
			final String REQ_PRIMARY_PORT = "reqPrimaryPort";
			final String REQ_SECONDARY_PORT = "reqSecondaryPort";
			String reqPrimaryPort = "";
			String reqSecondaryPort = "";
			if (properties != null && !properties.isEmpty())
			{
				for (String parameter : properties)
				{
					String[] keyValuePair = parameter.split(PARAMETERS_SEPARATOR);
					if (keyValuePair != null && keyValuePair.length > VALUE_INDEX)
					{
						if (keyValuePair[KEY_INDEX].equals(REQ_PRIMARY_PORT))
						{
							reqPrimaryPort = keyValuePair[VALUE_INDEX];
							logger.trace(REQ_PRIMARY_PORT + " found. Value: " + keyValuePair[VALUE_INDEX]);
						}
						else if (keyValuePair[KEY_INDEX].equals(REQ_SECONDARY_PORT))
						{
							reqSecondaryPort = keyValuePair[VALUE_INDEX];
							logger.trace(REQ_SECONDARY_PORT + " found. Value: " + keyValuePair[VALUE_INDEX]);
						}
					}
					else
					{
						logger.warn("saveClockSynchronizationPorts - parameter key or value null - omitted");
					}
				}
				// Empty ports become "none", so validateParamToStoreInDB always has a non-empty
				// value and creates the item if it is missing.
				if (reqPrimaryPort.equals(""))
					reqPrimaryPort = "none";
				if (reqSecondaryPort.equals(""))
					reqSecondaryPort = "none";
				// Requires a stored device for this address; a null lookup throws when its data is
				// read, and the catch logs the error.
				IPDeviceDTO ipDeviceDto = this.getCoreReference().getIpDeviceData(this.device.getAddress());
				Set<ManagedObjectSpecificDataDTO> devData = ipDeviceDto.getSpecificData();
				boolean deviceToSave = false;
				deviceToSave |= validateParamToStoreInDB(devData, REQ_PRIMARY_CLOCK, reqPrimaryPort);
				deviceToSave |= validateParamToStoreInDB(devData, REQ_SECONDARY_CLOCK, reqSecondaryPort);
				
				// The device is saved only when one of the two items was created or changed, so
				// repeating the same request writes nothing.
				if (deviceToSave){
					ManagedObjectDTO mo = ((CoreConnectionEnhancer)this.getCoreReference()).getManagedObjectService().saveManagedObject(ipDeviceDto);
					if (mo == null)
						throw new Exception("Saving clock ports failed");
				}
			}
			else
			{
				logger.warn("saveClockSynchronizationPorts - no properties to be saved");	
			}
		}
		catch (Throwable t)
		{
			logger.error("saveClockSynchronizationPorts operation error");
			logger.error(t, t);
		}
	}
}
