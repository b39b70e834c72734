/*
 * Rewrites the primary and secondary clock timing OIDs of ATM devices over SNMP in response to
 * interface status events. When a managed ATM interface goes down, process collects its failover
 * policies, parsePolicy turns each into a ConnectionEndpoint, and setTimings writes that
 * endpoint's port names to the target device. When a device's required clock port comes back up,
 * validateSelectedDevicesInterfaces checks every selected device and setSelectedDevicesClockPorts
 * restores their required ports. Each SNMP reconfiguration writes none to both OIDs, then the
 * target values, reads them back and adds a success or failure event to the event window.
 */
package com.brireria.eNetworkManagementSystem.core.rules;

import com.brireria.eNetworkManagementSystem.core.discovery.engine.SNMPClient;
import com.brireria.eNetworkManagementSystem.core.dto.AdditionalInfoDTO;
import com.brireria.eNetworkManagementSystem.core.dto.DeviceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.EventDTO;
import com.brireria.eNetworkManagementSystem.core.dto.FilterDTO;
import com.brireria.eNetworkManagementSystem.core.dto.IPDeviceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.IPInterfaceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.InterfaceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ManagedDeviceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ManagedObjectDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ManagedObjectSpecificDataDTO;
import com.brireria.eNetworkManagementSystem.core.rules.filters.EventFilter;
import com.brireria.eNetworkManagementSystem.core.rules.filters.OidEventFilter;
import com.brireria.eNetworkManagementSystem.core.rules.utils.RuleEventWindow;
import com.brireria.eNetworkManagementSystem.core.service.DeviceService;
import com.brireria.eNetworkManagementSystem.core.service.ManagedObjectService;
import com.brireria.eNetworkManagementSystem.core.utils.RemoteServiceManager;
import com.brireria.eNetworkManagementSystem.enums.CredentialType;
import com.brireria.eNetworkManagementSystem.enums.Locales;
import com.brireria.eNetworkManagementSystem.enums.RuleParameterCategory;
import com.brireria.eNetworkManagementSystem.enums.RuleParameterTypes;
import com.brireria.eNetworkManagementSystem.utils.Constants;
import com.brireria.eNetworkManagementSystem.utils.rules.Rule;
import com.brireria.eNetworkManagementSystem.utils.rules.RuleParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * interfaceId is overwritten on every call to process, and ifacePortNameFailed and
 * deviceHostNameFailed on every down event, so they hold only the latest event's values;
 * setTimings reads all three to build its event text and related MO id.
 */
@Rule(name = "ATM failure handler")
public class AtmFailureHandlerRule extends BaseRule {

	/**
	 * Names of the devices whose clock ports are restored when a required clock port comes up;
	 * passed as the name filter to getDevicesByFilter. When null,
	 * validateSelectedDevicesInterfaces returns an empty list and nothing is reconfigured.
	 */
	@RuleParameter(key = "device.name", name = "Selected objects", description = "Select devices which are in the same clock distribution network.", required = true, type = RuleParameterTypes.DEVICE_NAMES, value = "", category = RuleParameterCategory.CONFIGURATION)
	private Collection<String> selectedDevices;

	/**
	 * Event OID given to events created after a verified timing change; ACTION_FAILED is used for
	 * every failure and configuration-problem event.
	 */
	private final String ACTION_SUCCESSFULLY_COMPLETED = ".1.3.6.1.4.1.21340.1.2.1.3.4.4.0.6";
	private final String ACTION_FAILED = ".1.3.6.1.4.1.21340.1.2.1.3.4.4.0.7";

	private static final String ATM_INTERFACE_TYPE = "atm";
	private static final String ATM_INTERFACE_DESCRIPTION = "Atm Interface";
	/**
	 * Specific data entries whose name starts with this prefix, for example
	 * AtmClockFailoverScenario1, are treated as failover policies of the interface.
	 */
	private static final String ATM_POLICY_NAME_PREFIX = "AtmClockFailoverScenario";

	private static final String ATM_PORT_NAME = "portName";
	/**
	 * Each pattern finds one key=value token anywhere in a policy value, in any order; the
	 * interface ids accept a leading minus so that -1 can be written, the device id does not.
	 */
	private static final String FIRST_ENDPOINT_DEVICE = "e1devId=[0-9]+";
	private static final String FIRST_ENDPOINT_IFACE = "e1ifId=(-)?[0-9]+";
	private static final String SECOND_ENDPOINT_IFACE = "e2ifId=(-)?[0-9]+";
	private static final Pattern firstEndpointDevicePattern = Pattern
			.compile(FIRST_ENDPOINT_DEVICE);
	private static final Pattern firstEndpointIfacePattern = Pattern
			.compile(FIRST_ENDPOINT_IFACE);
	private static final Pattern secondEndpointIfacePattern = Pattern
			.compile(SECOND_ENDPOINT_IFACE);

	/**
	 * Id of the interface from the event being processed; reused by setTimings as the related MO
	 * id of the events it creates.
	 */
	private Long interfaceId;

	private static final String SNMP_WRITE_COMMUNITY_KEY = "snmpWriteCommunity";
	private static final String SNMP_PORT_KEY = "snmpPort";
	private static final String SNMP_VERSION_KEY = "snmpVersion";
	/**
	 * SNMP get and set calls read their write community, port and version from the device's
	 * SNMP-type credential parameters under the three keys above.
	 */
	private static final CredentialType SNMP_ATM_CREDENTIAL_TYPE = CredentialType.SNMP;
	/**
	 * Timing OIDs written on the target device; each takes an ATM port name or the string none.
	 */
	private static final String PRIMARY_TIMING = ".1.3.6.1.4.1.326.2.2.2.1.1.35.0";
	private static final String SECONDARY_TIMING = ".1.3.6.1.4.1.326.2.2.2.1.1.36.0";

	/**
	 * The two event OIDs this rule filters on in createEventFilters.
	 */
	private final String[] queryEventsArray = { ".1.3.6.1.4.1.21340.1.2.1.3.2.2.0.1",
			".1.3.6.1.4.1.21340.1.2.1.3.2.2.0.4" };

	/**
	 * Marker for no clock port: written to both timing OIDs before the new values, and used when a
	 * policy interface id is -1 or a device has no required clock data.
	 */
	private static final String NONE = "none";

	/**
	 * Port name and host of the interface that went down, set by process before policies run and
	 * quoted in the event text built by setTimings.
	 */
	private String ifacePortNameFailed;
	private String deviceHostNameFailed;

	/**
	 * One parsed failover policy: the device whose timings are rewritten and the interface ids
	 * whose port names become its primary and secondary timing; a null field means that token was
	 * not supplied.
	 */
	private class ConnectionEndpoint {
		private Long deviceId;
		private Long interfacePrimaryId;
		private Long interfaceSecondaryId;

		/**
		 * Each argument is a whole key=value token; the part after = is parsed as a long, so
		 * e1ifId=-1 gives -1, and a value beyond the long range throws NumberFormatException,
		 * which executePolicy catches.
		 */
		private ConnectionEndpoint(String dev, String ifacePrimary, String ifaceSecondary) {
			if (dev != null)
				this.deviceId = Long.parseLong((dev.split("="))[1]);
			if (ifacePrimary != null)
				this.interfacePrimaryId = Long.parseLong((ifacePrimary.split("="))[1]);
			if (ifaceSecondary != null)
				this.interfaceSecondaryId = Long.parseLong((ifaceSecondary.split("="))[1]);
		}
	}

	public AtmFailureHandlerRule(FilterDTO rule, Map<String, Object> ruleParameters,
			RemoteServiceManager serviceManager, RuleEventWindow eventWindow) {
		super(rule, ruleParameters, serviceManager, eventWindow);
	}

	/**
	 * Builds a single OID filter over queryEventsArray, with the rule's log header for its
	 * logging.
	 */
	@Override
	protected List<EventFilter> createEventFilters() {
		final List<EventFilter> eventFilters = new ArrayList<>();
		eventFilters.add(new OidEventFilter(getRuleLogHeader(), Arrays.asList(queryEventsArray)));
		return eventFilters;
	}

	@Override
	public Map<Locales, String> validateParameter(String parameterKey) {
		return null;
	}

	/**
	 * Marks the event processed only when the down path finishes without an exception; every other
	 * outcome, including a completed up path, ends with the event marked NOT_FIT.
	 */
	@Override
	public void process(final EventDTO event) {
		boolean isEventProceeded = false;

		// The event's parent MO is taken as the interface id; a null event or a missing parent MO
		// leaves it null and the event goes straight to NOT_FIT.
		interfaceId = getInterfaceIdByEvent(event);
		if (interfaceId != null) {
			final IPInterfaceDTO iface = getInterfaceById(interfaceId);
			// Only an interface that is ATM by type or description and whose monitoring flag is
			// false continues; any other falls through to NOT_FIT.
			if (iface != null && isAtmInterface(iface) && isManaged(iface)) {
				// status 2: interface down, status 1: interface up
				if (iface.getStatus().intValue() == 2) {
					// The failed port name and host are stored before the policies run because
					// setTimings quotes them in its events. Any exception here is logged and
					// leaves isEventProceeded false.
					try {
						ifacePortNameFailed = getATMPortName(iface);
						IPDeviceDTO device = iface.getParentDevice();
						deviceHostNameFailed = device.getHostName();
						final Collection<ManagedObjectSpecificDataDTO> policies = getAtmErrorHandlingPoliciesForMO(iface);
						executePolicies(policies);
						// Reached even when no policy exists or every policy failed, since
						// executePolicies logs per-policy errors instead of throwing.
						eventWindow.markEventAsProcessed(event, filter.getId());
						isEventProceeded = true;

					} catch (final Throwable t) {
						logger.error(getRuleLogHeader() + "Executing policy failure.", t);
					}
				} else if (iface.getStatus().intValue() == 1
						&& this.isRequiredClockPort(iface)) {
					// Up path, taken only when this interface is a required clock port of its
					// parent device. A null result means some selected device failed validation,
					// and then no device is touched.
					ArrayList<String[]> devReqPorts = validateSelectedDevicesInterfaces();
					if (devReqPorts != null) {
						this.setSelectedDevicesClockPorts(devReqPorts);
					}
				}
			}
		}
		if (!isEventProceeded) {
			eventWindow.markEvent(event, filter.getId(), RuleEventWindow.EventProcessingStatus.NOT_FIT);
		}

	}

	/**
	 * Consumes the 8-element arrays from validateSelectedDevicesInterfaces: index 1 device id, 2
	 * host, 3 write community, 4 SNMP port, 5 SNMP version, 6 and 7 required primary and secondary
	 * port. Each device is handled in its own try block, so one failure does not stop the others.
	 */
	private void setSelectedDevicesClockPorts(ArrayList<String[]> devices) {
		if (devices != null) {
			for (String[] dev : devices) {
				String deviceName = dev[0];
				String deviceId = dev[1];
				String host = dev[2];
				String snmpWriteCommunity = dev[3];
				String snmpPort = dev[4];
				String snmpVersion = dev[5];
				String primaryPort = dev[6];
				String secondaryPort = dev[7];

				EventDTO event = null;
				// A missing or non-numeric SNMP port or version makes Integer.parseInt throw
				// before any set, which lands in the catch and produces the failure event.
				try {
					logger.info(getRuleLogHeader()
							+ "Inoking snmp set with following parameters: host = " + host
							+ ", snmpPort = "
							+ Integer.parseInt(snmpPort) + ", snmpVersion = "
							+ Integer.parseInt(snmpVersion) + ", oid = " + PRIMARY_TIMING
							+ ", value = " + NONE);
					// Both OIDs are first set to none and only then to the required ports; only
					// the final pair of values is read back and checked.
					SNMPClient.snmpSetValue(host, snmpWriteCommunity, Integer.parseInt(snmpPort),
							Integer.parseInt(snmpVersion), PRIMARY_TIMING, NONE);
					logger.info(getRuleLogHeader()
							+ "Inoking snmp set with following parameters: host = " + host
							+ ", snmpPort = "
							+ Integer.parseInt(snmpPort) + ", snmpVersion = "
							+ Integer.parseInt(snmpVersion) + ", oid = " + SECONDARY_TIMING
							+ ", value = " + NONE);
					SNMPClient.snmpSetValue(host, snmpWriteCommunity, Integer.parseInt(snmpPort),
							Integer.parseInt(snmpVersion), SECONDARY_TIMING, NONE);

					logger.info(getRuleLogHeader()
							+ "Inoking snmp set with following parameters: host = " + host
							+ ", snmpPort = "
							+ Integer.parseInt(snmpPort) + ", snmpVersion = "
							+ Integer.parseInt(snmpVersion) + ", oid = " + PRIMARY_TIMING
							+ ", value = " + primaryPort);
					SNMPClient.snmpSetValue(host, snmpWriteCommunity, Integer.parseInt(snmpPort),
							Integer.parseInt(snmpVersion), PRIMARY_TIMING, primaryPort);
					logger.info(getRuleLogHeader()
							+ "Inoking snmp set with following parameters: host = " + host
							+ ", snmpPort = "
							+ Integer.parseInt(snmpPort) + ", snmpVersion = "
							+ Integer.parseInt(snmpVersion) + ", oid = " + SECONDARY_TIMING
							+ ", value = " + secondaryPort);
					SNMPClient.snmpSetValue(host, snmpWriteCommunity, Integer.parseInt(snmpPort),
							Integer.parseInt(snmpVersion), SECONDARY_TIMING, secondaryPort);

					// Read-back check: the primary value is verified first, and a mismatch or
					// unreadable value on either OID is turned into an exception so that the catch
					// emits the failure event.
					if (checkIfValueWrong(host, snmpWriteCommunity, Integer.parseInt(snmpPort),
							Integer.parseInt(snmpVersion), PRIMARY_TIMING, primaryPort)) {
						throw new Exception("Primary timing has not been set to required value.");
					} else if (checkIfValueWrong(host, snmpWriteCommunity,
							Integer.parseInt(snmpPort), Integer.parseInt(snmpVersion),
							SECONDARY_TIMING, secondaryPort)) {
						throw new Exception("Secondary timing has not been set to required value.");
					} else {
						event = createEvent(host, "Device clock ports reconfigured to required values. Timings on "
								+ host
								+ " reconfigured to PRI="
								+ primaryPort
								+ ", SEC="
								+ secondaryPort
								+ ".",
								6, new AdditionalInfoDTO(),
								Long.parseLong(deviceId), Long.parseLong(deviceId),
								ACTION_SUCCESSFULLY_COMPLETED, Constants.INTERNAL_LISTENER);
					}
				} catch (Throwable t) {
					logger.error(t, t);
					// Failure event for this device, created for any throwable from parsing, SNMP
					// set or verification.
					event = createEvent(host, "Device clock ports could not be reconfigured to required values. Check necessary clock settings.",
							0, new AdditionalInfoDTO(), Long.parseLong(deviceId), Long.parseLong(deviceId), ACTION_FAILED,
							Constants.INTERNAL_LISTENER);
				}

				// The event is added and immediately marked processed under this rule's filter id;
				// a null from createEvent is only logged.
				if (event != null) {
					eventWindow.add(event);
					eventWindow.markEventAsProcessed(event, filter.getId());
				} else {
					logger.error("Event creation failure.");
				}
			}
		}
	}

	/**
	 * Builds one 8-element parameter array per selected ATM device, or returns null when any
	 * device lacks a managed-device record or has a required clock port whose interface is not up.
	 * Devices that are not ATM Routers are skipped after a configuration event is emitted. At most
	 * one further failure event is emitted at the end.
	 */
	private ArrayList<String[]> validateSelectedDevicesInterfaces() {
		ArrayList<String[]> result = new ArrayList<>();
		EventDTO event = null;

		if (selectedDevices != null) {
			final Collection<DeviceDTO> devices = ((DeviceService) serviceManager
					.get(DeviceService.class)).getDevicesByFilter(null, null, null, selectedDevices);
			if (devices != null) {
				for (DeviceDTO device : devices) {
					String deviceType = null;
					String deviceName = device.getName();
					boolean isATMDevice = false;

					if (device.getType() != null) {
						deviceType = device.getType().getName();
						// Device type must match exactly; any other type, or a null type, sends
						// the device to the non-ATM branch.
						if (deviceType != null && deviceType.equals("ATM Router")) {
							isATMDevice = true;
						}
					}
					if (isATMDevice) {
						// Resolves the managed-device record for this NMS device; its specific
						// data holds the required clock ports and its interfaces carry the port
						// names checked below.
						IPDeviceDTO ipDevDTO = (IPDeviceDTO) (Object) ((ManagedObjectService) serviceManager
								.get(ManagedObjectService.class)).getManagedDeviceByNmsDevice(device);
						String deviceId = Long.toString(device.getDeviceId());
						String host = device.getAddress();
						String snmpWriteCommunity = device
								.getDeviceCredentialParamValue(SNMP_WRITE_COMMUNITY_KEY,
										SNMP_ATM_CREDENTIAL_TYPE);
						String snmpPort = device.getDeviceCredentialParamValue(SNMP_PORT_KEY,
								SNMP_ATM_CREDENTIAL_TYPE);
						String snmpVersion = device.getDeviceCredentialParamValue(SNMP_VERSION_KEY,
								SNMP_ATM_CREDENTIAL_TYPE);

						if (ipDevDTO != null) {
							Set<ManagedObjectSpecificDataDTO> moSpecData = ipDevDTO
									.getSpecificData();
							// Defaults stay none when the device has no specific data or no
							// requiredPrimaryClock or requiredSecondaryClock entry with a value.
							String reqPrimaryClock = NONE;
							String reqSecondaryClock = NONE;
							if (moSpecData != null) {
								ManagedObjectSpecificDataDTO moSpecDataReq = getManagedObjectSpecificDataValue(
										moSpecData, REQ_PRIMARY_CLOCK);

								if (moSpecDataReq != null && moSpecDataReq != null
										&& moSpecDataReq.getValue() != null) {
									reqPrimaryClock = moSpecDataReq.getValue();
								}

								moSpecDataReq = getManagedObjectSpecificDataValue(moSpecData,
										REQ_SECONDARY_CLOCK);

								if (moSpecDataReq != null && moSpecDataReq != null
										&& moSpecDataReq.getValue() != null) {
									reqSecondaryClock = moSpecDataReq.getValue();
								}
							}
							boolean validPortsStatus = true;
							// Interface statuses are checked only when at least one required port
							// is set; a device with both values none is accepted as is and later
							// has both OIDs written to none.
							if (!reqPrimaryClock.equals(NONE) || !reqSecondaryClock.equals(NONE)) {
								Set<IPInterfaceDTO> ifaces = ipDevDTO.getInterfaces();
								if (ifaces != null) {
									for (IPInterfaceDTO iface : ifaces) {
										if (isAtmInterface(iface) && isManaged(iface)) {
											Set<ManagedObjectSpecificDataDTO> ifaceSpecData = iface
													.getSpecificData();
											if (ifaceSpecData != null) {
												ManagedObjectSpecificDataDTO moSpecDataReq = getManagedObjectSpecificDataValue(
														ifaceSpecData, PORT_NAME);
												if (moSpecDataReq != null
														&& moSpecDataReq.getValue() != null) {
													if (!reqPrimaryClock.equals(NONE)
															&& reqPrimaryClock.equals(moSpecDataReq
																	.getValue())) {
														// A required port whose managed ATM interface is not
														// up fails validation; break leaves only the
														// interface loop, and validPortsStatus then aborts
														// the device loop. Example: requiredPrimaryClock 1/1
														// matching an interface with status 2 makes the
														// method return null. A required port name that
														// matches no managed ATM interface does not fail
														// validation.
														if (iface.getStatus().intValue() != 1) {
															validPortsStatus = false;
															break;
														}
													}
													if (!reqSecondaryClock.equals(NONE)
															&& reqSecondaryClock.equals(moSpecDataReq
																	.getValue())) {
														if (iface.getStatus().intValue() != 1) {
															validPortsStatus = false;
															break;
														}
													}
												}
											}
										}
									}
								}
							}
							if (validPortsStatus) {
								// Layout read back by index in setSelectedDevicesClockPorts; keep
								// both in step when changing it.
								String[] arrStr = new String[8];
								arrStr[0] = deviceName;
								arrStr[1] = deviceId;
								arrStr[2] = host;
								arrStr[3] = snmpWriteCommunity;
								arrStr[4] = snmpPort;
								arrStr[5] = snmpVersion;
								arrStr[6] = reqPrimaryClock;
								arrStr[7] = reqSecondaryClock;

								result.add(arrStr);
							} else {
								// if port statuses are not in expected state
								// return null details
								result = null;
								break;
							}
						} else {
							// if no managed device was found for the device
							// - return null details
							event = createEvent("127.0.0.1",
									"There was problem with getting ATM devices. Synchronization clock ports won't be configured to desire state. Check clock ports for all ATM devices.",
									2, new AdditionalInfoDTO(), -1L, -1L,
									ACTION_FAILED, Constants.INTERNAL_LISTENER);

							// The failure event built above is emitted after the loop, not here;
							// returning null makes process skip every reconfiguration, including
							// devices already validated.
							result = null;
							break;
						}
					} else {
						// A non-ATM entry is reported at once and skipped; event is reset to null
						// below so the end-of-method check does not add it a second time.
						event = createEvent("127.0.0.1",
								"Change " + filter.getName()
										+ " rule configuration. List of devices contains not ATM device ("
										+ deviceName + ")", 2,
								new AdditionalInfoDTO(), -1L, -1L, ACTION_FAILED,
								Constants.INTERNAL_LISTENER);

						if (event != null) {
							eventWindow.add(event);
							eventWindow.markEventAsProcessed(event, filter.getId());
						}
						event = null;
					}
				}
			} else {
				// The device service returned null: a failure event is emitted after this block
				// and an empty list is returned, so no device is reconfigured.
				event = createEvent("127.0.0.1",
						"There was problem with getting ATM devices. Synchronization clock ports won't be configured to desire state.",
						0, new AdditionalInfoDTO(), -1L, -1L,
						ACTION_FAILED, Constants.INTERNAL_LISTENER);

			}
		}
		if (event != null) {
			eventWindow.add(event);
			eventWindow.markEventAsProcessed(event, filter.getId());
		}

		return result;
	}

	/**
	 * Linear scan returning the first entry whose name equals paramName exactly, or null; data
	 * must not be null, and an entry with a null name would throw.
	 */
	private ManagedObjectSpecificDataDTO getManagedObjectSpecificDataValue(
			Set<ManagedObjectSpecificDataDTO> data, String paramName) {
		ManagedObjectSpecificDataDTO result = null;

		logger.debug("Looking for " + paramName
				+ " in the provided set of ManagedObjectSpecificDataDTO");
		for (ManagedObjectSpecificDataDTO dataItem : data) {
			if (dataItem.getName().equals(paramName)) {
				result = dataItem;
				logger.debug(paramName
						+ " found in in the provided set of ManagedObjectSpecificDataDTO");
				break;
			}
		}
		if (result == null) {
			logger.debug(paramName
					+ " not found in in the provided set of ManagedObjectSpecificDataDTO");
		}

		return result;
	}

	protected static final String REQ_PRIMARY_CLOCK = "requiredPrimaryClock";
	protected static final String REQ_SECONDARY_CLOCK = "requiredSecondaryClock";
	protected static final String PORT_NAME = "portName";
	protected static final String NO_CLK_PORT = "none";

	protected static final String DEVICE_NAME = "ATM Router";

	/**
	 * Tells whether the interface's port name equals the parent device's requiredPrimaryClock or
	 * requiredSecondaryClock value. Example: port name 1/2 with requiredSecondaryClock 1/2 gives
	 * true. A parent without specific data, or an interface without a port name, gives false.
	 */
	private boolean isRequiredClockPort(IPInterfaceDTO iface) {
		boolean result = false;

		Set<ManagedObjectSpecificDataDTO> moSpecData = iface.getParentDevice().getSpecificData();
		if (moSpecData != null) {
			final String ifacePortNameUp = getATMPortName(iface);

			ManagedObjectSpecificDataDTO moSpecDataReq = getManagedObjectSpecificDataValue(
					moSpecData, REQ_PRIMARY_CLOCK);

			if (moSpecDataReq != null && ifacePortNameUp != null && moSpecDataReq != null
					&& moSpecDataReq.getValue() != null) {
				if (ifacePortNameUp.equals(moSpecDataReq.getValue())) {
					result = true;
				}
			}

			moSpecDataReq = getManagedObjectSpecificDataValue(moSpecData, REQ_SECONDARY_CLOCK);

			if (moSpecDataReq != null && ifacePortNameUp != null && moSpecDataReq != null
					&& moSpecDataReq.getValue() != null) {
				if (ifacePortNameUp.equals(moSpecDataReq.getValue())) {
					result = true;
				}
			}

		}

		return result;
	}

	/**
	 * Reads the interface id from the event's parent MO; null for a null event or an event without
	 * one, with an error logged in both cases.
	 */
	private Long getInterfaceIdByEvent(EventDTO event) {
		Long result = null;

		if (event != null) {
			result = event.getParentMO();
		} else {
			logger.error(getRuleLogHeader() + "Trying to process null event.");
		}
		if (result == null) {
			logger.error(getRuleLogHeader() + "Cannot find interfaceId in event additional info.");
		} else {
			logger.debug(getRuleLogHeader() + "Interface id is found.");
		}

		return result;
	}

	/**
	 * Looks up the interface through the device service; any throwable from the lookup is logged
	 * and becomes null, so a failed lookup and a missing interface look the same to the caller.
	 */
	private IPInterfaceDTO getInterfaceById(Long interfaceId) {
		IPInterfaceDTO result = null;

		if (interfaceId != null) {
			try {
				result = ((DeviceService) getService(DeviceService.class))
						.getIpInterfaceById(interfaceId);
			} catch (Throwable t) {
				logger.error(getRuleLogHeader() + "Finding interface by id failure.", t);
			}
		}
		if (result == null) {
			logger.error(getRuleLogHeader() + "Cannot find interface with id = " + interfaceId);
		} else {
			logger.debug(getRuleLogHeader() + "Found interface using its id.");
		}
		return result;
	}

	/**
	 * Same pattern as getInterfaceById for managed devices: a null id or a lookup throwable yields
	 * null, logged only in the throwable case.
	 */
	private ManagedDeviceDTO getManagedDeviceById(Long id) {
		ManagedDeviceDTO result = null;

		if (id != null) {
			try {
				result = ((ManagedObjectService) getService(ManagedObjectService.class))
						.getManagedDeviceById(id);
			} catch (Throwable t) {
				logger.error(getRuleLogHeader() + "Finding managed device by id failure.", t);
			}
		}
		return result;
	}

	/**
	 * The type field decides when present; the description is consulted only if the type is null.
	 * Both comparisons are exact and case-sensitive, so a type of ATM is not matched.
	 */
	private boolean isAtmInterface(InterfaceDTO iface) {
		boolean result = false;
		if (iface != null) {
			if (iface.getType() != null) {
				result = iface.getType().equals(ATM_INTERFACE_TYPE);
			} else {
				if (iface.getDescription() != null) {
					result = iface.getDescription().equals(ATM_INTERFACE_DESCRIPTION);
				} else {
					logger.warn(getRuleLogHeader()
							+ "Interface type and description is null. Cannot check interface type.");
				}
			}
		}

		if (result) {
			logger.debug(getRuleLogHeader() + "Interface type is ATM.");
		} else {
			logger.debug(getRuleLogHeader() + "Interface type is not ATM.");
		}
		return result;
	}

	/**
	 * Returns true only when the monitoring flag is non-null and false; a null flag counts as not
	 * managed.
	 */
	private boolean isManaged(IPInterfaceDTO iface) {
		boolean result = false;

		if (iface != null) {
			if (iface.getMonitoring() != null) {
				result = !iface.getMonitoring();
			}
		}

		if (result) {
			logger.debug(getRuleLogHeader() + "Interface is managed.");
		} else {
			logger.debug(getRuleLogHeader() + "Interface is not managed.");
		}

		return result;
	}

	/**
	 * Collects every specific-data entry of mo whose name starts with the policy prefix, in the
	 * set's iteration order. A non-null mo with no matches gives an empty list, which
	 * executePolicies treats as nothing to do.
	 */
	private Collection<ManagedObjectSpecificDataDTO> getAtmErrorHandlingPoliciesForMO(
			ManagedObjectDTO mo) {
		Collection<ManagedObjectSpecificDataDTO> result = null;

		if (mo != null) {
			result = new ArrayList<>();
			if (mo.getSpecificData() != null) {
				if (mo.getSpecificData().size() > 0) {
					for (ManagedObjectSpecificDataDTO mosd : mo.getSpecificData()) {
						if (mosd.getName().startsWith(ATM_POLICY_NAME_PREFIX)) {
							result.add(mosd);
						}
					}
				}
			}
		}

		if (result == null || result.size() == 0) {
			logger.warn(getRuleLogHeader()
					+ "Managed object specific data with ATM failure policy not found for given MO. MO_ID="
					+ mo.getId());
		}

		return result;
	}

	/**
	 * Returns the value of the first specific-data entry named portName, in set iteration order,
	 * or null when there is none; more than one match only adds a warning.
	 */
	private String getATMPortName(ManagedObjectDTO mo) {
		String result = null;

		Collection<ManagedObjectSpecificDataDTO> mosds = null;
		if (mo != null) {
			mosds = new ArrayList<>();
			if (mo.getSpecificData() != null) {
				if (mo.getSpecificData().size() > 0) {
					for (ManagedObjectSpecificDataDTO mosd : mo.getSpecificData()) {
						if (mosd.getName().equals(ATM_PORT_NAME)) {
							mosds.add(mosd);
						}
					}
				}
			}
		}

		if (mosds == null || mosds.size() == 0) {
			logger.warn(getRuleLogHeader()
					+ "Managed object specific data with ATM interface not found for given MO. MO_ID="
					+ mo.getId());
		} else {
			if (mosds.size() > 1) {
				logger.warn(getRuleLogHeader()
						+ "Found more than one ATM port name for given managed object. First portName will be used.");
				result = mosds.iterator().next().getValue();
			} else {
				logger.debug(getRuleLogHeader() + "Found ATM port name for given managed object.");
				result = mosds.iterator().next().getValue();
			}
		}

		return result;
	}

	/**
	 * Runs each policy independently: a throwable from one policy is logged and the remaining
	 * policies still run.
	 */
	private void executePolicies(Collection<ManagedObjectSpecificDataDTO> policies) {
		if (policies == null || policies.size() == 0) {
			logger.debug(getRuleLogHeader() + "There is no ATM failure policy to execute.");
		} else {
			logger.debug(getRuleLogHeader() + policies.size()
					+ " ATM error handling policies found.");
			for (ManagedObjectSpecificDataDTO policy : policies) {
				try {
					executePolicy(policy);
				} catch (Throwable t) {
					logger.error(getRuleLogHeader() + "Executing policy failure.", t);
				}
			}
		}
	}

	/**
	 * parsePolicy returns a one-element array for any non-null value, so only its first endpoint
	 * is used; that element is null when a token was missing, and setTimings then does nothing. A
	 * value too large for a long is caught here as NumberFormatException.
	 */
	private void executePolicy(ManagedObjectSpecificDataDTO policy) {
		if (policy != null) {
			ConnectionEndpoint[] endpoints = null;
			try {
				endpoints = parsePolicy(policy.getValue());
			} catch (NumberFormatException nfe) {
				logger.error(getRuleLogHeader() + "Cannot parse ATM error handling policy.", nfe);
			}
			if (endpoints != null) {
				if (endpoints.length > 0) {
					setTimings(endpoints[0]);
				}

			}
		}
	}

	/**
	 * Returns false only when the value read back is non-null and equals desireVal exactly; an
	 * unreadable value or a null desired value counts as wrong. The address is built as
	 * udp:host/port, for example udp:h/161 for host h and port 161.
	 */
	private boolean checkIfValueWrong(String host, String community, int snmpPort, int snmpVersion,
			String oid, String desireVal) {
		boolean result = true;

		final String val = SNMPClient.getValue("udp:" + host + "/" + Integer.toString(snmpPort),
				community, oid, snmpVersion);
		if (val != null && desireVal != null) {
			if (val.equals(desireVal)) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * Rewrites the timing OIDs of the endpoint's device to the port names of its primary and
	 * secondary interfaces. All three ids must be present, and an interface id other than -1 must
	 * belong to that device, otherwise it logs and returns before any SNMP call. Any throwable is
	 * caught at the outer level and only logged.
	 */
	private void setTimings(ConnectionEndpoint endpoint) {
		try {
			if (endpoint != null) {
				if ((endpoint.deviceId != null) && (endpoint.interfacePrimaryId != null)
						&& (endpoint.interfaceSecondaryId != null)) {

					// An unknown device id leads to the failure event in the else branch at the
					// end of this method.
					ManagedDeviceDTO managedDevice = getManagedDeviceById(endpoint.deviceId);
					if (managedDevice != null) {
						IPInterfaceDTO ifacePrimary = null;
						IPInterfaceDTO ifaceSecondary = null;

						// SNMP address and credentials come from the NMS device behind the managed
						// device named by the policy, not from the device of the failed interface.
						DeviceDTO device = managedDevice.getNmsDevice();
						// an interface id of -1 means that no port is assigned
						if (endpoint.interfacePrimaryId != -1) {
							// The interface's parent id must equal the policy's device id; a
							// policy that names another device's interface is rejected without
							// touching SNMP. Example: e1devId=12 with e1ifId=34 whose parent is 15
							// stops here.
							ifacePrimary = (IPInterfaceDTO) getInterfaceById(endpoint.interfacePrimaryId);
							if (ifacePrimary.getParentId() != null) {
								if (!ifacePrimary.getParentId().equals(endpoint.deviceId)) {
									logger.error(getRuleLogHeader()
											+ "ATM failure policy definition contains an error. It doesn't match actual state of the system. Device (id: "
											+ endpoint.deviceId
											+ ") doesn't have interface with id: "
											+ endpoint.interfacePrimaryId);
									return;
								}
							} else {
								logger.error(getRuleLogHeader() + "Interface without parent found.");
								return;
							}
						} else {
							logger.debug("No primary interface for device " + endpoint.deviceId);
						}

						if (endpoint.interfaceSecondaryId != -1) {
							ifaceSecondary = (IPInterfaceDTO) getInterfaceById(endpoint.interfaceSecondaryId);
							if (ifaceSecondary.getParentId() != null) {
								if (!ifaceSecondary.getParentId().equals(endpoint.deviceId)) {
									logger.error(getRuleLogHeader()
											+ "ATM failure policy definition contains an error. It doesn't match actual state of the system. Device (id: "
											+ endpoint.deviceId
											+ ") doesn't have interface with id: "
											+ endpoint.interfaceSecondaryId);
									return;
								}
							} else {
								logger.error(getRuleLogHeader() + "Interface without parent found.");
								return;
							}
						} else {
							logger.debug("No secondary interface for device " + endpoint.deviceId);
						}

						String host = device.getAddress();
						String snmpWriteCommunity = device
								.getDeviceCredentialParamValue(SNMP_WRITE_COMMUNITY_KEY,
										SNMP_ATM_CREDENTIAL_TYPE);
						String snmpPort = device.getDeviceCredentialParamValue(SNMP_PORT_KEY,
								SNMP_ATM_CREDENTIAL_TYPE);
						String snmpVersion = device.getDeviceCredentialParamValue(SNMP_VERSION_KEY,
								SNMP_ATM_CREDENTIAL_TYPE);
						// A -1 interface id maps to none on that OID; otherwise the interface's
						// portName value is used.
						String primaryPort = "";
						String secondaryPort = "";
						if (endpoint.interfacePrimaryId != -1) {
							primaryPort = getATMPortName(ifacePrimary);
						} else {
							primaryPort = NONE;
						}

						if (endpoint.interfaceSecondaryId != -1) {
							secondaryPort = getATMPortName(ifaceSecondary);
						} else {
							secondaryPort = NONE;
						}
						EventDTO event = null;
						try {
							logger.info(getRuleLogHeader()
									+ "Inoking snmp set with following parameters: host = " + host
									+ ", snmpPort = "
									+ Integer.parseInt(snmpPort) + ", snmpVersion = "
									+ Integer.parseInt(snmpVersion) + ", oid = " + PRIMARY_TIMING
									+ ", value = " + NONE);
							// Same none-then-target sequence as setSelectedDevicesClockPorts; a
							// missing or non-numeric port or version throws in parseInt before the
							// first set and ends in the failure event.
							SNMPClient.snmpSetValue(host, snmpWriteCommunity, Integer.parseInt(snmpPort),
									Integer.parseInt(snmpVersion), PRIMARY_TIMING, NONE);
							logger.info(getRuleLogHeader()
									+ "Inoking snmp set with following parameters: host = " + host
									+ ", snmpPort = "
									+ Integer.parseInt(snmpPort) + ", snmpVersion = "
									+ Integer.parseInt(snmpVersion) + ", oid = " + SECONDARY_TIMING
									+ ", value = " + NONE);
							SNMPClient.snmpSetValue(host, snmpWriteCommunity, Integer.parseInt(snmpPort),
									Integer.parseInt(snmpVersion), SECONDARY_TIMING, NONE);

							logger.info(getRuleLogHeader()
									+ "Inoking snmp set with following parameters: host = " + host
									+ ", snmpPort = "
									+ Integer.parseInt(snmpPort) + ", snmpVersion = "
									+ Integer.parseInt(snmpVersion) + ", oid = " + PRIMARY_TIMING
									+ ", value = " + primaryPort);
							SNMPClient.snmpSetValue(host, snmpWriteCommunity, Integer.parseInt(snmpPort),
									Integer.parseInt(snmpVersion), PRIMARY_TIMING, primaryPort);
							logger.info(getRuleLogHeader()
									+ "Inoking snmp set with following parameters: host = " + host
									+ ", snmpPort = "
									+ Integer.parseInt(snmpPort) + ", snmpVersion = "
									+ Integer.parseInt(snmpVersion) + ", oid = " + SECONDARY_TIMING
									+ ", value = " + secondaryPort);
							SNMPClient.snmpSetValue(host, snmpWriteCommunity, Integer.parseInt(snmpPort),
									Integer.parseInt(snmpVersion), SECONDARY_TIMING, secondaryPort);

							// Verification reads both OIDs back; any mismatch becomes an exception
							// so the catch below creates the failure event instead.
							if (checkIfValueWrong(host, snmpWriteCommunity,
									Integer.parseInt(snmpPort), Integer.parseInt(snmpVersion),
									PRIMARY_TIMING, primaryPort)) {
								throw new Exception("Primary timing has not been set to required value.");
							} else if (checkIfValueWrong(host, snmpWriteCommunity,
									Integer.parseInt(snmpPort), Integer.parseInt(snmpVersion),
									SECONDARY_TIMING, secondaryPort)) {
								throw new Exception("Secondary timing has not been set to required value.");
							} else {
								// Success event on the reconfigured device's address, related to
								// the failed interface through interfaceId and quoting the failed
								// port and host stored by process.
								event = createEvent(device.getAddress(), "No carrier or admin status down on port "
										+ ifacePortNameFailed
										+ " in host "
										+ deviceHostNameFailed
										+ ". Timings on "
										+ host
										+ " reconfigured to PRI="
										+ primaryPort
										+ ", SEC="
										+ secondaryPort
										+ ".", 6,
										new AdditionalInfoDTO(), device.getDeviceId(), interfaceId,
										ACTION_SUCCESSFULLY_COMPLETED, Constants.INTERNAL_LISTENER);
							}
						} catch (Throwable t) {
							logger.error(t, t);
							// Failure event for any throwable from parsing, setting or verifying;
							// it carries the same device and interface ids as the success event.
							event = createEvent(device.getAddress(),
									"Timing reconfiguration failed. Check necessary clock settings for "
											+ host + ".", 0,
									new AdditionalInfoDTO(), device.getDeviceId(), interfaceId,
									ACTION_FAILED, Constants.INTERNAL_LISTENER);
						}

						if (event != null) {
							eventWindow.add(event);
							eventWindow.markEventAsProcessed(event, filter.getId());
						} else {
							logger.error("Event creation failure.");

						}
					} else {
						// The policy's device id matched no managed device, so a failure event
						// asks for the timing rules of the failed host to be checked.
						EventDTO event = null;
						event = createEvent("127.0.0.1", "Timing rules for host "
								+ deviceHostNameFailed
								+ " have to be checked. There is an unknown rule in the rule set.",
								0, new AdditionalInfoDTO(), -1L, -1L,
								ACTION_FAILED, Constants.INTERNAL_LISTENER);

						if (event != null) {
							eventWindow.add(event);
							eventWindow.markEventAsProcessed(event, filter.getId());
						} else {
							logger.error("Event creation failure.");

						}
					}
				}

			}
		} catch (Throwable t) {
			logger.error(getRuleLogHeader() + "Setting timing failure", t);
		}

	}

	/**
	 * Extracts the three tokens with their patterns; every token must be present for an endpoint
	 * to be built. Example: e1devId=12;e1ifId=34;e2ifId=-1 gives device 12, primary interface 34
	 * and no secondary port. A null definition returns null.
	 */
	private ConnectionEndpoint[] parsePolicy(String policyDefinition) {
		ConnectionEndpoint[] result = null;
		if (policyDefinition != null) {
			logger.debug(getRuleLogHeader() + "Parsing policy definition: " + policyDefinition);

			boolean endPointDefinitionsCorrect = true;

			String firstEndpointDeviceDef = null;
			String firstEndpointIfaceDef = null;
			String secondEndpointIfaceDef = null;

			Matcher matcher = firstEndpointDevicePattern.matcher(policyDefinition);
			if (matcher.find()) {
				firstEndpointDeviceDef = policyDefinition.substring(matcher.start(),
						matcher.end());
			} else {
				endPointDefinitionsCorrect = false;
			}

			matcher = firstEndpointIfacePattern.matcher(policyDefinition);
			if (matcher.find()) {
				firstEndpointIfaceDef = policyDefinition.substring(matcher.start(), matcher.end());
			} else {
				endPointDefinitionsCorrect = false;
			}

			matcher = secondEndpointIfacePattern.matcher(policyDefinition);
			if (matcher.find()) {
				secondEndpointIfaceDef = policyDefinition.substring(matcher.start(), matcher.end());
			} else {
				endPointDefinitionsCorrect = false;
			}

			// The array is allocated before the success check, so a failed parse still returns
			// length 1 with a null element rather than null.
			result = new ConnectionEndpoint[1];
			if (endPointDefinitionsCorrect) {
				logger.debug(getRuleLogHeader() + "Parsing success.");

				result[0] = new ConnectionEndpoint(firstEndpointDeviceDef, firstEndpointIfaceDef,
						secondEndpointIfaceDef);

			} else {
				logger.debug(getRuleLogHeader() + "Parsing failure.");
			}
		}

		return result;
	}

}
