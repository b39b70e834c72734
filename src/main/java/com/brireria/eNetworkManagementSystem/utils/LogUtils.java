/*
 * Configures log4j from an XML file in one of two ways. The first does so only when a system
 * property opts in and the file is on disk. The second always does so, looking on disk and then on
 * the classpath, and fails when neither has the file.
 */
package com.brireria.eNetworkManagementSystem.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URL;

import org.apache.log4j.xml.DOMConfigurator;

/**
 * Configures log4j from an XML file.
 */
public class LogUtils {

	/**
	 * When the system property flag is "true" and the file is on the file system, configures log4j
	 * from it.
	 * 
	 * @return whether log4j was configured
	 */
	public static boolean configureLog4j(String flag, String fileName) {
		File file = new File(fileName);
		// Boolean.parseBoolean is true only for "true" in any case, so an unset property or any
		// other value leaves log4j alone. Because && stops early, the file is checked only when
		// the flag is set.
		if (Boolean.parseBoolean(System.getProperty(flag)) && file.isFile()) {
			DOMConfigurator.configure(file.getPath());
			return true;
		}
		return false;
	}

	/**
	 * Configures log4j from the file, looked for on the file system and then on the classpath.
	 */
	public static void configureLog4j(String fileName) throws FileNotFoundException {
		File file = new File(fileName);
		if (file.isFile()) {
			DOMConfigurator.configure(file.getPath());
		} else {
			// The classpath lookup lets a configuration packed in the jar serve when no file of
			// that name is found relative to the working directory.
			URL url = LogUtils.class.getClassLoader().getResource(fileName);
			if (url == null) {
				throw new FileNotFoundException(fileName);
			}
			// This overload of configure takes the URL, so it also reads resources inside a jar.
			DOMConfigurator.configure(url);
		}
	}
}
