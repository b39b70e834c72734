package com.brireria.eNmsWorkers.eEventGenerator;

import com.brireria.configuration.VxPropertyConfigurer;
import com.brireria.eNmsWorkers.core.common.CorePropertiesDefinition;
import com.brireria.eNmsWorkers.core.common.properties.Property;
import com.brireria.eNmsWorkers.core.common.properties.Section;

public class PropertiesDefinition extends CorePropertiesDefinition {

	@Section
	public Jdbc jdbc;

	@Property("0.0.0.0")
	public String listenerIpAddress;

	@Property("162")
	public Integer snmpTrapPort;
	
	@Property("514")
	public Integer sysLogPort;

	public PropertiesDefinition(VxPropertyConfigurer configurator) throws Exception {
		super(configurator);
	}

	/**
	 * This is a non-static inner class, so a Jdbc instance can only exist tied to an enclosing
	 * PropertiesDefinition.
	 */
	public class Jdbc {

		@Property(required = true)
		public String driverJarPath;

	}
}
