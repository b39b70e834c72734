/*
 * Reads one value from a Modbus slave, over a serial line (ASCII or RTU framing) or over TCP, and
 * returns it as text for the counter probing framework. getDefinition advertises the parameters a
 * user fills in. probeStatistics receives the chosen values as strings, maps the selected list
 * positions to a Modbus function code and a value format, and sends a single read request while
 * holding a static lock. It then decodes the reply with formatResponse and scaled. Every
 * connection made by any instance goes through that one lock, so only one serial or TCP exchange
 * runs at a time.
 */
package com.brireria.eNetworkManagementSystem.core.counter;

import com.brireria.eNetworkManagementSystem.core.dto.DeviceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ProbingObjectDefinitionDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ProbingObjectParameterAdditionalPropertyDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ProbingObjectParameterDefinitionDTO;
import com.brireria.eNetworkManagementSystem.core.exception.VxGeneralException;
import com.brireria.eNetworkManagementSystem.enums.CredentialType;
import com.brireria.eNetworkManagementSystem.module.CoreReferenceRequired;
import com.brireria.eNetworkManagementSystem.module.ICoreModule;
import com.brireria.eNetworkManagementSystem.probing.SelfDescribing;
import com.brireria.eNetworkManagementSystem.probing.counter.CounterProbingModule;

import gnu.io.CommPortIdentifier;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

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
 * Carries no per-probe state besides the core reference, so each probeStatistics call builds and
 * closes its own connection.
 */
public class ModbusCounter implements CoreReferenceRequired, CounterProbingModule, SelfDescribing  {
	private static final String counterName = "Modbus Counter";
	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(ModbusCounter.class);
	private ICoreModule coreReference = null;

	/**
	 * Standard Modbus read function codes, chosen from the user's list position by
	 * resolveFunctionCode and switched on when the request is built.
	 */
	private static final int READ_COILS_FUNCTION_CODE = 0x01;
	private static final int READ_DISCRETE_INPUTS_FUNCTION_CODE = 0x02;
	private static final int READ_HOLDING_REGISTERS_FUNCTION_CODE = 0x03;
	private static final int READ_INPUT_REGISTERS_FUNCTION_CODE = 0x04;

	/**
	 * Internal value formats produced by resolveFormatCode; 0 is left for an unknown selection,
	 * which matches none of these.
	 */
	private static final int BOOL_CODE = 1;
	private static final int INT16_CODE = 2;
	private static final int UINT16_CODE = 3;
	private static final int LONG32_CODE = 4;
	private static final int ULONG32_CODE = 5;
	private static final int FLOAT32_CODE = 6;

	private static final String MODE_ASCII = "ASCII";
	private static final String MODE_RTU = "RTU";
	private static final String MODE_TCP = "TCP";

	/**
	 * Published as the minVal/maxVal limits of the slave ID and register parameters in
	 * getDefinition; probeStatistics does not check them itself.
	 */
	private static final int SLAVE_ID_MIN_VALUE = 1;
	private static final int SLAVE_ID_MAX_VALUE = 247;
	private static final long REGISTER_MIN_VALUE = 0L;
	private static final long REGISTER_MAX_VALUE = 0xFFFFFFFFL;

	@Override
	public void setCoreReference(ICoreModule coreReference) {
		this.coreReference = coreReference;
	}

	@Override
	public ICoreModule getCoreReference() {
		return this.coreReference;
	}

	public static String getName() {
		return counterName;
	}

	/**
	 * Fair and static, so callers from every instance queue in arrival order. It is held for the
	 * whole open/execute/close cycle, including the retry sleeps.
	 */
	private static final Lock lock = new ReentrantLock(true);

	@Override
	public Map<String, Object> getParams(Long managedObjectId, Map<String, Object> queryContext) {
		throw new RuntimeException("not implemented");
	}

	@Override
	public String validateParam(String paramName, Object paramValue) {
		// An empty string means the value is accepted; otherwise the offending parameter name is
		// returned. Only the response factor is checked here.
		String error = "";
		if(paramName.equals("modbusResponseFactor")){
			if(!validateResponseFactor(paramValue))
				error = paramName;
		}
		return error;
	}

	/**
	 * Accepts anything Double.parseDouble takes, such as "0.1", "2" or "1e3"; a null value fails
	 * on toString with a NullPointerException instead of returning false.
	 */
	private boolean validateResponseFactor(Object paramValue){
		try{
			Double.parseDouble(paramValue.toString());
		}catch(NumberFormatException ex){
			return false;
		}
		return true;
	}

	@Override
	public CredentialType getCredentialType() {
		return CredentialType.NO_CREDENTIAL;
	}

	@Override
	public ProbingObjectDefinitionDTO getDefinition(String lang, Long managedObjectId, String address, boolean populateParameters) {
		ProbingObjectDefinitionDTO result = new ProbingObjectDefinitionDTO();
		result.setCredentialType(this.getCredentialType());
		result.setName(getName());
		result.setType(getName());

		// Without populateParameters only the name, type and credential type are filled in.
		if (populateParameters) {

			Collection<ProbingObjectParameterDefinitionDTO> params = new ArrayList<ProbingObjectParameterDefinitionDTO>();
			ProbingObjectParameterDefinitionDTO param = null;

			param = new ProbingObjectParameterDefinitionDTO("modbusSlaveId", "Integer", "", true);
			param.additionalProperties = new ArrayList<ProbingObjectParameterAdditionalPropertyDTO>();
			param.additionalProperties.add(new ProbingObjectParameterAdditionalPropertyDTO("minVal", SLAVE_ID_MIN_VALUE));
			param.additionalProperties.add(new ProbingObjectParameterAdditionalPropertyDTO("maxVal", SLAVE_ID_MAX_VALUE));
			params.add(param);

			// The semicolon-separated options arrive back in params as the selected position, e.g.
			// "2" for Read Holding Registers, which resolveFunctionCode turns into 0x03.
			param = new ProbingObjectParameterDefinitionDTO("modbusFunction", "Collection", "01 Read Coils;02 Read Discrete Inputs;03 Read Holding Registers;04 Read Input Register", true);
			params.add(param);

			param = new ProbingObjectParameterDefinitionDTO("modbusRegister", "Integer", "", true);
			param.additionalProperties = new ArrayList<ProbingObjectParameterAdditionalPropertyDTO>();
			param.additionalProperties.add(new ProbingObjectParameterAdditionalPropertyDTO("minVal", REGISTER_MIN_VALUE));
			param.additionalProperties.add(new ProbingObjectParameterAdditionalPropertyDTO("maxVal", REGISTER_MAX_VALUE));
			params.add(param);

			// Option positions 0 to 5 here must stay aligned with the cases in resolveFormatCode.
			param = new ProbingObjectParameterDefinitionDTO("modbusResponseFormat", "Collection", "BOOLEAN;16bit INT (1 register);16bit UINT (1 register);32bit LONG (2 registers);32bit ULONG (2 registers);32bit FLOAT (2 registers)", true);
			params.add(param);

			param = new ProbingObjectParameterDefinitionDTO("modbusResponseFactor", "String", "1", true);
			params.add(param);

			result.setParameters(params);
		}
		return result;
	}

	@Override
	public String probeStatistics(DeviceDTO device, Long managedObjectId, Map<String, Object> params, Integer timeout) throws Throwable {
		String result = null;
		// These parses run outside the try block, so a missing or non-numeric value throws
		// directly, unlogged and unwrapped.
		int functionCode = resolveFunctionCode(Integer.parseInt((String) params.get("modbusFunction")));
		int slaveId = Integer.parseInt((String) params.get("modbusSlaveId"));
		int startingAddress = Integer.parseInt((String) params.get("modbusRegister"));
		int format = resolveFormatCode(Integer.parseInt((String) params.get("modbusResponseFormat")));
		double factor = Double.parseDouble((String) params.get("modbusResponseFactor"));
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

		// A null timeout becomes 1000, used as the serial receive timeout or the TCP connection
		// timeout.
		if(timeout == null) {
			timeout = 1000;
		}
		// One item for BOOL and 16-bit formats and two for 32-bit ones. An unknown format leaves
		// 0, so the request asks for zero items.
		int numberOfRegisters = 0;
		if (format == BOOL_CODE || format == INT16_CODE || format == UINT16_CODE) {
			numberOfRegisters = 1;
		} else if (format == LONG32_CODE || format == ULONG32_CODE || format == FLOAT32_CODE) {
			numberOfRegisters = 2;
		}

		try {
			ModbusRequest request = null;
			ModbusResponse response = null;
			ModbusRequest modbusRequest = null;

			switch(functionCode){
			case READ_COILS_FUNCTION_CODE:
				modbusRequest = new ReadCoilsRequest(startingAddress, numberOfRegisters);
				break;
			case READ_DISCRETE_INPUTS_FUNCTION_CODE:
				modbusRequest = new ReadInputDiscretesRequest(startingAddress, numberOfRegisters);
				break;
			case READ_HOLDING_REGISTERS_FUNCTION_CODE:
				modbusRequest = new ReadMultipleRegistersRequest(startingAddress, numberOfRegisters);
				break;
			case READ_INPUT_REGISTERS_FUNCTION_CODE:
				modbusRequest = new ReadInputRegistersRequest(startingAddress, numberOfRegisters);
				break;
			default:
				// resolveFunctionCode returns 0 for an unknown position. None of the four decoding
				// branches below handle the reply to such a request, so the result stays null.
				modbusRequest = new IllegalFunctionRequest(functionCode);
			}

			if(modbusRequest != null){
				modbusRequest.setUnitID(slaveId);
				// A mode other than ASCII, RTU or TCP opens no connection, leaves response null
				// and makes the method return null.
				mode = (String) params.get("modbusMode");
				transactionRetries = (String) params.get("modbusTransactionRetries");
				
				/* SERIAL (ASCII/RTU) CONNECTION */
				if (MODE_ASCII.equals(mode) || MODE_RTU.equals(mode)) {
					// The Class.forName probe below throws ClassNotFoundException when the serial
					// library is absent. The outer catch logs it and wraps it.
					serialPort = (String) params.get("modbusSerialPort");
					baudRate = (String) params.get("modbusBaudRate");
					dataBits = (String) params.get("modbusDataBits");
					stopBits = (String) params.get("modbusStopBits");
					parity = (String) params.get("modbusParity");
					transactionDelay = (String) params.get("modbusTransactionDelay");

						// check whether gnu.io package is available for serial connection
						Class.forName("gnu.io.SerialPortEventListener");

						// On Linux the configured port is added to the serial library's port list
						// before connecting (see prepareSerialPort).
						String osName = System.getProperty("os.name");
						if ("Linux".equals(osName)) {
							prepareSerialPort(serialPort);
						}

						// Sets the unit ID on the process-wide ModbusCoupler as well as on the
						// request.
						ModbusCoupler.getReference().setUnitID(slaveId);

						SerialParameters serialParams = new SerialParameters();
						serialParams.setPortName(serialPort);
						serialParams.setBaudRate(baudRate);
						serialParams.setDatabits(dataBits);
						serialParams.setParity(parity);
						serialParams.setStopbits(stopBits);
						serialParams.setEncoding(mode);
						serialParams.setReceiveTimeout(timeout);
						serialParams.setEcho(false);

						SerialConnection connection = new SerialConnection(
								serialParams);
						// Up to five open attempts. The first delay is 200 to 399 ms and each
						// failure grows it to delay*3/2+1, e.g. 300, 451, 677, 1016. A fifth
						// failure throws IOException.
						final int maxNum = 5;
						int i = 1;
						long delayTime = 200 + (int)(Math.random() * 200);

						// Interruptible, so a thread interrupted while waiting gets
						// InterruptedException, which the outer catch wraps.
						lock.lockInterruptibly();
						try {
							for(; i <= maxNum; i++){
								try{
									connection.open();
									if(connection.isOpen()) {
										break;
									}
								}catch(Exception e){
									logger.warn("Failed to open serial port: " + i + "\\" + maxNum + ", delaytime: " + delayTime + "ms");
									if(i < maxNum){
										Thread.sleep(delayTime);
										delayTime = delayTime * 3 / 2 + 1;
									}else{
										throw new IOException("Cannot open serial port. The port is in use or not present.");
									}
								}
							}
							ModbusSerialTransaction transaction = new ModbusSerialTransaction(connection);
							transaction.setRetries(Integer.parseInt(transactionRetries));
							transaction.setTransDelayMS(Integer
									.parseInt(transactionDelay));

							// Serial framing carries no TCP transaction header, so the request
							// must be headless before it is sent on this connection.
							modbusRequest.setHeadless();
							transaction.setRequest(modbusRequest);
							transaction.execute();
							response = transaction.getResponse();

						} finally {
							// The nested finally releases the lock even when close itself throws.
							try {
								connection.close();
							} finally {
								lock.unlock();
							}
						}
						
				/* TCP CONNECTION */
				} else if (MODE_TCP.equals(mode)) {
					ipAddress = (String) params.get("modbusIpAddress");
					tcpPort = (String) params.get("modbusTcpPort");
					
					// Host resolution and port parsing happen before the lock is taken, so a slow
					// lookup does not block other probes.
					InetAddress address = InetAddress.getByName(ipAddress);
					int port = Integer.parseInt(tcpPort);
					TCPMasterConnection connection = new TCPMasterConnection(
							address);
					connection.setPort(port);
					connection.setTimeout(timeout);

					lock.lockInterruptibly();
					try {
						connection.connect();
						// If connect returns without a connection, response stays null and the
						// method returns null.
						if(connection.isConnected()) {
							ModbusTCPTransaction transaction = new ModbusTCPTransaction(
									connection);
							// TCP uses the retry count only; the transaction delay parameter
							// applies to serial mode alone.
							transaction.setRetries(Integer
									.parseInt(transactionRetries));

							transaction.setRequest(modbusRequest);
							transaction.execute();
							response = transaction.getResponse();
						}
					} finally {
						try {
							connection.close();
						} finally {
							lock.unlock();
						}
					}
				}

				if(response != null){
					byte[] bytes = null;
					if(response instanceof ReadCoilsResponse){
						BitVector coils = ((ReadCoilsResponse)response).getCoils();
						if(coils != null){
							// The bit vector is trimmed to the requested count and only bit 0 is
							// read, so coil and discrete reads give "1" or "0" and ignore format
							// and factor.
							coils.forceSize(numberOfRegisters);
							if(coils.getBit(0))
								result = "1";
							else
								result = "0";
						}
					}else if(response instanceof ReadInputDiscretesResponse){
						BitVector inputs = ((ReadInputDiscretesResponse)response).getDiscretes();
						if(inputs != null){
							inputs.forceSize(numberOfRegisters);
							if(inputs.getBit(0))
								result = "1";
							else
								result = "0";
						}
					}else if(response instanceof ReadMultipleRegistersResponse){
						Register[] registers = ((ReadMultipleRegistersResponse)response).getRegisters();
						if(registers != null){
							// Registers are unpacked high byte first, e.g. 0x0001 then 0x0002
							// become 00 01 00 02, which registersToInt reads as 65538.
							bytes = new byte[registers.length * 2];

							for(int i = 0; i < registers.length; i++){
								// toShort sign-extends to int. The 0xFF00 mask and shift isolate
								// the high byte, and the 0x00FF mask the low byte.
								bytes[i * 2] = (byte)((registers[i].toShort() & 0xFF00) >> 8);
								bytes[i * 2 + 1] = (byte)(registers[i].toShort() & 0x00FF);
							}

							result = formatResponse(bytes, factor, format);
						}
					}else if(response instanceof ReadInputRegistersResponse){
						InputRegister[] inputRegisters = ((ReadInputRegistersResponse)response).getRegisters();
						if(inputRegisters != null){
							bytes = new byte[inputRegisters.length * 2];
							for(int i = 0; i < inputRegisters.length; i++){
								bytes[i * 2] = (byte)((inputRegisters[i].toShort() & 0xFF00) >> 8);
								bytes[i * 2 + 1] = (byte)(inputRegisters[i].toShort() & 0x00FF);
							}

							result = formatResponse(bytes, factor, format);
						}
					}
				}
			}
		} catch (Throwable t) {
			logger.error("Modbus counter (mode: " + mode +", port: " + serialPort +", baud rate: " + baudRate + ", data bits: "
					+ dataBits + ", stop bits: " + stopBits + ", parity: " + parity + ", ip address: " + ipAddress
					+ ", tcp port: " + tcpPort + ", function code: " + functionCode + ", slave id: " + slaveId + ", register: "
					+ startingAddress + ", no. of registers: " + numberOfRegisters + ", format: "
					+ format + ", factor: " + factor + ") error: " + t.getMessage(), t);

			throw new VxGeneralException(t.getMessage(), t.getCause());
		}

		return result;
	}

	@Override
	public String[] probeStatisticsGroup(DeviceDTO device, Long managedObjectId, Map<String, Object> params, Integer timeout) throws Throwable {
		throw new RuntimeException("not implemented");
	}

	/**
	 * Maps list positions 0 to 3 to function codes 0x01 to 0x04; any other position yields 0.
	 */
	private int resolveFunctionCode(int code){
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
	 * Maps list positions 0 to 5 to format codes 1 to 6; any other position yields 0, which
	 * formatResponse renders as an empty string.
	 */
	private int resolveFormatCode(int code){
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

	/*
	 * Sets the RXTX "gnu.io.rxtx.SerialPorts" property to the other detected serial ports
	 * followed by the given port, so that the given port is always listed.
	 */
	private void prepareSerialPort(String portName){
		// Port names are joined with the platform path separator, ":" when the property is unset.
		String pathSep = System.getProperty("path.separator", ":");
		String ports = "";
		Enumeration<CommPortIdentifier> portEnum = CommPortIdentifier.getPortIdentifiers();

		while (portEnum.hasMoreElements()) {
			CommPortIdentifier portIdentifier = portEnum.nextElement();
			// Type 1 is the serial port type in the serial library. The requested port is skipped
			// here so it is appended exactly once at the end; with /dev/ttyS0 and /dev/ttyUSB0
			// detected and /dev/ttyUSB0 requested, the list becomes "/dev/ttyS0:/dev/ttyUSB0".
			if (1 == portIdentifier.getPortType() && !portName.equals(portIdentifier.getName())) {
				ports += portIdentifier.getName();
				ports += pathSep;
			}
		}
		ports += portName;

		// A system property, so it affects every later serial lookup in the process.
		System.setProperty("gnu.io.rxtx.SerialPorts", ports);
	}

	/**
	 * Expects big-endian bytes, two per register. BOOL_CODE and unknown formats match no branch
	 * and return "".
	 */
	private String formatResponse(byte[] bytes, double factor, int format){
		String result = "";

		// The factor is applied to the decoded value, e.g. raw 235 with factor 0.1 gives "23.5"; a
		// whole result is written without decimals.
		if(format == INT16_CODE){
			result = scaled(ModbusUtil.registerToShort(bytes) * factor);
		}else if(format == UINT16_CODE){
			result = scaled(ModbusUtil.registerToUnsignedShort(bytes) * factor);
		}else if(format == LONG32_CODE){
			result = scaled(ModbusUtil.registersToInt(bytes) * factor);
		}else if(format == ULONG32_CODE){
			// The mask reads the signed int as unsigned, e.g. bytes FF FF FF FF give -1 from
			// registersToInt and 4294967295 after the mask.
			result = scaled((ModbusUtil.registersToInt(bytes) & 0xFFFFFFFFL) * factor);
		}else if(format == FLOAT32_CODE){
			// The scaled value is narrowed to float before printing, so it is written with float
			// precision, e.g. "23.5", and never passes through scaled.
			double d = ModbusUtil.registersToFloat(bytes) * factor;
			result = Float.toString((float)d);
		}

		return result;
	}

	/**
	 * Whole values print as a long without a fraction, e.g. 42.0 gives "42" and 23.5 gives "23.5".
	 * NaN fails the equality and prints as "NaN".
	 */
	private static String scaled(double value) {
		return value == Math.rint(value) ? Long.toString((long) value) : Double.toString(value);
	}
}
