/*
 * Receives SNMP traps through the inherited collector and turns each one into an EventDTO. The
 * originator IP is matched to a managed device, either directly or through an IP interface's
 * parent id. Trap fields and variable bindings are copied into additional info, with OIDs
 * translated to names through the MibManager. The finished event goes to the event buffer, and to
 * the DataCollector queue if the buffer refuses it or fails. The constructor checks that the port
 * is free and calls init before run starts listen. The three lookup maps are shared between trap
 * handling and reconfigure.
 */
package com.brireria.eNmsWorkers.eEventGenerator.snmp;

import com.ireasoning.protocol.snmp.MibUtil;
import com.mod_snmp.SmiParser.ErrorHandler.SmiException;
import com.brireria.commons.snmp.SNMPTrap;
import com.brireria.commons.snmp.SNMPTrapCollector;
import com.brireria.commons.snmp.SNMPv1Trap;
import com.brireria.eNetworkManagementSystem.core.dto.AdditionalInfoDTO;
import com.brireria.eNetworkManagementSystem.core.dto.EventDTO;
import com.brireria.eNetworkManagementSystem.core.dto.GroupDTO;
import com.brireria.eNetworkManagementSystem.core.dto.IPInterfaceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ManagedDeviceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.OidConvertionDTO;
import com.brireria.eNetworkManagementSystem.core.sensor.EventProducer;
import com.brireria.eNetworkManagementSystem.core.utils.EventBufferWrapper;
import com.brireria.eNetworkManagementSystem.core.utils.MibManager;
import com.brireria.eNetworkManagementSystem.utils.Constants;
import com.brireria.eNmsWorkers.core.collecting.DataCollector;
import com.brireria.eNmsWorkers.eEventGenerator.Reconfigurable;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.TimeTicks;

public class SNMPTrapListener extends SNMPTrapCollector implements Runnable,
		Reconfigurable {

	// logger
	private static final Logger logger = Logger
			.getLogger(SNMPTrapListener.class);

	/**
	 * Info names for the address, community and enterprise entries that createAdditionalInfo adds
	 * beside the matching SnmpConstants OIDs.
	 */
	private static final String snmpTrapAddress = "snmpTrapAddress";
	private static final String snmpTrapCommunity = "snmpTrapCommunity";
	private static final String snmpTrapEnterprise = "snmpTrapEnterprise";
	/**
	 * Passed to EventProducer.createEvent as the severity, because this listener sets none itself.
	 */
	private static final int unassignedSeverity = -1;

	private final DataCollector<EventDTO> aQueue;

	/**
	 * Keyed by device IP and filled from the constructor or reconfigure arguments. ipdevicesById
	 * is built from the same values so that an interface's parent id can be resolved back to a
	 * device.
	 */
	private final Map<String, ManagedDeviceDTO> ipdevices = Collections
			.synchronizedMap(new TreeMap<String, ManagedDeviceDTO>());
	private final Map<Long, ManagedDeviceDTO> ipdevicesById = Collections
			.synchronizedMap(new TreeMap<Long, ManagedDeviceDTO>());
	private final Map<String, IPInterfaceDTO> ipInterfaces = Collections
			.synchronizedMap(new TreeMap<String, IPInterfaceDTO>());

	/**
	 * Default UDP port, kept when the port argument is blank or does not parse.
	 */
	private int port = 162;

	private final EventBufferWrapper eventBufferWrapper;

	private final SimpleDateFormat sdf = new SimpleDateFormat(
			"dd-MM-yyyy:HH:mm:ss");

	private MibManager mibManager;

	public SNMPTrapListener(DataCollector<EventDTO> aQueue,
			Map<String, ManagedDeviceDTO> ipDevices,
			Map<String, IPInterfaceDTO> ipInterfaces, String rootPath,
			String ipAddress, String portNumber, String mibDirectory,
			EventBufferWrapper eventBufferWrapper, MibManager mibManager)
			throws IOException, SmiException {

		ipAddress = ifEmptyThen(ipAddress, "0.0.0.0");
		portNumber = ifEmptyThen(portNumber, port);
		port = parseInt(portNumber, port);

		this.aQueue = aQueue;

		this.ipdevices.putAll(ipDevices);
		this.ipInterfaces.putAll(ipInterfaces);
		this.eventBufferWrapper = eventBufferWrapper;
		this.mibManager = mibManager;

		// Each device is indexed separately, so an exception from one device is logged and the
		// remaining devices are still indexed.
		for (ManagedDeviceDTO managedDevice : ipDevices.values()) {
			try {
				ipdevicesById.put(managedDevice.getId(), managedDevice);
			} catch (Throwable t) {
				logger.error(t, t);
			}
		}

		Set<?> modules = MibUtil.getModulesInfo();

		if (modules == null || modules.isEmpty()) {
			logger.debug("Set of loaded MIB files is empty.");
		} else {
			logger.debug("The following MIB files has been loaded:");
			for (Iterator<?> iterator = modules.iterator(); iterator.hasNext();) {
				logger.debug("" + iterator.next());
			}
		}

		// Binds and closes a socket on the same address and port first, so a port already in use
		// throws IOException out of the constructor before init runs.
		isSocketFree(ipAddress);
		if (init(ipAddress, port, null)) {
			logger.info("SNMPTrap listener has been initialized.");
		} else {
			logger.error("SNMPTrap listener has not been initialized correctly!");
		}

	}

	/**
	 * listen is inherited. Any exception it throws is logged, and run then returns.
	 */
	@Override
	public void run() {
		try {
			listen();
		} catch (Exception e) {
			logger.error(e, e);
		}
	}

	/**
	 * A null trap throws IllegalArgumentException. Any later error is logged and not rethrown, so
	 * one bad trap does not reach the caller.
	 */
	public void add(SNMPTrap trap) {
		if (trap == null) {
			String msg = "Trap must not be null.";
			logger.error(msg);
			throw new IllegalArgumentException(msg);
		} else {
			try {
				String ipaddress = filterString(trap.originator,
						"0123456789.", true);

				// An unmonitored originator keeps device id 0 and a null parent id and device
				// name. A monitored device whose NMS device is null still sets parentMoId.
				long deviceid = 0;
				Long parentMoId = null;
				String devicename = null;
				GroupDTO group = null;
				ManagedDeviceDTO md = getTrapSourceAsManagedDevice(trap);

				if (md != null) {

					if (md.getNmsDevice() != null) {
						deviceid = md.getNmsDevice().getDeviceId();
						devicename = md.getNmsDevice().getName();
						group = md.getNmsDevice().getGroup();
					} else {
						logger.warn(String
								.format("NMS device of ManagedDevice with id %d is null.",
										md.getId()));
					}
					parentMoId = md.getId();
				} else {
					logger.debug(String
							.format("Trap originator (IP: %s) is not monitored by NMS.",
									ipaddress));
				}

				// The event name uses the full-name lookup, which prefers the complete object
				// name. An OID that cannot be translated is passed through unchanged.
				EventDTO event = EventProducer.createEvent(ipaddress,
						devicename, getNameForOID(trap.id, true),
						unassignedSeverity, createAdditionalInfo(trap),
						deviceid, parentMoId, trap.id,
						Constants.SNMP_LISTENER, group);

				// Whether the buffer returns false or throws, the event falls back to aQueue, so
				// it is written to file.
				try {
					if (trap.malformed) {
						event.setDescription("[Warning: Malformed trap] "
								+ event.getDescription());
					}

					if (eventBufferWrapper != null) {
						logger.info(String
								.format("Sending event-trap (oid: %s, source IP: %s) to Event Dispatcher.",
										event.getOid(), event.getSourceIP()));
						if (!eventBufferWrapper.addToBuffer(event)) {
							logger.info("Cannot send event to Event Dispatcher. Adding event to file.");
							aQueue.offer(event);
						}
					} else {
						logger.info("EventBufferWrapper is null. Adding trap to file.");
						aQueue.offer(event);
					}
				} catch (Throwable t) {
					logger.error(
							"Cannot send event to Event Dispatcher. Adding trap to file.",
							t);
					aQueue.offer(event);
				}

			} catch (Throwable t) {
				logger.error(
						String.format(
								"An error occured when processing trap with OID: %s and originator: %s. Error message: %s.",
								trap.id, trap.originator, t.getMessage()), t);
			}
		}
	}

	private ManagedDeviceDTO getTrapSourceAsManagedDevice(SNMPTrap trap) {
		ManagedDeviceDTO result = null;
		if (trap != null) {
			String ipaddress = filterString(trap.originator, "0123456789.",
					true);
			if (ipaddress == null || ipaddress.isEmpty()) {
				logger.warn("Agent address of trap is null or empty.");
			} else {
				if (ipdevices.containsKey(ipaddress)) {
					// Reference to sending device
					result = ipdevices.get(ipaddress);
				} else if (ipInterfaces != null) {
					// Reference to sending device via IP Interface
					IPInterfaceDTO iface = ipInterfaces.get(ipaddress);
					if (iface != null) {
						result = ipdevicesById.get(iface.getParentId());
					}
				}
			}
		} else {
			logger.error("Trap object must not be null.");
		}
		return result;
	}

	/**
	 * Always adds the address and community entries. Version-specific entries are added only for a
	 * non-null version, and bindings are added last. A null trap yields null.
	 */
	private AdditionalInfoDTO createAdditionalInfo(SNMPTrap trap) {
		AdditionalInfoDTO ainfo = null;
		if (trap != null) {
			String ipaddress = filterString(trap.originator, "0123456789.",
					true);
			ainfo = new AdditionalInfoDTO();
			ainfo.addInfo(snmpTrapAddress, SnmpConstants.snmpTrapAddress
					.toString(), ipaddress);
			ainfo.addInfo(snmpTrapCommunity,
					SnmpConstants.snmpTrapCommunity.toString(),
					trap.trapCommunity);
			// SNMP version specifics
			if (trap.snmpVersion != null) {
				// V1 Trap
				if (trap.snmpVersion == SnmpConstants.version1) {
					// Enterprise, generic and specific fields exist only on SNMPv1Trap. Any other
					// object still gets the time-stamp and version entries.
					if ((Object) trap instanceof SNMPv1Trap) {
						SNMPv1Trap v1Trap = (SNMPv1Trap) (Object) trap;
						ainfo.addInfo(snmpTrapEnterprise,
								SnmpConstants.snmpTrapEnterprise.toString(),
								v1Trap.enterprise);
						ainfo.addInfo("time-stamp",
								".1.3.6.1.4.1.21340.1.2.1.3.0.39",
								new TimeTicks(trap.timestamp).toString());
						ainfo.addInfo("generic-trap",
								".1.3.6.1.4.1.21340.1.2.1.3.0.40", ""
										+ v1Trap.genericTrap);
						ainfo.addInfo("specific-trap",
								".1.3.6.1.4.1.21340.1.2.1.3.0.41", ""
										+ v1Trap.specificTrap);
					} else {
						logger.warn("Invalid object type of SNMP v1 trap.");
						ainfo.addInfo("time-stamp",
								".1.3.6.1.4.1.21340.1.2.1.3.0.39",
								new TimeTicks(trap.timestamp).toString());
					}
					ainfo.addInfo("snmpVersion",
							".1.3.6.1.4.1.21340.1.2.1.3.0.42", "SNMPv1 Trap");
				}
				// V2c Trap
				else if (trap.snmpVersion == SnmpConstants.version2c) {
					// The trap type code chooses the version label. Any other code gets a warning
					// and no version entry.
					if (trap.trapType == -89) {
						ainfo.addInfo("snmpVersion",
								".1.3.6.1.4.1.21340.1.2.1.3.0.42",
								"SNMPv2c Trap");
					} else if (trap.trapType == -90) {
						ainfo.addInfo("snmpVersion",
								".1.3.6.1.4.1.21340.1.2.1.3.0.42",
								"SNMPv2c Inform");
					} else {
						logger.warn(String.format(
								"Usnupported SNMP trap type (%d).",
								trap.trapType));
					}
				} else {
					logger.warn("Unsupported SNMP version of trap.");
				}
			}
			// Varbinds to add
			addVariableBindingsToAdditionalInfo(trap, ainfo);

		}
		return ainfo;
	}

	/**
	 * Keys are cast to String as they are read. A binding whose OID translates to a name is stored
	 * under that name, and the rest become "vb1", "vb2" and so on. For example, bindings A (named
	 * "sysUpTime"), B and C (both unnamed) give "sysUpTime", "vb1" and "vb2", because vbIndex
	 * advances only when a name is missing.
	 */
	private void addVariableBindingsToAdditionalInfo(SNMPTrap trap,
			AdditionalInfoDTO ainfo) {
		if (trap != null && trap.values != null && !trap.values.isEmpty()
				&& ainfo != null) {
			int vbIndex = 1;
			for (Iterator<?> keyIterator = trap.values.keySet().iterator(); keyIterator
					.hasNext();) {
				// Key == OID
				Object key = (String) keyIterator.next();
				try {
					String keyS = key == null ? "null" : key.toString();

					// Value
					Object valueObj = trap.values.get(key);
					String value = (valueObj == null ? "null" : valueObj
							.toString());

					// VarbindName, find it in MibManager
					String varbindName = getNameForOID(key);

					if (varbindName == null) {
						varbindName = "vb" + vbIndex++;
					}

					ainfo.addInfo(varbindName, keyS, value);
				} catch (Throwable t) {
					// An error in one binding is logged and the loop moves on to the next binding.
					logger.error(String.format(
							"Variable binding (%s) processing error: %s", key,
							t.getMessage()), t);
				}
			}
		}
	}

	// check if udp port isn't listened already
	private void isSocketFree(String ipAddress) throws IOException {
		InetAddress address = InetAddress.getByName(ipAddress);
		DatagramSocket socket = new DatagramSocket(port, address);
		socket.close();
	}

	/**
	 * Builds one newline-terminated record with these fields separated by semicolons: the quoted
	 * trap name, IP, receive time, 0, -1, device id, parent id, device name, 0, 0, the quoted
	 * binding text and the raw OID. receiveTime is taken as seconds and multiplied by 1000 for
	 * Date. A null parent id or name is written as "null".
	 */
	private String processTrap(SNMPTrap trap) {
		Date receiveDate = new Date(trap.receiveTime * 1000L);
		String ipaddress = filterString(trap.originator, "0123456789.", true);

		long deviceid = 0;
		Long parentMoId = null;
		String devicename = null;

		// Reference to sending device
		ManagedDeviceDTO md = getTrapSourceAsManagedDevice(trap);

		if (md != null) {

			if (md.getNmsDevice() != null) {
				deviceid = md.getNmsDevice().getDeviceId();
				devicename = md.getNmsDevice().getName();
			} else {
				logger.warn(String.format(
						"NMS device of ManagedDevice with id %d is null.",
						md.getId()));
			}
			parentMoId = md.getId();
		} else {
			logger.debug("Trap originator is not monitored by NMS.");
		}

		// log the trap
		logger.debug("=======================================");
		logger.debug("snmpTrap: " + trap.toString());

		String trapId = getNameForOID(trap.id);

		logger.debug("Original OID: " + trap.id);
		logger.debug("Translated OID: " + trapId);
		// an Map of keys represented by variable bindings,

		Map maps = trap.values;
		Set keys = maps.keySet();
		Iterator keyIter = keys.iterator();

		String alarmInfo = "";
		String oid = trap.id;

		alarmInfo += "\"Variable Bindings:  ";

		while (keyIter.hasNext()) {
			String key = keyIter.next().toString();

			// Both the key and the value pass through the name lookup. Each pair is appended as
			// name=value with no separator between pairs.
			alarmInfo += getNameForOID(key);
			alarmInfo += "=";

			String value = maps.get(key).toString();
			alarmInfo += getNameForOID(value);

		}

		alarmInfo += "\"";

		logger.debug(alarmInfo);

		String result = "";

		result += "\"";
		result += trapId;
		result += "\";";

		result += ipaddress;
		result += ";";

		result += sdf.format(receiveDate);
		result += ";";

		result += "0";// status
		result += ";";

		result += "-1";// priority
		result += ";";

		result += deviceid;
		result += ";";

		result += parentMoId;
		result += ";";

		result += devicename;
		result += ";";

		result += "0";
		result += ";";

		result += "0";
		result += ";";

		result += alarmInfo;
		result += ";";

		result += oid; // OID
		result += '\n';

		return result;
	}

	/**
	 * Accepts dotted decimal with an optional leading dot, so ".1.3.6" and "1.3.6" match, while
	 * "1..3", "1.3." and "" do not. Only matching strings are sent to the MibManager.
	 */
	private Boolean validateOid(String oid) {
		String patternStr = "^\\.?[0-9]+(\\.[0-9]+)*$";
		Pattern pattern = Pattern.compile(patternStr);
		Matcher matcher = pattern.matcher(oid);

		Boolean out = new Boolean(Boolean.FALSE);
		if (matcher.matches()) {
			out = Boolean.TRUE;
		}

		return out;
	}

	/**
	 * With stopOnInvalid true, the result is the prefix before the first character outside
	 * validChars. With stopOnInvalid false, invalid characters are skipped, so "a1b2" with digits
	 * gives "12". Null or empty input gives "".
	 */
	private String filterString(String inputString, String validChars,
			boolean stopOnInvalid) {
		StringBuilder result = new StringBuilder();

		if (!(inputString == null || inputString.isEmpty()
				|| validChars == null || validChars.isEmpty())) {
			for (int i = 0; i < inputString.length(); ++i) {
				char c = inputString.charAt(i);
				if (validChars.indexOf(c) != -1) {
					result.append(c);
				} else if (stopOnInvalid) {
					return result.toString();
				}
			}
		}
		return result.toString();
	}

	/**
	 * Returns null unless the translation differs from the OID text. This null is how
	 * addVariableBindingsToAdditionalInfo knows to fall back to a "vb" name. A Throwable is logged
	 * and also yields null.
	 */
	private String getNameForOID(Object key) {
		String result = null;
		try {
			if (key != null) {
				String oid = key.toString();
				if (oid != null) {
					String translation = getNameForOID(oid);
					if (translation != null && !oid.equals(translation)) {
						result = translation;
					}
				}
			}
		} catch (Throwable t) {
			logger.error(t, t);
		}
		return result;
	}

	private String getNameForOID(String oid) {
		return getNameForOID(oid, false);
	}

	/**
	 * Returns "" for null input. It returns the input unchanged when it is not a valid OID, when
	 * the conversion is null, or when the name is blank. With fullname set, a non-empty complete
	 * object name is preferred over the short object name.
	 */
	private String getNameForOID(String oid, boolean fullname) {
		String textOid = "";
		if (oid != null) {

			if (validateOid(oid)) {
				OidConvertionDTO convertion = mibManager.convertOidToName(oid,
						false);
				if (convertion != null) {
					if (fullname && convertion.getCompleteObject() != null
							&& !convertion.getCompleteObject().isEmpty()) {
						textOid = convertion.getCompleteObject();
					} else {
						textOid = convertion.getObject();
					}
				}
			}

			if (textOid == null || textOid.trim().isEmpty()) {
				textOid = oid;
			}
		}
		return textOid;
	}

	/**
	 * On a NumberFormatException the default is returned. A null string also throws
	 * NumberFormatException here, so it gives the default too.
	 */
	private int parseInt(String s, int defaultValue) {
		int result = defaultValue;
		try {
			result = new Integer(s);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}

		return result;
	}

	private String ifEmptyThen(String value, String defaultValue) {
		if (value == null || value.trim().isEmpty()) {
			return defaultValue;
		} else
			return value;
	}

	private String ifEmptyThen(String value, int defaultValue) {
		if (value == null || value.trim().isEmpty()) {
			return Integer.toString(defaultValue);
		} else
			return value;
	}

	@Override
	public void shutdown() {
		super.shutdown();
	}

	/**
	 * Each map is cleared and refilled in turn, not as one atomic step. ipdevicesById is rebuilt
	 * from the new device values, so its entries stay consistent with ipdevices.
	 */
	@Override
	public void reconfigure(Map<String, ManagedDeviceDTO> ipdevices,
			Map<String, IPInterfaceDTO> ipInterfaces) {
		this.ipdevices.clear();
		this.ipdevices.putAll(ipdevices);
		this.ipdevicesById.clear();
		for (ManagedDeviceDTO managedDevice : ipdevices.values()) {
			try {
				ipdevicesById.put(managedDevice.getId(), managedDevice);
			} catch (Throwable t) {
				logger.error(t, t);
			}
		}
		this.ipInterfaces.clear();
		this.ipInterfaces.putAll(ipInterfaces);
	}

}
