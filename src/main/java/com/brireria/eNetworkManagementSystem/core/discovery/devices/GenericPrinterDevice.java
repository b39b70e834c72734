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
 * Plugin for SNMP printers. It reports general, table and counter data, and its OID mapping
 * matches vendor prefixes during discovery.
 */
public class GenericPrinterDevice extends Plugin implements OIDMapperAware, IPluginDevice, CounterTemplateProvider {   
    protected static final long serialVersionUID = 1L;

    /** The Constant logger for this class. */
    protected static final Logger logger = Logger.getLogger(GenericPrinterDevice.class);
    
    /** Custom data: Device Class name*/
    protected final static String   DEVICE_CLASS = GenericPrinterDevice.class.getName();
    /** Custom data: Device type*/
    protected final static String   DEVICE_TYPE  = GenericPrinterDevice.class.getSimpleName();
    /** Custom data: Device jar file name  ***/
    protected final static String   JAR_FILE = "generic-printer-module.jar";
    
    /** Custom data: Device name   ***/
    protected final static String   DEVICE_NAME  = "Generic Printer";
    /** Custom data: Device description   ***/
    protected final static String   DEVICE_DESCRIPTION = "Generic Printer Device";

    /** device last passed to load/save of the properties data by this instance, whose load and save
     * calls take turns so that a load reads only its own device */
    protected DeviceDTO device = null;
    
    /** Device OID Mapping  **/
    // Vendor OID 
    protected static String[][] defaultOidMapping = {
    {"1","Canon GenericPrinter",".1.3.6.1.4.1.1602.4.7","Printer"},
    {"1","DLink DP 101 GenericPrinter",".1.3.6.1.4.1.171.10.10.1","Printer"},
    {"1","DLink DP 301U GenericPrinter",".1.3.6.1.4.1.171.11.10.1","Printer"},
    {"1","Emulex GenericPrinter",".1.3.6.1.4.1.108.1.1.7","Printer"},
    {"1","Emulex GenericPrinter",".1.3.6.1.4.1.108.1.1.6","Printer"},
    {"1","Epson GenericPrinter",".1.3.6.1.4.1.1248.","Printer"},
    {"1","HBM LAN GenericPrinter",".1.3.6.1.4.1.1750.1.1","Printer"},
    {"1","HP-GenericPrinter",".1.3.6.1.4.1.11.2.3.9.1","Printer"},
    {"1","Konica Minolta Bizhub Series",".1.3.6.1.4.1.18334.1.1.1.2.1.29.3.1","Printer"},
    {"1","Konica Minolta GenericPrinter",".1.3.6.1.4.1.18334.1.1.1.2.1.5.3.1","Printer"},
    {"1","Kyocera GenericPrinter",".1.3.6.1.4.1.1347.43","Printer"},
    {"1","Kyocera GenericPrinter",".1.3.6.1.4.1.1229.2.1.1.0","Printer"},
    {"1","LANIER 5645 Fax","1.3.6.1.4.1.367.1.1","Printer"},
    {"1","Lexmark_GenericPrinter",".1.3.6.1.4.1.641.1","Printer"},
    {"1","Xerox Phaser 7300",".1.3.6.1.4.1.253.8.62.1.19.5.1.1","Printer"},
    {"1","Xerox GenericPrinter",".1.3.6.1.4.1.253.8.62.1.19.6.2.2","Printer"},
    {"1","Xerox GenericPrinter",".1.3.6.1.4.1.253.8.62.1.20.5.22.1","Printer"}
    };
    
    /** Device Properties Structure  **/
    // snmp param
    protected final static String[] PARAMS = {"name","description","uptime"};
    // general snmp info
    protected final static String[] GENERAL_OIDS = {".1.3.6.1.2.1.1.5.0",".1.3.6.1.2.1.1.1.0",".1.3.6.1.2.1.1.3.0"};
    

    //## Constructors
    //####################################################################
    /**
     * Initializes a new instance of the {@link Plugin} class not associated to any module.
     */
    public GenericPrinterDevice() {
      // initialize supported sensors
      initializeSensors();
      // initialize supported counters
      initializeCounters();
    }

    /**
     * Initializes a new instance of the {@link Plugin} class with the given data.
     * @param _coreReference the core reference
     * @param actionResponseDTO the action response dto (unused)
     * @param deviceDTO (unused)
     */
    public GenericPrinterDevice(ICoreModule _coreReference, Class<?> actionResponseDTO, Class<?> deviceDTO){
        
      // View names derive from the simple class name, giving "GenericPrinterDevice.swf" and
      // "GenericPrinterDeviceLocale.swf".
      super(
        DEVICE_NAME,            // Name 
        DEVICE_DESCRIPTION,     // Description
        DEVICE_TYPE+".swf",     // 'getWorkSpace' view (swf) name
        DEVICE_TYPE+"Locale.swf",  // 'getLocalEdit' view (swf) name
        "GenericPrinter.png",     // Large pixmap 
        "GenericPrinter_small.png",     // Small pixmap 
        _coreReference); // core reference
        
      // initialize supported sensors
      initializeSensors();
      // initialize supported counters
      initializeCounters();
        
    }    

    /**
     * Loads device properties data by reading them from the device via SNMP.
     * 
     * @param _device      {@link DeviceDTO} representing the device.
     * @return property rows, each a String[] starting with "snmp" and the property or table name
     */
    public synchronized Collection<Object> loadDevicePropertiesData(Object _device){
    
      logger.info("Load Device Properties Data");

      // store device instance
      device = (DeviceDTO) _device;
      
      // init return data
      ArrayList<Object> deviceProperties = new ArrayList<Object>();

      // get data from SNMP
      getPropertiesViaSNMP(deviceProperties);      
      
      logger.info("Load Device Properties Data - DONE.");

      // Holds the name, description and uptime rows, followed by the table rows. If the first read
      // fails, it holds only the error row.
      return deviceProperties;
    }

    /**
     * Initializes the sensors for Generic Printer Sensor Module.
     * Adds default(core) ones and the interfaces status sensor.
     */
    public void initializeSensors() {
        logger.info("Sensor initialization for: Generic Printer");
        // basic sensors
        sensorManager.addDefaultSensors(SensorCategoryEnum.BASIC_SENSORS.getToken());        
        // SNMP sensors
        sensorManager.addDefaultSensors(SensorCategoryEnum.SNMP_SENSORS.getToken());     
        // NETWORK services sensors
        sensorManager.addDefaultSensors(SensorCategoryEnum.NETWORK_SERVICES_SENSORS.getToken());    
        // Resource sensors
        sensorManager.add(SensorCategoryEnum.RESOURCE_SENSORS.getToken(),new InterfacesSensor(),SensorTypeEnum.IF_STATUS.getToken());
        // advanced sensors
        sensorManager.addDefaultSensors(SensorCategoryEnum.ADVANCED_SENSORS.getToken());     
        logger.info("Sensor initialization for: Generic Printer done.");
    }
    
    /**
     * Initializes the counters for Generic Printer .
     */
    public void initializeCounters() {   
        logger.info("Counter initialization for: Generic Printer");

        // SNMP
        counterManager.add(CounterCategoryEnum.BASIC_COUNTERS.getToken(), new SnmpCounter(),
                CounterTypeEnum.SNMP.getToken());

        // JRUBY
        counterManager.add(CounterCategoryEnum.BASIC_COUNTERS.getToken(), new JRubyScriptCounter(),
                CounterTypeEnum.JRUBY_SCRIPT.getToken());

    }
    
    /**
     * Saves device properties data. Only stores the device; nothing is written
     * and an empty collection is returned.
     * 
     * @param _device
     * @param _properties 
     * @return empty collection
     */
    public synchronized Collection<Object> saveDevicePropertiesData(Object _device, Collection<String> _properties) {
        logger.info("Save Device Properties Data");
    
        // Nothing is written to the device. The returned list is always empty, and the only effect
        // is replacing the device field.
        ArrayList<Object> deviceProperties = new ArrayList<Object>();
        
        // store device instance
        device = (DeviceDTO) _device;
        
        logger.info("Save Device Properties Data - DONE.");
        
        return deviceProperties;
    }
    
    //## Custom methods
    //####################################################################
    protected void getPropertiesViaSNMP(ArrayList<Object> deviceProperties){
      
      // get ip address
      String deviceAddress = device.getAddress();

      // get credentials
      CredentialDTO deviceCredential = device.getDefaultCredentialByType(CredentialType.SNMP);
      SNMPCredentialData cd = new SNMPCredentialData(deviceCredential);

      String target = "udp:"+deviceAddress+"/"+cd.snmpPort;

      logger.info("Reading Device parameters via SNMP for target: "+target);

      // ## [ITERATION 1] Get general info for this device: {name, description, uptime}
      // get general values
      String[] values = SNMPClient.getValues(target, cd, GENERAL_OIDS, null);
      // check for error
      if(values == null){
        // A null result stops all further reads. The caller then gets exactly one row,
        // {"snmp","ERROR","***ERROR=CONNECTION***"}, and no table rows.
        logger.info("Reading parameters via SNMP - STOPPED (ERROR)");
        //return snmp error code
        String[] obj = {"snmp","ERROR","***ERROR=CONNECTION***"};
        deviceProperties.add(obj);
        return;
      }
      // values is read by position, so PARAMS and GENERAL_OIDS must keep the same length and
      // order. Index 0 is the name, 1 the description and 2 the uptime.
      for(int i = 0; i < PARAMS.length; i++) {

        String col0= "snmp";
        String col1= PARAMS[i];
        String col2= "";
        // A null value for one OID becomes an empty string, and the row is still added.
        if(values[i] != null) col2= values[i];

        String[] obj ={col0, col1, col2};
        deviceProperties.add(obj); 
      }

      // ## [ITERATION 2] Get supported devices 
      String[] oids = {"1.3.6.1.2.1.25.3.2.1.1","1.3.6.1.2.1.25.3.2.1.2","1.3.6.1.2.1.25.3.2.1.3","1.3.6.1.2.1.25.3.2.1.5","1.3.6.1.2.1.25.3.2.1.6"};
      String paramName = "devices";
      // Tables are appended in a fixed order: devices, printers, memory, alerts, cpu, general.
      // Rows of one table share the same table name in column 1.
      getSnmpTableIntoStructures(paramName, target, cd, deviceAddress, oids, deviceProperties,device.getDeviceId());      

      // ## [ITERATION 3] Get supported printers
      oids = new String[]{"1.3.6.1.2.1.25.3.5.1.1","1.3.6.1.2.1.25.3.5.1.2"};
      paramName = "printers";
      getSnmpTableIntoStructures(paramName, target, cd, deviceAddress, oids, deviceProperties,device.getDeviceId());      

      // ## [ITERATION 4] Get memory info
      oids = new String[]{"1.3.6.1.2.1.25.2.3.1.1","1.3.6.1.2.1.25.2.3.1.3","1.3.6.1.2.1.25.2.3.1.4","1.3.6.1.2.1.25.2.3.1.5","1.3.6.1.2.1.25.2.3.1.6","1.3.6.1.2.1.25.2.3.1.7"};
      paramName = "memory";
      getSnmpTableIntoStructures(paramName, target, cd, deviceAddress, oids, deviceProperties,device.getDeviceId());

      // ## [ITERATION 5] Get alerts
      oids = new String[]{"1.3.6.1.2.1.43.18.1.1.1","1.3.6.1.2.1.43.18.1.1.2","1.3.6.1.2.1.43.18.1.1.3","1.3.6.1.2.1.43.18.1.1.4","1.3.6.1.2.1.43.18.1.1.6","1.3.6.1.2.1.43.18.1.1.7","1.3.6.1.2.1.43.18.1.1.8","1.3.6.1.2.1.43.18.1.1.9"};
      paramName = "alerts";
      getSnmpTableIntoStructures(paramName, target, cd, deviceAddress, oids, deviceProperties,device.getDeviceId());

      // ## [ITERATION 6] Get CPU usages
      oids = new String[]{"1.3.6.1.2.1.25.3.3.1.2"};
      paramName = "cpu";
      getSnmpTableIntoStructures(paramName, target, cd, deviceAddress, oids, deviceProperties,device.getDeviceId());

      // ## [ITERATION 7] Get general information
      oids = new String[]{"1.3.6.1.2.1.43.5.1.1.1","1.3.6.1.2.1.43.5.1.1.4","1.3.6.1.2.1.43.5.1.1.5","1.3.6.1.2.1.43.5.1.1.17","1.3.6.1.2.1.43.5.1.1.18","1.3.6.1.2.1.43.5.1.1.19"};
      paramName = "general";
      getSnmpTableIntoStructures(paramName, target, cd, deviceAddress, oids, deviceProperties,device.getDeviceId());
      
      logger.info("Reading Device parameters via SNMP for target: "+target+" - DONE");
    }
    
    /**
     * Reads one SNMP table and appends one row per table key to deviceProperties. Each row is
     * "snmp", the table name, then one cell per OID in oids order. Returns true only when at least
     * one row was added.
     */
    protected boolean getSnmpTableIntoStructures(String paramName, String target, SNMPCredentialData cd, String ipAddress, String[] oids, ArrayList<Object> deviceProperties, Long deviceId){
      
      boolean result = false;
          
      // get values
      Map values = SNMPClient.getTable(target, cd, oids, null,null,false);

      // A null or empty table adds nothing and returns false. The caller ignores the result, so a
      // missing table just has no rows.
      if(values != null && values.size() > 0){

        Iterator itor = values.keySet().iterator();

        while(itor.hasNext()) {

          String key = (String)itor.next();
          Map valueEntry = (Map) values.get(key);

          String[] obj = null;
          // Alerts, printers and cpu rows get one extra trailing column for an index taken from
          // the row key. With the 8 alert OIDs a row has 11 cells: "snmp", the table name, 8
          // values and the index. Other tables get 2 plus the number of OIDs.
          if(paramName.equals("alerts") || paramName.equals("printers") || paramName.equals("cpu")) obj = new String[3+oids.length];
          else obj = new String[2+oids.length];
          // Every cell starts as "N/A", so a column the agent did not return, or an index the key
          // cannot yield, stays "N/A" rather than null.
          for(int i=0; i < obj.length; i++) obj[i] = "N/A";

          //the first column in the table represent the device connection properties
          obj[0] = "snmp";
          //the second column holds the table name
          obj[1] = paramName;

          //populate the other attr values as necessary
          Iterator entryItor = valueEntry.keySet().iterator();

          while(entryItor.hasNext()){

            String entryKey = (String)entryItor.next();
            String oidValue = (String)valueEntry.get(entryKey);

            // Entry keys are matched by plain prefix, so ".17.1" also starts with the column-1 OID
            // "1.3.6.1.2.1.43.5.1.1.1". Scanning oids in order, that key first fills column index
            // 2, then moves to index 5, and index 2 gets back its earlier value. The last matching
            // OID in the array always wins.
            int matchedOidId = -1;
            String previousValue = "N/A";

            for(int i=0; i < oids.length; i++) {
              if(entryKey.startsWith(oids[i])){
                //an earlier (prefix) OID matched too: restore its previous value,
                //so only the last matching column keeps this value
                if(matchedOidId != -1){
                  obj[matchedOidId+2]=previousValue;
                }
                matchedOidId = i;
                previousValue = obj[i + 2];

                obj[i + 2]=oidValue;
              }
            }
          }

          //for alerts save the part of the key between its first character and the next dot in the last column
          if(paramName.equals("alerts") && key.length() > 0 && key.indexOf('.',1) != -1)  {
            // Takes the characters from index 1 up to the next dot. For a key ".7.3" this stores
            // "7". The guard above skips keys with no dot after index 0, since indexOf would
            // return -1 and substring would throw.
            obj[obj.length-1]=key.substring(1,key.indexOf('.',1));
          }
          //for CPUs and Printers save the part of the key after the first dot
          if((paramName.equals("printers") || paramName.equals("cpu")) && key.length() > 0 && key.indexOf('.') != -1)  {
            // Keeps everything after the first dot, so a key "1.3" yields "3" and "1.2.3" yields
            // "2.3". A key without a dot leaves the column at "N/A".
            obj[obj.length-1]=key.substring(key.indexOf('.')+1);
          }

          //add object
          deviceProperties.add(obj);
        }
        result = true;
      }

      return result;
    }
    
    
    //## Generic plugin methods
    //####################################################################
    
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
        return GenericPrinterDevice.JAR_FILE;
    }
    
    /**
     * called on device discovery
     * @param ipAddr
     * @return 
     */
    public GenericPrinterDevice discoverDevice(String ipAddr) {
        // ipAddr is not used. The new instance shares this plugin's core reference, and its
        // constructor registers the sensors and counters again.
        return new GenericPrinterDevice(getCoreReference(), null, null);
    }
    
    /**
     * called on plugin loading 
     * @return 
     */
    public static boolean pluginInitialize(){
        return true;
    }
    
    /**
     * called on plugin unloading 
     * @return 
     */    
    public static boolean pluginFinalize(){
        return true;
    }
    
    @Override
    public String[][] getOidMapping() {
        // Returns the static array itself, so a change made through it affects every instance.
        // Each row is a number, a label, a vendor OID prefix and a kind.
        return defaultOidMapping;
    }

    @Override
    public Collection<CounterTemplateDTO> getCommonCounterTemplatesV2() {
        throw new RuntimeException("not implemented");
    }

    @Override
    public Collection<CounterTemplateDTO> getDeviceCounterTemplatesV2() {
        // A new list is built on each call. The memory template divides the .6.1 value by the .5.1
        // value and multiplies by 100, so 512 and 2048 give 25.
        Collection<CounterTemplateDTO> result = new ArrayList<CounterTemplateDTO>();

        // Pages printed
        result.add(CounterHelper.makeSNMPCounterTemplate("Pages printed",
                -1, -1, -1, -1,
                0F, 0F, 0F, 0F,
                0, 1, "15", "Pages", 180000,
                ".1.3.6.1.2.1.43.10.2.1.4.1.1",
                "oid", false, true));
        // CPU usage
        result.add(CounterHelper.makeSNMPCounterTemplate("CPU usage",
                -1, -1, -1, -1,
                0F, 0F, 0F, 0F,
                0, 1, "15", "%", 180000,
                ".1.3.6.1.2.1.25.3.3.1.2.2",
                "oid", false, true));
        // Memory utilization
        result.add(CounterHelper.makeSNMPCounterTemplate("Memory utilization",
                -1, -1, -1, -1,
                0F, 0F, 0F, 0F,
                0, 1, "15", "%", 180000,
                ".1.3.6.1.2.1.25.2.3.1.6.1/.1.3.6.1.2.1.25.2.3.1.5.1*100",
                "oid", false, true));
        // Critical events
        result.add(CounterHelper.makeSNMPCounterTemplate("Critical events",
                -1, -1, -1, -1,
                0F, 0F, 0F, 0F,
                0, 1, "15", "Events", 180000,
                ".1.3.6.1.2.1.43.5.1.1.18.1",
                "oid", false, true));
        // All events
        result.add(CounterHelper.makeSNMPCounterTemplate("All events",
                -1, -1, -1, -1,
                0F, 0F, 0F, 0F,
                0, 1, "15", "Events", 180000,
                ".1.3.6.1.2.1.43.5.1.1.19.1",
                "oid", false, true));
        
        return result;
    }
}
