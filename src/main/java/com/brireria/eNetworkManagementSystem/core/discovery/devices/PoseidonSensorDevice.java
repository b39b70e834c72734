/*
 * Connects a Poseidon monitoring device to the management framework. Construction registers its
 * sensors and counters. loadDevicePropertiesData stores the device in a static field and, under
 * the class lock, calls getPropertiesViaSNMP, which reads four general values and then four SNMP
 * tables. Each table row becomes a String array starting with "snmp" and the table's parameter
 * name, with column values passed through TDICTIONARY. Sensor rows are then joined with
 * sensor-setup rows before the list is returned. The two map methods resolve a device through the
 * core reference and fill parameter defaults with values read under a root OID and joined with
 * ";".
 */
package com.brireria.eNetworkManagementSystem.core.discovery.devices;

import com.brireria.eNetworkManagementSystem.core.counter.JRubyScriptCounter;
import com.brireria.eNetworkManagementSystem.core.counter.PoseidonCounter;
import com.brireria.eNetworkManagementSystem.core.counter.SnmpCounter;
import com.brireria.eNetworkManagementSystem.core.discovery.engine.SNMPClient;
import com.brireria.eNetworkManagementSystem.core.discovery.engine.SNMPCredentialData;
import com.brireria.eNetworkManagementSystem.core.dto.CounterTemplateDTO;
import com.brireria.eNetworkManagementSystem.core.dto.CredentialDTO;
import com.brireria.eNetworkManagementSystem.core.dto.DeviceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.IPDeviceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ManagedObjectDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ProbingConfigElementDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ProbingObjectDefinitionDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ProbingObjectParameterDefinitionDTO;
import com.brireria.eNetworkManagementSystem.core.sensor.PoseidonInputSensor;
import com.brireria.eNetworkManagementSystem.core.sensor.PoseidonOutputSensor;
import com.brireria.eNetworkManagementSystem.enums.CounterCategoryEnum;
import com.brireria.eNetworkManagementSystem.enums.CounterTypeEnum;
import com.brireria.eNetworkManagementSystem.enums.CredentialType;
import com.brireria.eNetworkManagementSystem.enums.SensorCategoryEnum;
import com.brireria.eNetworkManagementSystem.module.CounterTemplateProvider;
import com.brireria.eNetworkManagementSystem.module.ICoreModule;
import com.brireria.eNetworkManagementSystem.module.IPluginDevice;
import com.brireria.eNetworkManagementSystem.module.ManagedObjectSupported;
import com.brireria.eNetworkManagementSystem.module.OIDMapperAware;
import com.brireria.eNetworkManagementSystem.module.Plugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Also acts as the OID mapper and counter template provider for this device type; the device being
 * loaded is kept in a static field, so it is shared by all instances.
 */
public class PoseidonSensorDevice extends Plugin implements OIDMapperAware, IPluginDevice, CounterTemplateProvider {

	protected static final long serialVersionUID = 1L;

	protected static final Logger logger =  Logger.getLogger(PoseidonSensorDevice.class);
	protected static final String DEVICE_CLASS = PoseidonSensorDevice.class.getName();
	protected static final String DEVICE_TYPE = PoseidonSensorDevice.class.getSimpleName();
	
	protected static final String JAR_FILE  = "poseidon-sensor-module.jar";
	protected static final String DEVICE_NAME 		= "Poseidon";
	protected static final String DEVICE_DESCRIPTION= "Poseidon Monitoring Device";

	/**
	 * Shared by every instance; load and save write it under the PoseidonSensorDevice.class lock,
	 * and getPropertiesViaSNMP reads it on the assumption that its caller holds that lock.
	 */
	protected static DeviceDTO device = null;

	/**
	 * One mapping row of four strings, returned unchanged by getOidMapping.
	 */
	protected static String[][] defaultOidMapping =
	    { { "1", DEVICE_DESCRIPTION, ".1.3.6.1.4.1.21796.3.3", "Device" } };

	/**
     * General parameters defined for the Poseidon monitoring device.
     */
	protected static final String[] PARAMS = {
		"name", 
		"description", 
		"location", 
		"uptime" 
	};
	/**
	 * Tabled parameters defined for the Poseidon monitoring device.
	 */
    public static final String[] TPARAMS = {
    	"inputs",
    	"outputs",
    	"sensors",
    	"sensorsSetup"
    };

	/**
     * OIDs used for the general parameters gathering via SNMP.
     */
	protected static final String[] GENERAL_OIDS = { 
		".1.3.6.1.2.1.1.5.0", 
		".1.3.6.1.2.1.1.1.0",
		".1.3.6.1.2.1.1.6.0",
		".1.3.6.1.2.1.1.3.0" 
	};

	// List of OIDs for the inputs table.
	protected static final String[] INPUTS_TABLE_OIDS = { 
		"1.3.6.1.4.1.21796.3.3.1.1.2",
		"1.3.6.1.4.1.21796.3.3.1.1.3",		
		"1.3.6.1.4.1.21796.3.3.1.1.4",
		"1.3.6.1.4.1.21796.3.3.1.1.5",
	};
	
	// List of OIDs for the outputs table.
	protected static final String[] OUTPUTS_TABLE_OIDS = { 
		"1.3.6.1.4.1.21796.3.3.2.1.2",
		"1.3.6.1.4.1.21796.3.3.2.1.3",		
		"1.3.6.1.4.1.21796.3.3.2.1.4",
		"1.3.6.1.4.1.21796.3.3.2.1.5",
	};
	
	// List of OIDs for the sensors table.
	protected static final String[] SENSORS_TABLE_OIDS = { 
		"1.3.6.1.4.1.21796.3.3.3.1.2",
		"1.3.6.1.4.1.21796.3.3.3.1.4",
		"1.3.6.1.4.1.21796.3.3.3.1.5",
		"1.3.6.1.4.1.21796.3.3.3.1.6",
		"1.3.6.1.4.1.21796.3.3.3.1.7",
		"1.3.6.1.4.1.21796.3.3.3.1.8",
		"1.3.6.1.4.1.21796.3.3.3.1.9",
		"1.3.6.1.4.1.21796.3.3.3.1.10",
	};

	// List of OIDs for the sensors setup table.
	protected static final String[] SENSORS_SETUP_TABLE_OIDS = { 
		"1.3.6.1.4.1.21796.3.3.99.1.2.1.2",
		"1.3.6.1.4.1.21796.3.3.99.1.2.1.5",
		"1.3.6.1.4.1.21796.3.3.99.1.2.1.6",
		"1.3.6.1.4.1.21796.3.3.99.1.2.1.7",
		"1.3.6.1.4.1.21796.3.3.99.1.2.1.8",
	};
	
	
	private static final String INPUT_NAME_OID = ".1.3.6.1.4.1.21796.3.3.1.1.3";
	private static final String OUTPUT_NAME_OID = ".1.3.6.1.4.1.21796.3.3.2.1.3";
	private static final String SENSOR_NAME_OID = ".1.3.6.1.4.1.21796.3.3.3.1.2";
	
	/**
	 * OIDs for table columns & their value-mapping.
	 *  
	 */
	protected static final String[][] TDICTIONARY = {
	   { TPARAMS[0], "0","Off","On" },
	   { TPARAMS[0], "2","Disabled","Off","On" },

	   { TPARAMS[1], "0","Off","On" },
	   { TPARAMS[1], "3","Manual","Auto Alarm","Auto Trigger Eq","Auto Trigger Hi","Auto Trigger Lo" }
	};
	
	/**
	 * getSensorMapWithParams matches sensor definitions by these exact strings, so each name must
	 * equal the one used when the sensor is registered.
	 */
	public static final String POSEIDON_INPUTS_SENSOR = "Poseidon Inputs Sensor"; 
	public static final String POSEIDON_OUTPUTS_SENSOR = "Poseidon Outputs Sensor";  
	
    protected String[] MODULE_SPECIFIC_SENSORS = new String[]
                                                   {                                                	   
                                                	   POSEIDON_INPUTS_SENSOR,
                                                	   POSEIDON_OUTPUTS_SENSOR,                                                	                                                	   
                                                   };	
    
	
	/**
	 * getCounterMapWithParams fills the sensor-name default only for a counter definition with
	 * this name.
	 */
	public static final String POSEIDON_SENSORS_COUNTER = "Poseidon Sensors Counter";

	/**
	 * Registers sensors and then counters, without passing a name, description or core reference
	 * to the superclass.
	 */
	public PoseidonSensorDevice(){      
		initializeSensors();
		initializeCounters();
	}
	
    /**
     * Passes the display name, description, the .swf names built from DEVICE_TYPE (for example
     * "PoseidonSensorDevice.swf" and "PoseidonSensorDeviceLocale.swf") and the icon names to
     * Plugin with the core reference, then registers sensors and counters.
     */
    public PoseidonSensorDevice(ICoreModule coreReference, 
    							Class<?> localActionResponseDTO, Class<?> deviceDTO) {
        super(DEVICE_NAME, DEVICE_DESCRIPTION, DEVICE_TYPE + ".swf", DEVICE_TYPE + "Locale.swf", 
              "PoseidonSensor_icon.png", "PoseidonSensor_icon_small.png", coreReference);
        initializeSensors();
        initializeCounters();
    }   
    
    @Override
    public void initializeSensors() {
    	logger.info("Sensor initialization for: " + DEVICE_NAME);
    	// Default sensors of each category are added around the two module-specific ones; those
    	// two are registered under the names that getSensorMapWithParams looks for.
    	sensorManager.addDefaultSensors(SensorCategoryEnum.BASIC_SENSORS.getToken());
		sensorManager.addDefaultSensors(SensorCategoryEnum.SNMP_SENSORS.getToken());
		sensorManager.add(SensorCategoryEnum.MODULE_SPECIFIC_SENSORS.getToken(), new PoseidonInputSensor(), POSEIDON_INPUTS_SENSOR);
		sensorManager.add(SensorCategoryEnum.MODULE_SPECIFIC_SENSORS.getToken(), new PoseidonOutputSensor(), POSEIDON_OUTPUTS_SENSOR);
		sensorManager.addDefaultSensors(SensorCategoryEnum.ADVANCED_SENSORS.getToken());
		logger.info("Sensor initialization for: " + DEVICE_NAME + " done.");
    }
    
    @Override
    public void initializeCounters() {
    	logger.info("Counter initialization for: " + DEVICE_NAME);
        // The SNMP and JRuby counters are keyed by their CounterTypeEnum tokens, while the
        // Poseidon counter is keyed by POSEIDON_SENSORS_COUNTER, the name getCounterMapWithParams
        // matches.
        counterManager.add(CounterCategoryEnum.BASIC_COUNTERS.getToken(), new SnmpCounter(), CounterTypeEnum.SNMP.getToken());
        counterManager.add(CounterCategoryEnum.BASIC_COUNTERS.getToken(), new JRubyScriptCounter(), CounterTypeEnum.JRUBY_SCRIPT.getToken());
        counterManager.add(CounterCategoryEnum.BASIC_COUNTERS.getToken(), new PoseidonCounter(), POSEIDON_SENSORS_COUNTER);
		logger.info("Counter initialization for: " + DEVICE_NAME + " done.");
    }    
    
	// HANDLING FRAMEWORK CALLS

    @Override
	public Collection<Object> loadDevicePropertiesData(Object device){
		logger.info("Load Device Properties Data");


		// Filled by getPropertiesViaSNMP; when the general read fails it holds only the single
		// pluginError row.
		ArrayList<Object> deviceProperties = new ArrayList<Object>();
		
        // Get data via SNMP... 
		synchronized (PoseidonSensorDevice.class) {
			// Setting the shared device and reading it happen under the same class lock, so a
			// concurrent load cannot swap the device between the two steps.
			PoseidonSensorDevice.device = (DeviceDTO)device;
			getPropertiesViaSNMP(deviceProperties);
		}
		
		logger.info("Load Device Properties Data - DONE.");
		return deviceProperties;
	}
	
    @Override
	public Collection<Object> saveDevicePropertiesData(Object device, Collection<String> properties){
		logger.info("Save Device Properties Data");
		ArrayList<Object> deviceProperties = new ArrayList<Object>();
		synchronized (PoseidonSensorDevice.class) {
			// Records the device under the class lock and returns an empty list, since nothing is
			// written to the device.
			PoseidonSensorDevice.device = (DeviceDTO)device;
		}
		// No properties are saved
		logger.info("Save Device Properties Data - DONE.");
		return deviceProperties;
	}
	
	// HANDLING PROCESSING ACTIONS

	/**
     * Gets the properties for the Device using the SNMP connection.
     * 
     * @return success flag.
     */
    protected boolean getPropertiesViaSNMP(ArrayList<Object> deviceProperties){
        // Stays true even when table reads return nothing; only a failed general read returns
        // false.
        boolean result = true;

		// Uses the static device set by the caller; the port comes from SNMPCredentialData, giving
		// a target such as "udp:host/161" for port 161.
		String snmpServerAddr = device.getAddress();
		CredentialDTO deviceCredential = device.getDefaultCredentialByType( CredentialType.SNMP);
		SNMPCredentialData cd = new SNMPCredentialData(deviceCredential);

		String target = "udp:"+snmpServerAddr+"/"+cd.snmpPort;

		logger.info("Reading Device parameters via SNMP for target: " + target);	
		
		// General properties		
		String values[] = SNMPClient.getValues(target, cd, GENERAL_OIDS , null);
		 
		// A null reply means the general read failed, so one error row is added and no table is
		// read.
		if( values == null){
			logger.info("Reading parameters via SNMP - STOPPED (ERROR)");
	    	deviceProperties.add(new String[]{"pluginError","error","***ERROR=CONNECTION***"});
			return false;
		}
		
		// COLUMN-ORDER: #protocol#, paramName, values...
		for( int i=0; i < PARAMS.length; i++) {
			String col0 = "snmp";
			String col1 = PARAMS[i];
			String col2 = "";
			// Reply value i belongs to GENERAL_OIDS[i] and is stored under PARAMS[i], so the two
			// arrays must keep the same length and order; a missing value or a
			// noSuchInstance/noSuchObject marker leaves the value empty.
			if( values[i] != null && !values[i].equals("noSuchInstance") && !values[i].equals("noSuchObject") )
				col2 = values[i];
			String[] obj = { col0, col1, col2 };
		    deviceProperties.add(obj); 
		}

		
		// Tabled property on INPUTS
		String paramName = TPARAMS[0];
		// Input and output rows go straight into deviceProperties, each holding "snmp", the table
		// name and one value per column OID.
		getSnmpTableIntoStructures( paramName, target, cd, snmpServerAddr, INPUTS_TABLE_OIDS, deviceProperties );
		
		// Tabled property on OUTPUTS
		paramName = TPARAMS[1];
		getSnmpTableIntoStructures( paramName, target, cd, snmpServerAddr, OUTPUTS_TABLE_OIDS, deviceProperties );

		// Tabled property on SENSORS
		paramName = TPARAMS[2];		
		ArrayList<Object> sensorsProperties = new ArrayList<Object>();		
		// Sensor and setup rows are gathered in separate lists because they are only added after
		// mergeSensorsProperties joins them.
		getSnmpTableIntoStructures( paramName, target, cd, snmpServerAddr, SENSORS_TABLE_OIDS, sensorsProperties);
		
		// Tabled property on SENSORS-SETUP
		paramName = TPARAMS[3];		
		ArrayList<Object> sensorsSetupProperties = new ArrayList<Object>();
		getSnmpTableIntoStructures( paramName, target, cd, snmpServerAddr, SENSORS_SETUP_TABLE_OIDS, sensorsSetupProperties);

		// merging sensorsSetup properties
		mergeSensorsProperties( sensorsProperties, sensorsSetupProperties, deviceProperties);
				
        logger.info("Reading Device parameters via SNMP - DONE");
    	
    	return result;
    }
	
    /**
     * Gets the tabled properties & gathers results into the structure
     * to be attached / added to the properties.
     * 
     * @return success flag.
     */
    @SuppressWarnings("rawtypes")
	protected boolean getSnmpTableIntoStructures(String paramName, String target, SNMPCredentialData cd, String ipAddress, String[] oids, ArrayList<Object> deviceProperties) {

    	// True only when the table returned at least one row; a null or empty table adds nothing.
    	boolean result = false;
    	ArrayList<Object> results =  deviceProperties;
    	
		// Returns a map of rows, where each row maps a full instance OID to its value, as in the
		// example below.
		Map values = SNMPClient.getTable(target, cd, oids,  null, null, false);

/*		The structure returned consists of MAPs of ROWs where
		ROWs are MAPs of OIDs:Values

		For example:
	 			(org.apache.harmony.luni.util.LinkedHashMapEntrySet) [LinkedHashMapEntrySet[.1.3.6.1.4.1.21796.3.3.1.1.2.1=IN1, .1.3.6.1.4.1.21796.3.3.1.1.3.1=INPUT 1, .1.3.6.1.4.1.21796.3.3.1.1.4.1=0, .1.3.6.1.4.1.21796.3.3.1.1.5.1=1], 
				LinkedHashMapEntrySet[.1.3.6.1.4.1.21796.3.3.1.1.2.2=IN2, .1.3.6.1.4.1.21796.3.3.1.1.3.2=INPUT 2, .1.3.6.1.4.1.21796.3.3.1.1.4.2=0, .1.3.6.1.4.1.21796.3.3.1.1.5.2=1], 
				LinkedHashMapEntrySet[.1.3.6.1.4.1.21796.3.3.1.1.2.3=IN3, .1.3.6.1.4.1.21796.3.3.1.1.3.3=INPUT 3, .1.3.6.1.4.1.21796.3.3.1.1.4.3=0, .1.3.6.1.4.1.21796.3.3.1.1.5.3=1], 
				LinkedHashMapEntrySet[.1.3.6.1.4.1.21796.3.3.1.1.2.4=IN4, .1.3.6.1.4.1.21796.3.3.1.1.3.4=INPUT 4, .1.3.6.1.4.1.21796.3.3.1.1.4.4=0, .1.3.6.1.4.1.21796.3.3.1.1.5.4=1]]			
*/
 		
    	// take all values and convert them
		if( values != null && values.size() > 0 ) {
			 
			Iterator itor = values.keySet().iterator();
	        while(itor.hasNext()) {

	        	Map valueEntry = (Map) values.get( itor.next() );
	        	// Two leading columns plus one per requested OID; unfilled columns stay "" so all
	        	// rows have the same length, for example 6 entries for the 4 input OIDs.
	        	String[] obj = new String[2+oids.length];
	        	for( int i = 0; i<obj.length; i++)
   		    		obj[ i ] = "";	

   		    	obj[0] = "snmp";
   		    	obj[1] = paramName;
				Iterator entryItor = valueEntry.keySet().iterator();
 		    	while(entryItor.hasNext()) {
 		    		String key = (String)entryItor.next();
 		    		String oidValue = (String) valueEntry.get( key );
  		    		for( int i = 0; i<oids.length; i++) {
	   		    		// A value goes into column i+2 when its OID begins with oids[i], so a
	   		    		// value under the third input column OID lands at index 4.
	   		    		if( key.startsWith( oids[ i ] ) ) {
	   		    			// dict picks a TDICTIONARY entry by the column index i, not by the
	   		    			// array index.
	   		    			obj[ i + 2 ] = dict( paramName, oidValue, i);
 		    			}
	   		    	}

 		    	}
 		    	    			   	 
   		    	// Rows are appended in the order the table map iterates its keys.
   		    	results.add( obj );
			}
	        result = true;
		}
		
		return result;
	}

    /**
     * Finds the properties matching sensors info with the sensorsSetup info and merges
     * values into the singe property of the group Params&units. 
     * 
	 */
    @SuppressWarnings("rawtypes")
	protected void mergeSensorsProperties(ArrayList<Object> sensorsProperties, ArrayList<Object> sensorsSetupProperties,	ArrayList<Object> deviceProperties) {

		// Produces exactly one output row per sensor row; setup rows without a matching sensor are
		// dropped.
		for( int i =0; i < sensorsProperties.size(); i++ ) {
			String[] obj1 = (String[])((String[]) sensorsProperties.get( i ));
			// Output columns are the protocol, the parameter name ("sensors"), the first sensor
			// column, then the sensor values at array indexes 7 and 4 (the sixth and third sensor
			// OIDs), followed by a range and a single value taken from the setup row.
			String col1 = obj1[0];
			String col2 = obj1[1];
			String col3 = obj1[2];
			String col4 = obj1[7];
			String col5 = obj1[4];
			String col6 = "";
			String col7 = "";

			for( int j = 0 ; j < sensorsSetupProperties.size(); j++ ) {
				String[] obj2 = (String[])((String[]) sensorsSetupProperties.get( j ));
				// Rows are matched on their first OID column; if several setup rows match, the
				// last one wins, and if none match, col6 and col7 stay empty.
				if( obj1[2].equals(obj2[2]) ) {
					// Setup values 4 and 5 are joined into a range, so "150" and "300" give "15.0
					// .. 30.0".
					col6 = prepareUnits(obj2[4]) + " .. " + prepareUnits(obj2[5]);
					col7 = prepareUnits(obj2[6]);
				}
			} 
			
			String[] data = {
				col1, col2, col3, col4, col5, col6, col7
			};
			
			deviceProperties.add( data ); 
		}	
	}

    /**
     * Changes number format from character based to numeric Ex.: "225" to "22.5"
     *  
     * @return String value correctly formatted.
	 */
    protected static String prepareUnits(String a) {
    	// Divides by ten, so "225" gives "22.5" and "10" gives "1.0"; null or non-numeric input
    	// throws inside the try and yields "-".
    	double k = 0;
    	try {
    		k = Double.parseDouble( a ) / 10;
    	} catch( Exception e) {
    		return "-";
    	};
    	return Double.toString( k );
    }

    /**
     * Builds full OIDs for the table handling 
     * 
     * @return String array of prepared OIDs
	 */
    @SuppressWarnings("unused")
	protected String[] prepareOidsForTable( String tableEntryOid, int columnCount) {
    	
    	String[] oids = new String[columnCount];
    	for( int i = 0; i < columnCount; i++ )
    		oids[i] = tableEntryOid + "." + Integer.toString( i + 2 ); 
    	
		return oids;
	}

    /**
     * Uses table-dictionary to change the value into the specified-text. 
     * 
     * @return String value of the specified name from the dictionary.
	 */
	protected String dict(String paramName, String oidValue, int colIdx) {
		
		// Each TDICTIONARY row holds a parameter name, a column index, then labels for the values
		// 0, 1, 2 and so on; the first row matching both name and column decides the result.
		for( String[] ts : TDICTIONARY ) {
			if( paramName.equals( ts[0] ) && colIdx == parseInt( ts[1] ) ) {
				int oidValueI = parseInt( oidValue );
				// Values within the label range are replaced, so inputs column 2 with "0" gives
				// "Disabled" and outputs column 3 with "4" gives "Auto Trigger Lo"; an
				// out-of-range value such as "7" is returned unchanged.
				if( oidValueI >= 0 && oidValueI < (ts.length - 2) ) 
					return( ts[ oidValueI + 2] );
				else
					return(oidValue);
			}
		}
		// Columns with no dictionary row keep their raw value.
		return(oidValue);
	}
    
	/**
	 * Returns 0 for text that is not an integer, after printing the stack trace, so a non-numeric
	 * value in a column that has a dictionary row is treated as 0 and gets the first label.
	 */
	protected int parseInt(String str) {
		int result = 0;
		try {
			result = new Integer( str );
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		return result;
	}
    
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

	@Override
	public PoseidonSensorDevice discoverDevice(String ipAddress) {
		// Ignores the address and returns a new instance bound to the same core reference;
		// building it runs sensor and counter registration again.
		return new PoseidonSensorDevice(getCoreReference(), null, null);
	}
	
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
		return null;
	}
	
	public Collection<ProbingConfigElementDTO> getSensorMapWithParams(String lang, Long managedObjectId, String address) {
		
		// Definitions come from the sensor manager; defaults are filled only when a positive
		// managed object id is given, and otherwise the list is returned as is.
		Collection<ProbingConfigElementDTO> sensors = sensorManager.getDefinitions(lang, managedObjectId, address, true);

		if (managedObjectId != null && managedObjectId > 0) {
			for (ProbingConfigElementDTO sensorsItem: sensors) {
				
				if (POSEIDON_INPUTS_SENSOR.equals(sensorsItem.getName())) {
					
					logger.info("Setup params for sensor="+sensorsItem.getName());
					
					// The cast assumes that any definition carrying a Poseidon sensor name is a
					// ProbingObjectDefinitionDTO.
					ProbingObjectDefinitionDTO sensor = (ProbingObjectDefinitionDTO) sensorsItem;
					Collection<ProbingObjectParameterDefinitionDTO> params = sensor.getParameters();
					
					if (params != null) {
						for (ProbingObjectParameterDefinitionDTO param: params) {
							if ("poseidonInputName".equals(param.getName())) {
								// The default becomes the device's input names joined with ";", or
								// "" when no device is resolved or the read fails.
								String inputNames = getSNMPParams(INPUT_NAME_OID, address, managedObjectId);
								param.setDefaultValue(inputNames);
		    				} else if ("poseidonInputNormalState".equals(param.getName())) {
		    					// Gives the two states as a ";" separated list, in the same format
		    					// as the name default.
		    					String inputStates = "0;1";
		    					param.setDefaultValue(inputStates);	    					
		    				}
						}
					}
					
				} else if (POSEIDON_OUTPUTS_SENSOR.equals(sensorsItem.getName())) {
					
					logger.info("Setup params for sensor="+sensorsItem.getName());
					
					ProbingObjectDefinitionDTO sensor = (ProbingObjectDefinitionDTO) sensorsItem;
					Collection<ProbingObjectParameterDefinitionDTO> params = sensor.getParameters();
					
					if (params != null) {
						for (ProbingObjectParameterDefinitionDTO param: params) {
							if ("poseidonOutputName".equals(param.getName())) {
								String outputNames = getSNMPParams(OUTPUT_NAME_OID, address, managedObjectId);
								param.setDefaultValue(outputNames);
							} else if ("poseidonOutputNormalState".equals(param.getName())) {
		    					String outputStates = "0;1";
		    					param.setDefaultValue(outputStates);	    					
		    				}
						}
					}					
					
				}
			}				
		}

		return sensors;
	}	
	

	public Collection<ProbingConfigElementDTO> getCounterMapWithParams(
			String lang, Long managedObjectId) {
		logger.info("Setup counter params for "+DEVICE_NAME+" counter");
		
		// The counter list comes from the superclass; only the Poseidon counter's sensor-name
		// parameter is filled here.
		Collection<ProbingConfigElementDTO> counters = super.getCounterMapWithParams(lang);
		if (managedObjectId != null && managedObjectId > 0) {
			for (ProbingConfigElementDTO countersItem: counters) {
				
				if (POSEIDON_SENSORS_COUNTER.equals(countersItem.getName())) {
					
					ProbingObjectDefinitionDTO counter = (ProbingObjectDefinitionDTO) countersItem;
					Collection<ProbingObjectParameterDefinitionDTO> params = counter.getParameters();
					
					if (params != null) {
						for (ProbingObjectParameterDefinitionDTO param: params) {
							if ("poseidonSensorName".equals(param.getName())) {
								String sensorNames = getSNMPParams(SENSOR_NAME_OID, null, managedObjectId);
								param.setDefaultValue(sensorNames);
							}
						}
					}
				}
			}				
		}	
		
		return counters;
	}
	
	
	/**
	 * Gets Standard OID- follwed values from SNMP-registered 
	 * on a Poseidon device.
	 * 
	 * @param oid root OID of the values to read
	 * @param deviceAddress device address, used when no managed object is found
	 * @param managedObjectId id of the managed device
	 * @return values joined with ";"
	 */
	private String getSNMPParams(String oid, String deviceAddress,	Long managedObjectId) {
		String result = "";
		IPDeviceDTO ipDevice = null;
		
		// The managed object is tried first, and the address is used only when that lookup finds
		// nothing. The counter map has no address to pass, so only the managed object lookup
		// applies to it.
		if(coreReference instanceof ManagedObjectSupported && managedObjectId != null) {
			// The lookup is reached only when the core reference supports managed objects; a
			// result that is not an IPDeviceDTO is ignored.
			ManagedObjectDTO moDTO = ((ManagedObjectSupported)coreReference).getManagedObjectById(managedObjectId);
			if(moDTO != null && moDTO instanceof IPDeviceDTO) {
				ipDevice = (IPDeviceDTO)moDTO;
			}
		}
		if(ipDevice == null && deviceAddress != null) {
			ipDevice = this.coreReference.getIpDeviceData(deviceAddress);
		}
		// If no device is found, the empty result is returned and no SNMP request is made.
		if(ipDevice == null) {
			return result;
		}
			
		DeviceDTO plainDevice = ipDevice.getNmsDevice();
		String snmpServerAddr	= plainDevice.getAddress();
		CredentialDTO deviceCredential 	= plainDevice.getDefaultCredentialByType(CredentialType.SNMP);
		SNMPCredentialData cd 		= new SNMPCredentialData(deviceCredential);
		// Uses the same target format as getPropertiesViaSNMP, built from the resolved device's
		// address and SNMP credential port.
		String target = "udp:"+snmpServerAddr+"/"+cd.snmpPort;
		
		try{
		    // getTree returns the values found under the root OID; the iteration order of that map
		    // sets the order of names in the result.
		    Map<String, String> SNMPValues = SNMPClient.getTree(target, cd, oid);
		    // Getting the values from the Map
		    Iterator it = SNMPValues.values().iterator();
		    while (it.hasNext()) {
		    	// Joins the values with ";" and no trailing separator, so three values give
		    	// "A;B;C".
		    	if (result.equals("")) {
		    		result = (String) it.next();
		    	} else {
		    		result += ";" + (String) it.next();
		    	}
		    }
		    // Result looks like:
		    // Node1;Node 2;Node 3;Node 4
		} catch (Throwable t) {
			// Any failure, including a null map, is logged, and whatever was joined before it is
			// returned.
			logger.error("Could not read data from "+DEVICE_NAME+" device.");
		}
		
		return result;
	}

	
}
