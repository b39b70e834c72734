/*
 * A plain holder with no logic of its own; VxPropertyConfigurer.setResourcePacks applies the
 * lookup, skipping null locations and those whose exists() is false.
 */
package com.brireria.configuration;

import org.springframework.core.io.Resource;

/**
 * One properties file in the places it may stand: a Windows path, a Unix path and the
 * classpath. The first of them that exists, in that order, is read.
 */
public class ResourcePack {

	/**
	 * Any of the three may be null; a pack with no existing location adds no file.
	 */
	private Resource windowsLocation;
	private Resource unixLocation;
	private Resource classpathLocation;

	public Resource getWindowsLocation() {
		return windowsLocation;
	}

	public void setWindowsLocation(Resource windowsLocation) {
		this.windowsLocation = windowsLocation;
	}

	public Resource getUnixLocation() {
		return unixLocation;
	}

	public void setUnixLocation(Resource unixLocation) {
		this.unixLocation = unixLocation;
	}

	public Resource getClasspathLocation() {
		return classpathLocation;
	}

	public void setClasspathLocation(Resource classpathLocation) {
		this.classpathLocation = classpathLocation;
	}
}
