/*
 * Builds one URLClassLoader over chosen jars of a folder, with the thread's current context loader
 * as its parent, and installs it as that thread's context loader. When a type is given, load scans
 * the top-level class entries of each jar and keeps the concrete classes assignable to that type.
 * instantiate then initializes those classes and makes one instance of each. isOfType and
 * instantiate use the loader from the latest load, so load must run first. Each load replaces the
 * loader and nests the new one under the previous one.
 */
package com.brireria.eNetworkManagementSystem.invoker;

import com.brireria.eNetworkManagementSystem.core.dto.DeviceDTO;
import com.brireria.eNetworkManagementSystem.core.dto.LocalActionResponseDTO;
import com.brireria.eNetworkManagementSystem.module.ICoreModule;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.log4j.Logger;

/**
 * Loads the jars of a folder (the rule or plug-in jars the NMS hands out) onto a class loader and
 * makes it the context class loader of the calling thread, so the worker's threads started from
 * then on see the loaded classes. Given a type, it finds the classes of that type in the jars and
 * instantiates them.
 */
public class Invoker {

	private static final Logger logger = Logger.getLogger(Invoker.class);

	private final File directory;
	private final Class<?> type;
	/**
	 * Null until load runs; each call to load replaces it.
	 */
	private URLClassLoader classLoader;

	public Invoker(String directory) {
		this(directory, null);
	}

	public Invoker(String directory, Class<?> type) {
		this.directory = new File(directory);
		this.type = type;
	}

	/**
	 * Loads every jar of the folder.
	 */
	public void load() throws MalformedURLException {
		List<String> jarNames = new ArrayList<String>();
		// list() returns null when the folder is missing or unreadable; that case gives a loader
		// with no jars rather than an error.
		String[] names = directory.list();
		if (names != null) {
			for (String name : names) {
				if (name.endsWith(".jar")) {
					jarNames.add(name);
				}
			}
		}
		load(jarNames);
	}

	/**
	 * Loads the named jars of the folder, with the jars their manifests name.
	 * 
	 * @return the names of the classes of the invoker's type in the jars
	 */
	public List<String> load(List<String> jarNames) throws MalformedURLException {
		List<URL> urls = new ArrayList<URL>();
		for (String jarName : jarNames) {
			urls.add(new File(directory, jarName).toURI().toURL());
		}
		// With the current context loader as parent, the jar classes can see the worker's own
		// classes, such as ICoreModule. A second load chains onto the first loader.
		classLoader = new URLClassLoader(urls.toArray(new URL[urls.size()]),
				Thread.currentThread().getContextClassLoader());
		Thread.currentThread().setContextClassLoader(classLoader);
		logger.info(String.format("Loaded %d jar(s) from %s.", urls.size(), directory));

		List<String> classNames = new ArrayList<String>();
		if (type != null) {
			for (String jarName : jarNames) {
				JarFile jar = null;
				try {
					jar = new JarFile(new File(directory, jarName));
					for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements();) {
						String entryName = entries.nextElement().getName();
						// Entries with $ are nested or anonymous classes and are skipped. For
						// example, com/x/A.class becomes com.x.A, while com/x/A$1.class is
						// dropped.
						if (entryName.endsWith(".class") && !entryName.contains("$")) {
							// Cutting 6 characters removes the ".class" suffix.
							String className = entryName.substring(0, entryName.length() - 6).replace('/', '.');
							if (isOfType(className)) {
								classNames.add(className);
							}
						}
					}
				} catch (IOException e) {
					logger.error("Cannot read " + jarName, e);
				} finally {
					// A failure to close the jar is ignored; the class names already found in it
					// are kept.
					if (jar != null) try { jar.close(); } catch (IOException e) { }
				}
			}
		}
		return classNames;
	}

	private boolean isOfType(String className) {
		try {
			// Loads without initializing, so static initializers do not run during the scan. Any
			// error, including a missing dependency, counts as not of the type.
			Class<?> clazz = Class.forName(className, false, classLoader);
			return type.isAssignableFrom(clazz) && !clazz.isInterface()
					&& !Modifier.isAbstract(clazz.getModifiers());
		} catch (Throwable t) {
			logger.debug(String.format("Class %s cannot be loaded: %s", className, t));
			return false;
		}
	}

	/**
	 * Instantiates the classes, each through its constructor taking the core module and the
	 * classes of the local action response and the device, or else its constructor taking none. A
	 * class whose static pluginInitialize() answers false is left out.
	 * 
	 * @return the instances by class name
	 */
	public Map<String, Object> instantiate(List<String> classNames, ICoreModule coreModule) {
		// LinkedHashMap keeps the order of classNames; a repeated name keeps its later instance.
		Map<String, Object> instances = new LinkedHashMap<String, Object>();
		for (String className : classNames) {
			try {
				// Here initialization is requested, so static initializers run before
				// pluginInitialize is called.
				Class<?> clazz = Class.forName(className, true, classLoader);
				Method initialize = null;
				try {
					initialize = clazz.getMethod("pluginInitialize");
				} catch (NoSuchMethodException e) {
					logger.debug(className + " has no pluginInitialize().");
				}
				// invoke(null) needs pluginInitialize to be static. A true or null result, as from
				// a void method, lets the class through; only an exact Boolean false leaves it
				// out.
				if (initialize != null && Boolean.FALSE.equals(initialize.invoke(null))) {
					logger.warn(className + " did not initialize; it is not loaded.");
					continue;
				}
				Object instance;
				try {
					instance = clazz.getConstructor(ICoreModule.class, Class.class, Class.class).newInstance(coreModule,
							LocalActionResponseDTO.class, DeviceDTO.class);
				} catch (NoSuchMethodException e) {
					// Falls back to the no-argument constructor. If that is missing too, the
					// exception reaches the outer catch, and the class is logged and left out.
					instance = clazz.getConstructor().newInstance();
				}
				instances.put(className, instance);
				logger.info("Instantiated " + className);
			} catch (Throwable t) {
				logger.error("Cannot instantiate " + className, t);
			}
		}
		return instances;
	}
}
