/*
 * Discovers SNMP-managed UPS and air-conditioning units and reads their properties as a device
 * plugin. detailsDiscover reads a model string and a device id over SNMP, maps the id to a group
 * label by OID substring, and stores both values in the managed object's specific data.
 * loadDevicePropertiesData later reads that stored group back through the core module and, when it
 * is non-empty, runs scalar and table SNMP reads chosen by the group. Every reading is appended to
 * a caller-supplied list as a four-slot record built by the saveAttribute overloads, and numeric
 * state codes are turned into labels through a lookup table. Discovery must therefore have stored
 * a group before a load can read anything beyond the general parameters.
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
import com.brireria.eNetworkManagementSystem.core.dto.ManagedObjectDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ManagedObjectSpecificDataDTO;
import com.brireria.eNetworkManagementSystem.enums.CounterCategoryEnum;
import com.brireria.eNetworkManagementSystem.enums.CounterTypeEnum;
import com.brireria.eNetworkManagementSystem.enums.CredentialType;
import com.brireria.eNetworkManagementSystem.enums.SensorCategoryEnum;
import com.brireria.eNetworkManagementSystem.module.CounterTemplateProvider;
import com.brireria.eNetworkManagementSystem.module.DetailsDiscover;
import com.brireria.eNetworkManagementSystem.module.ICoreModule;
import com.brireria.eNetworkManagementSystem.module.IPluginDevice;
import com.brireria.eNetworkManagementSystem.module.MoSpecificDataAware;
import com.brireria.eNetworkManagementSystem.module.OIDMapperAware;
import com.brireria.eNetworkManagementSystem.module.Plugin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class EmersonDevice extends Plugin implements OIDMapperAware,
	IPluginDevice, CounterTemplateProvider, DetailsDiscover, MoSpecificDataAware {

    protected static final long serialVersionUID = 1L;

    protected static final Logger logger = Logger.getLogger(EmersonDevice.class);

    protected static final String DEVICE_CLASS = EmersonDevice.class.getName();
    /**
     * Simple class name, reused as the stem of the two .swf resource names that the second
     * constructor passes to the superclass.
     */
    protected static final String DEVICE_TYPE = EmersonDevice.class.getSimpleName();
    protected static final String JAR_FILE = "emerson-module.jar";
    protected static final String DEVICE_NAME = "Emerson";
    protected static final String DEVICE_DESCRIPTION = "Emerson Device";
    /**
     * State of this instance, whose load and save calls take turns. It is set by
     * loadDevicePropertiesData and resolveDeviceGroup, and getPropertiesViaSNMP dereferences
     * device, so device is null until one of the load or save calls has run.
     */
    protected DeviceDTO device = null;
    /**
     * Group label copied from the stored specific data by resolveDeviceGroup; getPropertiesViaSNMP
     * compares it with the UPS and AC labels. An empty string means unresolved, and
     * loadDevicePropertiesData then skips every SNMP read.
     */
    protected String deviceGroup = "";


    /**
     * Single row returned as-is by getOidMapping; its third slot is the OID prefix associated with
     * this plugin's description.
     */
    protected static String[][] defaultOidMapping = { { "1", DEVICE_DESCRIPTION, ".1.3.6.1.4.1.476.1.42", "Device" } };

    /**
     * Parameter names paired by index with GENERAL_OIDS, so both arrays must keep the same length
     * and order (4 each); the loaders index the returned values by the name array's length.
     */
    private static final String[] GENERAL_PARAMS = {"name", "description", "location", "uptime"};
    /**
     * Paired by index with UPS_OIDS (9 each). The last two names read the same two OIDs as
     * batteryTimeRemaining and batteryCapacity in the battery batch, so one load reports those
     * readings under two names.
     */
    private static final String[] UPS_PARAMS = {"identManufacturer", "identModel", "identSoftwareVersion",
	    "identAgentSoftwareVersion", "identName", "batteryStatus", "timeOnBattery", "estimatedMinutesRemaining", "estimatedChargeRemaining"};
    /**
     * Paired by index with UPS_BATTERY_OIDS (19 each). batteryTestResult, batteryChargeStatus,
     * batteryLifeEnhancer, batteryCharger and batteryChargeMode have TDICTIONARY rows and are
     * reported as labels; the rest pass through unchanged.
     */
    private static final String[] UPS_BATTERY_PARAMS = {"installedBatteryModules", "failedBatteryModules", "redundantBatteryModules", "activeBatteryModules",
	    "lowBatteryWarningTime", "batteryModuleWarnings", "batteryCount", "batteryTestResult", "nominalBatteryCapacity", "batteryFloatVoltage",
	    "batteryEndOfDischargeVoltage", "automaticBatteryTestInterval", "automaticBatteryTestCountdown", "batteryChargeStatus", "batteryLifeEnhancer",
	    "batteryCharger", "batteryChargeMode", "batteryTimeRemaining", "batteryCapacity"};
    /**
     * Second battery batch, paired with UPS_BATTERY_OIDS2 (6 each); the two ...Time names are
     * formatted as dates by getDateFromTimestamp instead of going through the dictionary.
     */
    private static final String[] UPS_BATTERY_PARAMS2 = {"batteryAmpHoursConsumed", "batteryAmpHoursDischargeConsumed", "batteryLastDischargeTime", "batteryLastCommissionTime",
	    "batteryPresentDischargeTime", "batteryCapacityStatus"};
    /**
     * Paired by index with AC_OIDS (4 each); note the OID order is not ascending, so pairing
     * depends only on position.
     */
    private static final String[] AC_PARAMS = {"humidifyingCapacity", "dehumidifyingCapacity", "coolingCapacity", "heatingCapacity"};
    /**
     * Paired by index with AC_ENV_STATE_OIDS (19 each); every name here has a TDICTIONARY row, so
     * all these readings are reported as labels when their codes fall in range.
     */
    private static final String[] AC_ENV_STATE_PARAMS = {"systemState", "coolingState", "heatingState", "humidifyingState", "dehumidifyingState", "econoCycleState", "fanState",
	    "generalAlarmState", "audibleAlarmState", "coolingUnit1State", "coolingUnit2State", "coolingUnit3State", "coolingUnit4State", "heatingUnit1State",
	    "heatingUnit2State", "heatingUnit3State", "heatingUnit4State", "operatingReasonState", "operatingModeState"};
    private static final String[] AC_ENV_STATE_PARAMS2 = {"freeCoolingState", "electricHeaterState", "hotWaterState"};
    /**
     * Paired by index with AC_OIDS2 (7 each); the last three names reuse UPS_OIDS entries 0, 1 and
     * 3, so the AC group reports the same identity fields as the UPS group.
     */
    private static final String[] AC_PARAMS2 = {"maintenanceCapacity", "maintenanceYear", "maintenanceMonth", "fanCapacity", "identManufacturer", "identModel", "identAgentSoftwareVersion"};
    /**
     * Paired by position with AC_RUN_HOURS_STATS_OIDS (16 each); the OID arcs are not in numeric
     * order, for example comp3RunHr maps to arc 17, so reordering either array alone mislabels
     * readings.
     */
    private static final String[] AC_RUN_HOURS_STATS_PARAMS = {"comp1RunHr", "comp2RunHr", "comp3RunHr", "comp4RunHr",
	    "reheat1RunHr", "reheat2RunHr", "reheat3RunHr", "fanRunHr",
	    "humRunHr", "coolingModeHrs", "heatingModeHrs", "humidifyModeHrs",
	    "dehumidifyModeHrs", "hotGasRunHr", "hotWaterRunHr", "freeCoolRunHr"};

    /**
     * Requested in one getValues call by loadGeneralProperties; the returned values are read back
     * by position against GENERAL_PARAMS.
     */
    private static final String[] GENERAL_OIDS = {".1.3.6.1.2.1.1.5.0", ".1.3.6.1.2.1.1.1.0", ".1.3.6.1.2.1.1.6.0", ".1.3.6.1.2.1.1.3.0"};

    private static final String[] UPS_OIDS = {".1.3.6.1.4.1.476.1.42.2.4.2.1.3.1", ".1.3.6.1.4.1.476.1.42.2.4.2.1.4.1", ".1.3.6.1.4.1.476.1.42.2.4.2.1.5.1",
	    ".1.3.6.1.4.1.476.1.42.2.1.3.0", ".1.3.6.1.2.1.33.1.1.5.0", ".1.3.6.1.2.1.33.1.2.1.0",
	    ".1.3.6.1.2.1.33.1.2.2.0", ".1.3.6.1.4.1.476.1.42.3.5.1.18.0", ".1.3.6.1.4.1.476.1.42.3.5.1.19.0"};
    /**
     * Columns 1 through 19 of one scalar group, in order, matching UPS_BATTERY_PARAMS by position.
     */
    private static final String[] UPS_BATTERY_OIDS = {".1.3.6.1.4.1.476.1.42.3.5.1.1.0", ".1.3.6.1.4.1.476.1.42.3.5.1.2.0", ".1.3.6.1.4.1.476.1.42.3.5.1.3.0",
	    ".1.3.6.1.4.1.476.1.42.3.5.1.4.0", ".1.3.6.1.4.1.476.1.42.3.5.1.5.0", ".1.3.6.1.4.1.476.1.42.3.5.1.6.0", 
	    ".1.3.6.1.4.1.476.1.42.3.5.1.7.0", ".1.3.6.1.4.1.476.1.42.3.5.1.8.0", ".1.3.6.1.4.1.476.1.42.3.5.1.9.0",
	    ".1.3.6.1.4.1.476.1.42.3.5.1.10.0", ".1.3.6.1.4.1.476.1.42.3.5.1.11.0", ".1.3.6.1.4.1.476.1.42.3.5.1.12.0",
	    ".1.3.6.1.4.1.476.1.42.3.5.1.13.0", ".1.3.6.1.4.1.476.1.42.3.5.1.14.0", ".1.3.6.1.4.1.476.1.42.3.5.1.15.0",
	    ".1.3.6.1.4.1.476.1.42.3.5.1.16.0", ".1.3.6.1.4.1.476.1.42.3.5.1.17.0", ".1.3.6.1.4.1.476.1.42.3.5.1.18.0",
	    ".1.3.6.1.4.1.476.1.42.3.5.1.19.0"};
    /**
     * Arcs 21 through 26 of the same group, read as a separate batch after the first one succeeds.
     */
    private static final String[] UPS_BATTERY_OIDS2 = {".1.3.6.1.4.1.476.1.42.3.5.1.21.0", ".1.3.6.1.4.1.476.1.42.3.5.1.22.0", ".1.3.6.1.4.1.476.1.42.3.5.1.23.0",
	    ".1.3.6.1.4.1.476.1.42.3.5.1.24.0", ".1.3.6.1.4.1.476.1.42.3.5.1.25.0", ".1.3.6.1.4.1.476.1.42.3.5.1.26.0"};
    private static final String[] AC_OIDS = {".1.3.6.1.4.1.476.1.42.3.4.3.19.0", ".1.3.6.1.4.1.476.1.42.3.4.3.18.0", ".1.3.6.1.4.1.476.1.42.3.4.3.9.0", ".1.3.6.1.4.1.476.1.42.3.4.3.10.0"};
    /**
     * Arcs 12 and 13 are subtrees whose sub-arcs 2 to 5 give the four cooling and four heating
     * unit states.
     */
    private static final String[] AC_ENV_STATE_OIDS = {".1.3.6.1.4.1.476.1.42.3.4.3.1.0", ".1.3.6.1.4.1.476.1.42.3.4.3.2.0", ".1.3.6.1.4.1.476.1.42.3.4.3.3.0",
	    ".1.3.6.1.4.1.476.1.42.3.4.3.4.0", ".1.3.6.1.4.1.476.1.42.3.4.3.5.0", ".1.3.6.1.4.1.476.1.42.3.4.3.6.0",
	    ".1.3.6.1.4.1.476.1.42.3.4.3.7.0", ".1.3.6.1.4.1.476.1.42.3.4.3.8.0", ".1.3.6.1.4.1.476.1.42.3.4.3.11.0",
	    ".1.3.6.1.4.1.476.1.42.3.4.3.12.2.0", ".1.3.6.1.4.1.476.1.42.3.4.3.12.3.0", ".1.3.6.1.4.1.476.1.42.3.4.3.12.4.0",
	    ".1.3.6.1.4.1.476.1.42.3.4.3.12.5.0", ".1.3.6.1.4.1.476.1.42.3.4.3.13.2.0", ".1.3.6.1.4.1.476.1.42.3.4.3.13.3.0",
	    ".1.3.6.1.4.1.476.1.42.3.4.3.13.4.0", ".1.3.6.1.4.1.476.1.42.3.4.3.13.5.0", ".1.3.6.1.4.1.476.1.42.3.4.3.14.0",
	    ".1.3.6.1.4.1.476.1.42.3.4.3.15.0"};
    private static final String[] AC_ENV_STATE_OIDS2 = {".1.3.6.1.4.1.476.1.42.3.4.3.20.0", ".1.3.6.1.4.1.476.1.42.3.4.3.21.0", ".1.3.6.1.4.1.476.1.42.3.4.3.22.0"};
    /**
     * Entries 4 to 6 repeat UPS_OIDS entries 0, 1 and 3, read again here for the AC group.
     */
    private static final String[] AC_OIDS2 = {".1.3.6.1.4.1.476.1.42.3.7.6.1.0", ".1.3.6.1.4.1.476.1.42.3.7.6.2.0", ".1.3.6.1.4.1.476.1.42.3.7.6.3.0",
	    ".1.3.6.1.4.1.476.1.42.3.4.3.16.0", ".1.3.6.1.4.1.476.1.42.2.4.2.1.3.1", ".1.3.6.1.4.1.476.1.42.2.4.2.1.4.1",
	    ".1.3.6.1.4.1.476.1.42.2.1.3.0"};
    private static final String[] AC_RUN_HOURS_STATS_OIDS = { ".1.3.6.1.4.1.476.1.42.3.4.6.1.0", ".1.3.6.1.4.1.476.1.42.3.4.6.2.0",
	    ".1.3.6.1.4.1.476.1.42.3.4.6.17.0", ".1.3.6.1.4.1.476.1.42.3.4.6.18.0",
	    ".1.3.6.1.4.1.476.1.42.3.4.6.7.0", ".1.3.6.1.4.1.476.1.42.3.4.6.8.0",
	    ".1.3.6.1.4.1.476.1.42.3.4.6.9.0", ".1.3.6.1.4.1.476.1.42.3.4.6.3.0",
	    ".1.3.6.1.4.1.476.1.42.3.4.6.4.0", ".1.3.6.1.4.1.476.1.42.3.4.6.10.0",
	    ".1.3.6.1.4.1.476.1.42.3.4.6.11.0", ".1.3.6.1.4.1.476.1.42.3.4.6.12.0",
	    ".1.3.6.1.4.1.476.1.42.3.4.6.13.0", ".1.3.6.1.4.1.476.1.42.3.4.6.14.0",
	    ".1.3.6.1.4.1.476.1.42.3.4.6.15.0", ".1.3.6.1.4.1.476.1.42.3.4.6.16.0"};

    /**
     * State-code lookup used by getDictionaryValue. Slot 0 is the parameter name, slot 1 a column
     * index compared with the caller's colIdx (every row holds -1 and every caller passes -1),
     * slot 2 a base offset (0 in every row), and slots 3 onward are labels. A code v selects slot
     * v + 2 + base, so coolingState code 1 gives slot 3, "On", and code 2 gives slot 4, "Off".
     */
    private static final String[][] TDICTIONARY = new String[][] {
	new String[] {"systemState", "-1", "0", "On", "Off", "Standby"},
	new String[] {"coolingState", "-1", "0", "On", "Off"},
	new String[] {"heatingState", "-1", "0", "On", "Off"},
	new String[] {"humidifyingState", "-1", "0", "On", "Off"},
	new String[] {"dehumidifyingState", "-1", "0", "On", "Off"},
	new String[] {"econoCycleState", "-1", "0", "On", "Off"},
	new String[] {"fanState", "-1", "0", "On", "Off"},
	new String[] {"generalAlarmState", "-1", "0", "On", "Off"},
	new String[] {"audibleAlarmState", "-1", "0", "On", "Off"},
	new String[] {"coolingUnit1State", "-1", "0", "On", "Off"},
	new String[] {"coolingUnit2State", "-1", "0", "On", "Off"},
	new String[] {"coolingUnit3State", "-1", "0", "On", "Off"},
	new String[] {"coolingUnit4State", "-1", "0", "On", "Off"},
	new String[] {"heatingUnit1State", "-1", "0", "On", "Off"},
	new String[] {"heatingUnit2State", "-1", "0", "On", "Off"},
	new String[] {"heatingUnit3State", "-1", "0", "On", "Off"},
	new String[] {"heatingUnit4State", "-1", "0", "On", "Off"},
	new String[] {"operatingReasonState", "-1", "0", "None", "Local user", "Alarm", "Schedule", "Remote user", "External device", "Local display"},
	new String[] {"operatingModeState", "-1", "0", "Auto", "Manual"},
	new String[] {"freeCoolingState", "-1", "0", "On", "Off", "Start", "Unavailable"},
	new String[] {"electricHeaterState", "-1", "0", "On", "Off"},
	new String[] {"hotWaterState", "-1", "0", "On", "Off"},
	new String[] {"batteryTestResult", "-1", "0", "Unknown", "Passed", "Failed", "In progress", "System failure", "Inhibited"},
	new String[] {"batteryChargeStatus", "-1", "0", " Fully charged", "Not fully charged", "Charging", "Discharging"},
	new String[] {"batteryLifeEnhancer", "-1", "0", "On", "Off"},
	new String[] {"batteryCharger", "-1", "0", "On", "Off"},
	new String[] {"batteryChargeMode", "-1", "0", "Float", "Equalize"},
	new String[] {"batteryCapacityStatus", "-1", "0", "Unknown", "Normal", "Low", "Depleted"}
    };

    /**
     * Label lookup for the first column of humidity table rows; keys carry no leading dot, so they
     * only match values reported in that form.
     */
    private static final String[][] HUMIDITY_MEASUREMENT_POINTS = {
	new String[] {"1.3.6.1.4.1.476.1.42.3.4.2.1.1", "Control Humidity"},
	new String[] {"1.3.6.1.4.1.476.1.42.3.4.2.1.2", "Return Air Humidity"},
	new String[] {"1.3.6.1.4.1.476.1.42.3.4.2.1.3", "Supply Air Humidity"},
	new String[] {"1.3.6.1.4.1.476.1.42.3.4.2.1.4", "Ambient Humidity"}
    };

    /**
     * Label lookup applied by translateWellKnownParameter to the first column of both temperature
     * tables; unmatched values are reported unchanged.
     */
    private static final String[][] TEMPERATURE_MEASUREMENT_POINTS = {
	new String[] {"1.3.6.1.4.1.476.1.42.3.4.1.1.1", "Control Temperature"},
	new String[] {"1.3.6.1.4.1.476.1.42.3.4.1.1.2", "Return Air Temperature"},
	new String[] {"1.3.6.1.4.1.476.1.42.3.4.1.1.3", "Supply Air Temperature"},
	new String[] {"1.3.6.1.4.1.476.1.42.3.4.1.1.4", "Ambient Temperature"},
	new String[] {"1.3.6.1.4.1.476.1.42.3.4.1.1.5", "Inverter Temperature"},
	new String[] {"1.3.6.1.4.1.476.1.42.3.4.1.1.6", "Battery Temperature"},
	new String[] {"1.3.6.1.4.1.476.1.42.3.4.1.1.7", "AcDc Converter Temperature"},
	new String[] {"1.3.6.1.4.1.476.1.42.3.4.1.1.8", "Pfc Temperature"},
	new String[] {"1.3.6.1.4.1.476.1.42.3.4.1.1.9", "Transformer Temperature"},
	new String[] {"1.3.6.1.4.1.476.1.42.3.4.1.1.10.1", "Local Sensor 1 Temperature"},
	new String[] {"1.3.6.1.4.1.476.1.42.3.4.1.1.10.2", "Local Sensor 2 Temperature"},
	new String[] {"1.3.6.1.4.1.476.1.42.3.4.1.1.10.3", "Local Sensor 3 Temperature"},
	new String[] {"1.3.6.1.4.1.476.1.42.3.4.1.1.11.1", "Digital Scroll Compressor 1 Temperature"},
	new String[] {"1.3.6.1.4.1.476.1.42.3.4.1.1.11.2", "Digital Scroll Compressor 1 Temperature"},
	new String[] {"1.3.6.1.4.1.476.1.42.3.4.1.1.12", "Chill Water Temperature"},
	new String[] {"1.3.6.1.4.1.476.1.42.3.4.1.1.13", "Coolant Temperature"},
	new String[] {"1.3.6.1.4.1.476.1.42.3.4.1.1.14.1", "Enclosure Temperature Sensor 1"},
	new String[] {"1.3.6.1.4.1.476.1.42.3.4.1.1.14.2", "Enclosure Temperature Sensor 2"},
	new String[] {"1.3.6.1.4.1.476.1.42.3.4.1.1.14.3", "Enclosure Temperature Sensor 3"},
	new String[] {"1.3.6.1.4.1.476.1.42.3.4.1.1.14.4", "Enclosure Temperature Sensor 4"},
	new String[] {"1.3.6.1.4.1.476.1.42.3.4.1.1.15", "Ambient Room Temperature"},
	new String[] {"1.3.6.1.4.1.476.1.42.3.4.1.1.16", "Dew Point Temperature"},
	new String[] {"1.3.6.1.4.1.476.1.42.3.4.1.1.17", "Enclosure Temperature"},
	new String[] {"1.3.6.1.4.1.476.1.42.3.4.1.1.18", "Adjusted Temperature"},
	new String[] {"1.3.6.1.4.1.476.1.42.3.4.7.1.1", "Fan Measurement Point"},
	new String[] {"1.3.6.1.4.1.476.1.42.3.4.7.1.2", "Compressor Measurement Point"},
	new String[] {"1.3.6.1.4.1.476.1.42.3.4.7.1.3", "Electric Heater Measurement Point"},
	new String[] {"1.3.6.1.4.1.476.1.42.3.4.7.1.4", "Chilled Water Measurement Point"},
	new String[] {"1.3.6.1.4.1.476.1.42.3.4.7.1.5", "Humidifier Measurement Point"},
	new String[] {"1.3.6.1.4.1.476.1.42.3.4.7.1.6", "Dehumidifier Measurement Point"},
	new String[] {"1.3.6.1.4.1.476.1.42.3.4.7.1.7", "Free-cooling Measurement Point"},
	new String[] {"1.3.6.1.4.1.476.1.42.3.4.7.1.8", "Hot Water Measurement Point"},
	new String[] {"1.3.6.1.4.1.476.1.42.3.4.7.1.9", "Hot Gas Measurement Point"},
	new String[] {"1.3.6.1.4.1.476.1.42.3.4.7.1.10", "Battery Cabinet Point"},
	new String[] {"1.3.6.1.4.1.476.1.42.3.4.7.1.14.1", "Minimum Value For Remote Sensor Readings"},
	new String[] {"1.3.6.1.4.1.476.1.42.3.4.7.1.14.2", "Maximum Value For Remote Sensor Readings"},
	new String[] {"1.3.6.1.4.1.476.1.42.3.4.7.1.14.3", "Average Value For Remote Sensor Readings"},
	new String[] {"1.3.6.1.4.1.476.1.42.3.4.1.1.23.1", "Dew Point Temperature Measured"}
    };

    /**
     * Label lookup for the first column of the power, DC power and power-line tables.
     */
    private static final String[][] POWER_MEASUREMENT_POINTS = {
	new String[] {"1.3.6.1.4.1.476.1.42.3.5.2.1.1", "Source 1 Input"},
	new String[] {"1.3.6.1.4.1.476.1.42.3.5.2.1.2", "Source 2 Input"},
	new String[] {"1.3.6.1.4.1.476.1.42.3.5.2.1.3", "Source Pdu 1 Input"},
	new String[] {"1.3.6.1.4.1.476.1.42.3.5.2.1.4", "Source Pdu 2 Input"},
	new String[] {"1.3.6.1.4.1.476.1.42.3.5.2.1.5", "Output To Load"},
	new String[] {"1.3.6.1.4.1.476.1.42.3.5.2.1.6", "Meas Battery"},
	new String[] {"1.3.6.1.4.1.476.1.42.3.5.2.1.7", "Meas Bypass"},
	new String[] {"1.3.6.1.4.1.476.1.42.3.5.2.1.8", "Meas Dc Bus"},
	new String[] {"1.3.6.1.4.1.476.1.42.3.5.2.1.9", "Meas System Output"},
	new String[] {"1.3.6.1.4.1.476.1.42.3.5.2.1.10", "Meas Battery Cabinet"},
    };



    /**
     * Read by detailsDiscover; its value is searched for the OIDs in EMERSON_DEVICES_GROUPS to
     * pick a group label.
     */
    private static final String EMERSON_DEVICE_ID_OID = ".1.3.6.1.4.1.476.1.42.2.4.2.1.2.1";
    /**
     * Same OID as UPS_OIDS entry 1; detailsDiscover reads it as the model string stored on the
     * device.
     */
    private static final String EMERSON_DEVICE_MODEL_OID = ".1.3.6.1.4.1.476.1.42.2.4.2.1.4.1";
    private static final String EMERSON_UPS = "UPS";
    private static final String EMERSON_AC = "AC";
    private static final String EMERSON_POWER_CONDITIONING = "Power Conditioning";
    private static final String EMERSON_TRANSFER_SWITCH = "Transfer Switch";
    private static final String EMERSON_MULTILINK = "MultiLink";
    private static final String EMERSON_POWER_DISTRIBUTION = "Power Distribution";
    /**
     * Group OID and label pairs, scanned in this order by getDeviceGroup, which keeps the first
     * OID found anywhere inside the device id; only the UPS and AC labels select extra readers in
     * getPropertiesViaSNMP.
     */
    private static final String[][] EMERSON_DEVICES_GROUPS = {
	{"1.3.6.1.4.1.476.1.42.4.2", EMERSON_UPS},
	{"1.3.6.1.4.1.476.1.42.4.3", EMERSON_AC},
	{"1.3.6.1.4.1.476.1.42.4.4", EMERSON_POWER_CONDITIONING},
	{"1.3.6.1.4.1.476.1.42.4.5", EMERSON_TRANSFER_SWITCH},
	{"1.3.6.1.4.1.476.1.42.4.7", EMERSON_MULTILINK},
	{"1.3.6.1.4.1.476.1.42.4.8", EMERSON_POWER_DISTRIBUTION}
    };

    /**
     * Code, display name and type passed to setMoSpecificData for the model value stored during
     * discovery.
     */
    private static final String[] EMERSON_DEVICE_MODEL = {"deviceModel", "Device Model", "HIDDEN"};
    /**
     * Same layout; slot 0 is also the code resolveDeviceGroup looks up, which ties the stored
     * discovery result to later loads.
     */
    private static final String[] EMERSON_DEVICE_GROUP = {"deviceGroup", "Device Group", "HIDDEN"};


    /**
     * Default constructor for the class.
     */
    public EmersonDevice() {
	// Both constructors register sensors and counters the same way, so instances built either way
	// expose the same defaults.
	initializeSensors();
	initializeCounters();
    }


    /**
     * The two Class arguments are not passed on; only the core reference and the display resource
     * names reach the superclass.
     */
    public EmersonDevice(ICoreModule coreReference,
	    Class<?> localActionResponseDTO, Class<?> deviceDTO) {
	super(DEVICE_NAME, DEVICE_DESCRIPTION, DEVICE_TYPE + ".swf", DEVICE_TYPE
		+ "Locale.swf", "Emerson_icon.png", "Emerson_icon_small.png", coreReference);
	initializeSensors();
	initializeCounters();
    }


    @Override
    public void initializeCounters() {
	logger.info("Counter initialization for: " + DEVICE_NAME);

	// Registers two counter implementations under the basic category, keyed by their type tokens,
	// so SNMP and JRuby script counters are available for this device.
	counterManager.add(CounterCategoryEnum.BASIC_COUNTERS.getToken(),
		new SnmpCounter(), CounterTypeEnum.SNMP.getToken());
	counterManager.add(CounterCategoryEnum.BASIC_COUNTERS.getToken(),
		new JRubyScriptCounter(), CounterTypeEnum.JRUBY_SCRIPT.getToken());
    }


    @Override
    public void initializeSensors() {
	logger.info("Sensor initialization for: " + DEVICE_NAME);

	// Adds the default sensors of three categories; the order of these calls is the order they are
	// added to the sensor manager.
	sensorManager.addDefaultSensors(SensorCategoryEnum.BASIC_SENSORS.getToken());
	sensorManager.addDefaultSensors(SensorCategoryEnum.SNMP_SENSORS.getToken());
	sensorManager.addDefaultSensors(SensorCategoryEnum.ADVANCED_SENSORS.getToken());

	logger.info("Sensor initialization for: " + DEVICE_NAME + " done.");
    }


    /**
     * Stores the device in the field that every loader reads. The group is resolved first
     * because getPropertiesViaSNMP branches on it. The returned list holds the records appended by
     * saveAttribute, in the order the loaders run.
     */
    public synchronized Collection<Object> loadDevicePropertiesData(Object device) {
	logger.info("Load Device Properties Data");
	this.device = (DeviceDTO) device;
	List<Object> deviceProperties = new ArrayList<Object>();

	// The group must be resolved before any reader runs because getPropertiesViaSNMP branches on
	// the field this call sets.
	resolveDeviceGroup(deviceProperties);

	// An unresolved group stops here, so the result holds only the error record written by
	// resolveDeviceGroup. A group stored as "Not read" by discovery is non-empty, so it still
	// reaches getPropertiesViaSNMP, which then reads only the general parameters.
	if (deviceGroup != null && !deviceGroup.isEmpty()) {
	    getPropertiesViaSNMP(deviceProperties);
	}

	logger.info("Load Device Properties Data - DONE.");
	return deviceProperties;
    }


    /**
     * Reads the stored group for the current device's address from the core module and copies it
     * into deviceGroup, recording it as a deviceSpecific attribute or, when no item with that code
     * exists, as a pluginError record.
     */
    private void resolveDeviceGroup(Collection<Object> deviceProperties) {
	try {
	    // Dereferences the device field, so loadDevicePropertiesData must have stored the device
	    // before this call.
	    IPDeviceDTO ipDeviceDto = getCoreReference().getIpDeviceData(device.getAddress());
	    Set<ManagedObjectSpecificDataDTO> devSpecificData = ipDeviceDto.getSpecificData();
	    ManagedObjectSpecificDataDTO dataItem = getManagedObjectSpecificData(devSpecificData, EMERSON_DEVICE_GROUP[0]);

	    if (dataItem != null) {
		deviceGroup = dataItem.getValue();
		saveAttribute("deviceSpecific", EMERSON_DEVICE_GROUP[0], deviceGroup, deviceProperties);
	    } else {
		// Clearing the field here stops a group from an earlier device carrying over into this
		// load.
		deviceGroup = "";
		logger.error("Cannot resolve Device Group.");
		saveAttribute("pluginError", "unrecognizedDeviceGroup", "", deviceProperties);
	    }
	} catch (Throwable t) {
	    logger.error("Error while trying to retrieve ipDevice by ip address.");
	    logger.error(t, t);
	}
    }


    /**
     * Stores the device in the shared field and returns an empty list; the properties argument is
     * not read.
     */
    public synchronized Collection<Object> saveDevicePropertiesData(Object device,
	    Collection<String> properties) {
	logger.info("Save Device Properties Data");

	ArrayList<Object> deviceProperties = new ArrayList<Object>();
	this.device = (DeviceDTO) device;

	logger.info("Save Device Properties Data - DONE.");
	return deviceProperties;
    }


    /**
     * Reads the properties of the current device via SNMP, depending on its device group.
     *
     * @param deviceProperties collection the read properties are added to
     */
    protected void getPropertiesViaSNMP(Collection<Object> deviceProperties) {
	String snmpServerAddr = device.getAddress();
	CredentialDTO deviceCredential = device.getDefaultCredentialByType(CredentialType.SNMP);
	SNMPCredentialData cd = new SNMPCredentialData(deviceCredential);

	// Target string in the form udp:<address>/<port>, built from the device address and the port
	// of its default SNMP credential; every reader below uses it unchanged.
	String target = "udp:" + snmpServerAddr + "/" + cd.snmpPort;

	// General parameters are read for every group; a connection failure here adds an error record
	// but does not stop the group-specific readers that follow.
	loadGeneralProperties(deviceProperties, target, cd);

	// UPS readers run in this fixed order, so records appear grouped by reader in the returned
	// list. The table readers catch their own exceptions, but the scalar readers do not, so an
	// exception there leaves the method and skips the rest.
	if (EMERSON_UPS.equals(deviceGroup)) {
	    loadUPSProperties(deviceProperties, target, cd);
	    loadBatteryProperties(deviceProperties, target, cd);
	    loadPowerMeasurement(deviceProperties, target, cd);
	    loadPowerDCMeasurement(deviceProperties, target, cd);
	    loadPowerLineMeasurement(deviceProperties, target, cd);
	    loadTemperatureDegF(deviceProperties, target, cd);
	    loadTemperatureDegC(deviceProperties, target, cd);
	} else if (EMERSON_AC.equals(deviceGroup)) {
	    loadACProperties(deviceProperties, target, cd);
	    loadTemperatureDegF(deviceProperties, target, cd);
	    loadTemperatureDegC(deviceProperties, target, cd);
	    loadHumidity(deviceProperties, target, cd);
	    loadEnvironmentalState(deviceProperties, target, cd);
	    loadAccumulatedRunHoursStats(deviceProperties, target, cd);
	}
    }


    /**
     * Fetches the four general OIDs in one request and saves one general record per name; a null
     * reply saves a single connection-error record and nothing else.
     */
    private static void loadGeneralProperties(Collection<Object> deviceProperties, String target, SNMPCredentialData cd) {
	logger.info("Reading Device GENERAL parameters via SNMP for target: " + target);

	String[] values = SNMPClient.getValues(target, cd, GENERAL_OIDS, null);

	if (values == null) {
	    logger.info("Reading GENERAL parameters via SNMP - STOPPED (ERROR)");
	    saveAttribute("pluginError", "error", "***ERROR=CONNECTION***", deviceProperties);
	    return;
	}

	for (int i = 0; i < GENERAL_PARAMS.length; i++) {
	    String paramValue = "";

	    // The agent answers absent objects with these marker strings; they and null values are
	    // saved as "" so every name still produces a record.
	    if (values[i] != null && !values[i].equals("noSuchInstance") && !values[i].equals("noSuchObject")) {
		paramValue = values[i];
	    }

	    saveAttribute("general", GENERAL_PARAMS[i], paramValue, deviceProperties);
	}

	logger.info("Reading Device GENERAL parameters via SNMP - DONE");
    }


    /**
     * Reads columns 2 to 18 (17 columns from offset 2) of the power measurement table. Each row
     * becomes one record whose first slot is translated to a label, and any exception is logged so
     * the other readers still run.
     */
    private static void loadPowerMeasurement(Collection<Object> deviceProperties, String target, SNMPCredentialData cd) {
	String powerMeasurementPointEntryOid = "1.3.6.1.4.1.476.1.42.3.5.2.2.1";
	int numberOfColumns = 17;
	int offset = 2;

	try {
	    String[] oids = prepareOidsForTable(powerMeasurementPointEntryOid, numberOfColumns, offset);
	    Collection<String[]> data = getSnmpTable(target, cd, oids);

	    if (data != null) {
		for (String[] item: data) {
		    item[0] = translateWellKnownParameter(item[0], POWER_MEASUREMENT_POINTS);
		    saveAttribute("electricalMetrics", "powerMeasurement", item, deviceProperties);
		}
	    }
	} catch (Throwable t) {
	    logger.error("Error when loading Power Measurement properties: " + t.getMessage());
	}
    }


    /**
     * Same pattern over columns 2 to 7 of the DC measurement table; rows are labelled with the
     * power measurement point names.
     */
    private static void loadPowerDCMeasurement(Collection<Object> deviceProperties, String target, SNMPCredentialData cd) {
	String powerDcMeasurementPointEntryOid = "1.3.6.1.4.1.476.1.42.3.5.2.4.1";
	int numberOfColumns = 6;
	int offset = 2;

	try {
	    String[] oids = prepareOidsForTable(powerDcMeasurementPointEntryOid, numberOfColumns, offset);
	    Collection<String[]> data = getSnmpTable(target, cd, oids);

	    if (data != null) {
		for (String[] item: data) {
		    item[0] = translateWellKnownParameter(item[0], POWER_MEASUREMENT_POINTS);
		    saveAttribute("electricalMetrics", "powerDCMeasurement", item, deviceProperties);
		}
	    }

	} catch (Throwable t) {
	    logger.error("Error when loading Power DC Measurement properties: " + t.getMessage());
	}
    }


    /**
     * Reads per-line power values in two steps. First it reads columns 2 and 3 of the power
     * measurement table to get each source point's line count from column 3. Then for each source
     * point and line it issues two scalar requests, columns 3 to 12 and 13 to 21 of the line
     * table, and merges them into one record.
     */
    private static void loadPowerLineMeasurement(Collection<Object> deviceProperties, String target, SNMPCredentialData cd) {
	String powerMeasurementPointEntryOid = "1.3.6.1.4.1.476.1.42.3.5.2.2.1";
	int numberOfColumnsPM = 2;
	int offsetPM = 2;
	String powerLineMeasurementEntryOid = "1.3.6.1.4.1.476.1.42.3.5.2.3.1";
	int numberOfColumnsPLM1 = 10;
	int offsetPLM1 = 3;
	int numberOfColumnsPLM2 = 9;
	int offsetPLM2 = 13;

	try {
	    String[] powerMeasurementOids = prepareOidsForTable(powerMeasurementPointEntryOid, numberOfColumnsPM, offsetPM);
	    // Any exception, including a line count that does not parse, is caught by the outer
	    // handler and ends the whole reader with no further records.
	    Collection<String[]> powerMeasurementData = getSnmpTable(target, cd, powerMeasurementOids);

	    if (powerMeasurementData != null) {

		// One count per table row; the row's position, counting from 1, is used below as the
		// source point index in the line table OIDs.
		int[] linesCount = new int[powerMeasurementData.size()];
		int i = 0;

		for (String[] item: powerMeasurementData) {
		    // item[1] is column 3 because prepareOidsForTable placed columns 2 and 3 at positions
		    // 0 and 1.
		    linesCount[i++] = Integer.parseInt(item[1]);
		}

		// loop through every source point
		for (int sourcePointIndex = 1; sourcePointIndex <= linesCount.length; sourcePointIndex ++) {
		    // loop through every line of the source point
		    for (int sourcePointLineIndex = 1; sourcePointLineIndex <= linesCount[sourcePointIndex - 1]; sourcePointLineIndex++) {
			String[] powerLineMeasurementOids1 = prepareOidsForPowerLineMeasurementTable(powerLineMeasurementEntryOid,
				numberOfColumnsPLM1, offsetPLM1, sourcePointIndex, sourcePointLineIndex);
			String[] powerLineMeasurementOids2 = prepareOidsForPowerLineMeasurementTable(powerLineMeasurementEntryOid,
				numberOfColumnsPLM2, offsetPLM2, sourcePointIndex, sourcePointLineIndex);

			String[] values1 = SNMPClient.getValues(target, cd, powerLineMeasurementOids1, null);

			if (values1 != null && values1.length > 0) {
			    // translate the well-known parameters
			    values1[0] = translateWellKnownParameter(values1[0], POWER_MEASUREMENT_POINTS) + " " + sourcePointLineIndex;

			    // convert missing values
			    for (int j = 1; j < values1.length; j++) {
				if (values1[j] != null && (values1[j].equals("noSuchInstance") || values1[j].equals("noSuchObject"))) {
				    values1[j] = "";
				}
			    }
			}

			// get part 2 properties
			String[] values2 = SNMPClient.getValues(target, cd, powerLineMeasurementOids2, null);

			if (values2 != null && values2.length > 0) {
			    // convert missing values
			    for (int j = 0; j < values2.length; j++) {
				if (values2[j] != null && (values2[j].equals("noSuchInstance") || values2[j].equals("noSuchObject"))) {
				    values2[j] = "";
				}
			    }
			}

			// Both batches are still requested before this check, so one failed batch costs a
			// round trip but drops only this line's record.
			if (values1 == null || values2 == null) {
			    logger.error("Power line measurement not read for source point " + sourcePointIndex + ", line " + sourcePointLineIndex);
			    continue;
			}

			// copy everything in one array
			String[] values = new String[values1.length + values2.length];
			System.arraycopy(values1, 0, values, 0, values1.length);
			System.arraycopy(values2, 0, values, values1.length, values2.length);
			saveAttribute("electricalMetrics", "powerLineMeasurement", values, deviceProperties);
		    }
		}
	    }
	} catch (Throwable t) {
	    logger.error("Error when loading Power DC Measurement properties: " + t.getMessage());
	}
    }


    /**
     * Reads columns 2 to 14 (13 columns from offset 2) of the Fahrenheit temperature table; each
     * row is one record with its first slot labelled from TEMPERATURE_MEASUREMENT_POINTS.
     */
    private static void loadTemperatureDegF(Collection<Object> deviceProperties, String target, SNMPCredentialData cd) {
	String temperatureEntryDegFOid = "1.3.6.1.4.1.476.1.42.3.4.1.2.3.1";
	int numberOfColumns = 13;
	int offset = 2;

	try {
	    String[] oids = prepareOidsForTable(temperatureEntryDegFOid, numberOfColumns, offset);
	    Collection<String[]> data = getSnmpTable(target, cd, oids);

	    if (data != null) {
		for (String[] item: data) {
		    item[0] = translateWellKnownParameter(item[0], TEMPERATURE_MEASUREMENT_POINTS);
		    saveAttribute("temperatureMetrics", "temperatureDegF", item, deviceProperties);
		}
	    }
	} catch (Throwable t) {
	    logger.error("Error when loading Temperature deg F properties: " + t.getMessage());
	}
    }


    /**
     * Same columns of the Celsius table; both temperature readers run for both the UPS and the AC
     * group.
     */
    private static void loadTemperatureDegC(Collection<Object> deviceProperties, String target, SNMPCredentialData cd) {
	String temperatureEntryDegCOid = "1.3.6.1.4.1.476.1.42.3.4.1.3.3.1";
	int numberOfColumns = 13;
	int offset = 2;

	try {
	    String[] oids = prepareOidsForTable(temperatureEntryDegCOid, numberOfColumns, offset);
	    Collection<String[]> data = getSnmpTable(target, cd, oids);

	    if (data != null) {
		for (String[] item: data) {
		    item[0] = translateWellKnownParameter(item[0], TEMPERATURE_MEASUREMENT_POINTS);
		    saveAttribute("temperatureMetrics", "temperatureDegC", item, deviceProperties);
		}
	    }
	} catch (Throwable t) {
	    logger.error("Error when loading Temperature deg C properties: " + t.getMessage());
	}
    }


    /**
     * Reads columns 2 to 14 of the humidity table with the same row-to-record conversion, labelled
     * from HUMIDITY_MEASUREMENT_POINTS.
     */
    private static void loadHumidity(Collection<Object> deviceProperties, String target, SNMPCredentialData cd) {
	String humidityEntryRelOid = "1.3.6.1.4.1.476.1.42.3.4.2.2.3.1";
	int numberOfColumns = 13;
	int offset = 2;

	try {
	    String[] oids = prepareOidsForTable(humidityEntryRelOid, numberOfColumns, offset);
	    Collection<String[]> data = getSnmpTable(target, cd, oids);

	    if (data != null) {
		for (String[] item: data) {
		    item[0] = translateWellKnownParameter(item[0], HUMIDITY_MEASUREMENT_POINTS);
		    saveAttribute("humidityMetrics", "humidity", item, deviceProperties);
		}
	    }
	} catch (Throwable t) {
	    logger.error("Error when loading Humidity properties: " + t.getMessage());
	}
    }


    /**
     * Reads the nine UPS OIDs in one request and saves one general record per name, with no
     * dictionary translation.
     */
    private static void loadUPSProperties(Collection<Object> deviceProperties, String target, SNMPCredentialData cd) {
	logger.info("Reading Device UPS parameters via SNMP for target: " + target);

	// This call is outside any try block, so an exception from it leaves getPropertiesViaSNMP and
	// skips the later UPS readers.
	String[] values = SNMPClient.getValues(target, cd, UPS_OIDS, null);

	if (values == null) {
	    logger.info("Reading UPS parameters via SNMP - STOPPED (ERROR)");
	    saveAttribute("pluginError", "error", "***ERROR=CONNECTION***", deviceProperties);
	    return;
	}

	for (int i = 0; i < UPS_PARAMS.length; i++) {
	    String paramValue = "";

	    if (values[i] != null && !values[i].equals("noSuchInstance") && !values[i].equals("noSuchObject")) {
		paramValue = values[i];
	    }

	    saveAttribute("general", UPS_PARAMS[i], paramValue, deviceProperties);
	}

	logger.info("Reading Device UPS parameters via SNMP - DONE");
    }


    /**
     * Reads two battery batches and saves each reading as a battery record whose value is a name
     * and value pair. A null reply to either batch adds a connection-error record and returns, so
     * a failed first batch also skips the second.
     */
    private static void loadBatteryProperties(Collection<Object> deviceProperties, String target, SNMPCredentialData cd) {
	String[] values;
	values = SNMPClient.getValues(target, cd, UPS_BATTERY_OIDS, null);

	if (values == null) {
	    logger.info("Reading Battery parameters via SNMP - STOPPED (ERROR)");
	    saveAttribute("pluginError", "error", "***ERROR=CONNECTION***", deviceProperties);
	    return;
	}

	for (int i = 0; i < UPS_BATTERY_PARAMS.length; i++) {
	    String paramValue = "";

	    if (values[i] != null && !values[i].equals("noSuchInstance") && !values[i].equals("noSuchObject")) {
		// Codes with a TDICTIONARY row become labels; batteryTestResult 2, for example, selects
		// slot 4, "Passed". Other names come back unchanged.
		paramValue = getDictionaryValue(UPS_BATTERY_PARAMS[i], values[i], -1);
	    }

	    String[] item = new String[] {UPS_BATTERY_PARAMS[i], paramValue};
	    saveAttribute("battery", "batteryParams", item, deviceProperties);
	}

	values = SNMPClient.getValues(target, cd, UPS_BATTERY_OIDS2, null);

	if (values == null) {
	    logger.info("Reading Battery parameters via SNMP - STOPPED (ERROR)");
	    saveAttribute("pluginError", "error", "***ERROR=CONNECTION***", deviceProperties);
	    return;
	}

	for (int i = 0; i < UPS_BATTERY_PARAMS2.length; i++) {
	    String paramValue = "";

	    if (values[i] != null && !values[i].equals("noSuchInstance") && !values[i].equals("noSuchObject")) {
		// timestamps
		if (UPS_BATTERY_PARAMS2[i].equals("batteryLastDischargeTime") || UPS_BATTERY_PARAMS2[i].equals("batteryLastCommissionTime")) {
		    paramValue = getDateFromTimestamp(values[i]);
		} else {
		    paramValue = getDictionaryValue(UPS_BATTERY_PARAMS2[i], values[i], -1);
		}
	    }

	    String[] item = new String[] {UPS_BATTERY_PARAMS2[i], paramValue};
	    saveAttribute("battery", "batteryParams", item, deviceProperties);
	}
    }


    /**
     * Reads the capacity batch and the identity batch for the AC group, saving general records; as
     * in the battery reader, a null first reply returns before the second batch.
     */
    private static void loadACProperties(Collection<Object> deviceProperties, String target, SNMPCredentialData cd) {
	logger.info("Reading Device AC parameters via SNMP for target: " + target);

	String[] values = SNMPClient.getValues(target, cd, AC_OIDS, null);

	if (values == null) {
	    logger.info("Reading AC parameters via SNMP - STOPPED (ERROR)");
	    saveAttribute("pluginError", "error", "***ERROR=CONNECTION***", deviceProperties);
	    return;
	}

	for (int i = 0; i < AC_PARAMS.length; i++) {
	    String paramValue = "";

	    if (values[i] != null && !values[i].equals("noSuchInstance") && !values[i].equals("noSuchObject")) {
		// None of the AC capacity names has a dictionary row, so this lookup returns the raw value
		// for them.
		paramValue = getDictionaryValue(AC_PARAMS[i], values[i], -1);
	    }

	    saveAttribute("general", AC_PARAMS[i], paramValue, deviceProperties);
	}

	values = SNMPClient.getValues(target, cd, AC_OIDS2, null);

	if (values == null) {
	    logger.info("Reading AC parameters via SNMP - STOPPED (ERROR)");
	    saveAttribute("pluginError", "error", "***ERROR=CONNECTION***", deviceProperties);
	    return;
	}

	for (int i = 0; i < AC_PARAMS2.length; i++) {
	    String paramValue = "";

	    if (values[i] != null && !values[i].equals("noSuchInstance") && !values[i].equals("noSuchObject")) {
		paramValue = getDictionaryValue(AC_PARAMS2[i], values[i], -1);
	    }

	    saveAttribute("general", AC_PARAMS2[i], paramValue, deviceProperties);
	}

	logger.info("Reading Device AC parameters via SNMP - DONE");
    }


    /**
     * Saves each environmental state as an environmentalMetrics record with a name and value pair;
     * every name has a dictionary row, so in-range codes are reported as labels.
     */
    private static void loadEnvironmentalState(Collection<Object> deviceProperties, String target, SNMPCredentialData cd) {
	String[] values;
	values = SNMPClient.getValues(target, cd, AC_ENV_STATE_OIDS, null);

	if (values == null) {
	    logger.info("Reading Environmental State parameters via SNMP - STOPPED (ERROR)");
	    saveAttribute("pluginError", "error", "***ERROR=CONNECTION***", deviceProperties);
	    return;
	}

	for (int i = 0; i < AC_ENV_STATE_PARAMS.length; i++) {
	    String paramValue = "";

	    if (values[i] != null && !values[i].equals("noSuchInstance") && !values[i].equals("noSuchObject")) {
		// An out-of-range code, such as 3 for coolingState whose row holds two labels, is returned
		// as the raw string.
		paramValue = getDictionaryValue(AC_ENV_STATE_PARAMS[i], values[i], -1);
	    }

	    String[] item = new String[] {AC_ENV_STATE_PARAMS[i], paramValue};
	    saveAttribute("environmentalMetrics", "environmentalState", item, deviceProperties);
	}

	values = SNMPClient.getValues(target, cd, AC_ENV_STATE_OIDS2, null);

	if (values == null) {
	    logger.info("Reading Environmental State parameters via SNMP - STOPPED (ERROR)");
	    saveAttribute("pluginError", "error", "***ERROR=CONNECTION***", deviceProperties);
	    return;
	}

	for (int i = 0; i < AC_ENV_STATE_PARAMS2.length; i++) {
	    String paramValue = "";

	    if (values[i] != null && !values[i].equals("noSuchInstance") && !values[i].equals("noSuchObject")) {
		paramValue = getDictionaryValue(AC_ENV_STATE_PARAMS2[i], values[i], -1);
	    }

	    String[] item = new String[] {AC_ENV_STATE_PARAMS2[i], paramValue};
	    saveAttribute("environmentalMetrics", "environmentalState", item, deviceProperties);
	}
    }


    /**
     * Saves the run-hour counters as statistics records with raw values; no dictionary lookup is
     * done because these are counts, not state codes.
     */
    private static void loadAccumulatedRunHoursStats(Collection<Object> deviceProperties, String target, SNMPCredentialData cd) {
	String[] values;
	values = SNMPClient.getValues(target, cd, AC_RUN_HOURS_STATS_OIDS, null);

	if (values == null) {
	    // Shares the log wording of the environmental reader; the record written is the same
	    // connection-error record the other readers use.
	    logger.info("Reading Environmental State parameters via SNMP - STOPPED (ERROR)");
	    saveAttribute("pluginError", "error", "***ERROR=CONNECTION***", deviceProperties);
	    return;
	}

	for (int i = 0; i < AC_RUN_HOURS_STATS_PARAMS.length; i++) {
	    String paramValue = "";

	    if (values[i] != null && !values[i].equals("noSuchInstance") && !values[i].equals("noSuchObject")) {
		paramValue = values[i];
	    }

	    String[] item = new String[] {AC_RUN_HOURS_STATS_PARAMS[i], paramValue};
	    saveAttribute("statistics", "accumulatedRunHours", item, deviceProperties);
	}
    }


    /**
     * Turns the nested map from SNMPClient.getTable into one array per row, with the value of
     * oids[i] placed at index i. Columns a row lacks stay "", and keys that are not among the
     * requested OIDs are dropped. A null or empty reply gives an empty list, never null, and rows
     * follow the map's key iteration order.
     */
    private static Collection<String[]> getSnmpTable(String target, SNMPCredentialData cd, String[] oids) {
	Collection<String[]> result = new ArrayList<String[]>();

	// Suppresses the unchecked warning on assigning the returned map to this generic type.
	@SuppressWarnings("unchecked")
	Map<String, Map<String, String>> values = SNMPClient.getTable(target, cd, oids, null, null, false);

	if (values != null && values.size() > 0) {
	    Iterator<String> itor = values.keySet().iterator();

	    while (itor.hasNext()) {
		Map<String,String> valueEntry = values.get(itor.next());

		// Prefilling with "" lets a missing column produce an empty slot instead of null, so
		// callers can read every index.
		String[] obj = new String[oids.length];
		for (int i = 0; i < obj.length; i++) {
		    obj[i] = "";
		}

		Iterator<String> entryItor = valueEntry.keySet().iterator();

		while (entryItor.hasNext()) {
		    String key = entryItor.next();
		    String oidValue = valueEntry.get(key);

		    // Keys must equal the requested OID text exactly, so the column OIDs passed in and the
		    // keys the client returns must use the same dotted form.
		    for (int i = 0; i < oids.length; i++) {
			if (key.equals(oids[i])) {
			    obj[i] = oidValue;
			}
		    }
		}

		result.add(obj);
	    }
	}

	return result;
    }


    /**
     * Builds column OIDs as entry.column for consecutive columns; entry X with 3 columns and
     * offset 2 gives X.2, X.3, X.4. No leading dot is added, unlike the power-line builder below.
     */
    private static String[] prepareOidsForTable(String tableEntryOid, int columnCount, int offset) {
	String[] oids = new String[columnCount];

	for (int i = 0; i < columnCount; i ++) {
	    oids[i] = tableEntryOid + "." + (i + offset);
	}

	return oids;
    }


    /**
     * Builds scalar OIDs for one cell row of a doubly indexed table as
     * .entry.column.sourcePoint.line. The builder is cleared on each pass so the same instance
     * serves every column.
     */
    private static String[] prepareOidsForPowerLineMeasurementTable(String tableEntryOid, int columnCount, int offset, int sourcePointIndex, int sourcePointLineIndex) {
	String[] oids = new String[columnCount];
	StringBuilder sb = new StringBuilder();

	// oid.index1.index2
	for (int i = 0; i < columnCount; i ++) {
	    sb.setLength(0);
	    sb.append(".");
	    sb.append(tableEntryOid);
	    sb.append(".");
	    sb.append(i + offset);
	    sb.append(".");
	    sb.append(sourcePointIndex);
	    sb.append(".");
	    sb.append(sourcePointLineIndex);
	    oids[i] = sb.toString();
	}

	return oids;
    }


    /**
     * Linear search on slot 0 of the dictionary; the first exact match returns slot 1, and a key
     * with no match is returned unchanged, so unknown points still show their raw value.
     */
    private static String translateWellKnownParameter(String key, String[][] wellKnownParametersDictionary) {
	for (String[] dictionaryEntry: wellKnownParametersDictionary) {
	    if (dictionaryEntry[0].equals(key)) {
		return dictionaryEntry[1];
	    }
	}

	return key;
    }


    /**
     * Converts a seconds-since-epoch string to a dd/MM/yyyy date and time in the JVM default time
     * zone; a value that does not parse returns "".
     */
    private static String getDateFromTimestamp(String timestamp) {
	// kk is the 1 to 24 hour field, so midnight prints as 24: "86400" formats as 02/01/1970
	// 24:00:00 in UTC.
	SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy kk:mm:ss");
	long dateInSeconds = 0;

	try {
	    dateInSeconds = Long.parseLong(timestamp);
	} catch (NumberFormatException e) {
	    return "";
	}

	// Multiplying by 1000 turns seconds into the milliseconds the Date constructor expects.
	return sdf.format(new Date(dateInSeconds * 1000));
    }


    /**
     * Finds the TDICTIONARY row whose name matches and whose column index equals colIdx, then maps
     * the numeric code to a label slot. A parameter with no row is returned unchanged.
     */
    private static String getDictionaryValue(String paramName, String oidValue, int colIdx) {
	for (String[] entry: TDICTIONARY) {
	    if (paramName.equals(entry[0]) && colIdx == parseInt(entry[1])) {
		int oidValueI = parseInt(oidValue);
		// The upper bound is the row length minus 3; a coolingState row has 5 slots, so codes 0 to
		// 2 are looked up and anything else is returned raw.
		if (oidValueI >= 0 && oidValueI <= entry.length - 3) {
		    // With base 0, code 1 selects slot 3, the first label.
		    return entry[oidValueI + 2 + Integer.parseInt(entry[2])];
		} else {
		    return oidValue;
		}
	    }
	}

	return oidValue;
    }


    /**
     * Parses an integer, printing the stack trace and returning 0 when the text is not a number or
     * is null.
     */
    private static int parseInt(String s) {
	int result = 0;

	try {
	    result = new Integer(s);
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


    public EmersonDevice discoverDevice(String ipAddress) {
	return new EmersonDevice(getCoreReference(), null, null);
    }


    // PLUGIN INITIALIZATION / DE-INITIALIZATION

    public static boolean pluginInitialize() {
	return true;
    }


    public static boolean pluginFinalize() {
	return true;
    }


    /**
     * Returns the shared static mapping array itself.
     */
    public String[][] getOidMapping() {
	return defaultOidMapping;
    }


    public Collection<CounterTemplateDTO> getCommonCounterTemplatesV2() {
	throw new RuntimeException("not implemented");
    }


    //	######## DetailDiscover Interface implementation ########

    public void detailsDiscover(ManagedObjectDTO mo, SNMPCredentialData cd) {
	logger.info("Device detail discovering");

	try {
	    // Casting through Object lets the instanceof test and the cast compile whatever the
	    // declared relation between the two DTO types.
	    if ((Object) mo instanceof IPDeviceDTO) {
		IPDeviceDTO ipDevice = (IPDeviceDTO) (Object) mo;
		if (ipDevice.getNmsDevice() != null) {
		    // Same udp:<address>/<port> form as getPropertiesViaSNMP, built from the NMS device
		    // address and the given credential's port.
		    String target = "udp:" + ipDevice.getNmsDevice().getAddress() + "/" + cd.snmpPort;

		    // read device model from target device
		    String deviceModel = SNMPClient.getValue(target, cd, EMERSON_DEVICE_MODEL_OID);
		    if (deviceModel != null && !deviceModel.isEmpty()) {
			logger.info("Found device model: " + deviceModel);
		    } else {
			logger.error("Device model not found");
		    }

		    // read device group from target device
		    String deviceId = SNMPClient.getValue(target, cd, EMERSON_DEVICE_ID_OID);
		    // This local shadows the deviceGroup field. Discovery leaves the value that
		    // getPropertiesViaSNMP branches on untouched.
		    String deviceGroup = getDeviceGroup(deviceId);
		    if (deviceGroup == null) {
			logger.error("Device group not found");
		    } else {
			logger.info("Found device group: " + deviceGroup);
		    }

		    // A missing set is replaced with a new one, and the set is put back on the object at
		    // the end so the new one is kept.
		    Set<ManagedObjectSpecificDataDTO> devSpecificData = mo.getSpecificData();
		    if (devSpecificData == null) {
			devSpecificData = new HashSet<ManagedObjectSpecificDataDTO>();
		    }

		    // The model is set on the NMS device as read, even when it is null.
		    ipDevice.getNmsDevice().setModel(deviceModel);

		    setMoSpecificData(devSpecificData, EMERSON_DEVICE_MODEL[0], EMERSON_DEVICE_MODEL[1], EMERSON_DEVICE_MODEL[2],
			    deviceModel);

		    // A null group is stored as "Not read", which resolveDeviceGroup later treats as a
		    // resolved, non-empty group.
		    setMoSpecificData(devSpecificData, EMERSON_DEVICE_GROUP[0], EMERSON_DEVICE_GROUP[1],
			    EMERSON_DEVICE_GROUP[2], deviceGroup);

		    mo.setSpecificData(devSpecificData);
		}
	    }
	} catch (Throwable t) {
	    logger.error(t, t);
	}

	logger.info("Device detail discovering - DONE");
    }


    /**
     * Returns the label of the first group table entry whose OID appears anywhere in deviceId, or
     * null for a null, empty or unmatched id. For example an id containing
     * 1.3.6.1.4.1.476.1.42.4.3 maps to the AC label.
     */
    private String getDeviceGroup(String deviceId) {
	String result = null;

	if (deviceId == null || deviceId.isEmpty()) {
	    logger.error("DeviceId is null or empty. DeviceGroup cannot be resolved.");
	    return result;
	}

	for (String[] dg: EMERSON_DEVICES_GROUPS) {
	    if (deviceId.contains(dg[0])) {
		result = dg[1];
		break;
	    }
	}

	return result;
    }


    /**
     * Returns the first item in the set whose code equals the given code, skipping items with a
     * null code; a null set or no match returns null.
     */
    private ManagedObjectSpecificDataDTO getManagedObjectSpecificData(Set<ManagedObjectSpecificDataDTO> data, String code) {
	ManagedObjectSpecificDataDTO result = null;

	logger.debug("Looking for " + code + " in the provided set of ManagedObjectSpecificDataDTO");

	if (data != null) {
	    for (ManagedObjectSpecificDataDTO dataItem: data) {
		if (dataItem.getCode() != null && dataItem.getCode().equals(code)) {
		    result = dataItem;
		    logger.debug(code + " found in the provided set of ManagedObjectSpecificDataDTO");
		    break;
		}
	    }
	}

	if (result == null) {
	    logger.debug(code + " not found in the provided set of ManagedObjectSpecificDataDTO");
	}

	return result;
    }


    /**
     * Adds an item with the given code, name, type and value, or updates the value of the existing
     * item with that code. Name and type are set only when a new item is created.
     */
    private void setMoSpecificData(Set<ManagedObjectSpecificDataDTO> data, String code, String name, String type, String value) {
	logger.debug("Storing " + code + " in the provided set of ManagedObjectSpecificDataDTO");

	// A null or empty value is stored as "Not read", so the stored item never holds an empty value
	// from this method.
	if (value == null || value.isEmpty()) {
	    value = "Not read";
	}

	ManagedObjectSpecificDataDTO dataItem = getManagedObjectSpecificData(data, code);

	if (dataItem == null) {
	    logger.debug("Adding new " + code + " parameter with value " + value + " to the provided set of ManagedObjectSpecificDataDTO");
	    ManagedObjectSpecificDataDTO newData = new ManagedObjectSpecificDataDTO();
	    newData.setCode(code);
	    newData.setName(name);
	    newData.setType(type);
	    newData.setValue(value);
	    data.add(newData);
	    logger.debug("New parameter added successfully.");
	} else {
	    logger.debug("Updating existing value of " + code + " parameter with new value " + value + " in the provided set of ManagedObjectSpecificDataDTO");
	    // The value is written only when it differs from the current one, which covers a null
	    // current value too.
	    if (dataItem.getValue() == null || (dataItem.getValue() != null && !dataItem.getValue().equals(value))) {
		dataItem.setValue(value);
		logger.debug("Parameter value updated successfully.");
	    }
	}
    }


    // ######## MoSpecificDataAware Interface implementation #########

    public Collection<ManagedObjectSpecificDataDTO> getMoSpecificData() {
	Collection<ManagedObjectSpecificDataDTO> result = new ArrayList<ManagedObjectSpecificDataDTO>();

	return result;
    }


    /**
     * Builds a fixed list of SNMP counter templates in three families. In each, the second
     * argument is a wildcard pattern for the family and the third lists the other families'
     * patterns separated by semicolons. Readings given as (OID/10) divide the raw value by ten.
     */
    public Collection<CounterTemplateDTO> getDeviceCounterTemplatesV2() {
	Collection<CounterTemplateDTO> result = new ArrayList<CounterTemplateDTO>();
	// One of the templates whose numeric threshold arguments are set (here 10 and 30 %); most
	// others pass -1 and 0 in those slots.
	result.add(CounterHelper.makeSNMPCounterTemplate("Liebert NX Charge", "*NX*", "*HIMOD*;*CRV*",
		2, 4, -1, -1, 10f, 30f,
		0f, 0f,
		1, 1, "15", "%", 180000, "1.3.6.1.2.1.33.1.2.4.0", "oid", false, true, true));
	result.add(CounterHelper.makeSNMPCounterTemplate("Liebert NX Battery Current", "*NX*", "*HIMOD*;*CRV*",
		-1, -1, -1, -1, 0f, 0f,
		0f, 0f,
		0, 1, "15", "A", 180000, "(1.3.6.1.2.1.33.1.2.6.0/10)", "oid", false, false, true));
	result.add(CounterHelper.makeSNMPCounterTemplate("Liebert NX Battery Voltage", "*NX*", "*HIMOD*;*CRV*",
		-1, -1, -1, -1, 0f, 0f,
		0f, 0f,
		0, 1, "15", "V", 180000, "(1.3.6.1.2.1.33.1.2.5.0/10)", "oid", false, false, false));
	// Voltage templates pass four threshold values, 185, 200, 255 and 270 V, with non-negative
	// flags in the four preceding arguments, unlike the current and power templates.
	result.add(CounterHelper.makeSNMPCounterTemplate("Liebert NX Output Line Voltage L1", "*NX*", "*HIMOD*;*CRV*",
		2, 4, 4, 2, 185f, 200f,
		255f, 270f,
		0, 1, "15", "V", 180000, "1.3.6.1.2.1.33.1.4.4.1.2.1", "oid", false, true, true));
	result.add(CounterHelper.makeSNMPCounterTemplate("Liebert NX Output Line Voltage L2", "*NX*", "*HIMOD*;*CRV*",
		2, 4, 4, 2, 185f, 200f,
		255f, 270f,
		0, 1, "15", "V", 180000, "1.3.6.1.2.1.33.1.4.4.1.2.2", "oid", false, true, true));
	result.add(CounterHelper.makeSNMPCounterTemplate("Liebert NX Output Line Voltage L3", "*NX*", "*HIMOD*;*CRV*",
		2, 4, 4, 2, 185f, 200f,
		255f, 270f,
		0, 1, "15", "V", 180000, "1.3.6.1.2.1.33.1.4.4.1.2.3", "oid", false, true, true));
	result.add(CounterHelper.makeSNMPCounterTemplate("Liebert NX Output Line Current L1", "*NX*", "*HIMOD*;*CRV*",
		-1, -1, -1, -1, 0f, 0f,
		0f, 0f,
		0, 1, "15", "A", 180000, "(1.3.6.1.2.1.33.1.4.4.1.3.1/10)", "oid", false, false, true));
	result.add(CounterHelper.makeSNMPCounterTemplate("Liebert NX Output Line Current L2", "*NX*", "*HIMOD*;*CRV*",
		-1, -1, -1, -1, 0f, 0f,
		0f, 0f,
		0, 1, "15", "A", 180000, "(1.3.6.1.2.1.33.1.4.4.1.3.2/10)", "oid", false, false, true));
	result.add(CounterHelper.makeSNMPCounterTemplate("Liebert NX Output Line Current L3", "*NX*", "*HIMOD*;*CRV*",
		-1, -1, -1, -1, 0f, 0f,
		0f, 0f,
		0, 1, "15", "A", 180000, "(1.3.6.1.2.1.33.1.4.4.1.3.3/10)", "oid", false, false, true));
	result.add(CounterHelper.makeSNMPCounterTemplate("Liebert NX Output Line Load L1", "*NX*", "*HIMOD*;*CRV*",
		-1, -1, -1, -1, 0f, 0f,
		0f, 0f,
		0, 1, "15", "%", 180000, "1.3.6.1.2.1.33.1.4.4.1.5.1", "oid", false, false, true));
	result.add(CounterHelper.makeSNMPCounterTemplate("Liebert NX Output Line Load L2", "*NX*", "*HIMOD*;*CRV*",
		-1, -1, -1, -1, 0f, 0f,
		0f, 0f,
		0, 1, "15", "%", 180000, "1.3.6.1.2.1.33.1.4.4.1.5.2", "oid", false, false, true));
	result.add(CounterHelper.makeSNMPCounterTemplate("Liebert NX Output Line Load L3", "*NX*", "*HIMOD*;*CRV*",
		-1, -1, -1, -1, 0f, 0f,
		0f, 0f,
		0, 1, "15", "%", 180000, "1.3.6.1.2.1.33.1.4.4.1.5.3", "oid", false, false, true));
	result.add(CounterHelper.makeSNMPCounterTemplate("Liebert NX Output Line True Power L1", "*NX*", "*HIMOD*;*CRV*",
		-1, -1, -1, -1, 0f, 0f,
		0f, 0f,
		0, 1, "15", "W", 180000, "1.3.6.1.2.1.33.1.4.4.1.4.1", "oid", false, false, true));
	result.add(CounterHelper.makeSNMPCounterTemplate("Liebert NX Output Line True Power L2", "*NX*", "*HIMOD*;*CRV*",
		-1, -1, -1, -1, 0f, 0f,
		0f, 0f,
		0, 1, "15", "W", 180000, "1.3.6.1.2.1.33.1.4.4.1.4.2", "oid", false, false, true));
	result.add(CounterHelper.makeSNMPCounterTemplate("Liebert NX Output Line True Power L3", "*NX*", "*HIMOD*;*CRV*",
		-1, -1, -1, -1, 0f, 0f,
		0f, 0f,
		0, 1, "15", "W", 180000, "1.3.6.1.2.1.33.1.4.4.1.4.3", "oid", false, false, true));
	result.add(CounterHelper.makeSNMPCounterTemplate("Liebert NX Input Line Voltage L1", "*NX*", "*HIMOD*;*CRV*",
		2, 4, 4, 2, 185f, 200f,
		255f, 270f,
		0, 1, "15", "V", 180000, "1.3.6.1.2.1.33.1.3.3.1.3.1", "oid", false, true, true));
	result.add(CounterHelper.makeSNMPCounterTemplate("Liebert NX Input Line Voltage L2", "*NX*", "*HIMOD*;*CRV*",
		2, 4, 4, 2, 185f, 200f,
		255f, 270f,
		0, 1, "15", "V", 180000, "1.3.6.1.2.1.33.1.3.3.1.3.2", "oid", false, true, true));
	result.add(CounterHelper.makeSNMPCounterTemplate("Liebert NX Input Line Voltage L3", "*NX*", "*HIMOD*;*CRV*",
		2, 4, 4, 2, 185f, 200f,
		255f, 270f,
		0, 1, "15", "V", 180000, "1.3.6.1.2.1.33.1.3.3.1.3.3", "oid", false, true, true));
	result.add(CounterHelper.makeSNMPCounterTemplate("Liebert NX Input Line Current L1", "*NX*", "*HIMOD*;*CRV*",
		-1, -1, -1, -1, 0f, 0f,
		0f, 0f,
		0, 1, "15", "A", 180000, "(1.3.6.1.2.1.33.1.3.3.1.4.1/10)", "oid", false, false, true));
	result.add(CounterHelper.makeSNMPCounterTemplate("Liebert NX Input Line Current L2", "*NX*", "*HIMOD*;*CRV*",
		-1, -1, -1, -1, 0f, 0f,
		0f, 0f,
		0, 1, "15", "A", 180000, "(1.3.6.1.2.1.33.1.3.3.1.4.2/10)", "oid", false, false, true));
	result.add(CounterHelper.makeSNMPCounterTemplate("Liebert NX Input Line Current L3", "*NX*", "*HIMOD*;*CRV*",
		-1, -1, -1, -1, 0f, 0f,
		0f, 0f,
		0, 1, "15", "A", 180000, "(1.3.6.1.2.1.33.1.3.3.1.4.3/10)", "oid", false, false, true));
	result.add(CounterHelper.makeSNMPCounterTemplate("Liebert NX Input Line Frequency L1", "*NX*", "*HIMOD*;*CRV*",
		-1, -1, -1, -1, 0f, 0f,
		0f, 0f,
		0, 1, "15", "Hz", 180000, "(1.3.6.1.2.1.33.1.3.3.1.2.1/10)", "oid", false, false, true));
	result.add(CounterHelper.makeSNMPCounterTemplate("Liebert NX Input Line Frequency L2", "*NX*", "*HIMOD*;*CRV*",
		-1, -1, -1, -1, 0f, 0f,
		0f, 0f,
		0, 1, "15", "Hz", 180000, "(1.3.6.1.2.1.33.1.3.3.1.2.2/10)", "oid", false, false, true));
	result.add(CounterHelper.makeSNMPCounterTemplate("Liebert NX Input Line Frequency L3", "*NX*", "*HIMOD*;*CRV*",
		-1, -1, -1, -1, 0f, 0f,
		0f, 0f,
		0, 1, "15", "Hz", 180000, "(1.3.6.1.2.1.33.1.3.3.1.2.3/10)", "oid", false, false, true));
	result.add(CounterHelper.makeSNMPCounterTemplate("Liebert NX Input Line True Power L1", "*NX*", "*HIMOD*;*CRV*",
		-1, -1, -1, -1, 0f, 0f,
		0f, 0f,
		0, 1, "15", "W", 180000, "1.3.6.1.2.1.33.1.3.3.1.5.1", "oid", false, false, true));
	result.add(CounterHelper.makeSNMPCounterTemplate("Liebert NX Input Line True Power L2", "*NX*", "*HIMOD*;*CRV*",
		-1, -1, -1, -1, 0f, 0f,
		0f, 0f,
		0, 1, "15", "W", 180000, "1.3.6.1.2.1.33.1.3.3.1.5.2", "oid", false, false, true));
	result.add(CounterHelper.makeSNMPCounterTemplate("Liebert NX Input Line True Power L3", "*NX*", "*HIMOD*;*CRV*",
		-1, -1, -1, -1, 0f, 0f,
		0f, 0f,
		0, 1, "15", "W", 180000, "1.3.6.1.2.1.33.1.3.3.1.5.3", "oid", false, false, true));
	result.add(CounterHelper.makeSNMPCounterTemplate("Liebert NX Bypass Voltage L1", "*NX*", "*HIMOD*;*CRV*",
		-1, -1, -1, -1, 0f, 0f,
		0f, 0f,
		0, 1, "15", "V", 180000, "1.3.6.1.2.1.33.1.5.3.1.2.1", "oid", false, false, true));
	result.add(CounterHelper.makeSNMPCounterTemplate("Liebert NX Bypass Voltage L2", "*NX*", "*HIMOD*;*CRV*",
		-1, -1, -1, -1, 0f, 0f,
		0f, 0f,
		0, 1, "15", "V", 180000, "1.3.6.1.2.1.33.1.5.3.1.2.2", "oid", false, false, true));
	result.add(CounterHelper.makeSNMPCounterTemplate("Liebert NX Bypass Voltage L3", "*NX*", "*HIMOD*;*CRV*",
		-1, -1, -1, -1, 0f, 0f,
		0f, 0f,
		0, 1, "15", "V", 180000, "1.3.6.1.2.1.33.1.5.3.1.2.3", "oid", false, false, true));
	result.add(CounterHelper.makeSNMPCounterTemplate("Liebert NX Bypass Current L1", "*NX*", "*HIMOD*;*CRV*",
		-1, -1, -1, -1, 0f, 0f,
		0f, 0f,
		0, 1, "15", "A", 180000, "(1.3.6.1.2.1.33.1.5.3.1.3.1/10)", "oid", false, false, true));
	result.add(CounterHelper.makeSNMPCounterTemplate("Liebert NX Bypass Current L2", "*NX*", "*HIMOD*;*CRV*",
		-1, -1, -1, -1, 0f, 0f,
		0f, 0f,
		0, 1, "15", "A", 180000, "(1.3.6.1.2.1.33.1.5.3.1.3.2/10)", "oid", false, false, true));
	result.add(CounterHelper.makeSNMPCounterTemplate("Liebert NX Bypass Current L3", "*NX*", "*HIMOD*;*CRV*",
		-1, -1, -1, -1, 0f, 0f,
		0f, 0f,
		0, 1, "15", "A", 180000, "(1.3.6.1.2.1.33.1.5.3.1.3.3/10)", "oid", false, false, true));
	result.add(CounterHelper.makeSNMPCounterTemplate("Liebert NX Bypass Power L1", "*NX*", "*HIMOD*;*CRV*",
		-1, -1, -1, -1, 0f, 0f,
		0f, 0f,
		0, 1, "15", "W", 180000, "1.3.6.1.2.1.33.1.5.3.1.4.1", "oid", false, false, true));
	result.add(CounterHelper.makeSNMPCounterTemplate("Liebert NX Bypass Power L2", "*NX*", "*HIMOD*;*CRV*",
		-1, -1, -1, -1, 0f, 0f,
		0f, 0f,
		0, 1, "15", "W", 180000, "1.3.6.1.2.1.33.1.5.3.1.4.2", "oid", false, false, true));
	result.add(CounterHelper.makeSNMPCounterTemplate("Liebert NX Bypass Power L3", "*NX*", "*HIMOD*;*CRV*",
		-1, -1, -1, -1, 0f, 0f,
		0f, 0f,
		0, 1, "15", "W", 180000, "1.3.6.1.2.1.33.1.5.3.1.4.3", "oid", false, false, true));
	result.add(CounterHelper.makeSNMPCounterTemplate("Liebert NX Battery Capacity", "*NX*", "*HIMOD*;*CRV*",
		-1, -1, -1, -1, 0f, 0f,
		0f, 0f,
		0, 1, "15", "%", 180000, "1.3.6.1.4.1.476.1.42.3.5.1.19.0", "oid", false, false, true));
	result.add(CounterHelper.makeSNMPCounterTemplate("Liebert NX Battery Time Remaining", "*NX*", "*HIMOD*;*CRV*",
		2, 4, -1, -1, 2f, 5f,
		0f, 0f,
		0, 1, "15", "min", 180000, "1.3.6.1.4.1.476.1.42.3.5.1.18.0", "oid", false, true, true));
	// The OID ends in ?, the same form the other per-row temperature and humidity templates use.
	result.add(CounterHelper.makeSNMPCounterTemplate("Liebert HIMOD Temperature °F", "*HIMOD*", "*NX*;*CRV*",
		-1, -1, -1, -1, 0f, 0f,
		0f, 0f,
		0, 1, "15", "°F", 180000, "1.3.6.1.4.1.476.1.42.3.4.1.2.3.1.3.?", "oid", false, false, true));
	result.add(CounterHelper.makeSNMPCounterTemplate("Liebert HIMOD Temperature °C", "*HIMOD*", "*NX;*CRV*",
		-1, -1, -1, -1, 0f, 0f,
		0f, 0f,
		0, 1, "15", "°C", 180000, "1.3.6.1.4.1.476.1.42.3.4.1.3.3.1.3.?", "oid", false, false, true));
	result.add(CounterHelper.makeSNMPCounterTemplate("Liebert HIMOD Humidity", "*HIMOD*", "*NX*;*CRV*",
		-1, -1, -1, -1, 0f, 0f,
		0f, 0f,
		0, 1, "15", "%", 180000, "1.3.6.1.4.1.476.1.42.3.4.2.2.3.1.3.?", "oid", false, false, true));
	result.add(CounterHelper.makeSNMPCounterTemplate("Liebert HIMOD Cooling Capacity", "*HIMOD*", "*NX*;*CRV*",
		-1, -1, -1, -1, 0f, 0f,
		0f, 0f,
		0, 1, "15", "%", 180000, "1.3.6.1.4.1.476.1.42.3.4.3.9.0", "oid", false, false, true));
	result.add(CounterHelper.makeSNMPCounterTemplate("Liebert HIMOD Heating Capacity", "*HIMOD*", "*NX*;*CRV*",
		-1, -1, -1, -1, 0f, 0f,
		0f, 0f,
		0, 1, "15", "%", 180000, "1.3.6.1.4.1.476.1.42.3.4.3.10.0", "oid", false, false, true));
	result.add(CounterHelper.makeSNMPCounterTemplate("Liebert HIMOD Humidifying Capacity", "*HIMOD*", "*NX*;*CRV*",
		-1, -1, -1, -1, 0f, 0f,
		0f, 0f,
		0, 1, "15", "%", 180000, "1.3.6.1.4.1.476.1.42.3.4.3.19.0", "oid", false, false, true));
	result.add(CounterHelper.makeSNMPCounterTemplate("Liebert HIMOD Dehumidifying Capacity", "*HIMOD*", "*NX*;*CRV*",
		-1, -1, -1, -1, 0f, 0f,
		0f, 0f,
		0, 1, "15", "%", 180000, "1.3.6.1.4.1.476.1.42.3.4.3.18.0", "oid", false, false, true));
	result.add(CounterHelper.makeSNMPCounterTemplate("Liebert HIMOD Fan Speed Capacity", "*HIMOD*", "*NX*;*CRV*",
		-1, -1, -1, -1, 0f, 0f,
		0f, 0f,
		0, 1, "15", "%", 180000, "1.3.6.1.4.1.476.1.42.3.4.3.16.0", "oid", false, false, true));
	// This family's temperature and humidity readings read column 50 of the same tables and divide
	// by ten, unlike the other family's column 3.
	result.add(CounterHelper.makeSNMPCounterTemplate("Liebert CRV Temperature °F", "*CRV*", "*NX*;*HIMOD*",
		-1, -1, -1, -1, 0f, 0f,
		0f, 0f,
		0, 1, "15", "°F", 180000, "(1.3.6.1.4.1.476.1.42.3.4.1.2.3.1.50.?/10)", "oid", false, false, true));
	result.add(CounterHelper.makeSNMPCounterTemplate("Liebert CRV Temperature °C", "*CRV*", "*NX*;*HIMOD*",
		-1, -1, -1, -1, 0f, 0f,
		0f, 0f,
		0, 1, "15", "°C", 180000, "(1.3.6.1.4.1.476.1.42.3.4.1.3.3.1.50.?/10)", "oid", false, false, true));
	result.add(CounterHelper.makeSNMPCounterTemplate("Liebert CRV Humidity", "*CRV*", "*NX*;*HIMOD*",
		-1, -1, -1, -1, 0f, 0f,
		0f, 0f,
		0, 1, "15", "%", 180000, "(1.3.6.1.4.1.476.1.42.3.4.2.2.3.1.50.?/10)", "oid", false, false, true));
	result.add(CounterHelper.makeSNMPCounterTemplate("Liebert CRV Cooling Capacity", "*CRV*", "*NX*;*HIMOD*",
		-1, -1, -1, -1, 0f, 0f,
		0f, 0f,
		0, 1, "15", "%", 180000, "1.3.6.1.4.1.476.1.42.3.4.3.9.0", "oid", false, false, true));
	result.add(CounterHelper.makeSNMPCounterTemplate("Liebert CRV Heating Capacity", "*CRV*", "*NX*;*HIMOD*",
		-1, -1, -1, -1, 0f, 0f,
		0f, 0f,
		0, 1, "15", "%", 180000, "1.3.6.1.4.1.476.1.42.3.4.3.10.0", "oid", false, false, true));
	result.add(CounterHelper.makeSNMPCounterTemplate("Liebert CRV Humidifying Capacity", "*CRV*", "*NX*;*HIMOD*",
		-1, -1, -1, -1, 0f, 0f,
		0f, 0f,
		0, 1, "15", "%", 180000, "1.3.6.1.4.1.476.1.42.3.4.3.19.0", "oid", false, false, true));
	result.add(CounterHelper.makeSNMPCounterTemplate("Liebert CRV Dehumidifying Capacity", "*CRV*", "*NX*;*HIMOD*",
		-1, -1, -1, -1, 0f, 0f,
		0f, 0f,
		0, 1, "15", "%", 180000, "1.3.6.1.4.1.476.1.42.3.4.3.18.0", "oid", false, false, true));
	result.add(CounterHelper.makeSNMPCounterTemplate("Liebert CRV Fan Speed Capacity", "*CRV*", "*NX*;*HIMOD*",
		-1, -1, -1, -1, 0f, 0f,
		0f, 0f,
		0, 1, "15", "%", 180000, "1.3.6.1.4.1.476.1.42.3.4.3.16.0", "oid", false, false, true));
	return result;
    }


    @Override
    public boolean checkConditions(DeviceDTO device) {
	return true;
    }


    /**
     * Records with a single string value get an empty subtype and are stored as String[4] of type,
     * subtype, name and value.
     */
    private static void saveAttribute(String paramType, String paramName, String paramValue, Collection<Object> deviceProperties) {
	saveAttribute(paramType, "", paramName, paramValue, deviceProperties);
    }


    private static void saveAttribute(String paramType, String paramSubType, String paramName, String paramValue, Collection<Object> deviceProperties) {
	// Slot order is type, subtype, name, value; consumers of the returned list read records by
	// these positions.
	String[] data = {paramType, paramSubType, paramName, paramValue};
	deviceProperties.add(data);
    }


    /**
     * Multi-value records keep the String array as the fourth slot of an Object[4], so consumers
     * must tell the two record shapes apart by the fourth slot's type.
     */
    private static void saveAttribute(String paramType, String paramSubType, String paramName, String[] paramValues, Collection<Object> deviceProperties) {
	Object[] data = {paramType, paramSubType, paramName, paramValues};
	deviceProperties.add(data);
    }


    /**
     * Used by the table and name-value readers; the subtype is always "" from this overload.
     */
    private static void saveAttribute(String paramType, String paramName, String[] paramValue, Collection<Object> deviceProperties) {
	saveAttribute(paramType, "", paramName, paramValue, deviceProperties);
    }

}
