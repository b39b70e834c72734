/*
 * Writes worker settings to a temporary properties file, loads them through a VxPropertyConfigurer
 * and parses them with CorePropertiesDefinition.parse into a PropertiesDefinition. One test checks
 * nested keys, defaults and a system property that overrides the file. The other checks that parse
 * reports every missing required key, not just the first one.
 */
package com.brireria.eNmsWorkers.core.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.brireria.configuration.ResourcePack;
import com.brireria.configuration.VxPropertyConfigurer;
import com.brireria.eNmsWorkers.core.exception.WrongArgumentsException;
import com.brireria.eNmsWorkers.eBackgroundManager.PropertiesDefinition;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.core.io.FileSystemResource;

/**
 * The workers' settings reach their PropertiesDefinition through the VxPropertyConfigurer.
 */
public class CorePropertiesDefinitionTest {

	/**
	 * Holds every required key except nmsServer. Each test adds nmsServer itself or leaves it out.
	 */
	private static final String REQUIRED = "eventDispatcherServerAddress=127.0.0.1\neventDispatcherServerPort=1099\n"
			+ "hibernate.connection.url=jdbc:mysql://127.0.0.1/core\nhibernate.connection.username=u\n"
			+ "hibernate.connection.password=p\nhibernate.connection.driver_class=com.mysql.cj.jdbc.Driver\n"
			+ "worker.hibernate.connection.url=jdbc:mysql://127.0.0.1/worker\nworker.hibernate.connection.username=u\n"
			+ "worker.hibernate.connection.password=p\nworker.hibernate.connection.driver_class=com.mysql.cj.jdbc.Driver\n"
			+ "file.rootPath=/tmp/enms\n";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * System properties are shared by the whole JVM, so the override set in a test is removed
	 * after each one.
	 */
	@After
	public void clearOverride() {
		System.clearProperty("nmsServer");
	}

	private VxPropertyConfigurer configurer(String settings) throws IOException {
		// TemporaryFolder refuses to create the same file twice, so each test may call this only
		// once.
		File file = folder.newFile("worker.properties");
		FileWriter writer = new FileWriter(file);
		writer.write(settings);
		writer.close();
		ResourcePack pack = new ResourcePack();
		pack.setUnixLocation(new FileSystemResource(file));
		VxPropertyConfigurer configurer = new VxPropertyConfigurer();
		configurer.setResourcePacks(new ResourcePack[] { pack });
		return configurer;
	}

	@Test
	public void settingsDefaultsAndOverrides() throws Exception {
		// The file says port 8080 and this says 8999. The assertion below expects 8999, so the
		// system property wins over the file.
		System.setProperty("nmsServer", "http://127.0.0.1:8999/nms");
		PropertiesDefinition properties = CorePropertiesDefinition.parse(PropertiesDefinition.class,
				configurer(REQUIRED + "nmsServer=http://127.0.0.1:8080/nms\nrmiregistryPort=1100\n"));

		// Dotted keys map to nested fields: worker.hibernate.connection.url is found at
		// properties.worker.hibernate.connection.url.
		assertEquals("jdbc:mysql://127.0.0.1/worker", properties.worker.hibernate.connection.url);
		assertEquals(Integer.valueOf(1100), properties.rmiregistryPort);
		assertEquals(new File("/tmp/enms"), properties.file.rootPath);
		// Neither counterPath nor maxWaitTime appears in the file, so these values are the
		// definition's defaults.
		assertEquals("counters", properties.file.counterPath);
		assertEquals(Long.valueOf(300000), properties.maxWaitTime);
		assertEquals("http://127.0.0.1:8999/nms", properties.nmsServer.toString());
	}

	@Test
	public void aMissingRequiredSettingIsNamed() throws Exception {
		try {
			CorePropertiesDefinition.parse(PropertiesDefinition.class,
					configurer(REQUIRED.replace("hibernate.connection.url=jdbc:mysql://127.0.0.1/core\n", "")));
			fail("settings without a required key were accepted");
		} catch (WrongArgumentsException e) {
			String messages = "";
			// Walks the cause chain, because the per-key messages may sit in nested causes.
			for (Throwable t = e; t != null; t = t.getCause()) {
				messages += t.getMessage() + "\n";
			}
			assertTrue(messages, messages.contains("Parameter hibernate.connection.url: Missing required property."));
			assertTrue(messages, messages.contains("Parameter nmsServer: Missing required property."));
			// The worker URL is still present, which shows that a missing hibernate.connection.url
			// is not mixed up with the key that has the worker prefix.
			assertTrue(messages, !messages.contains("worker.hibernate.connection.url"));
		}
	}
}
