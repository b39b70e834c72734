/*
 * Rewrites BroadWorks EMS wrapper traps so they carry the device, managed object, OID and
 * description of the trap they wrap. The constructor loads five BroadWorks fault MIBs from the
 * classpath, and createEventFilters hands the event filter one OID pattern for the wrapper trap
 * subtree. process passes each event to decode, which reads a "host--oid" varbind and a
 * description varbind into a scratch EventDTO. The host is resolved to exactly one NMS device and
 * its managed device, and the OID is found by re-parsing the MIBs one after another. Helpers
 * return true on failure; any failure marks the event NOT_FIT in the shared event window instead
 * of changing it.
 */
package com.brireria.eNetworkManagementSystem.core.rules;

import com.ireasoning.protocol.snmp.MibUtil;
import com.ireasoning.util.MibTreeNode;
import com.brireria.core.dto.BaseFilterConditionDTO;
import com.brireria.core.dto.FilterSettingsDTO;
import com.brireria.eNetworkManagementSystem.core.dto.AdditionalInfoDTO;
import com.brireria.eNetworkManagementSystem.core.dto.DeviceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.EventDTO;
import com.brireria.eNetworkManagementSystem.core.dto.FilterDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ManagedDeviceDTO;
import com.brireria.eNetworkManagementSystem.core.rules.filters.EventFilter;
import com.brireria.eNetworkManagementSystem.core.rules.filters.OidEventFilter;
import com.brireria.eNetworkManagementSystem.core.rules.utils.RuleEventWindow;
import com.brireria.eNetworkManagementSystem.core.service.DeviceService;
import com.brireria.eNetworkManagementSystem.core.service.ManagedObjectService;
import com.brireria.eNetworkManagementSystem.core.utils.RemoteServiceManager;
import com.brireria.eNetworkManagementSystem.enums.Locales;
import com.brireria.eNetworkManagementSystem.utils.rules.Rule;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.core.io.ClassPathResource;

/**
 * Rule for decoding BroadWorks non standard events.
 */
@Rule(name = "BroadWorks event decoder", system = true, description = "Decodes non standard events generated for traps recived from Broadworks EMS to standard one use in NMS.", priority = -130)
public class BroadworksEventDecoder extends BaseStatefulRule {

	/**
	 * Pattern list passed to OidEventFilter in createEventFilters; its single entry ends in a
	 * wildcard under the BroadWorks trap subtree.
	 */
	private final String[] queryEventsArray = { "1.3.6.1.4.1.2162.4.3.8.2.*" };
	/**
	 * Varbind whose value is expected as "host--oid" and is split in decodeSource.
	 */
	private static final String sourceInfoOid = "1.3.6.1.4.1.2162.4.3.8.3.1";
	/**
	 * Varbind holding the wrapped trap's description, read in decodeDescription.
	 */
	private static final String descriptionOid = "1.3.6.1.4.1.2162.4.3.8.3.3";
	private static final String ipAddressRegEx = "(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)\\.(25[0-5]|2[0-4][0-9]|[01]?[0-9][0-9]?)";

	private static final Pattern ipAddressRegExPattern = Pattern
			.compile(ipAddressRegEx);

	/**
	 * Each path is used twice: loaded into MibUtil by the constructor and parsed again on every
	 * lookup in searchOidInMib. The order of calls in decodeSourceOid decides which MIB wins when
	 * an OID appears in more than one.
	 */
	private static final String pathToBWFaultMib = "/mibs/BroadworksFault.mib";
	private static final String pathToBWApplicationServerFaultMib = "/mibs/BW-ApplicationServerFault.mib";
	private static final String pathToBWMediaServerFaultMib = "/mibs/BW-MediaServerFault.mib";
	private static final String pathToBWNetworkServerFaultMib = "/mibs/BW-NetworkServerFault.mib";
	private static final String pathToBWWebServerFaultMib = "/mibs/BW-WebServerFault.mib";

	/**
	 * Constructor for rule.
	 * 
	 * @param rule
	 *            DTO
	 * @param ruleParameters
	 *            map
	 * @param serviceManager
	 *            service manager
	 * @param eventWindow
	 *            window
	 */
	public BroadworksEventDecoder(FilterDTO rule,
			Map<String, Object> ruleParameters,
			RemoteServiceManager serviceManager, RuleEventWindow eventWindow) {
		super(rule, ruleParameters, serviceManager, eventWindow);
		// One try covers all five loads, so an exception on one MIB skips the loads after it. The
		// exception is only logged, so the rule is still constructed.
		try {
			ClassPathResource res = new ClassPathResource(pathToBWFaultMib);
			MibUtil.loadMib(new InputStreamReader(res.getInputStream()), true);

			res = new ClassPathResource(pathToBWApplicationServerFaultMib);
			MibUtil.loadMib(new InputStreamReader(res.getInputStream()), true);

			res = new ClassPathResource(pathToBWMediaServerFaultMib);
			MibUtil.loadMib(new InputStreamReader(res.getInputStream()), true);

			res = new ClassPathResource(pathToBWNetworkServerFaultMib);
			MibUtil.loadMib(new InputStreamReader(res.getInputStream()), true);

			res = new ClassPathResource(pathToBWWebServerFaultMib);
			MibUtil.loadMib(new InputStreamReader(res.getInputStream()), true);
			
		} catch (Throwable e) {
			logger.error(e, e);
		}
	}

	@Override
	protected List<EventFilter> createEventFilters() {
		// Only this one OID filter is registered, so only events it accepts reach process.
		List<EventFilter> eventFilters = new ArrayList<>();
		eventFilters.add(new OidEventFilter(getRuleLogHeader(), Arrays
				.asList(queryEventsArray)));
		return eventFilters;
	}

	@Override
	public void process(EventDTO event) {
		// Nothing is returned; the outcome is either rewritten fields on the event or a NOT_FIT
		// mark in the event window.
		decode(event);
	}

	@Override
	public Map<Locales, String> validateParameter(String parameterAnnotKey) {
		// Returns null for every parameter key.
		return null;
	}

	/**
	 * Decode event.
	 * @param event DTO
	 */
	private void decode(EventDTO event) {
		boolean processingFaild = false;
		AdditionalInfoDTO addInfo = event.getInfo();
		if (addInfo != null) {
			// Scratch event that collects the decoded values, so a failure partway through leaves
			// the incoming event unchanged.
			EventDTO transactionEvent = new EventDTO();
			processingFaild = decodeSource(addInfo, transactionEvent);
			if (!processingFaild) {
				processingFaild = decodeDescription(addInfo, transactionEvent);
			}

			// Fields are copied only after both source and description decoded; a failure copies
			// none of them.
			if (!processingFaild) {
				event.setParentDevice(transactionEvent.getParentDevice());
				event.setParentMO(transactionEvent.getParentMO());
				event.setDeviceName(transactionEvent.getDeviceName());
				event.setOid(transactionEvent.getOid());
				event.setDescription(transactionEvent.getDescription());
			}
		} else {
			logger.warn("Variable bindings in BroadWorks specific trap are null.");
			processingFaild = true;
		}
		// The mark uses this rule's filter id; a successfully decoded event is not marked here.
		if (processingFaild) {
			eventWindow.markEvent(event, filter.getId(),
					RuleEventWindow.EventProcessingStatus.NOT_FIT);
		}
	}
	
	/**
	 * Decodes values of source oid and source device.
	 * 
	 * @param addInfo
	 * @param event
	 * @return
	 */
	private boolean decodeSource(AdditionalInfoDTO addInfo, EventDTO event) {
		boolean processingFaild = false;
		if (addInfo != null) {
			Collection<String> sourceDeviceAndOidCol = addInfo
					.getInfoByKeyOID(sourceInfoOid);
			if (sourceDeviceAndOidCol != null
					&& !sourceDeviceAndOidCol.isEmpty()) {
				// When several values share the OID, only the first one returned by the iterator
				// is used, after a warning.
				if (sourceDeviceAndOidCol.size() > 1) {
					logger.warn("More than one variable binding with same oid found (vb oid: "
							+ sourceInfoOid + ")");
				}
				String sourceDeviceAndOid = sourceDeviceAndOidCol.iterator()
						.next();
				// For example, "as01--1.2.3" splits into "as01" and "1.2.3". A value without "--",
				// or with more than one "--", gives a length other than 2 and fails. split drops
				// trailing empty strings, so "as01--" yields one element and also fails here.
				String[] sourceDeviceAndOidArray = sourceDeviceAndOid
						.split("--");
				if (sourceDeviceAndOidArray != null
						&& sourceDeviceAndOidArray.length == 2) {
					String sourceDevice = sourceDeviceAndOidArray[0];
					String sourceOid = sourceDeviceAndOidArray[1];
					// Device lookup, OID lookup and severity run in that order, each only if the
					// previous step did not fail.
					if (sourceDevice != null && !sourceDevice.isEmpty()
							&& sourceOid != null && !sourceOid.isEmpty()) {
						processingFaild = decodeSourceDevice(sourceDevice,
								event);
						if (!processingFaild) {
							processingFaild = decodeSourceOid(sourceOid, event);
						}
						
						if(!processingFaild) {
							processingFaild = decodeSeverity(sourceOid, event);
						}
						
					} else if (sourceDevice != null && !sourceDevice.isEmpty()) {
						if (sourceOid == null || sourceOid.isEmpty()) {
							logger.warn("Source oid not found in variable bindings."
									+ sourceDeviceAndOid);
							processingFaild = true;
						}
					} else {
						logger.warn("Source device not found in variable bindings. "
								+ sourceDeviceAndOid);
						processingFaild = true;
					}
				} else {
					logger.warn("Invalid structure of variable bindings value. Expected structure is: 'host--oid' but recived value is: "
							+ sourceDeviceAndOid);
					processingFaild = true;
				}
			} else {
				logger.warn("Variable binding with oid");
				processingFaild = true;
			}
		} else {
			logger.warn("Variable bindings in BroadWorks specific trap are null.");
			processingFaild = true;
		}
		return processingFaild;
	}
	
	/**
	 * Read description of encapsulated trap from variable bindings and saves
	 * description in the event DTO object.
	 * 
	 * @param addInfo
	 * @param event
	 * @return
	 */
	private boolean decodeDescription(AdditionalInfoDTO addInfo, EventDTO event) {
		boolean processingFaild = false;
		if (addInfo != null) {
			Collection<String> descriptionCol = addInfo
					.getInfoByKeyOID(descriptionOid);
			if (descriptionCol != null && !descriptionCol.isEmpty()) {
				if (descriptionCol.size() > 1) {
					logger.warn("More than one variable binding with same oid found (vb oid: "
							+ descriptionOid + ")");
				}
				// Only the first value is used. A null or empty description is still stored and
				// only logged, not treated as a failure.
				String description = descriptionCol.iterator().next();
				if (description == null || description.isEmpty()) {
					logger.info("Variable binding with description of encapsulated trap is null or empty");
				}
				event.setDescription(description);
			} else {
				logger.warn("Variable binding with oid");
				processingFaild = true;
			}
		} else {
			logger.warn("Variable bindings in BroadWorks specific trap are null.");
			processingFaild = true;
		}
		return processingFaild;
	}
	
	/**
	 * Search device by given name/address in application and
	 * saves found NMS and managed devices in event DTO object
	 * 
	 * @param sourceDevice
	 * @param event
	 * @return
	 */
	private boolean decodeSourceDevice(String sourceDevice, EventDTO event) {
		boolean processingFaild = false;
		// Both services come from the base rule; if either is null the lookup is not attempted and
		// the method fails.
		DeviceService deviceService = getService(DeviceService.class);
		ManagedObjectService moService = getService(ManagedObjectService.class);
		if (deviceService != null && moService != null) {
			FilterSettingsDTO filterSettings = new FilterSettingsDTO();
			BaseFilterConditionDTO condition = new BaseFilterConditionDTO();
			Matcher ipAddressRegExMatcher = ipAddressRegExPattern
					.matcher(sourceDevice);
			boolean findByAddress = false;
			// A dotted-quad string is matched against the device "address" field, anything else
			// against "name". Both branches use the same operator code.
			if (ipAddressRegExMatcher.matches()) {
				condition.setDataField("address");
				condition.setOperator(4);
				condition.setValue(sourceDevice);
				findByAddress = true;
			} else {
				condition.setDataField("name");
				condition.setOperator(4);
				condition.setValue(sourceDevice);
			}
			Collection<BaseFilterConditionDTO> filterConditions = new ArrayList<>();
			filterConditions.add(condition);
			filterSettings.setFilterConditions(filterConditions);
			Collection<DeviceDTO> devices = null;
			// An exception from the service returns failure at once, with a log naming the field
			// that was searched.
			try {
				devices = deviceService.getFilteredWithoutContext(filterSettings);
			} catch (Throwable t) {
				logger.error("An error occured when looking for device with " + 
						(findByAddress ? "address" : "name") + " equal to " 
						+ sourceDevice, t);
				return true;
			}
			if (devices != null && !devices.isEmpty()) {
				// Exactly one match is required. Zero or several matches fail, so an ambiguous
				// name or address never picks a device.
				if (devices.size() == 1) {
					DeviceDTO device = devices.iterator().next();
					ManagedDeviceDTO managedDevice = null;
					try {
						managedDevice = moService
								.getManagedDeviceByNmsDevice(device);
					} catch (Throwable t) {
						logger.error("An error occured when looking for device with " + 
								(findByAddress ? "address" : "name") + " equal to " 
								+ sourceDevice, t);
						return true;
					}
					// An NMS device with no managed device counterpart fails the decode.
					if (managedDevice != null) {
						event.setParentDevice(device);
						event.setDeviceName(device.getName());
						// parentMO holds the managed device id, while deviceName comes from the
						// NMS device.
						event.setParentMO(managedDevice.getId());
					} else {
						logger.warn("No managed device found for nms device with id: "
								+ device.getDeviceId());
						processingFaild = true;
					}
				} else {
					logger.warn("More than one device with " + 
							(findByAddress ? "address" : "name") + " equal to " 
							+ sourceDevice + " found.");
					processingFaild = true;
				}
			} else {
				logger.warn("Device with " + 
						(findByAddress ? "address" : "name") + " equal to " 
						+ sourceDevice + " not found.");
				processingFaild = true;
			}
		} else {
			if (deviceService == null) {
				logger.warn("Cannot obtain DeviceService.");
				processingFaild = true;
			} else if (moService == null) {
				logger.warn("Cannot obtain ManagedObjectService.");
				processingFaild = true;
			} else {
				logger.warn("Unknown problem.");
				processingFaild = true;
			}
		}
		return processingFaild;
	}
	
	/**
	 * Search oid in mib files and saves found oid in event DTO
	 * 
	 * @param sourceOid
	 * @param event
	 * @return
	 */
	private boolean decodeSourceOid(String sourceOid, EventDTO event) {
		boolean processingFaild = false;
		// The general fault MIB is searched first, then the application, media, network and web
		// server MIBs. The first non-null node wins and later MIBs are not parsed.
		MibTreeNode mibNode = searchOidInMib(pathToBWFaultMib, sourceOid);
		if (mibNode == null) {
			mibNode = searchOidInMib(pathToBWApplicationServerFaultMib, sourceOid);
		}
		if (mibNode == null) {
			mibNode = searchOidInMib(pathToBWMediaServerFaultMib, sourceOid);
		}
		if (mibNode == null) {
			mibNode = searchOidInMib(pathToBWNetworkServerFaultMib, sourceOid);
		}
		if (mibNode == null) {
			mibNode = searchOidInMib(pathToBWWebServerFaultMib, sourceOid);
		}
		// The event gets the OID of the node that was found, not the raw text from the varbind.
		if (mibNode != null && mibNode.getOID() != null) {
			event.setOid(mibNode.getOID().toString());
		} else {
			logger.warn("Encapsulated event oid (" + sourceOid
					+ ") not found in Broadworks mibs: "
					+ pathToBWApplicationServerFaultMib + ", "
					+ pathToBWFaultMib + ", "
					+ pathToBWMediaServerFaultMib + ", "
					+ pathToBWNetworkServerFaultMib + ", "
					+ pathToBWWebServerFaultMib);
			processingFaild = true;
		}
		return processingFaild;
	}
	
	/**
	 * Search oid in given mib 
	 * 
	 * @param pathToMib
	 * @param sourceOid
	 * @return
	 */
	private MibTreeNode searchOidInMib(String pathToMib, String sourceOid) {
		MibTreeNode result = null;
		InputStream mibStream = null;
		Reader mibReader = null;
		try {
			// The MIB is parsed again on every call through getResourceAsStream, where the leading
			// "/" resolves from the classpath root. In the worst case one event costs five parses.
			mibStream = this.getClass()
					.getResourceAsStream(pathToMib);
			if (mibStream != null) {
				mibReader = new InputStreamReader(mibStream);
				if (mibReader != null) {
					// parseMib returns the tree root, which is then searched for sourceOid
					// ignoring case.
					MibTreeNode mtn = MibUtil.parseMib(mibReader, true);
					result = mtn.searchIgnoreCase(sourceOid);
				}
			} else {
				logger.error("Cannot open mib file: " + pathToMib);
			}
		} catch (Throwable t) {
			logger.error(t, t);
		} finally {
			// The reader is closed before the stream, and exceptions from close are ignored so
			// they cannot replace the result.
			if(mibReader != null) {
				try {
					mibReader.close();
				} catch (IOException e) {}
			}
			if(mibStream != null) {
				try {
					mibStream.close();
				} catch (IOException e) {}
			}
		}
		return result;
	}
	
	private boolean decodeSeverity(String sourceOid, EventDTO event) {
		boolean processingFaild = false;
		// TODO implement decoding severity
		return processingFaild;
	}

}
