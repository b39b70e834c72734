/*
 * Defines a camera device plug-in that the core module uses to describe, discover and configure
 * this device type. Both constructors call initializeSensors, which registers the basic and
 * advanced default sensor categories through the inherited sensor manager. Discovery ignores the
 * address and returns a fresh instance bound to the same core reference. The load and save
 * property hooks store the passed device in one static field shared by every instance and return
 * empty collections. getMoSpecificData turns two constant four-slot arrays into ordered per-object
 * settings.
 */
package com.brireria.eNetworkManagementSystem.core.discovery.devices;

import com.brireria.eNetworkManagementSystem.core.dto.CounterTemplateDTO;
import com.brireria.eNetworkManagementSystem.core.dto.DeviceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ManagedObjectSpecificDataDTO;
import com.brireria.eNetworkManagementSystem.enums.SensorCategoryEnum;
import com.brireria.eNetworkManagementSystem.module.CounterTemplateProvider;
import com.brireria.eNetworkManagementSystem.module.ICoreModule;
import com.brireria.eNetworkManagementSystem.module.IPluginDevice;
import com.brireria.eNetworkManagementSystem.module.MoSpecificDataAware;
import com.brireria.eNetworkManagementSystem.module.Plugin;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.log4j.Logger;

/**	
 *	Plug-in device for Sanyo cameras.	
 */
public class SanyoCameraDevice extends Plugin implements IPluginDevice, CounterTemplateProvider, MoSpecificDataAware {

	protected static final long serialVersionUID = 1L;
	protected static final Logger logger = Logger.getLogger(SanyoCameraDevice.class);
	// The name of this Custom Device class
	protected static final String DEVICE_CLASS = SanyoCameraDevice.class.getName();

	// The name of this device type (this is the sub-type).
	protected static final String DEVICE_TYPE = SanyoCameraDevice.class.getSimpleName();
	protected static final String JAR_FILE = "sanyo-camera-module.jar";
	protected static final String DEVICE_NAME = "Sanyo Camera";
	protected static final String DEVICE_DESCRIPTION = "Sanyo Camera Device";

	// Managed object specific data: code, name, default value, control type.
	protected static final String[] CAMERA_WEBPAGE_PORT = {"cameraWebpagePort", "Webpage Port", "80", "TEXTBOX"};
	protected static final String[] CAMERA_WEBPAGE_SSL_CONNECTION = {"cameraWebpageSSLConnection", "Webpage SSL Connection", "0", "CHECKBOX"};
	
	/**
	 * Static, so all instances share it; it stays null until load or save runs, and the most
	 * recent call wins.
	 */
	protected static DeviceDTO device = null;


	public SanyoCameraDevice() {
		super();
		initializeSensors();
	}
	
	/**
	 * The two Class parameters are not read. The .swf resource names are built from the simple
	 * class name, so renaming the class changes which files are expected.
	 */
	public SanyoCameraDevice(ICoreModule coreReference,
			Class<?> localActionResponseDTO, Class<?> deviceDTO) {
		super(DEVICE_NAME, DEVICE_DESCRIPTION, DEVICE_TYPE + ".swf", DEVICE_TYPE + "Locale.swf", "SanyoCamera_icon.png", "SanyoCamera_icon_small.png", coreReference);
		initializeSensors();
	}

	public void initializeSensors() {
		logger.info("Sensor initialization for: " + DEVICE_NAME);

		// Basic sensors are added before advanced ones.
		sensorManager.addDefaultSensors(SensorCategoryEnum.BASIC_SENSORS.getToken());
		sensorManager.addDefaultSensors(SensorCategoryEnum.ADVANCED_SENSORS.getToken());

		logger.info("Sensor initialization for: " + DEVICE_NAME + " done.");
	}

	@Override
	public Collection<Object> loadDevicePropertiesData(Object device) {
		logger.info("Load Device Properties Data");
		// The cast throws ClassCastException for a non-DeviceDTO argument, while null passes and
		// resets the shared field.
		SanyoCameraDevice.device = (DeviceDTO) device;
		Collection<Object> deviceProperties = new ArrayList<Object>();
		logger.info("Load Device Properties Data - DONE.");
		return deviceProperties;
	}

	@Override
	public Collection<Object> saveDevicePropertiesData(Object device,
			Collection<String> properties) {
		logger.info("Save Device Properties Data");
		Collection<Object> deviceProperties = new ArrayList<Object>();
		// Same cast and shared-field write as in load; the properties argument is not read.
		SanyoCameraDevice.device = (DeviceDTO) device;
		logger.info("Save Device Properties Data - DONE.");
		return deviceProperties;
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

	/**
	 * Creates a new device instance bound to the core module.
	 * 
	 * @param ipAddress The address to be polled (not used)
	 * @return	A new device instance.
	 */
	public SanyoCameraDevice discoverDevice(String ipAddress) {
		// The address is ignored, and the new instance reuses this instance's core reference.
		return new SanyoCameraDevice(getCoreReference(), null, null);
	}
	
	/**
	 * Plug-in Initialize Method.
	 * @return		Always true.
	 */
	public static boolean pluginInitialize() {

		return true;
	}

	/**
	 * Plug-in Finalize Method.
	 * @return		Always true.
	 */
	public static boolean pluginFinalize() {

		return true;
	}

	public Collection<CounterTemplateDTO> getCommonCounterTemplatesV2() {
		throw new RuntimeException("not implemented");
	}

	public Collection<CounterTemplateDTO> getDeviceCounterTemplatesV2() {

		return null;
	}

	public Collection<ManagedObjectSpecificDataDTO> getMoSpecificData() {
		Collection<ManagedObjectSpecificDataDTO> result = new ArrayList<ManagedObjectSpecificDataDTO>();
		ManagedObjectSpecificDataDTO mosd = null;
		
		mosd = new ManagedObjectSpecificDataDTO();
		// The order values 1 and 2 match the order in which the two rows are added, so the port
		// row comes first.
		mosd.setDataOrder(1);
		mosd.setCode(CAMERA_WEBPAGE_PORT[0]);
		mosd.setName(CAMERA_WEBPAGE_PORT[1]);
		mosd.setValue(CAMERA_WEBPAGE_PORT[2]);
		mosd.setType(CAMERA_WEBPAGE_PORT[3]);
		result.add(mosd);

		mosd = new ManagedObjectSpecificDataDTO();
		mosd.setDataOrder(2);
		mosd.setCode(CAMERA_WEBPAGE_SSL_CONNECTION[0]);
		mosd.setName(CAMERA_WEBPAGE_SSL_CONNECTION[1]);
		mosd.setValue(CAMERA_WEBPAGE_SSL_CONNECTION[2]);
		mosd.setType(CAMERA_WEBPAGE_SSL_CONNECTION[3]);
		result.add(mosd);

		return result;
	}
}
