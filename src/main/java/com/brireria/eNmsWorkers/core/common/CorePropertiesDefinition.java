/*
 * Declares the core configuration as annotated public fields grouped into nested section classes,
 * filled through the PropertiesDefinition constructor from a VxPropertyConfigurer. parse builds
 * any subclass by reflection, so subclasses can add their own fields and sections while keeping
 * the same construction path.
 */
package com.brireria.eNmsWorkers.core.common;

import com.brireria.configuration.VxPropertyConfigurer;
import com.brireria.eNmsWorkers.core.common.properties.PropertiesDefinition;
import com.brireria.eNmsWorkers.core.common.properties.Property;
import com.brireria.eNmsWorkers.core.common.properties.Section;
import com.brireria.eNmsWorkers.core.exception.WrongArgumentsException;

import java.net.URL;

public class CorePropertiesDefinition extends PropertiesDefinition {
	@Property(required = true)
	public String eventDispatcherServerAddress;
	@Property(required = true)
	public Integer eventDispatcherServerPort;
	@Property
	public Integer rmiregistryPort;
	@Property("rmiregistry")
	public String rmiregistryPath;

	/**
	 * Section classes are non-static inner classes, so creating one needs an enclosing
	 * CorePropertiesDefinition instance.
	 */
	public class Hibernate {
		public class Connection {
			@Property(required = true)
			public String url;
			@Property(required = true)
			public String username;
			@Property(required = true)
			public String password;
			@Property(required = true)
			public String driver_class;
		}

		@Section
		public Connection connection;
	}

	@Section
	public Hibernate hibernate;

	public class Worker {

		/**
		 * This section has the same four connection fields as the top-level Hibernate.Connection,
		 * but it is a separate type nested under worker, so the two are filled independently.
		 */
		public class Hibernate {

			public class Connection {
				@Property(required = true)
				public String url;
				@Property(required = true)
				public String username;
				@Property(required = true)
				public String password;
				@Property(required = true)
				public String driver_class;

				public Connection() {
				}
			}

			@Section
			public Connection connection;

			public Hibernate() {
			}
		}

		@Section
		public Hibernate hibernate;

		public Worker() {
		}
	}

	@Section
	public Worker worker;

	/**
	 * The nested class is named File, so rootPath spells out java.io.File to refer to the JDK
	 * type.
	 */
	public class File {
		@Property(required = true)
		public java.io.File rootPath;
		@Property("counters")
		public String counterPath;
		@Property("sensors")
		public String sensorPath;
		@Property("sensors")
		public String alarmPath;
		@Property("events")
		public String eventPath;
		@Property("rules")
		public String rulesPath;
		@Property("scripts")
		public String scriptsPath;

		public File() {
		}
	}

	@Section
	public File file;
	@Property(required = true)
	public URL nmsServer;
	@Property("300000")
	public Long maxWaitTime;
	@Property("0")
	public Integer numWorkerThreads;
	@Property("false")
	public Boolean forceJdbc;
	@Property("100")
	public Integer rowsPerFile;

	public class Realm {

		public class Rsa {

			public class Encryption {
				@Property
				public String private_exponent;

				public Encryption() {
				}
			}

			@Section
			public Encryption encryption;

			public Rsa() {
			}
		}

		@Section
		public Rsa rsa;

		public Realm() {
		}
	}

	@Section
	public Realm realm;

	public CorePropertiesDefinition(VxPropertyConfigurer configurator) throws Exception {
		super(configurator);
	}

	@SuppressWarnings("unchecked")
	public static <T extends CorePropertiesDefinition> T parse(Class<T> propertiesClass, VxPropertyConfigurer configurator) throws WrongArgumentsException {
		T result = null;
		try {
			// The class needs a public constructor that takes exactly one VxPropertyConfigurer,
			// and since constructors are not inherited, every subclass passed here must declare
			// its own; for example, parse(CorePropertiesDefinition.class, cfg) runs new
			// CorePropertiesDefinition(cfg).
			result = (T) propertiesClass.getConstructor(new Class[] { VxPropertyConfigurer.class }).newInstance(new Object[] { configurator });
		} catch (Exception e) {
			// Any failure, including a missing constructor or an exception thrown while the
			// superclass constructor runs, is reported as WrongArgumentsException with the cause
			// attached.
			throw new WrongArgumentsException("Could not create properties definition", e);
		}
		return result;
	}
}
