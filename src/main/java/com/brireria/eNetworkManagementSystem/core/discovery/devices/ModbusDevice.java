/*
 * Implements a Modbus master plugin for the management core: both constructors register a Modbus
 * sensor and counter with the inherited managers. getMoSpecificData describes the master settings
 * as ten ordered form fields. getModbusMasterProperties reads the stored values back by code for
 * display. process handles the "invokeModbusCommand" operation by sending one read request over
 * serial (ASCII or RTU) or TCP, then rebuilding the reply as a byte frame, and returns null for
 * anything it does not recognise. On Linux the serial path first publishes the chosen port in the
 * RXTX port-list system property, before the connection opens.
 */
package com.brireria.eNetworkManagementSystem.core.discovery.devices;

import com.brireria.eNetworkManagementSystem.core.counter.ModbusCounter;
import com.brireria.eNetworkManagementSystem.core.dto.CounterTemplateDTO;
import com.brireria.eNetworkManagementSystem.core.dto.DeviceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.IPDeviceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ManagedObjectSpecificDataDTO;
import com.brireria.eNetworkManagementSystem.core.sensor.ModbusSensor;
import com.brireria.eNetworkManagementSystem.enums.CounterCategoryEnum;
import com.brireria.eNetworkManagementSystem.enums.SensorCategoryEnum;
import com.brireria.eNetworkManagementSystem.model.ModbusRequestConfiguration;
import com.brireria.eNetworkManagementSystem.module.CounterTemplateProvider;
import com.brireria.eNetworkManagementSystem.module.ICoreModule;
import com.brireria.eNetworkManagementSystem.module.IPluginDevice;
import com.brireria.eNetworkManagementSystem.module.MoSpecificDataAware;
import com.brireria.eNetworkManagementSystem.module.OIDMapperAware;
import com.brireria.eNetworkManagementSystem.module.Plugin;

import gnu.io.CommPortIdentifier;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Set;

import net.wimpi.modbus.ModbusCoupler;
import net.wimpi.modbus.io.ModbusSerialTransaction;
import net.wimpi.modbus.io.ModbusTCPTransaction;
import net.wimpi.modbus.msg.IllegalFunctionRequest;
import net.wimpi.modbus.msg.ModbusRequest;
import net.wimpi.modbus.msg.ModbusResponse;
import net.wimpi.modbus.msg.ReadCoilsRequest;
import net.wimpi.modbus.msg.ReadCoilsResponse;
import net.wimpi.modbus.msg.ReadInputDiscretesRequest;
import net.wimpi.modbus.msg.ReadInputDiscretesResponse;
import net.wimpi.modbus.msg.ReadInputRegistersRequest;
import net.wimpi.modbus.msg.ReadInputRegistersResponse;
import net.wimpi.modbus.msg.ReadMultipleRegistersRequest;
import net.wimpi.modbus.msg.ReadMultipleRegistersResponse;
import net.wimpi.modbus.net.SerialConnection;
import net.wimpi.modbus.net.TCPMasterConnection;
import net.wimpi.modbus.procimg.InputRegister;
import net.wimpi.modbus.procimg.Register;
import net.wimpi.modbus.util.BitVector;
import net.wimpi.modbus.util.ModbusUtil;
import net.wimpi.modbus.util.SerialParameters;

import org.apache.log4j.Logger;

/**
 * Declares no instance fields of its own, so every call works only from its arguments plus the
 * inherited core reference and the sensor and counter managers.
 */
public class ModbusDevice extends Plugin implements OIDMapperAware, IPluginDevice, CounterTemplateProvider, MoSpecificDataAware {

	protected static final long serialVersionUID = 1l;

	/** The logger. */
	protected static final Logger logger = Logger.getLogger(ModbusDevice.class);

	protected static final String DEVICE_CLASS = ModbusDevice.class.getName();
	/**
	 * The simple class name, "ModbusDevice", which the full constructor also uses to build its two
	 * .swf resource names.
	 */
	protected static final String DEVICE_TYPE = ModbusDevice.class.getSimpleName();
	protected static final String JAR_FILE = "modbus-module.jar";
	protected static final String DEVICE_NAME = "Modbus";
	protected static final String DEVICE_DESCRIPTION = "Modbus Device";

	/**
	 * Each setting descriptor is {code, label, options-or-default, widget}: getMoSpecificData
	 * copies the third element into config for combo boxes and into value for text boxes, and
	 * stored values are looked up by the first element.
	 */
	private static final String[] MODBUS_MODE = { "modbusMode", "Mode", "ASCII;RTU;TCP", "COMBOBOX" };
	/**
	 * The third element is null here, and getMoSpecificData sets neither config nor value for this
	 * field.
	 */
	private static final String[] MODBUS_SERIAL_PORT = { "modbusSerialPort", "Port [Serial]", null, "TEXTBOX" };
	private static final String[] MODBUS_BAUD_RATE = { "modbusBaudRate", "Baud rate [Serial]","0;4800;9600;14400;19200;24000;28800;33600;38400;43200;48000","COMBOBOX"};
	private static final String[] MODBUS_DATA_BITS = { "modbusDataBits", "Data bits [Serial]", "7;8", "COMBOBOX" };
	private static final String[] MODBUS_STOP_BITS = { "modbusStopBits", "Stop bits [Serial]", "1;2", "COMBOBOX" };
	private static final String[] MODBUS_PARITY = { "modbusParity", "Parity [Serial]", "none;even;odd", "COMBOBOX" };
	private static final String[] MODBUS_TRANS_DELAY = { "modbusTransactionDelay", "Transaction delay ms [Serial]", "100", "TEXTBOX" };
	private static final String[] MODBUS_TRANS_RETRIES = { "modbusTransactionRetries", "Transaction retries", "3", "TEXTBOX" };
	private static final String[] MODBUS_IP_ADDRESS = { "modbusIpAddress", "IP Address [TCP]", null, "TEXTBOX" };
	private static final String[] MODBUS_TCP_PORT = { "modbusTcpPort", "Port [TCP]", "502", "TEXTBOX" };
	
	
	/**
	 * These strings match the options in the mode combo box; process compares them
	 * case-sensitively, so ASCII and RTU take the serial path, TCP takes the TCP path, and any
	 * other mode yields a null result.
	 */
	private static final String MODE_ASCII = "ASCII";
	private static final String MODE_RTU = "RTU";
	private static final String MODE_TCP = "TCP";
	
	
	/**
	 * Both request builders map codes 1 to 4 to the four read request types; any other code is
	 * sent as an IllegalFunctionRequest.
	 */
	private static final int READ_COILS_FUNCTION_CODE = 1;
	private static final int READ_DISCRETE_INPUTS_FUNCTION_CODE = 2;
	private static final int READ_HOLDING_REGISTERS_FUNCTION_CODE = 3;
	private static final int READ_INPUT_REGISTERS_FUNCTION_CODE = 4;

	/**
	 * Modbus supported actions.
	 */
	private static final String INVOKE_MODBUS_COMMAND = "invokeModbusCommand";
	
	
	/**
	 * Constructor
	 */
	public ModbusDevice() {
		super();

		// Both constructors register sensors and counters, so every instance has its own
		// registrations, including the ones made by discoverDevice.
		this.initializeSensors();
		this.initializeCounters();
	}

	public ModbusDevice(ICoreModule coreReference, Class<?> localActionResponseDTO, Class<?> deviceDTO) {
		// UI resources derive from DEVICE_TYPE, so they resolve to ModbusDevice.swf and
		// ModbusDeviceLocale.swf.
		super(DEVICE_NAME, DEVICE_DESCRIPTION, DEVICE_TYPE + ".swf", DEVICE_TYPE + "Locale.swf", "Modbus_icon.png",
				"Modbus_icon_small.png", coreReference);

		this.initializeSensors();
		this.initializeCounters();
	}

	/**
	 * Initialize device supported sensors.
	 */
	public void initializeSensors() {
		// Registers one ModbusSensor under the module-specific category, keyed by its name, and
		// then the manager's default sensors under the advanced category.
		logger.info("Sensor initialization for: Modbus");

		// Modbus sensor (module specific)
		sensorManager.add(SensorCategoryEnum.MODULE_SPECIFIC_SENSORS.getToken(), new ModbusSensor(), ModbusSensor
				.getName());

		// add default sensors (advanced)
		sensorManager.addDefaultSensors(SensorCategoryEnum.ADVANCED_SENSORS.getToken());

		logger.info("Sensor initialization for: Modbus done.");
	}

	/**
	 * Initialize counters.
	 */
	public void initializeCounters() {
		logger.info("Counter initialization for: Modbus");

		// Only one counter is registered, a ModbusCounter under the basic category, keyed by its
		// name.
		counterManager.add(CounterCategoryEnum.BASIC_COUNTERS.getToken(), new ModbusCounter(), ModbusCounter.getName());

		logger.info("Counter initialization for: Modbus done.");
	}
	
	
	/** 
	 * @see com.brireria.eNetworkManagementSystem.module.IPluginDevice.loadDevicePropertiesData 
	 */
	@Override
	public Collection<Object> loadDevicePropertiesData(Object device) {
		logger.info("Load Device Properties Data");
		
		// The cast sits outside the catch in getModbusMasterProperties, so a non-DeviceDTO
		// argument throws ClassCastException to the caller instead of adding the error property.
		DeviceDTO deviceDTO = (DeviceDTO) device;
		String deviceAddress = deviceDTO.getAddress();
		// Filled with Object[] triples of {group, property code, value}, in display order.
		ArrayList<Object> deviceProperties = new ArrayList<Object>();
		
		// Modbus Master properties
		getModbusMasterProperties(deviceAddress, deviceProperties);
		
		logger.info("Load Device Properties Data - DONE.");
		return deviceProperties;
	}

	/** 
	 * @see com.brireria.eNetworkManagementSystem.module.IPluginDevice.saveDevicePropertiesData 
	 */
	@Override
	public Collection<Object> saveDevicePropertiesData(Object device, Collection<String> properties) {
		logger.info("Save Device Properties Data");
		
		ArrayList<Object> deviceProperties = new ArrayList<Object>();
		
		logger.info("Save Device Properties Data - DONE.");
		return deviceProperties;
	}
	
	/**
	 * Retrieve Modbus MASTER device properties by the provided device address
	 * @param deviceAddress Modbus device address
	 * @param deviceProperties Modbus device properties collection (group1, name1, value1, ...).
	 */
	private void getModbusMasterProperties(String deviceAddress, ArrayList<Object> deviceProperties) {
		
		try {
			// If the core knows no device for this address, nothing is added and the caller gets
			// an empty list, with no error entry.
			IPDeviceDTO ipDeviceDto = this.getCoreReference().getIpDeviceData(deviceAddress);
			
			if (ipDeviceDto != null) {
				
	            Set<ManagedObjectSpecificDataDTO> devSpecificData = ipDeviceDto.getSpecificData();
	            
	            // Mode and retries are added whatever the mode is, and either value may be null
	            // when it was never stored.
	            String mode = getModbusMasterProperty(devSpecificData, MODBUS_MODE[0]);
	            deviceProperties.add(new Object[] {"masterSettings", MODBUS_MODE[0], mode});
	            
	            String retries = getModbusMasterProperty(devSpecificData, MODBUS_TRANS_RETRIES[0]);
	            deviceProperties.add(new Object[] {"masterSettings", MODBUS_TRANS_RETRIES[0], retries});
	
	            // The serial branch adds six more triples and the TCP branch two. With mode "TCP"
	            // the list ends with four entries; with a null or unknown mode it holds only mode
	            // and retries.
	            if (MODE_ASCII.equals(mode) || MODE_RTU.equals(mode)) {
	            	String serialPort = getModbusMasterProperty(devSpecificData, MODBUS_SERIAL_PORT[0]);
		            deviceProperties.add(new Object[] {"masterSettings", MODBUS_SERIAL_PORT[0], serialPort});
		            
		            String baudRate = getModbusMasterProperty(devSpecificData, MODBUS_BAUD_RATE[0]);
		            deviceProperties.add(new Object[] {"masterSettings", MODBUS_BAUD_RATE[0], baudRate});
	            
		            String dataBits = getModbusMasterProperty(devSpecificData, MODBUS_DATA_BITS[0]);
		            deviceProperties.add(new Object[] {"masterSettings", MODBUS_DATA_BITS[0], dataBits});
	            
		            String stopBits = getModbusMasterProperty(devSpecificData, MODBUS_STOP_BITS[0]);
		            deviceProperties.add(new Object[] {"masterSettings", MODBUS_STOP_BITS[0], stopBits});
	            
		            String parity = getModbusMasterProperty(devSpecificData, MODBUS_PARITY[0]);
		            deviceProperties.add(new Object[] {"masterSettings", MODBUS_PARITY[0], parity});

		            String delay = getModbusMasterProperty(devSpecificData, MODBUS_TRANS_DELAY[0]);
		            deviceProperties.add(new Object[] {"masterSettings", MODBUS_TRANS_DELAY[0], delay});
	            } else if (MODE_TCP.equals(mode)) {
	            	String ipAddress = getModbusMasterProperty(devSpecificData, MODBUS_IP_ADDRESS[0]);
		            deviceProperties.add(new Object[] {"masterSettings", MODBUS_IP_ADDRESS[0], ipAddress});

		            String tcpPort = getModbusMasterProperty(devSpecificData, MODBUS_TCP_PORT[0]);
		            deviceProperties.add(new Object[] {"masterSettings", MODBUS_TCP_PORT[0], tcpPort});
	            }
			}
			
		} catch (Throwable t) {
			// Any Throwable, including one from the core lookup, ends up here. Triples already
			// added stay in the list, and the error triple is appended after them.
			logger.error("Error while trying to retrieve Modbus master properties: " + t.getMessage());
			
			// Create an error property.
            deviceProperties.add(new Object[] {"pluginError", "masterSettingsError", "***ERROR=MASTER_SETTINGS***"});
		}
	}
	
	/**
	 * Helper method that searches the required property by name in the provided specific data collection.
	 * @param data ManagedObjectSpecificDataDTO set
	 * @param propertyName Name of the property to search for
	 * @return String value for the provided property, or null if not found
	 */
	private String getModbusMasterProperty(Set<ManagedObjectSpecificDataDTO> data, String propertyName) {
		// Returns the value of the first item whose code equals the name, in the set's iteration
		// order. A null set or a missing code gives null.
		String result = null;
		
		logger.debug("Looking for " + propertyName + " in the provided set of ManagedObjectSpecificDataDTO");
		
		if (data != null) {
			for (ManagedObjectSpecificDataDTO dataItem : data) {
				// The name is the receiver of equals, so an item whose code is null simply does
				// not match.
				if (propertyName.equals(dataItem.getCode())) {
					result = dataItem.getValue();
					logger.debug(propertyName + " found in the provided set of ManagedObjectSpecificDataDTO");
					break;
				}
			}
		}
		
		// A match whose stored value is null is also logged as not found, because only the result
		// is checked.
		if (result == null) {
			logger.error(propertyName + " not found in the provided set of ManagedObjectSpecificDataDTO");
		}
		
		return result;
	}

	/**
	 * @see com.brireria.eNetworkManagementSystem.module.Plugin#getDeviceClass()
	 */
	@Override
	public String getDeviceClass() {
		return DEVICE_CLASS;
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brireria.eNetworkManagementSystem.module.Plugin#getDeviceType()
	 */
	@Override
	public String getDeviceType() {
		return DEVICE_TYPE;
	}
	
	/**
	 * @see com.brireria.eNetworkManagementSystem.module.Plugin#getJarFile()
	 */
	@Override
	public String getJarFile() {
		return JAR_FILE;
	}
	

	/** 
	 * @see com.brireria.eNetworkManagementSystem.module.IPluginDevice.discoverDevice 
	 */
	@Override
	public ModbusDevice discoverDevice(String ipAddress) {
		// Each call builds a fresh instance bound to the same core reference, and its constructor
		// registers sensors and counters again.
		return new ModbusDevice(this.coreReference, null, null);  
	}
	
	/** Module initialization hook; always succeeds. */
	public static boolean pluginInitialize() {
		return true;
	}

	/** Module finalization hook; always succeeds. */
	public static boolean pluginFinalize() {
		return true;
	}

	public String[][] getOidMapping() { return null; }

	@Override
	public Collection<CounterTemplateDTO> getCommonCounterTemplatesV2() {
		throw new RuntimeException("not implemented");
	}
	
	@Override
	public Collection<CounterTemplateDTO> getDeviceCounterTemplatesV2() {
		return null;
	}
	
	@Override
	public Collection<ManagedObjectSpecificDataDTO> getMoSpecificData() {
		// Builds the ten setting fields with dataOrder 1 to 10, in the order the form shows them.
		Collection<ManagedObjectSpecificDataDTO> result = new ArrayList<ManagedObjectSpecificDataDTO>();
		ManagedObjectSpecificDataDTO mosd = null;
		
		// modbus mode
        mosd = new ManagedObjectSpecificDataDTO();
        mosd.setDataOrder(1);
        mosd.setCode(MODBUS_MODE[0]);
        mosd.setName(MODBUS_MODE[1]);
        mosd.setConfig(MODBUS_MODE[2]);
        mosd.setType(MODBUS_MODE[3]);
        result.add(mosd);	
        
        // modbus serial port
        mosd = new ManagedObjectSpecificDataDTO();
        mosd.setDataOrder(2);
        mosd.setCode(MODBUS_SERIAL_PORT[0]);
        mosd.setName(MODBUS_SERIAL_PORT[1]);
        // The serial port field gets no config and no value, because its descriptor's third
        // element is null.
        mosd.setType(MODBUS_SERIAL_PORT[3]);
        result.add(mosd);	
            
        // modbus baud rate [Serial]
        mosd = new ManagedObjectSpecificDataDTO();
        mosd.setDataOrder(3);
        mosd.setCode(MODBUS_BAUD_RATE[0]);
        mosd.setName(MODBUS_BAUD_RATE[1]);
        mosd.setConfig(MODBUS_BAUD_RATE[2]);
        mosd.setType(MODBUS_BAUD_RATE[3]);
        result.add(mosd);	
        
        // modbus data bits [Serial]
        mosd = new ManagedObjectSpecificDataDTO();
        mosd.setDataOrder(4);
        mosd.setCode(MODBUS_DATA_BITS[0]);
        mosd.setName(MODBUS_DATA_BITS[1]);
        mosd.setConfig(MODBUS_DATA_BITS[2]);
        mosd.setType(MODBUS_DATA_BITS[3]);
        result.add(mosd);	
        
        // modbus stop bits [Serial]
        mosd = new ManagedObjectSpecificDataDTO();
        mosd.setDataOrder(5);
        mosd.setCode(MODBUS_STOP_BITS[0]);
        mosd.setName(MODBUS_STOP_BITS[1]);
        mosd.setConfig(MODBUS_STOP_BITS[2]);
        mosd.setType(MODBUS_STOP_BITS[3]);
        result.add(mosd);	
        
        // modbus parity bits [Serial]
        mosd = new ManagedObjectSpecificDataDTO();
        mosd.setDataOrder(6);
        mosd.setCode(MODBUS_PARITY[0]);
        mosd.setName(MODBUS_PARITY[1]);
        mosd.setConfig(MODBUS_PARITY[2]);
        mosd.setType(MODBUS_PARITY[3]);
        result.add(mosd);	
	
        // modbus transaction delay [Serial]
        mosd = new ManagedObjectSpecificDataDTO();
        mosd.setDataOrder(7);
        mosd.setCode(MODBUS_TRANS_DELAY[0]);
        mosd.setName(MODBUS_TRANS_DELAY[1]);
        // Text-box fields take their third element as the initial value rather than as config, so
        // the delay starts at "100".
        mosd.setValue(MODBUS_TRANS_DELAY[2]);
        mosd.setType(MODBUS_TRANS_DELAY[3]);
        result.add(mosd);	
        
        // modbus ip address [TCP]
        mosd = new ManagedObjectSpecificDataDTO();
        mosd.setDataOrder(8);
        mosd.setCode(MODBUS_IP_ADDRESS[0]);
        mosd.setName(MODBUS_IP_ADDRESS[1]);
        // The IP address descriptor's third element is null, so this field starts with a null
        // value.
        mosd.setValue(MODBUS_IP_ADDRESS[2]);
        mosd.setType(MODBUS_IP_ADDRESS[3]);
        result.add(mosd);	
        
        // modbus tcp port [TCP]
        mosd = new ManagedObjectSpecificDataDTO();
        mosd.setDataOrder(9);
        mosd.setCode(MODBUS_TCP_PORT[0]);
        mosd.setName(MODBUS_TCP_PORT[1]);
        mosd.setValue(MODBUS_TCP_PORT[2]);
        mosd.setType(MODBUS_TCP_PORT[3]);
        result.add(mosd);	
        
        // modbus transaction retries
        mosd = new ManagedObjectSpecificDataDTO();
        // Retries comes last in the form (order 10), even though the read-back list places it
        // second.
        mosd.setDataOrder(10);
        mosd.setCode(MODBUS_TRANS_RETRIES[0]);
        mosd.setName(MODBUS_TRANS_RETRIES[1]);
        mosd.setValue(MODBUS_TRANS_RETRIES[2]);
        mosd.setType(MODBUS_TRANS_RETRIES[3]);
        result.add(mosd);	

		return result;
	}
	
	/**
	 * Process Modbus specific operations.
	 * @param operation name
	 * @param param input parameters
	 */
	@Override
	public Object process(String operation, Object param) throws Throwable {
		Object result = null;
		
		// An unknown operation, or a param that is not a ModbusRequestConfiguration, is logged and
		// gives null. A valid configuration whose mode matches none of the three strings also
		// gives null, but nothing is logged.
		if (INVOKE_MODBUS_COMMAND.equals(operation)) {
			if (param != null && param instanceof ModbusRequestConfiguration) {

				ModbusRequestConfiguration config = (ModbusRequestConfiguration)param;
				
				// The mode string alone decides the transport; the serial-only fields and the
				// TCP-only fields are read only by the matching builder.
				if (MODE_ASCII.equals(config.getMode()) || MODE_RTU.equals(config.getMode())) {
					result = this.createSerialResponse(config);
				} else if (MODE_TCP.equals(config.getMode())) {
					result = this.createTcpResponse(config);
				}
			} else {
				logger.error(String.format("Unknown param for Modbus operation - %s.", param));
			}
		} else {
			logger.error(String.format("Operation code unknown %s.", operation));
		}	
		
		return result;
	}
	
	
	/**
	 * Prepare and send modbus serial request
	 * @param requestConfig request configuration parameters
	 * @throws Throwable
	 */
	private Object createSerialResponse(ModbusRequestConfiguration requestConfig) throws Throwable {

		if (requestConfig == null) {
			throw new IllegalArgumentException("Modbus request configuration cannot be null.");
		}
		
		Object result = null;
		
		String mode = requestConfig.getMode();
		String serialPort = requestConfig.getSerialPort();
		String baudRate = requestConfig.getBaudRate();
		String dataBits = requestConfig.getDataBits();
		String stopBits = requestConfig.getStopBits();
		String parity = requestConfig.getParity();
		String transactionDelay = requestConfig.getTransDelay();
		String transactionRetries = requestConfig.getTransRetries();
		int functionCode = requestConfig.getFunctionCode();
		int slaveId = requestConfig.getSlaveId();
		int startingAddress = requestConfig.getRegister();
		int numberOfRegisters = requestConfig.getNumberOfRegisters();
		// The response timeout is passed to the serial receive timeout, and in the TCP path to the
		// connection timeout.
		int timeout = requestConfig.getResponseTimeout();

		
		SerialConnection connection = null;

		try {

			// Loading an RXTX class up front makes a missing serial library fail here, as
			// ClassNotFoundException, before any port work is done.
			Class.forName("gnu.io.SerialPortEventListener");

			// The property must equal "Linux" exactly; on other systems the RXTX port list is left
			// as it is.
			String osName = System.getProperty("os.name");

			if ("Linux".equals(osName)) {      
				// Must run before the connection is opened, so the selected port is already listed
				// in the system property RXTX reads.
				this.prepareSerialPort(serialPort);
			}

			// Update ModbusCoupler instance
			ModbusCoupler.getReference().setUnitID(slaveId);
			
			// 1. setup the parameters
			SerialParameters params = new SerialParameters();
			params.setPortName(serialPort);
			params.setBaudRate(baudRate);
			params.setDatabits(dataBits);
			params.setParity(parity);
			params.setStopbits(stopBits);
			params.setEncoding(mode);
			params.setReceiveTimeout(timeout);
			// Parameters are passed as the raw strings from the request configuration, so their
			// parsing and validation are left to SerialParameters.
			params.setEcho(false);

			// 2. Create the connection
			connection = new SerialConnection(params);
			
			// 3. Create request
			ModbusRequest request = null;
			ModbusResponse response = null;
			
			// The number of registers is passed as the read count to every request type, including
			// the coil and discrete-input reads.
			switch (functionCode) {

				case READ_COILS_FUNCTION_CODE:
					request = new ReadCoilsRequest(startingAddress, numberOfRegisters);
					break;

				case READ_DISCRETE_INPUTS_FUNCTION_CODE:
					request = new ReadInputDiscretesRequest(startingAddress, numberOfRegisters);
					break;

				case READ_HOLDING_REGISTERS_FUNCTION_CODE:
					request = new ReadMultipleRegistersRequest(startingAddress, numberOfRegisters);
					break;
					
				case READ_INPUT_REGISTERS_FUNCTION_CODE:
					request = new ReadInputRegistersRequest(startingAddress, numberOfRegisters);
					break;

				default:
					request = new IllegalFunctionRequest(functionCode);
					break;
			}
			
			if (request != null) {

				// Prepare the request
				request.setUnitID(slaveId);
				// Serial frames carry no TCP header, so the request is marked headless; the TCP
				// path does not do this.
				request.setHeadless();

				// Open the connection, retrying a few times with a growing delay.
				int tries = 5;
				// The first retry delay is a random 200 to 399 ms. Starting at 300 ms, the delays
				// after failures 1 to 4 would be 300, 451, 677 and 1016 ms.
				long delaytime = 200 + (int)(Math.random()*200);

				try {

					// i runs from 1 to 5, so there are five open attempts in all.
					for (int i = 1; i<tries+1; i++) {

						try {

							connection.open();

							if (!connection.isOpen()) {
								// An open that returns without throwing but leaves the port closed
								// goes straight to the next attempt, with no sleep and no delay
								// growth.
								continue;
							}
							
							break;

						} catch (Exception e) {
							logger.warn("Trying to open serial port: " + i + "\\" + tries + ", delaytime: " + delaytime + "ms");

							// On the fifth exception an IOException is thrown; the finally block
							// closes the connection, and the generic Exception handler logs and
							// rethrows.
							if (i >= tries) {
								throw new IOException("Cannot open serial port. The port is in use or not present."); 
							}

							Thread.sleep(delaytime);
							// Each delay grows by half, plus 1 ms: (300*3)/2+1 = 451.
							delaytime = (delaytime*3)/2 + 1;
						}
					}

					// ModbusSerialTransaction handles retries with a transaction delay
					ModbusSerialTransaction transaction = new ModbusSerialTransaction(connection);
					// Retries and delay are parsed here, so a null or non-numeric string throws
					// NumberFormatException after the port was opened. The finally block still
					// closes it.
					transaction.setRetries(Integer.parseInt(transactionRetries));
					transaction.setTransDelayMS(Integer.parseInt(transactionDelay));
					transaction.setRequest(request);
					transaction.execute();
					response = transaction.getResponse();
					
				} finally {
					// Closing in finally releases the port whether opening, parsing or the
					// transaction failed.
					connection.close();
				}
				
				// A null response leaves the result null.
				if (response != null) {
					byte[] frame = null;

					// The rebuilt frame is binary in both serial modes: unit id, function code,
					// byte count, data, then one LRC byte (ASCII) or two CRC bytes (RTU).
					int baseSize = 0;
					
					if (MODE_ASCII.equals(mode)) {
						baseSize = 4; //slaveId, fc, byte count, LRC. 
					} else if (MODE_RTU.equals(mode)) {
						baseSize = 5; //slaveId, fc, byte count, CRC (2 bytes). 
					}
				
					// BitVector
					if (response instanceof ReadCoilsResponse) {
						
						BitVector coils = ((ReadCoilsResponse)response).getCoils();
						
						if (coils != null) {
							
							// Forcing the vector to the requested count fixes the data length at
							// ceil(n/8) bytes. For example, 10 coils in RTU give 2 data bytes and
							// a 7-byte frame.
							coils.forceSize(numberOfRegisters);
							
							frame = new byte[baseSize + coils.byteSize()];
							
							frame[0] = (byte)slaveId;
							frame[1] = (byte)functionCode;
							// The byte count is the packed bit-data length, not the number of
							// coils.
							frame[2] = (byte)coils.byteSize();
							
							byte[] bytes = coils.getBytes();
							for (int i = 0; i < bytes.length; i++) {
								frame[3+i] = bytes[i];
							}
						}
						
					} else if (response instanceof ReadInputDiscretesResponse) {

						BitVector inputs = ((ReadInputDiscretesResponse)response).getDiscretes();
						
						if (inputs != null) {

							// Same sizing as for coils: the requested count sets how many data
							// bytes follow the byte count.
							inputs.forceSize(numberOfRegisters);
							
							frame = new byte[baseSize + inputs.byteSize()];
							
							frame[0] = (byte)slaveId;
							frame[1] = (byte)functionCode;
							frame[2] = (byte)inputs.byteSize();
							
							byte[] bytes = inputs.getBytes();
							for (int i = 0; i < bytes.length; i++) {
								frame[3+i] = bytes[i];
							}
						}

					//  Register[]		
					} else if (response instanceof ReadMultipleRegistersResponse) {
						
						Register[] registers = ((ReadMultipleRegistersResponse)response).getRegisters();

						if (registers != null) {

							// Two bytes per register: 3 holding registers in RTU give a byte count
							// of 6 and an 11-byte frame.
							frame = new byte[baseSize + registers.length*2];
							
							frame[0] = (byte)slaveId;
							frame[1] = (byte)functionCode;
							frame[2] = (byte)(registers.length*2);
							
							for (int i = 0; i < registers.length; i++) {
								// Each register goes high byte first. Masking after toShort drops
								// the sign extension, so 0x1234 gives 0x12 then 0x34, and -2 gives
								// 0xFF then 0xFE.
								frame[3+i*2] = (byte)((registers[i].toShort() & 0xFF00) >> 8);
								frame[4+i*2] = (byte)(registers[i].toShort() & 0x00FF);
							}
						}
						
					} else if (response instanceof ReadInputRegistersResponse) {
						
						InputRegister[] registers = ((ReadInputRegistersResponse)response).getRegisters();
						
						if (registers != null) {
							frame = new byte[baseSize + registers.length*2];
							
							frame[0] = (byte)slaveId;
							frame[1] = (byte)functionCode;
							frame[2] = (byte)(registers.length*2);
							
							for (int i = 0; i < registers.length; i++) {
								// Same big-endian packing as for holding registers.
								frame[3 + i*2] = (byte)((registers[i].toShort() & 0xFF00) >> 8);
								frame[4 + i*2] = (byte)(registers[i].toShort() & 0x00FF);
							}							
						}
					}
			
					// Update the checksum
					if (MODE_ASCII.equals(mode)) {
						// The LRC covers every byte before the last slot, which then receives it,
						// so the data must be in place first.
						int lrc = ModbusUtil.calculateLRC(frame, 0, frame.length-1);
						
						frame[frame.length-1] = (byte)lrc;
					
					} else if (MODE_RTU.equals(mode)) {
						// The CRC covers every byte except the last two slots, which receive the
						// two values in the order the library returns them.
						int[] crc = ModbusUtil.calculateCRC(frame, 0, frame.length-2);

						frame[frame.length-2] = (byte)crc[0];
						frame[frame.length-1] = (byte)crc[1];
					}
			
					// The caller receives the frame as a byte[] typed as Object.
					result = frame;
				}
			}
		
		} catch (ClassNotFoundException e) {
			// This must precede the Exception catch, because ClassNotFoundException is a subclass
			// and the later catch would make it unreachable. It is logged as a missing library and
			// rethrown unchanged.
			logger.error("Missing RxTx library classes: " + e.getMessage());
			throw e;
		} catch (Exception e) {
			// Logs every serial setting of the failed request so the failing combination can be
			// seen, then rethrows the same exception.
			logger.error("Modbus Master Serial (mode: " + mode + ", port: " + serialPort + ", baud rate: " + baudRate + ", data bits: " + dataBits + ", stop bits: " + stopBits + ", parity: " + parity + ", function code: " + functionCode + ", slave id: " + slaveId + ", register: " + startingAddress + ", no. of registers: " + numberOfRegisters + ") error: " + e.getMessage());
			throw e;
		} catch (Throwable t) {
			// Catches Errors and other non-Exception throwables, logs them with the stack trace,
			// and rethrows.
			logger.error(t, t);
			throw t;
		} 

		return result;
	}

	/**
	 * Prepare and send modbus TCP request
	 * @param requestConfig request configuration parameters
	 * @throws Throwable
	 */
	private Object createTcpResponse(ModbusRequestConfiguration requestConfig) throws Throwable {

		if (requestConfig == null) {
			throw new IllegalArgumentException("Modbus request configuration cannot be null.");
		}
		
		Object result = null;
		
		String mode = requestConfig.getMode();
		String transactionRetries = requestConfig.getTransRetries();
		String ipAddress = requestConfig.getIpAddress();
		String tcpPort = requestConfig.getTcpPort();
		int functionCode = requestConfig.getFunctionCode();
		int slaveId = requestConfig.getSlaveId();
		int startingAddress = requestConfig.getRegister();
		int numberOfRegisters = requestConfig.getNumberOfRegisters();
		int timeout = requestConfig.getResponseTimeout();

		TCPMasterConnection connection = null;

		try {
			
			// Host-name resolution happens here, so an unknown host throws UnknownHostException,
			// which is logged with the request settings and rethrown.
			InetAddress address = InetAddress.getByName(ipAddress);
			connection = new TCPMasterConnection(address);
			// A null or non-numeric port string throws NumberFormatException before any connection
			// is attempted.
			int port = Integer.parseInt(tcpPort);
			connection.setPort(port);
			connection.setTimeout(timeout);
			
			// 3. Create request
			ModbusRequest request = null;
			ModbusResponse response = null;
			
			switch (functionCode) {

				case READ_COILS_FUNCTION_CODE:
					request = new ReadCoilsRequest(startingAddress, numberOfRegisters);
					break;

				case READ_DISCRETE_INPUTS_FUNCTION_CODE:
					request = new ReadInputDiscretesRequest(startingAddress, numberOfRegisters);
					break;

				case READ_HOLDING_REGISTERS_FUNCTION_CODE:
					request = new ReadMultipleRegistersRequest(startingAddress, numberOfRegisters);
					break;
					
				case READ_INPUT_REGISTERS_FUNCTION_CODE:
					request = new ReadInputRegistersRequest(startingAddress, numberOfRegisters);
					break;
					
				default:
					request = new IllegalFunctionRequest(functionCode);
					break;
			}
			
			if (request != null) {

				// Prepare the request
				request.setUnitID(slaveId);

				// Open the connection
				try {
					
					// The request is not marked headless, so the TCP transaction keeps the TCP
					// header whose fields are copied into the frame below.
					connection.connect();		
					// If connect returns without a connection, no transaction runs, the response
					// stays null and the method returns null.
					if (connection.isConnected()) {
						
						ModbusTCPTransaction transaction = new ModbusTCPTransaction(connection);
						// TCP uses only the retry count; the transaction delay setting is not
						// applied on this path.
						transaction.setRetries(Integer.parseInt(transactionRetries));
						transaction.setRequest(request);
						transaction.execute();
						response = transaction.getResponse();
					}
					
				} finally {
					// Closing in finally releases the socket whether connecting or the transaction
					// failed.
					connection.close();
				}
				
				if (response != null) {
					byte[] frame = null;
					
					// No checksum is appended over TCP. For example, 2 input registers give 9 + 4
					// = 13 bytes, with 4 in the byte-count slot.
					int baseSize = 9; // Transaction ID (2) + Protocol ID (2) + Length (2) + Unit ID + FC + byte count = 9, plus data bytes. 
				
					// BitVector
					if (response instanceof ReadCoilsResponse) {
						
						BitVector coils = ((ReadCoilsResponse)response).getCoils();
						
						if (coils != null) {
							
							// As in the serial path, the requested count sets the packed data
							// length.
							coils.forceSize(numberOfRegisters);
							
							frame = new byte[baseSize + coils.byteSize()];

							// Shift binds tighter than &, so this takes the high byte of the
							// 16-bit transaction id. Id 0x0102 is written as 0x01 then 0x02.
							frame[0] = (byte)(0xFF & response.getTransactionID()>>8);
							frame[1] = (byte)(0xFF & response.getTransactionID());
							frame[2] = (byte)(0xFF & response.getProtocolID()>>8);
							frame[3] = (byte)(0xFF & response.getProtocolID());
							// The length field is copied from the response as the library reports
							// it; it is not recomputed from the rebuilt frame.
							frame[4] = (byte)(0xFF & response.getDataLength()>>8);
							frame[5] = (byte)(0xFF & response.getDataLength());
							frame[6] = (byte)(0xFF & response.getUnitID());
							frame[7] = (byte)(0xFF & response.getFunctionCode());
							frame[8] = (byte)coils.byteSize();
							
							byte[] bytes = coils.getBytes();
							for (int i = 0; i < bytes.length; i++) {
								frame[9+i] = bytes[i];
							}
						}
						
					} else if (response instanceof ReadInputDiscretesResponse) {

						BitVector inputs = ((ReadInputDiscretesResponse)response).getDiscretes();
						
						if (inputs != null) {

							// Same sizing rule as coils: ceil(count/8) data bytes follow the
							// nine-byte prefix.
							inputs.forceSize(numberOfRegisters);
							
							frame = new byte[baseSize + inputs.byteSize()];
							
							frame[0] = (byte)(0xFF & response.getTransactionID()>>8);
							frame[1] = (byte)(0xFF & response.getTransactionID());
							frame[2] = (byte)(0xFF & response.getProtocolID()>>8);
							frame[3] = (byte)(0xFF & response.getProtocolID());
							frame[4] = (byte)(0xFF & response.getDataLength()>>8);
							frame[5] = (byte)(0xFF & response.getDataLength());
							frame[6] = (byte)(0xFF & response.getUnitID());
							frame[7] = (byte)(0xFF & response.getFunctionCode());
							frame[8] = (byte)inputs.byteSize();
							
							byte[] bytes = inputs.getBytes();
							for (int i = 0; i < bytes.length; i++) {
								frame[9+i] = bytes[i];
							}
						}

					//  Register[]		
					} else if (response instanceof ReadMultipleRegistersResponse) {
						Register[] registers = ((ReadMultipleRegistersResponse)response).getRegisters();

						if (registers != null) {

							frame = new byte[baseSize + registers.length*2];
							
							frame[0] = (byte)(0xFF & response.getTransactionID()>>8);
							frame[1] = (byte)(0xFF & response.getTransactionID());
							frame[2] = (byte)(0xFF & response.getProtocolID()>>8);
							frame[3] = (byte)(0xFF & response.getProtocolID());
							frame[4] = (byte)(0xFF & response.getDataLength()>>8);
							frame[5] = (byte)(0xFF & response.getDataLength());
							frame[6] = (byte)(0xFF & response.getUnitID());
							frame[7] = (byte)(0xFF & response.getFunctionCode());
							frame[8] = (byte)(registers.length*2);
							
							for (int i = 0; i < registers.length; i++) {
								// Register data starts at index 9, high byte first, the same
								// packing as the serial frame but offset by the longer header.
								frame[9+i*2] = (byte)((registers[i].toShort() & 0xFF00) >> 8);
								frame[10+i*2] = (byte)(registers[i].toShort() & 0x00FF);
							}
						}
						
					} else if (response instanceof ReadInputRegistersResponse) {
						
						InputRegister[] registers = ((ReadInputRegistersResponse)response).getRegisters();
						
						if (registers != null) {
							
							frame = new byte[baseSize + registers.length*2];
							
							frame[0] = (byte)(0xFF & response.getTransactionID()>>8);
							frame[1] = (byte)(0xFF & response.getTransactionID());
							frame[2] = (byte)(0xFF & response.getProtocolID()>>8);
							frame[3] = (byte)(0xFF & response.getProtocolID());
							frame[4] = (byte)(0xFF & response.getDataLength()>>8);
							frame[5] = (byte)(0xFF & response.getDataLength());
							frame[6] = (byte)(0xFF & response.getUnitID());
							frame[7] = (byte)(0xFF & response.getFunctionCode());
							frame[8] = (byte)(registers.length*2);
							
							for (int i = 0; i < registers.length; i++) {
								// Same big-endian packing, starting after the nine-byte prefix.
								frame[9 + i*2] = (byte)((registers[i].toShort() & 0xFF00) >> 8);
								frame[10 + i*2] = (byte)(registers[i].toShort() & 0x00FF);
							}							
						}
					}
			
					// Only the four read response types produce a frame; for any other response
					// type the frame stays null.
					result = frame;
				}
			}
	
		} catch (Exception e) {
			// Logs the TCP settings of the failed request and rethrows the same exception.
			logger.error("Modbus Master TCP (mode: " + mode + ", ip address: " + ipAddress + ", tcp port: " + tcpPort + ", function code: " + functionCode + ", slave id: " + slaveId + ", register: " + startingAddress + ", no. of registers: " + numberOfRegisters + ") error: " + e.getMessage());
			throw e;
		} catch (Throwable t) {
			logger.error(t, t);
			throw t;
		} 

		return result;
	}
	
	/**
	 * Lists the given port, together with the other known serial ports, in the
	 * gnu.io.rxtx.SerialPorts system property so that RXTX on Linux can use it.
	 */
	private void prepareSerialPort(String portName) {

		// clear out default settings
		String pathSep  = System.getProperty("path.separator", ":");
		// Built as every other serial port followed by the separator, then the chosen port. With
		// ports A and B, B chosen and ":", the result is "A:B".
		String ports    = "";

		// add the other serial ports
		Enumeration<CommPortIdentifier> portEnum = CommPortIdentifier.getPortIdentifiers();

		while (portEnum.hasMoreElements()) {
			CommPortIdentifier portIdentifier = portEnum.nextElement();

			// Non-serial ports are skipped, and so is the chosen port, so it is not listed twice
			// before being appended at the end.
			if (CommPortIdentifier.PORT_SERIAL == portIdentifier.getPortType() &&
					!portName.equals(portIdentifier.getName())) {
				ports += portIdentifier.getName();
				ports += pathSep;
			}
		}
		// append the selected port last.
		ports += portName;

		// This is a JVM-wide system property, so it affects every later RXTX port lookup in the
		// process, not just this connection.
		System.setProperty("gnu.io.rxtx.SerialPorts", ports );
	}
}
