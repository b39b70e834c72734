/*
 * Typed configuration for the event dispatcher that adds three sections to the core properties.
 * These are the JDBC driver jar path, the administration console URL and the unknown-source
 * rejection flag; all three are marked required.
 */
package com.brireria.eNmsWorkers.eEventDispatcher;

import com.brireria.configuration.VxPropertyConfigurer;
import com.brireria.eNmsWorkers.core.common.CorePropertiesDefinition;
import com.brireria.eNmsWorkers.core.common.properties.Property;
import com.brireria.eNmsWorkers.core.common.properties.Section;

import java.net.URL;

public class PropertiesDefinition extends CorePropertiesDefinition {
	@Section
	public Jdbc jdbc;
	@Section
	public AdmConsole admConsole;
	@Section
	public EventBufferConfig eventBufferConfig;

	/**
	 * Its driverJarPath is passed to the JRuby environment together with the hibernate connection
	 * settings.
	 */
	public class Jdbc { 
		@Property(required = true)
		public String driverJarPath;
	}
	
	/**
	 * Its serverAddress is handed, as a string, to the task manager.
	 */
	public class AdmConsole {
		@Property(required = true)
		public URL serverAddress;
		
	}

	/**
	 * Its flag becomes the dropEventsFromUnknownSource setting of the collector buffer.
	 */
	public class EventBufferConfig {
		@Property(required = true)
		public Boolean rejectEventsFromUnknownSource;

	}
	
	/**
	 * Fields are filled by the core definition from the given configurer; any failure surfaces as
	 * a checked Exception.
	 */
	public PropertiesDefinition(VxPropertyConfigurer configurator) throws Exception {
		super(configurator);
	}
}
