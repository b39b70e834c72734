/*
 * Discovers one router family over SNMP and reports its properties, sensors and counters to the
 * surrounding management system. Both constructors register counter templates, sensors and counter
 * types with managers inherited from Plugin. loadDevicePropertiesData then runs
 * getPropertiesViaSNMP, which reads eight SNMP trees or scalars in a fixed order and appends at
 * most one tagged Object[] {"snmp", TAG, data} entry per phase to a single collection. The table
 * phases share one scheme: walk a base tree, match each key against column prefixes, take the key
 * suffix as the row index, fetch each cell with its own get, and merge cells per index in a
 * HashMap. Separately, detailsDiscover updates an already discovered device's interfaces with
 * names and asset text keyed by interface index, and executeLocalAction answers a single lookup
 * action through the core module.
 */
package com.brireria.eNetworkManagementSystem.core.discovery.devices;

import com.brireria.eNetworkManagementSystem.core.counter.JRubyScriptCounter;
import com.brireria.eNetworkManagementSystem.core.counter.SnmpCounter;
import com.brireria.eNetworkManagementSystem.core.counter.common.CounterHelper;
import com.brireria.eNetworkManagementSystem.core.discovery.engine.SNMPClient;
import com.brireria.eNetworkManagementSystem.core.discovery.engine.SNMPCredentialData;
import com.brireria.eNetworkManagementSystem.core.dto.CounterTemplateDTO;
import com.brireria.eNetworkManagementSystem.core.dto.CredentialDTO;
import com.brireria.eNetworkManagementSystem.core.dto.DeviceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.IPDeviceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.IPInterfaceAddressDTO;
import com.brireria.eNetworkManagementSystem.core.dto.IPInterfaceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.LocalActionResponseDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ManagedObjectDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ManagedObjectSpecificDataDTO;
import com.brireria.eNetworkManagementSystem.core.sensor.InterfacesSensor;
import com.brireria.eNetworkManagementSystem.enums.CounterCategoryEnum;
import com.brireria.eNetworkManagementSystem.enums.CounterTypeEnum;
import com.brireria.eNetworkManagementSystem.enums.CredentialType;
import com.brireria.eNetworkManagementSystem.enums.SensorCategoryEnum;
import com.brireria.eNetworkManagementSystem.enums.SensorTypeEnum;
import com.brireria.eNetworkManagementSystem.module.CounterTemplateProvider;
import com.brireria.eNetworkManagementSystem.module.DetailsDiscover;
import com.brireria.eNetworkManagementSystem.module.ICoreModule;
import com.brireria.eNetworkManagementSystem.module.IPluginDevice;
import com.brireria.eNetworkManagementSystem.module.LocalActionSupport;
import com.brireria.eNetworkManagementSystem.module.MoSpecificDataAware;
import com.brireria.eNetworkManagementSystem.module.OIDMapperAware;
import com.brireria.eNetworkManagementSystem.module.Plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Instances created by discoverDevice carry the core reference that the MPLS table, hop table and
 * local action code use to look devices up by address.
 */
public class NetIronXMRDevice extends Plugin implements OIDMapperAware,
		DetailsDiscover, MoSpecificDataAware, IPluginDevice,
		CounterTemplateProvider, LocalActionSupport {

	private static final long serialVersionUID = -2489133012680926628L;

	private static final Logger logger = Logger
			.getLogger(NetIronXMRDevice.class);
	/**
	 * Location (full class name) of plugin main class
	 */
	public static final String DEVICE_CLASS = NetIronXMRDevice.class.getName();
	/**
	 * Device type
	 */
	public static final String DEVICE_TYPE = NetIronXMRDevice.class
			.getSimpleName();
	/**
	 * JAR file name
	 */
	public static final String JAR_FILE = "netiron-xmr-module.jar";
	/**
	 * Device name
	 */
	public static final String DEVICE_NAME = "NetIron-XMR";
	/**
	 * Device description
	 */
	public static final String DEVICE_DESCRIPTION = "NetIron XMR series router";
	/**
	 * General OIDs representing devices of type NetIron XMR series
	 */
	public static final String[] GENERAL_OIDS = { ".1.3.6.1.4.1.1991.1.3.41.*" };
	/**
	 * Local action handled by NetIron XMR device
	 */
	private static final String[] LOCAL_ACTIONS = { "getDeviceData" };

	/**
	 * Base OIDs walked by detailsDiscover: interface names come from the first tree and asset text
	 * from the second. Both fields are protected and non-final, so a subclass can point them
	 * elsewhere before discovery runs.
	 */
	protected String SN_SW_IF_NAME = ".1.3.6.1.4.1.1991.1.1.3.3.5.1.17";
	protected String SN_SW_IF_DESCR = ".1.3.6.1.4.1.1991.1.1.3.3.5.1.18";

	/**
	 * OID mapping
	 */
	protected static String[][] defaultOidMapping = {
			{ "2", "Brocade NetIron 400", ".1.3.6.1.4.1.1991.1.3.10.*",
					"Router" },
			{ "2", "Brocade NetIron 800", ".1.3.6.1.4.1.1991.1.3.11.*",
					"Router" },
			{ "2", "Brocade NetIron 1500", ".1.3.6.1.4.1.1991.1.3.15.*",
					"Router" },
			{ "2", "Brocade NetIron", ".1.3.6.1.4.1.1991.1.3.2.*", "Router" },
			{ "2", "Brocade NetIron XMR", ".1.3.6.1.4.1.1991.1.3.41.*",
					"Router" },
			{ "2", "Brocade NetIron MLX", ".1.3.6.1.4.1.1991.1.3.44.*",
					"Router" }, { "1", "Brocade Device", ".1.3.6.1.4.1.1991.1.3.*", "Device" } };

	public static final String OID_ROUTING = ".1.3.6.1.2.1.4.21";

	/**
	 * Column prefixes matched against the keys of the OID_ROUTING walk. Unlike the base OID, they
	 * carry no leading dot and end with a dot. The trailing dot keeps the prefix ending in .1.
	 * from matching keys under the column ending in .11., and whatever follows the prefix becomes
	 * the row index.
	 */
	public static final String[] OID_ROUTING_SELECTED = {
			"1.3.6.1.2.1.4.21.1.7.", "1.3.6.1.2.1.4.21.1.11.",
			"1.3.6.1.2.1.4.21.1.1.", "1.3.6.1.2.1.4.21.1.2." };
	public static final String OID_IP_ADDRESS = ".1.3.6.1.2.1.4.20";

	/**
	 * Four column prefixes for the OID_IP_ADDRESS walk, in the order their values fill slots 0 to
	 * 3 of each IPADDRESS row; the first one also decides which rows exist.
	 */
	public static final String[] OID_IP_ADDRESS_SELECTED = {
			"1.3.6.1.2.1.4.20.1.2.", "1.3.6.1.2.1.4.20.1.3.",
			"1.3.6.1.2.1.4.20.1.4.", "1.3.6.1.2.1.4.20.1.5." };
	public static final String OID_MPLS_TABLE = ".1.3.6.1.4.1.1991.1.2.15";

	/**
	 * Six column prefixes for the OID_MPLS_TABLE walk; each prefix's position here is its column
	 * in every MPLS_TABLE row, and the value at position 4 is treated as a device address and
	 * looked up in the core module.
	 */
	public static final String[] OID_MPLS_TABLE_SELECTED = {
			"1.3.6.1.4.1.1991.1.2.15.1.2.3.1.3.",
			"1.3.6.1.4.1.1991.1.2.15.1.2.3.1.4.",
			"1.3.6.1.4.1.1991.1.2.15.1.2.3.1.9.",
			"1.3.6.1.4.1.1991.1.2.15.1.2.3.1.11.",
			"1.3.6.1.4.1.1991.1.2.15.1.2.3.1.12.",
			"1.3.6.1.4.1.1991.1.2.15.1.2.3.1.13." };
	public static final String OID_SUMMARY = ".1.3.6.1.2.1.1";
	public static final String OID_HOP_TABLE = ".1.3.6.1.2.1.10.166.3.2.4";
	/**
	 * Single column prefix of the hop table walk; keys under it are grouped by everything up to
	 * their last dot, and each group becomes one hop list.
	 */
	public static final String[] OID_HOP_TABLE_SELECTED = { "1.3.6.1.2.1.10.166.3.2.4.1.5." };
	/**
	 * Full instance OIDs read by getSummaryPropertiesViaSNMP; the position of each one here is its
	 * slot in the three-element SUMMARY array.
	 */
	public static final String[] OID_SUMMARY_SELECTED = {
			"1.3.6.1.2.1.1.5.0", "1.3.6.1.2.1.1.1.0", "1.3.6.1.2.1.1.3.0" };
	/**
	 * Base of the power supply walk; each key below it is one supply, and the text after this base
	 * and its following dot is reported as the supply number.
	 */
	public static final String OID_POWER_SUPPLY = "1.3.6.1.4.1.1991.1.1.1.2.1.1.3";
	/**
	 * Scalar read by getFanStatusViaSNMP and decoded as a bit field, one bit per fan, lowest bit
	 * first.
	 */
	public static final String OID_FAN = "1.3.6.1.4.1.1991.1.1.1.1.4.0";
	public static final String OID_SOFTWARE_VERSION = "1.3.6.1.4.1.1991.1.1.2.1.11.0";

	/**
	 * The no-argument form leaves the display fields to Plugin's own default constructor, but
	 * still registers the same sensors and counter types as the full constructor.
	 */
	public NetIronXMRDevice() {
		super();
		// Register device specific counters and sensors
		this.getDeviceCounterTemplatesV2();
		// Both calls fill managers inherited from Plugin, so those managers must already exist
		// when the super constructor returns.
		this.initializeSensors();
		this.initializeCounters();
	}

	public NetIronXMRDevice(ICoreModule coreReference, Class localActionResponseDTO,
			Class deviceDTO) {
		// Plugin receives the display name, the description, two resource names derived from
		// DEVICE_TYPE (DEVICE_TYPE + ".swf" and DEVICE_TYPE + "Locale.swf"), two icon file names
		// and the core reference.
		super(DEVICE_NAME, DEVICE_DESCRIPTION,
				(new StringBuilder()).append(DEVICE_TYPE).append(".swf")
						.toString(), (new StringBuilder()).append(DEVICE_TYPE)
						.append("Locale").append(".swf").toString(),
				"brocade_icon.png", "brocade_icon_small.png", coreReference);

		// Register device specific counters and sensors
		this.getDeviceCounterTemplatesV2();
		this.initializeSensors();
		this.initializeCounters();
	}

	/**
	 * Initializing default sensors
	 */
	@Override
	public void initializeSensors() {
		// Default sets are added for the basic, SNMP, network service and advanced categories; the
		// resource category gets only an explicit InterfacesSensor filed under the IF_STATUS type
		// token.
		logger.info((new StringBuilder()).append("Sensor initialization for: ")
				.append(DEVICE_NAME).toString());
		sensorManager.addDefaultSensors(SensorCategoryEnum.BASIC_SENSORS
				.getToken());

		sensorManager.addDefaultSensors(SensorCategoryEnum.SNMP_SENSORS
				.getToken());
		sensorManager
				.addDefaultSensors(SensorCategoryEnum.NETWORK_SERVICES_SENSORS
						.getToken());
		sensorManager.add(SensorCategoryEnum.RESOURCE_SENSORS.getToken(),
				new InterfacesSensor(), SensorTypeEnum.IF_STATUS.getToken());
		sensorManager.addDefaultSensors(SensorCategoryEnum.ADVANCED_SENSORS
				.getToken());
		logger.info((new StringBuilder()).append("Sensor initialization for: ")
				.append(DEVICE_NAME).append(" done.").toString());
	}

	/**
	 * Initializing default counters
	 */
	@Override
	public void initializeCounters() {
		// Registers two counter implementations, SNMP and JRuby script, both under the basic
		// counters category and each keyed by its own type token.
		logger.info((new StringBuilder())
				.append("Counter initialization for: ").append(DEVICE_NAME)
				.toString());
		// Adding default SNMP counter type
		counterManager.add(CounterCategoryEnum.BASIC_COUNTERS.getToken(),
				new SnmpCounter(), CounterTypeEnum.SNMP.getToken());

		// Adding default JRuby counter type
		counterManager.add(CounterCategoryEnum.BASIC_COUNTERS.getToken(),
				new JRubyScriptCounter(), CounterTypeEnum.JRUBY_SCRIPT
						.getToken());

	}

	/**
	 * Device properties data load, using SNMP protocol
	 * 
	 * @param device
	 *            object defining device
	 * @param properties
	 *            collection that will hold all device properties data
	 */
	public void getPropertiesViaSNMP(DeviceDTO device,
			Collection<Object> properties) {
		String deviceAddress = device.getAddress();
		String snmpServerAddr = deviceAddress;
		CredentialDTO deviceCredential = device
				.getDefaultCredentialByType(CredentialType.SNMP);
		SNMPCredentialData cd = new SNMPCredentialData(deviceCredential);
		String target = "udp:" + snmpServerAddr + "/" + cd.snmpPort;
		// phase names the step in progress so the log can say which one failed; the steps run in
		// this fixed order and all append to the same properties collection.
		String phase = null;
		try {
			phase = "RoutingProperties";
			getRoutingPropertiesViaSNMP(properties, target, cd);
			phase = "IPAddress";
			getIPAddressPropertiesViaSNMP(properties, target, cd);
			phase = "Summary";
			getSummaryPropertiesViaSNMP(properties, target, cd);
			phase = "PowerSupply";
			getPowerSupplyStatusViaSNMP(properties, target, cd);
			phase = "FanStatus";
			getFanStatusViaSNMP(properties, target, cd);
			phase = "SoftwareImageVersion";
			getSoftwareImageVersionViaSNMP(properties, target, cd);
			phase = "MPLSTable";
			getMPLSTableViaSNMP(properties, target, cd);
			phase = "MPLSHopTable";
			getMPLSHopTableViaSNMP(properties, target, cd);
		} catch (Throwable t) {
			// Any Throwable ends the whole load: entries added by earlier phases stay, later
			// phases are skipped, and one error triple is appended last. For example, a failure
			// while reading fan status leaves ROUTE, IPADDRESS, SUMMARY and POWER_SUPPLY, followed
			// by the error entry.
			logger.error((new StringBuilder())
					.append("Exception occured while loading device properties data on phase ")
					.append(phase).toString());
			logger.error((new StringBuilder())
					.append("Load device properties error: ")
					.append(t.getMessage()).toString());
			properties.add(new String[] { "snmp", "ERROR", "***ERROR=CONNECTION***" });
		}
	}

	/**
	 * Builds the ROUTE entry, a String[n][5] table. Column 0 holds the row index taken from the
	 * key suffix, and columns 1 to 4 hold the values of the four OID_ROUTING_SELECTED columns for
	 * that index.
	 */
	private void getRoutingPropertiesViaSNMP(
			Collection<Object> deviceProperties, String target,
			SNMPCredentialData cd) {
		ArrayList<String> listIPAddress = new ArrayList<String>();
		HashMap<String, String[]> hashMapVal = new HashMap<String, String[]>();
		// Only the keys of the walked tree are used; each matching cell is then fetched again with
		// its own getValue call, which costs up to four extra requests per row after the walk.
		Hashtable htTEST = SNMPClient.getTree(target, cd, OID_ROUTING);
		Enumeration em = htTEST.keys();

		while (em.hasMoreElements()) {
			String val = em.nextElement().toString();
			// Only matches on the first column add the index to listIPAddress. An index seen only
			// in other columns is merged into the map but never output. Row order follows the
			// Hashtable's key enumeration, which has no defined order.
			if (val.startsWith(OID_ROUTING_SELECTED[0])) {
				String pos = val.substring(OID_ROUTING_SELECTED[0].length());
				listIPAddress.add(pos);
				String[] newVal = new String[4];
				newVal[0] = SNMPClient.getValue(target, cd, val);
				String[] exists = (String[]) hashMapVal.get(pos);
				if (exists != null) {
					newVal[1] = ((String[]) hashMapVal.get(pos))[1];
					newVal[2] = ((String[]) hashMapVal.get(pos))[2];
					newVal[3] = ((String[]) hashMapVal.get(pos))[3];
				}
				hashMapVal.put(pos, newVal);

			} else if (val.startsWith(OID_ROUTING_SELECTED[1])) {
				String pos = val.substring(OID_ROUTING_SELECTED[1].length());
				String[] newVal = new String[4];
				newVal[1] = SNMPClient.getValue(target, cd, val);
				String[] exists = (String[]) hashMapVal.get(pos);
				if (exists != null) {
					newVal[0] = ((String[]) hashMapVal.get(pos))[0];
					newVal[2] = ((String[]) hashMapVal.get(pos))[2];
					newVal[3] = ((String[]) hashMapVal.get(pos))[3];
				}
				hashMapVal.put(pos, newVal);
			} else if (val.startsWith(OID_ROUTING_SELECTED[2])) {
				String pos = val.substring(OID_ROUTING_SELECTED[2].length());
				String[] newVal = new String[4];
				newVal[2] = SNMPClient.getValue(target, cd, val);
				String[] exists = (String[]) hashMapVal.get(pos);
				if (exists != null) {
					newVal[0] = ((String[]) hashMapVal.get(pos))[0];
					newVal[1] = ((String[]) hashMapVal.get(pos))[1];
					newVal[3] = ((String[]) hashMapVal.get(pos))[3];
				}
				hashMapVal.put(pos, newVal);
			} else if (val.startsWith(OID_ROUTING_SELECTED[3])) {
				String pos = val.substring(OID_ROUTING_SELECTED[3].length());
				String[] newVal = new String[4];
				newVal[3] = SNMPClient.getValue(target, cd, val);
				String[] exists = (String[]) hashMapVal.get(pos);
				if (exists != null) {
					newVal[0] = ((String[]) hashMapVal.get(pos))[0];
					newVal[1] = ((String[]) hashMapVal.get(pos))[1];
					newVal[2] = ((String[]) hashMapVal.get(pos))[2];
				}
				hashMapVal.put(pos, newVal);
			}

		}
		// Each output row is looked up by its index in the map; slots whose column never appeared
		// for that index stay null.
		int sizelistIPAddress = listIPAddress.size();
		String[][] tabRoute = new String[sizelistIPAddress][5];
		for (int j = 0; j < sizelistIPAddress; j++) {
			tabRoute[j][0] = new String();
			tabRoute[j][0] = (String) listIPAddress.get(j);
			for (int k = 0; k < 4; ++k) {
				tabRoute[j][k + 1] = new String();
				tabRoute[j][k + 1] = ((String[]) hashMapVal.get((String) listIPAddress
						.get(j)))[k];
			}

		}
		Object[] objRoute = { "snmp", "ROUTE", tabRoute };
		deviceProperties.add(objRoute);
	}

	/**
	 * Uses the same walk-and-merge scheme as the routing table, over OID_IP_ADDRESS, to produce an
	 * IPADDRESS entry of String[n][5] rows with the index in column 0.
	 */
	private void getIPAddressPropertiesViaSNMP(
			Collection<Object> deviceProperties, String target,
			SNMPCredentialData cd) {
		ArrayList<String> listIPAddress = new ArrayList<String>();
		HashMap<String, String[]> hashMapVal = new HashMap<String, String[]>();
		Hashtable htTEST = SNMPClient.getTree(target, cd, OID_IP_ADDRESS);
		Enumeration em = htTEST.keys();
		while (em.hasMoreElements()) {
			String val = em.nextElement().toString();
			if (val.startsWith(OID_IP_ADDRESS_SELECTED[0])) {
				String pos = val
						.substring(OID_IP_ADDRESS_SELECTED[0].length());
				// Rows exist only for indices found in the first selected column, in the
				// enumeration order of the walked Hashtable.
				listIPAddress.add(pos);
				String[] newVal = new String[4];
				newVal[0] = SNMPClient.getValue(target, cd, val);
				String[] exists = (String[]) hashMapVal.get(pos);
				if (exists != null) {
					newVal[1] = ((String[]) hashMapVal.get(pos))[1];
					newVal[2] = ((String[]) hashMapVal.get(pos))[2];
					newVal[3] = ((String[]) hashMapVal.get(pos))[3];
				}
				hashMapVal.put(pos, newVal);
			} else if (val.startsWith(OID_IP_ADDRESS_SELECTED[1])) {
				String pos = val
						.substring(OID_IP_ADDRESS_SELECTED[1].length());
				String[] newVal = new String[4];
				newVal[1] = SNMPClient.getValue(target, cd, val);
				String[] exists = (String[]) hashMapVal.get(pos);
				if (exists != null) {
					newVal[0] = ((String[]) hashMapVal.get(pos))[0];
					newVal[2] = ((String[]) hashMapVal.get(pos))[2];
					newVal[3] = ((String[]) hashMapVal.get(pos))[3];
				}
				hashMapVal.put(pos, newVal);
			} else if (val.startsWith(OID_IP_ADDRESS_SELECTED[2])) {
				String pos = val
						.substring(OID_IP_ADDRESS_SELECTED[2].length());
				String[] newVal = new String[4];
				newVal[2] = SNMPClient.getValue(target, cd, val);
				String[] exists = (String[]) hashMapVal.get(pos);
				if (exists != null) {
					newVal[0] = ((String[]) hashMapVal.get(pos))[0];
					newVal[1] = ((String[]) hashMapVal.get(pos))[1];
					newVal[3] = ((String[]) hashMapVal.get(pos))[3];
				}
				hashMapVal.put(pos, newVal);
			} else if (val.startsWith(OID_IP_ADDRESS_SELECTED[3])) {
				String pos = val
						.substring(OID_IP_ADDRESS_SELECTED[3].length());
				String[] newVal = new String[4];
				newVal[3] = SNMPClient.getValue(target, cd, val);
				String[] exists = (String[]) hashMapVal.get(pos);
				if (exists != null) {
					newVal[0] = ((String[]) hashMapVal.get(pos))[0];
					newVal[1] = ((String[]) hashMapVal.get(pos))[1];
					newVal[2] = ((String[]) hashMapVal.get(pos))[2];
				}
				hashMapVal.put(pos, newVal);
			}

		}
		// Cells whose column never appeared for an index stay null in the output.
		int sizelistIPAddress = listIPAddress.size();
		String[][] tabIPAddress = new String[sizelistIPAddress][5];
		for (int j = 0; j < sizelistIPAddress; j++) {
			tabIPAddress[j][0] = new String();
			tabIPAddress[j][0] = (String) listIPAddress.get(j);
			for (int k = 0; k < 4; ++k) {
				tabIPAddress[j][k + 1] = new String();
				tabIPAddress[j][k + 1] = ((String[]) hashMapVal.get((String) listIPAddress
						.get(j)))[k];
			}

		}
		Object[] objRoute = { "snmp", "IPADDRESS", tabIPAddress };
		deviceProperties.add(objRoute);
	}

	/**
	 * Reads three scalar values from the OID_SUMMARY walk into a three-slot array. A slot whose
	 * OID is absent from the walk stays null, and the array is added even when all three slots are
	 * null.
	 */
	private void getSummaryPropertiesViaSNMP(
			Collection<Object> deviceProperties, String target,
			SNMPCredentialData cd) {
		String[] tabSummary = new String[3];
		Hashtable htTEST = SNMPClient.getTree(target, cd, OID_SUMMARY);
		Enumeration em = htTEST.keys();
		while (em.hasMoreElements()) {
			String val = em.nextElement().toString();
			// Because the selected OIDs are full instance OIDs, startsWith here in effect matches
			// that exact key or a key that extends it.
			if (val.startsWith(OID_SUMMARY_SELECTED[0])) {
				tabSummary[0] = new String();
				tabSummary[0] = SNMPClient.getValue(target, cd, val);
			} else if (val.startsWith(OID_SUMMARY_SELECTED[1])) {
				tabSummary[1] = new String();
				tabSummary[1] = SNMPClient.getValue(target, cd, val);
			} else if (val.startsWith(OID_SUMMARY_SELECTED[2])) {
				tabSummary[2] = new String();
				tabSummary[2] = SNMPClient.getValue(target, cd, val);
			}
		}
		Object[] objRoute = { "snmp", "SUMMARY", tabSummary };
		deviceProperties.add(objRoute);
	}

	/**
	 * Produces a POWER_SUPPLY table of String[n][2] rows, one per key under OID_POWER_SUPPLY,
	 * holding the supply number and the value fetched again with getValue. An empty walk yields a
	 * zero-row table, which is still added.
	 */
	private void getPowerSupplyStatusViaSNMP(
			Collection<Object> deviceProperties, String target,
			SNMPCredentialData cd) {
		String[] tabSummary = new String[3];
		Hashtable htTEST = SNMPClient.getTree(target, cd, OID_POWER_SUPPLY);
		Enumeration em = htTEST.keys();
		ArrayList<String> powerSupplyList = new ArrayList<String>();
		while (em.hasMoreElements()) {
			String val = em.nextElement().toString();
			powerSupplyList.add(val);
		}
		int powerSupplySize = powerSupplyList.size();
		String[][] powerSupplyTab = new String[powerSupplySize][2];
		// Supplies are numbered by their OID index; rows come in the tree's enumeration order.
		for (int i = 0; i < powerSupplySize; ++i) {
			powerSupplyTab[i][0] = new String();
			// The +1 skips the dot after the base: a key equal to OID_POWER_SUPPLY followed by .2
			// gives supply number 2, and a deeper key ending in .1.1 would give 1.1.
			powerSupplyTab[i][0] = powerSupplyList.get(i).substring(OID_POWER_SUPPLY.length() + 1);
			powerSupplyTab[i][1] = new String();
			powerSupplyTab[i][1] = SNMPClient.getValue(target, cd,
					(String) powerSupplyList.get(i));
		}
		Object[] objRoute = { "snmp", "POWER_SUPPLY", powerSupplyTab };
		deviceProperties.add(objRoute);
	}

	/**
	 * Decodes one scalar into six fan status rows. When the OID is missing (null or the literal
	 * noSuchObject), the method returns without adding any FAN entry, so consumers must accept
	 * that the entry can be absent.
	 */
	private void getFanStatusViaSNMP(Collection<Object> deviceProperties,
			String target, SNMPCredentialData cd) {
		String noSuchObject = "noSuchObject";
		String value = SNMPClient.getValue(target, cd, OID_FAN);
		if ((value == null) || (value.equals(noSuchObject)))
			return;

		// The value is parsed as a decimal integer; a non-numeric reply throws
		// NumberFormatException, which reaches the catch in getPropertiesViaSNMP and skips the
		// later phases.
		String fanState = Integer.toBinaryString(Integer.valueOf(value))
				.toString();
		// pad with leading zeros so that every fan has a status bit
		while (fanState.length() < 6) {
			fanState = "0" + fanState;
		}
		char[] fanStateChr = fanState.toCharArray();
		String[][] tabFan = new String[6][2];
		int fanStateLength = fanState.length();
		int iter = 0;
		int bitsToCheck = 6;
		// Walks the last six characters right to left, so fan 1 is the lowest bit. Value 5 gives
		// 101, padded to 000101, so fans 1 to 6 get 1, 0, 1, 0, 0, 0; for values above 63 the
		// higher bits are ignored.
		for (int i = fanStateLength - 1; i >= fanStateLength - bitsToCheck; --i) {
			tabFan[iter][0] = new String();
			tabFan[iter][0] = Integer.toString(iter + 1);
			tabFan[iter][1] = new String();
			tabFan[iter][1] = Character.toString(fanStateChr[i]);
			++iter;
		}

		Object[] objRoute = { "snmp", "FAN", tabFan };
		deviceProperties.add(objRoute);
	}

	private void getSoftwareImageVersionViaSNMP(
			Collection<Object> deviceProperties, String target,
			SNMPCredentialData cd) {
		// The version goes in as a plain String rather than an array, and whatever getValue
		// returns, including null, is added as is.
		String softwareVersion = SNMPClient.getValue(target, cd,
				OID_SOFTWARE_VERSION);
		Object[] objRoute = { "snmp", "SOFTWARE_VERSION", softwareVersion };
		deviceProperties.add(objRoute);
	}

	/**
	 * Builds the MPLS_TABLE entry with the same walk-and-merge scheme, but with six columns and
	 * without the index in the output, so each row is String[6].
	 */
	private void getMPLSTableViaSNMP(Collection<Object> deviceProperties,
			String target, SNMPCredentialData cd) {
		ArrayList<String> list = new ArrayList<String>();
		HashMap<String, String[]> hashMapVal = new HashMap<String, String[]>();
		Hashtable htTEST = SNMPClient.getTree(target, cd, OID_MPLS_TABLE);
		Enumeration em = htTEST.keys();
		while (em.hasMoreElements()) {
			String val = em.nextElement().toString();
			if (val.startsWith(OID_MPLS_TABLE_SELECTED[0])) {
				String pos = val
						.substring(OID_MPLS_TABLE_SELECTED[0].length());
				// As in the other tables, only first-column matches create output rows; indices
				// seen only in other columns are dropped from the result.
				list.add(pos);
				String[] newVal = new String[6];
				newVal[0] = SNMPClient.getValue(target, cd, val);
				String[] exists = (String[]) hashMapVal.get(pos);
				if (exists != null) {
					newVal[1] = ((String[]) hashMapVal.get(pos))[1];
					newVal[2] = ((String[]) hashMapVal.get(pos))[2];
					newVal[3] = ((String[]) hashMapVal.get(pos))[3];
					newVal[4] = ((String[]) hashMapVal.get(pos))[4];
					newVal[5] = ((String[]) hashMapVal.get(pos))[5];
				}
				hashMapVal.put(pos, newVal);
			} else if (val.startsWith(OID_MPLS_TABLE_SELECTED[1])) {
				String pos = val
						.substring(OID_MPLS_TABLE_SELECTED[1].length());
				String[] newVal = new String[6];
				newVal[1] = SNMPClient.getValue(target, cd, val);
				String[] exists = (String[]) hashMapVal.get(pos);
				if (exists != null) {
					newVal[0] = ((String[]) hashMapVal.get(pos))[0];
					newVal[2] = ((String[]) hashMapVal.get(pos))[2];
					newVal[3] = ((String[]) hashMapVal.get(pos))[3];
					newVal[4] = ((String[]) hashMapVal.get(pos))[4];
					newVal[5] = ((String[]) hashMapVal.get(pos))[5];
				}
				hashMapVal.put(pos, newVal);
			} else if (val.startsWith(OID_MPLS_TABLE_SELECTED[2])) {
				String pos = val
						.substring(OID_MPLS_TABLE_SELECTED[2].length());
				String[] newVal = new String[6];
				newVal[2] = SNMPClient.getValue(target, cd, val);
				String[] exists = (String[]) hashMapVal.get(pos);
				if (exists != null) {
					newVal[0] = ((String[]) hashMapVal.get(pos))[0];
					newVal[1] = ((String[]) hashMapVal.get(pos))[1];
					newVal[3] = ((String[]) hashMapVal.get(pos))[3];
					newVal[4] = ((String[]) hashMapVal.get(pos))[4];
					newVal[5] = ((String[]) hashMapVal.get(pos))[5];
				}
				hashMapVal.put(pos, newVal);
			} else if (val.startsWith(OID_MPLS_TABLE_SELECTED[3])) {
				String pos = val
						.substring(OID_MPLS_TABLE_SELECTED[3].length());
				String[] newVal = new String[6];
				newVal[3] = SNMPClient.getValue(target, cd, val);
				String[] exists = (String[]) hashMapVal.get(pos);
				if (exists != null) {
					newVal[0] = ((String[]) hashMapVal.get(pos))[0];
					newVal[1] = ((String[]) hashMapVal.get(pos))[1];
					newVal[2] = ((String[]) hashMapVal.get(pos))[2];
					newVal[4] = ((String[]) hashMapVal.get(pos))[4];
					newVal[5] = ((String[]) hashMapVal.get(pos))[5];
				}
				hashMapVal.put(pos, newVal);
			} else if (val.startsWith(OID_MPLS_TABLE_SELECTED[4])) {
				String pos = val
						.substring(OID_MPLS_TABLE_SELECTED[4].length());
				String[] newVal = new String[6];
				newVal[4] = SNMPClient.getValue(target, cd, val);
				DeviceDTO dev = this.getCoreReference().getDeviceData(
						newVal[4]);
				if (dev != null) {
					String devName = dev.getName();
					newVal[4] = addDeviceName(newVal[4], devName);
				}
				String[] exists = (String[]) hashMapVal.get(pos);
				if (exists != null) {
					newVal[0] = ((String[]) hashMapVal.get(pos))[0];
					newVal[1] = ((String[]) hashMapVal.get(pos))[1];
					newVal[2] = ((String[]) hashMapVal.get(pos))[2];
					newVal[3] = ((String[]) hashMapVal.get(pos))[3];
					newVal[5] = ((String[]) hashMapVal.get(pos))[5];
				}
				hashMapVal.put(pos, newVal);
			} else if (val.startsWith(OID_MPLS_TABLE_SELECTED[5])) {
				String pos = val
						.substring(OID_MPLS_TABLE_SELECTED[5].length());
				String[] newVal = new String[6];
				newVal[5] = SNMPClient.getValue(target, cd, val);
				String[] exists = (String[]) hashMapVal.get(pos);
				if (exists != null) {
					newVal[0] = ((String[]) hashMapVal.get(pos))[0];
					newVal[1] = ((String[]) hashMapVal.get(pos))[1];
					newVal[2] = ((String[]) hashMapVal.get(pos))[2];
					newVal[3] = ((String[]) hashMapVal.get(pos))[3];
					newVal[4] = ((String[]) hashMapVal.get(pos))[4];
				}
				hashMapVal.put(pos, newVal);
			}
		}
		int sizelist = list.size();
		String[][] tabMPLS = new String[sizelist][6];
		for (int j = 0; j < sizelist; ++j) {
			for (int k = 0; k < 6; ++k) {
				tabMPLS[j][k] = new String();
				tabMPLS[j][k] = ((String[]) hashMapVal.get((String) list.get(j)))[k];
			}
		}
		Object[] objRoute = { "snmp", "MPLS_TABLE", tabMPLS };
		deviceProperties.add(objRoute);
	}

	/**
	 * Builds HOP_TABLE as a String[] with one string per hop list; each hop is rendered as dotted
	 * decimal and the hops are joined with " - ".
	 */
	private void getMPLSHopTableViaSNMP(Collection<Object> deviceProperties,
			String target, SNMPCredentialData cd) {
		ArrayList<String> oidList = new ArrayList<String>();
		HashMap<String, ArrayList<String>> hashMapVal = new HashMap<String, ArrayList<String>>();
		Hashtable htTEST = SNMPClient.getTree(target, cd, OID_HOP_TABLE);

		// Keys are sorted as strings, not numerically, so a hop ending in .10 sorts before one
		// ending in .2; the order within each hop list follows this sort.
		ArrayList<String> oids = new ArrayList<String>(htTEST.keySet());
		Collections.sort(oids);

		Iterator<String> it = oids.iterator();
		String val;
		while (it.hasNext()) {
			val = it.next();
			if (val.startsWith(OID_HOP_TABLE_SELECTED[0])) {
				// The group key is the OID up to and including its last dot, so keys ending in .1,
				// .2 and .3 under one prefix fall into one list; oidList keeps the groups in
				// first-seen, and therefore sorted, order.
				int lastDotPos = val.lastIndexOf(".");
				String substr = val.substring(0, lastDotPos + 1);
				if (val.startsWith(substr)) {
					String newV = SNMPClient.getValue(target, cd, val);
					ArrayList<String> exists = (ArrayList<String>) hashMapVal
							.get(substr);
					if (exists != null) {
						ArrayList<String> al = hashMapVal.get(substr);
						al.add(newV);
						hashMapVal.remove(substr);
						hashMapVal.put(substr, al);
					} else {
						oidList.add(substr);
						ArrayList<String> al = new ArrayList<String>();
						al.add(newV);
						hashMapVal.put(substr, al);
					}

				}
			}
		}

		String[] tab = new String[oidList.size()];
		for (int i = 0; i < oidList.size(); ++i) {
			tab[i] = new String();
			ArrayList<String> oidArrayList = hashMapVal
					.get(oidList.get(i));
			String hopTable = new String();
			hopTable = "";
			for (int j = 0; j < oidArrayList.size(); ++j) {
				String IPAddress = convertHexToDec(oidArrayList.get(j)
						.toString());
				DeviceDTO dev = this.getCoreReference().getDeviceData(
						IPAddress);
				if (dev != null) {
					String devName = dev.getName();
					IPAddress = addDeviceName(IPAddress, devName);
				}
				if (hopTable.length() == 0) {
					hopTable = hopTable + IPAddress;
				} else {
					hopTable = hopTable + " - " + IPAddress;
				}
			}
			tab[i] = hopTable;
		}
		Object[] objRoute = { "snmp", "HOP_TABLE", tab };
		deviceProperties.add(objRoute);
	}

	private static String addDeviceName(String deviceIPAddress, String deviceName) {
		return deviceIPAddress + " (" + deviceName + ")";
	}

	/**
	 * Converts colon-separated hex parts into dot-separated decimal parts, so c0:a8:1:fe gives
	 * 192.168.1.254. Any number of parts is accepted, so a six-part value yields six decimal
	 * numbers.
	 */
	private static String convertHexToDec(String hexStr) {
		// Null or empty input and any parse failure, such as a part like zz, all end in the ???
		// placeholder; a parse failure is logged and its stack trace printed, but not rethrown.
		if ((hexStr != null) && (!hexStr.equals(""))) {
			String decStr = "";
			try {
				String delim = ":";
				String[] temp = hexStr.split(delim);

				for (int i = 0; i < temp.length; ++i) {
					String decStrTmp = Integer.toString(Integer.parseInt(
							temp[i].toString(), 16));
					if (decStr.length() == 0)
						decStr = decStr + decStrTmp;
					else {
						decStr = decStr + "." + decStrTmp;
					}

				}

				return decStr;
			} catch (Exception e) {
				logger.error("Exception occured while converting hex address to dec address for address:"
						+ hexStr);
				e.printStackTrace();
			}
		}
		return "???";
	}

	/**
	 * Loading device properties
	 */
	@Override
	public Collection<Object> loadDevicePropertiesData(Object device) {
		// The argument is cast to DeviceDTO, so any other type throws ClassCastException before
		// any SNMP work. The returned list holds the tagged entries in phase order and may end
		// with the error triple.
		logger.info("Load Device Properties Data");
		ArrayList<Object> deviceProperties = new ArrayList<Object>();

		logger.info("Getting device properties data via SNMP...");
		getPropertiesViaSNMP((DeviceDTO) device, deviceProperties);

		logger.info("Load Device Properties Data - DONE.");
		return deviceProperties;
	}

	/**
	 * Saving device properties
	 */
	@Override
	public Collection<Object> saveDevicePropertiesData(Object device,
			Collection<String> properties) {
		logger.info("Save Device Properties Data");
		ArrayList<Object> deviceProperties = new ArrayList<Object>();

		logger.info("Save Device Properties Data - DONE.");
		return deviceProperties;
	}

	/**
	 * To use the LocalActionSupport interface
	 */
	@Override
	public Object executeLocalAction(String action) {
		Object response;
		DeviceDTO dev = null;
		LocalActionResponseDTO localActionDTO = new LocalActionResponseDTO(
				true, null, null, dev);
		// Matching is by prefix, and only the text between the first and second colon is used. An
		// action with no colon throws ArrayIndexOutOfBoundsException, and any other action returns
		// null instead of a response object.
		if (action.startsWith(LOCAL_ACTIONS[0])) {
			String[] parts = action.split(":");

			response = this.getCoreReference().getDeviceData(parts[1]);
			localActionDTO.setResult((DeviceDTO) response);
			return localActionDTO;
		} else {
			response = null;
		}

		return response;
	}

	/**
	 * Returns a fresh instance bound to this instance's core reference; constructing it runs the
	 * counter template, sensor and counter registration again for that new instance.
	 */
	@Override
	public NetIronXMRDevice discoverDevice(String ipAddress) {
		return new NetIronXMRDevice(getCoreReference(), null, null);
	}

	/**
	 * Accepts every device.
	 */
	@Override
	public boolean checkConditions(DeviceDTO device) {
		return true;
	}

	/**
	 * Arrays.asList gives a fixed-size list backed by LOCAL_ACTIONS, so callers cannot add or
	 * remove entries.
	 */
	@Override
	public Collection<String> getLocalActions() {
		return Arrays.asList(LOCAL_ACTIONS);
	}

	/**
	 * Returns a new empty list on each call.
	 */
	@Override
	public Collection<ManagedObjectSpecificDataDTO> getMoSpecificData() {
		Collection<ManagedObjectSpecificDataDTO> result = new ArrayList<ManagedObjectSpecificDataDTO>();
		return result;
	}

	@Override
	public void detailsDiscover(ManagedObjectDTO mo, SNMPCredentialData cd) {
		// Acts only when mo is an IPDeviceDTO linked to a DeviceDTO; other managed objects are
		// left untouched. Two trees are walked with the given credential and reduced to
		// interface-index keys, then each interface of the device is updated in place.
		try {

			if ((mo instanceof IPDeviceDTO)
					&& (((IPDeviceDTO) mo).getNmsDevice() != null)) {
				IPDeviceDTO ipDevice = (IPDeviceDTO) mo;
				DeviceDTO plainDevice = ipDevice.getNmsDevice();

				Hashtable<String, String> ifaceNames = SNMPClient.getTree(
						"udp:" + plainDevice.getAddress() + "/" + cd.snmpPort,
						cd, SN_SW_IF_NAME);

				// After reduction, a key such as SN_SW_IF_NAME followed by .12 becomes just 12;
				// interfaces are matched below through String.valueOf of their index.
				ifaceNames = cutIfaceIndexFromKeys(ifaceNames);

				Hashtable<String, String> ifaceAssets = SNMPClient.getTree(
						"udp:" + plainDevice.getAddress() + "/" + cd.snmpPort,
						cd, SN_SW_IF_DESCR);

				ifaceAssets = cutIfaceIndexFromKeys(ifaceAssets);

				Iterator<IPInterfaceDTO> ifaceIterator = ipDevice
						.getInterfaces().iterator();
				while (ifaceIterator.hasNext()) {

					IPInterfaceDTO iface = ifaceIterator.next();

					String snSwIfName = (String) ifaceNames.get(String
							.valueOf(iface.getIndex()));

					// Without a name from the SN_SW_IF_NAME tree, the description falls back to
					// the interface's address, a space and its description. When getIpAddress
					// returns null, an address entry with an empty string is added first, and the
					// address set is created if it is null.
					if ((snSwIfName == null) || (snSwIfName.equals(""))) {
						if (iface.getIpAddress() == null) {
							if (iface.getIpAddresses() == null) {
								iface.setIpAddresses(new HashSet<IPInterfaceAddressDTO>());
							}
							IPInterfaceAddressDTO address = new IPInterfaceAddressDTO();
							address.setIpAddress("");
							iface.getIpAddresses().add(address);
						}
						String ifaceDesc = iface.getIpAddress() + " "
								+ iface.getDescription();
						iface.setInterfaceDesc(ifaceDesc);
					} else {
						iface.setInterfaceDesc(snSwIfName);
					}

					// Asset info is overwritten only when the second tree has a non-empty value
					// for this index; otherwise any earlier asset info stays.
					String snSwIfDescr = (String) ifaceAssets.get(String
							.valueOf(iface.getIndex()));
					if ((snSwIfDescr != null) && (!snSwIfDescr.equals("")))
						iface.setAssetInfo(snSwIfDescr);
				}
			}
		} catch (Throwable t) {
			// Any failure is logged and swallowed; interfaces updated before it keep their
			// changes, and the rest stay as they were.
			logger.error(t, t);
		}
	}

	/**
	 * Re-keys a walked table by the last dot-separated component of each OID and drops entries
	 * with null or empty values. A null map gives an empty result, and when two keys end in the
	 * same component, the one iterated later wins.
	 */
	protected Hashtable<String, String> cutIfaceIndexFromKeys(
			Hashtable<String, String> map) {
		Hashtable<String, String> result = new Hashtable<String, String>();
		Iterator<Map.Entry<String, String>> mapIterator = null;
		String ifaceIndex = null;
		Map.Entry<String, String> mapEntry = null;
		String[] indexes = null;

		if (map != null) {
			mapIterator = map.entrySet().iterator();
			while (mapIterator.hasNext()) {
				mapEntry = mapIterator.next();
				// don't load empty values
				if ((mapEntry.getValue() == null)
						|| (mapEntry.getValue().equals("")))
					continue;
				// A key made only of dots splits into zero parts and is skipped by the length
				// check.
				indexes = mapEntry.getKey().split("\\.");
				if ((indexes != null) && (indexes.length > 0)) {
					ifaceIndex = indexes[indexes.length - 1];
					result.put(ifaceIndex, mapEntry.getValue());
				}
			}
		}

		return result;
	}

	/**
	 * Static hooks that report success and do nothing else.
	 */
	public static boolean pluginInitialize() {
		return true;
	}

	public static boolean pluginFinalize() {
		return true;
	}

	@Override
	public String getDeviceClass() {
		// DEVICE_CLASS is computed from this class, so a subclass still reports this class's name
		// unless it overrides the method.
		return DEVICE_CLASS;
	}

	@Override
	public String getDeviceType() {
		return DEVICE_TYPE;
	}

	@Override
	public String getJarFile() {
		return JAR_FILE;
	}

	@Override
	public String[][] getOidMapping() {
		// Returns the shared static table itself, so a caller's changes affect every instance.
		// Each row holds a number, a display name, an OID pattern ending in .* and a category; the
		// specific patterns come before the catch-all pattern in the last row.
		return defaultOidMapping;
	}

	@Override
	public Collection<CounterTemplateDTO> getCommonCounterTemplatesV2() {
		// Returns null rather than an empty collection, so callers must check for null.
		return null;
	}

	@Override
	public Collection<CounterTemplateDTO> getDeviceCounterTemplatesV2() {
		// Creates a new list of four SNMP counter templates on each call. They share every
		// argument except name, unit string and OID, and the second one reports in the unit %/100.
		Collection<CounterTemplateDTO> result = new ArrayList<CounterTemplateDTO>();

		result.add(CounterHelper.makeSNMPCounterTemplate(
				"Management CPU utilization", -1, -1, -1, -1, 0.0F, 0.0F,
				0.0F, 0.0F, 0, 1, "15", "%", 300000, "1.3.6.1.4.1.1991.1.1.2.1.52.0",
				"oid", false, true));
		result.add(CounterHelper.makeSNMPCounterTemplate(
				"CPU utilization", -1, -1, -1, -1, 0.0F, 0.0F,
				0.0F, 0.0F, 0, 1, "15", "%/100", 300000, "1.3.6.1.4.1.1991.1.1.2.11.1.1",
				"oid", false, true));
		result.add(CounterHelper.makeSNMPCounterTemplate(
				"Dynamic memory utilization", -1, -1, -1, -1, 0.0F, 0.0F,
				0.0F, 0.0F, 0, 1, "15", "%", 300000, "1.3.6.1.4.1.1991.1.1.2.1.53.0",
				"oid", false, true));
		result.add(CounterHelper.makeSNMPCounterTemplate(
				"Dynamic memory utilization 09.1.02 and 07.8.00", -1, -1, -1, -1, 0.0F, 0.0F,
				0.0F, 0.0F, 0, 1, "15", "%", 300000, "1.3.6.1.4.1.1991.1.1.2.12.4.1.0",
				"oid", false, true));
		return result;
	}
}
