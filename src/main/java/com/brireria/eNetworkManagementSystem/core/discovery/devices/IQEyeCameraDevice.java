/*
 * Describes an SNMP-managed camera as a plugin device. At construction it registers default
 * sensors and an SNMP counter, and it reports an OID mapping and two per-device settings. It also
 * reads four general properties over SNMP. loadDevicePropertiesData stores the passed device in
 * the shared static field under a class-wide lock and then calls getPropertiesViaSNMP, which reads
 * that field, so both steps must stay inside the same lock. Otherwise another thread could swap
 * the device between them. Results come back as rows of three strings: a source tag, a property
 * key and a value.
 */
package com.brireria.eNetworkManagementSystem.core.discovery.devices;

import com.brireria.eNetworkManagementSystem.core.counter.SnmpCounter;
import com.brireria.eNetworkManagementSystem.core.discovery.engine.SNMPClient;
import com.brireria.eNetworkManagementSystem.core.discovery.engine.SNMPCredentialData;
import com.brireria.eNetworkManagementSystem.core.dto.CounterTemplateDTO;
import com.brireria.eNetworkManagementSystem.core.dto.CredentialDTO;
import com.brireria.eNetworkManagementSystem.core.dto.DeviceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ManagedObjectSpecificDataDTO;
import com.brireria.eNetworkManagementSystem.enums.CounterCategoryEnum;
import com.brireria.eNetworkManagementSystem.enums.CounterTypeEnum;
import com.brireria.eNetworkManagementSystem.enums.CredentialType;
import com.brireria.eNetworkManagementSystem.enums.SensorCategoryEnum;
import com.brireria.eNetworkManagementSystem.module.CounterTemplateProvider;
import com.brireria.eNetworkManagementSystem.module.ICoreModule;
import com.brireria.eNetworkManagementSystem.module.IPluginDevice;
import com.brireria.eNetworkManagementSystem.module.MoSpecificDataAware;
import com.brireria.eNetworkManagementSystem.module.OIDMapperAware;
import com.brireria.eNetworkManagementSystem.module.Plugin;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.log4j.Logger;

public class IQEyeCameraDevice extends Plugin
		implements OIDMapperAware, IPluginDevice, CounterTemplateProvider, MoSpecificDataAware {
	protected static final long serialVersionUID = 1L;
	protected final static Logger logger = Logger.getLogger(IQEyeCameraDevice.class);

	protected static final String DEVICE_CLASS = IQEyeCameraDevice.class.getName();
	protected static final String DEVICE_TYPE = IQEyeCameraDevice.class.getSimpleName();
	protected static final String JAR_FILE = "iqeyeCamera-module.jar";
	protected static final String DEVICE_NAME = "IQEye Camera";
	protected static final String DEVICE_DESCRIPTION = "IQEye Camera Device";
	
	/**
	 * Each settings array is ordered code, user-interface label, default value and input widget
	 * type, the order getMoSpecificData reads them by index. The codes must match the strings
	 * OpenWebpageForCamera searches for.
	 */
	protected static final String[] CAMERA_WEBPAGE_PORT =
		{"cameraWebpagePort", "Webpage Port", "80", "TEXTBOX"};
	/**
	 * The default "0" means plain HTTP, since OpenWebpageForCamera switches to https only when the
	 * stored value is exactly "1".
	 */
	protected static final String[] CAMERA_WEBPAGE_SSL_CONNECTION =
		{"cameraWebpageSSLConnection", "Webpage SSL Connection", "0", "CHECKBOX"};
	
	/**
	 * Shared by every instance and written by both load and save. getPropertiesViaSNMP reads it
	 * instead of taking a parameter, so it uses whichever device was set last.
	 */
	protected static DeviceDTO device = null;

	/**
	 * Each row holds an index, a model label, an enterprise OID prefix and a category, and
	 * getOidMapping returns it as is.
	 */
	protected static String defaultOidMapping[][] = {
		{ "1", "IQeye753", ".1.3.6.1.4.1.3720.25", "Device" }
	};
	
	/**
	 * PARAMS and GENERAL_OIDS are index-aligned: reply value i is reported under PARAMS[i], so
	 * both arrays must keep the same length and order.
	 */
	protected static final String PARAMS[] = { "name", "description", "location", "uptime" };
	protected static final String GENERAL_OIDS[] = { ".1.3.6.1.2.1.1.5.0", ".1.3.6.1.2.1.1.1.0",
		".1.3.6.1.2.1.1.6.0", ".1.3.6.1.2.1.1.3.0" };

	/**
	 * Both constructors register the same sensors and counters; this one passes no names, icons or
	 * core reference to the superclass.
	 */
	public IQEyeCameraDevice() {
		this.initializeSensors();
		this.initializeCounters();
	}
	
	public IQEyeCameraDevice(ICoreModule coreReference, final Class<?> localActionResponseDTO, final Class<?> deviceDTO) {
		super(DEVICE_NAME, DEVICE_DESCRIPTION, DEVICE_TYPE + ".swf", DEVICE_TYPE + "Locale.swf",
				"IQEyeCamera_icon.png", "IQEyeCamera_icon_small.png", coreReference);
		this.initializeSensors();
		this.initializeCounters();
	}

	@Override
	public void initializeSensors() {
		IQEyeCameraDevice.logger.info("Sensor initialization for: " + IQEyeCameraDevice.DEVICE_NAME);

		this.sensorManager.addDefaultSensors(SensorCategoryEnum.BASIC_SENSORS.getToken());
		this.sensorManager.addDefaultSensors(SensorCategoryEnum.SNMP_SENSORS.getToken());
		this.sensorManager.addDefaultSensors(SensorCategoryEnum.ADVANCED_SENSORS.getToken());

		IQEyeCameraDevice.logger.info("Sensor initialization for: " + IQEyeCameraDevice.DEVICE_NAME + " done.");
	}

	@Override
	public void initializeCounters() {
		IQEyeCameraDevice.logger.info("Counter initialization for: " + IQEyeCameraDevice.DEVICE_NAME);

		this.counterManager.add(CounterCategoryEnum.BASIC_COUNTERS.getToken(), new SnmpCounter(),
				CounterTypeEnum.SNMP.getToken());

		IQEyeCameraDevice.logger.info("Counter initialization for: " + IQEyeCameraDevice.DEVICE_NAME + " done.");
	}

	/**
	 * Returns a new list on each call. On connection failure the list holds one error row instead
	 * of four property rows, and the boolean from getPropertiesViaSNMP is dropped, so callers tell
	 * the cases apart by a first column of "pluginError".
	 */
	public Collection<Object> loadDevicePropertiesData(final Object device) {
		logger.info("Load Device Properties Data");
		ArrayList<Object> deviceProperties = new ArrayList<Object>();
		synchronized (IQEyeCameraDevice.class) {
			// The cast throws ClassCastException for anything that is not a DeviceDTO, before any
			// SNMP traffic starts.
			IQEyeCameraDevice.device = (DeviceDTO)device;
			this.getPropertiesViaSNMP(deviceProperties);
		}
		logger.info("Load Device Properties Data - DONE.");
		return deviceProperties;
	}

	public Collection<Object> saveDevicePropertiesData(final Object device, final Collection<String> properties) {
		logger.info("Save Device Properties Data");
		ArrayList<Object> deviceProperties = new ArrayList<Object>();

		synchronized (IQEyeCameraDevice.class) {
			IQEyeCameraDevice.device = (DeviceDTO)device;
		}

		// TODO: SAVE properties to DB
		logger.info("Save Device Properties Data - DONE.");
		return deviceProperties;
	}

	/**
	 * Returns false only when the SNMP call yields null, and true otherwise, even if some values
	 * came back missing.
	 */
	protected boolean getPropertiesViaSNMP(ArrayList<Object> deviceProperties) {
		boolean result = true;
		
		// values the device cannot provide are reported as blanks
		String snmpServerAddr = device.getAddress();
		// The port and other SNMP settings come from the device's default SNMP credential, while
		// the host comes from the device address.
		CredentialDTO deviceCredential = device.getDefaultCredentialByType(CredentialType.SNMP);
		SNMPCredentialData cd = new SNMPCredentialData(deviceCredential);
		// For a device at host cam1 with SNMP port 161, the target is "udp:cam1/161".
		String target = "udp:" + snmpServerAddr + "/" + cd.snmpPort;
		
		logger.info("Reading Device parameters via SNMP for target: " + target);
		
		// All four OIDs are requested in one call, and a null reply is treated as a connection
		// failure.
		String values[] = SNMPClient.getValues(target, cd, GENERAL_OIDS, null);
		if (values == null) {
			logger.info("Reading parameters via SNMP - STOPPED (ERROR)");
			String col0 = "pluginError";
			String col1 = "error";
			String col2 = "***ERROR=CONNECTION***";
			String[] obj = { col0, col1, col2 };
			// The error row keeps the three-column shape so callers can read it the same way as a
			// property row.
			deviceProperties.add(obj);

			return false;
		}

		for (int i = 0; i < PARAMS.length; i++) {
			String col0 = "snmp";
			String col1 = PARAMS[i];
			String col2 = "";
			// The SNMP markers noSuchInstance and noSuchObject, like null, leave the value blank.
			// For example, if only location is unset, the third row is {"snmp", "location", ""}.
			if (values[i] != null && !values[i].equals("noSuchInstance")
					&& !values[i].equals("noSuchObject"))
				col2 = values[i];

			final String[] obj = { col0, col1, col2 };
			deviceProperties.add(obj);
		}

		logger.info("Reading Device parameters via SNMP - DONE");

		return result;
	}

	public String getDeviceClass() {
		return IQEyeCameraDevice.DEVICE_CLASS;
	}

	public String getDeviceType() {
		return IQEyeCameraDevice.DEVICE_TYPE;
	}

	public String getJarFile() {
		return JAR_FILE;
	}
	
	@Override
	public IQEyeCameraDevice discoverDevice(String ipAddress) {
		// Creates a new instance bound to this plugin's core reference, with both class arguments
		// passed as null.
		return new IQEyeCameraDevice(this.getCoreReference(), null, null);
	}

	public static boolean pluginInitialize() {
		return true;
	}

	public static boolean pluginFinalize() {
		return true;
	}

	/**
	 * Returns the shared static array itself, so a caller that changes it changes it for every
	 * instance.
	 */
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

	@Override
	public Collection<ManagedObjectSpecificDataDTO> getMoSpecificData() {
		// Builds two settings in display order 1 and 2 from the arrays above, with defaults of
		// port 80 and SSL off.
		Collection<ManagedObjectSpecificDataDTO> result = new ArrayList<ManagedObjectSpecificDataDTO>();
		
		ManagedObjectSpecificDataDTO mosd = null;
		
		mosd = new ManagedObjectSpecificDataDTO();
		mosd.setDataOrder(1);
		mosd.setCode(CAMERA_WEBPAGE_PORT[0]);	// always use first value provided
		mosd.setName(CAMERA_WEBPAGE_PORT[1]);	// description displayed in the user interface
		mosd.setValue(CAMERA_WEBPAGE_PORT[2]);	// always use third value provided
		mosd.setType(CAMERA_WEBPAGE_PORT[3]);	// always use fourth value provided
		result.add(mosd);
		
		mosd = new ManagedObjectSpecificDataDTO();
		mosd.setDataOrder(2);
		mosd.setCode(CAMERA_WEBPAGE_SSL_CONNECTION[0]);	// always use first value provided
		mosd.setName(CAMERA_WEBPAGE_SSL_CONNECTION[1]);	// description displayed in the user interface
		mosd.setValue(CAMERA_WEBPAGE_SSL_CONNECTION[2]);	// always use third value provided
		mosd.setType(CAMERA_WEBPAGE_SSL_CONNECTION[3]);	// always use fourth value provided
		result.add(mosd);
		
		return result;
	}
}
