/*
 * Drives a ModbusDevice plug-in as the collectors do, against a Modbus slave stub started once for
 * the whole class. Each test fills the parameter map through setParamsForSensor or
 * setParamsForCounter and then probes through the module named by the first argument. The
 * connection comes from the parent managed object's specific data, not from the sensor's own
 * parameters. A final test covers the other lookup path, ModulesUtils.getModuleForSensor, which
 * finds the plug-in through the parent's device subtype.
 */
package com.brireria.eNetworkManagementSystem.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brireria.eNetworkManagementSystem.core.counter.ModbusCounter;
import com.brireria.eNetworkManagementSystem.core.discovery.devices.ModbusDevice;
import com.brireria.eNetworkManagementSystem.core.discovery.devices.PoseidonSensorDevice;
import com.brireria.eNetworkManagementSystem.core.dto.CounterDTO;
import com.brireria.eNetworkManagementSystem.core.dto.DeviceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.IPDeviceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.SensorDTO;
import com.brireria.eNetworkManagementSystem.core.dto.SensorSpecificDataDTO;
import com.brireria.eNetworkManagementSystem.core.exception.VxUnexpectedValueException;
import com.brireria.eNetworkManagementSystem.core.exceptions.ModuleNotFoundException;
import com.brireria.eNetworkManagementSystem.core.sensor.ModbusSensor;
import com.brireria.eNetworkManagementSystem.core.utils.ExpectedValueOperator;
import com.brireria.eNmsWorkers.TestDevices;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.modbus.ModbusSlave;

/**
 * Plug-ins as the collectors use them: found for a sensor, given its parameters, probing through
 * the module registered for the type, against the Modbus slave stand-in.
 */
public class PluginsTest {

	/**
	 * Static, so one slave process serves every test. It is started before the first test and
	 * stopped after the last.
	 */
	private static ModbusSlave slave;
	/**
	 * The nulls are enough here, since this object is only used to fill parameters and pass probes
	 * on to modules.
	 */
	private final Plugin plugin = new ModbusDevice(null, null, null);
	private final DeviceDTO device = new DeviceDTO();
	/**
	 * JUnit builds a new instance for each test, so when one test changes this parent's subtype,
	 * the other tests never see it.
	 */
	private final IPDeviceDTO parent = new IPDeviceDTO();

	@BeforeClass
	public static void startSlave() throws Exception {
		// The slave's registers are read from the text file. The sensor and counter expectations
		// below depend on its contents.
		slave = ModbusSlave.start(new File("stubs/modbus-slave.txt"));
	}

	@AfterClass
	public static void stopSlave() {
		slave.stop();
	}

	public PluginsTest() {
		device.setAddress("127.0.0.1");
		// the Modbus connection is the parent device's specific data
		parent.setId(7L);
		// This subtype is the value getModuleForSensor resolves to the ModbusDevice plug-in. It
		// must match the plugins map's ModbusDevice entry.
		parent.setDeviceSubtype("ModbusDevice");
		parent.setSpecificData(TestDevices.modbusConnection());
	}

	@Test
	public void aSensorIsProbedByItsModuleWithItsParentsSpecificDataAndDecodesTheRegister() throws Throwable {
		SensorDTO sensor = sensor("23.5");
		Map<String, Object> params = plugin.setParamsForSensor(new HashMap<String, Object>(), sensor);

		// The 7L matches the parent id set in the constructor. The 2000 is passed the same way in
		// every probe here.
		assertNotNull(plugin.probeSensor(ModbusSensor.getName(), device, 7L, params, 2000, false));
		try {
			// With the same register read (235 times 0.1 = 23.5) and the expected value now 23,
			// the EQUALS check fails.
			plugin.probeSensor(ModbusSensor.getName(), device, 7L,
					plugin.setParamsForSensor(new HashMap<String, Object>(), sensor("23")), 2000, false);
			fail("23.5 is not 23");
		} catch (VxUnexpectedValueException e) {
			// The message starts with the value actually read, so the test pins the first part of
			// the message and not the whole text.
			assertTrue(e.getMessage(), e.getMessage().startsWith("Modbus sensor returns 23.5."));
		}
	}

	@Test
	public void aCounterIsProbedByTheModuleOfItsDataInputMethodAndAnUnknownTypeFails() throws Throwable {
		CounterDTO counter = new CounterDTO();
		counter.setParentMo(parent);
		// Counters carry their parameters as a plain name/value map, unlike the sensor's
		// collection of specific-data objects.
		Map<String, String> own = new HashMap<String, String>();
		own.put("modbusFunction", "3");
		own.put("modbusSlaveId", "1");
		own.put("modbusRegister", "2");
		own.put("modbusResponseFormat", "5");
		own.put("modbusResponseFactor", "1");
		counter.setParameters(own);
		Map<String, Object> params = plugin.setParamsForCounter(new HashMap<String, Object>(), counter, null);

		// Register 2 of the slave, read in format 5 with factor 1, yields the string 230.5. The
		// counter's module is chosen by ModbusCounter's name.
		assertEquals("230.5", plugin.probeStatistics(ModbusCounter.getName(), device, 7L, params, 2000));
		try {
			// The module name alone decides the lookup, so an unknown name fails before any
			// register is read, and the exception carries that name.
			plugin.probeSensor("no such sensor", device, 7L, params, 2000, false);
			fail();
		} catch (ModuleNotFoundException e) {
			assertEquals("no such sensor", e.getModuleName());
		}
	}

	@Test
	public void theModuleOfASensorIsThePluginOfItsParentsSubtype() throws Exception {
		Map<String, Object> plugins = new HashMap<String, Object>();
		plugins.put(PoseidonSensorDevice.class.getName(), new PoseidonSensorDevice(null, null, null));
		plugins.put(ModbusDevice.class.getName(), plugin);

		// The sensor's parent has subtype ModbusDevice, which selects the plug-in stored under
		// ModbusDevice's class name. The PoseidonSensorDevice entry must not be chosen.
		assertSame(plugin, ModulesUtils.getModuleForSensor(plugins, sensor("1")));
		parent.setDeviceSubtype("GenericUPSDevice");
		try {
			ModulesUtils.getModuleForSensor(plugins, sensor("1"));
			fail();
		} catch (ModuleNotFoundException e) {
			// With no plug-in for the subtype, the exception names the subtype, not a class name.
			assertEquals("GenericUPSDevice", e.getModuleName());
		}
	}

	/**
	 * Builds a sensor on the shared device and parent whose parameters read register 0 of slave 1
	 * and compare it, using EQUALS, against the expected string given.
	 */
	private SensorDTO sensor(String expected) {
		Collection<SensorSpecificDataDTO> own = new ArrayList<SensorSpecificDataDTO>();
		// holding register 0 (235) as INT16, times 0.1
		own.add(sensorData("modbusFunction", "2"));
		own.add(sensorData("modbusSlaveId", "1"));
		own.add(sensorData("modbusRegister", "0"));
		own.add(sensorData("modbusResponseFormat", "1"));
		own.add(sensorData("modbusResponseFactor", "0.1"));
		// The operator is stored as its ordinal in string form, so reordering the
		// ExpectedValueOperator constants would change what this parameter means.
		own.add(sensorData("modbusExpectedValueOperator", "" + ExpectedValueOperator.EQUALS.ordinal()));
		own.add(sensorData("modbusExpectedValue", expected));
		SensorDTO sensor = new SensorDTO();
		sensor.setSensorDevice(device);
		sensor.setParentMo(parent);
		sensor.setSensorSpecificData(own);
		return sensor;
	}

	private static SensorSpecificDataDTO sensorData(String name, String value) {
		SensorSpecificDataDTO data = new SensorSpecificDataDTO();
		data.setName(name);
		data.setValue(value);
		return data;
	}

}
