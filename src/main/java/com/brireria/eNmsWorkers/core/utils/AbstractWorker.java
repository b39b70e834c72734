/*
 * Loads worker settings into a Properties object. It gets the resource packs from the Spring bean
 * named "propertyConfigurer" and reads only the first location that exists.
 */
package com.brireria.eNmsWorkers.core.utils;

import com.brireria.configuration.ResourcePack;
import com.brireria.configuration.VxPropertyConfigurer;

import java.io.IOException;
import java.util.Properties;

import org.springframework.beans.factory.BeanFactory;

public abstract class AbstractWorker {

	public Properties loadProperties(BeanFactory bf) throws IOException{
		VxPropertyConfigurer configurer = (VxPropertyConfigurer) bf.getBean("propertyConfigurer");
		ResourcePack[] packs = configurer.getResourcePacks();
		//Load properties from the first existing location
		java.util.Properties props = new java.util.Properties();
		for (int i = 0; i < packs.length; i++) {
			// Within a pack, the Windows location is tried before the Unix one, and the Unix one
			// before the classpath one. The first hit breaks out of the whole loop, so later packs
			// are never read. If no location exists, the returned Properties is empty.
			if (packs[i].getWindowsLocation() != null && packs[i].getWindowsLocation().exists())
			{
				props.load(packs[i].getWindowsLocation().getInputStream());
				break;
			}
			else if (packs[i].getUnixLocation() != null && packs[i].getUnixLocation().exists())
			{
				props.load(packs[i].getUnixLocation().getInputStream());
				break;
			}
			else if (packs[i].getClasspathLocation() != null && packs[i].getClasspathLocation().exists())
			{
				props.load(packs[i].getClasspathLocation().getInputStream());
				break;
			}
		}
		return props;
	}
}
