/*
 * Acts as a plugin for UPS devices reached over SNMP. On construction it registers sensors and
 * counters, and it maps OID prefixes to this device type. It also reads device properties and
 * builds counter templates. loadDevicePropertiesData drives getPropertiesViaSNMP, which fetches
 * sixteen scalar values named by PARAMS and then reads four UPS-MIB tables through
 * prepareOidsForTable and the two table readers. Every property is appended to one shared list as
 * a String array whose first cell is "snmp", or "pluginError" when the scalar read fails. Values
 * the device gives in tenths are divided by ten in prepareUnits, and the counter templates wrap
 * the matching OIDs in a division by ten.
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
import com.brireria.eNetworkManagementSystem.core.sensor.InterfacesSensor;
import com.brireria.eNetworkManagementSystem.enums.CounterCategoryEnum;
import com.brireria.eNetworkManagementSystem.enums.CounterTypeEnum;
import com.brireria.eNetworkManagementSystem.enums.CredentialType;
import com.brireria.eNetworkManagementSystem.enums.SensorCategoryEnum;
import com.brireria.eNetworkManagementSystem.enums.SensorTypeEnum;
import com.brireria.eNetworkManagementSystem.module.CounterTemplateProvider;
import com.brireria.eNetworkManagementSystem.module.ICoreModule;
import com.brireria.eNetworkManagementSystem.module.IPluginDevice;
import com.brireria.eNetworkManagementSystem.module.OIDMapperAware;
import com.brireria.eNetworkManagementSystem.module.Plugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Each instance carries its own sensor and counter sets, filled by both constructors;
 * discoverDevice returns a fresh instance that shares this one's core reference.
 */
public class GenericUPSDevice extends Plugin implements OIDMapperAware,
		IPluginDevice, CounterTemplateProvider {

	protected static final long serialVersionUID = 1L;
	protected final static Logger logger = Logger
			.getLogger(GenericUPSDevice.class);

	/**
	 * Both names derive from the class itself, so they follow a class rename; DEVICE_TYPE also
	 * prefixes the two .swf resource names passed to Plugin.
	 */
	protected final static String DEVICE_CLASS = GenericUPSDevice.class
			.getName();
	protected final static String DEVICE_TYPE = GenericUPSDevice.class
			.getSimpleName();
	protected final static String JAR_FILE = "generic-ups-module.jar";

	protected final static String DEVICE_NAME = "Generic UPS";
	protected final static String DEVICE_DESCRIPTION = "Generic UPS Device";

	/**
	 * Each row pairs a display label with an OID prefix, and the first and last columns hold the
	 * same value in every row. getOidMapping hands out this array itself, so a change to it is
	 * seen by every caller.
	 */
	protected static String[][] defaultOidMapping = {
			{"1", "ADICOM GenericUPS", ".1.3.6.1.4.1.4555.1.1.5", "Device"},
			{"1", "CyberPower GenericUPS", ".1.3.6.1.4.1.3808.", "Device"},
			{"1", "LAN MASTERYS", ".1.3.6.1.4.1.4555.1.1.3", "Device"},
			{"1", "Liebert 10 KVA", ".1.3.6.1.4.1.476.1.42", "Device"},
			{"1", "Liebert GenericUPS", ".1.3.6.1.4.1.476", "Device"},
			{"1", "MGE GenericUPS", ".1.3.6.1.4.1.705.", "Device"},
			{"1", "Minuteman GenericUPS", ".1.3.6.1.4.1.17420.", "Device"},
			{"1", "NET VISION", ".1.3.6.1.4.1.4555.1.1.1", "Device"},
			{"1", "Powerware 9390", "1.3.6.1.4.1.534.1.1.2.0", "Device"},
			{"1", "Powerware GenericUPS", ".1.3.6.1.4.1.534.1", "Device"},
			{"1", "TrippLite GenericUPS", ".1.3.6.1.4.1.850.1", "Device"},
			{"1", "GenericUPSV4", ".1.3.6.1.4.1.2254.2.4", "Device" },
			{"1", "Valere DC Power Plant", ".1.3.6.1.4.1.13858.", "Device" }
																};

	/**
	 * Entry i names the value read from GENERAL_OIDS[i], so both arrays must keep the same length
	 * and order; for example index 13, batteryVoltage, labels .1.3.6.1.2.1.33.1.2.5.0.
	 */
	protected static final String[] PARAMS = { "name","description",
		"location", "uptime", "identManufacturer", "identModel",
		"identSoftwareVersion", "identAgentSoftwareVersion", "identName",
		"batteryStatus", "timeOnBattery",
		"estimatedMinutesRemaining", "estimatedChargeRemaining",
		"batteryVoltage", "batteryCurrent", "batteryTemperature" };

	/**
	 * Each value becomes the second cell of every row of its table. The first three also choose
	 * the scaling branch in getSnmpTableIntoStructuresMetrics, so renaming one changes which
	 * columns are divided by ten.
	 */
	public final static String[] TPARAMS = { "input", // UPS Input
			"output", // UPS Output
			"bypass", // UPS Bypass
			"alarms" // the list of pending active alarm conditions

	};
	
	// UPS-MIB oid's
	protected static final String[] GENERAL_OIDS = {
			".1.3.6.1.2.1.1.5.0", // sysname
			".1.3.6.1.2.1.1.1.0", // sysdescription
			".1.3.6.1.2.1.1.6.0", // syslocation
			".1.3.6.1.2.1.1.3.0", // system uptime
			".1.3.6.1.2.1.33.1.1.1.0", // identManufacturer
			".1.3.6.1.2.1.33.1.1.2.0", // identModel
			".1.3.6.1.2.1.33.1.1.3.0", // identSoftwareVersion
			".1.3.6.1.2.1.33.1.1.4.0", // identAgentSoftwareVersion
			".1.3.6.1.2.1.33.1.1.5.0", // identName
			".1.3.6.1.2.1.33.1.2.1.0", // batteryStatus
			".1.3.6.1.2.1.33.1.2.2.0", // timeOnBattery
			".1.3.6.1.2.1.33.1.2.3.0", // estimatedMinutesRemaining
			".1.3.6.1.2.1.33.1.2.4.0", // estimatedChargeRemaining
			".1.3.6.1.2.1.33.1.2.5.0", // batteryVoltage
			".1.3.6.1.2.1.33.1.2.6.0", // batteryCurrent
			".1.3.6.1.2.1.33.1.2.7.0" // batteryTemperature
	};
	
	// UPS-MIB table entry oid's
	protected static final String[] GENERAL_TABLE_OIDS = {
		"1.3.6.1.2.1.33.1.3.3.1",  /*upsInputTable*/
		"1.3.6.1.2.1.33.1.4.4.1",  /*upsOutputTable*/
		"1.3.6.1.2.1.33.1.5.3.1",  /*upsBypassTable*/
		"1.3.6.1.2.1.33.1.6.2.1"   /*upsAlarmTable*/
	};

	/**
	 * Registers sensors and counters without display data; the superclass's no-argument
	 * constructor runs first, and the fields that the init methods use must be ready by then.
	 */
	public GenericUPSDevice() {
		initializeSensors();
		initializeCounters();
	}

	/**
	 * Hands the name, description, two .swf names built from DEVICE_TYPE and two icon names to
	 * Plugin, then registers sensors and counters on the managers the superclass holds.
	 */
	public GenericUPSDevice(ICoreModule coreReference, Class<?> localActionResponseDTO, Class<?> deviceDTO) {
		super(DEVICE_NAME, DEVICE_DESCRIPTION, DEVICE_TYPE + ".swf", DEVICE_TYPE  + "Locale.swf", 
				"genericUPS.png", "genericUPS_small.png", coreReference);

		initializeSensors();
		initializeCounters();
	}

	/**
	 * Adds the default sets of the basic, SNMP, network-service and advanced categories; the
	 * resource category gets just one InterfacesSensor, registered under IF_STATUS.
	 */
	@Override
	public void initializeSensors() {
		logger.info("Sensor initialization for: " + DEVICE_NAME);
		sensorManager.addDefaultSensors(SensorCategoryEnum.BASIC_SENSORS.getToken());
		sensorManager.addDefaultSensors(SensorCategoryEnum.SNMP_SENSORS.getToken());
		sensorManager.addDefaultSensors(SensorCategoryEnum.NETWORK_SERVICES_SENSORS.getToken());
		sensorManager.add(SensorCategoryEnum.RESOURCE_SENSORS.getToken(), new InterfacesSensor(),
				SensorTypeEnum.IF_STATUS.getToken());
		sensorManager.addDefaultSensors(SensorCategoryEnum.ADVANCED_SENSORS.getToken());
		logger.info("Sensor initialization for: " + DEVICE_NAME
				+ " done.");
	}

	@Override
	public void initializeCounters() {
		logger.info("Counter initialization for: " + DEVICE_NAME);
		// Both counters go into the basic category, one keyed as SNMP and one as JRuby script.
		counterManager.add(CounterCategoryEnum.BASIC_COUNTERS.getToken(), new SnmpCounter(), CounterTypeEnum.SNMP.getToken());
		counterManager.add(CounterCategoryEnum.BASIC_COUNTERS.getToken(), new JRubyScriptCounter(), CounterTypeEnum.JRUBY_SCRIPT.getToken());
	}

	/**
	 * Casts its argument to DeviceDTO, so another type throws ClassCastException. The boolean from
	 * getPropertiesViaSNMP is dropped, so a failed scalar read is visible only as the pluginError
	 * row in the returned list.
	 */
	@Override
	public Collection<Object> loadDevicePropertiesData(Object device) {

		logger.info("Load Device Properties Data");
		ArrayList<Object> deviceProperties = new ArrayList<Object>();

		getPropertiesViaSNMP((DeviceDTO) device, deviceProperties);

		logger.info("Load Device Properties Data - DONE.");

		return deviceProperties;
	}

	/**
	 * Ignores both arguments and returns a new empty list on every call.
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
	 * Returns false only when the scalar read yields null. Failed table reads add no rows but
	 * leave the result true. The default SNMP credential of the device is used, and one target and
	 * one credential object serve all five SNMP requests.
	 */
	@SuppressWarnings("static-access")
	protected boolean getPropertiesViaSNMP(DeviceDTO device,
			ArrayList<Object> deviceProperties) {
		boolean result = true;

		String snmpServerAddr = device.getAddress();

		CredentialDTO deviceCredential = device
				.getDefaultCredentialByType(CredentialType.SNMP);

		SNMPCredentialData cd = new SNMPCredentialData(
				deviceCredential);

		// Builds a target of the form udp:<address>/<port>, taking the port from the credential
		// data.
		String target = "udp:" + snmpServerAddr + '/' + cd.snmpPort;

		logger.info("Reading Device parameters via SNMP for target: " + target);

		// The loop below indexes the returned array by PARAMS position, so it relies on the values
		// coming back in GENERAL_OIDS order.
		String values[] = SNMPClient.getValues(target, cd,
				GENERAL_OIDS, null);
		if (values == null) {
			logger.info("Reading parameters via SNMP - STOPPED (ERROR)");
			// A single error row replaces every other property, so the caller can tell a failed
			// read from a device that lacks some objects.
			deviceProperties.add(new String[] { "pluginError", "error",
					"***ERROR=CONNECTION***" });
			return false;
		}

		// Every PARAMS entry yields a row even when the device lacks the object: null,
		// noSuchInstance and noSuchObject all leave the value cell as the empty string.
		for (int i = 0; i < PARAMS.length; i++) {
			String col0 = "snmp";
			String col1 = PARAMS[i];
			String col2 = "";
			if (values[i] != null
					&& !(values[i].equals("noSuchInstance") || values[i]
							.equals("noSuchObject"))) {
				// Only these two values are divided by ten; for example a raw 548 becomes 54.8,
				// and non-numeric text becomes "-".
				if ( PARAMS[i].equals("batteryVoltage") || PARAMS[i].equals("batteryCurrent") )
					col2 = prepareUnits(values[i]);
				else
					col2 = values[i];
			}
			String obj[] = { col0, col1, col2 };
			deviceProperties.add(obj);
		}

		// Get information about each table
		String[] oids = prepareOidsForTable( GENERAL_TABLE_OIDS[0], 4 );
		String paramName = TPARAMS[0]; // input
		
		getSnmpTableIntoStructuresMetrics( paramName, target,
				cd, snmpServerAddr, oids, deviceProperties);
		
		oids = prepareOidsForTable( GENERAL_TABLE_OIDS[1], 4 );
		paramName = TPARAMS[1]; // output

		getSnmpTableIntoStructuresMetrics( paramName, target,
				cd, snmpServerAddr, oids, deviceProperties);
		
		oids = prepareOidsForTable( GENERAL_TABLE_OIDS[2], 3 );
		paramName = TPARAMS[2]; // bypass
		
		getSnmpTableIntoStructuresMetrics( paramName, target,
				cd, snmpServerAddr, oids, deviceProperties);

		// Get information about the table of alarms
		oids = prepareOidsForTable(GENERAL_TABLE_OIDS[3], 2 );
		// The alarm table goes through the unscaled reader, so its cells are stored as the device
		// returns them.
		paramName = TPARAMS[3];
	
		getSnmpTableIntoStructures(paramName, target, cd, snmpServerAddr, oids,
				deviceProperties);

		logger.info("Reading Device parameters via SNMP - DONE");

		return result;
	}
	
	/**
	 * Reads an SNMP table and adds one property row per table row,
	 * all under a single parameter name.
	 */
	protected boolean getSnmpTableIntoStructures(String paramName,
			String target, SNMPCredentialData cd, String ipAddress,
			String[] oids, ArrayList<Object> deviceProperties) {
		// Returns false and adds nothing when getTable gives null or an empty map; otherwise it
		// returns true after adding one row per map entry.
		boolean result = false;

		// this is now one big table of parameters that needs to be mangled into a DeviceProperty table...
		Map values = SNMPClient.getTable(target, cd, oids, null, null, false );		
		
		if ( values == null || values.size() <= 0 )
			return result;
		
		// Each outer map value is itself a map from column OID to value, one per table row. Rows
		// are added in the outer map's key iteration order.
		Iterator itor = values.keySet().iterator();
		while( itor.hasNext() )
		{
			Map valueEntry = (Map)values.get( itor.next() );
			
			// Cell 0 is "snmp", cell 1 the parameter name and cell 2+i the value for oids[i].
			// Cells for columns missing from a row stay "", so an alarm row with two columns
			// always has four cells.
			String obj[] = new String[2+oids.length];
			for ( int i=0; i < obj.length; i++ )
				obj[i] = "";
			obj[0] = "snmp";
			obj[1] = paramName;
			
			Iterator entryItor = valueEntry.keySet().iterator();
			while( entryItor.hasNext() )
			{
				// Only keys equal to a requested column OID are placed; any other key is ignored.
				String key = (String)entryItor.next();
				String oidValue = (String)valueEntry.get(key);
				
				// it is inefficient, but it will work :)
				for ( int i = 0; i < oids.length; i++ )
					if ( key.equals(oids[i]) )
						obj[2+i] = oidValue ;
			}
			
			deviceProperties.add(obj);
		}
		
		result = true;	
		
		return result;
	}
	
	/*
	 * Same as getSnmpTableIntoStructures, but columns reported in tenths
	 * of a unit by the input, output and bypass tables are scaled.
	 */
	protected boolean getSnmpTableIntoStructuresMetrics(String paramName,
			String target, SNMPCredentialData cd, String ipAddress,
			String[] oids, ArrayList<Object> deviceProperties) {
		// Uses the same row layout and the same empty-result rule as getSnmpTableIntoStructures;
		// only the stored cell values differ.
		boolean result = false;

		// this is now one big table of parameters that needs to be mangled into a DeviceProperty table...
		Map values = SNMPClient.getTable(target, cd, oids, null, null, false );		
		
		if ( values == null || values.size() <= 0 )
			return result;
		
		Iterator itor = values.keySet().iterator();
		while( itor.hasNext() )
		{
			Map valueEntry = (Map)values.get( itor.next() );
			
			String obj[] = new String[2+oids.length];
			for ( int i=0; i < obj.length; i++ )
				obj[i] = "";
			obj[0] = "snmp";
			obj[1] = paramName;
			
			Iterator entryItor = valueEntry.keySet().iterator();
			while( entryItor.hasNext() )
			{
				String key = (String)entryItor.next();
				String oidValue = (String)valueEntry.get(key);
				
				// it is inefficient, but it will work :)
				for ( int i = 0; i < oids.length; i++ )
					if ( key.equals(oids[i]) )
					{
						// Because oids[i] ends in column number i+2, the cell index j equals the
						// column number, so j=2 is column .2.
						int j = 2+i;
						// Input columns 2 and 4 are divided by ten, like the input frequency and
						// current templates that wrap .2 and .4 in /10; columns 3 and 5 are stored
						// raw.
						if(paramName.equals("input")) // input
						{
							switch( j )
							{
								case 2:
									obj[j] = prepareUnits(oidValue);
									break;
								case 3:
									obj[j] = oidValue;
									break;
								case 4:
									obj[j] = prepareUnits( oidValue );
									break;
								case 5:
									obj[j] = oidValue;
									break;
								default:
									break;
							}
						}										
						else if(paramName.equals("output"))// output
						{
							switch( j )
							{
								case 2:
									obj[j] = oidValue;
									break;
								case 3:
									obj[j] = prepareUnits(oidValue);
									break;
								case 4:
									obj[j] = oidValue;
									break;
								case 5:
									obj[j] = oidValue;
									break;
								default:
									break;
							}
						}
						else if( paramName.equals("bypass"))// bypass
						{
							switch( j )
							{
								case 2:
									obj[j] = oidValue;
									break;
								case 3:
									obj[j] = prepareUnits( oidValue );
									break;
								case 4:
									obj[j] = oidValue;
									break;
								default:
									break;
							}
						}
					}
			}
			
			deviceProperties.add(obj);
		}
		
		result = true;	
		
		return result;
	}

	/**
	 * Parses the text, divides it by ten and returns Double.toString of the result: "2305" gives
	 * "230.5" and "50" gives "5.0". Null or non-numeric text is caught and gives "-". Results from
	 * ten million upward come out in E notation.
	 */
	protected static String prepareUnits( String value )
	{
		double k = 0.0;
		try{
			k = Double.parseDouble( value ) / 10.0;
		}catch( Exception e ){
			return "-";
		}

		return Double.toString(k);
	}

	/**
	 * Appends column numbers starting at 2 to the entry OID; for the input entry with a count of 4
	 * it yields the OIDs ending .2, .3, .4 and .5, and a count of 0 yields an empty array.
	 */
	protected String[] prepareOidsForTable( String tableEntryOid, int columnCount )
	{
		String[] oids = new String[columnCount];
		for( int i=0; i<columnCount; i++ )
			oids[i] = tableEntryOid+"."+(2+i); // i+2 because it starts with 2!

		return oids;
	}

	protected int parseInt( String s )
	{
		int result = 0;
		// Unparsable text, null included, raises NumberFormatException here, prints its stack
		// trace and leaves the result at 0.
		try{ result = new Integer(s); } catch(NumberFormatException e){ e.printStackTrace(); }
		return result;
	}
	

	/*+++++++++++++++++++++++++++++++++++++ OIDMapper interface ++++++++++++++++++++++++++++++++++++++++++++++++*/
	@Override
	public String getDeviceClass() {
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


	/*++++++++++++++++++++++++++++++++++++ IPluginDevice interface ++++++++++++++++++++++++++++++++++++++++++++++*/
	@Override
	public GenericUPSDevice discoverDevice(String ipAddress){
		// Does no network probe; the new instance shares this instance's core reference and gets
		// fresh sensor and counter sets from its constructor.
		return new GenericUPSDevice(this.getCoreReference(), null, null);
	}

	/*++++++++++++++++++++++++++++++++++++++++++++++++ PLUGIN methods ++++++++++++++++++++++++++++++++++++++*/
	public static boolean pluginInitialize() {
		return true;
	}

	public static boolean pluginFinalize() {
		return true;
	}

	public String[][] getOidMapping() {
		return defaultOidMapping;
	}

	@Override
	public Collection<CounterTemplateDTO> getCommonCounterTemplatesV2() {
		throw new RuntimeException("not implemented");
	}

	@Override
	public Collection<CounterTemplateDTO> getDeviceCounterTemplatesV2() {
		// Builds a new list on each call with templates for the battery values and for phases L1
		// to L3 of the input, output and bypass tables. The last OID component selects the phase,
		// as in .3.1.3.2 for input voltage L2.
		Collection<CounterTemplateDTO> result = new ArrayList<CounterTemplateDTO>();

		// UPS-MIB oid's

		// upsBatteryInfo
		result.add( CounterHelper.makeSNMPCounterTemplate("Charge", 2, 4, -1, -1, 
				10, 30, 0, 0, 
				1, 1, "15", "%", 180000, 
				".1.3.6.1.2.1.33.1.2.4.0", "oid", true, true));
		result.add( CounterHelper.makeSNMPCounterTemplate("Time Remaining", 2, 4, -1, -1, 
				2, 5, 0, 0, 
				0, 1, "15", "min", 180000, 
				".1.3.6.1.2.1.33.1.2.3.0", "oid", true, true));
		// Battery current and voltage use the same division by ten that getPropertiesViaSNMP
		// applies to batteryCurrent and batteryVoltage.
		result.add( CounterHelper.makeSNMPCounterTemplate("Battery Current", -1, -1, -1, -1, 
				0, 0, 0, 0, 
				0, 1, "15", "A", 180000, 
				"(.1.3.6.1.2.1.33.1.2.6.0/10)", "oid", false, true));
		result.add( CounterHelper.makeSNMPCounterTemplate("Battery Voltage", -1, -1, -1, -1, 
				0, 0, 0, 0, 
				0, 1, "15", "V", 180000, 
				"(.1.3.6.1.2.1.33.1.2.5.0/10)", "oid", false, true));
		
		// upsInputTable
		result.add( CounterHelper.makeSNMPCounterTemplate("Input Line Voltage L1", 2, 4, 4, 2, 
				185, 200, 255, 270, 
				0, 1, "15", "V", 180000, 
					"1.3.6.1.2.1.33.1.3.3.1.3.1", "oid", true, true));
		result.add( CounterHelper.makeSNMPCounterTemplate("Input Line Voltage L2", 2, 4, 4, 2, 
				185, 200, 255, 270, 
				0, 1, "15", "V", 180000, 
					"1.3.6.1.2.1.33.1.3.3.1.3.2", "oid", true, true));
		result.add( CounterHelper.makeSNMPCounterTemplate("Input Line Voltage L3", 2, 4, 4, 2, 
				185, 200, 255, 270, 
				0, 1, "15", "V", 180000, 
					"1.3.6.1.2.1.33.1.3.3.1.3.3", "oid", true, true));

		result.add( CounterHelper.makeSNMPCounterTemplate("Input Line Current L1", -1, -1, -1, -1, 
				0, 0, 0, 0, 
				0, 1, "15", "A", 180000, 
					"(1.3.6.1.2.1.33.1.3.3.1.4.1/10)", "oid", false, true));
		result.add( CounterHelper.makeSNMPCounterTemplate("Input Line Current L2", -1, -1, -1, -1, 
				0, 0, 0, 0, 
				0, 1, "15", "A", 180000, 
					"(1.3.6.1.2.1.33.1.3.3.1.4.2/10)", "oid", false, true));
		result.add( CounterHelper.makeSNMPCounterTemplate("Input Line Current L3", -1, -1, -1, -1, 
				0, 0, 0, 0, 
				0, 1, "15", "A", 180000, 
					"(1.3.6.1.2.1.33.1.3.3.1.4.3/10)", "oid", false, true));

		result.add( CounterHelper.makeSNMPCounterTemplate("Input Line Frequency L1", -1, -1, -1, -1, 
				0, 0, 0, 0, 
				0, 1, "15", "Hz", 180000, 
					"(1.3.6.1.2.1.33.1.3.3.1.2.1/10)", "oid", false, true));
		result.add( CounterHelper.makeSNMPCounterTemplate("Input Line Frequency L2", -1, -1, -1, -1, 
				0, 0, 0, 0, 
				0, 1, "15", "Hz", 180000, 
					"(1.3.6.1.2.1.33.1.3.3.1.2.2/10)", "oid", false, true)); 
		result.add( CounterHelper.makeSNMPCounterTemplate("Input Line Frequency L3", -1, -1, -1, -1, 
				0, 0, 0, 0, 
				0, 1, "15", "Hz", 180000, 
					"(1.3.6.1.2.1.33.1.3.3.1.2.3/10)", "oid", false, true));

		// True power, input column 5, is used raw, matching the unscaled input column 5 in the
		// table reader.
		result.add( CounterHelper.makeSNMPCounterTemplate("Input Line True Power L1", -1, -1, -1, -1, 
				0, 0, 0, 0, 
				0, 1, "15", "W", 180000, 
					"1.3.6.1.2.1.33.1.3.3.1.5.1", "oid", false, true)); 
		result.add( CounterHelper.makeSNMPCounterTemplate("Input Line True Power L2", -1, -1, -1, -1, 
				0, 0, 0, 0, 
				0, 1, "15", "W", 180000, 
					"1.3.6.1.2.1.33.1.3.3.1.5.2", "oid", false, true)); 
		result.add( CounterHelper.makeSNMPCounterTemplate("Input Line True Power L3", -1, -1, -1, -1, 
				0, 0, 0, 0, 
				0, 1, "15", "W", 180000, 
					"1.3.6.1.2.1.33.1.3.3.1.5.3", "oid", false, true)); 

		// upsOutputTable

		result.add( CounterHelper.makeSNMPCounterTemplate("Output Line Current L1", -1, -1, -1, -1, 
				0, 0, 0, 0, 
				0, 1, "15", "A", 180000, 
					"(1.3.6.1.2.1.33.1.4.4.1.3.1/10)", "oid", false, true));
		result.add( CounterHelper.makeSNMPCounterTemplate("Output Line Current L2", -1, -1, -1, -1, 
				0, 0, 0, 0, 
				0, 1, "15", "A", 180000, 
					"(1.3.6.1.2.1.33.1.4.4.1.3.2/10)", "oid", false, true));
		result.add( CounterHelper.makeSNMPCounterTemplate("Output Line Current L3", -1, -1, -1, -1, 
				0, 0, 0, 0, 
				0, 1, "15", "A", 180000, 
					"(1.3.6.1.2.1.33.1.4.4.1.3.3/10)", "oid", false, true));

		// Output load, column 5, is used raw here, as in the output branch of the table reader.
		result.add( CounterHelper.makeSNMPCounterTemplate("Output Line Load L1", -1, -1, 4, 2, 
				0, 0, 80, 90, 
				0, 1, "15", "%", 180000, 
					"1.3.6.1.2.1.33.1.4.4.1.5.1", "oid", true, true));
		result.add( CounterHelper.makeSNMPCounterTemplate("Output Line Load L2", -1, -1, 4, 2, 
				0, 0, 80, 90, 
				0, 1, "15", "%", 180000, 
					"1.3.6.1.2.1.33.1.4.4.1.5.2", "oid", true, true));
		result.add( CounterHelper.makeSNMPCounterTemplate("Output Line Load L3", -1, -1, 4, 2, 
				0, 0, 80, 90, 
				0, 1, "15", "%", 180000, 
					"1.3.6.1.2.1.33.1.4.4.1.5.3", "oid", true, true));

		result.add( CounterHelper.makeSNMPCounterTemplate("Output Line Voltage L1", 2, 4, 4, 2, 
				185, 200, 255, 270, 
				0, 1, "15", "V", 180000, 
					"1.3.6.1.2.1.33.1.4.4.1.2.1", "oid", true, true));
		result.add( CounterHelper.makeSNMPCounterTemplate("Output Line Voltage L2", 2, 4, 4, 2, 
				185, 200, 255, 270, 
				0, 1, "15", "V", 180000, 
					"1.3.6.1.2.1.33.1.4.4.1.2.2", "oid", true, true));
		result.add( CounterHelper.makeSNMPCounterTemplate("Output Line Voltage L3", 2, 4, 4, 2, 
				185, 200, 255, 270, 
				0, 1, "15", "V", 180000, 
					"1.3.6.1.2.1.33.1.4.4.1.2.3", "oid", true, true));

		result.add( CounterHelper.makeSNMPCounterTemplate("Output Line True Power L1", -1, -1, -1, -1, 
				0, 0, 0, 0, 
				0, 1, "15", "W", 180000, 
					"1.3.6.1.2.1.33.1.4.4.1.4.1", "oid", false, true)); 
		result.add( CounterHelper.makeSNMPCounterTemplate("Output Line True Power L2", -1, -1, -1, -1, 
				0, 0, 0, 0, 
				0, 1, "15", "W", 180000, 
					"1.3.6.1.2.1.33.1.4.4.1.4.2", "oid", false, true)); 
		result.add( CounterHelper.makeSNMPCounterTemplate("Output Line True Power L3", -1, -1, -1, -1, 
				0, 0, 0, 0, 
				0, 1, "15", "W", 180000, 
					"1.3.6.1.2.1.33.1.4.4.1.4.3", "oid", false, true)); 

		
		// upsBypassTable
		result.add( CounterHelper.makeSNMPCounterTemplate("Bypass Voltage L1", 2, 4, 4, -1, 
				185, 200, 255, 270, 
				0, 1, "15", "V", 180000, 
					"1.3.6.1.2.1.33.1.5.3.1.2.1", "oid", true, true));
		result.add( CounterHelper.makeSNMPCounterTemplate("Bypass Voltage L2", 2, 4, 4, -1, 
				185, 200, 255, 270, 
				0, 1, "15", "V", 180000, 
					"1.3.6.1.2.1.33.1.5.3.1.2.2", "oid", true, true));
		result.add( CounterHelper.makeSNMPCounterTemplate("Bypass Voltage L3", 2, 4, 4, -1, 
				185, 200, 255, 270, 
				0, 1, "15", "V", 180000, 
					"1.3.6.1.2.1.33.1.5.3.1.2.3", "oid", true, true));

		// Bypass current, column 3, is divided by ten here and in the bypass branch of the table
		// reader; bypass power, column 4, stays raw in both places.
		result.add( CounterHelper.makeSNMPCounterTemplate("Bypass Current L1", -1, -1, -1, -1, 
				0, 0, 0, 0, 
				0, 1, "15", "A", 180000, 
					"(1.3.6.1.2.1.33.1.5.3.1.3.1/10)", "oid", false, true));
		result.add( CounterHelper.makeSNMPCounterTemplate("Bypass Current L2", -1, -1, -1, -1, 
				0, 0, 0, 0, 
				0, 1, "15", "A", 180000, 
					"(1.3.6.1.2.1.33.1.5.3.1.3.2/10)", "oid", false, true));
		result.add( CounterHelper.makeSNMPCounterTemplate("Bypass Current L3", -1, -1, -1, -1, 
				0, 0, 0, 0, 
				0, 1, "15", "A", 180000, 
					"(1.3.6.1.2.1.33.1.5.3.1.3.3/10)", "oid", false, true));

		result.add( CounterHelper.makeSNMPCounterTemplate("Bypass Power L1", -1, -1, -1, -1, 
				0, 0, 0, 0, 
				0, 1, "15", "W", 180000, 
					"1.3.6.1.2.1.33.1.5.3.1.4.1", "oid", false, true)); 
		result.add( CounterHelper.makeSNMPCounterTemplate("Bypass Power L2", -1, -1, -1, -1, 
				0, 0, 0, 0, 
				0, 1, "15", "W", 180000, 
					"1.3.6.1.2.1.33.1.5.3.1.4.2", "oid", false, true)); 
		result.add( CounterHelper.makeSNMPCounterTemplate("Bypass Power L3", -1, -1, -1, -1, 
				0, 0, 0, 0, 
				0, 1, "15", "W", 180000, 
					"1.3.6.1.2.1.33.1.5.3.1.4.3", "oid", false, true)); 

		return result;
	}
}
