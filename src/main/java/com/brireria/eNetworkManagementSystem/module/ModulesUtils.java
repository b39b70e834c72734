/*
 * Both public lookups come down to getModule on the item's parent managed object.
 */
package com.brireria.eNetworkManagementSystem.module;

import com.brireria.eNetworkManagementSystem.core.dto.CounterDTO;
import com.brireria.eNetworkManagementSystem.core.dto.ManagedObjectDTO;
import com.brireria.eNetworkManagementSystem.core.dto.SensorDTO;
import com.brireria.eNetworkManagementSystem.core.exceptions.ModuleNotFoundException;

import java.util.Map;

/**
 * Finds among the loaded plug-ins the one that serves a sensor's or counter's managed object: the
 * plug-in whose device type is the object's sub-type.
 */
public class ModulesUtils {

	public static IPlugin getModuleForSensor(Map<String, Object> plugins, SensorDTO sensor)
			throws ModuleNotFoundException {
		return getModule(plugins, sensor.getParentMo());
	}

	public static IPlugin getModuleForCounter(Map<String, Object> plugins, CounterDTO counter)
			throws ModuleNotFoundException {
		return getModule(plugins, counter.getParentMo());
	}

	private static IPlugin getModule(Map<String, Object> plugins, ManagedObjectDTO parent)
			throws ModuleNotFoundException {
		// A null parent gives a null sub-type, which skips the search and throws with a null name.
		String subtype = parent != null ? parent.getDeviceSubtype() : null;
		if (plugins != null && subtype != null) {
			// Searches in the map's iteration order and returns the first match, so when two
			// plug-ins have the same device type the earlier one wins. Entries that are not
			// IPlugin are ignored.
			for (Object plugin : plugins.values()) {
				if (plugin instanceof IPlugin && subtype.equals(((IPlugin) plugin).getDeviceType())) {
					return (IPlugin) plugin;
				}
			}
		}
		// Reached for a null map, a null sub-type or no match alike; the exception type does not
		// tell these cases apart.
		throw new ModuleNotFoundException(subtype);
	}
}
