/*
 * Gives device and application plug-ins shared plumbing: two ModuleManagers keyed by type token,
 * one for sensors and one for counters. Both managers are told the core module, so modules
 * implementing CoreReferenceRequired get it whether they are registered before or after.
 * Collectors build a parameter map with setParamsForSensor or setParamsForCounter, where later
 * puts override earlier ones. They then call probeSensor or probeStatistics, which look up the
 * module by token and throw ModuleNotFoundException for an unknown one. getSensorMapWithParams and
 * getCounterMapWithParams collect the definitions of the self-describing modules.
 */
package com.brireria.eNetworkManagementSystem.module;

import com.brireria.eNetworkManagementSystem.core.discovery.engine.SNMPClient;
import com.brireria.eNetworkManagementSystem.core.discovery.engine.SNMPCredentialData;
import com.brireria.eNetworkManagementSystem.core.dto.CounterDTO;
import com.brireria.eNetworkManagementSystem.core.dto.CredentialDTO;
import com.brireria.eNetworkManagementSystem.core.dto.CredentialDataDTO;
import com.brireria.eNetworkManagementSystem.core.dto.DeviceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.IPDeviceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ManagedApplicationDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ManagedObjectDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ManagedObjectSpecificDataDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ProbingConfigElementDTO;
import com.brireria.eNetworkManagementSystem.core.dto.SensorDTO;
import com.brireria.eNetworkManagementSystem.core.dto.SensorSpecificDataDTO;
import com.brireria.eNetworkManagementSystem.core.exceptions.ModuleNotFoundException;
import com.brireria.eNetworkManagementSystem.core.sensor.InstalledFirmwareSensor;
import com.brireria.eNetworkManagementSystem.core.sensor.MACMonitor;
import com.brireria.eNetworkManagementSystem.enums.CredentialType;
import com.brireria.eNetworkManagementSystem.enums.SensorCategoryEnum;
import com.brireria.eNetworkManagementSystem.probing.SelfDescribing;
import com.brireria.eNetworkManagementSystem.probing.counter.CounterProbingModule;
import com.brireria.eNetworkManagementSystem.probing.sensor.SensorProbingModule;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Base of the device and application plug-ins. A plug-in registers its sensor and counter modules
 * in its managers under their type tokens; the collectors probe through it, and it hands each
 * module the parameters it reads.
 */
public abstract class Plugin implements IPlugin, CoreReferenceRequired, Serializable {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(Plugin.class);
	/**
	 * Root OID that isProcessExists walks to list process names.
	 */
	private static final String HR_SW_RUN_NAME_OID = "1.3.6.1.2.1.25.4.2.1.2";

	/**
	 * Null when the no-argument constructor was used; getPluginName then falls back to the class's
	 * simple name.
	 */
	private String pluginName;
	protected ICoreModule coreReference;
	/**
	 * Final and created together with the plug-in, so subclasses can register modules as early as
	 * their own constructors.
	 */
	protected final SensorManager sensorManager = new SensorManager();
	protected final ModuleManager<CounterProbingModule> counterManager = new ModuleManager<CounterProbingModule>();

	public Plugin() {
	}

	/**
	 * The description, workspace and locale movies and icons are the NMS console's; the workers
	 * keep only the name.
	 */
	public Plugin(String name, String description, String workspaceSwf, String localeSwf, String icon,
			String smallIcon, ICoreModule coreReference) {
		this.pluginName = name;
		// Runs before any subclass constructor body registers modules, so ModuleManager.add hands
		// the core module to each module as it is added.
		setCoreReference(coreReference);
	}

	public abstract String getDeviceClass();

	public abstract String getJarFile();

	/**
	 * Empty hooks for subclasses; nothing in this class calls them.
	 */
	public void initializeSensors() {
	}

	public void initializeCounters() {
	}

	public void setCoreReference(ICoreModule coreReference) {
		// Reaches both managers, which push the reference to every module already registered. A
		// null value clears the managers' reference but leaves the modules' own references as they
		// were.
		this.coreReference = coreReference;
		sensorManager.setCoreReference(coreReference);
		counterManager.setCoreReference(coreReference);
	}

	public ICoreModule getCoreReference() {
		return coreReference;
	}

	public String getPluginName() {
		return pluginName != null ? pluginName : getClass().getSimpleName();
	}

	public SensorProbingModule getSensor(String type) {
		return sensorManager.get(type);
	}

	/**
	 * What the sensor's module reads: the device's SNMP credential, the parent managed object's
	 * specific data by code, the sensor's own parameters, and the sensor under "sensor".
	 */
	public Map<String, Object> setParamsForSensor(Map<String, Object> params, SensorDTO sensor) {
		// Fills the caller's map in place when one is given, so the map returned is that same
		// object. The order of the puts sets precedence: credential, then managed object data,
		// then the sensor's data, then the sensor itself. A key present in both the credential and
		// the sensor's data ends with the sensor's value.
		Map<String, Object> result = params != null ? params : new HashMap<String, Object>();
		putCredential(result, sensor.getSensorDevice());
		putSpecificData(result, sensor.getParentMo());
		if (sensor.getSensorSpecificData() != null) {
			for (SensorSpecificDataDTO data : sensor.getSensorSpecificData()) {
				result.put(data.getName(), data.getValue());
			}
		}
		// Put last, so a sensor parameter named "sensor" cannot replace the SensorDTO.
		result.put("sensor", sensor);
		return result;
	}

	/**
	 * What the counter's module reads: the device's SNMP credential, the parent managed object's
	 * specific data by code and the counter's own parameters. Nothing reads the last argument.
	 */
	public Map<String, Object> setParamsForCounter(Map<String, Object> params, CounterDTO counter, Object unused) {
		// Same precedence as for sensors: the counter's parameters go last and win over the
		// credential and the specific data. Unlike setParamsForSensor, the counter object itself
		// is not added to the map.
		Map<String, Object> result = params != null ? params : new HashMap<String, Object>();
		putCredential(result, counter.getDevice());
		putSpecificData(result, counter.getParentMo());
		if (counter.getParameters() != null) {
			// A null parameter map on the counter adds nothing.
			result.putAll(counter.getParameters());
		}
		return result;
	}

	private void putCredential(Map<String, Object> params, DeviceDTO device) {
		// Only the device's default SNMP credential is used. A null device, no such credential or
		// no credential data adds nothing.
		CredentialDTO credential = device != null ? device.getDefaultCredentialByType(CredentialType.SNMP) : null;
		if (credential != null && credential.getCredentialData() != null) {
			for (CredentialDataDTO data : credential.getCredentialData()) {
				params.put(data.getKey(), data.getValue());
			}
		}
	}

	private void putSpecificData(Map<String, Object> params, ManagedObjectDTO parent) {
		if (parent == null) {
			return;
		}
		// Data for a managed application is fetched from the core module, which returns passwords
		// decrypted. Any other object, or any object when no core module is set, uses the data it
		// carries.
		Collection<ManagedObjectSpecificDataDTO> data = parent instanceof ManagedApplicationDTO && coreReference != null
				? coreReference.getManagedApplicationSpecificParameters(parent.getId()) : parent.getSpecificData();
		if (data != null) {
			for (ManagedObjectSpecificDataDTO each : data) {
				// Keys here are the data codes, whereas the sensor's own data is keyed by name.
				params.put(each.getCode(), each.getValue());
			}
		}
	}

	public Float probeSensor(String type, DeviceDTO device, Long managedObjectId, Map<String, Object> params,
			int timeout, boolean discoveryLaunch) throws Throwable {
		// An unknown or null token finds no module and ends in ModuleNotFoundException carrying
		// that token.
		SensorProbingModule module = sensorManager.get(type);
		if (module == null) {
			throw new ModuleNotFoundException(type);
		}
		// The final flag is false on every probe made through this path.
		return module.probe(device, managedObjectId, params, timeout, discoveryLaunch, false);
	}

	public String probeStatistics(String dataInputMethod, DeviceDTO device, Long managedObjectId,
			Map<String, Object> params, Integer timeout) throws Throwable {
		// The counter's data input method is the token its module was registered under.
		CounterProbingModule module = counterManager.get(dataInputMethod);
		if (module == null) {
			throw new ModuleNotFoundException(dataInputMethod);
		}
		return module.probeStatistics(device, managedObjectId, params, timeout);
	}

	public Collection<ProbingConfigElementDTO> getSensorMapWithParams(String lang, Long managedObjectId,
			String address) {
		// Passes true so that definitions include their parameters; the managed object id and the
		// address go to each module.
		return sensorManager.getDefinitions(lang, managedObjectId, address, true);
	}

	public Collection<ProbingConfigElementDTO> getCounterMapWithParams(String lang) {
		// No managed object or address is passed, so the definitions cannot depend on a particular
		// object.
		return counterManager.getDefinitions(lang, null, null, true);
	}

	public Collection<ProbingConfigElementDTO> getCounterMapWithParams(String lang, Long managedObjectId) {
		// The managed object id is ignored; the result equals that of the one-argument form.
		return getCounterMapWithParams(lang);
	}

	public Collection<Object> loadDevicePropertiesData(Object device) {
		// These defaults return a new empty list on every call; subclasses override them to supply
		// properties.
		return new ArrayList<Object>();
	}

	public Collection<Object> saveDevicePropertiesData(Object device, Collection<String> properties) {
		return new ArrayList<Object>();
	}

	public Collection<Object> loadManagedObjectPropertiesData(ManagedObjectDTO managedObject) {
		return new ArrayList<Object>();
	}

	/**
	 * Runs a plug-in's own operation; a plug-in without operations has none to run.
	 */
	public Object process(String operation, Object param) throws Throwable {
		// Always throws unless overridden; the message names the plug-in and the operation.
		throw new UnsupportedOperationException(getPluginName() + " has no operation " + operation);
	}

	/**
	 * Whether a process of the host, as its SNMP process list names it, is equal to the
	 * comparator.
	 */
	protected boolean isProcessExists(Comparator<String> matcher, IPDeviceDTO host) {
		// Needs a host with an NMS device. The SNMP target is built as "udp:" + address + "/" +
		// port, taken from the device's default SNMP credential.
		DeviceDTO device = host.getNmsDevice();
		SNMPCredentialData credential = new SNMPCredentialData(device.getDefaultCredentialByType(CredentialType.SNMP));
		String target = "udp:" + device.getAddress() + "/" + credential.snmpPort;
		// Walks the process-name subtree and checks each value returned.
		for (String name : SNMPClient.getTree(target, credential, HR_SW_RUN_NAME_OID).values()) {
			if (matcher.equals(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The modules of one kind a plug-in registered, by type token, in the order registered.
	 */
	public static class ModuleManager<T> implements Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * LinkedHashMap keeps registration order for getDefinitions. Registering a type again
		 * replaces its module but keeps the position it was first given.
		 */
		private final Map<String, T> modules = new LinkedHashMap<String, T>();
		private ICoreModule coreReference;

		/**
		 * The category is the NMS console's grouping; the workers find a module by its type.
		 */
		public void add(String category, T module, String type) {
			modules.put(type, module);
			// A module added before any core module is set gets it later, through
			// setCoreReference.
			if (coreReference != null && module instanceof CoreReferenceRequired) {
				((CoreReferenceRequired) module).setCoreReference(coreReference);
			}
		}

		public T get(String type) {
			return modules.get(type);
		}

		/**
		 * Package-private; in this code, Plugin.setCoreReference is the caller.
		 */
		void setCoreReference(ICoreModule coreReference) {
			this.coreReference = coreReference;
			if (coreReference != null) {
				for (T module : modules.values()) {
					if (module instanceof CoreReferenceRequired) {
						((CoreReferenceRequired) module).setCoreReference(coreReference);
					}
				}
			}
		}

		/**
		 * The definitions of the modules that describe themselves.
		 */
		public Collection<ProbingConfigElementDTO> getDefinitions(String lang, Long managedObjectId, String address,
				boolean populateParameters) {
			Collection<ProbingConfigElementDTO> result = new ArrayList<ProbingConfigElementDTO>();
			for (T module : modules.values()) {
				// Modules that do not implement SelfDescribing are only logged at debug and left
				// out, so the result can be shorter than the number of modules registered.
				if (module instanceof SelfDescribing) {
					result.add(((SelfDescribing) module).getDefinition(lang, managedObjectId, address,
							populateParameters));
				} else {
					logger.debug(module.getClass().getName() + " does not describe itself");
				}
			}
			return result;
		}
	}

	/**
	 * The sensor modules, with the generic sensors every plug-in may add by category.
	 */
	public static class SensorManager extends ModuleManager<SensorProbingModule> {

		private static final long serialVersionUID = 1L;

		/**
		 * The generic sensors of the category: the SNMP ones are the MAC monitor and the installed
		 * firmware sensor; the other categories have none.
		 */
		public void addDefaultSensors(String category) {
			// Compared with the SNMP_SENSORS token; any other category, or null, adds nothing.
			if (SensorCategoryEnum.SNMP_SENSORS.getToken().equals(category)) {
				// Registered under fixed type tokens, so a second call replaces both modules with
				// new instances rather than adding copies.
				add(category, new MACMonitor(), MACMonitor.MAC_MONITOR_SENSOR);
				InstalledFirmwareSensor firmware = new InstalledFirmwareSensor();
				add(category, firmware, firmware.getName());
			}
		}
	}
}
