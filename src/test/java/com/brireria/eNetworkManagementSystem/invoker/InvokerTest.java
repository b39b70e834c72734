/*
 * Compiles a small plug-in source at run time, packs its two classes into a jar in a temporary
 * plugins folder, and drives Invoker through the two calls the code needs in order: load, which
 * turns jar names into the names of the plug-in classes found in them, then instantiate, which
 * builds those classes by name. The thread's context class loader is saved first and put back in
 * the finally block, because the Invoker leaves the plug-in loader installed on the calling
 * thread.
 */
package com.brireria.eNetworkManagementSystem.invoker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import com.brireria.eNetworkManagementSystem.core.dto.DeviceDTO;
import com.brireria.eNetworkManagementSystem.module.IPlugin;
import com.brireria.eNetworkManagementSystem.module.Plugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * A plug-in class in a jar of the folder is found by its type, instantiated the way plug-in
 * constructors require, and visible to the thread's class loader afterwards.
 */
public class InvokerTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void loadsAndInstantiatesAPluginFromAJarInTheFolder() throws Exception {
		File sources = folder.newFolder("src");
		File source = new File(sources, "ProbePlugin.java");
		FileWriter writer = new FileWriter(source);
		// The constructor copies its third argument into a public field, so the test can read
		// which device class the Invoker passed. NotAPlugin shares the file but does not extend
		// Plugin, so it checks that load filters classes by type.
		writer.write("package probe; public class ProbePlugin extends " + Plugin.class.getName() + " {"
				+ " public Class<?> deviceClass;"
				+ " public String getDeviceClass() { return null; } public String getDeviceType() { return null; }"
				+ " public String getJarFile() { return null; }"
				+ " public ProbePlugin(" + "com.brireria.eNetworkManagementSystem.module.ICoreModule core, Class<?> response, Class<?> device)"
				+ " { deviceClass = device; } }"
				+ " class NotAPlugin { }");
		writer.close();
		// The compiler returns 0 on success. The test's own class path is handed on so that Plugin
		// and ICoreModule resolve.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp",
				System.getProperty("java.class.path"), "-d", sources.getPath(), source.getPath()));

		File plugins = folder.newFolder("plugins");
		JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(plugins, "probe-module.jar")));
		// Because of -d, the class files sit under sources at their package paths, and the jar
		// entries keep those paths.
		for (String name : new String[] { "probe/ProbePlugin.class", "probe/NotAPlugin.class" }) {
			jar.putNextEntry(new JarEntry(name));
			jar.write(Files.readAllBytes(new File(sources, name).toPath()));
			jar.closeEntry();
		}
		jar.close();

		ClassLoader previous = Thread.currentThread().getContextClassLoader();
		try {
			Invoker invoker = new Invoker(plugins.getPath(), IPlugin.class);
			List<String> classNames = invoker.load(Arrays.asList("probe-module.jar"));
			// Only ProbePlugin comes back, although the jar holds NotAPlugin too.
			assertEquals(Arrays.asList("probe.ProbePlugin"), classNames);

			// The result is keyed by class name, so the plug-in is fetched by the name that load
			// returned.
			Map<String, Object> instances = invoker.instantiate(classNames, null);
			Object plugin = instances.get("probe.ProbePlugin");
			assertEquals(DeviceDTO.class, plugin.getClass().getField("deviceClass").get(plugin));
			// A plug-in defined by the test's own loader would mean the jar was never used; a
			// separate loader must have defined it.
			assertNotSame(getClass().getClassLoader(), plugin.getClass().getClassLoader());
			assertEquals(plugin.getClass(), Thread.currentThread().getContextClassLoader().loadClass("probe.ProbePlugin"));
		} finally {
			Thread.currentThread().setContextClassLoader(previous);
		}
	}
}
