/*
 * Probes a Modbus slave over a serial line (ASCII or RTU encoding) or over TCP. It reads one coil,
 * discrete input or register value and decodes it by the chosen format and factor. It then checks
 * the value against an optional expected value and returns the transaction's elapsed time in
 * milliseconds, not the value read. getDefinition publishes the parameter list. probe receives the
 * selected list positions as strings and turns them into protocol codes through
 * resolveFunctionCode and resolveFormatCode. A static fair lock lets only one transaction run at a
 * time across all instances.
 */
package com.brireria.eNetworkManagementSystem.core.sensor;

import com.brireria.eNetworkManagementSystem.core.dto.DeviceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ProbingObjectDefinitionDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ProbingObjectParameterAdditionalPropertyDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ProbingObjectParameterDefinitionDTO;
import com.brireria.eNetworkManagementSystem.core.exception.ConnectionException;
import com.brireria.eNetworkManagementSystem.core.exception.ParameterMismatchException;
import com.brireria.eNetworkManagementSystem.core.exception.TimeoutException;
import com.brireria.eNetworkManagementSystem.core.exception.VxGeneralException;
import com.brireria.eNetworkManagementSystem.core.exception.VxUnexpectedValueException;
import com.brireria.eNetworkManagementSystem.core.utils.ExpectedValueOperator;
import com.brireria.eNetworkManagementSystem.enums.CredentialType;
import com.brireria.eNetworkManagementSystem.module.CoreReferenceRequired;
import com.brireria.eNetworkManagementSystem.module.ICoreModule;
import com.brireria.eNetworkManagementSystem.probing.SelfDescribing;
import com.brireria.eNetworkManagementSystem.probing.sensor.SensorProbingModule;

import gnu.io.CommPortIdentifier;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.mail.MessagingException;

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
 * Acts as a sensor probing module that needs no credentials and holds the core reference given to
 * it through setCoreReference.
 */
public class ModbusSensor implements SensorProbingModule, CoreReferenceRequired, SelfDescribing {
	
	/**
	 * Used as both the name and the type in the definition that getDefinition builds.
	 */
	private static final String sensorName = "Modbus Sensor";
	
	public static String getName() {
		return sensorName;
	}
	
	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger
			.getLogger(ModbusSensor.class);
			
	/**
	 * Modbus protocol function codes used by probe to choose the request class;
	 * resolveFunctionCode maps list positions 0 to 3 onto these values 1 to 4.
	 */
	private static final int READ_COILS_FUNCTION_CODE = 1;
	private static final int READ_DISCRETE_INPUTS_FUNCTION_CODE = 2;
	private static final int READ_HOLDING_REGISTERS_FUNCTION_CODE = 3;
	private static final int READ_INPUT_REGISTERS_FUNCTION_CODE = 4;

	/**
	 * Internal format codes; resolveFormatCode returns 0 for an unknown position, and probe then
	 * reads zero registers.
	 */
	private static final int BOOL_CODE = 1;
	private static final int INT16_CODE = 2;
	private static final int UINT16_CODE = 3;
	private static final int LONG32_CODE = 4;
	private static final int ULONG32_CODE = 5;
	private static final int FLOAT32_CODE = 6;

	/**
	 * Compared with the modbusMode parameter; any other mode runs no transaction, so probe ends
	 * with the "returns no value" exception.
	 */
	private static final String MODE_ASCII = "ASCII";
	private static final String MODE_RTU = "RTU";
	private static final String MODE_TCP = "TCP";
	
	/**
	 * Published as minVal and maxVal in the definition; probe itself does not check the slave id
	 * against them.
	 */
	private static final int SLAVE_ID_MIN_VALUE = 1;
	private static final int SLAVE_ID_MAX_VALUE = 247;
	/**
	 * Register bounds published in the definition; probe reads the register with Integer.parseInt.
	 */
	private static final long REGISTER_MIN_VALUE = 0;
	private static final long REGISTER_MAX_VALUE = 4294967295L;
	
	/**
	 * Static and fair, so serial and TCP transactions from every instance run one at a time, with
	 * waiting probes served in arrival order.
	 */
	private static final Lock lock = new ReentrantLock(true);

	@Override
	public Map<String, Object> getParams(Long managedObjectId,
			Map<String, Object> queryContext) {
		return null;
	}

	/**
	 * Returns the name of a rejected parameter, otherwise an empty string; only
	 * modbusResponseFactor is checked.
	 */
	@Override
	public String validateParam(String paramName, Object paramValue) {

		if (paramName.equals("modbusResponseFactor")) {
			if (!validateResponseFactor(paramValue))
				return paramName;
		}
		return "";
	}

	/**
	 * Validate response factor
	 * 
	 * @param paramValue
	 *            checked value
	 * @return true if valid
	 */
	private boolean validateResponseFactor(Object paramValue) {
		// Accepts any text that Double.parseDouble accepts, for example "0.1" or "1e3"; only
		// NumberFormatException is turned into false.
		try {
			Double.parseDouble(paramValue.toString());
			return true;
		} catch (NumberFormatException ex) {
			return false;
		}
	}
	
	@Override
	public CredentialType getCredentialType() {
		return CredentialType.NO_CREDENTIAL;
	}

	@Override
	public ProbingObjectDefinitionDTO getDefinition(String lang,
			Long managedObjectId,
			String address,
			boolean populateParameters) {
			
		// Credential type, name and type are always set; the parameter list is added only when
		// populateParameters is true.
		ProbingObjectDefinitionDTO result = new ProbingObjectDefinitionDTO();
			
		result.setCredentialType(getCredentialType());
		result.setName(getName());
		result.setType(getName());
		
		if(populateParameters) {
		
			Collection<ProbingObjectParameterDefinitionDTO> params = new ArrayList<ProbingObjectParameterDefinitionDTO>();
			ProbingObjectParameterDefinitionDTO param = null;
			
			param = new ProbingObjectParameterDefinitionDTO(
						"modbusSlaveId",
						"Integer", "", true);
			param.additionalProperties = new ArrayList<ProbingObjectParameterAdditionalPropertyDTO>();
			param.additionalProperties.add(new ProbingObjectParameterAdditionalPropertyDTO("minVal", SLAVE_ID_MIN_VALUE));
			param.additionalProperties.add(new ProbingObjectParameterAdditionalPropertyDTO("maxVal", SLAVE_ID_MAX_VALUE));
			params.add(param);
			
			// The order of these options matters: probe receives the selected position, and
			// resolveFunctionCode maps 0 to 3 onto function codes 1 to 4, for example "02 Read
			// Holding Registers" is position 2 and becomes code 3.
			param = new ProbingObjectParameterDefinitionDTO(
						"modbusFunction",
						"Collection",
						"01 Read Coils;02 Read Discrete Inputs;03 Read Holding Registers;04 Read Input Register", true);
			params.add(param);
			
			param = new ProbingObjectParameterDefinitionDTO(
						"modbusRegister",
						"Integer", "", true);
			param.additionalProperties = new ArrayList<ProbingObjectParameterAdditionalPropertyDTO>();
			param.additionalProperties.add(new ProbingObjectParameterAdditionalPropertyDTO("minVal", REGISTER_MIN_VALUE));
			param.additionalProperties.add(new ProbingObjectParameterAdditionalPropertyDTO("maxVal", REGISTER_MAX_VALUE));
			params.add(param);
			
			// Positions 0 to 5 map to BOOL_CODE through FLOAT32_CODE in resolveFormatCode, and the
			// register counts in the labels match the numberOfRegisters that probe chooses.
			param = new ProbingObjectParameterDefinitionDTO(
						"modbusResponseFormat",
						"Collection",
						"BOOLEAN;16bit INT (1 register);16bit UINT (1 register);32bit LONG (2 registers);32bit ULONG (2 registers);32bit FLOAT (2 registers)", true);
			params.add(param);
			
			// The default "1" leaves the decoded value unscaled; validateParam checks that it
			// parses as a double.
			param = new ProbingObjectParameterDefinitionDTO(
						"modbusResponseFactor",
						"String", "1", true);
			params.add(param);
			
			// probe reads this parameter as an ordinal of ExpectedValueOperator, falling back to
			// EQUALS_STR when it is absent or empty.
			param = ExpectedValueOperator.getDefinition("modbusExpectedValueOperator");
			params.add(param);
			
			param = new ProbingObjectParameterDefinitionDTO(
						"modbusExpectedValue",
						"String", "",true);
			params.add(param);
			
			
			result.setParameters(params);
		}

		return result;
	}

	private ICoreModule coreReference = null;

	@Override
	public void setCoreReference(ICoreModule coreReference) {
		this.coreReference = coreReference;
	}

	@Override
	public ICoreModule getCoreReference() {
		return coreReference;
	}

	/**
	 * Returns the milliseconds spent on the transaction, at least 1. The decoded value is used
	 * only for the expected-value check, which throws VxUnexpectedValueException on failure.
	 */
	public Float probe(DeviceDTO device, Long managedObjectId,
			Map<String, Object> params, Integer timeout,
			boolean discoveryLaunch, boolean acquireSingleSample) throws TimeoutException,
			IOException, ParameterMismatchException, UnknownHostException,
			SecurityException, MessagingException, ConnectionException {

		long start = 0;
		Float result = null;
		
		// These parses run before the try block, so a missing or non-numeric parameter ends the
		// call with the raw exception, not a VxGeneralException.
		int functionCode = resolveFunctionCode(Integer.parseInt((String)params.get("modbusFunction")));
		int slaveId = Integer.parseInt((String)params.get("modbusSlaveId"));
		int startingAddress = Integer.parseInt((String)params.get("modbusRegister"));
		int format = resolveFormatCode(Integer.parseInt((String)params.get("modbusResponseFormat")));
		double factor = Double.parseDouble((String)params.get("modbusResponseFactor"));
		
		String mode = "";
		String serialPort = "";
		String baudRate = "";
		String dataBits = "";
		String stopBits = "";
		String parity = "";
		String transactionDelay = "";
		String transactionRetries = "";
		String ipAddress = "";
		String tcpPort = "";
		int numberOfRegisters = 0;
		
		// One register holds a boolean or 16-bit value and two hold a 32-bit value; an
		// unrecognised format leaves the count at 0.
		if(format == BOOL_CODE || format == INT16_CODE || format == UINT16_CODE){
			numberOfRegisters = 1;
		}else if(format == LONG32_CODE || format == ULONG32_CODE || format == FLOAT32_CODE){
			numberOfRegisters = 2;
		}
		
		String operatorValue = (String)params.get("modbusExpectedValueOperator");
		if(operatorValue == null || operatorValue.isEmpty()){
			operatorValue = Integer.valueOf(ExpectedValueOperator.EQUALS_STR.ordinal()).toString();
		}
		
		String expectedValue = (String)params.get("modbusExpectedValue");		
		String currentValue = null;

		try {
			ModbusRequest request = null;
			ModbusResponse response = null;
					
			// An unknown function position resolves to 0, which produces an IllegalFunctionRequest
			// carrying code 0.
			switch(functionCode){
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
				request.setUnitID(slaveId);
							
				mode = (String)params.get("modbusMode");
				transactionRetries = (String)params.get("modbusTransactionRetries");
				
				if (MODE_ASCII.equals(mode) || MODE_RTU.equals(mode)) {
					serialPort = (String)params.get("modbusSerialPort");
					baudRate = (String)params.get("modbusBaudRate");
					dataBits = (String)params.get("modbusDataBits");
					stopBits = (String)params.get("modbusStopBits");
					parity = (String)params.get("modbusParity");
					transactionDelay = (String)params.get("modbusTransactionDelay");					
					
					// Fails with ClassNotFoundException when the RXTX serial classes are not on
					// the classpath, which the Throwable handler below wraps in
					// VxGeneralException.
					Class.forName("gnu.io.SerialPortEventListener");
					
					String osName = System.getProperty("os.name");
					// On Linux the requested port is added to the RXTX port list before the
					// connection is created.
					if ("Linux".equals(osName)) {
						prepareSerialPort(serialPort);
					}
					
					// Sets the unit ID on the ModbusCoupler singleton, which every serial probe in
					// the process shares.
					ModbusCoupler.getReference().setUnitID(slaveId);
					
					SerialParameters serialParams = new SerialParameters();
					serialParams.setPortName(serialPort);
					serialParams.setBaudRate(baudRate);
					serialParams.setDatabits(dataBits);
					serialParams.setParity(parity);
					serialParams.setStopbits(stopBits);
					serialParams.setEncoding(mode);
					// The probe timeout becomes the serial receive timeout.
					serialParams.setReceiveTimeout(timeout);
					serialParams.setEcho(false);
					
					SerialConnection connection = new SerialConnection(
							serialParams);
					
					// Up to five open attempts; the first wait is 200 to 399 ms and grows by half
					// plus one each time, for example 200, 301, 452 and 679 ms. The fifth failure
					// throws IOException, and the sleeps happen while the lock is held.
					int maxRetries = 5;
					long delayTime = 200 + (int)(Math.random() * 200);
					
					lock.lockInterruptibly();
					try {
						for (int i = 1; i <= maxRetries; i++) {
							try {
								connection.open();
								if (connection.isOpen())
									break;
							} catch (Exception e) {
								logger.warn("Failed to open serial port: " + i
										+ "\\" + maxRetries + ", delaytime: "
										+ delayTime + "ms");
								if (i >= maxRetries) {
									throw new IOException(
											"Cannot open serial port. The port is in use or not present.");
								}
	
								Thread.sleep(delayTime);
								delayTime = delayTime * 3 / 2 + 1;
							}
						}
	
						// Timing starts only after the port is open, so the result covers the
						// transaction, not the retries.
						start = System.currentTimeMillis();
	
						ModbusSerialTransaction transaction = new ModbusSerialTransaction(
								connection);
						transaction.setRetries(Integer
								.parseInt(transactionRetries));
						transaction.setTransDelayMS(Integer.parseInt(transactionDelay));
	
						// Marks the request headless so it is sent without the TCP header, as
						// serial framing needs.
						request.setHeadless();
						transaction.setRequest(request);
						transaction.execute();
	
						response = transaction.getResponse();
	
						long timeElapsed = System.currentTimeMillis() - start;
						// A transaction that finishes within the same millisecond is reported as
						// 1.
						if (timeElapsed == 0) {
							timeElapsed = 1;
						}
						result = new Float(Long.toString(timeElapsed));
					} finally {
						try {
							connection.close();
						} finally {
							lock.unlock();
						}
					}										
				} else if (MODE_TCP.equals(mode)) {
					// getByName resolves a host name or literal address, and a failure there is
					// wrapped like any other error.
					ipAddress = (String)params.get("modbusIpAddress");
					tcpPort = (String)params.get("modbusTcpPort");
										
					InetAddress address = InetAddress
							.getByName(ipAddress);
					int port = Integer.parseInt(tcpPort);
	
					TCPMasterConnection connection = new TCPMasterConnection(address);
					connection.setPort(port);
					connection.setTimeout(timeout);
					
					lock.lockInterruptibly();
					try {
						connection.connect();
						// If connect returns without a connection, response stays null and the
						// no-value exception below is thrown.
						if (connection.isConnected()) {
							start = System.currentTimeMillis();
	
							ModbusTCPTransaction transaction = new ModbusTCPTransaction(connection);
							transaction.setRetries(Integer.parseInt(transactionRetries));
							transaction.setRequest(request);
							transaction.execute();
	
							response = transaction.getResponse();
	
							long timeElapsed = System.currentTimeMillis()
									- start;
							if (timeElapsed == 0) {
								timeElapsed = 1;
							}
							result = new Float(Long.toString(timeElapsed));
						}
					} finally {
						try {
							connection.close();
						} finally {
							lock.unlock();
						}
					}					
				}
				
				if (response != null) {
					byte[] bytes = null;
					// For coils and discrete inputs only bit 0 is read, giving "1" or "0"; factor
					// and format are not applied.
					if(response instanceof ReadCoilsResponse){
						BitVector coils = ((ReadCoilsResponse)response).getCoils();
						
						if(coils != null){
							coils.forceSize(numberOfRegisters);
							
							if(coils.getBit(0)){
								currentValue = "1";
							}else{
								currentValue = "0";
							}	
						}						
						
					}else if(response instanceof ReadInputDiscretesResponse){
						BitVector inputs = ((ReadInputDiscretesResponse)response).getDiscretes();
						
						if(inputs != null){
							inputs.forceSize(numberOfRegisters);
							if(inputs.getBit(0)){
								currentValue = "1";
							}else{
								currentValue = "0";
							}	
						}						
						
					}else if(response instanceof ReadMultipleRegistersResponse){
						Register[] registers = ((ReadMultipleRegistersResponse)response).getRegisters();
						
						if(registers != null){
							// Each register is split into big-endian bytes, for example 0x1234
							// becomes 0x12 then 0x34, and the first register becomes the high word
							// of a 32-bit value.
							bytes = new byte[registers.length * 2];
							for(int i = 0; i < registers.length; i++){
								bytes[i * 2] = (byte)((registers[i].toShort() & 0xFF00) >> 8);
								bytes[i * 2 + 1] = (byte)(registers[i].toShort() & 0x00FF);
							}
							
							currentValue = formatResponse(bytes, factor, format);
						}							
						
					}else if(response instanceof ReadInputRegistersResponse){
						InputRegister[] inputRegisters = ((ReadInputRegistersResponse)response).getRegisters();
						
						if(inputRegisters != null){
							bytes = new byte[inputRegisters.length * 2];
							for(int i = 0; i < inputRegisters.length; i++){
								bytes[i * 2] = (byte)((inputRegisters[i].toShort() & 0xFF00) >> 8);
								bytes[i * 2 + 1] = (byte)(inputRegisters[i].toShort() & 0x00FF);
							}
							
							currentValue = formatResponse(bytes, factor, format);
						}														
					}
				}
			
				// formatResponse returns an empty string, not null, for the boolean and unknown
				// formats, so this exception fires only when nothing was decoded.
				if(currentValue == null){
					throw new VxUnexpectedValueException("Modbus sensor returns no value.", "No value" );
				}else{
					if(expectedValue != null && !expectedValue.isEmpty()){
						// The operator is picked by ordinal; a number outside the enum's range
						// throws, and that error is wrapped by the Throwable handler.
						ExpectedValueOperator oper = ExpectedValueOperator.values()[Integer.valueOf(operatorValue)];
						
						if(oper.Test(currentValue, expectedValue) == false){
							throw new VxUnexpectedValueException(
									String.format("Modbus sensor returns %s. Received value does not meet the condition: %s with expected value: %s.", currentValue, oper.getName(), expectedValue), 
									currentValue);
						}						
					}
				}			

			}	
		} catch(VxUnexpectedValueException e) {
			// Expected-value failures are logged only at debug level and rethrown unchanged, so
			// callers see the received value.
			logger.debug("Modbus sensor (mode: " + mode + ", port: " + serialPort + ", baud rate: " + baudRate 
					+ ", data bits: " + dataBits + ", stop bits: " + stopBits + ", parity: " + parity + ", ip address: " + ipAddress 
					+ ", tcp port: " + tcpPort + ", function code: " + functionCode + ", slave id: " + slaveId + ", register: " + startingAddress 
					+ ", no. of registers: " + numberOfRegisters + ", format: " + format + ", factor: " + factor + ") returns " + currentValue + ".");
			throw e;
		} catch (Throwable t) {
			logger.error("Modbus sensor (mode: " + mode + ", port: " + serialPort
					+ ", baud rate: " + baudRate + ", data bits: " + dataBits
					+ ", stop bits: " + stopBits + ", parity: " + parity
					+ ", ip address: " + ipAddress + ", tcp port: " + tcpPort
					+ ", function code: " + functionCode + ", slave id: "
					+ slaveId + ", register: " + startingAddress
					+ ", no. of registers: " + numberOfRegisters + 
					", format: " + format + ", factor: " + factor + 
					") error: " + t.getMessage(), t);
			// The new exception carries the message of t and the cause of t, not t itself.
			throw new VxGeneralException(t.getMessage(), t.getCause());
		}
		
		return result;
	}
	
	/**
	 * Resolve function code
	 * 
	 * @param code
	 * @return function code value
	 */
	private int resolveFunctionCode(int code) {
		// Any position other than 0 to 3 yields 0, which probe sends as an IllegalFunctionRequest.
		int result = 0;
		
		switch(code){
			case 0:
				result = READ_COILS_FUNCTION_CODE;
				break;
			
			case 1:
				result = READ_DISCRETE_INPUTS_FUNCTION_CODE;
				break;
				
			case 2:
				result = READ_HOLDING_REGISTERS_FUNCTION_CODE;
				break;
			
			case 3:
				result = READ_INPUT_REGISTERS_FUNCTION_CODE;
				break;
		}
		
		return result;
	}
	
	/**
	 * Resolve format code
	 * 
	 * @param code
	 * @return format code value
	 */
	private int resolveFormatCode(int code) {
		// Any position other than 0 to 5 yields 0, so probe requests zero registers and
		// formatResponse returns an empty string.
		int result = 0;
		
		switch(code){
			case 0:
				result = BOOL_CODE;
				break;
			
			case 1:
				result = INT16_CODE;
				break;
				
			case 2:
				result = UINT16_CODE;
				break;
			
			case 3:
				result = LONG32_CODE;
				break;
				
			case 4:
				result = ULONG32_CODE;
				break;
				
			case 5:
				result = FLOAT32_CODE;
				break;
		}
		
		return result;
	}
	
	/**
	 * Prepare serial port
	 * 
	 * @param portName
	 */
	private void prepareSerialPort(String portName) {
		// Builds the JVM-wide RXTX port list from every known serial port except the requested
		// one, then appends the requested port so it appears once, for example
		// "/dev/ttyS0:/dev/ttyS1:/dev/ttyUSB0".
		String pathSep = System.getProperty("path.separator", ":");
		String ports = "";

		Enumeration<CommPortIdentifier> portEnum = CommPortIdentifier
				.getPortIdentifiers();

		while (portEnum.hasMoreElements()) {
			CommPortIdentifier portIdentifier = portEnum.nextElement();
			if (CommPortIdentifier.PORT_SERIAL == portIdentifier.getPortType()) {
				if (!portName.equals(portIdentifier.getName())) {
					ports += portIdentifier.getName();
					ports += pathSep;
				}
			}
		}

		ports += portName;

		System.setProperty("gnu.io.rxtx.SerialPorts", ports);
	}
	
	/**
	 * Format response from Modbus slave
	 * 
	 * @param bytes
	 * @param factor
	 * @param format
	 * @return formatted response
	 */
	private String formatResponse(byte[] bytes, double factor, int format){
		// The boolean format and unknown formats fall through every branch and return the empty
		// string.
		String result = "";
		
		// The factor is applied to the decoded value, for example raw 235 with factor 0.1 gives
		// "23.5"; a whole result is written without decimals.
		if(format == INT16_CODE){
			result = scaled(ModbusUtil.registerToShort(bytes) * factor);
			
		}else if(format == UINT16_CODE){
			result = scaled(ModbusUtil.registerToUnsignedShort(bytes) * factor);
			
		}else if(format == LONG32_CODE){
			result = scaled(ModbusUtil.registersToInt(bytes) * factor);
			
		}else if(format == ULONG32_CODE){
			// The mask reads the 32 bits as unsigned, for example registers 0xFFFF and 0xFFFF give
			// -1 as an int but 4294967295 here.
			result = scaled((ModbusUtil.registersToInt(bytes) & 0xFFFFFFFFL) * factor);
			
		}else if(format == FLOAT32_CODE){
			double d = ModbusUtil.registersToFloat(bytes) * factor;
			// The scaled value is narrowed to float before printing, so it shows float precision,
			// for example 23.5 as "23.5".
			result = Float.toString((float)d);
		}
		
		return result;
	}

	/**
	 * Whole values print without decimals, for example 23.0 gives "23". Others use
	 * Double.toString, so 3 times 0.1 prints as "0.30000000000000004".
	 */
	private static String scaled(double value) {
		return value == Math.rint(value) ? Long.toString((long) value) : Double.toString(value);
	}
}
