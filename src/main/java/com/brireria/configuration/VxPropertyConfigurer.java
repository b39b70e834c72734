/*
 * A Spring placeholder configurer whose file list is built from resource packs when they are set,
 * and which also serves single settings at run time. getProperty checks system properties first.
 * It then falls back to a merged Properties object that is read once, on first use, and kept.
 */
package com.brireria.configuration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.core.io.Resource;

/**
 * Reads the workers' settings from the properties files of its resource packs (a later pack
 * overrides an earlier one) and fills the ${...} placeholders of the bean definitions with them.
 * A system property (-Dkey=value) overrides a setting of the same key, both here and in
 * {@link #getProperty(String)}.
 */
public class VxPropertyConfigurer extends PropertyPlaceholderConfigurer {

	/**
	 * Empty by default, so with no packs set no file is read and placeholders resolve only from
	 * system properties.
	 */
	private ResourcePack[] resourcePacks = new ResourcePack[0];
	private Properties properties;

	public VxPropertyConfigurer() {
		// Override mode makes a system property win over a file value for the same key.
		setSystemPropertiesMode(SYSTEM_PROPERTIES_MODE_OVERRIDE);
	}

	public ResourcePack[] getResourcePacks() {
		return resourcePacks;
	}

	public void setResourcePacks(ResourcePack[] resourcePacks) {
		// The locations are computed right away, so exists() is checked when the packs are set; a
		// file created later is not picked up.
		this.resourcePacks = resourcePacks;
		List<Resource> locations = new ArrayList<Resource>();
		for (ResourcePack pack : resourcePacks) {
			for (Resource location : new Resource[] { pack.getWindowsLocation(), pack.getUnixLocation(),
					pack.getClasspathLocation() }) {
				if (location != null && location.exists()) {
					locations.add(location);
					// The break keeps at most one file per pack; e.g. if both the Windows and
					// classpath files exist, only the Windows one is read.
					break;
				}
			}
		}
		// The files follow pack order, so a later pack's keys override an earlier one's.
		setLocations(locations.toArray(new Resource[locations.size()]));
	}

	/**
	 * The value of a setting, or null when it is not set.
	 */
	public String getProperty(String key) {
		// A system property wins here too, checked on every call.
		String value = System.getProperty(key);
		if (value == null) {
			value = getProperties().getProperty(key);
		}
		return value;
	}

	/**
	 * Lazy and synchronized: the first call merges the files once, and later edits to them are not
	 * seen. A read failure is rethrown unchecked and not stored, so the next call tries again.
	 */
	private synchronized Properties getProperties() {
		if (properties == null) {
			try {
				properties = mergeProperties();
			} catch (IOException e) {
				throw new IllegalStateException("Could not read the settings.", e);
			}
		}
		return properties;
	}
}
